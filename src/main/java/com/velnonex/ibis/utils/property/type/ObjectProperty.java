package com.velnonex.ibis.utils.property.type;

/**
 * Property class that can hold an object of any kind
 * which does not require serialization
 */
public class ObjectProperty extends IBISProperty{
    private static final long serialVersionUID = 1L;

    /**
     * Values of this type are skipped during serialization, so they are never written out or
     * restored.
     */
    public ObjectProperty() {
        this.setType(ObjectProperty.class);
    }

    public ObjectProperty(String name, Object value) {
        this();
        setName(name);
        this.setValue(value);
    }

    @Override
    protected boolean isWillBeSerialized() {
        return false;
    }

}
