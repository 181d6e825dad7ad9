/*
 * Reads table, field and index definitions out of a data-dictionary XML model into Table,
 * TableField and TableIndex objects, and answers whether a table, column, array item or index is
 * defined there. Subclasses supply the element lookups (getTableElement, getTableElements,
 * getDataTypeElement, getDataTypeElementById); everything here is XPath over the elements they
 * return. parseTable drives parseField and parseIndex for each child element, and readerTables
 * parses every table through a fork/join task that splits the element list in halves. Field
 * lengths and scales come either from the field's own properties or from a referenced data type,
 * looked up by name first and then by refentityid.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class AbstractDatadictionary implements Datadictionary {

    protected static Logger log = Logger.getLogger(AbstractDatadictionary.class);

    @Override
    public final boolean exitTable(String tableName) {
        // A table exists exactly when the subclass lookup returns a non-null element.
        if (this.getTableElement(tableName) != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean exitColumn(TableField column) {
        // A Component column exists only when every one of its array items exists; a component
        // with no items counts as existing.
        if (column.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = column.getArrayItems();
            for (ArrayItem arrayItem : arrayItems) {
                if (!this.exitColumn(arrayItem)) {
                    return false;
                }
            }
            return true;
        } else if (this.exitTable(column.getTableName())) {
            Element tableElement = this.getTableElement(column.getTableName());
            // Columns are matched by the name attribute under TableFields, not by id.
            Element tableField = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", column.getFieldName()));
            if (tableField != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean exitColumn(ArrayItem arrayItem) {
        String tableName = arrayItem.getTableField().getTableName();
        if (this.exitTable(tableName)) {
            Element tableElement = this.getTableElement(tableName);
            Element tableField = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", arrayItem.getTableField().getFieldName()));
            // The item can exist only when the dictionary stores this column as a Component; a
            // same-named field of another type yields false.
            if (tableField != null && "Component".equals(tableField.attributeValue("type"))) {
                // The data type is resolved by the Extends name first, then by the refentityid
                // attribute of that property; the item is then matched by name inside the type's
                // DataTypeArray.
                Element dataType = this.getDataTypeElement(GOTPropertyUtils.getPropertyValue(tableField, "Extends"));
                if (dataType == null) {
                    dataType = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(tableField, "Extends", "refentityid"));
                }
                Element arrayItemElement = (Element) dataType.selectSingleNode(String.format("./DataTypeArray/DataTypeArrayItem[@name='%s']", arrayItem.getItemName()));
                if (arrayItemElement != null) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean exitIndex(TableIndex index) {
        String tableName = index.getTableName();
        String indexName = index.getIndexName();
        if (this.exitTable(tableName)) {
            Element tableElement = this.getTableElement(tableName);
            Element indexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", indexName));
            if (indexElement != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Parses a slice of table elements: lists shorter than 50 are parsed directly, larger ones are
     * split at size/2 and both halves forked. For example, 120 elements split into 60 and 60, and
     * each of those into 30 and 30, which are parsed directly.
     */
    private class ReadTableTask extends RecursiveTask<List<Table>> {

        private List<Element> elements = new ArrayList<>();

        ReadTableTask(List<Element> elements) {
            // Elements are copied into the task's own list, so the subList views handed over by
            // the parent are not kept by the child.
            this.elements.addAll(elements);
        }

        @Override
        protected List<Table> compute() {
            if (this.elements.size() < 50) {
                List<Table> tables = new ArrayList<>();
                for (Element element : this.elements) {
                    tables.add(AbstractDatadictionary.this.parseTable(element));
                }
                return tables;
            } else {
                ReadTableTask leftTask = new ReadTableTask(this.elements.subList(0, this.elements.size() / 2));
                leftTask.fork();
                ReadTableTask rightTask = new ReadTableTask(this.elements.subList(this.elements.size() / 2, this.elements.size()));
                rightTask.fork();
                // Joining left before right keeps the results in the same order as the input
                // elements; the left result is a fresh ArrayList, so appending to it is allowed.
                List<Table> tables = leftTask.join();
                tables.addAll(rightTask.join());
                return tables;
            }
        }

    }

    @Override
    public final Collection<Table> readerTables() {
        long times = System.currentTimeMillis();
        // The elements are copied into a new list so the task can split them by index whatever
        // collection type the subclass returns.
        Collection<Element> elements = this.getTableElements();
        List<Table> tables = ExecutorServiceUtils.invoke(new ReadTableTask(new ArrayList<>(elements)));
        log.debug(String.format("reader datadictionary tables %s ms", System.currentTimeMillis() - times));
        return tables;
    }

    @Override
    public final Table readerTable(final String tableName) {
        Table table = null;
        // Returns null when the table is not defined.
        if (this.exitTable(tableName)) {
            Element tableElement = this.getTableElement(tableName);
            table = this.parseTable(tableElement);
        }
        return table;
    }

    @Override
    public final TableField readerColumn(String tableName, String tableFieldName) {
        log.debug(String.format("Reader Column:%s %s", tableName, tableFieldName));
        TableField tableField = null;
        // Unlike readerTable, this skips exitTable, so the table is expected to exist; a missing
        // field yields null.
        Element tableElement = this.getTableElement(tableName);
        Element tableFieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", tableFieldName));
        if (tableFieldElement != null) {
            tableField = this.parseField(tableFieldElement);
        }
        return tableField;
    }

    @Override
    public final TableIndex readerIndex(String tableName, String indexName) {
        log.debug(String.format("Reader Index:%s %s", tableName, indexName));
        TableIndex tableIndex = null;
        Element tableElement = this.getTableElement(tableName);
        // The index is matched by name; null is returned when the table has no such index.
        Element indexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", indexName));
        if (indexElement != null) {
            tableIndex = this.parseIndex(indexElement);
        }
        return tableIndex;
    }

    @Override
    public Table parseTable(Element tableElement) {
        Table table = new Table();
        table.setTableId(tableElement.attributeValue("id"));
        String tableName = tableElement.attributeValue("name");
        table.setTableName(tableName);
        // 解析字段
        List<Element> tableFieldElements = tableElement.selectNodes("./TableFields/TableField");
        for (Element tableFieldElement : tableFieldElements) {
            try {
                table.addTableField(this.parseField(tableFieldElement));
            } catch (Exception e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("解析%s表%s字段错误", table.getGOTTableName(),
                        tableFieldElement.attributeValue("name")), e);
            }
        }
        // 解析索引
        List<Element> tableIndexElements = tableElement.selectNodes("./TableIndexes/TableIndex");
        for (Element tableIndexElement : tableIndexElements) {
            try {
                table.addTableIndex(this.parseIndex(tableIndexElement));
            } catch (Exception e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("解析%s表%s索引错误", table.getGOTTableName(),
                        tableIndexElement.attributeValue("name")), e);
            }
        }
        return table;
    }

    @Override
    public TableField parseField(Element tableFieldElement) {
        // The owning table is the grandparent, because TableField sits under TableFields, which
        // sits under the table element.
        Element tableElement = tableFieldElement.getParent().getParent();
        TableField tableField = new TableField();
        tableField.setTableId(tableElement.attributeValue("id"));
        String tableName = tableElement.attributeValue("name");
        tableField.setTableName(tableName);
        tableField.setFieldId(tableFieldElement.attributeValue("id"));
        tableField.setFieldName(tableFieldElement.attributeValue("name"));
        // 字段类型
        tableField.setDataType(GOTDataType.valueOf(tableFieldElement.attributeValue("type")));
        // 解析是否可以为空
        if (tableField.getDataType() == GOTDataType.Date || tableField.getDataType() == GOTDataType.Time || tableField.getDataType() == GOTDataType.DateTime) {
            String notNull = GOTPropertyUtils.getPropertyValue(tableFieldElement, "NotNull");
            tableField.setAllowNull("false".equals(notNull));
        } else {
            tableField.setAllowNull(false);
        }
        // 解析默认值
        tableField.setDefaultValue(tableField.getDataType().getDefalutValue());
        // 解析Component
        if (tableField.getDataType() == GOTDataType.Component) {
            // Each array item's type, default, string length or decimal scale comes from the data
            // type named by its RefDataType property, and each item becomes an ArrayItem bound to
            // this field.
            Element dataType = this.getDataTypeElement(GOTPropertyUtils.getPropertyValue(tableFieldElement, "Extends"));
            if (dataType == null) {
                dataType = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(tableFieldElement, "Extends", "refentityid"));
            }
            List<Element> arrayItemElements = dataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
            for (Element arrayItemElement : arrayItemElements) {
                ArrayItem arrayItem = tableField.new ArrayItem();
                arrayItem.setItemId(arrayItemElement.attributeValue("id"));
                arrayItem.setItemName(arrayItemElement.attributeValue("name"));
                Element refDataType = this.getDataTypeElement(GOTPropertyUtils.getPropertyValue(arrayItemElement, "RefDataType"));
                arrayItem.setDataType(GOTDataType.valueOf(refDataType.attributeValue("type")));
                //默认值
                arrayItem.setDefaultValue(arrayItem.getDataType().getDefalutValue());
                if (arrayItem.getDataType() == GOTDataType.String) {
                    // StringSize must parse as an integer; a missing or non-numeric value makes
                    // parseInt throw, which parseTable reports against this field.
                    arrayItem.setMax_length(
                            Integer.parseInt(GOTPropertyUtils.getPropertyValue(refDataType, "StringSize")));
                } else if (arrayItem.getDataType() == GOTDataType.Decimal) {
                    arrayItem.setScale(
                            Integer.parseInt(GOTPropertyUtils.getPropertyValue(refDataType, "NumOfDecimals")));
                }
                tableField.addArrayItem(arrayItem);
            }
        } else if (tableField.getDataType() == GOTDataType.String) {
            // With an Extends reference the length comes from the referenced data type (found by
            // name, then by refentityid); without one it comes from the field's own StringSize.
            String extendAttribute = GOTPropertyUtils.getPropertyValue(tableFieldElement, "Extends");
            if (StringUtils.isNotBlank(extendAttribute)) {
                Element refDataType = this.getDataTypeElement(extendAttribute);
                if (refDataType == null) {
                    refDataType = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(tableFieldElement, "Extends", "refentityid"));
                }
                tableField.setMax_length(Integer.parseInt(GOTPropertyUtils.getPropertyValue(refDataType, "StringSize")));
            } else {
                tableField.setMax_length(Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "StringSize")));
            }
        } else if (tableField.getDataType() == GOTDataType.Decimal) {
            // Resolved the same way as strings, but NumOfDecimals is read as the scale.
            String extendAttribute = GOTPropertyUtils.getPropertyValue(tableFieldElement, "Extends");
            if (StringUtils.isNotBlank(extendAttribute)) {
                Element refDataType = this.getDataTypeElement(extendAttribute);
                if (refDataType == null) {
                    refDataType = this.getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(tableFieldElement, "Extends", "refentityid"));
                }
                tableField.setScale(Integer.parseInt(GOTPropertyUtils.getPropertyValue(refDataType, "NumOfDecimals")));
            } else {
                tableField.setScale(Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "NumOfDecimals")));
            }
        }

        //RecIdx 索引中的字段设为自增
        Element recidx = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", "RecIdx"));
        List<Element> indexItems = recidx.selectNodes("./TableIndexItem");
        for (Element indexItem : indexItems) {
            if (tableField.getFieldId().equals(GOTPropertyUtils.getProperty(indexItem, "Field").attributeValue("innerid"))) {
                tableField.setAutoIncrement(true);
                break;
            }
        }
        return tableField;
    }

    @Override
    public TableIndex parseIndex(Element tableIndexElement) {
        Element tableElement = tableIndexElement.getParent().getParent();
        TableIndex tableIndex = new TableIndex();
        tableIndex.setTableId(tableElement.attributeValue("id"));
        String tableName = tableElement.attributeValue("name");
        tableIndex.setTableName(tableName);
        tableIndex.setIndexId(tableIndexElement.attributeValue("id"));
        tableIndex.setIndexName(tableIndexElement.attributeValue("name"));
        // Unique is true only for the text "true", ignoring case; a missing property means false.
        tableIndex.setUnique(Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(tableIndexElement, "Unique")));
        //是否主键索引
        if ("RecIdx".equals(tableIndex.getIndexName())) {
            tableIndex.setPrimarykey(true);
        } else {
            tableIndex.setPrimarykey(false);
        }
        //索引字段
        List<Element> indexItems = tableIndexElement.selectNodes("./TableIndexItem");
        for (Element indexItem : indexItems) {
            // Index items refer to fields by id through the Field property's innerid; an
            // unresolved reference is logged and skipped, so the index can end up with fewer
            // fields than items.
            Element tableFieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", GOTPropertyUtils.getProperty(indexItem, "Field").attributeValue("innerid")));
            if (tableFieldElement == null) {
                log.error(String.format("表【%s】索引项【%s %s】关联字段不存在", tableElement.attributeValue("name"), tableIndexElement.attributeValue("name"), indexItem.attributeValue("name")));
                continue;
            }
            String fieldName = tableFieldElement.attributeValue("name");
            String arrayItem = GOTPropertyUtils.getPropertyValue(indexItem, "ArrayItem");
            // An item on a component array item gets the column name field_item, e.g. field Amount
            // with item Cur gives Amount_Cur, and the item name is recorded against that column.
            if (StringUtils.isNotBlank(arrayItem)) {
                String indexField = String.format("%s_%s", fieldName, arrayItem);
                tableIndex.addIndexField(indexField);
                tableIndex.setArrayItem(indexField, arrayItem);
            } else {
                tableIndex.addIndexField(fieldName);
            }
        }
        return tableIndex;
    }

}
