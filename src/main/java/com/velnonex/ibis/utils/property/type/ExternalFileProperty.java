package com.velnonex.ibis.utils.property.type;

/**
 * Extends DirectoryProperty (i.e. same layout and handling). Only the type is different.
 */
public class ExternalFileProperty extends DirectoryProperty {

    private static final long serialVersionUID = 1L;

    public ExternalFileProperty() {
        super();
        setType(ExternalFileProperty.class);
    }

    /**
     * setType runs after the superclass constructor so it replaces the type DirectoryProperty set;
     * the type is the only thing that tells the two apart.
     */
    public ExternalFileProperty(String key, String value, String shortDescription, String longDescription) {
        super(key, value, shortDescription, longDescription);
        setType(ExternalFileProperty.class);
    }
}
