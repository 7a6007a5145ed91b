/*
 * Stores a duration as its original lexical string, after checking it with Saxon's
 * DurationValue.makeDuration. Null clears the value directly, and copy rebuilds the value from
 * text so that the copy is validated again.
 */
package com.velnonex.ibis.utils.property.type;

import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DurationValue;

public class DurationProperty extends DefaultStringProperty {

    private static final long serialVersionUID = 1L;

    public DurationProperty() {
        super();
        this.setType(DurationValue.class);
        this.setCategory("Duration");
    }

    public DurationProperty(String name) {
        this();
        this.setName(name);
    }

    public DurationProperty(String name, String value) {
        this(name);
        this.setValue(value);
    }

    @Override
    protected void setValueFromElementText(String elementText) throws IllegalValueException {
        // Blank element text clears the value instead of failing.
        if (!elementText.trim().isEmpty()) {
            try {
                super.setValue(elementText.trim());
            } catch (Exception e) {
                throw new IllegalValueException(elementText.trim(), this);
            }
        } else {
            super.setValue(null);
        }
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            // null clears the value without duration validation. The parent setter would treat
            // null as an element, so the value is stored here.
            Object oldValue = this.value;
            this.value = null;
            firePropertyChangeWithCurrentValue(oldValue);
            return;
        }
        if (value instanceof String) {
            // makeDuration reports bad input by returning a ValidationFailure rather than
            // throwing. For example, "P1D" passes, while "1 day" raises IllegalValueException with
            // Saxon's message.
            Object conversionResult = DurationValue.makeDuration((CharSequence) value);
            if (conversionResult instanceof ValidationFailure) {
                throw new IllegalValueException(value, this, ((ValidationFailure) conversionResult).getMessage());
            }
            // The text is stored as given, not in Saxon's normalized form.
            super.setValue(value);
        } else {
            this.setValueFromElement(value);
        }
    }

    @Override
    public DurationProperty copy() {
        // Only an exact DurationProperty is copied this way; subclasses use the inherited copy so
        // that they keep their own type.
        if (this.getClass().equals(DurationProperty.class)) {
            final DurationProperty copy = new DurationProperty(this.getName());
            // The value travels as text through the validating setter, and the other property data
            // is copied afterwards.
            copy.setValueFromElementText(this.getStringValue());
            copy.adoptPropertyDataExceptNameAndValue(this, false);
            return copy;
        } else {
            return (DurationProperty) super.copy();
        }
    }
}
