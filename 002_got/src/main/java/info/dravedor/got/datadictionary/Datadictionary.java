package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;

import java.util.Collection;

import org.dom4j.Element;

/**
 * GOT数据字典:读取表、字段、索引,检查其是否存在
 */
public interface Datadictionary {

    /** 表是否存在 */
    boolean exitTable(String tableName);

    /** 字段是否存在(Component字段检查其每个数组项) */
    boolean exitColumn(TableField column);

    /** Component字段的数组项是否存在 */
    boolean exitColumn(ArrayItem arrayItem);

    /** 索引是否存在 */
    boolean exitIndex(TableIndex index);

    /** 读取所有表 */
    Collection<Table> readerTables();

    /** 读取表,不存在时为null */
    Table readerTable(String tableName);

    /** 读取表字段,不存在时为null */
    TableField readerColumn(String tableName, String tableFieldName);

    /** 读取表索引,不存在时为null */
    TableIndex readerIndex(String tableName, String indexName);

    /** 解析表实体 */
    Table parseTable(Element tableElement);

    /** 解析TableField节点 */
    TableField parseField(Element tableFieldElement);

    /** 解析TableIndex节点 */
    TableIndex parseIndex(Element tableIndexElement);

    /** 表实体的根节点,不存在时为null */
    Element getTableElement(String tableName);

    /** 所有表实体的根节点 */
    Collection<Element> getTableElements();

    /** 按名称取DataType实体的根节点,不存在时为null */
    Element getDataTypeElement(String dataTypeName);

    /** 按id取DataType实体的根节点,不存在时为null */
    Element getDataTypeElementById(String dataTypeId);

    /** 按名称取Enum实体的根节点,不存在时为null */
    Element getEnumElement(String enumName);

}
