/*
 * Module-property search result holding a module name and a property value, both interned when
 * set.
 */
package com.velnonex.ibis.server.globalsearch.result;

import com.velnonex.ibis.utils.IBISUtilsHandler;

public class ModulePropertiesResult extends GlobalSearchResult {

    private String modulePropertyValue;

    private String moduleName;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName.intern();
    }

    public String getModulePropertyValue() {
        // When the stored value equals the marker text, ignoring case, it is replaced by the
        // language string for "FileContent.LargeMessage", and the field keeps that replacement for
        // later calls.
        if (modulePropertyValue.equalsIgnoreCase("@@@ToLargeFileLanguageDelimitter###")){
            modulePropertyValue =  IBISUtilsHandler.getLangString("FileContent.LargeMessage");
        }
        return modulePropertyValue;
    }

    public void setModulePropertyValue(String modulePropertyValue) {
        this.modulePropertyValue = modulePropertyValue.intern();
    }
}
