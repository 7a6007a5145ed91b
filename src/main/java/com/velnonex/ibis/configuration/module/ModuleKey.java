/*
 * Immutable key for a module. It normalises an unset version at construction, so equality,
 * hashing, toString and the head check all see the same value. clone returns a shallow copy, which
 * is enough because both fields are final strings.
 */
package com.velnonex.ibis.configuration.module;

import java.io.Serializable;
import java.util.Objects;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Identifies a module by its name and version; a null or empty version stands for "head".
 */
public class ModuleKey implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private final String moduleName;
    private final String moduleVersion;

    public ModuleKey(String moduleName, String moduleVersion) {
        this.moduleName = moduleName;
        // Every key built with a version that StringUtil.isNotSet rejects gets ModuleData.HEAD, so
        // such keys with the same name are equal to each other.
        this.moduleVersion = StringUtil.isNotSet(moduleVersion) ? ModuleData.HEAD : moduleVersion;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public boolean isHeadVersion() {
        // This check ignores case and equals does not, so a head version written in another case
        // counts as head here but still makes a different key.
        return ModuleData.HEAD.equalsIgnoreCase(moduleVersion);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone cannot fail here; the catch exists
            // only because the checked exception must be handled.
            throw new InternalError(e);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleName, moduleVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ModuleKey)) {
            return false;
        }
        ModuleKey other = (ModuleKey) obj;
        return Objects.equals(moduleName, other.moduleName) && Objects.equals(moduleVersion, other.moduleVersion);
    }

    @Override
    public String toString() {
        return moduleName + " [" + moduleVersion + "]";
    }
}
