/*
 * Concrete encrypted string property with type EncryptedStringProperty and category
 * "EncryptedString". It adds only constructors, which chain to set the name, value, display name
 * and description; null values are skipped.
 */
package com.velnonex.ibis.utils.property.type;

public class EncryptedStringProperty extends AbstractEncryptedStringProperty {

    public EncryptedStringProperty() {
        super();
        this.setType(EncryptedStringProperty.class);
        this.setCategory("EncryptedString");
    }

    public EncryptedStringProperty(String propertyName) {
        this();
        super.setName(propertyName);
    }

    public EncryptedStringProperty(String propertyName, String propertyValue) {
        this(propertyName);
        if (propertyValue != null) {
            // Calling super.setValue uses the inherited setter even if a subclass overrides
            // setValue.
            super.setValue(propertyValue);
        }
    }
    
    public EncryptedStringProperty(String propertyName, char[] propertyValue) {
        this(propertyName);
        if (propertyValue != null) {
            // The char array's contents are copied into a new String before being stored.
            super.setValue(new String(propertyValue));
        }
    }

    public EncryptedStringProperty(String propertyName, String propertyValue, String displayName) {
        this(propertyName, propertyValue);
        this.setDisplayName(displayName);
    }

    public EncryptedStringProperty(String propertyName, String propertyValue, String displayName, String description) {
        this(propertyName, propertyValue, displayName);
        super.setShortDescription(description);
    }
}
