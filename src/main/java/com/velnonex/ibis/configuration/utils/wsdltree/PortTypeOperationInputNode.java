/*
 * A tree node for the input of a port type operation, whose children are the parts of the input
 * message. An undefined message gets a validation error instead of children, while a missing
 * message is only logged. The node can be placed under an operation only while that operation has
 * no input, and it is labelled with the input name.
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
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;

public class PortTypeOperationInputNode extends AbstractWSDLElementNode<Input> {
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(PortTypeOperationInputNode.class);

	public static final Icon ICON_INPUT_MESSAGE;
	static {
		ICON_INPUT_MESSAGE = ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_input-message_14.png");
	}

	public PortTypeOperationInputNode(WSDLDefinition wsdlDefinition, Input wsdlElement) {
		super(wsdlDefinition, wsdlElement);
	}

	@Override
	protected void initChildren() {
		Message inputMessage = getWsdlElement().getMessage();
		if (inputMessage != null) {
			if (inputMessage.isUndefined()) {
				// The error is kept on this node, and the tree shows no parts for it.
				addValidationError(BasePanel.getLangString("WSDLTree.MessageUndefined"));
			} else {
				// One PartNode per part, in the order returned by DefinitionUtil.
				final List<Part> parts = DefinitionUtil.getOrderedMessageParts(inputMessage);
				for (Part part : parts) {
					PartNode partNode = new PartNode(this.wsdlDefinition, part);
					add(partNode);
				}
			}
		} else {
			Tracer.warn("Input has no message");
		}
	}

	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// Accepted only while the target operation has no input, keeping at most one input per
		// operation through this check.
		if (targetNode instanceof PortTypeOperationNode) {
			Operation operation = ((PortTypeOperationNode)targetNode).getWsdlElement();
			return operation.getInput() == null;
		}
		return false;
	}

	@Override
	public Icon getDefaultIcon() {
		return ICON_INPUT_MESSAGE;
	}

	@Override
	public String toString() {
		return getWsdlElement().getName();
	}
}
