package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Context Class for the access to created top-level ClassDrawElements.
 * 
 * Top-Level ClassDrawElements are split in element, xsd simple type and xsd
 * complex type top-level objects because they might have the same name.
 */
public class TopLevelObjectsContext {

    // Top-Level Element Context
    private final Map<String, ClassDrawElement> topLevelElements;

    // Top-Level Type Context
    private final Map<String, ClassDrawElement> topLevelComplexTypes;

    // Top-Level Simple Type Context
    private final Map<String, ClassDrawElement> topLevelSimpleTypes;

    /**
     * All three maps start empty; a name is unique only within one map, so the same name may
     * appear in each.
     */
    public TopLevelObjectsContext() {
        super();
        topLevelElements = new HashMap<String, ClassDrawElement>();
        topLevelComplexTypes = new HashMap<String, ClassDrawElement>();
        topLevelSimpleTypes = new HashMap<String, ClassDrawElement>();
    }

    /**
     * Returns a map of the top-level elements found in a xsd schema.
     */
    public Map<String, ClassDrawElement> getTopLevelElementDrawElements() {
        // Returns the live map, not a copy, as do the two getters below; changes through it change
        // this context.
        return topLevelElements;
    }

    /**
     * Returns a map of the top-level complex types found in a xsd schema.
     */
    public Map<String, ClassDrawElement> getTopLevelComplexTypeDrawElements() {
        return topLevelComplexTypes;
    }

    /**
     * Returns a map of the top-level simple types found in a xsd schema.
     */
    public Map<String, ClassDrawElement> getTopLevelSimpleTypeDrawElements() {
        return topLevelSimpleTypes;
    }

    public void clear() {
        topLevelElements.clear();
        topLevelComplexTypes.clear();
        topLevelSimpleTypes.clear();
    }

    public void putTopLevelElementDrawElement(String elementName, ClassDrawElement module) {
        // An existing entry with the same name is replaced.
        topLevelElements.put(elementName, module);
    }

    public ClassDrawElement getTopLevelElementDrawElement(String elementName) {
        // Null for an unknown name.
        return topLevelElements.get(elementName);
    }

    public void putTopLevelComplexTypeDrawElement(String typeName, ClassDrawElement module) {
        topLevelComplexTypes.put(typeName, module);
    }

    public ClassDrawElement getTopLevelComplexTypeDrawElement(String typeName) {
        return topLevelComplexTypes.get(typeName);
    }

    public void putTopLevelSimpleTypeDrawElement(String typeName, ClassDrawElement module) {
        topLevelSimpleTypes.put(typeName, module);
    }

    public ClassDrawElement getTopLevelSimpleTypeDrawElement(String typeName) {
        return topLevelSimpleTypes.get(typeName);
    }

    /**
     * Gets a top-level DrawElement by name and xsd type.
     * 
     * @param name The name of the DrawElement to search for.
     * @param xsdBitCategory 1 for elements, 5 for complex types, 4 for simple types.
     * 
     * @return DrawElement or null.
     */
    public ClassDrawElement getTopLevelDrawElement(String name, int xsdBitCategory) {
        if (xsdBitCategory == 1) {
            return getTopLevelElementDrawElement(name);
        }
        if (xsdBitCategory == 5) {
            return getTopLevelComplexTypeDrawElement(name);
        }
        if (xsdBitCategory == 4) {
            return getTopLevelSimpleTypeDrawElement(name);
        }
        // Any other category returns null rather than failing.
        return null;
    }
}
