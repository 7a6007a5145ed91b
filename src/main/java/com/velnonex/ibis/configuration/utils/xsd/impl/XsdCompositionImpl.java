/*
 * Shared base for model groups such as sequence, choice and all; the concrete subclass decides
 * which kind it is. prepareChildren rebuilds the children from the group's XML in document order.
 * Elements, nested choice and sequence groups, group references and annotations are turned into
 * child objects, and other XML children are ignored.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.util.Iterator;

import org.dom4j.Element;

public abstract class XsdCompositionImpl
    extends XsdContainerImpl
    implements XsdComposition {

	public XsdCompositionImpl(XsdBit parent, Element defintion,
			XsdDocument schema) {
		super(parent, defintion, schema);
	}

	@Override
	protected void prepareChildren() {
        // Clears any earlier children so that a rebuild reflects the current XML.
        initChildren();
        for (Iterator iterator = _definition.elementIterator(); iterator.hasNext(); ) {
            Element child = (Element) iterator.next();
            String childType = child.getName();
            if (childType.equals("element")) {
                // Element declarations and group references go through dedicated add methods
                // rather than addChildObject.
                addElement(child);
            } else if (childType.equals("choice")) {
                addChildObject(XsdHelper.createChoice(this, child, getSchema()));
            } else if (childType.equals("sequence")) {
                addChildObject(XsdHelper.createSequence(this, child, getSchema()));
            } else if (childType.equals("group")) {
                addGroup(child);
            } else if (childType.equals("annotation")) {
                addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
            }
        }
	}

	
}
