/*
 * Enumerates the two kinds of library, each tied to a resource name used as an upload type.
 * fromIbisUpload maps such a name back to its constant, and toString gives a localized,
 * upper-cased label.
 */
package com.velnonex.ibis.server.libraries;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;

public enum LibraryType
{
    PLUGIN("jar_library"), DRIVER("driver_library");

    private final String ibisResourceName;

    private LibraryType(String iSUploadFileType)
    {
        this.ibisResourceName = iSUploadFileType;
    }

    public String getIbisResourceName()
    {
        return ibisResourceName;
    }

    /**
     * Scans the constants in order; an unknown or null name throws RuntimeException rather than
     * returning null.
     */
    public static LibraryType fromIbisUpload(String ibisResourceName)
    {
        for (LibraryType l : values())
        {
            if (l.getIbisResourceName().equals(ibisResourceName))
            {
                return l;
            }
        }
        throw new RuntimeException("No such library type: " + ibisResourceName);
    }

    @Override
    public String toString()
    {
        switch (getIbisResourceName())
        {
        case "jar_library":
            return IBISConfigurationSuite.getLangString("LibraryManager.Type.Plugin").toUpperCase();
        case "driver_library":
            return IBISConfigurationSuite.getLangString("LibraryManager.Type.Driver").toUpperCase();
        default:
            return "";
        }
    }

}
