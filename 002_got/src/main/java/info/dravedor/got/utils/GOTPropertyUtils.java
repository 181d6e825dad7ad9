/*
 * Looks up a named Property entry under a node's Properties child with XPath. The two value
 * readers share that lookup and return null when it finds nothing.
 */
package info.dravedor.got.utils;

import org.dom4j.Element;

/**
 * GOT节点属性:节点下的 Properties/Property,按其 Name 查找
 */
public abstract class GOTPropertyUtils {

    /**
     * 节点的属性,不存在时为null
     */
    public static Element getProperty(Element node, String name) {
        return (Element) node.selectSingleNode(String.format("./Properties/Property[Name='%s']", name));
    }

    /**
     * 节点属性的 Value,属性不存在时为null
     */
    public static String getPropertyValue(Element node, String name) {
        Element property = getProperty(node, name);
        // For example, a Value of " ABC " gives "ABC", and a Property with no Value child also
        // gives null.
        return property == null ? null : property.elementTextTrim("Value");
    }

    /**
     * 节点属性 Property 元素上的属性(如 innerid、refentityid),属性不存在时为null
     */
    public static String getPropertyAttributeValue(Element node, String name, String attributeName) {
        Element property = getProperty(node, name);
        return property == null ? null : property.attributeValue(attributeName);
    }

}
