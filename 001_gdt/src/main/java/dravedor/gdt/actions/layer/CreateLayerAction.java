/*
 * Opens a modal dialog in which the user names a new layer, then creates that layer once the name
 * passes checks. run builds the shell and keeps the shell, name editor and confirm button in
 * fields that widgetSelected reads later, so run must come first. The action itself listens to the
 * confirm button, while cancel has its own listener that only closes the shell. On confirm, the
 * layer is created first through the layer service and then through the IDE project manager.
 */
package dravedor.gdt.actions.layer;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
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
import org.eclipse.swt.widgets.Shell;

public class CreateLayerAction extends WorkbenchWindowActionDelegateAdapter{
	
	private Shell shell;
	private StringEditor layerNameEditor;
	private Button button_Confirm;
	
	@Override
	public void run(IAction action) {
		final Display display = Display.getCurrent();
		
		this.shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
		shell.setText("创建层");
		shell.setLayout(new FormLayout());
		// Sizes pass through SWTUtils.zoom so the dialog scales with the display.
		shell.setSize(SWTUtils.zoom(240), SWTUtils.zoom(120));
		
		this.layerNameEditor = new StringEditor(shell, "层名称");
		layerNameEditor.setWidth(SWTUtils.zoom(135));
		layerNameEditor.setEditable(true);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		layerNameEditor.setLayoutData(formData);
		
		this.button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(25));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		button_Confirm.addSelectionListener(this);
		
		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
		// Cancel's bottom is attached to the confirm button's bottom edge so both buttons sit on
		// one row.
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
		// Only the confirm button is registered with this listener, but the widget check keeps
		// other sources from triggering creation.
		if (this.button_Confirm == e.widget) {
			String layerName = this.layerNameEditor.getText();
			if (StringUtils.isBlank(layerName)) {
				MessageDialog.openInformation(this.shell, "提示", "层名称不允许为空");
				return;
			}
			// The name must be exactly three lowercase ASCII letters: "abc" passes, while "ab",
			// "abcd" or "Abc" get this message.
			if (!layerName.matches("^[a-z]{3}$")) {
				MessageDialog.openInformation(this.shell, "提示", "层名称不符合规范：^[a-z]{3}$");
				return;
			}
			// If the project manager step throws, the layer service call has already run; the
			// error message is shown and the dialog stays open.
			try{
				final LayerService layerService = ObjectContainer.getInstance(LayerService.class);
				layerService.createLayer(layerName, true);
				
				final IDEProjectManager ideProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
				ideProjectManager.createLayer(layerName);
				
				MessageDialog.openInformation(this.shell, "提示", String.format("%s层创建成功", layerName));
				this.shell.close();
			}catch(Throwable ex){
				log.error(String.format("创建%s层错误", layerName), ex);
				MessageDialog.openError(this.shell, "提示", ex.getMessage());
			}
		}
	}
	
}
