// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the data types of primitive properties.
package ixos.dms;

public final class DataTypeEnum {
    public static final DataTypeEnum BOOLEAN = new DataTypeEnum("BOOLEAN");
    public static final DataTypeEnum DATE = new DataTypeEnum("DATE");
    public static final DataTypeEnum TIME = new DataTypeEnum("TIME");
    public static final DataTypeEnum DATE_TIME = new DataTypeEnum("DATE_TIME");
    public static final DataTypeEnum DECIMAL = new DataTypeEnum("DECIMAL");
    public static final DataTypeEnum INTEGER = new DataTypeEnum("INTEGER");
    public static final DataTypeEnum STRING = new DataTypeEnum("STRING");
    public static final DataTypeEnum LONG_STRING = new DataTypeEnum("LONG_STRING");
    private final String name;

    private DataTypeEnum(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String toString() { return name; }
}
