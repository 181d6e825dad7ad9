package dravedor.gdt.core;

import java.io.File;

/**
 * 方案打包
 */
public interface ApplicationSerializer {

	/**
	 * 打包方案，返回打包后的文件
	 */
	File packApplication(String solutionName, String version);
}
