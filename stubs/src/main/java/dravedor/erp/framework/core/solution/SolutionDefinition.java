/*
 * Stand-in for the Dravedor ERP framework's solution definition. Source mode: layers/app/<s>/Application.xml
 * (<Application><name/><version/><description/><layerDependencies><layer name=".." version=".."/>...) and
 * layers/app/<s>/model/<folder>/<Entity>.xml. Package mode: layers/app/<s>.app, a zip whose model/<s>.got holds
 * Application.xml and the model folders.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SolutionDefinition extends ModelDefinition {

	public static final String DESCRIPTOR = "Application.xml";

	public static final String SUFFIX = ".app";

	public SolutionDefinition(File solution) throws IOException {
		super(solution, DESCRIPTOR);
	}

	public SolutionDefinition(File packageFile, boolean got) throws IOException {
		super(packageFile, DESCRIPTOR, got);
	}

	public String getSolutionName() {
		return text("name");
	}

	public String getSolutionVersion() {
		return text("version");
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return isSource() ? SolutionDeploymentMode.Source : SolutionDeploymentMode.Package;
	}

	public List<LayerDependency> getLayerDependencies() {
		return layerDependencies();
	}
}
