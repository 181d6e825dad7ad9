/*
 * Stand-in for the Dravedor ERP framework's solution plug-in manager: the plug-ins of <baseDir>/layers/plg,
 * read afresh on each call.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SolutionPluginDefinitionManager {

	public static File getSolutionPluginsRootDir() {
		return new File(LayerDefinationManager.getLayersRootDir(), "plg");
	}

	public List<SolutionPluginDefinition> getSolutionPlugins() {
		try {
			return ObjectContainer.getInstance(SolutionPluginResolver.class)
					.resolveSolutionPlugins(getSolutionPluginsRootDir().getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("读取方案插件定义错误：" + e.getMessage(), e);
		}
	}

	/** 按名称取插件，不存在时返回null */
	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		return getSolutionPlugins().stream().filter(plugin -> plugin.getName().equals(pluginName))
				.findFirst().orElse(null);
	}

	public boolean solutionPluginExists(String pluginName) {
		return getSolutionPlugin(pluginName) != null;
	}
}
