/*
 * Packs a solution of the given version into an .app file. It looks up the designer's
 * SolutionService in ObjectContainer on each call and returns the file that service produces.
 */
package dravedor.gdt.core;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 方案打包：由设计器的方案服务打包到BakProject/<方案名>.app
 */
public class ApplicationSerializerImpl implements ApplicationSerializer {

	@Override
	public File packApplication(String solutionName, String version) {
		return ObjectContainer.getInstance(SolutionService.class).packSolution(solutionName, version);
	}
}
