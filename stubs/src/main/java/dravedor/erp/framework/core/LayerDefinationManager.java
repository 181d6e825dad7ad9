/*
 * Stand-in for the Dravedor ERP framework's layer manager: reads the installation's layers
 * (<baseDir>/layers) afresh on each call, since the jobs change them.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LayerDefinationManager {

	public static File getLayersRootDir() {
		return new File(FrameworkEnvironment.getBaseDir(), "layers");
	}

	/** 层链，顶层在前 */
	public List<LayerDefination> getLayers() {
		try {
			return ObjectContainer.getInstance(LayerResolver.class).resolveLayers(getLayersRootDir().getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("读取层定义错误：" + e.getMessage(), e);
		}
	}

	/** 当前层：层链的顶层 */
	public LayerDefination getCurrentLayer() {
		List<LayerDefination> layers = getLayers();
		return layers.isEmpty() ? null : layers.get(0);
	}

	/** 按名称取层，不存在时返回null */
	public LayerDefination getLayer(String layerName) {
		try {
			return LayerDefination.load(new File(getLayersRootDir(), layerName));
		} catch (IOException e) {
			throw new ERPException(String.format("读取%s层定义错误：%s", layerName, e.getMessage()), e);
		}
	}
}
