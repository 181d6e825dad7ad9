/*
 * Stand-in for the Dravedor ERP designer's solution plug-in serializer: packs a source-mode plug-in into
 * BakProject/<p>.plugin.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.DesignerSupport;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.apache.log4j.Logger;

public class SolutionPluginSerializer {

	private static Logger log = Logger.getLogger(SolutionPluginSerializer.class);

	/** 打包源码模式的插件到BakProject/<p>.plugin，并在插件定义中记录版本 */
	public File packSolutionPlugin(String solutionName, String pluginName, String version) {
		SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin(pluginName);
		if (plugin == null || !plugin.getSolutionName().equals(solutionName)
				|| plugin.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
			throw new ERPException(String.format("%s方案的%s插件不存在或不是源码模式，不能打包", solutionName, pluginName));
		}
		File pluginFile = DesignerSupport.pack(plugin.getLocation(), SolutionPluginDefinition.DESCRIPTOR, version,
				pluginName, pluginName + SolutionPluginDefinition.SUFFIX);
		log.info(String.format("%s方案的%s插件打包完成，版本%s", solutionName, pluginName, version));
		return pluginFile;
	}
}
