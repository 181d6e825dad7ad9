/*
 * Stand-in for the Dravedor ERP framework's solution plug-in deployment mode: Source =
 * layers/plg/<s>/<p>/ApplicationPlugin.xml and model folders, Package = layers/plg/<s>/<p>.plugin.
 */
package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
	Source, Package
}
