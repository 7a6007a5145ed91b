// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the type of a primitive property: its data type and whether it holds several values.
package ixos.dms;

public interface PrimitiveType extends PropertyType {
    DataTypeEnum getDataType();
    boolean isMultivalue();
}
