/*
 * Keeps a directory path as a String. A File is stored as its absolute path, and fileValue wraps
 * the stored string in a new File each time it is called.
 */
package com.velnonex.ibis.utils.property.type;

import java.io.File;

public class DirectoryProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;
    

    public DirectoryProperty() {
        super();
        this.setType(DirectoryProperty.class);
    }

    public DirectoryProperty(String name) {
        this();
        this.setName(name);
    }

    public DirectoryProperty(String name, File value) {
        this(name);
        if (value != null) {
            this.setValue(value.getAbsolutePath());
        }
    }
    
    public DirectoryProperty(String name, String value, String displayName, String description) {
        this(name);
        if (value != null) {
            this.setValue(value);
        }
        this.setDisplayName(displayName);
        this.setShortDescription(description);
    }


    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            super.setValue(value);
        } else if (value instanceof File) {
            // Relative Files are resolved against the current working directory when set; for
            // example, new File("logs") is stored as the full path ending in "logs".
            super.setValue(((File)value).getAbsolutePath());
        } else {
            this.setValueFromElement(value);
        }
    }
    
    public File fileValue(){
        // This assumes the stored value is a String. With no value set, new File(null) throws
        // NullPointerException.
        return new File((String)getValue());
}
}
