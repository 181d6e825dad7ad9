/*
 * Stand-in for the Dravedor ERP framework's layer definition: one folder <baseDir>/layers/<n>, in source mode
 * (layer.xml: <layer><name/><version/><lowerLayer/></layer>, model/<folder>/<Entity>.xml) or in package mode
 * (model/layer_<n>.got holding layer.xml and the model folders).
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;

public class LayerDefination extends ModelDefinition {

	public static final String DESCRIPTOR = "layer.xml";

	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	private final File layerDir;

	private LayerDefination(File layerDir) throws IOException {
		super(layerDir, DESCRIPTOR);
		this.layerDir = layerDir;
	}

	private LayerDefination(File layerDir, File gotFile) throws IOException {
		super(gotFile, DESCRIPTOR, true);
		this.layerDir = layerDir;
	}

	/** 读取层目录，不是层目录时返回null */
	public static LayerDefination load(File layerDir) throws IOException {
		if (new File(layerDir, DESCRIPTOR).isFile()) {
			return new LayerDefination(layerDir);
		}
		File gotFile = new File(layerDir, String.format("model/layer_%s.got", layerDir.getName()));
		if (gotFile.isFile()) {
			return new LayerDefination(layerDir, gotFile);
		}
		return null;
	}

	public String getLayerName() {
		return text("name");
	}

	public String getLayerVersion() {
		return text("version");
	}

	public String getLowerLayer() {
		return text("lowerLayer");
	}

	public LayerDeploymentMode getDeploymentMode() {
		return isSource() ? LayerDeploymentMode.Source : LayerDeploymentMode.Package;
	}

	public String getLayerDir() {
		return layerDir.getAbsolutePath();
	}
}
