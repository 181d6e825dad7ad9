/*
 * Stand-in for the Dravedor ERP framework's layer deployment mode: Source = layers/<n>/layer.xml and model folders,
 * Package = layers/<n>/model/layer_<n>.got (a deployed layer).
 */
package dravedor.erp.framework.core;

public enum LayerDeploymentMode {
	Source, Package
}
