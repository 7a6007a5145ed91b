package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;

/**
 * Tree Node for the WSDL BindingOperation element
 *
 */
public class BindingOperationNode
extends AbstractWSDLElementNode<BindingOperation> {

	private static final long serialVersionUID = 1L;
	private static final Icon ICON_BINDING_OPERATION =
		ImageServer.getInstance().getImageIcon("20x14/colored/methode_post_20x14.png");

	/**
	 * creates a new tree node for a BindingOperation element
	 *
	 * @param wsdlDefinition WSDL Definition
	 * @param bindingOperation associated BindingOperation element
	 */
	public BindingOperationNode(WSDLDefinition wsdlDefinition, BindingOperation bindingOperation) {
		super(wsdlDefinition, bindingOperation);
	}

	/**
	 * This method is called from getChildCount() the first time.
	 * The binding input, binding output and binding fault elements
	 * are added as children.
	 */
	@Override
	protected void initChildren() {
		// The call order fixes the child order: input, then output, then faults in the order of
		// the map returned by getBindingFaults.
		addBindingInputNode(getWsdlElement().getBindingInput());
		addBindingOutputNode(getWsdlElement().getBindingOutput());
		Map<String, BindingFault> faults = getWsdlElement().getBindingFaults();
		for (BindingFault bindingFault : faults.values()) {
			addBindingFaultNode(bindingFault);
		}
	}

	public void addBindingInputNode(BindingInput bindingInput) {
		// A null input is ignored, so an operation without an input simply has no input child. The
		// same applies to the output and to faults.
		if (bindingInput !=  null) {
			BindingInputNode bindingInputNode = new BindingInputNode(this.wsdlDefinition,
					bindingInput);
			add(bindingInputNode);
		}
	}
	public void addBindingOutputNode(BindingOutput bindingOutput) {
		if (bindingOutput !=  null) {
			BindingOutputNode bindingOutputNode = new BindingOutputNode(this.wsdlDefinition,
					bindingOutput);
			add(bindingOutputNode);
		}
	}
	public void addBindingFaultNode(BindingFault bindingFault) {
		if (bindingFault !=  null) {
			BindingFaultNode bindingFaultNode = new BindingFaultNode(this.wsdlDefinition,
					bindingFault);
			add(bindingFaultNode);
		}
	}

	/**
	 * @param targetNode parent
	 * @return true if this node can be added to targetNode
	 */
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// An operation may only be placed under a binding.
		return targetNode instanceof BindingNode;
	}

	@Override
	public Icon getDefaultIcon() {
		return ICON_BINDING_OPERATION;
	}

	/**
	 *
	 * @return name of the BindingOperation
	 */
	@Override
	public String toString() {
		// The label is the bare operation name, with no localized prefix.
		return getWsdlElement().getName();
	}

}
