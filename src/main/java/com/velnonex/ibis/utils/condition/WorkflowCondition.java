/*
 * Models one condition as a left value, an operator and an optional right value, each side tagged
 * with a ValueType. parse reads a flat form whose parts are joined by @@@, with type markers on
 * the operator part: a WFSP prefix marks the left side as a workflow variable, a WFSP or DATA
 * suffix marks the right side, and no suffix means a static right value. toString writes that same
 * form back, and asXML renders the condition as a condition element.
 */
package com.velnonex.ibis.utils.condition;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WorkflowCondition {
	
	// Variables for storing WorkflowCondition
	private static final String PROPERTY_WF_EXPXPATH = "EXPXPATH";
	private static final String PROPERTY_WF_SYSTEMPROPERTY = "WFSP";
	private static final String PROPERTY_WF_DELIMITER = "@@@";
	private static final String PROPERTY_WF_DATA = "DATA";

	public enum Operator {None, Equals, NotEquals, LowerThan, GreaterThan, LowerThanEquals, GreaterThanEquals, Exists, NotExists, XPath}
	public enum ValueType {None, WorkflowVariable, DataStream, XPath, Static}
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowCondition.class);
	private static final String OPERATOR_EQUALS = "=";
	private static final String OPERATOR_NOTEQUALS = "!=";
	private static final String OPERATOR_GREATERTHAN = ">";
	private static final String OPERATOR_GREATERTHANEQUALS = ">=";
	private static final String OPERATOR_LOWERTHAN = "<";
	private static final String OPERATOR_LOWERTHANEQUALS = "<=";
	private static final String OPERATOR_EXISTS = "Exists";
	private static final String OPERATOR_NOTEXISTS = "NotExists";
	private static final String OPERATOR_XPATH = "XPath";
	
	private static final String ELEMENT_NAME_CONDITION = "condition";
	private static final String ELEMENT_NAME_OPERATOR = "operator";
	private static final String ELEMENT_NAME_LEFTVALUE = "leftValue";
	private static final String ELEMENT_NAME_RIGHTVALUE = "rightValue";

	private static final String ATTRIBUTE_NAME_TYPE = "type";
	private static final String ATTRIBUTE_VALUE_VALUETYPE_DATASTREAM = "D";
	private static final String ATTRIBUTE_VALUE_VALUETYPE_WORKLFOWVARIABLE = "V";
	private static final String ATTRIBUTE_VALUE_VALUETYPE_XPATH = "X";
	private static final String ATTRIBUTE_VALUE_VALUETYPE_STATIC = "S";
	
	public WorkflowCondition(){}
	
	public WorkflowCondition(String workflowCondition){
		parse(workflowCondition);
	}
	
	/**
	 * Static and None give an empty string, which is why toString writes no marker for a static
	 * right value and parse reads an unmarked right side as Static.
	 */
	public static String getValueTypeAsString(ValueType valueType){
		if (valueType == ValueType.WorkflowVariable)
			return PROPERTY_WF_SYSTEMPROPERTY;
		else if (valueType == ValueType.XPath)
			return PROPERTY_WF_EXPXPATH;
		else if (valueType == ValueType.DataStream)
			return PROPERTY_WF_DATA;
		else
			return "";
	}
	
	public static String getOperatorAsString(Operator operator){
		if (operator == Operator.Equals)
			return OPERATOR_EQUALS;
		else if (operator == Operator.NotEquals)
			return OPERATOR_NOTEQUALS;
		else if (operator == Operator.GreaterThan)
			return OPERATOR_GREATERTHAN;
		else if (operator == Operator.GreaterThanEquals)
			return OPERATOR_GREATERTHANEQUALS;
		else if (operator == Operator.LowerThan)
			return OPERATOR_LOWERTHAN;
		else if (operator == Operator.LowerThanEquals)
			return OPERATOR_LOWERTHANEQUALS;
		else if (operator == Operator.Exists)
			return OPERATOR_EXISTS;
		else if (operator == Operator.NotExists)
			return OPERATOR_NOTEXISTS;
		else if (operator == Operator.XPath)
			return OPERATOR_XPATH;
		else
			return "";
	}
	
	/**
	 * With these defaults an empty condition prints as @@@: the empty left value, the delimiter,
	 * then empty text for the None type and the None operator.
	 */
	private Operator operator = Operator.None;
	private ValueType leftValueType = ValueType.None;
	private ValueType rightValueType = ValueType.None;
	
	private String rightValue = "";
	private String leftValue = "";
	
	public Element asXML(){
		Element conditionElement = DocumentHelper.createElement(ELEMENT_NAME_CONDITION);

		// The leftValue element is left out for None; the type letter is D, V or X, and any other
		// type, Static included, gets an empty type attribute.
		if (getLeftValueType() != ValueType.None){
			Element leftValueElement = conditionElement.addElement(ELEMENT_NAME_LEFTVALUE);
			
			String leftValueType = "";
			if (getLeftValueType() == ValueType.DataStream){
				leftValueType = ATTRIBUTE_VALUE_VALUETYPE_DATASTREAM;
			}else if (getLeftValueType() == ValueType.WorkflowVariable){
				leftValueType = ATTRIBUTE_VALUE_VALUETYPE_WORKLFOWVARIABLE;
			}else if (getLeftValueType() == ValueType.XPath){
				leftValueType = ATTRIBUTE_VALUE_VALUETYPE_XPATH;
			}		
			
			leftValueElement.addAttribute(ATTRIBUTE_NAME_TYPE, leftValueType);
			leftValueElement.setText(getLeftValue());
		}

		// The operator element is always written, with empty text for None.
		conditionElement.addElement(ELEMENT_NAME_OPERATOR).setText(getOperatorAsString(getOperator()));
		
		// On the right side the letters are D, V or S, so an XPath right side also gets an empty
		// type attribute.
		if (getRightValueType() != ValueType.None){
			Element rightValueElement = conditionElement.addElement(ELEMENT_NAME_RIGHTVALUE);
			
			String rightValueType = "";
			if (getRightValueType() == ValueType.DataStream){
				rightValueType = ATTRIBUTE_VALUE_VALUETYPE_DATASTREAM;
			}else if (getRightValueType() == ValueType.WorkflowVariable){
				rightValueType = ATTRIBUTE_VALUE_VALUETYPE_WORKLFOWVARIABLE;
			}else if (getRightValueType() == ValueType.Static){
				rightValueType = ATTRIBUTE_VALUE_VALUETYPE_STATIC;
			}		
			
			rightValueElement.addAttribute(ATTRIBUTE_NAME_TYPE, rightValueType);
			rightValueElement.setText(getRightValue());
		}
		
		return conditionElement;
	}

	public String getLeftValue() {
		return leftValue;
	}

	public ValueType getLeftValueType() {
		return leftValueType;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getRightValue() {
		return rightValue;
	}

	public ValueType getRightValueType() {
		return rightValueType;
	}

	
	
	private void parse(String workflowCondition){
		// Unset input leaves every field at its default.
		if (StringUtil.isNotSet(workflowCondition))
			return;
		
		// The delimiter splits the string into the left value, the operator part and, when
		// present, the right value.
		List<String> conditionsParts = StringUtil.explode(PROPERTY_WF_DELIMITER, workflowCondition);
		
		// Two parts form a test on the left value alone; flag@@@Exists gives a DataStream left
		// side and the Exists operator.
		if (conditionsParts.size() == 2){
			
			String varLeft = conditionsParts.get(0);
			String operator = conditionsParts.get(1);
			
			ValueType leftType = ValueType.DataStream;
			
			if (operator.startsWith(PROPERTY_WF_SYSTEMPROPERTY)){
				leftType = ValueType.WorkflowVariable;
				operator = operator.substring(PROPERTY_WF_SYSTEMPROPERTY.length());
            }
			
			// Checked after any WFSP prefix is stripped, so both EXPXPATH and WFSPEXPXPATH make
			// the left side XPath, overriding WorkflowVariable.
			if (operator.equals(PROPERTY_WF_EXPXPATH)){
				leftType = ValueType.XPath;
			}
			
			setLeftValueType(leftType);
			
			setLeftValue(varLeft);
			setOperator(operator);
		
		} else if (conditionsParts.size() == 3){
		
			// Worked example: price@@@WFSP>=DATA@@@total gives left type WorkflowVariable once
			// WFSP is stripped. The remaining >=DATA then loses its DATA suffix for a DataStream
			// right side, leaving >= as GreaterThanEquals.
			String varLeft = conditionsParts.get(0);
			String varRight = conditionsParts.get(2);
			String operator = conditionsParts.get(1);
			
			if (operator.startsWith(PROPERTY_WF_SYSTEMPROPERTY)){
				setLeftValueType(ValueType.WorkflowVariable);
				operator = operator.substring(PROPERTY_WF_SYSTEMPROPERTY.length());
            }else{
            	setLeftValueType(ValueType.DataStream);
            }
			
			// The right marker is looked for only after the left prefix is removed, so WFSP=WFSP
			// tags both sides as workflow variables with operator =.
			if (operator.endsWith(PROPERTY_WF_SYSTEMPROPERTY)){
				setRightValueType(ValueType.WorkflowVariable);
				operator = operator.substring(0, operator.length() - PROPERTY_WF_SYSTEMPROPERTY.length());
            }else if (operator.endsWith(PROPERTY_WF_DATA)){
				setRightValueType(ValueType.DataStream);
				operator = operator.substring(0, operator.length() - PROPERTY_WF_DATA.length());
            }else{
            	setRightValueType(ValueType.Static);
            }
			
			setLeftValue(varLeft);
			setRightValue(varRight);
			setOperator(operator);
		
		
		}else{
			// Any other part count only logs at debug level, and the fields keep their earlier
			// values.
			if (TRACER.isDebugEnabled())
				TRACER.debug("parseWorkflowCondition(): unable to parse condition [" + workflowCondition + "].");
		}
	}
	
	public void setLeftValue(String leftValue) {
		this.leftValue = leftValue;
	}


	public void setLeftValueType(ValueType leftValueType) {
		this.leftValueType = leftValueType;
	}


	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Each check is an exact, case-sensitive equals, so the order of the checks does not matter;
	 * any text matching no constant yields None.
	 */
	private void setOperator(String operator) {
		if (operator.equals(OPERATOR_EXISTS))
			setOperator(Operator.Exists);
		else if (operator.equals(OPERATOR_NOTEXISTS))
			setOperator(Operator.NotExists);
    	else if (operator.equals(OPERATOR_EQUALS))
    		setOperator(Operator.Equals);
    	else if (operator.equals(OPERATOR_NOTEQUALS))
    		setOperator(Operator.NotEquals);
		else if (operator.equals(OPERATOR_LOWERTHAN))
    		setOperator(Operator.LowerThan);
		else if (operator.equals(OPERATOR_GREATERTHAN))
    		setOperator(Operator.GreaterThan);
    	else if (operator.equals(OPERATOR_LOWERTHANEQUALS))
    		setOperator(Operator.LowerThanEquals);
    	else if (operator.equals(OPERATOR_GREATERTHANEQUALS))
    		setOperator(Operator.GreaterThanEquals);
		else if (operator.equals(OPERATOR_XPATH))
			setOperator(Operator.XPath);
    	else
    		setOperator(Operator.None);
	}


	public void setRightValue(String rightValue) {
		this.rightValue = rightValue;
	}


	public void setRightValueType(ValueType rightValueType) {
		this.rightValueType = rightValueType;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();		
		builder.append(getLeftValue());
		builder.append(PROPERTY_WF_DELIMITER);
		
		// DataStream is the left type parse assumes when no marker is present, so it writes none;
		// WorkflowVariable writes WFSP before the operator and XPath writes EXPXPATH.
		if (getLeftValueType() != ValueType.DataStream)
			builder.append(getValueTypeAsString(getLeftValueType()));

		builder.append(getOperatorAsString(getOperator()));

		// A right side adds marker, delimiter and value after the operator; a static right value a
		// with Equals on a DataStream left value b prints b@@@=@@@a.
		if (getRightValueType() != ValueType.None){
			builder.append(getValueTypeAsString(getRightValueType()));
			builder.append(PROPERTY_WF_DELIMITER);
			builder.append(getRightValue());
		}
		
		return builder.toString();
	}
}
