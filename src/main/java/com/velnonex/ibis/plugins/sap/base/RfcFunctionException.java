/*
 * Immutable pair of an ABAP exception's name and description; it does not extend Throwable, so it
 * only describes an exception and is never thrown itself.
 */
package com.velnonex.ibis.plugins.sap.base;

/**
 * An ABAP exception that an RFC function declares: its (upper-cased) name and its description.
 */
public class RfcFunctionException {

    private final String name;
    private final String description;

    public RfcFunctionException(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
