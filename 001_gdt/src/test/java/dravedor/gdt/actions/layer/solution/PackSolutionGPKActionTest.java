/*
 * Drives the GPK solution-packing dialog, which uploads the package without publishing it to a
 * local AppMarketServer. It then checks that the market holds the same bytes as the local
 * BakProject copy and that market.properties marks the entry as unpublished. setUp installs a sys
 * layer, starts the server, points the market URL property at it and creates solution crm in
 * source form. It also fixes the path where the action is expected to leave the packed file.
 */
package dravedor.gdt.actions.layer.solution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dravedor.appmarket.AppMarketServer;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.DialogDriver;
import dravedor.gdt.core.AppMarketServiceImpl;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 打包方案(GPK)：打包后上传到应用市场（替身）
 */
public class PackSolutionGPKActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final DialogDriver driver = new DialogDriver();

	private AppMarketServer market;

	private File marketDir;

	private File packedFile;

	@Before
	public void setUp() throws Exception {
		File dravedorDir = tmp.newFolder("erp");
		// The return value is not needed here; dravedorDir is kept to locate BakProject.
		DialogDriver.installation(dravedorDir, "sys");
		marketDir = tmp.newFolder("market");
		market = new AppMarketServer(0, marketDir);
		System.setProperty(AppMarketServiceImpl.APP_MARKET_URL, "http://127.0.0.1:" + market.getPort());
		ObjectContainer.getInstance(SolutionService.class).createSolution("crm", "");
		// Only a path; the file exists once the action has packed the solution.
		packedFile = new File(dravedorDir, "BakProject/crm.app");
	}

	@After
	public void tearDown() {
		market.stop();
		driver.disposeShells();
	}

	@Test
	public void packThenUpload() throws Exception {
		Shell shell = driver.run(new PackSolutionGPKAction(), "打包方案(GPK)");
		driver.setText(shell, "版本号", "1.0.1");
		driver.click(shell, "确定");
		// Choosing only upload, so the entry is stored but not published.
		driver.click(driver.shell("提示"), "上传");

		assertEquals("上传成功", driver.lastMessage());
		assertArrayEquals(Files.readAllBytes(packedFile.toPath()),
				Files.readAllBytes(new File(marketDir, "solution/crm.app").toPath()));
		Properties record = new Properties();
		try (FileReader reader = new FileReader(new File(marketDir, "market.properties"), StandardCharsets.UTF_8)) {
			record.load(reader);
		}
		// "false" under solution/crm.app means uploaded but not published; publishing would record
		// "true".
		assertEquals("false", record.getProperty("solution/crm.app"));
	}}
