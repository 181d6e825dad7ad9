/*
 * Shows a modal dialog for recycling a package-mode layer, taking it out of the layer chain and
 * removing its deployed files and IDE library. run builds the shell with a combo filled by
 * getPackageLayers, and the confirm button calls back into widgetSelected. widgetSelected relinks
 * the layer above, deletes the layer's two directories and drops its user library and classpath
 * entry from the layer project. The widget fields set in run are read by widgetSelected, so run
 * must come first. Any failure is logged and shown, and leaves the dialog open.
 */
package dravedor.gdt.actions.layer;

import core.util.Dom4jUtil;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.core.JavaModelManager;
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
 * 回收层操作
 */

public class RecycleLayerAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * Dialog owned by the latest run call and parent of the message boxes shown on confirm.
     */
    private Shell shell;
    private Combo layerNameInput;
    /**
     * Compared with the event source so only the confirm button triggers the recycle.
     */
    private Button button_Confirm;

    @Override
    public void run(IAction action) {
	// 新建shell，用作弹出框
	Display display = Display.getCurrent();
	shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
	shell.setText("层回收");
	shell.setLayout(new FormLayout());
	shell.setSize(SWTUtils.zoom(200), SWTUtils.zoom(120));

	// 层名称
	Label layerNameLabel = new Label(shell, SWT.NONE);
	layerNameLabel.setText("层名称");
	FormData formData = new FormData();
	formData.top = new FormAttachment(0, SWTUtils.zoom(15));
	formData.left = new FormAttachment(0, SWTUtils.zoom(20));
	layerNameLabel.setLayoutData(formData);

	layerNameInput = new Combo(shell, SWT.READ_ONLY);
	// Lists every package-mode layer the manager knows, not only those reachable from the current
	// layer. The first one is preselected when the list is not empty.
	layerNameInput.setItems(getPackageLayers());
	if (layerNameInput.getItemCount() > 0) {
	    layerNameInput.select(0);
	}
	formData = new FormData();
	formData.height = SWTUtils.zoom(18);
	formData.top = new FormAttachment(layerNameLabel, SWTUtils.zoom(-5), SWT.TOP);
	formData.left = new FormAttachment(layerNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
	formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
	layerNameInput.setLayoutData(formData);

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

	// 弹出框显示在屏幕中央
	showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
	if (button_Confirm == e.widget) {
	    if (layerNameInput.getSelectionIndex() == -1) {
		MessageDialog.openInformation(shell, "提示", "请选择需要回收的层");
		return;
	    }
	    String layerName = layerNameInput.getItem(layerNameInput.getSelectionIndex());
	    try {
		// 上层的下层指向回收层的下层
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The lower layer is read before any file is rewritten, so the layer above can be pointed
		// past the recycled one. For a chain top -> x -> base, recycling x writes base into the
		// lowerLayer element of top's layer.xml. A missing layer makes this lookup throw, which
		// lands in the catch below.
		String lowerLayer = layerDefinationManager.getLayer(layerName).getLowerLayer();
		// Walks down from the current layer and stops on reaching the recycled layer, so only
		// layers above it are examined.
		for (LayerDefination layer = layerDefinationManager.getCurrentLayer(); layer != null
			&& !layerName.equals(layer.getLayerName()); layer = layerDefinationManager.getLayer(layer.getLowerLayer())) {
		    File layerFile = new File(layer.getLayerDir(), "layer.xml");
		    // Only a layer whose lower link names the recycled layer is edited, and only when its
		    // layer.xml exists. Its root must carry a lowerLayer element for setText to succeed.
		    if (layerName.equals(layer.getLowerLayer()) && layerFile.exists()) {
			Document document = Dom4jUtil.loadDocument(layerFile);
			document.getRootElement().element("lowerLayer").setText(lowerLayer);
			Dom4jUtil.saveDocument(layerFile.getAbsolutePath(), document);
		    }
		}
		// 层部署时放入的目录
		FileUtils.deleteDirectory(new File(FrameworkEnvironment.getBaseDir(), "/layers/" + layerName));
		FileUtils.deleteDirectory(new File(FrameworkEnvironment.getDravedorDir(),
			String.format("Project/Client/DravedorERP/layers/%s", layerName)));
		// 层部署时加入IDE的用户库和classpath
		String layerUserLibraryName = "layer_" + layerName;
		File classPath = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject/.classpath");
		if (classPath.exists()) {
		    // The user library is removed whenever the classpath file exists, even when the file
		    // turns out to hold no matching entry.
		    JavaModelManager.getUserLibraryManager().removeUserLibrary(layerUserLibraryName);
		    Document document = Dom4jUtil.loadDocument(classPath);
		    // Matches the container entry pointing to this layer's user library, e.g. path
		    // org.eclipse.jdt.USER_LIBRARY/layer_x for layer x.
		    Element classpathentry = (Element) document.getRootElement()
			    .selectSingleNode("classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/"
				    + layerUserLibraryName + "']");
		    if (classpathentry != null) {
			classpathentry.detach();
			Dom4jUtil.saveDocument(classPath.getAbsolutePath(), document);
			// Refreshing the layer project lets the workspace see the rewritten .classpath. It
			// only happens when an entry was actually removed.
			JavaElementHelp.getLayerProject().getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		    }
		}
		MessageDialog.openInformation(shell, "提示", String.format("%s层回收成功", layerName));
		shell.close();
	    } catch (Throwable ex) {
		log.error(String.format("%s层回收错误", layerName), ex);
		MessageDialog.openError(shell, "提示", ex.getMessage());
	    }
	}
    }

    /**
     * 获取当前包模式（已部署）的层
     */
    private String[] getPackageLayers() {
	// Filters all known layers by package deployment mode and drops the names "app", "plg" and
	// "ext". The result keeps the manager's order and may be empty.
	List<String> packageLayers = new ArrayList<>();
	for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
	    if (layer.getDeploymentMode() == LayerDeploymentMode.Package && !"app".equals(layer.getLayerName())
		    && !"plg".equals(layer.getLayerName()) && !"ext".equals(layer.getLayerName())) {
		packageLayers.add(layer.getLayerName());
	    }
	}
	return packageLayers.toArray(new String[packageLayers.size()]);
    }

}
