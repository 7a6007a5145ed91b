/*
 * Tree node for one constructor, wrapping a new element with the given name. setConstructor
 * records the constructor name and appends one parameter node for each non-empty parameter type,
 * in order. The panel reads these children when it checks constructor parameter values.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.ConstructorListElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.DocumentHelper;

/**
 * @see ReflectionMethodTreeNode
 */
public class ReflectionConstructorTreeNode extends XmlTreeNode {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReflectionConstructorTreeNode.class);

	private String fConstructorName = "";

	public ReflectionConstructorTreeNode(String nodeName) {
		super(DocumentHelper.createElement(nodeName));
	}

	/**
	 * Skips empty types. It appends at the end, so child order follows the parameter list.
	 */
	private void addParamNode(String paramType) throws VelnonexException {
		if (StringUtil.isNotSet(paramType)) {
			return;
		}
		ReflectionParameterTreeNode paramChild = new ReflectionParameterTreeNode(paramType);
		insert(paramChild, getChildCount());
	}

	public String getConstructorName() {
		return fConstructorName;
	}

	/**
	 * A null argument leaves the node unchanged. Nothing is removed first, so a second call
	 * appends the parameters again.
	 */
	public void setConstructor(ConstructorListElement c) {
		if (c == null) {
			return;
		}
		fConstructorName = c.getName();
		try {
			String[] paramList = c.getParameters();
			if (paramList == null || paramList.length == 0) {
				return;
			}
			for (String element : paramList) {
				addParamNode(element);
			}
		} catch (VelnonexException e) {
			Tracer.error("setConstructor()", e);
			IBISMessage.getInstance().showError(e);
		}
	}
}
