/*
 * JAXB reads and writes the map field directly, and the LinkedHashMap keeps the entries in
 * insertion order.
 */
package com.velnonex.ibis.plugins.jsconnector;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JavaScript variables handed to the page: object path mapped to its value, written as
 * &lt;JSVariables&gt;&lt;variablesMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...
 */
@XmlRootElement(name = "JSVariables")
@XmlAccessorType(XmlAccessType.FIELD)
public class JSVariable {

    private Map<String, String> variablesMap = new LinkedHashMap<>();

    /**
     * Returns the live map, so callers fill it in place; there is no setter.
     */
    public Map<String, String> getVariablesMap() {
        return variablesMap;
    }
}
