package dravedor.gdt.layer.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.gdt.util.LayerUtils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 层的高低按安装目录的层链：sys ← std ← cus ← app ← plg ← ext */
public class LayerUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void comparesLayersByInstallationChain() throws Exception {
		System.setProperty("dravedor.dir", tmp.getRoot().getAbsolutePath());
		String[] chain = { "Dravedor_ERP_No_More_Layer", "sys", "std", "cus", "app", "plg", "ext" };
		for (int i = 1; i < chain.length; i++) {
			LayerUpgradeServiceTest.write(new File(tmp.getRoot(), "Project/Server/DravedorERP/WEB-INF/layers/" + chain[i] + "/layer.xml"),
					LayerUpgradeServiceTest.layerXml(chain[i], "1.0", chain[i - 1]));
		}
		assertTrue(LayerUtils.isUpperLayer("std", "cus", true, false));
		assertFalse(LayerUtils.isUpperLayer("cus", "std", true, true));
		assertTrue(LayerUtils.isLowerLayer("cus", "sys", true, false));
		assertFalse(LayerUtils.isLowerLayer("sys", "cus", true, true));
		// 同一层只在 includeSelf 时算在内
		assertFalse(LayerUtils.isUpperLayer("std", "std", true, false));
		assertTrue(LayerUtils.isLowerLayer("std", "std", true, true));
		// 方案层 app/plg/ext 只在 includeSolutionLayer 时参与比较
		assertTrue(LayerUtils.isUpperLayer("cus", "app", true, false));
		assertFalse(LayerUtils.isUpperLayer("cus", "app", false, false));
		assertTrue(LayerUtils.isLowerLayer("ext", "plg", true, false));
		// 不在层链中的层既不高也不低
		assertFalse(LayerUtils.isUpperLayer("std", "ent", true, true));
		assertFalse(LayerUtils.isLowerLayer("ent", "std", true, true));
	}
}
