/*
 * Tree node for one method, wrapping a new element with the given name. setMethod records the
 * method name and appends one parameter node for each non-empty parameter type, in order. The
 * panel uses getMethodName and getParameters in validatePanel to name the method in error messages
 * and to check parameter values.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.MethodListElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import org.dom4j.DocumentHelper;

/**
 * @see ReflectionParameterTreeNode
 */
public class ReflectionMethodTreeNode extends XmlTreeNode {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReflectionMethodTreeNode.class);

	private String fMethodName = "";

	public ReflectionMethodTreeNode(String nodeName) {
		super(DocumentHelper.createElement(nodeName));
	}

	/**
	 * Empty types are skipped, and nodes are appended at the end, keeping the parameter order.
	 */
	private void addParamNode(String paramType) throws VelnonexException {
		if (StringUtil.isNotSet(paramType)) {
			return;
		}
		ReflectionParameterTreeNode paramChild = new ReflectionParameterTreeNode(paramType);
		insert(paramChild, getChildCount());
	}

	public String getMethodName() {
		return fMethodName;
	}

	/**
	 * Returns all child nodes, so callers filter for ReflectionParameterTreeNode themselves.
	 */
	public List<XmlTreeNode> getParameters() {
		return getChildList();
	}

	/**
	 * Null leaves the node unchanged. Repeated calls append parameter nodes again without removing
	 * earlier ones.
	 */
	public void setMethod(MethodListElement m) {
		if (m == null) {
			return;
		}
		fMethodName = m.getName();
		try {
			String[] paramList = m.getParameters();
			if (paramList == null || paramList.length == 0) {
				return;
			}
			for (String element : paramList) {
				addParamNode(element);
			}
		} catch (VelnonexException e) {
			Tracer.error("setMethod()", e);
			IBISMessage.getInstance().showError(e);
		}
	}

}
