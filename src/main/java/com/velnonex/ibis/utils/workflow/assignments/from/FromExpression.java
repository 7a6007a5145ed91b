/*
 * Holds a raw expression string as an assignment source. It writes the string as the text of a
 * "from" element that carries a fixed expressionLanguage attribute. Its factory accepts any
 * element, which makes it the final fallback in SingleAssignmentFactory's ordered list.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class FromExpression implements I_SingleAssignment.From {
	private static final long serialVersionUID = 1L;

	private String stringValue;
	/**
	 * Written on every serialization but never read back by the factory, so any parsed expression
	 * keeps this language regardless of what the element declared.
	 */
	private static final String EXPRESSION_LANGUAGE_DEFAULT = "urn:oasis:names:tc:wsbpel:2.0:sublang:xpath1.0";

	public FromExpression(String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public I_SingleAssignment.From.Type getType() {
		return I_SingleAssignment.From.Type.EXPRESSION;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// The expression text itself is scanned for variable names.
		return I_SingleAssignment.From.super.getUsedVariableNames(stringValue);
	}

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		if (stringValue != null) {
			stringValue = XPathUtil.replaceVariableNamesInXPath(stringValue, variableName, newVariableName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute("expressionLanguage", EXPRESSION_LANGUAGE_DEFAULT);
		fromElement.setText(getStringValue());

		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute("expressionLanguage", EXPRESSION_LANGUAGE_DEFAULT);

		// With a null value no text node is added, so the element is empty and re-parsing it
		// through the W3C factory yields "".
		if (getStringValue() != null) {
			fromElement.appendChild(document.createTextNode(getStringValue()));
		}
		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		return (stringValue != null) ? stringValue : "";
	}

	@Override
	public String toString() {
		return "(" + getType() + ") " + stringValue;
	}

	public static class FromExpressionFactory implements I_FromFactory<FromExpression> {
		@Override
		public boolean isSerializationElement(Element fromElement) {
			// Always true, so every element that reaches this factory becomes an expression.
			return true;
		}

		@Override
		public FromExpression newInstance(Element fromElement) {
			return new FromExpression(fromElement.getText());
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			return true;
		}

		@Override
		public FromExpression newInstance(org.w3c.dom.Element fromElement) {
			String expressionValue = "";
			// Only the first child node is read. If that child is an element rather than text, DOM
			// returns null as its node value, and the expression is null.
			if (fromElement.getFirstChild() != null) {
				expressionValue = fromElement.getFirstChild().getNodeValue();
			}
			return new FromExpression(expressionValue);
		}

	}
}
