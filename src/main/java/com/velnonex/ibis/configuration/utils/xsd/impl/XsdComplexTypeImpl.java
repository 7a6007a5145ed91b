/*
 * Builds and edits the object model of an XML Schema complexType from its dom4j element.
 * prepareChildren scans the type's direct XML children for simpleContent, complexContent and
 * annotation. When neither kind of content is present, it wraps the type element itself as an
 * implicit complexContent. Extension, restriction, composition and attribute lookups all go
 * through that content child. Most editing methods change the underlying XML and then fire an
 * XsdEvent on the schema so that listeners see the change.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class XsdComplexTypeImpl
    extends XsdTypeImpl
    implements XsdComplexType, XsdContainer {

    /**
     * Set by prepareChildren; true when no explicit simpleContent or complexContent child exists
     * and the type element itself serves as the content.
     */
    private boolean _isImplicit = false;
    
    public XsdComplexTypeImpl(XsdBit parent,
            Element typeDefinition, XsdDocument schema) {
        super(parent, typeDefinition, schema);
    }

    public int getCategory() {
        return XsdBit.COMPLEX_TYPE;
    }

    @Override
    protected void prepareChildren() {
         // Resets the child list and the implicit flag first, so repeated calls rebuild the model
         // from the current XML instead of adding to it.
         initChildren();
         _isImplicit = false;
         XsdContent content = null;
         for (Iterator iterator = _definition.elementIterator(); iterator.hasNext(); ) {
             Element child = (Element) iterator.next();
             // Only simpleContent, complexContent and annotation are picked up here; a sequence or
             // attribute placed directly under the type is reached through the implicit content
             // instead.
             String childType = child.getName();
             if (childType.equals("simpleContent")) {
                 content = XsdHelper.createSimpleContent(this, child, getSchema());
                 addChild(content);
             } else if (childType.equals("complexContent")) {
                 content = XsdHelper.createComplexContent(this, child, getSchema());
                 addChild(content);
             } else if (childType.equals("annotation")){
                 addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
             }
         }
         // With no explicit content, the complexType element itself is handed to
         // createComplexContent, so a type such as <complexType><sequence/></complexType> still
         // exposes one content child.
         if (content == null) {
             //Implicit complexContent is in the type
             content = XsdHelper.createComplexContent(this, getXmlDefinition(), getSchema());
             addChildObject(content);
             _isImplicit = true;
         }
    }
    
    @Override
    public XsdExtension getExtension() {
        // Returns null when the type has no content or the content has no extension.
        XsdContent content = getContent();
        XsdExtension extension = null;
        if (content != null) {
            extension = content.getExtension();
        }
        return extension;
    }
    
    /**
     * Calls prepareChildren on each call, so the answer reflects any XML edits made since the last
     * build, at the cost of rebuilding all children.
     */
    public boolean isImplicit() {
        //needed to resolve implicit again
        prepareChildren();
        return _isImplicit;
    }
    
    /**
     * Moves every direct child element of the type into a new complexContent/extension whose base
     * is anyType, prefixed with the prefix the schema binds to the XSD namespace, then rebuilds
     * the children; afterwards isImplicit reports false.
     */
    public void setImplicitToRealContent() {
        Element complexContent = XsdXmlHelper.createComplexContent(getSchema());
        Element extension = XsdXmlHelper.createExtension(getSchema(), XsdHelper.getQualifiedName(
            getSchema().getNamespaceForURI("http://www.w3.org/2001/XMLSchema").getPrefix(), 
            "anyType"));
        complexContent.add(extension);
        List<Element> childs = _definition.elements();
        for (Element child : childs) {
            extension.add(child.detach());
        }
        _definition.add(complexContent.detach());
        reinitChildren();
    }
    
    public void setExtension(XsdExtension extension) {
        XsdContent content = getContent();
        // An empty complexContent is created and attached when the type has none, so the extension
        // always has a holder.
        if (content == null) {
            content = new XsdComplexContentImpl(this, XsdXmlHelper.createComplexContent(getSchema()), getSchema());
            setContent(content);
        }
        content.setExtension(extension);
    }
    public XsdRestriction getRestriction() {
        XsdContent content = getContent();
        XsdRestriction restriction = null;
        if (content != null) {
            restriction = content.getRestriction();
        }
        return restriction;
    }
    
    public void setRestriction(XsdRestriction restriction) {
        XsdContent content = getContent();
        // Same lazy creation of an empty complexContent holder as setExtension.
        if (content == null) {
            content = new XsdComplexContentImpl(this, XsdXmlHelper.createComplexContent(getSchema()), getSchema());
            setContent(content);
        }
        content.setRestriction(restriction);        
    }
    
    public XsdDerivation getDerivation() {
        // An extension takes precedence; the restriction is returned only when no extension
        // exists.
        XsdDerivation derivation = getExtension();
        if (derivation == null) {
            derivation = getRestriction();
        }
        return derivation; 
    }
    
    /**
     * Detaches the derivation from the content and removes the content child, then re-adds the
     * content's remaining children directly to this type; returns null and changes nothing when
     * there is no content.
     */
    public XsdDerivation removeDerivation() {
        XsdDerivation derivation = null;
        XsdContent content = getContent();
        if (content != null) {
            derivation = content.removeDerivation();
            removeChild(content);
            for (XsdBit child : content.getChildren()) {
                addChild(child);
            }
        }
        return derivation;
    }
    
    public XsdContent getContent() {
        // Looks up the child under category 8 first and falls back to category 9; null when
        // neither is present.
        XsdContent content = (XsdContent) getChild(8);
        if (content == null) {
            content = (XsdContent) getChild(9);
        }
        return content;
    }

    public void setContent(XsdContent content) {
        if (content.getCategory() == XsdBit.COMPLEX_CONTENT) {
            //implicit always superlative
            addChildObject(content);
        } else {
            addChild(content);
        }
    }

    public XsdComposition getComposition() {
        XsdContent content = getContent();
        if (content != null) {
            XsdDerivation derivation = content.getDerivation();
            if (derivation != null) {
                return derivation.getComposition();
            }
        }
        return null;
    }
    
    public void setComposition(XsdComposition composition) {
        // When content exists, the composition must go inside its derivation and an XsdException
        // is thrown if there is none; without content it is added directly to the type.
        XsdContent content = getContent();
        if (content != null) {
            XsdDerivation derivation = content.getDerivation();
            if (derivation == null) {
                throw new XsdException("No derivation (restriction/extension) available int this complex type to add the composition!");
            }
            derivation.setComposition(composition);
        } else {
            addChild(composition);
        }
        getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED_STRUCTURE));
    }
    
    /**
     * Renames the current composition's XML element in place, keeping its namespace and children,
     * then wraps it in a new model object: target 12 gives choice, 11 sequence, 10 all. For
     * example, a sequence with target 12 becomes a choice holding the same elements. A target
     * equal to the current kind, or any other value, leaves the composition as it is. The
     * structure event still fires whenever a composition exists, and nothing happens when there is
     * none.
     */
    public void changeComposition(int targetCategory) {
        if (getComposition() != null) {
            if (getComposition().getCategory() == XsdBit.SEQUENCE_COMPOSITION) {
                if (targetCategory == 12) {
                    Element xmlElement = getComposition().getXmlDefinition();
                    xmlElement.setQName(new QName("choice", xmlElement.getQName().getNamespace()));
                    setComposition(XsdHelper.createChoice(this, xmlElement, getSchema()));
                } else if (targetCategory == 10) {
                    Element xmlElement = getComposition().getXmlDefinition();
                    xmlElement.setQName(new QName("all", xmlElement.getQName().getNamespace()));
                    setComposition(XsdHelper.createAll(this, xmlElement, getSchema()));
                }
            } else if (getComposition().getCategory() == XsdBit.ALL_COMPOSITION) {
                if (targetCategory == 12) {
                    Element xmlElement = getComposition().getXmlDefinition();
                    xmlElement.setQName(new QName("choice", xmlElement.getQName().getNamespace()));
                    setComposition(XsdHelper.createChoice(this, xmlElement, getSchema()));
                } else if (targetCategory == 11) {
                    Element xmlElement = getComposition().getXmlDefinition();
                    xmlElement.setQName(new QName("sequence", xmlElement.getQName().getNamespace()));
                    setComposition(XsdHelper.createSequence(this, xmlElement, getSchema()));
                }
            } else {
                if (targetCategory == 11) {
                    Element xmlElement = getComposition().getXmlDefinition();
                    xmlElement.setQName(new QName("sequence", xmlElement.getQName().getNamespace()));
                    setComposition(XsdHelper.createSequence(this, xmlElement, getSchema()));
                } else if (targetCategory == 10) {
                    Element xmlElement = getComposition().getXmlDefinition();
                    xmlElement.setQName(new QName("all", xmlElement.getQName().getNamespace()));
                    setComposition(XsdHelper.createAll(this, xmlElement, getSchema()));
                }
            }
            getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED_STRUCTURE));
        }
    }
    
    public void setMixedContent(boolean mixed) {
        // Throws XsdException for simple content; otherwise it sets or removes the mixed attribute
        // on the type element.
        if (getContent().getCategory() == XsdBit.SIMPLE_CONTENT) {
            throw new XsdException("mixed content is now allowed with simple content.");
        }
        if (mixed) {
            getXmlDefinition().addAttribute("mixed", "true");
        } else {
            XmlUtil.removeAttribute(getXmlDefinition(), "mixed");
        }
        getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED));
    }
    
    public boolean isMixedContent() {
        // A missing attribute defaults to "false", so only the literal value "true" counts as
        // mixed.
        return "true".equals(getXmlDefinition().attributeValue("mixed", "false"));
    }
    
    public List<XsdAttribute> getAttributes() {
        List attributes = new ArrayList<XsdAttribute>();
        // Collects this type's own children of category 2 at any depth.
        getChildrenDeep(attributes, 2);
        XsdRestriction restriction = getRestriction();
        List restrictionBaseAttributes = new ArrayList<XsdAttribute>();
        // For a restriction whose base is absent or is anything other than the built-in anyType,
        // the result comes from the base type's attributes instead of the own ones.
        if (restriction != null && (restriction.getBase() == null || !restriction.getBase().equals(XsdHelper.getBuildInType("anyType")))) {
            XsdType type = restriction.getBase();
            if (type != null) {
                type.getChildrenDeep(restrictionBaseAttributes, 2);
                // Each own attribute marked prohibited is removed from the base list; for example,
                // with base attributes a and b and an own b declared use="prohibited", the result
                // is [a].
                for (Iterator it = attributes.iterator(); it.hasNext();) {
                    XsdAttribute attribute = (XsdAttribute) it.next();
                    if (attribute.use().equals("prohibited")) {
                        XsdHelper.log(this, "getAttributes()", "remove prohibited base attribute: " + attribute);
                        restrictionBaseAttributes.remove(attribute);
                    }
                }
            }
            // When the restriction has no base, this returns an empty list.
            return restrictionBaseAttributes;
        }
        return attributes;
    }
    
    public boolean isComplexType() {
        return true;
    }

    /**
     * Only detaches the current content child; no new content is built here.
     */
    public void generateComplexContent() {
        XsdContent content = getContent();
        if (content != null) {
            removeChild(content);
        }

    }
}
