/*
 * Stand-in for the Dravedor ERP framework's layer dependency of a solution or plug-in: a layer and the version
 * it was built against (<layerDependencies><layer name=".." version=".."/></layerDependencies>).
 */
package dravedor.erp.framework.core;

public class LayerDependency {

	private final String layerName;

	private final String layerVersion;

	public LayerDependency(String layerName, String layerVersion) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}
}
