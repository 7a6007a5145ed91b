/*
 * A tree node for a fault of a port type operation, whose children are the parts of the fault's
 * message. An undefined message gets a validation error instead of children, while a missing
 * message is only logged. The node can be placed only under an operation node and is labelled with
 * the fault name.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Part;

public class PortTypeOperationFaultNode extends AbstractWSDLElementNode<Fault> {
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(PortTypeOperationFaultNode.class);

	public static final Icon ICON_FAULT_MESSAGE;
	static {
		ICON_FAULT_MESSAGE = ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_output-fault-message_14.png");
	}
		
	public PortTypeOperationFaultNode(WSDLDefinition wsdlDefinition,
			Fault wsdlElement) {
		super(wsdlDefinition, wsdlElement);
	}

	@Override
	protected void initChildren() {
		Message faultMessage = getWsdlElement().getMessage();
		if (faultMessage != null) {
			// An undefined message is flagged as a validation error on this node rather than
			// listing any parts.
			if (faultMessage.isUndefined()) {
				addValidationError(BasePanel.getLangString("WSDLTree.MessageUndefined"));
			} else {
				// One PartNode per part, in the order returned by DefinitionUtil.
				final List<Part> parts = DefinitionUtil.getOrderedMessageParts(faultMessage);
				for (Part part : parts) {
					PartNode partNode = new PartNode(this.wsdlDefinition, part);
					add(partNode);
				}
			}
		} else {
			Tracer.warn("Fault has no message");
		}
	}

	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// No check for an existing fault is made here, unlike the input and output nodes.
		return targetNode instanceof PortTypeOperationNode;
	}
	
	@Override
	public Icon getDefaultIcon() {
		return ICON_FAULT_MESSAGE;
	}
	
	@Override
	public String toString() {
		return getWsdlElement().getName();
	}
}
