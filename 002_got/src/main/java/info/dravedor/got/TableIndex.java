/*
 * Describes one table index as a mutable object: its table, id, name, unique and primary-key
 * flags, the ordered list of index fields, and a map from each index field to a Component array
 * item.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据字典中的表索引
 */
public class TableIndex {

    private String tableId;
    private String tableName;
    private String indexId;
    private String indexName;
    private boolean unique;
    private boolean primarykey;
    /**
     * Keeps the order of addIndexField calls, and duplicates are kept.
     */
    private List<String> indexFields = new ArrayList<>();
    /** 索引字段(字段名_数组项名)对应的Component数组项名 */
    private Map<String, String> arrayItems = new HashMap<>();

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getIndexName() {
        return this.indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isUnique() {
        return this.unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimarykey() {
        return this.primarykey;
    }

    public void setPrimarykey(boolean primarykey) {
        this.primarykey = primarykey;
    }

    public List<String> getIndexFields() {
        return this.indexFields;
    }

    public void addIndexField(String indexField) {
        this.indexFields.add(indexField);
    }

    /**
     * Returns null for a field that has no mapped array item.
     */
    public String getArrayItem(String indexField) {
        return this.arrayItems.get(indexField);
    }

    public void setArrayItem(String indexField, String arrayItem) {
        // Setting the same index field again replaces the item stored earlier.
        this.arrayItems.put(indexField, arrayItem);
    }

}
