/*
 * Stand-in for the Dravedor ERP framework's solution plug-in resolver: the plug-ins in a layers/plg folder,
 * under one folder per solution: a folder with ApplicationPlugin.xml (source mode) or a <p>.plugin file
 * (package mode) each.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SolutionPluginResolver {

	public List<SolutionPluginDefinition> resolveSolutionPlugins(String plgDir) throws IOException {
		List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();
		File[] solutionDirs = new File(plgDir).listFiles(File::isDirectory);
		if (solutionDirs == null) {
			return solutionPlugins;
		}
		Arrays.sort(solutionDirs);
		for (File solutionDir : solutionDirs) {
			File[] files = solutionDir.listFiles();
			Arrays.sort(files);
			for (File file : files) {
				if (new File(file, SolutionPluginDefinition.DESCRIPTOR).isFile()) {
					solutionPlugins.add(new SolutionPluginDefinition(file));
				} else if (file.isFile() && file.getName().endsWith(SolutionPluginDefinition.SUFFIX)) {
					solutionPlugins.add(new SolutionPluginDefinition(file, false));
				}
			}
		}
		return solutionPlugins;
	}
}
