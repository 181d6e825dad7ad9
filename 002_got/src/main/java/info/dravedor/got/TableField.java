/*
 * Describes one table field as a mutable object: its table, id, name, data type, nullability,
 * default, max_length, scale, auto-increment flag and, for Component fields, a list of array
 * items. ArrayItem is an inner class, so each item is created from a field instance and can return
 * that field. Every value is stored exactly as passed, with no checks and no derived defaults.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据字典中的表字段
 */
public class TableField {

    private String tableId;
    private String tableName;
    private String fieldId;
    private String fieldName;
    /**
     * Reference fields start as null, the ints as 0 and the booleans as false until their setters
     * run.
     */
    private GOTDataType dataType;
    private boolean allowNull;
    private String defaultValue;
    private int max_length;
    private int scale;
    private boolean autoIncrement;
    /**
     * The list starts empty, and getArrayItems returns this list itself, so callers can change it
     * directly.
     */
    private List<ArrayItem> arrayItems = new ArrayList<>();

    /**
     * Component字段的数组项
     */
    public class ArrayItem {

        private String itemId;
        private String itemName;
        private GOTDataType dataType;
        /**
         * This is the item's own default as the caller sets it. The data type's default from
         * GOTDataType is not filled in here.
         */
        private String defaultValue;
        private int max_length;
        private int scale;

        /**
         * 数组项所属的字段
         */
        public TableField getTableField() {
            // Returns the field this item was created from, which need not be the field whose list
            // it was added to.
            return TableField.this;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public String getItemName() {
            return this.itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public GOTDataType getDataType() {
            return this.dataType;
        }

        public void setDataType(GOTDataType dataType) {
            this.dataType = dataType;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public int getMax_length() {
            return this.max_length;
        }

        public void setMax_length(int max_length) {
            this.max_length = max_length;
        }

        public int getScale() {
            return this.scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

    }

    public String getTableName() {
        return this.tableName;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldId() {
        return this.fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public GOTDataType getDataType() {
        return this.dataType;
    }

    public void setDataType(GOTDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isAllowNull() {
        return this.allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        // The value is stored as given, including null. There is no fallback to the data type's
        // default.
        this.defaultValue = defaultValue;
    }

    public int getMax_length() {
        return this.max_length;
    }

    public void setMax_length(int max_length) {
        this.max_length = max_length;
    }

    public int getScale() {
        return this.scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAutoIncrement() {
        return this.autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public List<ArrayItem> getArrayItems() {
        return this.arrayItems;
    }

    public void addArrayItem(ArrayItem arrayItem) {
        // Appends without checking for duplicates or for which field created the item.
        this.arrayItems.add(arrayItem);
    }

}
