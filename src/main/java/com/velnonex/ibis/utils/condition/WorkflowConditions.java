/*
 * Groups WorkflowCondition objects that share one connector for the whole list, AND or OR. A
 * string is split on @@@AND@@@ or @@@OR@@@ and each piece is parsed as a WorkflowCondition. A
 * property handler is searched for a key ending in @@@DeMuxInput, and that key's value is parsed
 * the same way. toString rejoins the conditions with the current connector, while the XPath
 * version and namespace map are only stored and returned.
 */
package com.velnonex.ibis.utils.condition;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WorkflowConditions {
	
	// Variables for storing WorkflowCondition
	private static final String PROPERTY_CONNECTOR_AND = "@@@AND@@@";
	private static final String PROPERTY_CONNECTOR_OR = "@@@OR@@@";
	
	private static final int CONNECTION_TYPE_AND = 1;
	private static final int CONNECTION_TYPE_OR = 2;
	
	private static final String ELEMENT_NAME_CONDITIONS = "conditions";	
	
	private final List<WorkflowCondition> workflowConditions = new ArrayList<WorkflowCondition>();
	/**
	 * Stays AND unless parsing finds the OR connector or setOrConnected is called.
	 */
	private int connectionType = CONNECTION_TYPE_AND;
	private String xPathVersion = "1.0";
	/**
	 * Starts empty; setNamespaces replaces the map itself, null included.
	 */
	private Map<String, String> namespaceMap = new HashMap<>();
	
	public WorkflowConditions(){
	}
	
	public WorkflowConditions(IBISPropertyHandler handler){
		parseHandler(handler);
	}
	
	public WorkflowConditions(String conditions){
		parseWorkflowConditions(conditions);
	}
	
	public WorkflowConditions(WorkflowCondition workflowCondition) {
		addWorkflowCondition(workflowCondition);
	}
	
	public void addWorkflowCondition(WorkflowCondition workflowCondition){
		workflowConditions.add(workflowCondition);
	}
	
	public Element asXML(){
		Element conditionsElement = DocumentHelper.createElement(ELEMENT_NAME_CONDITIONS);
		
		List<WorkflowCondition> conditionList = getConditionList();
		
		for (WorkflowCondition workflowCondition : conditionList){
			conditionsElement.add(workflowCondition.asXML());
		}

		return conditionsElement;
	}
	
	public List<WorkflowCondition> getConditionList() {
		// The live list is returned, so changes made by callers alter this object and its output.
		return workflowConditions;
	}

	public String getXPathVersion() {
		return xPathVersion;
	}

	public boolean isAndConnected(){
		return connectionType == CONNECTION_TYPE_AND;
	}
	
	public boolean isOrConnected(){
		return connectionType == CONNECTION_TYPE_OR;
	}
	
	private void parseHandler(IBISPropertyHandler handler){
		// Only the first matching entry in the handler's iteration order is parsed; a non-String
		// key or matching value throws ClassCastException.
		Set<Map.Entry<Object, Object>> entries = handler.toProperties().entrySet();
		for (Map.Entry<Object, Object> entry : entries) {
            String key = (String)entry.getKey();
            if (key.endsWith("@@@DeMuxInput")) {
                parseWorkflowConditions((String)entry.getValue());
                break;
            }
        }
	}
	
	private void parseWorkflowConditions(String workflowConditions){
		if (StringUtil.isNotSet(workflowConditions))
			return;
		
		// AND is checked first, so a string holding both connectors is split on AND only; a string
		// with neither becomes a single AND-connected condition.
		if (workflowConditions.contains(PROPERTY_CONNECTOR_AND)){
			setAndConnected();
			setWorkflowConditions(StringUtil.explode(PROPERTY_CONNECTOR_AND, workflowConditions));
		}else if (workflowConditions.contains(PROPERTY_CONNECTOR_OR)){
			setOrConnected();
			setWorkflowConditions(StringUtil.explode(PROPERTY_CONNECTOR_OR, workflowConditions));					
		} else {
			setAndConnected();
			List<String> workflowConditionList = new ArrayList<String>();
			workflowConditionList.add(workflowConditions);
			setWorkflowConditions(workflowConditionList);
		}
	}
	
	public void setAndConnected() {
		setConnectionType(CONNECTION_TYPE_AND);
	}

	public void setOrConnected() {
		setConnectionType(CONNECTION_TYPE_OR);
	}

	private void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	private void setWorkflowConditions(List<String> workflowConditionList) {
		// Parsed conditions are appended and never replace ones already held.
		if (workflowConditionList == null || workflowConditionList.isEmpty())
			return;
		
		for (String workflowCondition : workflowConditionList) {
			addWorkflowCondition(new WorkflowCondition(workflowCondition));
		}
	}

	public void setXPathVersion(String xPathVersion) {
		this.xPathVersion = xPathVersion;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		for (WorkflowCondition condition : getConditionList()){
			builder.append(condition.toString());
			if (isAndConnected())
				builder.append(PROPERTY_CONNECTOR_AND);
			else
				builder.append(PROPERTY_CONNECTOR_OR);
		}
		if (builder.length() == 0)
			return "";
		int end;
		// The trailing connector is cut off; with AND, a@@@=@@@b and c@@@Exists give
		// a@@@=@@@b@@@AND@@@c@@@Exists.
		if (isAndConnected()){
			end = builder.length() - PROPERTY_CONNECTOR_AND.length();
		} else {
			end = builder.length() - PROPERTY_CONNECTOR_OR.length();
		}
		// A single condition whose text is empty leaves end at zero, so the result is empty rather
		// than a bare connector.
		if (end > 0) {
			return builder.substring(0, end);
		} else {
			return "";
		}
	}

	public void setNamespaces(Map<String, String> namespaceMap){
		this.namespaceMap = namespaceMap;
	}
	
	public Map<String, String> getNamespaceMap() {
		return namespaceMap;
	}
}
