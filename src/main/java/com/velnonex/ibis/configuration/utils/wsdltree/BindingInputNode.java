package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * Tree Node for the WSDL Input (Input Message) within a BindingOperation
 *
 */
public class BindingInputNode extends AbstractWSDLElementNode<BindingInput> {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(BindingInputNode.class);
	public static final Icon ICON_INPUT_MESSAGE = ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_input-message_14.png");
	
	/**
	 * creates a new tree node for a BindingInput
	 *
	 * @param wsdlDefinition WSDL Definition
	 * @param bindingInput associated BindingInput element
	 */
	public BindingInputNode(WSDLDefinition wsdlDefinition, BindingInput bindingInput) {
		super(wsdlDefinition, bindingInput);
	}
	
	/**
	 * Get the name of the parts from the WSDL employed in the body element
	 * child elements of the soapPart.
	 * 
	 * @return set of names as strings
	 */
	public List<String> getSOAPBodyParts() {
		return DefinitionUtil.getSOAPBodyParts(getWsdlElement().getExtensibilityElements());
	}
	
	/**
	 * Get the parts from the WSDL employed in this soap:header elements
	 * 
	 * @return map of parts as Part:header namespace (if empty: all namespaces else one)
	 */
	public Map<Part, QName> getPartsOfSOAPHeaders() {
		return DefinitionUtil.getPartsOfSOAPHeaders(getWsdlDefinition().getDefinition(),
				getWsdlElement().getExtensibilityElements());
	}
	
	/**
	 * Check whether body is allready complete or if an additional SOAPbody element or
	 * an additional part for an existing soapBody is possible or not.
	 * 
	 * @return boolean, true if another soapBody or a additional part is possible
	 */
	public boolean isFurtherSOAPBodyPartAllowed() {
		BindingNode bindingNode = getWsdlElementNodeInPath(BindingNode.class);
		// This requires a BindingNode above this node. It uses that node's style, which may have
		// been taken from the first operation or guessed.
		return DefinitionUtil.isFurtherSOAPBodyPartAllowed(getWsdlElement(), getInput(), bindingNode.getBindingStyle());
	}
	
	/**
	 * 
	 * @return the corresponding (abstract) WSDL Input message,
	 * which is defined
	 * in the associated BindingOperation's corresponding PortType Operation
	 */
	public Input getInput() {
		Input input = null;
		BindingOperation bindingOperation = getWsdlElementInPath(BindingOperation.class);
		if (bindingOperation != null && bindingOperation.getOperation() != null) {
			// Returns the port type operation's input, not the BindingInput. It is null when there
			// is no BindingOperation ancestor or no operation.
			input = bindingOperation.getOperation().getInput();
		}
		return input;
	}
	
	/**
	 * This method is called from getChildCount() the first time.
	 * The parts of the input message are added as children.
	 */
	@Override
	protected void initChildren() {
		Input input = getInput();
		if (input != null) {
			Message inputMessage = input.getMessage();
			if (inputMessage != null) {
				if (inputMessage.isUndefined()) {
					// An undefined message is reported on this node and no part children are
					// created.
					addValidationError(BasePanel.getLangString("WSDLTree.MessageUndefined"));
				} else {
					Binding binding = getWsdlElementInPath(Binding.class);
					// Without a Binding ancestor no parts are added, and the node still counts as
					// loaded until clear() is called.
					if (binding == null) {
						Tracer.warn("addInputMessagePartNodes() binding is null");
						return;
					}
					// This is the binding's own style attribute, not the fallback held by
					// BindingNode. If the binding declares no style, neither style check below
					// applies.
					String bindingStyle = DefinitionUtil.getBindingStyle(binding);
					
					List<String> bodyParts = 
							DefinitionUtil.getSOAPBodyParts(getWsdlElement().getExtensibilityElements());
					// Every message part is added, not only the parts listed in soap:body.
					List<Part> parts = DefinitionUtil.getOrderedMessageParts(inputMessage);
					//only add part nodes, which are associated with this
					//input (ignoring part attributes of soap body and header)
					for (Part part : parts) {
						PartNode partNode = new PartNode(this.wsdlDefinition, part);
						add(partNode);
						// With document style, a part declared with a type rather than an element
						// is flagged.
						if (part.getTypeName() != null && "document".equals(bindingStyle)) {
							partNode.addValidationError(BasePanel.getLangString("WSDLTree.PartNode.NoSchemaTypeAllowedForDocStyle"));
						}
						// With rpc style, an element part is flagged only if soap:body names it.
						// If bodyParts is null, this check is skipped.
						if (part.getElementName() != null && "rpc".equals(bindingStyle)
								&& bodyParts != null && bodyParts.contains(part.getName())) {
							partNode.addValidationError(BasePanel.getLangString("WSDLTree.PartNode.NoSchemaElementAllowedForRPCStyle"));
						}
					}
				}
			} else {
				Tracer.warn("Input has no message");
			}
		}
	}

	/**
	 * @param targetNode parent
	 * @return true if this node can be added to targetNode
	 */
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		if (targetNode instanceof BindingOperationNode) {
			BindingOperation bindingOperation = ((BindingOperationNode) targetNode).getWsdlElement();
			// A second input is refused: this is allowed only while the operation has no binding
			// input.
			return bindingOperation.getBindingInput() == null;
		}
		return false;
	}
	
	@Override
	public Icon getDefaultIcon() {
		return ICON_INPUT_MESSAGE;
	}

	/**
	 * 
	 * @return fixed String
	 */
	@Override
	public String toString() {
		return BasePanel.getLangString("WSDLTree.Input");
	}

}
