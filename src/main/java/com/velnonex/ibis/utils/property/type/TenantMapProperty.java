/*
 * A MapProperty whose value starts as an empty LinkedHashMap from names to IBISProperty objects,
 * so entries keep their insertion order. Constructors chain to the no-arg one, and the varargs
 * constructor adds each given property through setProperty in argument order.
 */
package com.velnonex.ibis.utils.property.type;

import java.util.LinkedHashMap;

public class TenantMapProperty extends MapProperty {

    public TenantMapProperty() {
        super();
        setType(TenantMapProperty.class);
        super.setValue(new LinkedHashMap<String, IBISProperty>());
    }

    public TenantMapProperty(String propertyName) {
        this();
        setName(propertyName);
    }

    public TenantMapProperty(String propertyName, IBISProperty... defaultValues) {
        this(propertyName);
        // Calling with no extra arguments leaves the map empty.
        for (IBISProperty p : defaultValues) {
            setProperty(p);
        }
    }

    public TenantMapProperty(String propertyName, String displayName, String description) {
        this(propertyName);
        setDisplayName(displayName);
        setShortDescription(description);
    }
}
