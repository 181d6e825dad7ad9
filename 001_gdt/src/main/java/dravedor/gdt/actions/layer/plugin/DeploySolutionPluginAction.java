/*
 * Shows a modal dialog that deploys a packaged solution plugin file into the framework's plugin
 * layer. Browse puts the chosen path into a read-only editor. The editor's modify listener then
 * unzips the file to a temporary directory, opens the first .got archive under model and reads
 * ApplicationPlugin.xml, filling in the solution and plugin names. The deploy button routes to
 * widgetSelected, which checks these fields. It then builds layers/plg/<solution>/<plugin>.plugin
 * under the base directory and refuses paths that resolve outside layers/plg. Finally it copies
 * the file and asks IDEProjectManager to deploy it. The widget fields link run, the listener and
 * widgetSelected, so run must come first.
 */
package dravedor.gdt.actions.layer.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 部署方案插件
 */
public class DeploySolutionPluginAction extends WorkbenchWindowActionDelegateAdapter {

    private static Logger log = Logger.getLogger(DeploySolutionPluginAction.class);
    /**
     * Assigned in run and read by the listeners and widgetSelected; the two name editors are
     * filled only from the parsed plugin file.
     */
    private Shell                       shell;
    private StringEditor solutionPluginFileEditor;
    private StringEditor solutionNameEditor;
    private StringEditor solutionPluginNameEditor;

    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        shell.setText("插件部署");
        shell.setLayout(new FormLayout());
        shell.setSize(SWTUtils.zoom(370), SWTUtils.zoom(180));

        //插件文件
        solutionPluginFileEditor = new StringEditor(shell, "插件文件");
        solutionPluginFileEditor.setWidth(SWTUtils.zoom(200));
        solutionPluginFileEditor.setEditable(false);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        solutionPluginFileEditor.setLayoutData(formData);
        // Reads solutionNameEditor and solutionPluginNameEditor, which run assigns only later.
        // This works because the path editor is read-only and changes only through Browse, after
        // run has finished. @SneakyThrows lets checked exceptions from calls outside the try
        // escape the listener without being declared.
        solutionPluginFileEditor.addModifyListener(new ModifyListener() {
            @Override
            @SneakyThrows
            public void modifyText(ModifyEvent event) {
                // A blank path is ignored and nothing is unzipped.
                if (StringUtils.isBlank(solutionPluginFileEditor.getText())) {
                    return;
                }
                File solutionFile = new File(solutionPluginFileEditor.getText());
                // Each path change unpacks into a new temporary directory, which the finally block
                // deletes.
                File tempDir = FileUtils.mkTempDir();
                try {
                    ZipUtils.unZipFiles(solutionFile, tempDir);
                    // The first .got file found is used. If model is missing or has no .got file,
                    // the lookup throws, the catch below handles it, and the names are cleared.
                    File solutionGOTPackageFile = new File(tempDir, "/model").listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.getName().endsWith(".got");
                        }
                    })[0];
                    // try-with-resources closes both the entry stream and the archive, even when
                    // parsing fails.
                    try (ZipFile gotZIPFile = new ZipFile(solutionGOTPackageFile);) {
                        ZipEntry entry = gotZIPFile.getEntry("ApplicationPlugin.xml");
                        try (InputStream inputStream = gotZIPFile.getInputStream(entry);) {
                            // 插件文件来自外部，禁止解析外部实体
                            SAXReader reader = new SAXReader();
                            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                            // The whole entry is decoded as UTF-8 before parsing, so any encoding
                            // declared in the XML is not used to decode it.
                            Document document = reader.read(new StringReader(IOUtils.toString(inputStream, StandardCharsets.UTF_8)));
                            // The names come from the root's solutionName and name child elements.
                            String solutionName = document.getRootElement().elementText("solutionName");
                            solutionNameEditor.setText(solutionName);
                            String solutionPluginName = document.getRootElement().elementText("name");
                            solutionPluginNameEditor.setText(solutionPluginName);
                        }
                    }
                } catch (Exception ex) {
                    log.warn("插件文件格式错误", ex);
                    // Clearing both names stops a previous file's names from staying next to a bad
                    // file, and widgetSelected then rejects the blank names.
                    solutionNameEditor.setText("");
                    solutionPluginNameEditor.setText("");
                    MessageDialog.openInformation(shell, "提示", "插件文件格式错误");
                } finally {
                    try {
                        // A failed delete is swallowed so that cleanup cannot hide the parse
                        // result or the message already shown.
                        FileUtils.deleteDirectory(tempDir);
                    } catch (IOException e) {
                       /* ignore*/
                    }
                }
            }
        });

        //浏览按钮
        Button browse = new Button(shell, SWT.PUSH);
        browse.setText("浏览...");
        browse.setFocus();
        browse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(shell);
                // The filter only narrows what the dialog lists; any file can still be chosen.
                dialog.setFilterExtensions(new String[]{"*.plugin"});
                dialog.setText("插件文件");
                String path = dialog.open();
                // open returns null when the dialog is cancelled, and isNotBlank treats that as no
                // choice.
                if (StringUtils.isNotBlank(path)) {
                    File solutionFile = new File(path);
                    if (!solutionFile.exists() || !solutionFile.isFile()) {
                        MessageDialog.openInformation(shell, "提示", "无效的插件文件");
                    } else {
                        solutionPluginFileEditor.setText(path);
                        // The tooltip shows the full path, which may not fit in the fixed-width
                        // field.
                        solutionPluginFileEditor.setToolTipText(solutionPluginFileEditor.getText());
                    }
                }
            }
        });
        formData = new FormData();
        formData.width = SWTUtils.zoom(70);
        formData.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(-3), SWT.TOP);
        formData.left = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(10));
        browse.setLayoutData(formData);

        //方案名称
        solutionNameEditor = new StringEditor(shell, "方案名称");
        solutionNameEditor.setEditable(false);
        solutionNameEditor.setWidth(SWTUtils.zoom(200));
        formData = new FormData();
        formData.top = new FormAttachment(solutionPluginFileEditor, SWTUtils.zoom(10));
        formData.left = new FormAttachment(solutionPluginFileEditor, 0, SWT.LEFT);
        solutionNameEditor.setLayoutData(formData);

        //插件名称
        solutionPluginNameEditor = new StringEditor(shell, "插件名称");
        solutionPluginNameEditor.setEditable(false);
        solutionPluginNameEditor.setWidth(SWTUtils.zoom(200));
        formData = new FormData();
        formData.top = new FormAttachment(solutionNameEditor, SWTUtils.zoom(10));
        formData.left = new FormAttachment(solutionNameEditor, 0, SWT.LEFT);
        solutionPluginNameEditor.setLayoutData(formData);


        //ok & cancel button
        Button button_deploy = new Button(shell, SWT.PUSH);
        button_deploy.setText("确定");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
        formData.bottom = new FormAttachment(100, -10);
        formData.left = new FormAttachment(SWTUtils.zoom(25));
        button_deploy.setLayoutData(formData);
        // Passing this makes widgetSelected the deploy handler; cancel has its own listener that
        // only closes the shell.
        button_deploy.addSelectionListener(this);

        Button button_cancel = new Button(shell, SWT.PUSH);
        button_cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(30));
        formData.top = new FormAttachment(button_deploy, 0, SWT.TOP);
        formData.left = new FormAttachment(button_deploy, SWTUtils.zoom(40));
        button_cancel.setLayoutData(formData);
        button_cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });

        showInScreenCenter(shell);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The checks run in order and each one returns on failure, so the dialog stays open.
        if (StringUtils.isBlank(solutionPluginFileEditor.getText())) {
            MessageDialog.openError(shell, "提示", "未选择插件文件");
            return;
        }

        File solutionPluginFile = new File(solutionPluginFileEditor.getText());
        // Checked again here because the file may have been removed after it was chosen.
        if (!solutionPluginFile.exists()) {
            MessageDialog.openError(shell, "提示", "插件文件不存在");
            return;
        }

        String solutionName = solutionNameEditor.getText();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openError(shell, "提示", "方案名称为空");
            return;
        }

        String solutionPluginName = solutionPluginNameEditor.getText();
        if (StringUtils.isBlank(solutionPluginName)) {
            MessageDialog.openError(shell, "提示", "插件名称为空");
            return;
        }

        //部署方案插件目录
        File pluginLayerDir = new File(FrameworkEnvironment.getBaseDir(), String.format("/layers/%s", "plg"));
        // Example: with base /app, solution S and plugin P, the target is
        // /app/layers/plg/S/P.plugin.
        File targetSolutionPluginFile = new File(
                FrameworkEnvironment.getBaseDir(),
                String.format("/layers/%s/%s/%s", "plg", solutionName, solutionPluginName + ".plugin")
        );

        try {
            // The check comes before the copy. A name such as ../../x resolves to /app/x/P.plugin,
            // which falls outside /app/layers/plg/, so nothing is written.
            if (!isInsideDirectory(pluginLayerDir, targetSolutionPluginFile)) {
                MessageDialog.openError(shell, "提示", "方案名称或插件名称无效");
                return;
            }
            // The copy must finish before the IDE deployment, which receives only the two names.
            FileUtils.copyFile(solutionPluginFile, targetSolutionPluginFile);
            IDEProjectManager manager = ObjectContainer.getInstance(IDEProjectManager.class);
            manager.deploymentSolutionPlugin(solutionName, solutionPluginName);
            MessageDialog.openInformation(shell, "提示", "插件部署完成");
            shell.close();
        } catch (IOException ex) {
            log.error("插件部署错误", ex);
            MessageDialog.openError(shell, "提示", "插件部署错误：" + ex.getMessage());
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // Canonical paths resolve .. and links before the prefix test. The trailing separator
        // stops /app/layers/plgX/a from matching /app/layers/plg. The base directory itself is not
        // inside, because its path lacks that separator.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
