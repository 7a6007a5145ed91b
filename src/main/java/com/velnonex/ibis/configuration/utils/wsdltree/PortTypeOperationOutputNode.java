/*
 * A tree node for the output of a port type operation, whose children are the parts of the output
 * message. An undefined message gets a validation error instead of children, while a missing
 * message is only logged. The node can be placed under an operation only while that operation has
 * no output, and it is labelled with the output name.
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
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;

public class PortTypeOperationOutputNode extends AbstractWSDLElementNode<Output> {
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(PortTypeOperationOutputNode.class);

	public static final Icon ICON_OUTPUT_MESSAGE;
	static {
		ICON_OUTPUT_MESSAGE = ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_output-message_14.png");	// colored
	}

	public PortTypeOperationOutputNode(WSDLDefinition wsdlDefinition, Output wsdlElement) {
		super(wsdlDefinition, wsdlElement);
	}

	@Override
	protected void initChildren() {
		Message outputMessage = getWsdlElement().getMessage();
		if (outputMessage != null) {
			if (outputMessage.isUndefined()) {
				// The error is kept on this node, and the tree shows no parts for it.
				addValidationError(BasePanel.getLangString("WSDLTree.MessageUndefined"));
			} else {
				// One PartNode per part, in the order returned by DefinitionUtil.
				final List<Part> parts = DefinitionUtil.getOrderedMessageParts(outputMessage);
				for (Part part : parts) {
					PartNode partNode = new PartNode(this.wsdlDefinition, part);
					add(partNode);
				}
			}
		} else {
			Tracer.warn("Output has no message");
		}
	}

	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// Accepted only while the target operation has no output, keeping at most one output per
		// operation through this check.
		if (targetNode instanceof PortTypeOperationNode) {
			Operation operation = ((PortTypeOperationNode)targetNode).getWsdlElement();
			return operation.getOutput() == null;
		}
		return false;
	}

	@Override
	public Icon getDefaultIcon() {
		return ICON_OUTPUT_MESSAGE;
	}

	@Override
	public String toString() {
		return getWsdlElement().getName();
	}
}
