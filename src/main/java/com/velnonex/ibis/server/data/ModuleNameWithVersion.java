/*
 * Splits a combined module name and version string into a ModuleName and a version text, and uses
 * "head" whenever no usable version is given.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.StringUtil;

public class ModuleNameWithVersion {

    private final ModuleName moduleName;
    private final String version;

    public ModuleNameWithVersion(String concatenatedString) {
        // split takes a regular expression, so each dot here matches any single character.
        // "Orders.@@@.3" gives "Orders" and "3", while "Orders" alone gives one part and a null
        // version.
        String[] strings = concatenatedString.split(".@@@.");
        this.moduleName = new ModuleName(strings[0]);
        String versionTmp = strings.length > 1 ? strings[1] : null;
        // A missing version, one StringUtil.isNotSet accepts, or "head" in any case is stored as
        // lowercase "head", so isHead can compare exactly.
        if (StringUtil.isNotSet(versionTmp) || "head".equalsIgnoreCase(versionTmp)) {
            version = "head";
        } else {
            this.version = versionTmp;
        }
    }

    public String getModuleName() {
        return this.moduleName.getName();
    }

    public ModuleName getModuleNameObject() {
        return this.moduleName;
    }

    public String getVersion() {
        return version;
    }

    public boolean isHead() {
        return "head".equals(version);
    }

    @Override
    public String toString() {
        return "ModuleNameWithVersion{" +
                "moduleName=" + moduleName.getName() +
                ", version='" + version + '\'' +
                '}';
    }
}
