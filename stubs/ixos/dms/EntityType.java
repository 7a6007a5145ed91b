// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// the type of entities.
package ixos.dms;

public interface EntityType {
    String getId();
    String getDisplayName();
    PropertyDescriptor getPropertyDescriptor(String name, boolean inherited);
    java.util.List<PropertyDescriptor> getPropertyDescriptors(PropertyTypeEnum kind, boolean inherited);
}
