package dravedor.gdt.util;

import dravedor.gdt.layer.upgrade.node.GOTNode;

/**
 * GOT实体XML工具
 */
public class GOTUtils {

	/**
	 * 生成表单数据源字段节点的XML
	 * @param name 字段名称
	 * @param id 表单内部节点ID
	 * @param layerName 创建层
	 * @param type 数据类型
	 * @param tableId 引用的表ID
	 * @param tableFieldId 引用的表字段ID
	 * @param fieldName 引用的表字段名称（Field属性值）
	 */
	public static String createFormDataSourceField(String name, String id, String layerName, String type,
			String tableId, String tableFieldId, String fieldName) {
		return String.format("<FormDataSourceField %s=\"%s\" %s=\"%s\" type=\"%s\" %s=\"%s\" %s=\"%s\">"
				+ "<Properties><Property refentityid=\"%s\" refinnerid=\"%s\"><Name>Field</Name><Value>%s</Value></Property></Properties>"
				+ "</FormDataSourceField>",
				GOTNode.ATTRIBUTE_ID, id, GOTNode.ATTRIBUTE_NAME, VTDUtils.escapeChar(name), type,
				GOTNode.ATTRIBUTE_CREATEDLAYER, layerName, GOTNode.ATTRIBUTE_MODIFIEDLAYER, layerName,
				tableId, tableFieldId, VTDUtils.escapeChar(fieldName));
	}
}
