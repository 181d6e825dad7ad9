/*
 * Pairs each field data type with a textual default, for example Integer "0" and DateTime
 * "1900-01-01 00:00:00". Component has no single default and returns null.
 */
package info.dravedor.got;

/**
 * GOT字段类型
 */
public enum GOTDataType {

    String(""), Integer("0"), Int64("0"), Decimal("0"), Enum("0"), Date("1900-01-01"), Time("00:00:00"),
    DateTime("1900-01-01 00:00:00"), Component(null);

    private final java.lang.String defalutValue;

    GOTDataType(java.lang.String defalutValue) {
        this.defalutValue = defalutValue;
    }

    /**
     * 字段默认值(Component由其数组项各自的默认值组成,为null)
     */
    public java.lang.String getDefalutValue() {
        return this.defalutValue;
    }

}
