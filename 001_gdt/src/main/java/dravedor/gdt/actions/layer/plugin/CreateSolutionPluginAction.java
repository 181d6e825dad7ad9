/*
 * Shows a modal dialog for creating a solution plugin. run builds the form, offering only
 * solutions deployed in Package mode, and registers this object as the confirm button's listener,
 * so widgetSelected is the confirm handler. The widget fields are set in run and read in
 * widgetSelected, so run must build the dialog first. On confirm the input is checked. The plugin
 * is then generated through SolutionPluginFactory and registered with IDEProjectManager, in that
 * order, and the dialog closes only when both succeed.
 */
package dravedor.gdt.actions.layer.plugin;

import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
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
import org.eclipse.swt.widgets.Text;

/**
 * 新建方案插件操作
 */
public class CreateSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Shared between run, which creates the widgets, and widgetSelected, which reads them; each
     * run replaces them with a new dialog.
     */
    private Shell shell;
    private Combo solutionNameInput;
    private Text  solutionPluginNameInput;
    private Button        buttonConfirm;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // APPLICATION_MODAL keeps the user in this dialog until it is closed.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("创建方案插件");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(160));

        //方案名称
        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("方案名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(15));
        solutionNameLabel.setLayoutData(formData);

        // READ_ONLY limits the text to one of the listed items, or empty when there are no items.
        solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        List<String> packageSolutions = new ArrayList<>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
        for (SolutionDefinition solutionDefinition : solutions) {
            // Solutions in any deployment mode other than Package are skipped, so the list can end
            // up empty.
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
                continue;
            }
            packageSolutions.add(solutionDefinition.getSolutionName());
        }
        solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
        // Preselects the first solution; with no Package solutions nothing is selected, and the
        // confirm handler rejects the blank name.
        if (solutionNameInput.getItemCount() > 0) solutionNameInput.select(0);
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        // The negative offset from the label's top lifts the taller combo so its text lines up
        // with the label.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
        solutionNameInput.setLayoutData(formData);

        //插件名称
        Label solutionPluginNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionPluginNameLabel.setText("插件名称");
        formData = new FormData();
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.left = new FormAttachment(solutionNameLabel, 0, SWT.LEFT);
        solutionPluginNameLabel.setLayoutData(formData);

        solutionPluginNameInput = new Text(shell, SWT.SINGLE | SWT.BORDER);
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(solutionPluginNameLabel, -5, SWT.TOP);
        formData.left = new FormAttachment(solutionPluginNameLabel, 8, SWT.RIGHT);
        // The right edge follows the combo's right edge, so both inputs end at the same column.
        formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
        solutionPluginNameInput.setLayoutData(formData);

        //ok button
        buttonConfirm = new Button(shell, SWT.PUSH);
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // The confirm button's right edge is at 45% of the width and the cancel button's left edge
        // at 55%, which centres the pair with a gap between them.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);
        // Passing this routes the confirm click to widgetSelected below; cancel has its own
        // listener that only closes the shell.
        buttonConfirm.addSelectionListener(this);

        //cancel button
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

        showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        String solutionName = solutionNameInput.getText();
        // Checks run in order. Each failure shows a message and returns, leaving the dialog open
        // so the input can be corrected.
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "方案名称不允许为空");
            return;
        }

        String solutionPluginName = solutionPluginNameInput.getText();
        if (StringUtils.isBlank(solutionPluginName)) {
            MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
            return;
        }

        // length counts UTF-16 units, so a 25-character Chinese name passes and a 26-letter ASCII
        // name is rejected.
        if (solutionPluginName.length() > 25) {
            MessageDialog.openInformation(shell, "提示", "插件名称最大长度不允许超过25字符");
            return;
        }

        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        // Only the plugin name is checked for a clash; the chosen solution plays no part in this
        // test.
        if (solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
            MessageDialog.openInformation(shell, "提示", "插件名称与现有插件名称冲突");
            return;
        }

        try {
            SolutionPluginFactory solutionPluginFactory = ObjectContainer.getInstance(SolutionPluginFactory.class);
            // Generation runs before IDE project creation. If the second call throws, the first
            // has already taken effect and is not undone here.
            solutionPluginFactory.createSolutionPlugin(solutionName, solutionPluginName, "");
            IDEProjectManager ideProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
            ideProjectManager.createSolutionPlugin(solutionName, solutionPluginName);
            MessageDialog.openInformation(shell, "提示", String.format("%s方案插件创建成功", solutionPluginName));
            shell.close();
        } catch (Throwable ex) {
            log.error(String.format("创建%s方案插件错误", solutionPluginName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        }
    }

}
