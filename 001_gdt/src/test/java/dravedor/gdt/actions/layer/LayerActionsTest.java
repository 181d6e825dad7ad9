package dravedor.gdt.actions.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import core.util.ZipUtil;

import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.gdt.DialogDriver;
import dravedor.gdt.actions.layer.extension.PackExtensionAction;
import dravedor.gdt.actions.layer.plugin.CreateSolutionPluginAction;
import dravedor.gdt.actions.layer.solution.CreateSolutionAction;
import dravedor.gdt.actions.layer.solution.PackSolutionAction;
import dravedor.gdt.actions.layer.solution.RecycleSolutionAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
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
 * 不需要工作空间的菜单操作：层、方案、扩展的打包，层回收、方案回收，以及各弹出框的输入检查
 */
public class LayerActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final DialogDriver driver = new DialogDriver();

	private File dir;

	private File layers;

	/** 安装目录：sys层之上app、plg、ext，源码模式的abc层和crm方案 */
	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("erp");
		layers = DialogDriver.installation(dir, "sys", "app", "plg", "ext");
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
	private void deploySolution() throws Exception {
		File app = ObjectContainer.getInstance(SolutionService.class).packSolution("crm", "1.0");
		FileUtils.moveFile(app, new File(layers, "app/crm.app"));
		FileUtils.deleteDirectory(new File(layers, "app/crm"));
	}

	@Test
	public void packLayer() throws Exception {
		Shell shell = open(new PackLayerAction(), "层打包");
		driver.select(shell, "层名称", "abc");
		assertEquals("1.1", driver.after(shell, "版本号", Text.class).getText());
		driver.setText(shell, "版本号", "2.0");
		driver.click(shell, "确定");

		assertEquals("abc层打包成功", driver.lastMessage());
		File packed = new File(tmp.getRoot(), "packed/abc");
		ZipUtil.extractAllFiles(new File(dir, "BakProject/layer_abc.lyr"), packed);
		assertEquals("2.0", LayerDefination.load(packed).getLayerVersion());
	}

	@Test
	public void packLayers() throws Exception {
		Shell shell = open(new PackLayerAction(), "层打包");
		driver.select(shell, "层名称", "abc");
		driver.after(shell, "多层打包", Button.class).setSelection(true);
		driver.click(shell, "确定");

		assertEquals("abc层打包成功", driver.lastMessage());
		try (ZipFile lyrs = new ZipFile(new File(dir, "BakProject/layers_abc.lyrs"))) {
			assertEquals("[layer_abc.lyr, layer_sys.lyr]",
					lyrs.stream().map(entry -> entry.getName()).sorted().collect(Collectors.toList()).toString());
		}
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
		deploySolution();
		ObjectContainer.getInstance(SolutionService.class).createSolutionExtension("crm");
		Shell shell = open(new PackExtensionAction(), "打包方案");
		driver.select(shell, "方案名称", "crm");
		driver.setText(shell, "版本号", "2.0");
		driver.click(shell, "确定");

		assertEquals("打包crm扩展成功", driver.lastMessage());
		SolutionExtensionDefinition packed = new SolutionExtensionDefinition(new File(layers, "ext"),
				new File(dir, "BakProject/crm.app.ext"), false);
		assertEquals("crm", packed.getSolutionName());
		assertEquals("2.0", packed.getVersion());
	}

	/** 输入不合要求或没有可选的方案时提示，不写任何文件 */
	@Test
	public void inputChecks() throws Exception {
		deploySolution();
		check(new CreateLayerAction(), "创建层", "层名称", " ", "层名称不允许为空");
		check(new CreateLayerAction(), "创建层", "层名称", "ab1", "层名称不符合规范：^[a-z]{3}$");
		check(new CreateLayerAction(), "创建层", "层名称", "abcd", "层名称不符合规范：^[a-z]{3}$");
		check(new CreateSolutionAction(), "创建方案", "方案名称", "", "方案名称不允许为空");
		check(new CreateSolutionAction(), "创建方案", "方案名称", "s".repeat(26), "方案名称最大长度不允许超过25字符");
		check(new CreateSolutionPluginAction(), "创建方案插件", "插件名称", "p".repeat(26), "插件名称最大长度不允许超过25字符");
		check(new PackLayerAction(), "层打包", "版本号", "", "版本号不允许为空");
		check(new PackSolutionAction(), "打包方案", "版本号", "1.0", "请选择需要打包的方案");
	}

	private void check(IWorkbenchWindowActionDelegate action, String title, String label, String value,
			String message) throws Exception {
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
			return files.map(path -> path + ":" + path.toFile().length() + ":" + path.toFile().lastModified()).sorted()
					.collect(Collectors.joining("\n"));
		}
	}

	/** 回收部署的层：层目录和前端目录 */
	@Test
	public void recycleLayer() throws Exception {
		// 如DeployLayerAction部署abc层：model、binary放到层目录，frontend放到前端目录
		new File(layers, "abc/frontend").mkdirs();
		Files.writeString(new File(layers, "abc/frontend/index.html").toPath(), "<html/>");
		ObjectContainer.getInstance(LayerService.class).packLayer("abc", "1.1", false);
		FileUtils.deleteDirectory(new File(layers, "abc"));
		ZipUtil.extractAllFiles(new File(dir, "BakProject/layer_abc.lyr"), new File(layers, "abc"));
		File frontend = new File(dir, "Project/Client/DravedorERP/layers/abc");
		FileUtils.moveDirectory(new File(layers, "abc/frontend"), frontend);

		Shell shell = open(new RecycleLayerAction(), "层回收");
		assertArrayEquals(new String[] { "abc" }, driver.after(shell, "层名称", Combo.class).getItems());
		driver.click(shell, "确定");

		assertEquals("abc层回收成功", driver.lastMessage());
		assertFalse(new File(layers, "abc").exists());
		assertFalse(frontend.exists());
	}

	/** 回收打包模式的方案：layers/app/<s>.app；没有工作空间时IDE部分报错 */
	@Test
	public void recycleSolution() throws Exception {
		deploySolution();
		ObjectContainer.getInstance(SolutionService.class).createSolution("hrm", "");
		Shell shell = open(new RecycleSolutionAction(), "方案回收");
		assertArrayEquals(new String[] { "crm" }, driver.after(shell, "方案名称", Combo.class).getItems());
		driver.click(shell, "确定");

		assertFalse(new File(layers, "app/crm.app").exists());
		assertNotEquals("crm方案回收成功", driver.lastMessage());
	}
}
