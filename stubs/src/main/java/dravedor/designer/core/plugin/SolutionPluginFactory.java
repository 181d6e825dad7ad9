/*
 * Stand-in for the Dravedor ERP designer's solution plug-in factory: creates a source-mode plug-in of a
 * package-mode solution in layers/plg/<s>/<p>.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.DesignerSupport;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionPluginFactory {

	private static Logger log = Logger.getLogger(SolutionPluginFactory.class);

	/** 创建源码模式的插件，版本1.0，依赖方案的当前版本和当前的用户层 */
	public void createSolutionPlugin(String solutionName, String pluginName, String description) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		if (solution == null || solution.getDeploymentMode() != SolutionDeploymentMode.Package) {
			throw new ERPException(String.format("%s方案不存在或不是打包模式，不能创建插件", solutionName));
		}
		File solutionDir = new File(SolutionPluginDefinitionManager.getSolutionPluginsRootDir(), solutionName);
		File pluginDir = new File(solutionDir, pluginName);
		if (pluginDir.exists() || new File(solutionDir, pluginName + SolutionPluginDefinition.SUFFIX).exists()
				|| ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(pluginName)) {
			throw new ERPException(String.format("%s插件已存在", pluginName));
		}
		Document document = DesignerSupport.newDescriptor("ApplicationPlugin");
		Element root = document.getRootElement();
		root.addElement("solutionName").setText(solutionName);
		root.addElement("name").setText(pluginName);
		root.addElement("version").setText("1.0");
		root.addElement("solutionVersion").setText(solution.getSolutionVersion());
		root.addElement("description").setText(description == null ? "" : description);
		DesignerSupport.addLayerDependencies(root);
		DesignerSupport.createModelFolders(pluginDir, true);
		DesignerSupport.saveDescriptor(new File(pluginDir, SolutionPluginDefinition.DESCRIPTOR), document);
		log.info(String.format("创建%s方案的%s插件", solutionName, pluginName));
	}
}
