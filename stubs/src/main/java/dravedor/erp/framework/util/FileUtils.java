/*
 * Stand-in for the Dravedor ERP framework's file utilities: commons-io's members, and mkTempDir.
 */
package dravedor.erp.framework.util;

import java.io.File;
import java.util.UUID;

public class FileUtils extends org.apache.commons.io.FileUtils {

	/** 在临时目录中新建一个空目录 */
	public static File mkTempDir() {
		File tempDir = new File(getTempDirectory(), UUID.randomUUID().toString());
		tempDir.mkdirs();
		return tempDir;
	}
}
