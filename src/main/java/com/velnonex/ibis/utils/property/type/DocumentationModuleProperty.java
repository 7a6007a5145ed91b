/*
 * Keeps a dom4j element that lists documentation portlets, but stores it only as XML text.
 * getValue reparses that text on each call, so changes to a returned element are not kept unless
 * it is passed back to setValue. The display name and description come from language strings.
 * Serialization reads and writes the raw XML through fromXml and asXml, and createDefault builds a
 * starting element with one enabled portlet.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DocumentationModuleProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;

	public DocumentationModuleProperty() {
		super();
		this.setType(DocumentationModuleProperty.class);
	}

	public DocumentationModuleProperty(String name) {
		this();
		this.setName(name);
	}
	

	
	@Override
	public String getDisplayName() {
		
		return BasePanel.getLangString("DocumentationModuleName");
	}
	
	@Override
	public String getShortDescription() {
		
		return BasePanel.getLangString("DocumentationModuleInfo");
	}

	@Override
	public void setValue(Object value) {
		if (value != null) {
			// Only an Element is accepted, and it is stored as XML text. Null is ignored, so
			// setValue cannot clear an existing value.
			if (!(value instanceof Element)) {
				throw new IllegalValueException(value, this);
			}
			super.setValue(((Element) value).asXML());
		}
	}

	@Override
	public Object getValue() {
		
		String value = (String) super.getValue();
		if(value == null) {
			return null;
		}
		return XmlUtil.parseTextAsElement(value);
	}
	
	@Override
	public boolean valueIsNull() {
		
		// Tests the stored text directly, so the XML is not parsed just to check for null.
		return super.getValue() == null;
	}

	@Override
	protected void setValueFromElementText(String elementText) {

		// Element text is taken as raw XML and stored without being parsed or checked.
		fromXml(elementText);
	}

	@Override
	protected String getStringForSerializationElementContent() {

		return asXml();
	}
	
	public Element getDocumentationModule() {
		
		return (Element) getValue();
	}
	
	public List<Element> getEnabledDocumentationPortlets() {
		
		List<Element> list = new ArrayList<Element>();
		
		// Fails with NullPointerException when no value is set, because getDocumentationModule
		// then returns null. Only direct "Portlet" children are visited.
		for (Iterator<?> it = getDocumentationModule().elementIterator("Portlet"); it.hasNext(); ) {
			
			Element envelope = (Element) it.next();
			
			// A missing enabled attribute counts as "false", and only the exact text "true"
			// enables a portlet, so "TRUE" does not.
			if("true".equals(envelope.attributeValue("enabled", "false"))) {				
				
				list.add(envelope);				
			}
		}
		
		return list;
	}

	public String asXml() {

		return (String) super.getValue();
	}

	public void fromXml(String xml) {

		super.setValue(xml);
	}
	
	
	@Override
	public String toString() {
		
		return TasklistsProperty.getViewString(getDocumentationModule());
	}
	
	/**
	 * 
	 * @return Element
	 */
	public static Element createDefault() {

		// The default has one enabled portlet listing all six diagram types, an empty user group
		// and no default diagram.
		Element root = DocumentHelper.createElement("DocumentationModule");

		Element portlet = root.addElement("Portlet");

		portlet.addAttribute("name", "Documentation module");
		portlet.addAttribute("enabled", "true");

		Element displayDiagramTypes = portlet.addElement("displayDiagramTypes");
		displayDiagramTypes
				.addComment("Use this option to filter by diagram types, Eg: bpd, technical, organigram, systemdiagram, constraintsdiagram, processmap");
		displayDiagramTypes
				.addText("bpd, technical, organigram, systemdiagram, constraintsdiagram, processmap");

		Element userGroupEle = portlet.addElement("userGroup");
		userGroupEle
				.addComment("Use this option to filter by user group Eg: BusinessProcessCenter, admin");
		userGroupEle.addText("");

		Element displayDiagramEle = portlet.addElement("displayDiagram");
		displayDiagramEle.addAttribute("diagramToDisplayByDefault", "");

		return root;
	}
}
