/*
 * Stand-in for the Dravedor ERP framework's environment as the GOT library sees it: the same setting
 * (dravedor.dir) as FrameworkEnvironment.
 */
package dravedor.erp.framework.core;

public class DravedorEnvironment {

	public String getDravedorDir() {
		return FrameworkEnvironment.getDravedorDir();
	}
}
