/*
 * Stand-in for the Dravedor ERP framework's solution extension definition. Source mode:
 * layers/ext/<s>/ApplicationExtension.xml (<ApplicationExtension><solutionName/><version/>) and
 * model/<folder>/<Entity>.xml. Package mode: layers/ext/<s>.app.ext, a zip whose model/<s>.got holds
 * ApplicationExtension.xml and the model folders. The solution it extends is looked up in the app folder beside
 * the ext folder.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ModelDefinition;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;

public class SolutionExtensionDefinition extends ModelDefinition {

	public static final String DESCRIPTOR = "ApplicationExtension.xml";

	public static final String SUFFIX = ".app.ext";

	private final File extDir;

	public SolutionExtensionDefinition(File extDir, File solutionExtension) throws IOException {
		super(solutionExtension, DESCRIPTOR);
		this.extDir = extDir;
	}

	public SolutionExtensionDefinition(File extDir, File packageFile, boolean got) throws IOException {
		super(packageFile, DESCRIPTOR, got);
		this.extDir = extDir;
	}

	public String getSolutionName() {
		return text("solutionName");
	}

	/** 所扩展的方案，不存在时返回null */
	public SolutionDefinition getSolutionDefinition() {
		try {
			return ObjectContainer.getInstance(SolutionResolver.class)
					.resolveSolutions(new File(extDir.getParentFile(), "app").getAbsolutePath()).stream()
					.filter(solution -> solution.getSolutionName().equals(getSolutionName())).findFirst().orElse(null);
		} catch (IOException e) {
			throw new ERPException("读取方案定义错误：" + e.getMessage(), e);
		}
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return isSource() ? SolutionExtensionDeploymentMode.Source : SolutionExtensionDeploymentMode.Package;
	}
}
