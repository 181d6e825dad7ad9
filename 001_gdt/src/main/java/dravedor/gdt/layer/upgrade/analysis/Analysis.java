/*
 * Defines the one call that runs an upgrade analysis while reporting to a progress monitor.
 */
package dravedor.gdt.layer.upgrade.analysis;

import dravedor.gdt.layer.upgrade.ProgressMonitor;

public interface Analysis {
	/**
	 * 开始升级分析
	 * @param progressMonitor 升级分析进度条
	 */
	void analysis(ProgressMonitor progressMonitor);
}
