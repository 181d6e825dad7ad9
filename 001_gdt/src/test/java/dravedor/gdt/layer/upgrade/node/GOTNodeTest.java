package dravedor.gdt.layer.upgrade.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.util.VTDUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GOTNodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GOTEntity form() throws Exception {
		File file = tmp.newFile("F.xml");
		Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?><Form id='F1' name='F' createdLayer='std' modifiedLayer='cus' nextInnerId='9'>"
				+ "<Properties><Property refentityid='T1' refinnerid='2'><Name>Table</Name><Value>T</Value></Property></Properties>"
				+ "<FormDesign name='Design'><FormItem id='1' name='Grid' createdLayer='cus'><Properties><Property><Name>Rows</Name><Value>5</Value></Property></Properties>"
				+ "<FormItem id='2' name='Col'/><Group><FormItem id='3' name='Col2'/></Group></FormItem>"
				+ "<FormItem id='4' name='Btn'/></FormDesign></Form>").getBytes(StandardCharsets.UTF_8));
		return new GOTEntity(VTDUtils.parseXML(file.toPath()));
	}

	private static List<String> ids(List<GOTNode> nodes) {
		List<String> ids = new ArrayList<>();
		for (GOTNode node : nodes) {
			ids.add(node.getId());
		}
		return ids;
	}

	/** 节点：带 id 的元素；XPath 按 id（无 id 按 name）定位；同级节点跳过 Properties 与无 id 的元素；层随父节点 */
	@Test
	public void navigatesNodesOfEntity() throws Exception {
		GOTEntity form = form();
		assertEquals(EntityType.Form, form.getEntityType());
		assertTrue(form.isEntityNode());
		assertNull(form.getParent());
		GOTNode col2 = form.getChildNode("3");
		String xpath = "/Form[@id='F1']/FormDesign[@name='Design']/FormItem[@id='1']/Group/FormItem[@id='3']";
		assertEquals(xpath, col2.getEntityXPath());
		assertEquals("Col2", form.selectSingleNode(xpath).getName());
		assertEquals("Group", col2.getParent().getNodeType());
		assertFalse(col2.isEntityNode());
		assertEquals("cus", col2.getCreatedLayer());
		assertEquals("cus", col2.getModifiedLayer());
		assertEquals("std", form.selectSingleNode("FormDesign").getCreatedLayer());
		GOTNode col = form.getChildNode("2");
		assertNull(col.getPrevSiblingNode());
		assertNull(col.getNextSiblingNode());
		assertEquals("1", form.getChildNode("4").getPrevSiblingNode().getId());
		assertNull(form.getChildNode("x'y"));

		GOTNode design = form.selectSingleNode("FormDesign");
		assertEquals("[1, 4, 2, 3]", ids(design.getChildNodeBFS(true)).toString());
		assertEquals("[1, 4]", ids(design.getChildNodeBFS(false)).toString());
		assertEquals("[1, 2, 3, 4]", ids(form.selectNodes("//FormItem")).toString());

		GOTNode grid = form.getChildNode("1");
		assertEquals("5", grid.getProperty("Rows").getValue());
		assertTrue(grid.hasProperty("Rows") && !grid.hasProperty("Table"));
		String content = grid.getNodeContent();
		assertTrue(content, content.contains("name='Grid'") && content.contains("<Group></Group>") && !content.contains("Col"));
		assertTrue(grid.dumpFragment().contains("name='Col2'"));

		List<GOTProperty> refs = form.selectPropertys(".//Property[@refentityid='T1']");
		assertEquals(1, refs.size());
		assertTrue(refs.get(0).getGOTNode().isEntityNode());
		assertEquals("Table T 2", refs.get(0).getName() + " " + refs.get(0).getValue() + " " + refs.get(0).getRefInnerId());
	}

	/** 修改先记入 XMLModifier，applyModifier 后重新解析生效；属性值转义，值为空时删除属性 */
	@Test
	public void editsApplyOnReparse() throws Exception {
		GOTEntity form = form();
		form.setAttributeValue("nextInnerId", "10");
		GOTNode grid = form.getChildNode("1");
		grid.setName("A&B");
		grid.setAttributeValue("createdLayer", "");
		GOTNode btn = form.getChildNode("4");
		btn.setAttributeValue("modifiedLayer", "cus");
		btn.insertAfterHead("<FormItem id='5' name='X'/>");
		btn.insertBeforeElement("<FormItem id='7' name='Before'/>");
		form.getChildNode("2").remove();
		form.selectSingleNode("FormDesign").insertBeforeTail("<FormItem id='6' name='Tail'/>");
		form.getProperty("Table").setValue("U<V");
		assertFalse(form.hasModify());
		assertEquals("Grid", form.getChildNode("1").getName());

		form.applyModifier();
		assertTrue(form.hasModify());
		assertEquals("10", form.getAttributeValue("nextInnerId"));
		assertEquals("A&B", form.getChildNode("1").getName());
		assertTrue(form.dumpFragment().contains("A&amp;B") && form.dumpFragment().contains("U&lt;V"));
		assertEquals("std", form.getChildNode("1").getCreatedLayer());
		assertEquals("cus", form.getChildNode("4").getModifiedLayer());
		assertNull(form.getChildNode("2"));
		assertEquals("4", form.getChildNode("5").getParent().getId());
		assertEquals("U<V", form.getProperty("Table").getValue());
		assertEquals("[1, 7, 4, 6, 5, 3]", ids(form.selectSingleNode("FormDesign").getChildNodeBFS(true)).toString());
	}
}
