/*
 * Opens a modal dialog that asks for a solution name and, on confirm, creates that solution
 * through two services. run builds the shell, a label, a text field and two buttons, and keeps the
 * shell and the input in fields so the confirm handler can read them later. A confirm click comes
 * back to this object's widgetSelected, while cancel only closes the shell. widgetSelected
 * validates the name, calls SolutionService.createSolution with an empty second argument, then
 * IDEProjectManager.createSolution, and closes the dialog only when both return normally.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.SWTUtils;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * 创建方案动作
 *
 */
public class CreateSolutionAction extends WorkbenchWindowActionDelegateAdapter {
	
	/**
	 * Replaced on every run call; widgetSelected uses it as the parent of its message dialogs and
	 * closes it on success.
	 */
	private Shell shell;
	private Text solutionNameInput;
	private Button buttonConfirm;
	
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(),SWT.CLOSE|SWT.APPLICATION_MODAL);
		shell.setText("创建方案");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(120));
		
		Label solutionNameLabel = new Label(shell,SWT.SHADOW_NONE);
		solutionNameLabel.setText("方案名称");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0,SWTUtils.zoom(15));
		formData.left = new FormAttachment(0,SWTUtils.zoom(20));
		solutionNameLabel.setLayoutData(formData);
		
		solutionNameInput = new Text(shell,SWT.BORDER|SWT.SINGLE);
		formData = new FormData();
		formData.height= SWTUtils.zoom(18);
		// The field's top sits 5 units above the label's top, and its right edge is tied to 10
		// units short of the shell's right edge, so the field widens with the dialog.
		formData.top = new FormAttachment(solutionNameLabel,SWTUtils.zoom(-5),SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel,SWTUtils.zoom(8),SWT.RIGHT);
		formData.right = new FormAttachment(100,SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);
		
		buttonConfirm = new Button(shell,SWT.PUSH);
		buttonConfirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Confirm's right edge at 45% of the width and cancel's left edge at 55% place the two
		// buttons either side of a gap that is 10% of the dialog width.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		buttonConfirm.setLayoutData(formData);
		// Registers this object itself, so a click on confirm runs the widgetSelected method below
		// rather than an anonymous listener.
		buttonConfirm.addSelectionListener(this);
		
		Button buttonCancel = new Button(shell,SWT.PUSH);
		buttonCancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(buttonConfirm, 0, SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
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
		// Checks run in order (blank, then too long), and each failed check shows a message and
		// returns with the dialog still open.
		String solutionName = solutionNameInput.getText();
		
		if(StringUtils.isBlank(solutionName)){
			MessageDialog.openInformation(shell, "提示", "方案名称不允许为空");
			return;
		}
		
		// The limit counts Java chars: a 25-character name passes and a 26-character one is
		// rejected; whitespace-only names were already refused above.
		if(solutionName.length() > 25){
			MessageDialog.openInformation(shell, "提示", "方案名称最大长度不允许超过25字符");
			return;
		}
		
		// The service call runs before the IDE project call; if the second one throws, the first
		// has already completed and only the error is shown.
		try{
			SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
			solutionService.createSolution(solutionName,"");
			
			IDEProjectManager ideProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
			ideProjectManager.createSolution(solutionName);
			
			MessageDialog.openInformation(shell, "提示", String.format("%s方案创建成功", solutionName));
			
			shell.close();
		}
		catch(Throwable ex){
			// Throwable is caught, so any failure, errors included, is logged with the solution
			// name and its message shown, and the shell stays open for another try.
			log.error(String.format("创建%s方案错误", solutionName),ex);
			MessageDialog.openError(shell, "提示",ex.getMessage());
		}
	}
}
