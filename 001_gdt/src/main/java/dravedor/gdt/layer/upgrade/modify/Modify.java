/*
 * Contract for applying one modification element, given a progress monitor.
 */
package dravedor.gdt.layer.upgrade.modify;

import dravedor.gdt.layer.upgrade.ProgressMonitor;

import org.dom4j.Element;

public interface Modify {
	
	void modify(Element modifyElement, ProgressMonitor monitor);
	
}
