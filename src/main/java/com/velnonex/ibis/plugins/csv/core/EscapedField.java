/*
 * Marker subtype of Field: the model tests for this type to set and report a column's escape flag.
 */
package com.velnonex.ibis.plugins.csv.core;

public class EscapedField extends Field {

    public EscapedField(String value) {
        super(value);
    }
}
