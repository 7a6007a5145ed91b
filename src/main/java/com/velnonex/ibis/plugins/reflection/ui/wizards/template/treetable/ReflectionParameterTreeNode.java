/*
 * Tree node for one parameter. Its element is named after the parameter type, with array="true"
 * when that type is an array, and the element text holds the parameter value. The full class
 * string is kept separately for validation.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable;

import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ReflectionParameterTreeNode extends XmlTreeNode {
	
	public static final String ATTRIBUTE_TYPE_ARRAY = "array";
	public static final String ATTRIBUTE_VALUE_TRUE = "true";
	
	private static final String SIMPLE_ARRAY_INDICATOR = "[]";
	
	/**
	 * "int[]" becomes element "int" with array="true". For other names ReflectionServerUtil
	 * decides whether the name is a Java-format array and, if so, supplies the component type as
	 * the element name. "java.lang.String" becomes element "java.lang.String" with no attribute.
	 */
	private static Node getParameterNode(String parameterClass) {
		String paramName = parameterClass;
		// check if it is java-format array class
		boolean isArray = false;;
		// check simple array-format
		if (parameterClass.endsWith(SIMPLE_ARRAY_INDICATOR)) {
			isArray = true;
			paramName = parameterClass.substring(0, parameterClass.length() - SIMPLE_ARRAY_INDICATOR.length());
		} else {
			isArray = ReflectionServerUtil.isArray(parameterClass);
			if (isArray) {
				paramName = ReflectionServerUtil.getArrayComponentType(parameterClass);
			}
		}
		Element paramNode = DocumentHelper.createElement(paramName);
		if (isArray) {
			paramNode.addAttribute(ATTRIBUTE_TYPE_ARRAY, ATTRIBUTE_VALUE_TRUE);
		}
		return paramNode;
	}

	private String fParameterClass = null;;

	/**
	 * The element name may have "[]" stripped, but fParameterClass keeps the string exactly as
	 * passed.
	 */
	public ReflectionParameterTreeNode(String parameterClass) {
		super(getParameterNode(parameterClass));
		setParameterClass(parameterClass);
	}

	public String getParameterClass() {
		return fParameterClass;
	}
	
	/**
	 * The text is trimmed, so a value of "  " reads as "".
	 */
	public String getParameterValue() {
		return getXmlNode().getText().trim();
	}

	/**
	 * The panel uses this to decide which childless parameters need a constructor child.
	 */
	public boolean isPrimitiveParameterClass() {
		return ReflectionServerUtil.getIsPrimitiveClass(fParameterClass);
	}

	public void setParameterClass(String parameterClass) {
		fParameterClass = parameterClass;
	}

	public void setParameterValue(String value) {
		getXmlNode().setText(value);
	}
}
