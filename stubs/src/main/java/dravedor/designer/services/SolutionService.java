/*
 * Stand-in for the Dravedor ERP designer's solution service: creates source-mode solutions (layers/app/<s>) and
 * extensions of package-mode solutions (layers/ext/<s>), and packs them into BakProject/<s>.app and
 * BakProject/<s>.app.ext.
 */
package dravedor.designer.services;

import dravedor.designer.core.DesignerSupport;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionService {

	private static Logger log = Logger.getLogger(SolutionService.class);

	/** 创建源码模式的方案，版本1.0，依赖当前的用户层 */
	public void createSolution(String solutionName, String description) {
		File solutionsRootDir = SolutionDefinitionManager.getSolutionsRootDir();
		File solutionDir = new File(solutionsRootDir, solutionName);
		if (solutionDir.exists() || new File(solutionsRootDir, solutionName + SolutionDefinition.SUFFIX).exists()
				|| ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName) != null) {
			throw new ERPException(String.format("%s方案已存在", solutionName));
		}
		Document document = DesignerSupport.newDescriptor("Application");
		Element root = document.getRootElement();
		root.addElement("name").setText(solutionName);
		root.addElement("version").setText("1.0");
		root.addElement("description").setText(description == null ? "" : description);
		DesignerSupport.addLayerDependencies(root);
		DesignerSupport.createModelFolders(solutionDir, true);
		DesignerSupport.saveDescriptor(new File(solutionDir, SolutionDefinition.DESCRIPTOR), document);
		log.info(String.format("创建%s方案", solutionName));
	}

	/** 打包源码模式的方案到BakProject/<s>.app，并在方案定义中记录版本 */
	public File packSolution(String solutionName, String version) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		if (solution == null || solution.getDeploymentMode() != SolutionDeploymentMode.Source) {
			throw new ERPException(String.format("%s方案不存在或不是源码模式，不能打包", solutionName));
		}
		File solutionFile = DesignerSupport.pack(solution.getLocation(), SolutionDefinition.DESCRIPTOR, version,
				solutionName, solutionName + SolutionDefinition.SUFFIX);
		log.info(String.format("%s方案打包完成，版本%s", solutionName, version));
		return solutionFile;
	}

	/** 为打包模式的方案创建源码模式的扩展，版本1.0 */
	public void createSolutionExtension(String solutionName) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		if (solution == null || solution.getDeploymentMode() != SolutionDeploymentMode.Package) {
			throw new ERPException(String.format("%s方案不存在或不是打包模式，不能创建扩展", solutionName));
		}
		File extensionsRootDir = SolutionExtensionDefinitionManager.getSolutionExtensionsRootDir();
		File extensionDir = new File(extensionsRootDir, solutionName);
		if (extensionDir.exists() || new File(extensionsRootDir, solutionName + SolutionExtensionDefinition.SUFFIX).exists()) {
			throw new ERPException(String.format("%s方案的扩展已存在", solutionName));
		}
		Document document = DesignerSupport.newDescriptor("ApplicationExtension");
		document.getRootElement().addElement("solutionName").setText(solutionName);
		document.getRootElement().addElement("version").setText("1.0");
		DesignerSupport.createModelFolders(extensionDir, true);
		DesignerSupport.saveDescriptor(new File(extensionDir, SolutionExtensionDefinition.DESCRIPTOR), document);
		log.info(String.format("创建%s方案的扩展", solutionName));
	}

	/** 打包源码模式的扩展到BakProject/<s>.app.ext，并在扩展定义中记录版本 */
	public File packSolutionExtension(String solutionName, String version) {
		SolutionExtensionDefinition extension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.getSolutionExtension(solutionName);
		if (extension == null || extension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
			throw new ERPException(String.format("%s方案的扩展不存在或不是源码模式，不能打包", solutionName));
		}
		File extensionFile = DesignerSupport.pack(extension.getLocation(), SolutionExtensionDefinition.DESCRIPTOR, version,
				solutionName, solutionName + SolutionExtensionDefinition.SUFFIX);
		log.info(String.format("%s方案的扩展打包完成，版本%s", solutionName, version));
		return extensionFile;
	}
}
