/*
 * Stand-in for the Dravedor ERP framework's solution extension deployment mode: Source =
 * layers/ext/<s>/ApplicationExtension.xml and model folders, Package = layers/ext/<s>.app.ext.
 */
package dravedor.erp.framework.core.extension;

public enum SolutionExtensionDeploymentMode {
	Source, Package
}
