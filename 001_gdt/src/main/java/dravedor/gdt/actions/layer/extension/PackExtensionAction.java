/*
 * Shows a modal dialog for packing a source-mode solution extension under a version the user can
 * edit. run fills the combo from getSourceExtensions, proposes a version from today's date and
 * registers this object on the confirm button. widgetSelected checks the selection and version and
 * passes both to SolutionService.packSolutionExtension. Fields set in run are read in
 * widgetSelected, so run must be called first. Success closes the dialog, while a failed check or
 * a failure leaves it open with a message.
 */
package dravedor.gdt.actions.layer.extension;

import com.ibm.icu.text.SimpleDateFormat;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.Date;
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
import org.eclipse.swt.widgets.Text;

/**
 * 打包解决方案扩展
 */

public class PackExtensionAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Dialog from the latest run and parent of the messages shown on confirm.
     */
    private Shell shell;
    /**
     * Compared with the event source so other widgets do not trigger packing.
     */
    private Button buttonConfirm;
    private Combo solutionNameInput;
    /**
     * Prefilled version field; its text is passed to packSolutionExtension as typed.
     */
    private Text versionInput;

    @Override
    public void run(IAction action) {
	// 新建shell，用作弹出框
	Display display = Display.getCurrent();
	shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
	shell.setText("打包方案");
	shell.setLayout(new FormLayout());
	shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(160));

	// 方案名称
	Label solutionNameLabel = new Label(shell, SWT.CHECK);
	solutionNameLabel.setText("方案名称");
	FormData formData = new FormData();
	formData.top = new FormAttachment(0, SWTUtils.zoom(15));
	formData.left = new FormAttachment(0, SWTUtils.zoom(20));
	solutionNameLabel.setLayoutData(formData);

	solutionNameInput = new Combo(shell, SWT.READ_ONLY);
	// Each entry is the name of the solution an extension belongs to, taken from its solution
	// definition.
	solutionNameInput.setItems(getSourceExtensions());
	if (solutionNameInput.getItemCount() > 0) {
	    solutionNameInput.select(0);
	}
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
	formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
	formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
	solutionNameInput.setLayoutData(formData);

	// 版本号
	Label versionLabel = new Label(shell, SWT.CHECK);
	versionLabel.setText("版本号");
	formData = new FormData();
	formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
	formData.right = new FormAttachment(solutionNameLabel, 0, SWT.RIGHT);
	versionLabel.setLayoutData(formData);

	versionInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
	// The default version is the current date as eight digits, year then month then day; the user
	// can overwrite it.
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	versionInput.setText(dateFormat.format(new Date()));
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	formData.top = new FormAttachment(versionLabel, -3, SWT.TOP);
	formData.left = new FormAttachment(solutionNameInput, 0, SWT.LEFT);
	formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
	versionInput.setLayoutData(formData);

	// 确认和取消按钮
	buttonConfirm = new Button(shell, SWT.PUSH);
	buttonConfirm.setText("确定");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.right = new FormAttachment(45);
	formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
	buttonConfirm.setLayoutData(formData);
	buttonConfirm.addSelectionListener(this);
	Button button_Cancel = new Button(shell, SWT.PUSH);
	button_Cancel.setText("取消");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.left = new FormAttachment(55);
	formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
	button_Cancel.setLayoutData(formData);
	button_Cancel.addSelectionListener(new SelectionAdapter() {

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
	if (buttonConfirm == e.widget) {
	    // Stops when nothing is selected, which happens when no source-mode extension exists.
	    if (solutionNameInput.getSelectionIndex() == -1) {
		MessageDialog.openInformation(shell, "提示", "请选择需要打包的扩展");
		return;
	    }
	    String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
	    if (StringUtils.isBlank(solutionName)) {
		MessageDialog.openInformation(shell, "提示", "请选择需要打包的扩展");
		return;
	    }
	    String version = versionInput.getText();
	    // Only blankness is checked here; the version's format is not examined before packing.
	    if (StringUtils.isBlank(version)) {
		MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
		return;
	    }
	    try {
		// Runs synchronously in the listener, so the dialog is blocked until packing returns or
		// throws.
		ObjectContainer.getInstance(SolutionService.class).packSolutionExtension(solutionName, version);
		MessageDialog.openInformation(shell, "提示", String.format("打包%s扩展成功", solutionName));
		shell.close();
	    } catch (Throwable ex) {
		log.error(String.format("打包%s扩展错误", solutionName), ex);
		MessageDialog.openError(shell, "提示", ex.getMessage());
	    }
	}
    }
    
    /**
     * 获取源码模式的方案扩展
     */
    private String[] getSourceExtensions() {
    	// Collects the solution names of extensions in Source deployment mode, in the manager's
    	// order. An extension in any other mode is skipped.
    	List<String> sourceSolutionExtensions = new ArrayList<>();
	List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
	for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
	    if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
		continue;
	    }
	    sourceSolutionExtensions.add(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
	}
	if (sourceSolutionExtensions.isEmpty()) {
	    return new String[0];
	}
	return sourceSolutionExtensions.toArray(new String[sourceSolutionExtensions.size()]);
    }
}
