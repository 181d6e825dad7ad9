/*
 * Stand-in for the Dravedor ERP framework's solution resolver: the solutions in a layers/app folder, a folder
 * with Application.xml (source mode) or a <s>.app file (package mode) each.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SolutionResolver {

	public List<SolutionDefinition> resolveSolutions(String appDir) throws IOException {
		List<SolutionDefinition> solutions = new ArrayList<>();
		File[] files = new File(appDir).listFiles();
		if (files == null) {
			return solutions;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (new File(file, SolutionDefinition.DESCRIPTOR).isFile()) {
				solutions.add(new SolutionDefinition(file));
			} else if (file.isFile() && file.getName().endsWith(SolutionDefinition.SUFFIX)) {
				solutions.add(new SolutionDefinition(file, false));
			}
		}
		return solutions;
	}
}
