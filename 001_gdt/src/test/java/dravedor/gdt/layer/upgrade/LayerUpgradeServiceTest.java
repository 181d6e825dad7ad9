/*
 * Tests how LayerUpgradeService merges a newly packaged std layer into an installation where sys
 * and cus are in source form and std is packed. Helpers build entity XML as text and nest zips in
 * memory. A .got is a zip of layer.xml plus entity files. The .lyrs package is a zip holding
 * layer_std.lyr, itself a zip of model/layer_std.got and binary/layer_std.jar. upgrade() runs
 * analysis, collects every reported result, then runs modifys with all of them and returns the
 * sorted item list. Each test sets dravedor.dir to the temp root, checks the items, then checks
 * the rewritten cus files and replaced std files.
 */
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

	/**
	 * Arguments alternate entry name and content; byte[] content is written as is, anything else
	 * is cast to String and UTF-8 encoded. An odd argument count runs past the array on the last
	 * name. The archive is read only after try-with-resources closes the stream, which writes the
	 * zip's central directory. zip("a", "x") gives one entry "a" holding "x".
	 */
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
		// Parent folders are created first, so deep layer paths need no setup; Files.write
		// replaces any existing content.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static String layerXml(String name, String version, String lower) {
		return String.format("<layer><name>%s</name><version>%s</version><lowerLayer>%s</lowerLayer></layer>", name, version, lower);
	}

	static String prop(String name, String value) {
		return String.format("<Property><Name>%s</Name><Value>%s</Value></Property>", name, value);
	}

	static String node(String type, String id, String name, String layer, String inner) {
		// Attributes use single quotes and inner is inserted as raw XML, so it must already be
		// well formed.
		return String.format("<%s id='%s' name='%s' createdLayer='%s'>%s</%s>", type, id, name, layer, inner, type);
	}

	static String enumXml(String layer, String nameOf2, String more) {
		// Enum E1 always has items 1 (A) and 2 (nameOf2), both created in std. more is appended
		// after item 2; the cus version uses it to add item C (id 100).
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
		// layer.xml declares std on top of sys; the entity files sit in enums/, datatypes/ and
		// tables/.
		return zip("layer.xml", layerXml("std", version, "sys"), "enums/E.xml", enumXml, "datatypes/D.xml", dataTypeXml,
				"tables/T.xml", tableXml);
	}

	/** 分析升级包（分析须无错），记下修改项，再合入选中的修改项（须无错）；返回排序的修改项 */
	static List<String> upgrade(File lyrs) throws Exception {
		// Empty group skeleton that reportResult fills. Every reported result is copied in, so
		// modifys receives every analysed item for merging.
		Element got = DocumentHelper.parseText("<GOT><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary>"
				+ "<Menus/><MenuItems/><Forms/><Reports/><Classes/></GOT>").getRootElement();
		List<String> items = new ArrayList<>();
		// One entry per done() call: after analysis it must be exactly [null], and after modifys
		// the second entry must be null.
		List<Throwable> dones = new ArrayList<>();
		ProgressMonitor monitor = new ProgressMonitor() {
			public void beginTask(int totalWork) {
			}

			public void worked(int work, String taskName) {
			}

			public void reportResult(Element result) {
				// The group is the element name plus "s", e.g. Enum gives Enums and DataType gives
				// DataTypes.
				Element group = "Table".equals(result.getName()) ? got.element("DataDictionary").element("Tables")
						: got.element("DataDictionary").element(result.getName() + "s");
				// A copy is added because dom4j refuses to add an element that already has a
				// parent.
				group.add(result.createCopy());
				for (Object item : result.elements()) {
					Element e = (Element) item;
					// Each child of a result is one item: entity id, modifyType, modifyLevel,
					// innerId, propertyName. An absent attribute would print as "null".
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
		// Fails if analysis reported an error, or reported done zero times or more than once,
		// before merging starts.
		assertEquals(Collections.singletonList(null), dones);
		// Sorted so the assertions do not depend on the order results are reported.
		Collections.sort(items);

		service.modifys(got, monitor);
		// Throws IndexOutOfBoundsException if modifys never called done.
		assertNull(dones.get(1));
		return items;
	}

	@Test
	public void upgradeMergesPackageChangesIntoSourceLayer() throws Exception {
		// The service locates the installation through dravedor.dir, so it must point at the temp
		// root where layers is built.
		System.setProperty("dravedor.dir", tmp.getRoot().getAbsolutePath());
		File layers = new File(tmp.getRoot(), "Project/Server/DravedorERP/WEB-INF/layers");
		write(new File(layers, "sys/layer.xml"), layerXml("sys", "1.0", "Dravedor_ERP_No_More_Layer"));
		// Old std is packed: its model is a single .got file and its jar holds "old".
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

		List<String> items = upgrade(lyrs);
		// StringSize changed 20 to 30 and item 2 was renamed, both Must. Field 4 is Cannot because
		// cus already has a field named Memo, while Qty (3) is Must. Label gives no item, since
		// std's Label is unchanged even though cus changed it.
		assertEquals("[D1 Entity_Property_Value Must D1 StringSize, E1 InnerNode_Rename Must 2 , "
				+ "T1 InnerNode_Add Cannot 4 , T1 InnerNode_Add Must 3 ]", items.toString());
		String table = read(new File(layers, "cus/model/tables/T.xml"));
		// Qty is placed after Name, its preceding std sibling, and before the cus field Memo.
		assertTrue(table, table.matches("(?s).*id='2'.*id='3' name='Qty'.*id='100' name='Memo'.*"));
		// Counts occurrences of Memo: one means std's Memo was not added. Splitting "a Memo b"
		// gives two parts, so one occurrence. The text ends in </Table>, so no trailing empty part
		// is dropped.
		assertEquals(table, 1, table.split("Memo").length - 1);
		String enumText = read(new File(layers, "cus/model/enums/E.xml"));
		assertTrue(enumText, enumText.contains("id='2' name='Beta'") && enumText.contains("name='C'"));
		String dataType = read(new File(layers, "cus/model/datatypes/D.xml"));
		// The package's StringSize is merged, while the Label set in cus is kept.
		assertTrue(dataType, dataType.contains(prop("StringSize", "30")) && dataType.contains(prop("Label", "客户名")));
		// After the merge the packed std layer is replaced by the package's own .got and jar.
		assertArrayEquals(newGot, Files.readAllBytes(new File(layers, "std/model/layer_std.got").toPath()));
		assertEquals("new", new String(Files.readAllBytes(new File(layers, "std/binary/layer_std.jar").toPath())));
	}

	static String field(String id, String name, String type, String layer) {
		return String.format("<TableField id='%s' name='%s' type='%s' createdLayer='%s'/>", id, name, type, layer);
	}

	static String indexItem(String id, String name, String fieldId, String layer) {
		return String.format("<TableIndexItem id='%s' name='%s' createdLayer='%s'><Properties><Property innerid='%s'>"
				+ "<Name>Field</Name><Value>%s</Value></Property></Properties></TableIndexItem>", id, name, layer, fieldId, name);
	}

	static String table(String id, String layer, String fields, String indexItems) {
		return String.format("<Table id='%s' name='%s' createdLayer='std' modifiedLayer='%s'><TableFields>%s</TableFields>"
				+ "<TableIndexes><TableIndex id='20' name='NameIdx' createdLayer='std'>%s</TableIndex></TableIndexes></Table>",
				id, id, layer, fields, indexItems);
	}

	/**
	 * 新增表字段按前后的同层字段定位，也加入 cus 层表单引用该表的数据源字段（表单中没有组件字段 CompA、CompB 的字段）；
	 * 前面只有未合入的新节点时加在父节点下；索引项调整顺序后仍在索引内
	 */
	@Test
	public void upgradePlacesNewNodesBesideTheirSiblings() throws Exception {
		System.setProperty("dravedor.dir", tmp.getRoot().getAbsolutePath());
		File layers = new File(tmp.getRoot(), "Project/Server/DravedorERP/WEB-INF/layers");
		write(new File(layers, "sys/layer.xml"), layerXml("sys", "1.0", "Dravedor_ERP_No_More_Layer"));
		// CompA and CompB are Component fields on both sides of Name; index item 21 refers to
		// field 2 and 22 to field 6.
		String fields = field("6", "CompA", "Component", "std") + field("2", "Name", "String", "std") + field("7", "CompB", "Component", "std");
		String items = indexItem("21", "Name", "2", "std") + indexItem("22", "CompA", "6", "std");
		write(new File(layers, "std/model/layer_std.got"), zip("layer.xml", layerXml("std", "1.0", "sys"),
				"tables/T1.xml", table("T1", "std", fields, items), "tables/T2.xml", table("T2", "std", field("2", "Name", "String", "std"), "")));
		// cus 层：索引加项 Dup，T2 加字段 Memo，表单 F 的数据源引用 T1 的 Name
		write(new File(layers, "cus/layer.xml"), layerXml("cus", "1.0", "std"));
		// The cus index adds item Dup (110), which new std's Dup (24) will clash with by name.
		write(new File(layers, "cus/model/tables/T1.xml"), table("T1", "cus", fields, items + indexItem("110", "Dup", "2", "cus")));
		write(new File(layers, "cus/model/tables/T2.xml"), table("T2", "cus", field("2", "Name", "String", "std") + field("100", "Memo", "String", "cus"), ""));
		// Form F's data source on T1 has field X (no table reference) and field Name, which
		// references field 2 of T1.
		write(new File(layers, "cus/model/forms/F.xml"), "<Form id='F1' name='F' nextInnerId='50' createdLayer='cus' modifiedLayer='cus'>"
				+ "<FormDataSources><FormDataSource id='10' name='T1' createdLayer='cus'><Properties><Property refentityid='T1'>"
				+ "<Name>Table</Name><Value>T1</Value></Property></Properties><FormDataSourceFields>"
				+ "<FormDataSourceField id='11' name='X' createdLayer='cus'/><FormDataSourceField id='12' name='Name' createdLayer='cus'>"
				+ "<Properties><Property refentityid='T1' refinnerid='2'><Name>Field</Name><Value>Name</Value></Property></Properties>"
				+ "</FormDataSourceField></FormDataSourceFields></FormDataSource></FormDataSources></Form>");
		// 新版 std：T1 首尾加字段 First、Last，索引项 CompA 移到最前，新增与 cus 重名的 Dup（无法升级）和 Last；T2 在 Name 前加 Memo（重名）、Extra
		String newFields = field("5", "First", "String", "std") + fields + field("8", "Last", "String", "std");
		String newItems = indexItem("22", "CompA", "6", "std") + indexItem("24", "Dup", "2", "std") + indexItem("21", "Name", "2", "std")
				+ indexItem("25", "Last", "8", "std");
		byte[] newGot = zip("layer.xml", layerXml("std", "2.0", "sys"), "tables/T1.xml", table("T1", "std", newFields, newItems),
				"tables/T2.xml", table("T2", "std", field("4", "Memo", "String", "std") + field("8", "Extra", "String", "std") + field("2", "Name", "String", "std"), ""));
		File lyrs = write(new File(tmp.getRoot(), "BakProject/layers_std.lyrs"),
				zip("layer_std.lyr", zip("model/layer_std.got", newGot, "binary/layer_std.jar", "new")));

		// 24 and T2's 4 are Cannot because cus already has Dup and Memo; the move of CompA to the
		// front gives Order items for 21 and 22. First (5), Last (8), index item Last (25) and
		// Extra (8) are Must.
		assertEquals("[T1 InnerNode_Add Cannot 24 , T1 InnerNode_Add Must 25 , T1 InnerNode_Add Must 5 , T1 InnerNode_Add Must 8 , "
				+ "T1 InnerNode_Order Must 21 , T1 InnerNode_Order Must 22 , T2 InnerNode_Add Cannot 4 , T2 InnerNode_Add Must 8 ]",
				upgrade(lyrs).toString());
		String t1 = read(new File(layers, "cus/model/tables/T1.xml"));
		// First is placed before CompA and Last after CompB, each beside its std neighbour, and
		// the index items still follow the fields.
		assertTrue(t1, t1.matches("(?s).*name='First'.*name='CompA'.*name='Name'.*name='CompB'.*name='Last'.*<TableIndexItem.*"));
		// Four items: 21, 22, the cus item Dup (110) and new Last (25); std's Dup (24) was not
		// merged.
		assertEquals(t1, 4, DocumentHelper.parseText(t1).getRootElement().selectNodes("TableIndexes/TableIndex/TableIndexItem").size());
		String t2 = read(new File(layers, "cus/model/tables/T2.xml"));
		// Extra's only preceding std sibling is Memo (4), which was not merged, so Extra goes
		// directly under TableFields, ahead of Name; cus Memo stays last.
		assertTrue(t2, t2.matches("(?s).*name='Extra'.*name='Name'.*name='Memo'.*"));
		String form = read(new File(layers, "cus/model/forms/F.xml"));
		// Double quotes show First and Last were added by the service rather than written by the
		// test. The regex also requires X first, First before Name and Last after it.
		assertTrue(form, form.matches("(?s).*name='X'.*name=\"First\".*name='Name'.*name=\"Last\".*"));
	}
}
