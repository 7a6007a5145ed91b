/*
 * Represents an attribute that points to a shared top-level attribute declaration. The constructor
 * registers it with that declaration, naming and child operations are passed through to the
 * declaration, and only the use setting comes from the reference's own definition element. When
 * the target is renamed, setTopLevel rewrites the ref attribute of this definition. Instance
 * building creates one dom4j attribute per parent element and caches it. It adds that attribute to
 * the parent with any namespace it needs and fills its text from a fixed or default value.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

public class XsdAttributeReferenceImpl extends XsdNodeReferenceImpl implements XsdAttributeReference {

	/**
	 * Registering with refAttribute lets the declaration call setTopLevel on this reference
	 * whenever its name changes.
	 */
	XsdAttributeReferenceImpl(XsdBit parent, Element definition, XsdAttributeTopLevel refAttribute) {
		super(parent, definition, refAttribute);
		refAttribute.addReference(this);

		// This wrapper is built over this reference's own definition element and answers use(), so
		// use is read from the reference rather than from the shared declaration.
		_dataAttribute = new XsdAttributeImpl(parent, definition, parent.getSchema());
	}

	@Override
	public void setTopLevel(XsdTopLevel topLevel) {
		super.setTopLevel((XsdAttributeTopLevel) topLevel);

		// The qualified name is resolved against this reference's schema, so the prefix written
		// into ref is the one valid in the document that holds the reference.
		String refQName = XsdHelper.getQualifiedNameInSchemaContext(topLevel, getSchema());
		getXmlDefinition().addAttribute("ref", refQName);
	}

	private XsdAttribute _dataAttribute;

	private Element _instanceAttributeParent;

	private Attribute _instanceAttribute;

	@Override
	public XsdAttributeTopLevel getTopLevel() {
		return (XsdAttributeTopLevel) super.getTopLevel();
	}

	@Override
	public void prepareInstance(XsdBit parentBit, Node parentInstance) {
		if (parentInstance.getNodeType() == Node.ELEMENT_NODE) {
			getInstanceAttribute((Element) parentInstance);	
		}
	}

	@Override
	public Attribute getInstanceAttribute(Element parentInstance) {
		// The cache belongs to one parent: a different non-null parent discards the attribute so a
		// new one is built, while a null parent keeps the cached one.
		if (_instanceAttribute != null && parentInstance != null && parentInstance != _instanceAttributeParent) {
			_instanceAttribute = null;
		}
		_instanceAttributeParent = parentInstance;
		if (_instanceAttribute == null) {
			// Without a parent argument, the new attribute is attached to the instance of the
			// enclosing element, if there is one.
			if (parentInstance == null && getParentElement() != null) {
				parentInstance = (Element) getParentElement().getInstance();
			}
			_instanceAttribute = new DefaultAttribute(XsdXmlHelper.convertQName(getQName()), "");
			getType().prepareInstance(this, _instanceAttribute);
			if (parentInstance != null) {
				parentInstance.add(_instanceAttribute);
				// A namespace declaration is added only when the name has both a prefix and a URI
				// and the parent has no namespace for that URI yet, so repeated calls do not add
				// it twice.
				if (StringUtil.isSet(getQName().getPrefix()) && StringUtil.isSet(getQName().getURI())
						&& parentInstance.getNamespaceForURI(getQName().getURI()) == null) {
					Namespace instanceNamespace = new Namespace(getQName().getPrefix(), getQName().getURI());
					parentInstance.add(instanceNamespace);
				}
			}
			// use the "fixed" or "default" attribute from the "top level" if it declares one
			if (getTopLevel().getXmlDefinition().attributeValue("fixed") == null
					&& getTopLevel().getXmlDefinition().attributeValue("default") == null) {
				// The declaration has neither fixed nor default, so any such value comes from this
				// reference's own definition instead.
				XsdHelper.setTextFromFixedOrDefaultAttribute(this, _instanceAttribute);
			} else {
				XsdHelper.setTextFromFixedOrDefaultAttribute(getTopLevel(), _instanceAttribute);
			}
		}
		return _instanceAttribute;
	}


	@Override
	public String use() {
		return _dataAttribute.use();
	}

	@Override
	public int getCategory() {
		return XsdBit.ATTRIBUTE_NODE;
	}

	@Override
	public String toString() {
		return getTopLevel().toString() + " ref ";
	}

	@Override
	public List<XsdBit> getChildren() {
		// Each child operation acts on the shared declaration, so a change made through one
		// reference is seen through every other reference to it.
		return getTopLevel().getChildren();
	}

	@Override
	public List<XsdBit> reinitChildren() {
		return getTopLevel().reinitChildren();
	}

	@Override
	public List<XsdBit> getChildren(String name) {
		return getTopLevel().getChildren(name);
	}

	@Override
	public void removeChild(XsdBit child) {
		getTopLevel().removeChild(child);
	}

	@Override
	public boolean moveChild(XsdBit child, int positionDelta) {
		return getTopLevel().moveChild(child, positionDelta);
	}

	@Override
	public void addChild(XsdBit child) {
		getTopLevel().addChild(child);
	}

	@Override
	public void addChild(XsdBit child, int index) {
		getTopLevel().addChild(child,index);
	}

	@Override
	public void getChildrenDeep(List<XsdBit> children, int... allowedCategories) {
		getTopLevel().getChildrenDeep(children,allowedCategories);
	}

}
