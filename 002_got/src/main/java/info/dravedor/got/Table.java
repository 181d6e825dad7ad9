/*
 * Holds one dictionary table as a mutable object: its id, its name, and its fields and indexes in
 * the order they were added.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据字典中的表
 */
public class Table {

    private String tableId;
    private String tableName;
    /**
     * Both lists start empty and the getters return them directly, so changes made through a
     * returned list change the table.
     */
    private List<TableField> tableFields = new ArrayList<>();
    private List<TableIndex> tableIndexes = new ArrayList<>();

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * GOT中的表名(实体name属性)
     */
    public String getGOTTableName() {
        // Returns whatever setTableName stored, or null until it has been set.
        return this.tableName;
    }

    public void addTableField(TableField tableField) {
        this.tableFields.add(tableField);
    }

    public List<TableField> getTableFields() {
        return this.tableFields;
    }

    public void addTableIndex(TableIndex tableIndex) {
        this.tableIndexes.add(tableIndex);
    }

    public List<TableIndex> getTableIndexes() {
        return this.tableIndexes;
    }

}
