/*
 * Stand-in for the Dravedor ERP framework's environment: the ERP installation folder is the setting
 * dravedor.dir (a system property); the server's base dir is its Project/Server/DravedorERP/WEB-INF.
 */
package dravedor.erp.framework.core;

import java.io.File;

public class FrameworkEnvironment {

	public static final String DRAVEDOR_DIR = "dravedor.dir";

	public static String getDravedorDir() {
		String dravedorDir = System.getProperty(DRAVEDOR_DIR);
		if (dravedorDir == null || dravedorDir.trim().isEmpty()) {
			throw new IllegalStateException("未设置ERP安装目录：-D" + DRAVEDOR_DIR + "=...");
		}
		return new File(dravedorDir).getAbsolutePath();
	}

	public static String getBaseDir() {
		return new File(getDravedorDir(), "Project/Server/DravedorERP/WEB-INF").getAbsolutePath();
	}
}
