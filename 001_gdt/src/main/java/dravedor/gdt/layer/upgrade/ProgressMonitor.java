/*
 * Callbacks reporting a task's total work, progress steps, XML result and finish.
 */
package dravedor.gdt.layer.upgrade;

import org.dom4j.Element;

public interface ProgressMonitor {

	void beginTask(int totalWork);

	void worked(int work, String taskName);

	void reportResult(Element result);
	
	void done(Throwable error);

}
