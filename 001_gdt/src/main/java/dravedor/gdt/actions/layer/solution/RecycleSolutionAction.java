/*
 * Shows a modal dialog that lists solutions in Package deployment mode, then deletes the chosen
 * solution's files under the framework base directory and tells IDEProjectManager to recycle it.
 * The run method builds the widgets and keeps the shell, combo and confirm button in fields.
 * widgetSelected uses these fields after checking that the event came from the confirm button.
 * Deletion runs in a fixed order, and the IDE is notified only after every file step succeeds.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 方案回收
 */
public class RecycleSolutionAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Rebuilt on each run; the handler closes it only after success, so a failure leaves it open
     * for a retry.
     */
    private Shell shell;
    private Combo solutionNameInput;
    private Button button_Confirm;

    @Override
    public void run(IAction action) {
	Display display = Display.getCurrent();
	shell = new Shell(display.getActiveShell(),SWT.CLOSE|SWT.APPLICATION_MODAL);
	shell.setText("方案回收");
	shell.setLayout(new FormLayout());
	shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(120));

	Label solutionNameLabel = new Label(shell,SWT.SHADOW_NONE);
	solutionNameLabel.setText("方案名称");
	FormData formData = new FormData();
	formData.top = new FormAttachment(0,SWTUtils.zoom(15));
	formData.left = new FormAttachment(0,SWTUtils.zoom(20));
	solutionNameLabel.setLayoutData(formData);

	solutionNameInput = new Combo(shell,SWT.READ_ONLY);
	List<String> packageSolutions = new ArrayList<>();

	List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
	for (SolutionDefinition solutionDefinition : solutions) {
	    // Only solutions in Package mode can be recycled; Source solutions never appear in the
	    // list.
	    if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package){
		continue;
	    }

	    packageSolutions.add(solutionDefinition.getSolutionName());
	}

	solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
	// Preselects the first entry; an empty list leaves the index at -1, which the handler reports.
	if(solutionNameInput.getItemCount() > 0){
	    solutionNameInput.select(0);
	}

	formData = new FormData();
	formData.height= SWTUtils.zoom(18);
	formData.top = new FormAttachment(solutionNameLabel,SWTUtils.zoom(-5),SWT.TOP);
	formData.left = new FormAttachment(solutionNameLabel,SWTUtils.zoom(8),SWT.RIGHT);
	formData.right = new FormAttachment(100,SWTUtils.zoom(-10));
	solutionNameInput.setLayoutData(formData);

	button_Confirm = new Button(shell,SWT.PUSH);
	button_Confirm.setText("确定");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.right = new FormAttachment(45);
	formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
	button_Confirm.setLayoutData(formData);
	// Registers this object so confirm clicks reach widgetSelected.
	button_Confirm.addSelectionListener(this);

	Button button_Cancel = new Button(shell,SWT.PUSH);
	button_Cancel.setText("取消");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.left = new FormAttachment(55);
	formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
	button_Cancel.setLayoutData(formData);
	button_Cancel.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		shell.close();
	    }
	});

	showInScreenCenter(shell);
    }
    
    @Override
    public void widgetSelected(SelectionEvent e) {
	// Only the confirm button routes events here through this instance, so an event from any other
	// widget is ignored.
	if(e.widget != button_Confirm){
	    return;
	}
	if(solutionNameInput.getSelectionIndex() == -1){
	    MessageDialog.openInformation(shell, "提示", "请选择需要回收的方案");
	    return;
	}
	String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
	try{
	    // The .app file must exist: forceDelete throws when it is missing, which stops the handler
	    // before any plugin, extension or IDE step runs.
	    FileUtils.forceDelete(new File(FrameworkEnvironment.getBaseDir(),String.format("/layers/%s/%s", "app", solutionName + ".app")));
	    // 方案的插件和扩展不能脱离方案，随方案回收
	    FileUtils.deleteDirectory(new File(FrameworkEnvironment.getBaseDir(),String.format("/layers/%s/%s", "plg", solutionName)));
	    // As with the plugin directory above, deleteDirectory returns quietly when the directory
	    // is absent, so a solution without plugins or extensions still passes these steps.
	    FileUtils.deleteDirectory(new File(FrameworkEnvironment.getBaseDir(),String.format("/layers/%s/%s", "ext", solutionName)));
	    // deleteIfExists likewise tolerates a missing .app.ext file.
	    Files.deleteIfExists(new File(FrameworkEnvironment.getBaseDir(),String.format("/layers/%s/%s", "ext", solutionName + ".app.ext")).toPath());

	    IDEProjectManager ideProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
	    // Reached only after every file step has succeeded; if one throws, files already deleted
	    // stay deleted and the IDE is not told.
	    ideProjectManager.recycleSolution(solutionName);

	    MessageDialog.openInformation(shell, "提示", String.format("%s方案回收成功", solutionName));
	    shell.close();
	}catch(Throwable ex){
	    // Throwable covers errors too; the message box shows the exception's message and the
	    // dialog stays open.
	    log.error(String.format("%s方案回收错误", solutionName), ex);
	    MessageDialog.openError(shell, "提示",ex.getMessage());
	}
    }
}
