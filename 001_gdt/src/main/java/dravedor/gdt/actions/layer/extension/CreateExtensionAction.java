/*
 * Shows a modal dialog for creating an extension of a package-mode solution. run fills a read-only
 * combo with the names of solutions whose deployment mode is Package and registers this object as
 * the confirm listener. widgetSelected then asks SolutionService to create the solution extension
 * and IDEProjectManager to create the matching IDE extension, in that order. The combo field is
 * set by run and read by widgetSelected, so run must be called first. Success closes the dialog,
 * while a blank name or a failure leaves it open with a message.
 */
package dravedor.gdt.actions.layer.extension;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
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
 * 创建解决方案扩展
 */

public class CreateExtensionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Dialog from the latest run, used as parent for the messages shown on confirm.
     */
    private Shell shell;
    /**
     * Only this button has this object as its listener; the cancel button uses its own adapter.
     */
    private Button buttonConfirm;
    private Combo solutionNameInput;

    @Override
    public void run(IAction action) {
	// 新建shell，用作弹出框
	Display display = Display.getCurrent();
	shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
	shell.setText("创建扩展");
	shell.setLayout(new FormLayout());
	shell.setSize(SWTUtils.zoom(260), SWTUtils.zoom(120));

	Label solutionNameLabel = new Label(shell, SWT.CHECK);
	solutionNameLabel.setText("方案名称");
	FormData formData = new FormData();
	formData.top = new FormAttachment(0, SWTUtils.zoom(20));
	formData.left = new FormAttachment(0, SWTUtils.zoom(15));
	solutionNameLabel.setLayoutData(formData);

	solutionNameInput = new Combo(shell, SWT.READ_ONLY);
	// Keeps only Package-mode solutions, in the manager's order; solutions in other modes are
	// skipped by the continue.
	List<String> packageSolutions = new ArrayList<>();
	List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
		.getSolutions();
	for (SolutionDefinition solutionDefinition : solutions) {
	    if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
		continue;
	    }
	    packageSolutions.add(solutionDefinition.getSolutionName());
	}
	solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
	if (solutionNameInput.getItemCount() > 0) {
	    solutionNameInput.select(0);
	}
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
	formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
	formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
	solutionNameInput.setLayoutData(formData);

	// 确认和取消按钮
	buttonConfirm = new Button(shell, SWT.PUSH);
	buttonConfirm.setText("确定");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	// Confirm ends at 45% of the width and cancel starts at 55%, leaving a centred gap between the
	// two buttons.
	formData.right = new FormAttachment(45);
	formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
	buttonConfirm.setLayoutData(formData);
	buttonConfirm.addSelectionListener(this);
	Button buttonCancel = new Button(shell, SWT.PUSH);
	buttonCancel.setText("取消");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.left = new FormAttachment(55);
	formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
	buttonCancel.setLayoutData(formData);
	buttonCancel.addSelectionListener(new SelectionAdapter() {

	    @Override
	    public void widgetSelected(SelectionEvent e) {
		shell.close();
	    }
	});
	// 弹出框显示在屏幕中央
	showInScreenCenter(shell);
    }
    
    @Override
    public void widgetSelected(SelectionEvent e) {

	// Reads the combo text rather than the selection index. With an empty list the text is blank
	// and the check below stops here.
	String solutionName = solutionNameInput.getText();
	if (StringUtils.isBlank(solutionName)) {
	    MessageDialog.openInformation(shell, "提示", "方案名称不允许为空");
	    return;
	}
	try {
	    // The solution extension is created before the IDE extension. If this call throws, the
	    // second never runs; if the second throws, this one is not undone.
	    ObjectContainer.getInstance(SolutionService.class).createSolutionExtension(solutionName);
	    
	    ObjectContainer.getInstance(IDEProjectManager.class).createExtension(solutionName);
	    
	    MessageDialog.openInformation(shell, "提示", String.format("%s扩展创建成功", solutionName));
	    shell.close();
	} catch (Throwable ex) {
	    log.error(String.format("创建%s扩展错误", solutionName), ex);
	    MessageDialog.openError(shell, "提示", ex.getMessage());
	}
    }

}
