package dravedor.gdt.layer.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 层升级：安装目录 sys(源码) ← std(打包) ← cus(源码，用户层)，升级包带来新版的 std
 */
public class LayerUpgradeServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] zip(Object... nameAndContent) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameAndContent.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) nameAndContent[i]));
				Object content = nameAndContent[i + 1];
				zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static File write(File file, Object content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String layerXml(String name, String version, String lower) {
		return String.format("<layer><name>%s</name><version>%s</version><lowerLayer>%s</lowerLayer></layer>", name, version, lower);
	}

	static String prop(String name, String value) {
		return String.format("<Property><Name>%s</Name><Value>%s</Value></Property>", name, value);
	}

	static String node(String type, String id, String name, String layer, String inner) {
		return String.format("<%s id='%s' name='%s' createdLayer='%s'>%s</%s>", type, id, name, layer, inner, type);
	}

	static String enumXml(String layer, String nameOf2, String more) {
		return "<Enum id='E1' name='E' createdLayer='std' modifiedLayer='" + layer + "'>"
				+ node("EnumItem", "1", "A", "std", "<Properties>" + prop("Value", "1") + "</Properties>")
				+ node("EnumItem", "2", nameOf2, "std", "<Properties>" + prop("Value", "2") + "</Properties>") + more + "</Enum>";
	}

	static String dataTypeXml(String layer, String size, String label) {
		return "<DataType id='D1' name='D' type='String' createdLayer='std' modifiedLayer='" + layer + "'><Properties>"
				+ prop("StringSize", size) + prop("Label", label) + "</Properties></DataType>";
	}

	static String tableXml(String layer, String fields) {
		return "<Table id='T1' name='T' createdLayer='std' modifiedLayer='" + layer + "'><TableFields>"
				+ node("TableField", "2", "Name", "std", "") + fields + "</TableFields></Table>";
	}

	static byte[] stdGot(String version, String enumXml, String dataTypeXml, String tableXml) throws Exception {
		return zip("layer.xml", layerXml("std", version, "sys"), "enums/E.xml", enumXml, "datatypes/D.xml", dataTypeXml,
				"tables/T.xml", tableXml);
	}

	@Test
	public void upgradeMergesPackageChangesIntoSourceLayer() throws Exception {
		System.setProperty("dravedor.dir", tmp.getRoot().getAbsolutePath());
		File layers = new File(tmp.getRoot(), "Project/Server/DravedorERP/WEB-INF/layers");
		write(new File(layers, "sys/layer.xml"), layerXml("sys", "1.0", "Dravedor_ERP_No_More_Layer"));
		write(new File(layers, "std/model/layer_std.got"), stdGot("1.0", enumXml("std", "B", ""), dataTypeXml("std", "20", "名称"), tableXml("std", "")));
		write(new File(layers, "std/binary/layer_std.jar"), "old");
		// 用户在 cus 层：枚举加项 C，数据类型改 Label，表加字段 Memo
		write(new File(layers, "cus/layer.xml"), layerXml("cus", "1.0", "std"));
		write(new File(layers, "cus/model/enums/E.xml"), enumXml("cus", "B", node("EnumItem", "100", "C", "cus", "<Properties>" + prop("Value", "3") + "</Properties>")));
		write(new File(layers, "cus/model/datatypes/D.xml"), dataTypeXml("cus", "20", "客户名"));
		write(new File(layers, "cus/model/tables/T.xml"), tableXml("cus", node("TableField", "100", "Memo", "cus", "")));
		// 新版 std：枚举项 B 改名 Beta，StringSize 20->30，表加字段 Qty 和 Memo（与 cus 层的 Memo 重名）
		byte[] newGot = stdGot("2.0", enumXml("std", "Beta", ""), dataTypeXml("std", "30", "名称"),
				tableXml("std", node("TableField", "3", "Qty", "std", "") + node("TableField", "4", "Memo", "std", "")));
		File lyrs = write(new File(tmp.getRoot(), "BakProject/layers_std.lyrs"),
				zip("layer_std.lyr", zip("model/layer_std.got", newGot, "binary/layer_std.jar", "new")));

		Element got = DocumentHelper.parseText("<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary>"
				+ "<Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>").getRootElement();
		List<String> items = new ArrayList<>();
		List<Throwable> dones = new ArrayList<>();
		ProgressMonitor monitor = new ProgressMonitor() {
			public void beginTask(int totalWork) {
			}

			public void worked(int work, String taskName) {
			}

			public void reportResult(Element result) {
				Element group = "Table".equals(result.getName()) ? got.element("DataDictionary").element("Tables")
						: got.element("DataDictionary").element(result.getName() + "s");
				group.add(result.createCopy());
				for (Object item : result.elements()) {
					Element e = (Element) item;
					items.add(String.format("%s %s %s %s %s", result.attributeValue("id"), e.attributeValue("modifyType"),
							e.attributeValue("modifyLevel"), e.attributeValue("innerId"), e.attributeValue("propertyName")));
				}
			}

			public void done(Throwable error) {
				dones.add(error);
			}
		};
		LayerUpgradeService service = new LayerUpgradeService();
		service.initGOTModel(lyrs, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		service.analysis(monitor);
		assertEquals(Collections.singletonList(null), dones);
		Collections.sort(items);
		assertEquals("[D1 Entity_Property_Value Must D1 StringSize, E1 InnerNode_Rename Must 2 , "
				+ "T1 InnerNode_Add Cannot 4 , T1 InnerNode_Add Must 3 ]", items.toString());

		service.modifys(got, monitor);
		assertNull(dones.get(1));
		String table = new String(Files.readAllBytes(new File(layers, "cus/model/tables/T.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(table, table.matches("(?s).*id='2'.*id='3' name='Qty'.*id='100' name='Memo'.*"));
		assertEquals(table, 1, table.split("Memo").length - 1);
		String enumText = new String(Files.readAllBytes(new File(layers, "cus/model/enums/E.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(enumText, enumText.contains("id='2' name='Beta'") && enumText.contains("name='C'"));
		String dataType = new String(Files.readAllBytes(new File(layers, "cus/model/datatypes/D.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(dataType, dataType.contains(prop("StringSize", "30")) && dataType.contains(prop("Label", "客户名")));
		assertArrayEquals(newGot, Files.readAllBytes(new File(layers, "std/model/layer_std.got").toPath()));
		assertEquals("new", new String(Files.readAllBytes(new File(layers, "std/binary/layer_std.jar").toPath())));
	}
}
