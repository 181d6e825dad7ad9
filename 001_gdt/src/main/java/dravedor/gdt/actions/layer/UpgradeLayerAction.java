/*
 * Opens a resizable window where the user picks a layer file (*.lyrs) and, optionally, application
 * (*.app), plugin (*.plugin) and extension (*.app.ext) files, then drives LayerUpgradeService in
 * two steps. The analysis button checks the chosen paths and rebuilds the GOT tree from a fixed
 * empty XML skeleton. It then runs initGOTModel and analysis under a progress dialog, and grafts
 * each reported entity result, on the UI thread, into both the tree and the skeleton XML held by
 * the root item. Selecting an entity node lists its result items in the detail table. The confirm
 * button, enabled only by an analysis that ends without error, hands the root of that accumulated
 * XML to modifys.
 */
package dravedor.gdt.actions.layer;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.layer.upgrade.LayerUpgradeService;
import dravedor.gdt.layer.upgrade.ProgressMonitor;
import dravedor.gdt.layer.upgrade.modify.ModifyLevel;
import dravedor.gdt.layer.upgrade.modify.ModifyType;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.SWTUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Workbench action delegate whose run method builds and shows the upgrade window; all widget
 * fields below are assigned again on each run.
 */
public class UpgradeLayerAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * Log4j logger for failures reported by the analysis and upgrade progress runs.
     */
    private Logger log = Logger.getLogger(UpgradeLayerAction.class);

    /**
     * Built fresh by each run call; parent of every dialog here, and its display is used to post
     * progress callbacks back to the UI thread.
     */
    private Shell shell;

    /** 层文件路径 */
    private Text text_LayersPath;
    /** 应用文件路径 */
    private Text text_SolutionPath;
    /** 应用插件文件路径 */
    private Text text_SolutionPluginPath;
    /** 应用扩展文件路径 */
    private Text text_SolutionExtensionPath;

    /** GOT树视图 */
    private Tree gotTree;
    /** GOT节点明细表 */
    private Table detailTable;

    /** 分析按钮 */
    private Button button_analysis;
    /** 更新按钮 */
    private Button button_update;

    /** 层模型升级服务 */
    private LayerUpgradeService upgradeService = new LayerUpgradeService();

    /**
     * Lays out a fixed-height top panel (path fields on the left of a separator, two action
     * buttons on its right) and a center panel (tree, sash, detail table); no file is read until
     * the analysis button is pressed.
     */
    @Override
    public void run(IAction action) {
        // Display.getCurrent() is non-null only on a UI thread, so this action must be invoked
        // from one.
        Display display = Display.getCurrent();
        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.MIN | SWT.RESIZE);
        shell.setText("层升级");
        shell.setLayout(new FormLayout());
        shell.setImage(Images.loadImage("/layer/upgrade_logo.png"));
        // Base size 800 by 680, passed through SWTUtils.zoom like most pixel sizes in this layout.
        shell.setSize(SWTUtils.zoom(800), SWTUtils.zoom(680));

        // The top panel spans the full width at a fixed zoomed height of 140; the center panel is
        // attached below it.
        Composite top = new Composite(shell, SWT.BORDER);
        {
            FormData formData = new FormData();
            formData.top = new FormAttachment(0);
            formData.height = SWTUtils.zoom(140);
            formData.left = new FormAttachment(0);
            formData.right = new FormAttachment(100);
            top.setLayoutData(formData);
            top.setLayout(new FormLayout());
            top.setBackground(new Color(null, 255, 255, 255));
            // INHERIT_FORCE makes every child of the top panel paint the white background set just
            // above.
            top.setBackgroundMode(SWT.INHERIT_FORCE);
        }

        // Sits 150 (zoomed) from the right edge; the path rows fill the space left of it and the
        // two action buttons fill the space right of it.
        Label separator = new Label(top, SWT.SEPARATOR | SWT.VERTICAL);
        {
            FormData formData = new FormData();
            formData.left = new FormAttachment(100, SWTUtils.zoom(-150));
            formData.top = new FormAttachment(0, SWTUtils.zoom(5));
            formData.bottom = new FormAttachment(100, SWTUtils.zoom(-5));
            separator.setLayoutData(formData);
        }

        Font normalFont = new Font(Display.getDefault(), "微软雅黑", 10, SWT.NORMAL);
        Font buttonFont = new Font(Display.getDefault(), "微软雅黑", 8, SWT.NORMAL);
        // Both fonts are native resources, so they are released together with the shell.
        shell.addDisposeListener(event -> {
            normalFont.dispose();
            buttonFont.dispose();
        });

        Label label_LayerPath = new Label(top, SWT.RIGHT);
        {
            label_LayerPath.setText("层文件");
            label_LayerPath.setFont(normalFont);
            FormData formData = new FormData();
            formData.top = new FormAttachment(0, SWTUtils.zoom(7));
            formData.left = new FormAttachment(0, SWTUtils.zoom(5));
            formData.right = new FormAttachment(0, SWTUtils.zoom(60));
            label_LayerPath.setLayoutData(formData);
        }

        text_LayersPath = new Text(top, SWT.BORDER | SWT.SINGLE);
        {
            FormData formData = new FormData(SWTUtils.zoom(500), SWTUtils.zoom(20));
            formData.top = new FormAttachment(label_LayerPath, 0, SWT.TOP);
            formData.left = new FormAttachment(label_LayerPath, 5, SWT.RIGHT);
            // Leaves 75 px before the separator for the browse button, which is 55 wide and placed
            // 5 to the right of this field.
            formData.right = new FormAttachment(separator, -75, SWT.LEFT);
            text_LayersPath.setLayoutData(formData);
            // Read-only: paths reach these fields only through the browse buttons, which also
            // decide which later buttons are enabled.
            text_LayersPath.setEditable(false);
            text_LayersPath.setFont(normalFont);
        }

        Button button_BrowseFile = new Button(top, SWT.PUSH);
        {
            button_BrowseFile.setText("浏览...");
            FormData formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
            formData.left = new FormAttachment(text_LayersPath, SWTUtils.zoom(5), SWT.RIGHT);
            formData.top = new FormAttachment(text_LayersPath, 0, SWT.TOP);
            button_BrowseFile.setLayoutData(formData);
            button_BrowseFile.setFont(buttonFont);
        }
        Label label_SolutionPath = new Label(top, SWT.RIGHT);
        {
            label_SolutionPath.setText("应用文件");
            label_SolutionPath.setFont(normalFont);
            FormData formData = new FormData();
            formData.top = new FormAttachment(label_LayerPath, SWTUtils.zoom(15), SWT.BOTTOM);
            formData.left = new FormAttachment(label_LayerPath, 0, SWT.LEFT);
            formData.right = new FormAttachment(label_LayerPath, 0, SWT.RIGHT);
            label_SolutionPath.setLayoutData(formData);
        }
        text_SolutionPath = new Text(top, SWT.BORDER | SWT.SINGLE);
        {
            // Width -1 leaves the preferred width to the layout; the left and right attachments
            // then stretch this field to match the layer field above.
            FormData formData = new FormData(-1, SWTUtils.zoom(20));
            formData.top = new FormAttachment(label_SolutionPath, 0, SWT.TOP);
            formData.left = new FormAttachment(text_LayersPath, 0, SWT.LEFT);
            formData.right = new FormAttachment(text_LayersPath, 0, SWT.RIGHT);
            text_SolutionPath.setLayoutData(formData);
            text_SolutionPath.setEditable(false);
            text_SolutionPath.setFont(normalFont);
        }
        Button button_BrowseSolutionFile = new Button(top, SWT.PUSH);
        {
            button_BrowseSolutionFile.setText("浏览...");
            // Enabled only after a valid layer file is chosen, so an application file is never
            // picked before a layer file.
            button_BrowseSolutionFile.setEnabled(false);
            FormData formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
            formData.left = new FormAttachment(text_SolutionPath, 5, SWT.RIGHT);
            formData.top = new FormAttachment(text_SolutionPath, 0, SWT.TOP);
            button_BrowseSolutionFile.setLayoutData(formData);
            button_BrowseSolutionFile.setFont(buttonFont);
        }

        Label label_SolutionPluginPath = new Label(top, SWT.RIGHT);
        {
            label_SolutionPluginPath.setText("插件文件");
            label_SolutionPluginPath.setFont(normalFont);
            FormData formData = new FormData();
            formData.top = new FormAttachment(label_SolutionPath, 15, SWT.BOTTOM);
            formData.left = new FormAttachment(label_SolutionPath, 0, SWT.LEFT);
            formData.right = new FormAttachment(label_SolutionPath, 0, SWT.RIGHT);
            label_SolutionPluginPath.setLayoutData(formData);
        }
        text_SolutionPluginPath = new Text(top, SWT.BORDER | SWT.SINGLE);
        {
            FormData formData = new FormData(-1, SWTUtils.zoom(20));
            formData.top = new FormAttachment(label_SolutionPluginPath, 0, SWT.TOP);
            formData.left = new FormAttachment(text_LayersPath, 0, SWT.LEFT);
            formData.right = new FormAttachment(text_LayersPath, 0, SWT.RIGHT);
            text_SolutionPluginPath.setLayoutData(formData);
            text_SolutionPluginPath.setEditable(false);
            text_SolutionPluginPath.setFont(normalFont);
        }

        Button button_BrowseSolutionPluginFile = new Button(top, SWT.PUSH);
        {
            button_BrowseSolutionPluginFile.setText("浏览...");
            // Enabled by the application browse button only when at least one existing application
            // file was selected.
            button_BrowseSolutionPluginFile.setEnabled(false);
            FormData formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
            formData.left = new FormAttachment(text_SolutionPluginPath, 5, SWT.RIGHT);
            formData.top = new FormAttachment(text_SolutionPluginPath, 0, SWT.TOP);
            button_BrowseSolutionPluginFile.setLayoutData(formData);
            button_BrowseSolutionPluginFile.setFont(buttonFont);
        }
        Label label_SolutionExtensionPath = new Label(top, SWT.RIGHT);
        {
            label_SolutionExtensionPath.setText("扩展文件");
            label_SolutionExtensionPath.setFont(normalFont);
            FormData formData = new FormData();
            formData.top = new FormAttachment(label_SolutionPluginPath, 15, SWT.BOTTOM);
            formData.left = new FormAttachment(label_SolutionPluginPath, 0, SWT.LEFT);
            formData.right = new FormAttachment(label_SolutionPluginPath, 0, SWT.RIGHT);
            label_SolutionExtensionPath.setLayoutData(formData);
        }

        text_SolutionExtensionPath = new Text(top, SWT.BORDER | SWT.SINGLE);
        {
            FormData formData = new FormData(-1, SWTUtils.zoom(20));
            formData.top = new FormAttachment(label_SolutionExtensionPath, 0, SWT.TOP);
            formData.left = new FormAttachment(text_LayersPath, 0, SWT.LEFT);
            formData.right = new FormAttachment(text_LayersPath, 0, SWT.RIGHT);
            text_SolutionExtensionPath.setLayoutData(formData);
            text_SolutionExtensionPath.setEditable(false);
            text_SolutionExtensionPath.setFont(normalFont);
        }

        Button button_BrowseSolutionExtensionFile = new Button(top, SWT.PUSH);
        {
            button_BrowseSolutionExtensionFile.setText("浏览...");
            // Same enabling rule as the plugin button: needs at least one application file.
            button_BrowseSolutionExtensionFile.setEnabled(false);
            FormData formData = new FormData(SWTUtils.zoom(55), SWTUtils.zoom(27));
            formData.left = new FormAttachment(text_SolutionExtensionPath, 5, SWT.RIGHT);
            formData.top = new FormAttachment(text_SolutionExtensionPath, 0, SWT.TOP);
            button_BrowseSolutionExtensionFile.setLayoutData(formData);
            button_BrowseSolutionExtensionFile.setFont(buttonFont);
        }

        // Fills the upper half of the area right of the separator; the confirm button fills the
        // lower half.
        button_analysis = new Button(top, SWT.PUSH);
        {
            FormData formData = new FormData();
            formData.left = new FormAttachment(separator, 10, SWT.RIGHT);
            formData.right = new FormAttachment(100, -5);
            formData.top = new FormAttachment(0, 5);
            formData.bottom = new FormAttachment(50, -5);
            button_analysis.setLayoutData(formData);
            button_analysis.setText("内容分析");
            button_analysis.setFont(buttonFont);
            button_analysis.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Checks run in order: layer path set, layer file exists, then each optional
                    // list; the first failure shows a message and aborts without calling analysis.
                    if (StringUtils.isBlank(text_LayersPath.getText())) {
                        MessageDialog.openInformation(shell, "提示", "请选择升级文件");
                        return;
                    }
                    File updateFile = new File(text_LayersPath.getText());
                    if (!updateFile.exists()) {
                        MessageDialog.openInformation(shell, "提示", "升级文件不存在");
                        return;
                    }

                    // The tree and table are reset before the optional files are checked, so a
                    // later validation failure still leaves an empty tree and clears the previous
                    // results.
                    initGOTTree(newEmptyGOTElement(), null);
                    // Expands the root and its first child, which the skeleton XML makes
                    // DataDictionary.
                    gotTree.getItem(0).setExpanded(true);
                    gotTree.getItem(0).getItem(0).setExpanded(true);
                    detailTable.removeAll();

                    File layersFile = new File(text_LayersPath.getText());
                    if (!layersFile.exists()) {
                        MessageDialog.openInformation(shell, "提示", String.format("层文件不存在：%s", layersFile.getAbsolutePath()));
                        return;
                    }
                    // The browse buttons store several paths joined by ";", e.g.
                    // "D:\a.app;D:\b.app" splits into two files; one missing file aborts the whole
                    // analysis.
                    List<File> solutionFiles = new ArrayList<File>();
                    if (StringUtils.isNotBlank(text_SolutionPath.getText())) {
                        String[] solutionPaths = text_SolutionPath.getText().split(";");
                        for (String solutionPath : solutionPaths) {
                            File solutionFile = new File(solutionPath);
                            if (!solutionFile.exists()) {
                                MessageDialog.openInformation(shell, "提示", String.format("应用文件不存在：%s", solutionFile.getAbsolutePath()));
                                return;
                            }
                            solutionFiles.add(solutionFile);
                        }

                    }
                    List<File> solutionPluginFiles = new ArrayList<File>();
                    if (StringUtils.isNotBlank(text_SolutionPluginPath.getText())) {
                        String[] solutionPluginPaths = text_SolutionPluginPath.getText().split(";");
                        // Plugin paths are rejected outright when no application file is set,
                        // before any plugin file is checked for existence.
                        if (solutionFiles.isEmpty()) {
                            MessageDialog.openInformation(shell, "提示", "未选择应用文件，插件文件无效");
                            return;
                        }
                        for (String solutionPluginPath : solutionPluginPaths) {
                            File solutionPluginFile = new File(solutionPluginPath);
                            if (!solutionPluginFile.exists()) {
                                MessageDialog.openInformation(shell, "提示", String.format("应用插件文件不存在：%s", solutionPluginFile.getAbsolutePath()));
                                return;
                            }
                            solutionPluginFiles.add(solutionPluginFile);
                        }
                    }
                    List<File> solutionExtensionFiles = new ArrayList<File>();
                    if (StringUtils.isNotBlank(text_SolutionExtensionPath.getText())) {
                        String[] solutionExtensionPaths = text_SolutionExtensionPath.getText().split(";");
                        // Extensions follow the same rule as plugins: they are only accepted
                        // together with at least one application file.
                        if (solutionFiles.isEmpty()) {
                            MessageDialog.openInformation(shell, "提示", "未选择应用文件，扩展文件无效");
                            return;
                        }
                        for (String solutionExtensionPath : solutionExtensionPaths) {
                            File solutionExtensionFile = new File(solutionExtensionPath);
                            if (!solutionExtensionFile.exists()) {
                                MessageDialog.openInformation(shell, "提示", String.format("应用扩展文件不存在：%s", solutionExtensionFile.getAbsolutePath()));
                                return;
                            }
                            solutionExtensionFiles.add(solutionExtensionFile);
                        }
                    }

                    // All four inputs are now existing files; the optional lists may be empty.
                    analysis(layersFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);
                }
            });
        }

        // Starts disabled; only a successful analysis enables it, and every upgrade run disables
        // it again.
        button_update = new Button(top, SWT.PUSH);
        {
            FormData formData = new FormData();
            formData.left = new FormAttachment(button_analysis, 0, SWT.LEFT);
            formData.right = new FormAttachment(button_analysis, 0, SWT.RIGHT);
            formData.top = new FormAttachment(button_analysis, 5, SWT.BOTTOM);
            formData.bottom = new FormAttachment(100, -5);
            button_update.setLayoutData(formData);
            button_update.setText("确认升级");
            button_update.setFont(buttonFont);
            button_update.setEnabled(false);
            button_update.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    upgrade();
                }
            });
        }

        button_BrowseFile.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Single-selection dialog; open() returns null on cancel, which isNotBlank also
                // treats as nothing chosen.
                FileDialog dialog = new FileDialog(shell);
                dialog.setFilterExtensions(new String[] { "*.lyrs" });
                dialog.setText("层文件");
                String path = dialog.open();
                if (StringUtils.isNotBlank(path)) {
                    File layerFile = new File(path);
                    if (layerFile.exists() && layerFile.isFile()) {
                        // Clearing and then appending leaves the field holding exactly the new
                        // path.
                        text_LayersPath.setText("");
                        text_LayersPath.append(path);
                        // A new layer file enables application browsing but keeps any earlier
                        // application, plugin or extension paths.
                        button_BrowseSolutionFile.setEnabled(true);
                    }
                    else {
                        MessageDialog.openInformation(shell, "提示", "无效的升级文件");
                    }
                }
            }
        });

        button_BrowseSolutionFile.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Multi-select dialog; the names from getFileNames are relative to getFilterPath,
                // so each one is rebuilt as a File from both.
                FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
                dialog.setFilterExtensions(new String[] { "*.app" });
                dialog.setText("应用文件");
                dialog.setOverwrite(true);
                dialog.open();
                String[] selectFileNames = dialog.getFileNames();
                // Nothing selected clears the application paths and disables the plugin and
                // extension buttons; their existing text is left as it was.
                if (selectFileNames == null || selectFileNames.length <= 0) {
                    text_SolutionPath.setText("");
                    button_BrowseSolutionPluginFile.setEnabled(false);
                    button_BrowseSolutionExtensionFile.setEnabled(false);
                }
                else {
                    // Builds a ";"-prefixed list, e.g. a.app and b.app in D:\x give
                    // ";D:\x\a.app;D:\x\b.app", and substring(1) drops the leading ";". Names that
                    // do not exist are skipped.
                    StringBuffer selectFilePathBuffer = new StringBuffer();
                    for (String selectFileName : selectFileNames) {
                        File selectFile = new File(dialog.getFilterPath(), selectFileName);
                        if (selectFile.exists()) {
                            selectFilePathBuffer.append(";").append(selectFile.getAbsolutePath());
                        }
                    }
                    // A length above 1 means at least one existing file was appended; otherwise
                    // the selection counts as empty.
                    if (selectFilePathBuffer.length() > 1) {
                        text_SolutionPath.setText(selectFilePathBuffer.substring(1));
                        button_BrowseSolutionPluginFile.setEnabled(true);
                        button_BrowseSolutionExtensionFile.setEnabled(true);
                    }
                    else {
                        text_SolutionPath.setText("");
                        button_BrowseSolutionPluginFile.setEnabled(false);
                        button_BrowseSolutionExtensionFile.setEnabled(false);
                    }
                }
                // The tooltip shows one full path per line, since the field itself may be too
                // narrow for the list.
                text_SolutionPath.setToolTipText(text_SolutionPath.getText().replace(";", "\r\n"));
            }
        });

        button_BrowseSolutionPluginFile.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Same multi-select and ";"-joining scheme as the application dialog, but choosing
                // plugin files changes no button state.
                FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
                dialog.setFilterExtensions(new String[] { "*.plugin" });
                dialog.setText("插件文件");
                dialog.open();
                String[] selectFileNames = dialog.getFileNames();
                if (selectFileNames == null || selectFileNames.length <= 0) {
                    text_SolutionPluginPath.setText("");
                }
                else {
                    StringBuffer selectFilePathBuffer = new StringBuffer();
                    for (String selectFileName : selectFileNames) {
                        File selectFile = new File(dialog.getFilterPath(), selectFileName);
                        if (selectFile.exists()) {
                            selectFilePathBuffer.append(";").append(selectFile.getAbsolutePath());
                        }
                    }
                    // An empty buffer yields an empty field, so analysis then treats plugins as
                    // not selected.
                    text_SolutionPluginPath.setText(selectFilePathBuffer.length() > 1 ? selectFilePathBuffer.substring(1) : "");
                }
                text_SolutionPluginPath.setToolTipText(text_SolutionPluginPath.getText().replace(";", "\r\n"));
            }
        });

        button_BrowseSolutionExtensionFile.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Extension files use the same selection scheme as plugins, filtered to *.app.ext.
                FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
                dialog.setFilterExtensions(new String[] { "*.app.ext" });
                dialog.setText("扩展文件");
                dialog.open();
                String[] selectFileNames = dialog.getFileNames();
                if (selectFileNames == null || selectFileNames.length <= 0) {
                    text_SolutionExtensionPath.setText("");
                }
                else {
                    StringBuffer selectFilePathBuffer = new StringBuffer();
                    for (String selectFileName : selectFileNames) {
                        File selectFile = new File(dialog.getFilterPath(), selectFileName);
                        if (selectFile.exists()) {
                            selectFilePathBuffer.append(";").append(selectFile.getAbsolutePath());
                        }
                    }
                    text_SolutionExtensionPath.setText(selectFilePathBuffer.length() > 1 ? selectFilePathBuffer.substring(1) : "");
                }
                text_SolutionExtensionPath.setToolTipText(text_SolutionExtensionPath.getText().replace(";", "\r\n"));
            }
        });

        // Fills the space between the top panel and a 30 px strip at the bottom of the shell.
        Composite center = new Composite(shell, SWT.BORDER);
        {
            FormData formData = new FormData();
            formData.top = new FormAttachment(top, 0, SWT.BOTTOM);
            formData.bottom = new FormAttachment(100, -30);
            formData.left = new FormAttachment(top, 0, SWT.LEFT);
            formData.right = new FormAttachment(top, 0, SWT.RIGHT);
            center.setLayoutData(formData);
            center.setLayout(new FormLayout());
        }

        gotTree = new Tree(center, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.MULTI);
        {
            // Preferred width 200, but the right edge is pinned at 25% of the center panel; the
            // -1/+1 offsets place the tree one pixel past each panel edge.
            FormData formData = new FormData(200, -1);
            formData.top = new FormAttachment(0, -1);
            formData.bottom = new FormAttachment(100, 1);
            formData.left = new FormAttachment(0, -1);
            formData.right = new FormAttachment(25);
            gotTree.setLayoutData(formData);
            gotTree.setFont(new Font(shell.getDisplay(), "宋体", 9, SWT.NORMAL));
            // Only entity nodes added during analysis carry "entityId"; the root and category
            // nodes have none, so selecting them leaves the table unchanged.
            gotTree.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    TreeItem treeItem = (TreeItem) e.item;
                    if (StringUtils.isBlank((String) treeItem.getData("entityId"))) {
                        return;
                    }
                    // The "result" element holds one child per change; each child's modifyType
                    // attribute must name a ModifyType constant or valueOf throws.
                    Element result = (Element) treeItem.getData("result");
                    detailTable.removeAll();
                    List<Element> itemElements = result.elements();
                    for (Iterator<Element> it = itemElements.iterator(); it.hasNext();) {
                        Element itemElement = it.next();
                        TableItem rowItem = new TableItem(detailTable, SWT.NONE);
                        ModifyType modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType"));
                        rowItem.setText(0, modifyType.getLabel());
                        rowItem.setText(1, itemElement.attributeValue("description"));
                    }
                }
            });

            // The tree starts as the empty skeleton so getEntitysTreeItem always finds its
            // category nodes by index.
            initGOTTree(newEmptyGOTElement(), null);
            gotTree.getItem(0).setExpanded(true);
            gotTree.getItem(0).getItem(0).setExpanded(true);
        }

        Sash sash = new Sash(center, SWT.BORDER | SWT.VERTICAL);
        {
            FormData formData = new FormData();
            formData.left = new FormAttachment(gotTree, 2, SWT.RIGHT);
            formData.top = new FormAttachment(gotTree, 0, SWT.TOP);
            formData.bottom = new FormAttachment(gotTree, 0, SWT.BOTTOM);
            sash.setLayoutData(formData);
            // Drag handling resizes the three widgets directly. Dropping at x=300 gives the tree
            // width 300, moves the sash to 302, and starts the table 2 px after the sash's right
            // edge, filling the remaining center width.
            sash.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                gotTree.setSize(e.x, gotTree.getBounds().height);
                sash.setBounds(e.x + 2, sash.getBounds().y, sash.getBounds().width, sash.getBounds().height);
                int detailTableX = sash.getBounds().x + sash.getBounds().width + 2;
                detailTable.setBounds(detailTableX, detailTable.getBounds().y, center.getBounds().width - detailTableX, detailTable.getBounds().height);
            }));
        }

        detailTable = new Table(center, SWT.FULL_SELECTION | SWT.SINGLE);
        {
            FormData formData = new FormData();
            formData.left = new FormAttachment(sash, 2, SWT.RIGHT);
            formData.right = new FormAttachment(100);
            formData.top = new FormAttachment(gotTree, 0, SWT.TOP);
            formData.bottom = new FormAttachment(gotTree, 0, SWT.BOTTOM);
            detailTable.setLayoutData(formData);
            detailTable.setHeaderVisible(true);
            detailTable.setLinesVisible(true);

            TableColumn typeColumn = new TableColumn(detailTable, SWT.CENTER, 0);
            typeColumn.setText("类型");
            typeColumn.setWidth(80);

            TableColumn descriptionColumn = new TableColumn(detailTable, SWT.LEFT, 1);
            descriptionColumn.setText("内容描述");
            descriptionColumn.setWidth(500);
            // Column 1 is kept at table width minus 100, leaving room for the 80-wide type column
            // plus 20 px.
            detailTable.addControlListener(new ControlAdapter() {
                public void controlResized(ControlEvent e) {
                    detailTable.getColumn(1).setWidth(detailTable.getBounds().width - 100);
                }
            });
        }

        showInScreenCenter(shell);
    }

    /**
     * 初始化GOT树节点<br/>
     * 
     * @param element
     * @param parentTreeItem
     */
    private void initGOTTree(Element element, TreeItem parentTreeItem) {
        // Builds tree items depth-first, one per XML element, so the tree mirrors the element
        // structure exactly.
        TreeItem treeitem;
        // A null parent means a full rebuild: all items, including entity nodes and their stored
        // results, are discarded first.
        if (parentTreeItem == null) {
            gotTree.removeAll();
            treeitem = new TreeItem(gotTree, SWT.NONE);
        }
        else {
            treeitem = new TreeItem(parentTreeItem, SWT.NONE);
        }
        // Text is the element name, e.g. "Tables", and the icon is looked up as
        // "layer/<name>.png".
        treeitem.setText(element.getName());
        // The untyped data slot links each item to its element; reportResult adds results to the
        // category element through it, and upgrade reads the root's.
        treeitem.setData(element);
        treeitem.setImage(Images.loadImage(String.format("layer/%s.png", element.getName())));

        // Children are visited in document order, so the item indices follow the skeleton order
        // that getEntitysTreeItem relies on.
        List<Element> elements = element.elements();
        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
            Element childElement = it.next();
            initGOTTree(childElement, treeitem);
        }
    }

    /**
     * 分析升级内容，并将分析结果显示在GOT树中
     * 
     * @param layersFile
     * @param solutionFiles
     * @param solutionPluginFiles
     * @param solutionExtensionFiles
     */
    private void analysis(File layersFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles) {
        // Runs with fork=true and cancelable=false: the work runs off the UI thread, so every
        // widget update below is posted with asyncExec.
        try {
            ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
            progressMonitorDialog.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.setTaskName("初始化层模型...");
                    try {
                        // The model is initialised from the chosen files first, then analysis runs
                        // on the same service instance and reports through the callbacks below.
                        upgradeService.initGOTModel(layersFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);
                        upgradeService.analysis(new ProgressMonitor() {

                            @Override
                            public void worked(int work, String message) {
                                // Each message replaces the task name rather than adding a
                                // subtask, so the dialog shows only the latest step.
                                monitor.setTaskName(message);
                                monitor.worked(work);
                            }

                            @Override
                            public void reportResult(Element entityResult) {
                                // Tree and XML changes are posted to the UI thread, and results
                                // are applied in the order they were posted.
                                shell.getDisplay().asyncExec(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The element name must equal an EntityType constant;
                                        // types with no category in getEntitysTreeItem make it
                                        // throw.
                                        EntityType entityType = EntityType.valueOf(entityResult.getName());
                                        TreeItem entitysTreeItem = getEntitysTreeItem(entityType);
                                        TreeItem entityTreeItem = null;
                                        // Existing entities are found by comparing the "id"
                                        // attribute with each item's "entityId", so repeated
                                        // results for one entity merge into one node.
                                        for (TreeItem treeItem : entitysTreeItem.getItems()) {
                                            if (entityResult.attributeValue("id").equals(treeItem.getData("entityId"))) {
                                                entityTreeItem = treeItem;
                                                break;
                                            }
                                        }
                                        if (entityTreeItem != null) {
                                            Element result = (Element) entityTreeItem.getData("result");
                                            List<Element> elements = entityResult.elements();
                                            for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                                                Element itemElement = it.next();
                                                // Children are cloned because a dom4j node can
                                                // belong to only one parent; adding the reported
                                                // element itself would fail once it had a parent.
                                                result.add((Element) itemElement.clone());
                                            }
                                        }
                                        else {
                                            entityTreeItem = new TreeItem(entitysTreeItem, SWT.NONE);
                                            entityTreeItem.setText(entityResult.attributeValue("name"));
                                            entityTreeItem.setData("entityId", entityResult.attributeValue("id"));
                                            entityTreeItem.setImage(Images.loadImage(String.format("/layer/%s.png", entityType.name())));
                                            // 将分析结果存入entityTreeItem中
                                            Element result = (Element) entityResult.clone();
                                            // The clone is stored on the item so table selection
                                            // can list its items later.
                                            entityTreeItem.setData("result", result);
                                            // 将分析结果添加至升级xml元素中
                                            ((Element) entitysTreeItem.getData()).add(result);
                                        }
                                        // After any merge all items are rechecked; one Cannot
                                        // level turns both the entity and its category red, and
                                        // nothing here resets the colour.
                                        List<Element> elements = ((Element) entityTreeItem.getData("result")).elements();
                                        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                                            Element itemElement = it.next();
                                            String modifyLevel = itemElement.attributeValue("modifyLevel");
                                            if (ModifyLevel.Cannot.name().equals(modifyLevel)) {
                                                entityTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
                                                entitysTreeItem.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
                                                break;
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void done(Throwable e) {
                                shell.getDisplay().asyncExec(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (e == null) {
                                            MessageDialog.openInformation(shell, "提示", "分析完成");
                                            // Only an analysis that ends without error enables the
                                            // confirm button.
                                            button_update.setEnabled(true);
                                        }
                                        else {
                                            MessageDialog.openError(shell, "提示", String.format("分析错误：%s", e.getLocalizedMessage()));
                                            button_update.setEnabled(false);
                                            log.error("升级内容分析错误", e);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void beginTask(int totalWork) {
                                // The service supplies the total work count; the task name starts
                                // empty and is replaced by the messages from worked.
                                monitor.beginTask("", totalWork);
                            }
                        });
                    }
                    catch (VTDException | IOException e) {
                        // Wrapping lets ProgressMonitorDialog.run rethrow the failure to the catch
                        // below on the UI thread.
                        throw new InvocationTargetException(e);
                    }
                }
            });
        }
        catch (InvocationTargetException | InterruptedException e) {
            // Reports failures from initGOTModel or the forked run itself; errors passed to done
            // are shown and logged there instead.
            log.error("升级内容分析程序异常", e);
            if (e instanceof InvocationTargetException) {
                // The wrapped cause carries the meaningful message, e.g. the IOException raised
                // inside the runnable.
                MessageDialog.openError(shell, "提示", "内容分析错误：" + e.getCause().getMessage());
            }
            else {
                MessageDialog.openError(shell, "提示", "内容分析错误：" + e.getMessage());
            }
        }
    }

    /** 升级 */
    private void upgrade() {
        // The root item holds the skeleton root, which by now contains a clone of every analysed
        // entity result, including ones shown in red; how modifys treats those is decided by the
        // service.
        Element entityModifys = (Element) gotTree.getItem(0).getData();
        try {
            ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
            progressMonitorDialog.run(true, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        // Same progress bridging as analysis, but upgrade sends no per-entity
                        // results to the tree.
                        upgradeService.modifys(entityModifys, new ProgressMonitor() {

                            @Override
                            public void beginTask(int totalWork) {
                                monitor.beginTask("", totalWork);

                            }

                            @Override
                            public void worked(int work, String message) {
                                monitor.setTaskName(message);
                                monitor.worked(work);
                            }

                            @Override
                            public void reportResult(Element entityResult) {

                            }

                            @Override
                            public void done(Throwable e) {
                                shell.getDisplay().asyncExec(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The button is disabled after every upgrade run, whatever
                                        // the outcome, so the same analysis cannot be applied
                                        // twice without analysing again.
                                        button_update.setEnabled(false);
                                        if (e == null) {
                                            MessageDialog.openInformation(shell, "提示", "升级完成");
                                            button_update.setEnabled(false);
                                        }
                                        else {
                                            MessageDialog.openError(shell, "提示", String.format("升级错误：%s", e.getLocalizedMessage()));
                                            button_update.setEnabled(false);
                                            log.error("升级错误", e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                    catch (Exception e) {
                        // Any exception from modifys is wrapped so the dialog rethrows it to the
                        // catch below.
                        throw new InvocationTargetException(e);
                    }
                }
            });
        }
        catch (InvocationTargetException | InterruptedException e) {
            log.error("升级内容分析程序异常", e);
            // Shows the cause's message when the failure came from inside the runnable, otherwise
            // the exception's own message.
            MessageDialog.openError(shell, "提示", "升级错误：" + (e instanceof InvocationTargetException ? e.getCause() : e).getMessage());
        }

    }

    /**
     * 获取指定GOT节点类型下的Item节点
     * 
     * @param entityType
     * @return
     */
    private TreeItem getEntitysTreeItem(EntityType entityType) {
        // Indices follow the skeleton XML order. For example, Table goes to root child 0
        // (DataDictionary) and then its child 2 (Tables), and Class goes to root child 5
        // (Classes). Reordering the skeleton means changing these numbers.
        TreeItem gotTreeItem = gotTree.getItem(0);
        if (entityType == EntityType.Enum) {
            return gotTreeItem.getItem(0).getItem(0);
        }
        else if (entityType == EntityType.DataType) {
            return gotTreeItem.getItem(0).getItem(1);
        }
        else if (entityType == EntityType.Table) {
            return gotTreeItem.getItem(0).getItem(2);
        }
        else if (entityType == EntityType.Form) {
            return gotTreeItem.getItem(3);
        }
        else if (entityType == EntityType.MenuItem) {
            return gotTreeItem.getItem(2);
        }
        else if (entityType == EntityType.Menu) {
            return gotTreeItem.getItem(1);
        }
        else if (entityType == EntityType.Class) {
            return gotTreeItem.getItem(5);
        }
        else if (entityType == EntityType.Report) {
            return gotTreeItem.getItem(4);
        }
        else {
            // Entity types with no category node here fail rather than being placed elsewhere in
            // the tree.
            throw new RuntimeException(String.format("%s类型节点不支持升级", entityType.name()));
        }
    }

    /**
     * Each call parses a new document, so rebuilding the tree from it drops every earlier analysis
     * result.
     */
    private Element newEmptyGOTElement() {
        try {
            // Element order fixes the tree indices used by getEntitysTreeItem: Enums, DataTypes
            // and Tables under DataDictionary, then Menus, MenuItems, Forms, Reports and Classes
            // under the root.
            String emptyGOTText = "<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>";
            return DocumentHelper.parseText(emptyGOTText).getRootElement();
        }
        catch (DocumentException e) {
            // The text is a constant, so a parse failure here points to an edit of that literal.
            throw new RuntimeException("构造Empty GOT树节点错误", e);
        }
    }
}
