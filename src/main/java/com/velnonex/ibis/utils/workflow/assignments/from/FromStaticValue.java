/*
 * Holds a constant used as an assignment's source: either plain text, optionally masked as a
 * password, or an XML document. The two setters each clear the other field, and the constructors
 * set only one, so at most one of text and document is set. The value is written as a
 * `<from><literal>` element in dom4j or W3C form: masked text is ciphered with PropertyHelper, and
 * a document is stored as escaped text flagged by containsEscapedXml. The nested factory reverses
 * this by choosing between a child element, escaped XML, and plain or deciphered text.
 * getDisplayValue builds a quoted, shortened preview that toString reuses.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.w3c.dom.NodeList;

public class FromStaticValue implements I_SingleAssignment.From {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used to warn when a null value is given and to log at debug level when the XML preview
	 * cannot be written.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(FromOutputDataStream.class);
	/**
	 * Default cap for getDisplayValue(); a 100-character text shows its first 80 characters
	 * followed by "...".
	 */
	private static final int MAX_DISPLAY_CHARS = 80;

	/**
	 * Text form of the value; set to null whenever a document is assigned.
	 */
	private String textValue;
	/**
	 * Document form of the value; when non-null it puts every method into XML mode through
	 * isTextInformationItem.
	 */
	private Document elementValue;
	/**
	 * Masks the value in the display and search strings, and makes serialization cipher the text
	 * and mark it with isPassword.
	 */
	private boolean isPasswordOrMaskedString;
	
	
	/**
	 * Null is accepted with only a warning; getTextValue then reports "".
	 */
	public FromStaticValue(String textValue) {
		if (textValue == null) {
			Tracer.warn("FromStaticValue initialized with null value!");
		}
		this.textValue = textValue;
	}
	
	public FromStaticValue(Document elementValue) {
		if (elementValue == null) {
			Tracer.warn("FromStaticValue initialized with null value!");
		}
		this.elementValue = elementValue;
	}

	@Override
	public Type getType() {
		return Type.STATIC_VALUE;
	}

	/**
	 * Text mode is chosen whenever no document is held, so an instance with both fields null
	 * counts as text and displays as "".
	 */
	public boolean isTextInformationItem() {
		return elementValue == null;
	}
	
	public String getDisplayValue() {
		return getDisplayValue(MAX_DISPLAY_CHARS);
	}

	
	/**
	 * Text is returned quoted and truncated, or as a fixed "*****" when masked. A document is
	 * written compactly, without its XML declaration and with trimmed text, and is prefixed with
	 * "XML: ". Any failure is logged and yields "" instead of an exception.
	 */
	public String getDisplayValue(int maxDisplayChars) {
		if (isTextInformationItem()) {
			return isPasswordOrMaskedString ? "\"*****\"" : "\"" + stripDisplayText(getTextValue(), maxDisplayChars) + "\"";
		} else {
			String xmlString = null;
			if(elementValue != null) {
				OutputFormat format = XmlUtil.createCompactFormat(elementValue);
				format.setSuppressDeclaration(true);
				format.setTrimText(true);
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					XmlUtil.documentToOutputStream(elementValue, outputStream, format);
					// The bytes are decoded with the same encoding the format wrote them in, so
					// non-ASCII content is shown correctly.
					xmlString = "XML: \"" + stripDisplayText(outputStream.toString(format.getEncoding()), maxDisplayChars) + "\"";
				} catch (Exception ex) {
					Tracer.debug("getDisplayValue()", ex);					
				}
			}
			if (xmlString == null) {
				xmlString = "";
			}
			return xmlString;
		}
	}
	
	
	/**
	 * A negative limit turns truncation off; "abcdef" with limit 3 becomes "abc...", and with
	 * limit 0 becomes "...". The value must be non-null, which getTextValue ensures.
	 */
	private String stripDisplayText(String value, int maxDisplayChars) {
		if (value.length() > maxDisplayChars && maxDisplayChars >= 0) {
			return value.substring(0, maxDisplayChars) + "...";
		} else {
			return value;
		}
	}
		
	public String getTextValue() {
		return textValue != null ? textValue : "";
	}
	
	public Document getElementValue() {
		return elementValue;
	}
	
	/**
	 * Switches to text mode by dropping any document; the masked flag is left unchanged.
	 */
	public void setTextValue(String textValue) {
		if (textValue == null) {
			Tracer.warn("setting FromStaticValue with null value!");
		}
		this.textValue = textValue;
		elementValue = null;
	}
	
	/**
	 * Switches to document mode by dropping the text; a null document leaves the instance in text
	 * mode with empty text.
	 */
	public void setElementValue(Document elementValue) {
		if (elementValue == null) {
			Tracer.warn("FromStaticValue initialized with null value!");
		}
		textValue = null;
		this.elementValue = elementValue;
	}

	public boolean isPasswordOrMaskedString() {
		return isPasswordOrMaskedString;
	}
	
	public void setPasswordOrMaskedString(boolean isPasswordOrMaskedString) {
		this.isPasswordOrMaskedString = isPasswordOrMaskedString;
	}


	@Override
	public Set<String> getReadVariableNames() {
		return null;
	}

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		//nothing happens
	}

	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	/**
	 * Masked text gets isPassword="true" and ciphered content. A document is serialized into the
	 * text and flagged with containsEscapedXml="true". A document without a root element leaves
	 * the literal empty.
	 */
	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		Element literalElement = DocumentHelper.createElement("literal");
		if (isTextInformationItem()) {
			String staticValue = getTextValue();
			if (isPasswordOrMaskedString) {
				literalElement.addAttribute("isPassword", "true");
				staticValue = PropertyHelper.cipherPassword(staticValue);
			}
			literalElement.setText(staticValue);
		} else if (elementValue != null && elementValue.getRootElement() != null) {
			literalElement.addAttribute("containsEscapedXml", "true");
			literalElement.setText(XmlUtil.serialize(elementValue));
		}
		fromElement.add(literalElement);
		return fromElement;
	}
	
	/**
	 * Mirrors asDom4JElement for a W3C DOM; the returned element is created by the given document
	 * but not attached to it.
	 */
	@Override
	public org.w3c.dom.Element asW3cDomElement(org.w3c.dom.Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		org.w3c.dom.Element literalElement = document.createElement("literal");
		if (isTextInformationItem()) {
			String staticValue = getTextValue();
			if (isPasswordOrMaskedString) {
				literalElement.setAttribute("isPassword", "true");
				staticValue = PropertyHelper.cipherPassword(staticValue);
			}
			if (staticValue != null) {
				literalElement.appendChild(document.createTextNode(staticValue));
			}
		} else if (elementValue != null && elementValue.getRootElement() != null) {
			literalElement.setAttribute("containsEscapedXml", "true");
			literalElement.appendChild(document.createTextNode(XmlUtil.serialize(elementValue)));
		}
		fromElement.appendChild(literalElement);
		return fromElement;
	}

	/**
	 * A masked value yields "" so its secret never matches a search; text is checked before the
	 * document.
	 */
	@Override
	public String getStringForSearch() {
		if (isPasswordOrMaskedString) return "";
		if (textValue != null) return textValue;
		if (elementValue != null) return elementValue.asXML();
		return "";
	}
	
	@Override
	public String toString() {
		return "(" + getType() + ") " + getDisplayValue();
	}
	
	
	
	
//FACTORY

	public static class FromStaticValueFactory implements I_FromFactory<FromStaticValue> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// Any from element with a literal child is claimed by this factory.
			return fromElement.element("literal") != null;
		}

		@Override
		public FromStaticValue newInstance(Element fromElement) {
			Element literalElement = fromElement.element("literal");
			FromStaticValue from;
			if (!literalElement.elements().isEmpty()) {
				// Only the first child element is used; it is copied so the new document does not
				// take it from the source tree.
				Element staticValueElement = literalElement.elements().get(0).createCopy();
				from = new FromStaticValue(DocumentHelper.createDocument(staticValueElement));
			} else if (literalElement.attributeValue("containsEscapedXml") != null
					&& literalElement.attributeValue("containsEscapedXml").equalsIgnoreCase("true")) {
				from = new FromStaticValue(XmlUtil.parseTextAsDocument(literalElement.getText()));
			} else {
				String staticValue = literalElement.getText();
				boolean isPassword = false;
				if (literalElement.attributeValue("isPassword") != null 
						&& literalElement.attributeValue("isPassword").equalsIgnoreCase("true")) {
					isPassword = true;
					// Reverses the cipherPassword call made during serialization, so a masked
					// value round-trips to its clear text while staying flagged as masked.
					staticValue = PropertyHelper.decipherPassword(staticValue);
				}
				
				from = new FromStaticValue(staticValue);
				from.setPasswordOrMaskedString(isPassword);
			}
			return from;
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// getElementsByTagName searches all descendants, so exactly one literal anywhere below
			// the from element is required.
			return fromElement.getElementsByTagName("literal").getLength() == 1;
		}
		
		@Override
		public FromStaticValue newInstance(org.w3c.dom.Element fromElement) {
			NodeList literalNodeList = fromElement.getElementsByTagName("literal");
			org.w3c.dom.Element literalElement = (org.w3c.dom.Element) literalNodeList.item(0);
			FromStaticValue from;
			// "*" matches any descendant element; the first one in document order is converted to
			// dom4j and cloned.
			if (literalElement.getElementsByTagName("*").getLength() > 0) {
				Element staticValueElement = (Element) XmlW3CUtil.convertToDOM4j(
						literalElement.getElementsByTagName("*").item(0), true).clone();
				from = new FromStaticValue(DocumentHelper.createDocument(staticValueElement));
			} else if (literalElement.getAttribute("containsEscapedXml").equalsIgnoreCase("true")) {
				from = new FromStaticValue(XmlUtil.parseTextAsDocument(literalElement.getTextContent()));
			} else {
				String staticValue = literalElement.getTextContent();
				boolean isPassword = false;
				if (literalElement.getAttribute("isPassword").equalsIgnoreCase("true")) {
					isPassword = true;
					staticValue = PropertyHelper.decipherPassword(staticValue);
				}
				
				from = new FromStaticValue(staticValue);
				from.setPasswordOrMaskedString(isPassword);
			}
			return from;	
		}
	}
}
