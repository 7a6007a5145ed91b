package com.velnonex.ibis.plugins.iguasu.handler;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.Map;

/**
 * The type Iguasu variable handler.
 */
public class IGUASUVariableHandler {
    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUVariableHandler.class);

    /**
     * copies existing VELNONEX variables to the attributes that will be transmitted to the IGUASU,
     * except the IS properties
     *
     * @param allVariables all available variables from starter module
     * @param attributes   placeholder for the transferred variables
     */
    public void copyVariablesToAttributes(IBISPropertyHandler allVariables, Map<String, String> attributes) {
        TRACER.debug("adding variables to req params");
        for (IBISProperty property : allVariables.getPropertyArray()) {
            // Properties whose names start with _hidden.IS stay local; every other property is
            // sent as its string value and overwrites an attribute with the same key.
            if (!property.getName().startsWith("_hidden.IS"))
                attributes.put(property.getName(), property.getStringValue());
        }
    }

    /**
     * adds variables from IGUASU attribute map
     *
     * @param variables  holder for all the received variables
     * @param attributes all the attributes from the IGUASU response
     */
    public void addVariablesFromResponse(IBISPropertyHandler variables, Map<String, String> attributes) {
        TRACER.debug("adding variables from Response");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // An existing variable keeps its property object and only gets the new value; unknown
            // keys are added, so every attribute of the response ends up as a variable.
            if (variables.containsProperty(entry.getKey())) {
                variables.get(entry.getKey()).setValue(entry.getValue());
            } else {
                variables.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copies IGUASU attribute map to the IBIS property handler object.
     *
     * @param attributes IGUASU message attribute map.
     * @param variables  Collection of IBIS variables.
     */
    public void copyAttributesToPropertyHandler(Map<String, String> attributes, IBISPropertyHandler variables) {
        // Unlike addVariablesFromResponse, always goes through setProperty, whether the key exists
        // or not.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            variables.setProperty(entry.getKey(), entry.getValue());
        }
    }
}
