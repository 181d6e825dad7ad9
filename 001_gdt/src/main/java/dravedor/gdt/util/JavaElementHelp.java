/*
 * Returns the workspace's LayerProject as a Java project. On first use it imports the project from
 * the ERP install directory, and it opens the project if it is closed.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class JavaElementHelp {

	public static final String LAYER_PROJECT = "LayerProject";

	/**
	 * 获取工作空间中的LayerProject，工作空间中没有时从ERP安装目录导入
	 */
	public static IJavaProject getLayerProject() throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(LAYER_PROJECT);
		if (!project.exists()) {
			// The project is expected at <dravedorDir>/Project/Server/LayerProject. Without a
			// .project file there, the call fails with an ERPException.
			File location = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/" + LAYER_PROJECT);
			if (!new File(location, ".project").exists()) {
				throw new ERPException("LayerProject不存在：" + location.getAbsolutePath());
			}
			IProjectDescription description = workspace
					.loadProjectDescription(Path.fromOSString(new File(location, ".project").getAbsolutePath()));
			// Creating the project from the loaded description registers the existing directory as
			// the project.
			project.create(description, null);
		}
		// This is checked separately because a project that already exists may be closed.
		// JavaCore.create only wraps the project.
		if (!project.isOpen()) {
			project.open(null);
		}
		return JavaCore.create(project);
	}
}
