/*
 * Runs the layer menu actions through their dialogs against an installation built in a temporary
 * folder, then checks the files written there. Each test opens a dialog by title, fills it through
 * DialogDriver, clicks a button and reads the last message shown. Without a workspace the IDE
 * steps fail after the files are written, so several tests expect the NO_WORKSPACE message or a
 * NoClassDefFoundError and assert on files afterwards. open disposes leftover shells and clears
 * messages so lastMessage reflects only the current dialog.
 */
package dravedor.gdt.actions.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.util.Dom4jUtil;
import core.util.ZipUtil;

import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.gdt.DialogDriver;
import dravedor.gdt.actions.layer.extension.CreateExtensionAction;
import dravedor.gdt.actions.layer.extension.PackExtensionAction;
import dravedor.gdt.actions.layer.plugin.DeploySolutionPluginAction;
import dravedor.gdt.actions.layer.plugin.CreateSolutionPluginAction;
import dravedor.gdt.actions.layer.solution.CreateSolutionAction;
import dravedor.gdt.actions.layer.solution.DeploySolutionAction;
import dravedor.gdt.actions.layer.solution.PackSolutionAction;
import dravedor.gdt.actions.layer.solution.RecycleSolutionAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 菜单操作写入ERP安装目录的部分：层、方案、扩展、插件的创建、打包、部署、回收，以及各弹出框的输入检查。
 * 测试没有工作空间，其后加入IDE的部分报错
 */
public class LayerActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests; its messages and watcher are static, so open resets what carries over.
	 */
	private static final DialogDriver driver = new DialogDriver();

	private File dir;

	private File layers;

	/** 没有工作空间（OSGi）时IDE部分的错误 */
	private static final String NO_WORKSPACE = "org/osgi/service/prefs/BackingStoreException";

	/** 安装目录：sys层之上app、plg、ext，源码模式的abc层和crm方案 */
	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("erp");
		layers = DialogDriver.installation(dir, "sys", "app", "plg", "ext");
		// abc and crm are created through the services, so they land in the installation just
		// written.
		ObjectContainer.getInstance(LayerService.class).createLayer("abc", true);
		ObjectContainer.getInstance(SolutionService.class).createSolution("crm", "");
	}

	@After
	public void tearDown() {
		driver.disposeShells();
	}

	private Shell open(IWorkbenchWindowActionDelegate action, String title) {
		tearDown();
		driver.messages.clear();
		return driver.run(action, title);
	}

	/** crm方案改为打包模式，如部署后：layers/app/crm.app */
	private void packageSolution() throws Exception {
		// Leaves crm only as app/crm.app, as after deployment, which the extension and plugin
		// dialogs need.
		File app = ObjectContainer.getInstance(SolutionService.class).packSolution("crm", "1.0");
		FileUtils.moveFile(app, new File(layers, "app/crm.app"));
		FileUtils.deleteDirectory(new File(layers, "app/crm"));
	}

	@Test
	public void createLayer() throws Exception {
		Shell shell = open(new CreateLayerAction(), "创建层");
		driver.setText(shell, "层名称", "xyz");
		driver.click(shell, "确定");

		assertEquals(NO_WORKSPACE, driver.lastMessage());
		// xyz is inserted above abc and below app.
		assertEquals("abc", LayerDefination.load(new File(layers, "xyz")).getLowerLayer());
		assertEquals("xyz", LayerDefination.load(new File(layers, "app")).getLowerLayer());
	}

	/** 部署abc层的.lyr：预览勾选GOT、Class、Source，model和binary放到层目录 */
	@Test
	public void deployLayer() throws Exception {
		// Packing writes BakProject/layer_abc.lyr; deleting the layer makes deployment recreate
		// it.
		ObjectContainer.getInstance(LayerService.class).packLayer("abc", "1.1", false);
		FileUtils.deleteDirectory(new File(layers, "abc"));
		Shell shell = open(new DeployLayerAction(), "层部署");
		driver.setText(shell, "层文件", new File(dir, "BakProject/layer_abc.lyr").getPath());
		assertEquals("abc", driver.after(shell, "层名称", Text.class).getText());
		for (String label : new String[] { "GOT", "Class", "Source" }) {
			assertTrue(label, driver.after(shell, label, Button.class).getSelection());
		}
		assertFalse(driver.after(shell, "JavaDoc", Button.class).getSelection());
		// The checks below still see the files, which are written before the click throws.
		assertThrows(NoClassDefFoundError.class, () -> driver.click(shell, "确定"));

		assertTrue(new File(layers, "abc/model/layer_abc.got").isFile());
		assertTrue(new File(layers, "abc/binary/layer_abc-source.jar").isFile());
		assertEquals("1.1", LayerDefination.load(new File(layers, "abc")).getLayerVersion());
	}

	@Test
	public void createSolution() throws Exception {
		Shell shell = open(new CreateSolutionAction(), "创建方案");
		driver.setText(shell, "方案名称", "hrm");
		driver.click(shell, "确定");

		assertEquals(NO_WORKSPACE, driver.lastMessage());
		assertEquals("hrm", new SolutionDefinition(new File(layers, "app/hrm")).getSolutionName());
	}

	@Test
	public void deploySolution() throws Exception {
		File app = ObjectContainer.getInstance(SolutionService.class).packSolution("crm", "1.0");
		FileUtils.deleteDirectory(new File(layers, "app/crm"));
		Shell shell = open(new DeploySolutionAction(), "方案部署");
		// 方案名称为中文：描述文件按UTF-8读，与平台字符集无关
		ObjectContainer.getInstance(SolutionService.class).createSolution("客户", "");
		driver.setText(shell, "方案文件", ObjectContainer.getInstance(SolutionService.class).packSolution("客户", "1.0").getPath());
		// The name field follows the chosen file each time it changes.
		assertEquals("客户", driver.after(shell, "方案名称", Text.class).getText());
		driver.setText(shell, "方案文件", app.getPath());
		assertEquals("crm", driver.after(shell, "方案名称", Text.class).getText());
		// 再选格式错误的文件：不留前一个文件的方案名称，确定时提示，不部署
		driver.setText(shell, "方案文件", tmp.newFile("bad.app").getPath());
		assertEquals("方案文件格式错误", driver.lastMessage());
		assertEquals("", driver.after(shell, "方案名称", Text.class).getText());
		driver.click(shell, "确定");
		assertEquals("方案名称为空", driver.lastMessage());
		assertFalse(new File(layers, "app/crm.app").exists());
		driver.setText(shell, "方案文件", app.getPath());
		assertThrows(NoClassDefFoundError.class, () -> driver.click(shell, "确定"));

		assertEquals("crm", new SolutionDefinition(new File(layers, "app/crm.app"), false).getSolutionName());
	}

	@Test
	public void createExtension() throws Exception {
		packageSolution();
		Shell shell = open(new CreateExtensionAction(), "创建扩展");
		// Only crm, the packaged solution, is offered.
		assertArrayEquals(new String[] { "crm" }, driver.after(shell, "方案名称", Combo.class).getItems());
		driver.click(shell, "确定");

		assertEquals(NO_WORKSPACE, driver.lastMessage());
		assertEquals("crm", new SolutionExtensionDefinition(new File(layers, "ext"), new File(layers, "ext/crm"))
				.getSolutionDefinition().getSolutionName());
	}

	@Test
	public void createSolutionPlugin() throws Exception {
		packageSolution();
		Shell shell = open(new CreateSolutionPluginAction(), "创建方案插件");
		driver.select(shell, "方案名称", "crm");
		driver.setText(shell, "插件名称", "crmplus");
		driver.click(shell, "确定");

		assertEquals(NO_WORKSPACE, driver.lastMessage());
		SolutionPluginDefinition plugin = new SolutionPluginDefinition(new File(layers, "plg/crm/crmplus"));
		assertEquals("crm", plugin.getSolutionName());
		assertEquals("crmplus", plugin.getName());
	}

	@Test
	public void deploySolutionPlugin() throws Exception {
		packageSolution();
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("crm", "crmplus", "");
		// Plugin packed then its source folder deleted, so deployment has to write crmplus.plugin.
		File plugin = ObjectContainer.getInstance(SolutionPluginSerializer.class).packSolutionPlugin("crm", "crmplus", "1.0");
		FileUtils.deleteDirectory(new File(layers, "plg/crm/crmplus"));
		Shell shell = open(new DeploySolutionPluginAction(), "插件部署");
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("crm", "客户插件", "");
		driver.setText(shell, "插件文件", ObjectContainer.getInstance(SolutionPluginSerializer.class).packSolutionPlugin("crm", "客户插件", "1.0").getPath());
		assertEquals("客户插件", driver.after(shell, "插件名称", Text.class).getText());
		driver.setText(shell, "插件文件", plugin.getPath());
		assertEquals("crmplus", driver.after(shell, "插件名称", Text.class).getText());
		// 再选格式错误的文件：不留前一个文件的方案、插件名称，确定时提示，不部署
		driver.setText(shell, "插件文件", tmp.newFile("bad.plugin").getPath());
		assertEquals("插件文件格式错误", driver.lastMessage());
		assertEquals("", driver.after(shell, "方案名称", Text.class).getText());
		assertEquals("", driver.after(shell, "插件名称", Text.class).getText());
		driver.click(shell, "确定");
		assertEquals("方案名称为空", driver.lastMessage());
		assertFalse(new File(layers, "plg/crm/crmplus.plugin").exists());
		driver.setText(shell, "插件文件", plugin.getPath());
		assertThrows(NoClassDefFoundError.class, () -> driver.click(shell, "确定"));

		assertEquals("crmplus", new SolutionPluginDefinition(new File(layers, "plg/crm/crmplus.plugin"), false).getName());
	}

	@Test
	public void packLayer() throws Exception {
		Shell shell = open(new PackLayerAction(), "层打包");
		driver.select(shell, "层名称", "abc");
		// The version field is pre-filled with 1.1; the packed layer.xml must carry the 2.0 typed
		// over it.
		assertEquals("1.1", driver.after(shell, "版本号", Text.class).getText());
		driver.setText(shell, "版本号", "2.0");
		driver.click(shell, "确定");

		assertEquals("abc层打包成功", driver.lastMessage());
		File packed = new File(tmp.getRoot(), "packed/abc");
		ZipUtil.extractAllFiles(new File(dir, "BakProject/layer_abc.lyr"), packed);
		assertEquals("2.0", LayerDefination.load(packed).getLayerVersion());
	}

	@Test
	public void packSolution() throws Exception {
		Shell shell = open(new PackSolutionAction(), "打包方案");
		driver.select(shell, "方案名称", "crm");
		driver.setText(shell, "版本号", "1.5");
		driver.click(shell, "确定");

		assertEquals("打包crm方案成功", driver.lastMessage());
		SolutionDefinition packed = new SolutionDefinition(new File(dir, "BakProject/crm.app"), false);
		assertEquals("crm", packed.getSolutionName());
		assertEquals("1.5", packed.getSolutionVersion());
	}

	@Test
	public void packExtension() throws Exception {
		packageSolution();
		ObjectContainer.getInstance(SolutionService.class).createSolutionExtension("crm");
		// The extension dialog shares the pack solution title.
		Shell shell = open(new PackExtensionAction(), "打包方案");
		driver.select(shell, "方案名称", "crm");
		driver.setText(shell, "版本号", "2.0");
		driver.click(shell, "确定");

		assertEquals("打包crm扩展成功", driver.lastMessage());
		File packed = new File(tmp.getRoot(), "packed");
		// The .app.ext zip holds model/crm.got, itself a zip holding ApplicationExtension.xml, so
		// both are extracted into one folder.
		ZipUtil.extractAllFiles(new File(dir, "BakProject/crm.app.ext"), packed);
		ZipUtil.extractAllFiles(new File(packed, "model/crm.got"), packed);
		Element descriptor = Dom4jUtil.loadDocument(new File(packed, "ApplicationExtension.xml")).getRootElement();
		assertEquals("crm", descriptor.elementText("solutionName"));
		assertEquals("2.0", descriptor.elementText("version"));
	}

	/** 升级文件无法读取时，内容分析提示其错误 */
	@Test
	public void upgradeLayerReportsUnreadableFile() throws Exception {
		Shell shell = open(new UpgradeLayerAction(), "层升级");
		// newFile creates an empty file, which ZipFile rejects as zip file is empty.
		driver.setText(shell, "层文件", tmp.newFile("bad.lyrs").getPath());
		driver.click(shell, "内容分析");
		assertEquals("内容分析错误：zip file is empty", driver.lastMessage());
	}

	/** 输入不合要求或没有可选的方案时提示，不写任何文件 */
	@Test
	public void inputChecks() throws Exception {
		packageSolution();
		// A blank counts as empty, ab1 fails the three-letter pattern, 26 characters exceed the 25
		// limit, and pack solution is confirmed with no solution chosen.
		check(new CreateLayerAction(), "创建层", "层名称", " ", "层名称不允许为空");
		check(new CreateLayerAction(), "创建层", "层名称", "ab1", "层名称不符合规范：^[a-z]{3}$");
		check(new CreateSolutionAction(), "创建方案", "方案名称", "", "方案名称不允许为空");
		check(new CreateSolutionAction(), "创建方案", "方案名称", "s".repeat(26), "方案名称最大长度不允许超过25字符");
		check(new CreateSolutionPluginAction(), "创建方案插件", "插件名称", "p".repeat(26), "插件名称最大长度不允许超过25字符");
		check(new PackLayerAction(), "层打包", "版本号", "", "版本号不允许为空");
		check(new PackSolutionAction(), "打包方案", "版本号", "1.0", "请选择需要打包的方案");
	}

	private void check(IWorkbenchWindowActionDelegate action, String title, String label, String value,
			String message) throws Exception {
		// Equal snapshots before and after prove the rejected input wrote nothing in the
		// installation.
		String before = snapshot();
		Shell shell = open(action, title);
		driver.setText(shell, label, value);
		driver.click(shell, "确定");
		assertEquals(message, driver.lastMessage());
		assertEquals(before, snapshot());
	}

	/** 安装目录中的文件及其大小、修改时间 */
	private String snapshot() throws Exception {
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Each line is path, size and modification time, sorted; any added, removed, resized
			// or touched file changes the string.
			return files.map(path -> path + ":" + path.toFile().length() + ":" + path.toFile().lastModified()).sorted()
					.collect(Collectors.joining("\n"));
		}
	}

	/** 回收部署的层：层目录和前端目录，上层改指其下层；部署时没有上层指向的层也可回收 */
	@Test
	public void recycleLayer() throws Exception {
		// 如DeployLayerAction部署abc层：model、binary放到层目录，frontend放到前端目录
		new File(layers, "abc/frontend").mkdirs();
		Files.writeString(new File(layers, "abc/frontend/index.html").toPath(), "<html/>");
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		// abc is packed with its frontend folder inside the .lyr.
		layerService.packLayer("abc", "1.1", false);
		// xyz层（下层abc）打包后部署到没有它的安装目录：app层仍指向abc
		layerService.createLayer("xyz", false);
		layerService.packLayer("xyz", "1.0", false);
		// app is pointed back at abc, so no layer points at xyz, as when xyz is deployed into an
		// installation without it.
		Files.writeString(new File(layers, "app/layer.xml").toPath(),
				"<layer><name>app</name><version>1.0</version><lowerLayer>abc</lowerLayer></layer>");
		for (String name : new String[] { "abc", "xyz" }) {
			FileUtils.deleteDirectory(new File(layers, name));
			// Each layer directory is replaced by its unpacked .lyr, as deployment would do.
			ZipUtil.extractAllFiles(new File(dir, "BakProject/layer_" + name + ".lyr"), new File(layers, name));
		}
		File frontend = new File(dir, "Project/Client/DravedorERP/layers/abc");
		// abc's frontend moves to the client folder, which recycling must also remove.
		FileUtils.moveDirectory(new File(layers, "abc/frontend"), frontend);

		Shell shell = open(new RecycleLayerAction(), "层回收");
		// xyz is listed first and preselected, so the first confirm recycles it.
		assertArrayEquals(new String[] { "xyz", "abc" }, driver.after(shell, "层名称", Combo.class).getItems());
		driver.click(shell, "确定");
		assertEquals("xyz层回收成功", driver.lastMessage());
		assertFalse(new File(layers, "xyz").exists());

		shell = open(new RecycleLayerAction(), "层回收");
		driver.click(shell, "确定");
		assertEquals("abc层回收成功", driver.lastMessage());
		assertFalse(new File(layers, "abc").exists());
		assertFalse(frontend.exists());
		// With abc gone, app points to sys.
		assertEquals("sys", LayerDefination.load(new File(layers, "app")).getLowerLayer());
	}

	/** 回收打包模式的方案：layers/app/<s>.app，连同其插件和扩展；没有工作空间时IDE部分报错 */
	@Test
	public void recycleSolution() throws Exception {
		// crm is packaged while hrm stays in source mode; the plugin is created in source mode and
		// the extension exists both as a folder and as ext/crm.app.ext.
		packageSolution();
		SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
		solutionService.createSolution("hrm", "");
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("crm", "crmplus", "");
		solutionService.createSolutionExtension("crm");
		FileUtils.moveFile(solutionService.packSolutionExtension("crm", "1.0"), new File(layers, "ext/crm.app.ext"));
		Shell shell = open(new RecycleSolutionAction(), "方案回收");
		// hrm is absent, as only the packaged crm is offered.
		assertArrayEquals(new String[] { "crm" }, driver.after(shell, "方案名称", Combo.class).getItems());
		driver.click(shell, "确定");

		assertEquals("org/osgi/service/prefs/BackingStoreException", driver.lastMessage());
		// The solution file, its plugin folder and both forms of its extension must all be gone.
		for (String path : new String[] { "app/crm.app", "plg/crm", "ext/crm", "ext/crm.app.ext" }) {
			assertFalse(path, new File(layers, path).exists());
		}
		assertTrue(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins().isEmpty());
		shell = open(new PackExtensionAction(), "打包方案");
		// No solution remains to pack an extension for.
		assertEquals(0, driver.after(shell, "方案名称", Combo.class).getItemCount());
	}
}
