/*
 * Stand-in for the Dravedor ERP framework's solution manager: the solutions of <baseDir>/layers/app, read afresh
 * on each call.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SolutionDefinitionManager {

	public static File getSolutionsRootDir() {
		return new File(LayerDefinationManager.getLayersRootDir(), "app");
	}

	public List<SolutionDefinition> getSolutions() {
		try {
			return ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(getSolutionsRootDir().getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("读取方案定义错误：" + e.getMessage(), e);
		}
	}

	/** 按名称取方案，不存在时返回null */
	public SolutionDefinition getSolution(String solutionName) {
		return getSolutions().stream().filter(solution -> solution.getSolutionName().equals(solutionName))
				.findFirst().orElse(null);
	}
}
