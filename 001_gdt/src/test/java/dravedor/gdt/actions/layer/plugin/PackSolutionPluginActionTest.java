/*
 * Drives the plugin-packing action through its dialogs against a local AppMarketServer, then
 * checks that the packed plugin reached the market byte for byte and was recorded as published.
 * setUp builds an installation with a sys layer and creates solution crm. It packs crm into
 * layers/app/crm.app and removes its source folder, so the solution exists only in packed form.
 * Plugin crmplus is then created on it. setUp also starts the market server and points the market
 * URL system property at it, so the action's upload goes to that server and its files land in
 * marketDir.
 */
package dravedor.gdt.actions.layer.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dravedor.appmarket.AppMarketServer;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.DialogDriver;
import dravedor.gdt.core.AppMarketServiceImpl;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 打包方案插件：打包后上传并上架到应用市场（替身）
 */
public class PackSolutionPluginActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One driver is shared by every test in the class, so tearDown disposes its shells after each
	 * test.
	 */
	private static final DialogDriver driver = new DialogDriver();

	private AppMarketServer market;

	private File marketDir;

	@Before
	public void setUp() throws Exception {
		File layersDir = DialogDriver.installation(tmp.newFolder("erp"), "sys");
		// 插件属于打包模式的方案：创建方案，打包后放到layers/app
		SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
		solutionService.createSolution("crm", "");
		// packSolution returns the packed file, which is moved to the path the plugin factory
		// sees; deleting app/crm afterwards leaves only the .app.
		FileUtils.moveFile(solutionService.packSolution("crm", "1.0"), new File(layersDir, "app/crm.app"));
		FileUtils.deleteDirectory(new File(layersDir, "app/crm"));
		// Must run after the move and delete, since the plugin is created on the solution in its
		// packed form.
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("crm", "crmplus", "");

		marketDir = tmp.newFolder("market");
		market = new AppMarketServer(0, marketDir);
		// The URL uses getPort() rather than the 0 passed in. The system property is JVM-wide and
		// stays set after this test.
		System.setProperty(AppMarketServiceImpl.APP_MARKET_URL, "http://127.0.0.1:" + market.getPort());
	}

	@After
	public void tearDown() {
		market.stop();
		driver.disposeShells();
	}

	@Test
	public void packThenUploadAndPublish() throws Exception {
		Shell shell = driver.run(new PackSolutionPluginAction(), "打包方案插件");
		driver.select(shell, "方案名称", "crm");
		driver.setText(shell, "版本号", "1.0.1");
		driver.click(shell, "确定");
		// The prompt appears only after the first dialog is confirmed; its upload-plus-publish
		// button both uploads and lists the plugin.
		driver.click(driver.shell("提示"), "上传+上架");

		assertEquals("上传发布成功", driver.lastMessage());
		File packedFile = new File(System.getProperty("dravedor.dir"), "BakProject/crmplus.plugin");
		assertArrayEquals(Files.readAllBytes(packedFile.toPath()),
				Files.readAllBytes(new File(marketDir, "plugin/crmplus.plugin").toPath()));
		Properties record = new Properties();
		try (FileReader reader = new FileReader(new File(marketDir, "market.properties"), StandardCharsets.UTF_8)) {
			record.load(reader);
		}
		// "true" marks the upload as published, unlike a plain upload, which the GPK test expects
		// to record as "false".
		assertEquals("true", record.getProperty("plugin/crmplus.plugin"));
	}
}
