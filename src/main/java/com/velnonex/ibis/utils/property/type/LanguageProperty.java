/*
 * A string property with category "Language"; the constructors chain so each sets type and
 * category first, then name, value, display name and short description.
 */
package com.velnonex.ibis.utils.property.type;

/**
 * This class represents a language.
 */
public class LanguageProperty extends DefaultStringProperty {

    private static final long serialVersionUID = 1L;
    
    public LanguageProperty() {
        super();
        setType(LanguageProperty.class);
        setCategory("Language");
    }

    public LanguageProperty(String propertyName) {
        this();
        setName(propertyName);
    }

    public LanguageProperty(String propertyName, String propertyValue) {
        this(propertyName);
        // A null value is skipped, leaving the value unset by this constructor.
        if (propertyValue != null) setValue(propertyValue);
    }

    public LanguageProperty(String propertyName, String propertyValue, String displayName) {
        this(propertyName, propertyValue);
        setDisplayName(displayName);
    }

    public LanguageProperty(String propertyName, String propertyValue, String displayName,
            String shortDescription) {
        this(propertyName, propertyValue, displayName);
        setShortDescription(shortDescription);
    }

}
