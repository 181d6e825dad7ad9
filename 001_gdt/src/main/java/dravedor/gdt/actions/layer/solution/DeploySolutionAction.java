/*
 * Shows a modal dialog that deploys a packaged solution file into the workbench. The user picks a
 * .app archive with the browse button; a modify listener on the file editor then unzips it to a
 * temporary directory, finds a .got file under model, reads Application.xml from inside that file
 * and puts the root's name element into the read-only name editor. Confirm reaches widgetSelected,
 * which re-checks the path and the parsed name, makes sure the target file resolves inside the
 * layers/app directory under the base dir, copies the archive there as name.app and asks
 * IDEProjectManager to deploy it.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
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
import org.eclipse.swt.widgets.Shell;

/**
 * 部署应用方案
 * 
 */
public class DeploySolutionAction extends WorkbenchWindowActionDelegateAdapter {
	
	private static Logger log = Logger.getLogger(DeploySolutionAction.class);
	
	/**
	 * Created again on each run; the listeners and widgetSelected all use it as the dialog parent.
	 */
	private Shell shell;
	
	/**
	 * Both editors are set read-only, so the path comes from the browse button and the name from
	 * the archive parser, never from typing.
	 */
	private StringEditor solutionFileEditor;
	private StringEditor solutionNameEditor;
	
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(), SWT.CLOSE|SWT.APPLICATION_MODAL);
		shell.setText("方案部署");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(150));
		
		solutionFileEditor = new StringEditor(shell,"方案文件");
		solutionFileEditor.setWidth(SWTUtils.zoom(200));
		solutionFileEditor.setEditable(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0,SWTUtils.zoom(10));
		formData.left = new FormAttachment(0,SWTUtils.zoom(10));
		solutionFileEditor.setLayoutData(formData);
		
		// The listener refers to solutionNameEditor, which run assigns only further down; this
		// works because the listener first fires after run has finished, when a browse selection
		// sets the path.
		solutionFileEditor.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent event) {
				// An empty path is ignored, leaving the name editor as it is.
				if(StringUtils.isBlank(solutionFileEditor.getText())) return;
				
				File solutionFile = new File(solutionFileEditor.getText());
				// A fresh temporary directory on each change; the finally block deletes it whether
				// parsing succeeds or fails, and a failed delete is silently ignored.
				File tempDir = FileUtils.mkTempDir();
				try {
					ZipUtils.unZipFiles(solutionFile, tempDir);
					// listFiles gives null when there is no model directory and an empty array
					// when it holds no .got file; either way this line throws and control lands in
					// the format-error branch. With several .got files, whichever listFiles
					// returns first is used.
					File solutionGOTPackageFile = new File(tempDir,"/model").listFiles(new FileFilter() {
										@Override
										public boolean accept(File file) {
											return file.getName().endsWith(".got");
										}
									})[0];
					
					try(ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile)){
						// If the .got file has no Application.xml entry, getEntry returns null and
						// getInputStream then throws, which again ends in the format-error branch.
						ZipEntry entry = gotZIPFile.getEntry("Application.xml");
						try(InputStream inputStream = gotZIPFile.getInputStream(entry)){
							// the package is user supplied, so external entities are not resolved
							SAXReader reader = new SAXReader();
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							// The entry is read whole as UTF-8 into a String before parsing, so
							// UTF-8 decoding is applied regardless of any encoding declared in the
							// XML prolog.
							Document document = reader.read(new StringReader(IOUtils.toString(inputStream, StandardCharsets.UTF_8)));
							// Reads only a direct child of the root: a root holding
							// <name>crm</name> yields crm for the name editor.
							String solutionName = document.getRootElement().elementText("name");
							
							solutionNameEditor.setText(solutionName);
						}
					}
				} catch (Exception e1) {
					log.warn("方案文件格式错误", e1);
					// Clearing the name stops a name parsed from an earlier archive from being
					// deployed together with a file that failed to parse.
					solutionNameEditor.setText("");
					MessageDialog.openInformation(shell, "提示", "方案文件格式错误");
					return;
				}
				finally{
					try {
						FileUtils.deleteDirectory(tempDir);
					} catch (IOException e) {}
				}
			}
		});
		
		Button browse = new Button(shell,SWT.PUSH);
		browse.setText("浏览...");
		browse.setFocus();
		browse.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell);  
		        dialog.setFilterExtensions(new String[] { "*.app" });  
		        dialog.setText("方案文件"); 
		        
		        String path = dialog.open();
		        // A cancelled dialog returns null, which counts as blank, so the current selection
		        // stays as it was.
		        if(StringUtils.isNotBlank(path)){
		        	File solutionFile = new File(path);
		        	if(!solutionFile.exists() || !solutionFile.isFile()){
		        		MessageDialog.openInformation(shell, "提示", "无效的方案文件");
		        		return;
		        	}
		        	
		        	// The parsed name reaches the name editor through the modify listener
		        	// registered above, which reacts to this text change.
		        	solutionFileEditor.setText(path);
		        	// The tooltip holds the full path, which may be longer than the 200-unit
		        	// editor can show.
		        	solutionFileEditor.setToolTipText(solutionFileEditor.getText());
		        }
			}
		});
		formData = new FormData();
		formData.width = SWTUtils.zoom(70);
		formData.top = new FormAttachment(solutionFileEditor,SWTUtils.zoom(-3),SWT.TOP);
		formData.left = new FormAttachment(solutionFileEditor,SWTUtils.zoom(10));
		browse.setLayoutData(formData);
		
		solutionNameEditor = new StringEditor(shell,"方案名称");
		solutionNameEditor.setEditable(false);
		solutionNameEditor.setWidth(SWTUtils.zoom(200));
		formData = new FormData();
		formData.top = new FormAttachment(solutionFileEditor,SWTUtils.zoom(10));
		formData.left = new FormAttachment(solutionFileEditor,0,SWT.LEFT);
		solutionNameEditor.setLayoutData(formData);
		
		Button button_deploy = new Button(shell,SWT.PUSH);
		button_deploy.setText("确定");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		// The deploy button's bottom is 10 pixels above the shell's bottom and its left edge sits
		// at a percentage of the width; cancel then takes deploy's top and sits 40 units to its
		// right.
		formData.bottom = new FormAttachment(100, -10);
		formData.left = new FormAttachment(SWTUtils.zoom(25));
		button_deploy.setLayoutData(formData);
		button_deploy.addSelectionListener(this);
		
		Button button_cancel = new Button(shell,SWT.PUSH);
		button_cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
		formData.top = new FormAttachment(button_deploy,0,SWT.TOP);
		formData.left = new FormAttachment(button_deploy,SWTUtils.zoom(40));
		button_cancel.setLayoutData(formData);
		button_cancel.addSelectionListener(new SelectionAdapter() {
			
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		showInScreenCenter(shell);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt
	 * .events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Checks run in order: a file was chosen, it still exists, and a name was parsed; each
		// failure shows an error and keeps the dialog open.
		if(StringUtils.isBlank(solutionFileEditor.getText())){
			MessageDialog.openError(shell, "提示", "未选择方案文件");
			return;
		}
		
		File solutionFile = new File(solutionFileEditor.getText());
		if(!solutionFile.exists()){
			MessageDialog.openError(shell, "提示", "方案文件不存在");
			return;
		}
		
		String solutionName = solutionNameEditor.getText();
		if(StringUtils.isBlank(solutionName)){
			MessageDialog.openError(shell, "提示", "方案名称为空");
			return;
		}
		
		// Both paths are built from the base dir with the layer folder fixed to app; for example,
		// the name crm gives base/layers/app/crm.app as the copy target.
		File targetSolutionDir = new File(FrameworkEnvironment.getBaseDir(),String.format("/layers/%s", "app"));
		File targetSolutionFile = new File(FrameworkEnvironment.getBaseDir(),String.format("/layers/%s/%s", "app", solutionName + ".app"));
		try {
			// The name comes from inside the archive, so a value such as ../x, which would resolve
			// to base/layers/x.app, is refused before anything is written.
			if(!isInsideDirectory(targetSolutionDir, targetSolutionFile)){
				MessageDialog.openError(shell, "提示", "方案名称无效");
				return;
			}
			
			// Copying happens before deploymentSolution is called, so if the copy throws, nothing
			// is deployed and the dialog stays open with the error.
			FileUtils.copyFile(solutionFile, targetSolutionFile, true);
			
			IDEProjectManager ideProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
			ideProjectManager.deploymentSolution(solutionName);
			
			MessageDialog.openInformation(shell, "提示", "方案部署完成");
			shell.close();
		} catch (IOException ex) {
			log.error("方案部署错误", ex);
			MessageDialog.openError(shell, "提示", "方案部署错误：" + ex.getMessage());
		}
	}
	
	/**
	 * Compares canonical paths, so . and .. segments are resolved before the prefix test. The
	 * trailing separator stops a sibling from matching: with base /b/layers/app/, the file
	 * /b/layers/app/crm.app passes, while /b/layers/apps/crm.app and /b/layers/crm.app both fail.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
