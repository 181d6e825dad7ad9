/*
 * Stand-in for the Dravedor ERP designer's shared work on disk (no registry serves the maker's designer): model
 * folders of a new source model, descriptors, the layer dependencies of the current chain, and packing a source
 * model into a package (a zip whose model/<name>.got holds the descriptor and the model folders) in
 * <dravedor dir>/BakProject.
 */
package dravedor.designer.core;

import core.util.Dom4jUtil;
import core.util.ZipUtil;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DesignerSupport {

	/** 打包文件目录 */
	public static File getBakProjectDir() {
		File bakProjectDir = new File(FrameworkEnvironment.getDravedorDir(), "BakProject");
		bakProjectDir.mkdirs();
		return bakProjectDir;
	}

	/** 新建源码模式的模型目录：model下每种实体一个目录，withSource时还有Java源码目录src */
	public static void createModelFolders(File dir, boolean withSource) {
		for (EntityType entityType : EntityType.values()) {
			new File(dir, "model/" + entityType.getFolder()).mkdirs();
		}
		if (withSource) {
			new File(dir, "src").mkdirs();
		}
	}

	/** 新的描述文件 */
	public static Document newDescriptor(String rootName) {
		Document document = DocumentHelper.createDocument();
		document.addElement(rootName);
		return document;
	}

	/** 写入层依赖：当前层链中app、plg、ext以外的层及其版本 */
	public static void addLayerDependencies(Element root) {
		Element dependencies = root.addElement("layerDependencies");
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			if (!isSolutionLayer(layer.getLayerName())) {
				dependencies.addElement("layer").addAttribute("name", layer.getLayerName())
						.addAttribute("version", layer.getLayerVersion());
			}
		}
	}

	/** app、plg、ext层 */
	public static boolean isSolutionLayer(String layerName) {
		return "app".equals(layerName) || "plg".equals(layerName) || "ext".equals(layerName);
	}

	public static void saveDescriptor(File descriptorFile, Document document) {
		try {
			Dom4jUtil.saveDocument(descriptorFile.getAbsolutePath(), document);
		} catch (IOException e) {
			throw new ERPException("保存文件错误：" + descriptorFile.getAbsolutePath(), e);
		}
	}

	/** 在描述文件中记录版本 */
	public static void setVersion(File descriptorFile, String version) {
		try {
			Document document = Dom4jUtil.loadDocument(descriptorFile);
			Element versionElement = document.getRootElement().element("version");
			if (versionElement == null) {
				versionElement = document.getRootElement().addElement("version");
			}
			versionElement.setText(version);
			saveDescriptor(descriptorFile, document);
		} catch (DocumentException | IOException e) {
			throw new ERPException("读取文件错误：" + descriptorFile.getAbsolutePath(), e);
		}
	}

	/** 把.got（描述文件和model下的目录）写到目录中 */
	public static void writeGot(File sourceDir, String descriptorName, File gotFile) throws IOException {
		File gotDir = FileUtils.mkTempDir();
		try {
			FileUtils.copyFile(new File(sourceDir, descriptorName), new File(gotDir, descriptorName));
			File modelDir = new File(sourceDir, "model");
			if (modelDir.isDirectory()) {
				FileUtils.copyDirectory(modelDir, gotDir);
			}
			ZipUtil.zip(gotDir, gotFile);
		} finally {
			FileUtils.deleteQuietly(gotDir);
		}
	}

	/** 打包源码模式的方案、插件或扩展：记录版本，写BakProject/<packageName>，其中为model/<gotName>.got */
	public static File pack(File sourceDir, String descriptorName, String version, String gotName, String packageName) {
		setVersion(new File(sourceDir, descriptorName), version);
		File packageDir = FileUtils.mkTempDir();
		try {
			writeGot(sourceDir, descriptorName, new File(packageDir, "model/" + gotName + ".got"));
			File packageFile = new File(getBakProjectDir(), packageName);
			ZipUtil.zip(packageDir, packageFile);
			return packageFile;
		} catch (IOException e) {
			throw new ERPException("打包错误：" + e.getMessage(), e);
		} finally {
			FileUtils.deleteQuietly(packageDir);
		}
	}
}
