/*
 * Supplies the shared base for the XSD component wrappers. It keeps the dom4j definition element,
 * the owning schema, the parent component, a free-form meta object and a lazily read annotation.
 * Name, id and qualified name are read from and written to the definition element, and name
 * changes raise a CHANGED event on the schema. Subclasses supply the category code, which
 * getCategoryName turns into a readable name, and instance clearing climbs to the topmost element
 * and clears from there.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAnnotation;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocumentation;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public abstract class XsdBitImpl implements XsdBit {

	/**
	 * Package-visible so subclasses in this package can read the definition element directly.
	 */
	Element _definition;

	private XsdDocument _schema;

	private XsdBit _parent;

	private Object _meta;

	private XsdAnnotation _annotation;

	XsdBitImpl(XsdBit parent, Element definition, XsdDocument schema) {
		_parent = parent;
		_schema = schema;
		_definition = definition;
	}

	@Override
	public String getCategoryName() {
		int category = getCategory();
		// Codes not listed here give an empty string.
		switch (category) {
			case 0 : return "annotation";
			case 1 : return "element";
			case 2 : return "attribute";
			case 3 : return "buildinType";
			case 4 : return "simpleType";
			case 5 : return "complexType";
			case 6 : return "group";
			case 7 : return "attributeGroup";
			case 8 : return "simpleContent";
			case 9 : return "complexContent";
			case 10 : return "all";
			case 11 : return "sequence";
			case 12 : return "choice";
			case 13 : return "extension";
			case 14 : return "restriction";
			case 15 : return "facet";
			case 16 : return "documentation";
			case 18 : return "alternative";
		}
		return "";
	}

	@Override
	public void setMeta(Object meta) {
		_meta = meta;
	}

	@Override
	public Object getMeta() {
		return _meta;
	}

	@Override
	public String getName() {
		return _definition.attributeValue("name");
	}

	@Override
	public XsdQName getQName() {
		// The prefix is looked up by this schema's target namespace URI among the namespaces on
		// the root element of the metadata root's document; when none is declared there, the
		// schema's own target namespace prefix is used.
		Namespace ns = getSchema().getMetaData().getRoot().getXmlDefinition().getRootElement().getNamespaceForURI(getSchema().getTargetNamespaceURI());
		String prefix;
		if (ns == null)
			prefix = getSchema().getTargetNamespacePrefix();
		else
			prefix = ns.getPrefix();
		return new XsdQName(prefix, getName(), getSchema());
	}

	@Override
	public void setName(String name) {
		// Only an existing name attribute is overwritten, so a definition without one stays
		// unnamed, yet the CHANGED event still fires.
		if (getXmlDefinition().attribute("name") != null) {
			getXmlDefinition().addAttribute("name", name);
		}
		getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED));
	}

	/**
	 * removes the name-attribute from the Element
	 */
	@Override
	public void removeName() {
		XmlUtil.removeAttribute(getXmlDefinition(), "name");
		getSchema().fireEvent(new XsdEvent(this, XsdEvent.ACTION.CHANGED));
	}

	@Override
	public void setId(String id) {
		getXmlDefinition().addAttribute("id", id);
	}

	@Override
	public String getId() {
		// A missing id yields an empty string rather than null.
		return getXmlDefinition().attributeValue("id", "");
	}

	@Override
	public XsdDocument getSchema() {
		return _schema;
	}

	@Override
	public void setSchema(XsdDocument schema) {
		_schema = schema;
	}

	@Override
	public Element getXmlDefinition() {
		return _definition;
	}

	@Override
	public void setXmlDefinition(Element element) {
		// replaces the current definition element at the same position within its parent
		if (_definition != null) {
			// The old element needs a parent element; the new one is detached from wherever it was
			// and inserted at the old index, which keeps sibling order.
			Element parent = _definition.getParent();
			int idx = parent.elements().indexOf(_definition);
			parent.elements().remove(idx);
			parent.elements().add(idx, (Element) element.detach());
		}
		_definition = element;
	}

	@Override
	public XsdBit getParent() {
		return _parent;
	}

	@Override
	public void setParent(XsdBit parent) {
		_parent = parent;
	}

	@Override
	public String toString() {
		return getSchema().getTargetNamespaceURI() + ":" + getName();
	}


	/**
	 * clear all related instance elements, attributes, text ...
	 * find the topmost element in Tree and clear it
	 */
	@Override
	public void clearInstance() {
		XsdElement root = null;
		XsdBit worker = this;
		// Each step climbs with XsdHelper.getParent, and the last non-null result is cast to an
		// element and taken as root; if the first step already returns null, nothing is cleared.
		do {
			worker = XsdHelper.getParent(worker, 1);
			if (worker != null)
				root = (XsdElement) worker;
		}
		while (worker != null);
		if (root != null)
			((XsdElementImpl) root).clearInstanceElement();
	}

	@Override
	public void prepareInstance(XsdBit parentBit, Node parentInstance) {
	}

	@Override
	public XsdAnnotation getAnnotation() {
		// An absent annotation child is not cached, so later calls look again and pick up one
		// added afterwards.
		if (_annotation == null) {
			Element annotation = _definition.element("annotation");
			if (annotation != null)
				_annotation = XsdHelper.createAnnotation(this, annotation, getSchema());
		}
		return _annotation;
	}

	@Override
	public String getDocumentation() {
		StringBuilder buffer = new StringBuilder();
		XsdAnnotation annotation = getAnnotation();
		if (annotation != null) {
			// Texts are trimmed and joined by newlines with none after the last, so documentations
			// " a " and "b" give "a\nb"; without an annotation the result is empty.
			Iterator<XsdDocumentation> iterator = annotation.getDocumentations().iterator();
			while (iterator.hasNext()) {
				XsdDocumentation documentation = iterator.next();
				buffer.append(documentation.getText().trim());
				if (iterator.hasNext())
					buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	@Override
	public boolean isReference() {
		return false;
	}

	private boolean _isRecursive = false;
	@Override
	public void setRecursive(boolean isRecursive) {
		XsdHelper.log(this, "setRecursive()", "");
		_isRecursive = isRecursive;
	}
	@Override
	public boolean isRecursive() {
		return _isRecursive;
	}
}
