/*
 * Stand-in for the Dravedor ERP designer's layer service: creates a source-mode layer in the installation and
 * packs source-mode layers into BakProject/layer_<n>.lyr (and layers_<n>.lyrs).
 */
package dravedor.designer.services;

import core.util.Dom4jUtil;
import core.util.ZipUtil;

import dravedor.designer.core.DesignerSupport;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class LayerService {

	private static Logger log = Logger.getLogger(LayerService.class);

	/**
	 * 创建源码模式的层，版本1.0：放在app层之下（成为最上面的用户层），没有app层时放在层链顶部
	 * @param withSource 是否创建Java源码目录src
	 */
	public void createLayer(String layerName, boolean withSource) {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		File layerDir = new File(LayerDefinationManager.getLayersRootDir(), layerName);
		if (layerDir.exists() || manager.getLayer(layerName) != null) {
			throw new ERPException(String.format("%s层已存在", layerName));
		}
		List<LayerDefination> layers = manager.getLayers();
		LayerDefination appLayer = manager.getLayer("app");
		String lowerLayer = appLayer != null ? appLayer.getLowerLayer()
				: layers.isEmpty() ? LayerDefination.NO_MORE_LAYER : layers.get(0).getLayerName();

		Document document = DesignerSupport.newDescriptor("layer");
		Element root = document.getRootElement();
		root.addElement("name").setText(layerName);
		root.addElement("version").setText("1.0");
		root.addElement("lowerLayer").setText(lowerLayer);
		DesignerSupport.createModelFolders(layerDir, withSource);
		DesignerSupport.saveDescriptor(new File(layerDir, LayerDefination.DESCRIPTOR), document);

		if (appLayer != null) {
			File appDescriptor = new File(appLayer.getLayerDir(), LayerDefination.DESCRIPTOR);
			try {
				Document appDocument = Dom4jUtil.loadDocument(appDescriptor);
				appDocument.getRootElement().element("lowerLayer").setText(layerName);
				DesignerSupport.saveDescriptor(appDescriptor, appDocument);
			} catch (DocumentException | IOException e) {
				throw new ERPException("读取app层定义错误：" + e.getMessage(), e);
			}
		}
		log.info(String.format("创建%s层，下层为%s", layerName, lowerLayer));
	}

	/**
	 * 打包源码模式的层到BakProject/layer_<n>.lyr，并在层定义中记录版本
	 * @param multiLayer 同时打包其下的源码模式的层（各用其当前版本），合为BakProject/layers_<n>.lyrs
	 */
	public void packLayer(String layerName, String version, boolean multiLayer) {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getLayer(layerName);
		if (layer == null) {
			throw new ERPException(String.format("%s层不存在", layerName));
		}
		if (layer.getDeploymentMode() != LayerDeploymentMode.Source || DesignerSupport.isSolutionLayer(layerName)) {
			throw new ERPException(String.format("%s层不是源码模式的用户层，不能打包", layerName));
		}
		DesignerSupport.setVersion(new File(layer.getLayerDir(), LayerDefination.DESCRIPTOR), version);
		File bakProjectDir = DesignerSupport.getBakProjectDir();
		List<File> layerFiles = new ArrayList<>();
		try {
			layerFiles.add(packLayer(manager.getLayer(layerName), bakProjectDir));
			if (multiLayer) {
				LayerDefination lower = manager.getLayer(layer.getLowerLayer());
				while (lower != null) {
					if (lower.getDeploymentMode() == LayerDeploymentMode.Source
							&& !DesignerSupport.isSolutionLayer(lower.getLayerName())) {
						layerFiles.add(packLayer(lower, bakProjectDir));
					}
					lower = manager.getLayer(lower.getLowerLayer());
				}
				File layersDir = FileUtils.mkTempDir();
				try {
					for (File layerFile : layerFiles) {
						FileUtils.copyFileToDirectory(layerFile, layersDir);
					}
					ZipUtil.zip(layersDir, new File(bakProjectDir, String.format("layers_%s.lyrs", layerName)));
				} finally {
					FileUtils.deleteQuietly(layersDir);
				}
			}
		} catch (IOException e) {
			throw new ERPException(String.format("%s层打包错误：%s", layerName, e.getMessage()), e);
		}
		log.info(String.format("%s层打包完成，版本%s", layerName, version));
	}

	/** 一个层的.lyr：model/layer_<n>.got，binary/layer_<n>.jar、-source.jar、lib/*.jar，frontend/ */
	private File packLayer(LayerDefination layer, File targetDir) throws IOException {
		String name = "layer_" + layer.getLayerName();
		File layerDir = new File(layer.getLayerDir());
		File packageDir = FileUtils.mkTempDir();
		try {
			DesignerSupport.writeGot(layerDir, LayerDefination.DESCRIPTOR, new File(packageDir, "model/" + name + ".got"));
			ZipUtil.jar(new File(layerDir, "classes"), new File(packageDir, "binary/" + name + ".jar"));
			if (new File(layerDir, "src").isDirectory()) {
				ZipUtil.jar(new File(layerDir, "src"), new File(packageDir, "binary/" + name + "-source.jar"));
			}
			File libDir = new File(layerDir, "lib");
			if (libDir.isDirectory()) {
				FileUtils.copyDirectory(libDir, new File(packageDir, "binary/lib"), file -> file.getName().endsWith(".jar"));
			}
			File frontendDir = new File(layerDir, "frontend");
			if (frontendDir.isDirectory()) {
				FileUtils.copyDirectory(frontendDir, new File(packageDir, "frontend"));
			}
			File layerFile = new File(targetDir, name + ".lyr");
			ZipUtil.zip(packageDir, layerFile);
			return layerFile;
		} finally {
			FileUtils.deleteQuietly(packageDir);
		}
	}
}
