/*
 * Stand-in for the Dravedor ERP framework's zip utilities: extracts a zip into a folder, and zips (or jars) the
 * files of a folder with paths relative to it.
 */
package core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipUtil {

	/** 解压全部文件到目录 */
	public static void extractAllFiles(File zip, File dir) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dir, entry.getName());
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new IOException("压缩文件中存在无效路径：" + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				try (InputStream inputStream = zipFile.getInputStream(entry)) {
					FileUtils.copyInputStreamToFile(inputStream, target);
				}
			}
		}
	}

	/** 压缩目录中的文件（路径相对于该目录） */
	public static void zip(File dir, File zipFile) throws IOException {
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFiles(zipOutputStream, dir, "");
		}
	}

	/** 把目录中的文件打成jar（目录不存在时只含清单） */
	public static void jar(File dir, File jarFile) throws IOException {
		jarFile.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
			if (dir.isDirectory()) {
				addFiles(jarOutputStream, dir, "");
			}
		}
	}

	private static void addFiles(ZipOutputStream zipOutputStream, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(zipOutputStream, file, prefix + file.getName() + "/");
			} else if (!(zipOutputStream instanceof JarOutputStream && "META-INF/MANIFEST.MF".equals(prefix + file.getName()))) {
				zipOutputStream.putNextEntry(new ZipEntry(prefix + file.getName()));
				try (InputStream inputStream = new FileInputStream(file)) {
					IOUtils.copy(inputStream, zipOutputStream);
				}
				zipOutputStream.closeEntry();
			}
		}
	}
}
