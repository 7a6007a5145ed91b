/*
 * A named complexType declared at schema level, so it has no parent bit. It keeps the list of
 * references that point at it and re-points each of them when it is renamed.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdComplexTypeTopLevelImpl
    extends XsdComplexTypeImpl
    implements XsdComplexTypeTopLevel {

    public XsdComplexTypeTopLevelImpl(Element typeDefinition, XsdDocument schema) {
        super(null, typeDefinition, schema);
    }

    /**
     * Live list shared through getReferences; it is filled by the reference constructor and may
     * hold the same reference twice if it is added twice.
     */
    private List<XsdComplexTypeReference> _refs = new ArrayList<XsdComplexTypeReference>();
    
    @Override
    public void setName(String name) {
        // The name is changed first so that each reference re-pointed below sees the new name.
        super.setName(name);
        for (XsdComplexTypeReference ref : getReferences()) {
            ref.setTopLevel(this);
        }
    }
    
    public List<XsdComplexTypeReference> getReferences() {
        return _refs;
    }

    /**
     * not for public use - use the method on reference instead
     */
    public void addReference(XsdComplexTypeReference ref) {
        _refs.add(ref);
    }
    
    /**
     * not for public use - use the method on reference instead
     */
    public void removeReference(XsdComplexTypeReference ref) {
        // Removes only the first matching entry.
        _refs.remove(ref);
    }

}
