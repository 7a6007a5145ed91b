/*
 * Holds one column name as a final value, as an entry in the model's column list.
 */
package com.velnonex.ibis.plugins.csv.core;

class Field {
    
    private final String value;

    public Field(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
