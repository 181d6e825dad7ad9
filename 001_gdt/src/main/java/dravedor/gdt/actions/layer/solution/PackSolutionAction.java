/*
 * Opens a modal dialog that packages an existing solution under a version string. run fills a
 * read-only combo with the names of those solutions whose deployment mode is Source, selects the
 * first, and adds a free-text version field plus confirm and cancel buttons; confirm clicks reach
 * this object's widgetSelected. That method checks that a solution is selected and a version
 * entered, hands both to SolutionService.packSolution, and closes the dialog on success, or logs
 * and shows the error and leaves it open.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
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
import org.eclipse.swt.widgets.Text;

/**
 * 
 * 打包应用方案
 *
 */
public class PackSolutionAction extends WorkbenchWindowActionDelegateAdapter {
	
	/**
	 * Replaced on every run; the fields let widgetSelected read the user's choice after run has
	 * returned.
	 */
	private Shell shell;
	private Text versionInput;
	private Combo solutionNameInput;
	private Button button_Confirm;
	
	@Override
	public void run(IAction action) {
		Display display = Display.getCurrent();
		shell = new Shell(display.getActiveShell(),SWT.CLOSE|SWT.APPLICATION_MODAL);
		shell.setText("打包方案");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(160));
		
		Label solutionNameLabel = new Label(shell,SWT.SHADOW_NONE);
		solutionNameLabel.setText("方案名称");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0,SWTUtils.zoom(15));
		formData.left = new FormAttachment(0,SWTUtils.zoom(20));
		solutionNameLabel.setLayoutData(formData);
		
		// READ_ONLY limits the user to the listed names, so the selected item is always one of the
		// Source solutions added below.
		solutionNameInput = new Combo(shell,SWT.READ_ONLY);
		List<String> sourceSolutions = new ArrayList<>();
		
		// The list is read once, when the dialog opens; solutions that appear later are offered
		// only the next time the action runs.
		List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
		for (SolutionDefinition solutionDefinition : solutions) {
			// Solutions in any deployment mode other than Source are skipped and never offered for
			// packing.
			if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source){
				continue;
			}
			
			sourceSolutions.add(solutionDefinition.getSolutionName());
		}
		
		solutionNameInput.setItems(sourceSolutions.toArray(new String[sourceSolutions.size()]));
		// With no Source solutions the combo stays empty with no selection, and confirm then asks
		// the user to choose a solution.
		if(solutionNameInput.getItemCount() > 0){
			solutionNameInput.select(0);
		}
		
		formData = new FormData();
		formData.height= SWTUtils.zoom(18);
		formData.top = new FormAttachment(solutionNameLabel,SWTUtils.zoom(-5),SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel,SWTUtils.zoom(8),SWT.RIGHT);
		formData.right = new FormAttachment(100,SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);
		
		Label versionLabel = new Label(shell,SWT.SHADOW_NONE);
		versionLabel.setText("版本号");
		formData = new FormData();
		// The version label sits 20 units below the name label with the same right edge, so the
		// two labels line up on the right; the version input below copies the combo's left and
		// right edges.
		formData.top = new FormAttachment(solutionNameLabel,SWTUtils.zoom(20),SWT.BOTTOM);
		formData.right = new FormAttachment(solutionNameLabel,0,SWT.RIGHT);
		versionLabel.setLayoutData(formData);
		
		versionInput = new Text(shell,SWT.BORDER|SWT.SINGLE);
		formData = new FormData();
		formData.height= SWTUtils.zoom(18);
		formData.top = new FormAttachment(versionLabel,SWTUtils.zoom(-3),SWT.TOP);
		formData.left = new FormAttachment(solutionNameInput,0,SWT.LEFT);
		formData.right = new FormAttachment(solutionNameInput,0,SWT.RIGHT);
		versionInput.setLayoutData(formData);
		
		button_Confirm = new Button(shell,SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(this);
		
		Button button_Cancel = new Button(shell,SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(new SelectionAdapter() {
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
		// getSelectionIndex returns -1 when nothing is selected, which in practice means the combo
		// is empty.
		if(solutionNameInput.getSelectionIndex() == -1){
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
			return;
		}
		
		String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
		
		// A selected item can still be blank when a solution definition carries a whitespace-only
		// name, so such names are refused as well.
		if(StringUtils.isBlank(solutionName)){
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
			return;
		}
		
		String version = versionInput.getText();
		// Any non-blank text is accepted as the version; the code checks no format, so a value
		// like 1.0 and a value like abc both pass.
		if(StringUtils.isBlank(version)){
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}
		// The packSolution call is the only work done; its outcome decides whether the dialog
		// closes.
		try{
			SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
			solutionService.packSolution(solutionName, version);
			
			MessageDialog.openInformation(shell, "提示", String.format("打包%s方案成功", solutionName));
			
			shell.close();
		}
		catch(Throwable ex){
			// Throwable is caught, so any failure, errors included, is logged with the solution
			// name and its message shown while the shell stays open for another attempt.
			log.error(String.format("打包%s方案错误", solutionName),ex);
			MessageDialog.openError(shell, "提示",ex.getMessage());
		}
	}
}
