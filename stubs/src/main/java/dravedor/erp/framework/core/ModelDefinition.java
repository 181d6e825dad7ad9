/*
 * Stand-in for the common part of the Dravedor ERP framework's layer, solution, plug-in and extension definitions:
 * a model in source mode (a folder with its descriptor and model/<folder>/<Entity>.xml) or in package mode
 * (a .got holding the descriptor and the model folders, either on its own or as model/*.got inside a package zip).
 */
package dravedor.erp.framework.core;

import core.util.Dom4jUtil;
import core.util.ZipUtil;

import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public abstract class ModelDefinition {

	/** 源码模式：描述文件所在目录；打包模式：包文件 */
	private final File location;

	private final boolean source;

	/** 描述文件的根元素 */
	protected final Element descriptor;

	private File modelDir;

	/** 源码模式 */
	protected ModelDefinition(File dir, String descriptorName) throws IOException {
		this.location = dir;
		this.source = true;
		this.modelDir = new File(dir, "model");
		try {
			this.descriptor = Dom4jUtil.loadDocument(new File(dir, descriptorName)).getRootElement();
		} catch (DocumentException e) {
			throw new IOException("描述文件格式错误：" + new File(dir, descriptorName).getAbsolutePath(), e);
		}
	}

	/** 打包模式：.got文件，或在model目录下含.got的包文件 */
	protected ModelDefinition(File packageFile, String descriptorName, boolean got) throws IOException {
		this.location = packageFile;
		this.source = false;
		try (ZipInputStream packageStream = new ZipInputStream(new FileInputStream(packageFile))) {
			ZipInputStream gotStream = got ? packageStream : new ZipInputStream(nextEntry(packageStream, packageFile, null));
			this.descriptor = Dom4jUtil.loadDocument(nextEntry(gotStream, packageFile, descriptorName)).getRootElement();
		} catch (DocumentException e) {
			throw new IOException("描述文件格式错误：" + packageFile.getAbsolutePath(), e);
		}
	}

	/** 移到名为entryName的条目（为null时移到model目录下的.got） */
	private static InputStream nextEntry(ZipInputStream zipStream, File packageFile, String entryName) throws IOException {
		ZipEntry entry;
		while ((entry = zipStream.getNextEntry()) != null) {
			String name = entry.getName();
			if (entryName == null ? name.startsWith("model/") && name.endsWith(".got") : name.equals(entryName)) {
				return zipStream;
			}
		}
		throw new IOException(String.format("包文件%s中没有%s", packageFile.getAbsolutePath(),
				entryName == null ? "model/*.got" : entryName));
	}

	public boolean isSource() {
		return source;
	}

	/** 源码目录或包文件 */
	public File getLocation() {
		return location;
	}

	protected String text(String name) {
		return descriptor.elementTextTrim(name);
	}

	/** 描述文件中的层依赖 */
	protected List<LayerDependency> layerDependencies() {
		List<LayerDependency> dependencies = new ArrayList<>();
		Element element = descriptor.element("layerDependencies");
		if (element != null) {
			for (Object layer : element.elements("layer")) {
				dependencies.add(new LayerDependency(((Element) layer).attributeValue("name"),
						((Element) layer).attributeValue("version")));
			}
		}
		return dependencies;
	}

	/** 实体名称到实体文件；打包模式时先把.got解压到临时目录 */
	public synchronized Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new TreeMap<>();
		try {
			if (!source && modelDir == null) {
				File tempDir = FileUtils.mkTempDir();
				File gotFile = location;
				if (!location.getName().endsWith(".got")) {
					ZipUtil.extractAllFiles(location, new File(tempDir, "package"));
					gotFile = new File(tempDir, "package/model").listFiles((dir, name) -> name.endsWith(".got"))[0];
				}
				ZipUtil.extractAllFiles(gotFile, new File(tempDir, "model"));
				modelDir = new File(tempDir, "model");
				FileUtils.forceDeleteOnExit(tempDir);
			}
		} catch (IOException e) {
			throw new IllegalStateException("解压包文件错误：" + location.getAbsolutePath(), e);
		}
		File[] files = new File(modelDir, entityType.getFolder()).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files != null) {
			for (File file : files) {
				entityFiles.put(FilenameUtils.getBaseName(file.getName()), file);
			}
		}
		return entityFiles;
	}
}
