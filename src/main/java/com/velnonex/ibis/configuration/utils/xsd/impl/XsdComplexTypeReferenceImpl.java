/*
 * Stands for a use of a named top-level complexType and forwards every complex-type query and edit
 * to that definition. Edits made through any reference therefore change the shared top-level type.
 * The constructor registers the reference with its top-level type, so a rename of that type can
 * re-point all its references.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;

import java.util.List;

import org.dom4j.Node;

public class XsdComplexTypeReferenceImpl
    extends XsdTypeReferenceImpl
    implements XsdComplexTypeReference {

    XsdComplexTypeReferenceImpl(XsdBit parent, XsdComplexTypeTopLevel refComplexType) {
        super(parent, refComplexType);
        // Registration lets XsdComplexTypeTopLevelImpl.setName re-point this reference after a
        // rename.
        refComplexType.addReference(this);
    }

    public void prepareInstance(XsdBit parentBit, Node parentInstance) {
        // A recursive reference prepares nothing. Otherwise it delegates, passing this reference's
        // own parent rather than the parentBit argument.
        if (!isRecursive()) {
            getTopLevel().prepareInstance(getParent(), parentInstance);
        }
    }

    @Override
    public XsdComplexTypeTopLevel getTopLevel() {
        return (XsdComplexTypeTopLevel) super.getTopLevel();
    }

    public XsdExtension getExtension() {
        return getTopLevel().getExtension();
    }

    public void setExtension(XsdExtension extension) {
        getTopLevel().setExtension(extension);
    }
    
    public XsdContent getContent() {
        return getTopLevel().getContent();
    }
    
    public void setContent(XsdContent content) {
        getTopLevel().setContent(content);
    }
    
    public XsdComposition getComposition() {
        return getTopLevel().getComposition();
    }

    public void setComposition(XsdComposition composition) {
        getTopLevel().setComposition(composition);
    }
    
    public void changeComposition(int targetCategory) {
        getTopLevel().changeComposition(targetCategory);
    }
    
    public void setMixedContent(boolean mixed) {
        getTopLevel().setMixedContent(mixed);
    }
    
    public boolean isMixedContent() {
        return getTopLevel().isMixedContent();
    }
    
    public List<XsdAttribute> getAttributes() {
        return getTopLevel().getAttributes();
    }
    
    @Override
    public void setImplicitToRealContent() {
        getTopLevel().setImplicitToRealContent();
    }
    
    public int getCategory() {
        return XsdBit.COMPLEX_TYPE;
    }
}
