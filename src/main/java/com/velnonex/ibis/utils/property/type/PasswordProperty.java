package com.velnonex.ibis.utils.property.type;

public class PasswordProperty extends AbstractEncryptedStringProperty {
    private static final long serialVersionUID = 1L;

    /**
     * default constructor.
     */
    public PasswordProperty() {
        this.setType(PasswordProperty.class);
        this.setCategory("Password");
    }

    /**
     * @param propertyName  the name for the new property 
     */
    public PasswordProperty(String propertyName) {
        // Constructors chain upward, so type and category are always set before the name.
        this();
        setName(propertyName);
    }

    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     */
    public PasswordProperty(String propertyName, String propertyValue) {
        this(propertyName);
        // A null value skips setValue and leaves the default value in place.
        if( propertyValue != null ) setValue(propertyValue);
    }

    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     */
    public PasswordProperty(String propertyName, char[] propertyValue) {
        this(propertyName);
        // The char array is turned into a String here.
        if( propertyValue != null ) setValue(new String(propertyValue));
    }

    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     * @param displayName  the name to display for the new property
     */
    public PasswordProperty(String propertyName, String propertyValue, String displayName) {
        this(propertyName, propertyValue);
        setDisplayName(displayName);
    }

    /**
     * @param propertyName  the name for the new property
     * @param propertyValue  the value for the new property
     * @param displayName  the name to display for the new property
     * @param description  description for the new property
     */
    public PasswordProperty(String propertyName, String propertyValue, String displayName, String description) {
        this(propertyName, propertyValue, displayName);
        setShortDescription(description);
    }

    @Override
    public PasswordProperty copy() {
        // Subclasses take the generic copy path so the copy keeps their runtime class. Only an
        // exact PasswordProperty is rebuilt from its name and value, and then gets the remaining
        // property data.
        if (!this.getClass().equals(PasswordProperty.class)) return (PasswordProperty) super.copy();

        PasswordProperty copy = new PasswordProperty(getName());
        copy.setValue(this.getValue());
        copy.adoptPropertyDataExceptNameAndValue(this, false);
        return copy;
    }

}
