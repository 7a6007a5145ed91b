/*
 * A tree node for one port type operation, whose children are input, output and fault nodes, added
 * in that order by initChildren. The add methods ignore null, so an operation without an input or
 * output simply lacks that child. The add methods are public, so they can also be called after the
 * node is built. The node can be placed only under a PortTypeNode.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Output;

public class PortTypeOperationNode extends AbstractWSDLElementNode<Operation> {
	private static final long serialVersionUID = 1L;

	private static final Icon ICON_PORTTYPE_OPERATION;
	static {
		ICON_PORTTYPE_OPERATION = ImageServer.getInstance().getImageIcon("20x14/colored/methode_post_20x14.png");
	}

	public PortTypeOperationNode(WSDLDefinition wsdlDefinition,
			Operation wsdlElement) {
		super(wsdlDefinition, wsdlElement);
	}

	@Override
	protected void initChildren() {
		// Input first, then output, then faults, so the children always appear in this order after
		// initialization.
		addInputNode(getWsdlElement().getInput());
		addOutputNode(getWsdlElement().getOutput());
		Map<String,Fault> faults = getWsdlElement().getFaults();
		// One fault node per entry in the operation's fault map, in the map's iteration order.
		for (Fault fault : faults.values()) {
			addFaultNode(fault);
		}
	}

	/**
	 * Does nothing for null; otherwise wraps the input in a new child node appended after the
	 * existing children.
	 */
	public void addInputNode(Input input) {
		if(input != null) {
			final PortTypeOperationInputNode inputNode = new PortTypeOperationInputNode(this.wsdlDefinition, input);
			add(inputNode);
		}
	}
	
	public void addOutputNode(Output output) {
		if(output != null) {
			final PortTypeOperationOutputNode outputNode = new PortTypeOperationOutputNode(this.wsdlDefinition, output);
			add(outputNode);
		}
	}

	public void addFaultNode(Fault fault) {
		if(fault != null) {
			final PortTypeOperationFaultNode faultNode = new PortTypeOperationFaultNode(this.wsdlDefinition, fault);
			add(faultNode);
		}
	}

	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		return targetNode instanceof PortTypeNode;
	}
	
	@Override
	public Icon getDefaultIcon() {
		return ICON_PORTTYPE_OPERATION;
	}
	
	@Override
	public String toString() {
		return getWsdlElement().getName();
	}
}
