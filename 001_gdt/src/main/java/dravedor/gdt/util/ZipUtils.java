/*
 * Extracts every entry of a zip file under a target directory, creating folders for directory
 * entries and copying file entries with Commons IO.
 */
package dravedor.gdt.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ZipUtils {

	/**
	 * 解压zip文件到目录
	 */
	public static void unZipFiles(File zipFile, File targetDir) throws IOException {
		String targetPath = targetDir.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(targetDir, entry.getName());
				// An entry whose canonical path does not start with the target path plus a
				// separator, such as ../x, stops extraction with an IOException.
				if (!file.getCanonicalPath().startsWith(targetPath)) {
					throw new IOException("压缩文件条目不在解压目录内：" + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					try (InputStream inputStream = zip.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(inputStream, file);
					}
				}
			}
		}
	}
}
