/*
 * Base for string-valued properties: strings are stored as they are, and any other value is handed
 * to setValueFromElement for conversion.
 */
package com.velnonex.ibis.utils.property.type;

public abstract class DefaultStringProperty extends IBISProperty {

    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            super.setValue(value);
        } else {
            this.setValueFromElement(value);
        }
    }
}
