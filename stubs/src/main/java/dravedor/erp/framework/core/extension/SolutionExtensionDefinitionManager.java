/*
 * Stand-in for the Dravedor ERP framework's solution extension manager: the extensions of <baseDir>/layers/ext,
 * read afresh on each call.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SolutionExtensionDefinitionManager {

	public static File getSolutionExtensionsRootDir() {
		return new File(LayerDefinationManager.getLayersRootDir(), "ext");
	}

	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		try {
			return ObjectContainer.getInstance(SolutionExtensionResolver.class)
					.resolveSolutionExtensions(getSolutionExtensionsRootDir().getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("读取方案扩展定义错误：" + e.getMessage(), e);
		}
	}

	/** 按方案名称取扩展，不存在时返回null */
	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return getSolutionExtensions().stream().filter(extension -> extension.getSolutionName().equals(solutionName))
				.findFirst().orElse(null);
	}
}
