/*
 * Shows a modal dialog for packing a source-mode layer. run builds the shell, fills the layer
 * combo from getSourceLayers and proposes a version. The confirm button routes back to this
 * object's widgetSelected, which checks the inputs and hands layer name, version and the
 * multi-layer flag to LayerService.packLayer. The widget fields are written by run and read by
 * widgetSelected, so run must be called before a confirm click arrives, and each run replaces them
 * with a new dialog. A successful pack closes the dialog, while a failed check or a failure leaves
 * it open with a message.
 */
package dravedor.gdt.actions.layer;

import com.ibm.icu.math.BigDecimal;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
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
import org.eclipse.swt.events.SelectionListener;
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
 * 层打包操作
 */

public class PackLayerAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Dialog created by run; it is also the parent of every message box shown from widgetSelected.
     */
    private Shell shell;
    private Combo layerNameInput;
    /**
     * Holds the proposed version, which the user may overwrite before confirming.
     */
    private Text versionInput;
    /**
     * Check box whose state is passed as the multi-layer flag of packLayer.
     */
    private Button multiLayerInput;
    /**
     * Kept so widgetSelected can tell a confirm click apart from events of other widgets.
     */
    private Button button_Confirm;

    @Override
    public void run(IAction action) {
	// 新建shell，用作弹出框
	Display display = Display.getCurrent();
	shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
	shell.setText("层打包");
	shell.setLayout(new FormLayout());
	shell.setSize(SWTUtils.zoom(200), SWTUtils.zoom(200));

	// 层名称
	Label layerNameLabel = new Label(shell, SWT.CHECK);
	layerNameLabel.setText("层名称");
	FormData formData = new FormData();
	formData.top = new FormAttachment(0, SWTUtils.zoom(15));
	formData.left = new FormAttachment(0, SWTUtils.zoom(20));
	layerNameLabel.setLayoutData(formData);

	layerNameInput = new Combo(shell, SWT.READ_ONLY);
	// Items come from the chain walk in getSourceLayers, current layer first. An empty list leaves
	// the combo with no selection and skips the version proposal below.
	layerNameInput.setItems(getSourceLayers());
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	// The combo's top sits 5 scaled pixels above the label's top so their text lines up. The lower
	// rows attach to these two widgets rather than to the shell.
	formData.top = new FormAttachment(layerNameLabel, SWTUtils.zoom(-5), SWT.TOP);
	formData.left = new FormAttachment(layerNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
	formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
	layerNameInput.setLayoutData(formData);

	// 版本号
	Label versionLabel = new Label(shell, SWT.CHECK);
	versionLabel.setText("版本号");
	formData = new FormData();
	formData.top = new FormAttachment(layerNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
	formData.right = new FormAttachment(layerNameLabel, 0, SWT.RIGHT);
	versionLabel.setLayoutData(formData);

	versionInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(-3), SWT.TOP);
	formData.left = new FormAttachment(layerNameInput, 0, SWT.LEFT);
	formData.right = new FormAttachment(layerNameInput, 0, SWT.RIGHT);
	versionInput.setLayoutData(formData);

	// 多层打包
	Label multiLayerLabel = new Label(shell, SWT.CHECK);
	multiLayerLabel.setText("多层打包");
	formData = new FormData();
	formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(15), SWT.BOTTOM);
	formData.right = new FormAttachment(versionLabel, 0, SWT.RIGHT);
	multiLayerLabel.setLayoutData(formData);

	multiLayerInput = new Button(shell, SWT.CHECK);
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	formData.top = new FormAttachment(multiLayerLabel, 0, SWT.TOP);
	formData.left = new FormAttachment(versionInput, 0, SWT.LEFT);
	multiLayerInput.setLayoutData(formData);

	// 确认和取消按钮
	button_Confirm = new Button(shell, SWT.PUSH);
	button_Confirm.setText("确定");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.left = new FormAttachment(0, SWTUtils.zoom(15));
	formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
	button_Confirm.setLayoutData(formData);
	button_Confirm.addSelectionListener(this);
	Button button_Cancel = new Button(shell, SWT.PUSH);
	button_Cancel.setText("取消");
	formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
	formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
	formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
	button_Cancel.setLayoutData(formData);
	button_Cancel.addSelectionListener(new SelectionAdapter() {

	    @Override
	    public void widgetSelected(SelectionEvent e) {
		shell.close();
	    }
	});

	// Preselects the first layer and proposes its next version: the stored version is parsed as a
	// decimal and 0.1 is added, so "1.0" becomes "1.1". If the layer is missing or its version is
	// not a number, the lookup or parse throws and "1.0" is used instead.
	if (layerNameInput.getItemCount() > 0) {
	    layerNameInput.select(0);

	    String layerName = layerNameInput.getItems()[0];
	    LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
		    .getLayer(layerName);
	    try {
		final BigDecimal layerVersion = new BigDecimal(layerDefination.getLayerVersion());
		versionInput.setText(layerVersion.add(BigDecimal.valueOf(0.1)).toString());
	    } catch (Exception e) {
		versionInput.setText("1.0");
	    }
	}
	// Repeats the same proposal whenever another layer is picked, overwriting whatever the user
	// typed into the version field.
	layerNameInput.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
	    String layerName = layerNameInput.getText();
	    LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
		    .getLayer(layerName);
	    try {
		final BigDecimal layerVersion = new BigDecimal(layerDefination.getLayerVersion());
		versionInput.setText(layerVersion.add(BigDecimal.valueOf(0.1)).toString());
	    } catch (Exception e1) {
		versionInput.setText("1.0");
	    }
	}));
	// 弹出框显示在屏幕中央
	showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
	if (button_Confirm == e.widget) {
	    // Covers the empty combo, since run only selects an item when there is one.
	    if (layerNameInput.getSelectionIndex() == -1) {
		MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
		return;
	    }
	    String layerName = layerNameInput.getItem(layerNameInput.getSelectionIndex());
	    if (StringUtils.isBlank(layerName)) {
		MessageDialog.openInformation(shell, "提示", "请选择需要打包的层");
		return;
	    }
	    String version = versionInput.getText();
	    if (StringUtils.isBlank(version)) {
		MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
		return;
	    }
	    // packLayer is called synchronously from the listener, so the dialog stays blocked until
	    // it returns or throws.
	    boolean multiLayer = multiLayerInput.getSelection();
	    try {
		ObjectContainer.getInstance(LayerService.class).packLayer(layerName, version, multiLayer);
		MessageDialog.openInformation(shell, "提示", String.format("%s层打包成功", layerName));
		shell.close();
	    } catch (Throwable ex) {
		log.error(String.format("%s层打包错误", layerName), ex);
		MessageDialog.openError(shell, "提示", ex.getMessage());
	    }
	}
    }

    /**
     * 获取当前源码模式的层
     */
    private String[] getSourceLayers() {
	// Walks the layer chain from the current layer through each getLowerLayer link and keeps
	// source-mode layers, except those named "app", "plg" or "ext". For a chain cur -> mid -> base
	// where only cur and base are in source mode, the result is {cur, base}.
	List<String> sourceLayers = new ArrayList<>();
	LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
	while (layer != null) {
	    if (layer.getDeploymentMode() == LayerDeploymentMode.Source && !"app".equals(layer.getLayerName())
		    && !"plg".equals(layer.getLayerName()) && !"ext".equals(layer.getLayerName())) {
		sourceLayers.add(layer.getLayerName());
	    }
	    // This name marks the bottom of the chain. It is tested after the layer has already been
	    // considered, so the bottom layer itself can still be listed. A lookup that returns null
	    // also ends the loop.
	    if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
		break;
	    }
	    layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());
	}
	if (sourceLayers.isEmpty()) {
	    return new String[0];
	}
	return sourceLayers.toArray(new String[sourceLayers.size()]);
    }

}
