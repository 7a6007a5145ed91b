package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Part;

/**
 * Tree Node for the WSDL Fault (Output Fault) within a BindingOperation
 *
 */
public class BindingFaultNode extends AbstractWSDLElementNode<BindingFault> {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(BindingFaultNode.class);
	private static final Icon ICON_FAULT_MESSAGE =
			ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_output-fault-message_14.png");
	
	/**
	 * creates a new tree node for a BindingFault
	 *
	 * @param wsdlDefinition WSDL Definition
	 * @param bindingFault associated BindingFault element
	 */
	public BindingFaultNode(WSDLDefinition wsdlDefinition, BindingFault bindingFault) {
		super(wsdlDefinition, bindingFault);
	}
	
	/**
	 * 
	 * @return the corresponding WSDL fault of the portType, which is defined
	 * in the associated BindingOperation's corresponding PortType Operation
	 */
	public Fault getFault() {
		Fault fault = null;
		BindingOperation bindingOperation = getWsdlElementInPath(BindingOperation.class);
		if (bindingOperation != null && bindingOperation.getOperation() != null) {
			// The port type fault is found by the binding fault's name. The result is null when
			// there is no BindingOperation ancestor, no port type operation, or no fault with that
			// name.
			fault = bindingOperation.getOperation().getFault(getWsdlElement().getName());
		}
		return fault;
	}
	
	/**
	 * This method is called from getChildCount() the first time.
	 * The parts of the fault message are added as children.
	 */
	@Override
	protected void initChildren() {
		// getFault depends on the ancestor path, so this node must be attached under its
		// BindingOperationNode before its children are first loaded.
		Fault fault = getFault();
		//add fault part nodes
		if (fault != null) {
			Message faultMessage = fault.getMessage();
			if (faultMessage != null) {
				if (faultMessage.isUndefined()) {
					addValidationError(BasePanel.getLangString("WSDLTree.MessageUndefined"));
				} else {
					List<Part> parts =
							DefinitionUtil.getOrderedMessageParts(faultMessage);
					// More than one part is reported on the fault node itself, but all parts are
					// still added as children.
					if (parts.size() > 1) {
						addValidationError(BasePanel.getLangString("WSDLTree.BindingFaultNode.MultiplePartsExist"));
					}
					for (Part part : parts) {
						PartNode partNode = new PartNode(this.wsdlDefinition, part);
						// The part node is added before it is checked, so the error is attached to
						// the node the tree shows.
						add(partNode);
						// A part declared with a type rather than an element is flagged on that
						// part's node.
						if (part.getTypeName() != null) {
							partNode.addValidationError(BasePanel.getLangString("WSDLTree.PartNode.NoFaultPartWithSchemaTypeAllowed"));
						}
					}
				}
			} else {
				// A fault without a message is only traced. It gets no validation error and no
				// children.
				Tracer.warn("Fault " + fault.getName() + " has no message");
			}
		}
	}

	/**
	 * @param targetNode parent
	 * @return true if this node can be added to targetNode
	 */
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		return targetNode instanceof BindingOperationNode;
	}

	@Override
	public Icon getDefaultIcon() {
		return ICON_FAULT_MESSAGE;
	}

	/**
	 * 
	 * @return fixed String
	 */
	@Override
	public String toString() {
		return BasePanel.getLangString("WSDLTree.Fault") + " " + getWsdlElement().getName();
	}

}
