/*
 * Provides a workbench action that opens a modal dialog for installing a packaged layer into the
 * local framework folders and registering its jars with Eclipse. Choosing a file fills the
 * read-only name field and ticks the disabled GOT, Class, Source and JavaDoc boxes from the
 * archive's entries. The confirm button routes to widgetSelected, which deploys one .lyr, or each
 * file unpacked from a .lyrs bundle, through doDeployLayer. The checkbox state is shared between
 * these steps: doDeployLayer reads the Source and JavaDoc boxes to decide which attachments the
 * user library gets, so the file must be chosen before confirming. Every confirm ends with an
 * attempt to refresh the layer project.
 */
package dravedor.gdt.actions.layer;

import core.util.Dom4jUtil;
import core.util.ZipUtil;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 部署层
 */
public class DeployLayerAction extends WorkbenchWindowActionDelegateAdapter {

	private static Logger log = Logger.getLogger(DeployLayerAction.class);

	private Shell shell;

	private StringEditor layerFileEditor;

	private StringEditor layerNameEditor;

	private Button button_got;

	private Button button_class;

	private Button button_Source;

	private Button button_JavaDoc;

	/**
	 * Set by the file listener from the chosen file name and shown in the name editor;
	 * doDeployLayer derives its own name from the .got entry, so this field does not decide where
	 * files are copied.
	 */
	private String layerName;

	/**
	 * prefix and suffix gate the file listener: only names like layer_sales.lyr are inspected, so
	 * choosing a .lyrs bundle leaves all four boxes cleared.
	 */
	private static String prefix = "layer_";
	private static String suffix = ".lyr";

	@Override
	public void run(IAction action) {

		final Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("层部署");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(390), SWTUtils.zoom(280));

		/** 层部署信息 */
		Group group_layerInfo = new Group(shell, SWT.NONE);
		group_layerInfo.setText("层部署信息");
		group_layerInfo.setLayout(new FormLayout());
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, SWTUtils.zoom(5));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
		formData.top = new FormAttachment(0, SWTUtils.zoom(5));
		group_layerInfo.setLayoutData(formData);

		/** 层文件 */
		layerFileEditor = new StringEditor(group_layerInfo, "层文件");
		layerFileEditor.setWidth(SWTUtils.zoom(200));
		// The path can only arrive through the browse button, so the modify listener sees only
		// paths the file dialog returned.
		layerFileEditor.setEditable(false);
		formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(10));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		layerFileEditor.setLayoutData(formData);
		layerFileEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					// Boxes are cleared first so a file that fails a later check never keeps the
					// ticks left by the previously chosen file.
					button_got.setSelection(false);
					button_class.setSelection(false);
					button_Source.setSelection(false);
					button_JavaDoc.setSelection(false);
					File layerFile = new File(layerFileEditor.getText());
					String fileName = layerFile.getName();
					if (!layerFile.isFile() || !fileName.startsWith(prefix) || !fileName.endsWith(suffix))
						return;
					int firstIndex = fileName.indexOf('_');
					if (firstIndex == -1)
						return;

					// The name runs from after the first underscore to the next underscore, or to
					// the suffix if there is none: layer_sales.lyr has no second underscore, so
					// substring(6, 11) gives sales; layer_sales_v2.lyr stops at index 11 and also
					// gives sales.
					int lastIndex = fileName.indexOf('_', firstIndex + 1);
					if (lastIndex != -1) {
						layerName = fileName.substring(firstIndex + 1, lastIndex);
					} else {
						layerName = fileName.substring(firstIndex + 1, fileName.length() - suffix.length());
					}
					layerNameEditor.setText(layerName);

					// The archive is closed by try-with-resources; each box reports whether the
					// entry exists at its fixed path for this layer name, and a missing entry just
					// leaves its box cleared.
					try (ZipFile zipFile = new ZipFile(layerFile)) {
						ZipEntry gotEntry = zipFile.getEntry(String.format("model/layer_%s.got", layerName));
						if (gotEntry != null) {
							button_got.setSelection(true);
						}
						ZipEntry classEntry = zipFile.getEntry(String.format("binary/layer_%s.jar", layerName));
						if (classEntry != null) {
							button_class.setSelection(true);
						}
						ZipEntry sourceEntry = zipFile
								.getEntry(String.format("binary/layer_%s-source.jar", layerName));
						if (sourceEntry != null) {
							button_Source.setSelection(true);
						}
						ZipEntry javadocEntry = zipFile
								.getEntry(String.format("binary/layer_%s-javadoc.jar", layerName));
						if (javadocEntry != null) {
							button_JavaDoc.setSelection(true);
						}
					}
				} catch (Exception e2) {
					// Any failure, such as a file that is not a readable zip, is logged and shown,
					// with the boxes still cleared from the first step.
					log.error("层文件异常", e2);
					MessageDialog.openError(shell, "提示", "层文件异常");
				}
			}
		});
		/** 浏览 */
		Button browse = new Button(group_layerInfo, SWT.PUSH);
		browse.setText("浏览...");
		browse.setFocus();
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell);
				// One filter string holds both patterns, so .lyr and .lyrs files are listed
				// together.
				dialog.setFilterExtensions(new String[] { "*.lyr; *.lyrs" });
				dialog.setText("层文件");
				String path = dialog.open();
				// open returns null when the dialog is cancelled, which isNotBlank rejects,
				// leaving the current selection unchanged.
				if (StringUtils.isNotBlank(path)) {
					File layerFile = new File(path);
					if (layerFile.exists() && layerFile.isFile()) {
						// Setting the text fires the modify listener above, which reads the chosen
						// file and updates the name and checkboxes.
						layerFileEditor.setText(path);
					} else {
						MessageDialog.openInformation(shell, "提示", "无效的层文件");
					}
				}
			}
		});
		formData = new FormData();
		formData.width = SWTUtils.zoom(70);
		formData.top = new FormAttachment(layerFileEditor, SWTUtils.zoom(-3), SWT.TOP);
		formData.left = new FormAttachment(layerFileEditor, SWTUtils.zoom(10));
		browse.setLayoutData(formData);

		/** 层名称 */
		layerNameEditor = new StringEditor(group_layerInfo, "层名称");
		layerNameEditor.setEditable(false);
		formData = new FormData();
		formData.left = new FormAttachment(layerFileEditor, 0, SWT.LEFT);
		formData.top = new FormAttachment(layerFileEditor, SWTUtils.zoom(10));
		layerNameEditor.setLayoutData(formData);

		/** GOT */
		Label label_got = new Label(group_layerInfo, SWT.CENTER);
		label_got.setText("GOT");
		formData = new FormData();
		formData.left = new FormAttachment(layerNameEditor, SWTUtils.zoom(10), SWT.LEFT);
		formData.top = new FormAttachment(layerNameEditor, SWTUtils.zoom(10));
		label_got.setLayoutData(formData);
		button_got = new Button(group_layerInfo, SWT.CHECK);
		// The boxes are display-only; only the modify listener changes them, and doDeployLayer
		// later reads two of them.
		button_got.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(label_got, 0, SWT.TOP);
		formData.left = new FormAttachment(label_got, SWTUtils.zoom(10));
		button_got.setLayoutData(formData);
		/** Class */
		Label label_Class = new Label(group_layerInfo, SWT.CENTER);
		label_Class.setText("Class");
		formData = new FormData();
		formData.left = new FormAttachment(label_got, SWTUtils.zoom(-8), SWT.LEFT);
		formData.top = new FormAttachment(label_got, SWTUtils.zoom(10));
		label_Class.setLayoutData(formData);
		button_class = new Button(group_layerInfo, SWT.CHECK);
		button_class.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(label_Class, 0, SWT.TOP);
		formData.left = new FormAttachment(label_Class, SWTUtils.zoom(15));
		button_class.setLayoutData(formData);
		/** Source */
		Label label_Source = new Label(group_layerInfo, SWT.CENTER);
		label_Source.setText("Source");
		formData = new FormData();
		formData.left = new FormAttachment(label_Class, SWTUtils.zoom(-6), SWT.LEFT);
		formData.top = new FormAttachment(label_Class, SWTUtils.zoom(10));
		label_Source.setLayoutData(formData);
		button_Source = new Button(group_layerInfo, SWT.CHECK);
		button_Source.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(label_Source, 0, SWT.TOP);
		formData.left = new FormAttachment(label_Source, SWTUtils.zoom(11));
		button_Source.setLayoutData(formData);
		/** JavaDoc */
		Label label_JavaDoc = new Label(group_layerInfo, SWT.CENTER);
		label_JavaDoc.setText("JavaDoc");
		formData = new FormData();
		formData.left = new FormAttachment(label_Source, SWTUtils.zoom(-3), SWT.LEFT);
		formData.top = new FormAttachment(label_Source, SWTUtils.zoom(10));
		label_JavaDoc.setLayoutData(formData);
		button_JavaDoc = new Button(group_layerInfo, SWT.CHECK);
		button_JavaDoc.setEnabled(false);
		formData = new FormData();
		formData.top = new FormAttachment(label_JavaDoc, 0, SWT.TOP);
		formData.left = new FormAttachment(label_JavaDoc, SWTUtils.zoom(7));
		button_JavaDoc.setLayoutData(formData);

		/** 部署按钮 */
		Button button_deploy = new Button(shell, SWT.PUSH);
		button_deploy.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(35));
		formData.top = new FormAttachment(group_layerInfo, SWTUtils.zoom(10));
		formData.left = new FormAttachment(SWTUtils.zoom(25));
		button_deploy.setLayoutData(formData);
		// The confirm button is handled by this class's own widgetSelected, which performs the
		// deployment.
		button_deploy.addSelectionListener(this);

		/** 取消按钮 */
		Button button_cancel = new Button(shell, SWT.PUSH);
		button_cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(35));
		formData.top = new FormAttachment(button_deploy, 0, SWT.TOP);
		formData.left = new FormAttachment(button_deploy, SWTUtils.zoom(40));
		button_cancel.setLayoutData(formData);
		button_cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		showInScreenCenter(shell);
	}

	/**
	 * Dispatches on the extension of the chosen file, compared case-insensitively: lyr deploys
	 * that one file, lyrs deploys every file inside it, anything else is rejected. Success closes
	 * the dialog, while errors are logged and shown and the dialog stays open for another try or
	 * cancel.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			if (StringUtils.isNotBlank(layerFileEditor.getText())) {
				File layerFile = new File(layerFileEditor.getText());
				if (FilenameUtils.getExtension(layerFile.getName()).equalsIgnoreCase("lyr")) {
					doDeployLayer(layerFile);
				} else if (FilenameUtils.getExtension(layerFile.getName()).equalsIgnoreCase("lyrs")) {
					// A .lyrs is treated as a zip of layer files: it is unpacked into a fresh
					// UUID-named folder in the system temp directory, each top-level file is
					// deployed in turn, and the folder is removed even if one deployment throws;
					// layers deployed before the failure stay deployed.
					File temp = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
					ZipUtil.extractAllFiles(layerFile, temp);
					File[] files = temp.listFiles();
					try {
						for (File file : files) {
							doDeployLayer(file);
						}
					} finally {
						FileUtils.deleteDirectory(temp);
					}
				} else {
					MessageDialog.openInformation(shell, "提示", "无效的层部署文件");
					// Returning skips the success message and keeps the dialog open; the finally
					// block below still runs the refresh.
					return;
				}
				MessageDialog.openInformation(shell, "提示", "层部署成功");
				shell.close();
			} else {
				MessageDialog.openInformation(shell, "提示", "未选择层文件");
			}
		} catch (Exception ex) {
			log.error("部署层异常", ex);
			MessageDialog.openError(shell, "提示", "部署层异常：" + ex.getMessage());
		} finally {
			try {
				// The refresh sits in finally so the workspace picks up files written even by a
				// partly failed deployment; its own failure is only logged.
				IJavaProject layerProject = JavaElementHelp.getLayerProject();
				layerProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException ex) {
				log.error("刷新项目异常", ex);
			}
		}

	}

	/**
	 * Installs one .lyr archive: copies its model and binaries under the framework base directory,
	 * replaces the client frontend copy, registers a user library for the layer's jars and adds
	 * that library to the layer project's .classpath. A file that does not exist is skipped
	 * without error.
	 */
	private void doDeployLayer(File layerFile) throws Exception {
		if (layerFile.exists()) {
			File temp = new File(dravedor.erp.framework.util.FileUtils.getTempDirectory(), UUID.randomUUID().toString());
			ZipUtil.extractAllFiles(layerFile, temp);
			// The first .got file in model decides the layer name, so each file of a .lyrs bundle
			// gets its own name; with no model folder or no .got file this line throws, which
			// widgetSelected reports to the user.
			File gotFile = new File(temp, "model").listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return "got".equals(FilenameUtils.getExtension(name));
				}
			})[0];
			// Strips the fixed prefix and the .got extension: layer_sales.got is 15 characters, so
			// substring(6, 11) gives sales.
			String layerName = gotFile.getName().substring("layer_".length(), gotFile.getName().length() - ".got".length());
			File layerDir = new File(FrameworkEnvironment.getBaseDir(), "/layers/" + layerName);
			// Only the one .got file is copied from model, while binary is copied as a whole into
			// the layer's binary folder, overwriting files of the same name.
			FileUtils.copyFile(new File(temp, "/model/layer_" + layerName + ".got"),
					new File(layerDir, "/model/layer_" + layerName + ".got"));
			File layerLibraryPath = new File(layerDir, "/binary");
			FileUtils.copyDirectory(new File(temp, "binary"), layerLibraryPath);

			File frontendDir = new File(temp, "frontend");
			if (frontendDir.exists()) {
				File layerFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
						String.format("Project/Client/DravedorERP/layers/%s", layerName));
				try {
					// The old frontend folder is removed first so files dropped from the new
					// package do not remain; a failed delete is ignored and the copy goes ahead
					// over whatever is left.
					FileUtils.deleteDirectory(layerFrontendDir);
				} catch (IOException ex) {
				}
				layerFrontendDir.mkdirs();
				FileUtils.copyDirectory(frontendDir, layerFrontendDir);
			}

			FileUtils.deleteDirectory(temp);

			String layerUserLibraryName = "layer_" + layerName;
			List<IClasspathEntry> classPathEntrys = new ArrayList<>();

			IPath sourcePath = null;
			// Source and javadoc attachments follow the dialog's checkboxes rather than the
			// extracted files, so for a .lyrs bundle, whose boxes stay cleared, neither is
			// attached.
			if (button_Source.getSelection()) {
				sourcePath = Path
						.fromOSString(new File(layerLibraryPath, String.format("layer_%s-source.jar", layerName))
								.getAbsolutePath());
			}

			File javadocPath = null;
			if (button_JavaDoc.getSelection()) {
				javadocPath = new File(layerLibraryPath, String.format("layer_%s-javadoc.jar", layerName));
			}
			// The main jar entry uses the absolute path under the base directory; a chosen javadoc
			// jar is passed as a javadoc_location attribute whose value is jar: followed by the
			// file URI.
			IClasspathEntry layerEntry = JavaCore.newLibraryEntry(Path.fromOSString(
					new File(layerLibraryPath, "layer_" + layerName + ".jar").getAbsolutePath()), sourcePath, null,
					ClasspathEntry.NO_ACCESS_RULES,
					javadocPath == null
							? null
							: new IClasspathAttribute[] {
									JavaCore.newClasspathAttribute("javadoc_location",
											"jar:" + javadocPath.toURI().toString()) },
					false);
			classPathEntrys.add(layerEntry);

			// Bundled dependency jars get workspace paths under /DravedorERP/WEB-INF/layers
			// instead of absolute ones; listFiles returns null when binary/lib is absent, which
			// the check below treats as no jars.
			File[] jars = new File(layerLibraryPath, "lib").listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			if (jars != null) {
				for (File jar : jars) {
					IClasspathEntry libraryEntry = JavaCore.newLibraryEntry(
							Path.fromOSString(String.format("/DravedorERP/WEB-INF/layers/%s/binary/lib/%s", layerName,
									jar.getName())),
							null, null);
					classPathEntrys.add(libraryEntry);
				}
			}

			UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
			// Registers the collected entries, main jar first, as the user library layer_<name>,
			// the same name the .classpath entry below refers to.
			manager.setUserLibrary(layerUserLibraryName,
					classPathEntrys.toArray(new IClasspathEntry[classPathEntrys.size()]), false);

			File classPath = new File(FrameworkEnvironment.getDravedorDir(),
					"Project/Server/LayerProject/.classpath");
			// If the layer project's .classpath does not exist, the library is still registered
			// but no project file is changed.
			if (classPath.exists()) {
				Document document = Dom4jUtil.loadDocument(classPath);
				Element root = document.getRootElement();
				// The XPath looks for an existing container entry for this user library so
				// repeated deployments do not add duplicates; the document is saved whether or not
				// an element was added.
				Element classpathentry = (Element) root
						.selectSingleNode("classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/"
								+ layerUserLibraryName + "']");
				if (classpathentry == null) {
					classpathentry = root.addElement("classpathentry");
					classpathentry.addAttribute("kind", "con");
					classpathentry.addAttribute("path", "org.eclipse.jdt.USER_LIBRARY/" + layerUserLibraryName);
				}
				Dom4jUtil.saveDocument(classPath.getAbsolutePath(), document);
			}
		}
	}
}
