/*
 * Stand-in for the Dravedor ERP framework's solution extension resolver: the extensions in a layers/ext folder,
 * a folder with ApplicationExtension.xml (source mode) or a <s>.app.ext file (package mode) each.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SolutionExtensionResolver {

	public List<SolutionExtensionDefinition> resolveSolutionExtensions(String extDir) throws IOException {
		List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<>();
		File dir = new File(extDir);
		File[] files = dir.listFiles();
		if (files == null) {
			return solutionExtensions;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (new File(file, SolutionExtensionDefinition.DESCRIPTOR).isFile()) {
				solutionExtensions.add(new SolutionExtensionDefinition(dir, file));
			} else if (file.isFile() && file.getName().endsWith(SolutionExtensionDefinition.SUFFIX)) {
				solutionExtensions.add(new SolutionExtensionDefinition(dir, file, false));
			}
		}
		return solutionExtensions;
	}
}
