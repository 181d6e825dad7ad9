/*
 * Builds a modal dialog in which the user picks a solution whose deployment mode is Source, enters
 * a version, and packs the solution into a file through ApplicationSerializer. The run method
 * creates the widgets and stores the shell, combo and text box in fields. The confirm button
 * reaches widgetSelected because run registers this instance as its listener, and widgetSelected
 * then reads those fields, validates them and packs the solution. It then opens a child dialog
 * offering upload, upload with listing, or close. Each follow-up button closes the main shell,
 * which also disposes the child dialog created on it.
 */
package dravedor.gdt.actions.layer.solution;

import com.ibm.icu.text.SimpleDateFormat;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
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

public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter {
    /**
     * One serializer per action instance, reused on every confirm click; packApplication returns
     * the file that the upload handlers later send.
     */
    private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();
    /**
     * Replaced on every run; widgetSelected and the listener lambdas read this field, so they act
     * on the most recently built dialog.
     */
    private Shell shell;
    private Button button_Confirm;
    private Combo solutionNameInput;
    private Text versionInput;

    @Override
    public void run(IAction action) {

        Display display = Display.getCurrent();
        // APPLICATION_MODAL blocks input to the application's other windows while this dialog is
        // up; the parent is whichever shell is active at call time.
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("打包方案(GPK)");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(160));

        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("方案名称");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(15));
        solutionNameLabel.setLayoutData(formData);

        // READ_ONLY limits the user to the listed names, so the selection index is the only way a
        // solution name enters widgetSelected.
        this.solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        List<String> sourceSolutions = new ArrayList<>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
        for (SolutionDefinition solutionDefinition : solutions) {
            // Only solutions in Source deployment mode are offered; if there are none, the combo
            // stays empty.
            if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                continue;
            }
            sourceSolutions.add(solutionDefinition.getSolutionName());
        }
        this.solutionNameInput.setItems(sourceSolutions.toArray(new String[sourceSolutions.size()]));
        // Preselects the first entry so confirm works without a click; with an empty list nothing
        // is selected and widgetSelected reports it.
        if (this.solutionNameInput.getItemCount() > 0) {
            this.solutionNameInput.select(0);
        }

        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        // The combo's top sits 5 units above the label's top, it starts 8 units right of the
        // label, and it stretches to 15 units from the shell's right edge.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-15));
        this.solutionNameInput.setLayoutData(formData);

        Label versionLabel = new Label(shell, SWT.SHADOW_NONE);
        versionLabel.setText("版本号");
        formData = new FormData();
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(20), SWT.BOTTOM);
        // Right-aligned with the name label so both labels end at the same x even though their
        // texts differ in length.
        formData.right = new FormAttachment(solutionNameLabel, 0, SWT.RIGHT);
        versionLabel.setLayoutData(formData);

        this.versionInput = new Text(shell, SWT.BORDER | SWT.SINGLE);
        // The default version is the current date as yyyyMMdd, eight digits; the user may
        // overwrite it with any non-blank text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        this.versionInput.setText(dateFormat.format(new Date()));
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        formData.top = new FormAttachment(versionLabel, SWTUtils.zoom(-3), SWT.TOP);
        formData.left = new FormAttachment(solutionNameInput, 0, SWT.LEFT);
        formData.right = new FormAttachment(solutionNameInput, 0, SWT.RIGHT);
        this.versionInput.setLayoutData(formData);

        this.button_Confirm = new Button(shell, SWT.PUSH);
        this.button_Confirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        // Confirm ends at 45 percent of the width and cancel begins at 55 percent, so the pair
        // straddles the centre with a gap between them.
        formData.right = new FormAttachment(45);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        this.button_Confirm.setLayoutData(formData);
        // Registers this object, so confirm clicks arrive in widgetSelected below.
        this.button_Confirm.addSelectionListener(this);

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
        formData.left = new FormAttachment(55);
        // Bottom-aligned with confirm so both buttons sit on one row.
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
        // An index of -1 occurs only when the combo has no items, because run otherwise preselects
        // the first entry.
        if (solutionNameInput.getSelectionIndex() == -1) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
            return;
        }
        String solutionName = solutionNameInput.getItem(solutionNameInput.getSelectionIndex());
        // A listed name that is blank or whitespace gets the same message as no selection.
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
            return;
        }
        String version = this.versionInput.getText();
        // A version made only of whitespace counts as blank; any other text is passed on
        // untrimmed.
        if (StringUtils.isBlank(version)) {
            MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
            return;
        }

        try {
            // Packing runs on the UI thread; if it throws, no follow-up dialog is built and the
            // catch below reports the error.
            File applicationFile = this.applicationSerializer.packApplication(solutionName, version);
            // The dialog is a child of the main shell, so closing the main shell also disposes
            // this dialog.
            Shell dialog = new Shell(shell);
            dialog.setText("提示");
            dialog.setLayout(new FormLayout());
            dialog.setSize(SWTUtils.zoom(300), SWTUtils.zoom(130));

            // WRAP combined with left and right attachments lets a long solution name break across
            // lines inside the 300-unit-wide dialog.
            Label messageLabel = new Label(dialog, SWT.LEFT | SWT.WRAP);
            messageLabel.setText(String.format("打包方案【%s】成功, 是否进行上传发布？", solutionName));
            FormData formData = new FormData();
            formData.top = new FormAttachment(0, SWTUtils.zoom(10));
            formData.left = new FormAttachment(0, SWTUtils.zoom(5));
            formData.right = new FormAttachment(100, SWTUtils.zoom(-5));
            messageLabel.setLayoutData(formData);

            Button uploadButton = new Button(dialog, SWT.PUSH);
            uploadButton.setText("上传");
            formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
            formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
            formData.left = new FormAttachment(0, SWTUtils.zoom(20));
            uploadButton.setLayoutData(formData);
            // Plain upload: the false argument is the only difference from the next button's
            // handler.
            uploadButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
                try {
                    new AppMarketServiceImpl().uploadSolution(applicationFile, false);

                    MessageDialog.openInformation(shell, "提示", "上传成功");

                } catch (Exception ex) {
                    MessageDialog.openError(shell, "提示", "上传应用市场错误：" + ex.getMessage());
                }
                // Closes the main shell whether the upload succeeded or failed, after the blocking
                // message box has been dismissed.
                shell.close();
            }));

            Button uploadPublishButton = new Button(dialog, SWT.PUSH);
            uploadPublishButton.setText("上传+上架");
            formData = new FormData(SWTUtils.zoom(90), SWTUtils.zoom(28));
            formData.bottom = new FormAttachment(uploadButton, 0, SWT.BOTTOM);
            formData.left = new FormAttachment(uploadButton, SWTUtils.zoom(10), SWT.RIGHT);
            uploadPublishButton.setLayoutData(formData);
            // Same flow with true, which the success message describes as upload plus listing.
            uploadPublishButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
                try {
                    new AppMarketServiceImpl().uploadSolution(applicationFile, true);

                    MessageDialog.openInformation(shell, "提示", "上传发布成功");

                } catch (Exception ex) {
                    MessageDialog.openError(shell, "提示", "上传发布应用市场错误：" + ex.getMessage());
                }
                shell.close();
            }));

            Button closeButton = new Button(dialog, SWT.PUSH);
            closeButton.setText("关闭");
            formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
            formData.bottom = new FormAttachment(uploadButton, 0, SWT.BOTTOM);
            formData.right = new FormAttachment(100, SWTUtils.zoom(-20));
            closeButton.setLayoutData(formData);
            // Closes the main shell rather than only this dialog, ending the whole packing
            // session.
            closeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> shell.close()));

            showInScreenCenter(dialog);
        } catch (Throwable ex) {
            log.error(String.format("打包%s方案错误", solutionName), ex);
            MessageDialog.openError(shell, "提示", ex.getMessage());
        }
    }
}
