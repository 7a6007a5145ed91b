/*
 * Represents a source that takes its value from a business rule identified by a UUID. The rule is
 * configured in one of two ways: a usedRuleParam, or the choice of running it either on an XPath
 * or on the data stream. The two setters keep those last two choices mutually exclusive. The class
 * converts to and from a "from" element marked by its businessRule attribute, and its nested
 * factory recognises that attribute.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class FromBpmRule implements I_SingleAssignment.From {
	private static final long serialVersionUID = 1L;

	/**
	 * Written as the businessRule attribute and also returned as the search string.
	 */
	private String ruleUUID;
	private String xPathToExecuteRuleOn;
	private boolean executeRuleOnDataStream;

	/**
	 * When non-null, serialization writes only this value and omits the xPath and data-stream
	 * settings; parsing likewise ignores those when the attribute is present.
	 */
	private String usedRuleParam;

	public FromBpmRule(String ruleUUID) {
		this.ruleUUID = ruleUUID;
	}

	@Override
	public I_SingleAssignment.From.Type getType() {
		return I_SingleAssignment.From.Type.BUSINESS_RULE;
	}

	public String getRuleUUID() {
		return ruleUUID;
	}

	public void setRuleUUID(String ruleUUID) {
		this.ruleUUID = ruleUUID;
	}

	/**
	 * A non-empty xPath clears the data-stream flag, while a null or empty one leaves it
	 * untouched. setExecuteRuleOnDataStream(false) does not call back, so the mutual updates end
	 * after one step.
	 */
	public void setXPathToExecuteRuleOn(String xPathToExecuteRuleOn) {
		this.xPathToExecuteRuleOn = xPathToExecuteRuleOn;
		if (StringUtil.isSet(xPathToExecuteRuleOn)) {
			setExecuteRuleOnDataStream(false);
		}
	}

	public String getXPathToExecuteRuleOn() {
		return xPathToExecuteRuleOn;
	}

	/**
	 * true clears the xPath by setting it to null, and because null is not "set" that call does
	 * not reset the flag. Example: xPath "/r" then flag true gives xPath null and flag true.
	 */
	public void setExecuteRuleOnDataStream(boolean executeRuleOnDataStream) {
		this.executeRuleOnDataStream = executeRuleOnDataStream;
		if (executeRuleOnDataStream) {
			setXPathToExecuteRuleOn(null);
		}
	}

	public boolean isExecuteRuleOnDataStream() {
		return executeRuleOnDataStream;
	}

	public void setUsedRuleParam(String usedRuleParam) {
		this.usedRuleParam = usedRuleParam;
	}

	public String getUsedRuleParam() {
		return usedRuleParam;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// Variable names come only from the xPath; usedRuleParam is not scanned.
		return I_SingleAssignment.From.super.getUsedVariableNames(xPathToExecuteRuleOn);
	}

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		// Renaming touches only the xPath; usedRuleParam and the rule UUID are left as they are.
		if (xPathToExecuteRuleOn != null) {
			xPathToExecuteRuleOn = XPathUtil
					.replaceVariableNamesInXPath(xPathToExecuteRuleOn, variableName, newVariableName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute("businessRule", ruleUUID);

		if (usedRuleParam != null) {
			fromElement.addAttribute("usedRuleParam", usedRuleParam);
		} else {
			fromElement.addAttribute("xPathToExecuteRuleOn", xPathToExecuteRuleOn);
			fromElement.addAttribute("executeRuleOnDataStream", Boolean.toString(executeRuleOnDataStream));
		}

		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute("businessRule", ruleUUID);

		if (usedRuleParam != null) {
			fromElement.setAttribute("usedRuleParam", usedRuleParam);
		} else {
			// Unlike the dom4j form, the xPath attribute is written only when it is non-empty; the
			// flag is written in both forms.
			if (StringUtil.isSet(xPathToExecuteRuleOn)) {
				fromElement.setAttribute("xPathToExecuteRuleOn", xPathToExecuteRuleOn);
			}
			fromElement.setAttribute("executeRuleOnDataStream", Boolean.toString(executeRuleOnDataStream));
		}

		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		return ruleUUID;
	}

	@Override
	public String toString() {
		return "(" + getType() + ") " + ruleUUID;
	}

	public static class FromBpmRuleFactory implements I_FromFactory<FromBpmRule> {
		@Override
		public boolean isSerializationElement(Element fromElement) {
			// dom4j test is presence alone, so businessRule="" matches here. The W3C test below
			// needs a non-empty value, because DOM reports a missing attribute as "".
			return fromElement.attributeValue("businessRule") != null;
		}

		@Override
		public FromBpmRule newInstance(Element fromElement) {
			FromBpmRule from = new FromBpmRule(fromElement.attributeValue("businessRule"));

			if (fromElement.attributeValue("usedRuleParam") != null) {
				from.setUsedRuleParam(fromElement.attributeValue("usedRuleParam"));
			} else {
				// The xPath is applied before the flag. When executeRuleOnDataStream is "true",
				// the flag then clears the xPath, so the data stream wins when both attributes are
				// given.
				from.setXPathToExecuteRuleOn(fromElement.attributeValue("xPathToExecuteRuleOn"));
				if ("true".equalsIgnoreCase(fromElement.attributeValue("executeRuleOnDataStream"))) {
					from.setExecuteRuleOnDataStream(true);
				}
			}
			return from;
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			return !fromElement.getAttribute("businessRule").equals("");
		}

		@Override
		public FromBpmRule newInstance(org.w3c.dom.Element fromElement) {
			FromBpmRule from = new FromBpmRule(fromElement.getAttribute("businessRule"));

			if (!fromElement.getAttribute("usedRuleParam").equals("")) {
				from.setUsedRuleParam(fromElement.getAttribute("usedRuleParam"));
			} else {
				// A missing attribute arrives as "", so the stored xPath is "" rather than null,
				// and the flag stays false unless the next check sets it.
				from.setXPathToExecuteRuleOn(fromElement.getAttribute("xPathToExecuteRuleOn"));
				if ("true".equalsIgnoreCase(fromElement.getAttribute("executeRuleOnDataStream"))) {
					from.setExecuteRuleOnDataStream(true);
				}
			}
			return from;
		}

	}
}
