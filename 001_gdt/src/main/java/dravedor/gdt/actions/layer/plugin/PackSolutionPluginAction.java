/*
 * Shows a modal dialog for packing a solution plugin that was deployed as source, then offers to
 * upload the packed file to the app market. run builds the form: the solution combo lists the
 * distinct solution names of Source-mode plugins, and choosing one refills the plugin combo with
 * that solution's distinct plugin names. The confirm button is wired to this object, so
 * widgetSelected checks the three inputs, packs the plugin and opens a follow-up dialog. Its
 * upload, upload-and-publish and close buttons all end by closing the main shell.
 */
package dravedor.gdt.actions.layer.plugin;

import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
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

public class PackSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

	/**
	 * Created anew on every run and shared with widgetSelected and the listeners, which use it as
	 * the parent for messages and close it to end the whole flow.
	 */
	private Shell shell;
	private Combo solutionNameInput;
	private Combo solutionPluginNameInput;
	private Text versionInput;

	@Override
	public void run(IAction action) {

		Display display = Display.getCurrent();
		// APPLICATION_MODAL blocks the rest of the workbench until this dialog closes. The parent
		// is whichever shell is active when the action fires.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("打包方案插件");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(300), SWTUtils.zoom(200));

		Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
		solutionNameLabel.setText("方案名称");
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(15));
		formData.left = new FormAttachment(0, SWTUtils.zoom(20));
		solutionNameLabel.setLayoutData(formData);

		solutionNameInput = new Combo(shell, SWT.READ_ONLY);
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
		formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);
		// A list with a contains check removes duplicates and keeps the manager's order. If two
		// Source plugins belong to solution "A" and one to "B", the items are ["A", "B"].
		List<String> sourceSolutionPluginSolutions = new ArrayList<>();
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			// 过滤打包类型与已存在的方案
			if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
				continue;
			}
			String solutionName = solutionPluginDefinition.getSolutionName();
			if (sourceSolutionPluginSolutions.contains(solutionName)) {
				continue;
			}
			sourceSolutionPluginSolutions.add(solutionName);

		}
		solutionNameInput.setItems(sourceSolutionPluginSolutions.toArray(new String[sourceSolutionPluginSolutions.size()]));
		// Each selection rebuilds the plugin list from the manager instead of caching it, so the
		// second combo always matches the solution chosen last.
		solutionNameInput.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String solutionName = solutionNameInput.getText();
				if (!StringUtils.isBlank(solutionName)) {
					List<String> sourceSolutionPlugins = new ArrayList<>();
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
					for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
						// 过滤打包类型、其他方案与已存在的插件
						if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source
								|| !solutionName.equals(solutionPluginDefinition.getSolutionName())) {
							continue;
						}
						String solutionPluginName = solutionPluginDefinition.getName();
						if (sourceSolutionPlugins.contains(solutionPluginName)) {
							continue;
						}
						sourceSolutionPlugins.add(solutionPluginName);
					}
					solutionPluginNameInput.setItems(sourceSolutionPlugins.toArray(new String[sourceSolutionPlugins.size()]));
					// Preselecting the first plugin saves a click. With no match the combo stays
					// empty, and confirm will report that no plugin is chosen.
					if (sourceSolutionPlugins.size() > 0) {
						solutionPluginNameInput.select(0);
					}
				} else {
					solutionNameInput.setItems(new String[] {});
					solutionNameInput.setText("");
				}
			}
		});

		Label solutionPluginNameLabel = new Label(shell, SWT.SHADOW_NONE);
		solutionPluginNameLabel.setText("插件名称");
		formData = new FormData();
		formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		formData.left = new FormAttachment(solutionNameLabel, 0, SWT.LEFT);
		solutionPluginNameLabel.setLayoutData(formData);

		solutionPluginNameInput = new Combo(shell, SWT.READ_ONLY);
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(solutionPluginNameLabel, SWTUtils.zoom(-5), SWT.TOP);
		formData.left = new FormAttachment(solutionPluginNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
		// Attaching to the right edge of the solution combo keeps both combos the same right
		// margin. The version field then copies the plugin combo's left and right edges.
		formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
		solutionPluginNameInput.setLayoutData(formData);

		Label versionLabel = new Label(shell, SWT.SHADOW_NONE);
		versionLabel.setText("版本号");
		formData = new FormData();
		formData.top = new FormAttachment(solutionPluginNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
		// The version label is aligned by its right edge to the plugin label's right edge, so the
		// three inputs line up even though the labels differ in width.
		formData.right = new FormAttachment(solutionPluginNameLabel, 0, SWT.RIGHT);
		versionLabel.setLayoutData(formData);
		versionInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
		formData = new FormData();
		formData.height = SWTUtils.zoom(18);
		formData.top = new FormAttachment(versionLabel, -3, SWT.TOP);
		formData.left = new FormAttachment(solutionPluginNameInput, 0, SWT.LEFT);
		formData.right = new FormAttachment(solutionPluginNameInput, 0, SWT.RIGHT);
		versionInput.setLayoutData(formData);

		Button button_Confirm = new Button(shell, SWT.PUSH);
		button_Confirm.setText("确定");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		// Percentage attachments centre the buttons: confirm ends at 45% of the width and cancel
		// starts at 55%, which leaves a gap in the middle.
		formData.right = new FormAttachment(45);
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		button_Confirm.setLayoutData(formData);
		// Clicks go to this class's own widgetSelected. That compiles only because the adapter
		// base type is a SelectionListener.
		button_Confirm.addSelectionListener(this);

		Button button_Cancel = new Button(shell, SWT.PUSH);
		button_Cancel.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(55);
		formData.bottom = new FormAttachment(button_Confirm, 0, SWT.BOTTOM);
		button_Cancel.setLayoutData(formData);
		button_Cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		super.showInScreenCenter(shell);
	}

	/**
	 * The checks run in the order solution, plugin, version. The first blank one shows a notice
	 * and returns, so the form stays open for correction and nothing is packed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		String solutionName = solutionNameInput.getText();
		if (StringUtils.isBlank(solutionName)) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
			return;
		}
		String solutionPluginName = solutionPluginNameInput.getText();
		if (StringUtils.isBlank(solutionPluginName)) {
			MessageDialog.openInformation(shell, "提示", "请选择需要打包的插件");
			return;
		}
		String version = versionInput.getText();
		if (StringUtils.isBlank(version)) {
			MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
			return;
		}

		try {
			// 打包
			SolutionPluginSerializer solutionPluginSerializer = ObjectContainer
					.getInstance(SolutionPluginSerializer.class);
			// The packed file is expected at <dravedor dir>/BakProject/<plugin name>.plugin, the
			// path the upload buttons read. For plugin "crm" that is BakProject/crm.plugin. It is
			// built only after packSolutionPlugin returns without throwing.
			solutionPluginSerializer.packSolutionPlugin(solutionName, solutionPluginName, version);
			File solutionPluginFile = new File(FrameworkEnvironment.getDravedorDir(),
					String.format("BakProject/%s%s", solutionPluginName, ".plugin"));

			// 继续操作
			Shell dialog = new Shell(shell);
			dialog.setText("提示");
			dialog.setLayout(new FormLayout());
			dialog.setSize(SWTUtils.zoom(300), SWTUtils.zoom(130));
			Label solutionPluginLabel = new Label(dialog, SWT.WRAP | SWT.LEFT);
			solutionPluginLabel.setText(String.format("打包方案插件【%s】成功, 是否进行上传发布？", solutionPluginName));
			FormData formData = new FormData();
			formData.top = new FormAttachment(0, SWTUtils.zoom(10));
			formData.left = new FormAttachment(0, SWTUtils.zoom(5));
			formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
			solutionPluginLabel.setLayoutData(formData);

			Button buttonUpload = new Button(dialog, SWT.PUSH);
			buttonUpload.setText("上传");
			formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
			formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
			formData.left = new FormAttachment(0, SWTUtils.zoom(20));
			buttonUpload.setLayoutData(formData);
			// The false flag means upload only. Success or failure is reported, and the main shell
			// is closed either way.
			buttonUpload.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
				try {
					AppMarketServiceImpl appMarketService = new AppMarketServiceImpl();
					appMarketService.uploadSolutionPlugin(solutionPluginFile, false);
					MessageDialog.openInformation(shell, "提示", "上传成功");
				} catch (Exception ex) {
					MessageDialog.openError(shell, "提示", "上传应用市场错误：" + ex.getMessage());
				}
				shell.close();
			}));
			Button buttonUploadPublish = new Button(dialog, SWT.PUSH);
			buttonUploadPublish.setText("上传+上架");
			formData = new FormData(SWTUtils.zoom(90), SWTUtils.zoom(28));
			formData.bottom = new FormAttachment(buttonUpload, 0, SWT.BOTTOM);
			formData.left = new FormAttachment(buttonUpload, SWTUtils.zoom(10), SWT.RIGHT);
			buttonUploadPublish.setLayoutData(formData);
			// Same flow as plain upload, except the true flag also publishes the plugin.
			buttonUploadPublish.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
				try {
					AppMarketServiceImpl appMarketService = new AppMarketServiceImpl();
					appMarketService.uploadSolutionPlugin(solutionPluginFile, true);
					MessageDialog.openInformation(shell, "提示", "上传发布成功");
				} catch (Exception ex) {
					MessageDialog.openError(shell, "提示", "上传发布应用市场错误：" + ex.getMessage());
				}
				shell.close();
			}));
			Button buttonClose = new Button(dialog, SWT.PUSH);
			buttonClose.setText("关闭");
			formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
			formData.bottom = new FormAttachment(buttonUpload, 0, SWT.BOTTOM);
			formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
			buttonClose.setLayoutData(formData);
			// Closes the main shell, not just this prompt. Because the prompt is its child, both
			// disappear.
			buttonClose.addSelectionListener(SelectionListener.widgetSelectedAdapter(e2 -> shell.close()));
			super.showInScreenCenter(dialog);
		} catch (Throwable t) {
			log.error(String.format("打包%s扩展错误", solutionName), t);
			MessageDialog.openError(shell, "提示", t.getMessage());
		}
	}
}
