/*
 * Carries a watch-mode condition string, a namespace map and a module name/ID, filled either
 * directly or from an IBISPropertyHandler through build. serializeAsPropertyHandler writes the
 * conditions and namespaces back under the same keys that parse reads, but not the module name/ID.
 * The getters hand back an empty string or an empty map when nothing was set.
 */
package com.velnonex.ibis.utils.condition;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ClientWatchModeConditions {

    public static final String PROPERTY_KEY_WATCH_MODE_CONDITIONS = "WatchModeConditions";
    static final String WATCH_MODE_CONDITIONS = "WatchModeConditions@@@DeMuxInput";

    private Map<String, String> namespaces;
    private String conditions;

    public static ClientWatchModeConditions build(IBISPropertyHandler handler){
        return new ClientWatchModeConditions(handler);
    }

    private String moduleNameAndID = "";

    public ClientWatchModeConditions(String conditions) {
        setConditions(conditions);
    }

    public ClientWatchModeConditions(String conditions, Map<String, String> namespaces) {
        setConditions(conditions);
        setNamespaces(namespaces);
    }

    private ClientWatchModeConditions(IBISPropertyHandler propertyHandler){
        parse(propertyHandler);
    }

    private void parse(IBISPropertyHandler propertyHandler) {
        setConditions(propertyHandler.getProperty(WATCH_MODE_CONDITIONS, ""));
        // Namespaces are taken only when the property is a MapProperty; otherwise the field stays
        // null.
        setNamespaces(propertyHandler.get("namespacesMap"));
        setModuleNameAndID(propertyHandler.getProperty("ModuleNameAndID", ""));

    }

    public Map<String, String> getNamespaces() {
        if (namespaces == null){
            // A fresh map is made on each call while unset, so entries put into it are not kept.
            return new HashMap<String, String>(0);
        }

        return namespaces;
    }

    private void setNamespaces(IBISProperty namespaceProperty) {
        if (namespaceProperty instanceof MapProperty) {
            setNamespaces(((MapProperty) namespaceProperty).toMap());
        }
    }

    private void setNamespaces(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    public String getConditions() {
        // Null and empty both come back as an empty string.
        if (StringUtils.isEmpty(conditions)){
            return "";
        }
        return conditions;
    }

    private void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public void setModuleNameAndID(String moduleNameAndID) {
        this.moduleNameAndID = moduleNameAndID;
    }

    public String getModuleNameAndID() {
        return moduleNameAndID;
    }

    public IBISPropertyHandler serializeAsPropertyHandler() {
        IBISPropertyHandler handler = new IBISPropertyHandler();
        handler.setProperty(WATCH_MODE_CONDITIONS, getConditions());
        handler.setProperty(MapProperty.valueOf("namespacesMap", getNamespaces()));

        return handler;
    }

    @Override
    public String toString() {
        // Reads the raw fields, so an unset value prints as null here while the getters give empty
        // values.
        return "WatchModeConditions{" +
                "condition='" + conditions + '\'' +
                ", namespaces=" + namespaces +
                '}';
    }
}
