/*
 * Keeps the workspace's LayerProject in step with the ERP install directory. Creating a layer,
 * solution, extension or plugin makes its src directory on disk, links that directory into the
 * project as a folder, and registers the folder as a source entry on the raw classpath. Deploying
 * or recycling only makes sure the whole layers directory is linked and then refreshes it from
 * disk, so those methods do not use the names passed in.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.util.JavaElementHelp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * IDE中的LayerProject：ERP安装目录中创建或部署的层、方案、扩展、插件加入工作空间
 */
public class IDEProjectManager {

	public void createLayer(String layerName) {
		addSourceFolder("layer_" + layerName, String.format("layers/%s/src", layerName));
	}

	public void createSolution(String solutionName) {
		addSourceFolder("app_" + solutionName, String.format("layers/app/%s/src", solutionName));
	}

	public void createExtension(String solutionName) {
		addSourceFolder("ext_" + solutionName, String.format("layers/ext/%s/src", solutionName));
	}

	public void createSolutionPlugin(String solutionName, String solutionPluginName) {
		// For example, solution "crm" and plugin "mail" link folder "plg_mail" to
		// <baseDir>/layers/plg/crm/mail/src. Plugin folders are named by the plugin alone.
		addSourceFolder("plg_" + solutionPluginName, String.format("layers/plg/%s/%s/src", solutionName, solutionPluginName));
	}

	public void deploymentSolution(String solutionName) {
		refreshLayers();
	}

	public void deploymentSolutionPlugin(String solutionName, String solutionPluginName) {
		refreshLayers();
	}

	public void recycleSolution(String solutionName) {
		refreshLayers();
	}

	/**
	 * 源码目录链接到LayerProject并加入classpath
	 */
	private void addSourceFolder(String folderName, String sourcePath) {
		try {
			IJavaProject layerProject = JavaElementHelp.getLayerProject();
			File sourceDir = new File(FrameworkEnvironment.getBaseDir(), sourcePath);
			// The directory is created first so the linked folder and the source entry refer to a
			// directory that exists. An existing directory is left as is.
			sourceDir.mkdirs();
			IFolder folder = layerProject.getProject().getFolder(folderName);
			// A folder of that name that already exists is kept unchanged, so a second call does
			// not relink it.
			if (!folder.exists()) {
				folder.createLink(Path.fromOSString(sourceDir.getAbsolutePath()), IResource.REPLACE, null);
			}
			IClasspathEntry sourceEntry = JavaCore.newSourceEntry(folder.getFullPath());
			// The raw classpath is copied into an ArrayList because Arrays.asList is fixed-size.
			// The classpath is written back only when the entry is not already present.
			List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(layerProject.getRawClasspath()));
			if (!entries.contains(sourceEntry)) {
				entries.add(sourceEntry);
				layerProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), null);
			}
		} catch (CoreException e) {
			// The CoreException is wrapped in the unchecked ERPException, so callers see no
			// checked exception.
			throw new ERPException(String.format("LayerProject添加源码目录%s错误", folderName), e);
		}
	}

	/**
	 * ERP安装目录的layers链接到LayerProject并刷新
	 */
	private void refreshLayers() {
		try {
			IFolder layers = JavaElementHelp.getLayerProject().getProject().getFolder("layers");
			// The link is created only once; later calls go straight to the refresh.
			if (!layers.exists()) {
				layers.createLink(Path.fromOSString(new File(FrameworkEnvironment.getBaseDir(), "layers").getAbsolutePath()),
						IResource.REPLACE, null);
			}
			// DEPTH_INFINITE makes the workspace pick up every file under layers that was written
			// outside Eclipse.
			layers.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			throw new ERPException("刷新LayerProject错误", e);
		}
	}
}
