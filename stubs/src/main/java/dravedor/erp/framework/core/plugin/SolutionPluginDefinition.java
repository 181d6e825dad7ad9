/*
 * Stand-in for the Dravedor ERP framework's solution plug-in definition. Source mode:
 * layers/plg/<s>/<p>/ApplicationPlugin.xml (<ApplicationPlugin><solutionName/><name/><version/><solutionVersion/>
 * <description/><layerDependencies>...) and model/<folder>/<Entity>.xml. Package mode: layers/plg/<s>/<p>.plugin,
 * a zip whose model/<p>.got holds ApplicationPlugin.xml and the model folders.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SolutionPluginDefinition extends ModelDefinition {

	public static final String DESCRIPTOR = "ApplicationPlugin.xml";

	public static final String SUFFIX = ".plugin";

	public SolutionPluginDefinition(File solutionPlugin) throws IOException {
		super(solutionPlugin, DESCRIPTOR);
	}

	public SolutionPluginDefinition(File packageFile, boolean got) throws IOException {
		super(packageFile, DESCRIPTOR, got);
	}

	public String getName() {
		return text("name");
	}

	public String getSolutionName() {
		return text("solutionName");
	}

	/** 依赖的方案版本 */
	public String getSolutionVersion() {
		return text("solutionVersion");
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return isSource() ? SolutionPluginDeploymentMode.Source : SolutionPluginDeploymentMode.Package;
	}

	public List<LayerDependency> getSolutionPluginLayerDependencies() {
		return layerDependencies();
	}
}
