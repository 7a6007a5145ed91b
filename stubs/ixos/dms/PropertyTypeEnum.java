// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the kinds of properties an entity type's descriptors may be filtered by.
package ixos.dms;

public final class PropertyTypeEnum {
    public static final PropertyTypeEnum PRIMITIVE_TYPES = new PropertyTypeEnum("PRIMITIVE_TYPES");
    private final String name;

    private PropertyTypeEnum(String name) {
        this.name = name;
    }

    public String toString() { return name; }
}
