/*
 * Declares what a single rule exposes beyond common rule data: variables, a schema path and
 * element, an organigram UID, and an XPath with its version and namespace prefixes.
 * Implementations serialize it under a "rule" root.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public interface SingleRuleData extends RuleData {
	
	String ROOT_ELEMENT_NAME = "rule";

	RuleVariables getVariables();
	List<RuleVariable> getVariablesList();
	List<RuleVariable> getVariablesList(boolean omitVariableWrapperVars);
	void setVariables(List<RuleVariable> ruleVariables);
	String getSchemaFilePath();
	QName getSchemaElementName();
	WorkflowUID getOrganigramUID();
	String getXPath();
	String getXPathVersion();
	Map<String, String> getXPathNamespaces();

}
