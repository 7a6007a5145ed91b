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
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Message;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * Tree Node for the WSDL Output (Output Message) within a BindingOperation
 * 
 * 
 */
public class BindingOutputNode extends AbstractWSDLElementNode<BindingOutput> {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(BindingOutputNode.class);
	
	public static final Icon ICON_OUTPUT_MESSAGE =
			ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_output-message_14.png");
	
	/**
	 * creates a new tree node for a BindingOutput
	 * 
	 * @param wsdlDefinition WSDL Definition
	 * @param bindingOutput associated BindingOutput element
	 */
	public BindingOutputNode(WSDLDefinition wsdlDefinition, BindingOutput bindingOutput) {
		super(wsdlDefinition, bindingOutput);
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
		return DefinitionUtil.isFurtherSOAPBodyPartAllowed(getWsdlElement(), getOutput(), bindingNode.getBindingStyle());
	}
	
	/**
	 * 
	 * @return the corresponding (abstract) WSDL Output message,
	 * which is defined
	 * in the associated BindingOperation's corresponding PortType Operation
	 */
	public Output getOutput() {
		Output output = null;
		BindingOperation bindingOperation = getWsdlElementInPath(BindingOperation.class);
		if (bindingOperation != null && bindingOperation.getOperation() != null) {
			// Returns the port type operation's output, not the BindingOutput. It is null when
			// there is no BindingOperation ancestor or no operation.
			output = bindingOperation.getOperation().getOutput();
		}
		return output;
	}
	
	/**
	 * This method is called from getChildCount() the first time.
	 * The parts of the output message are added as children.
	 */
	@Override
	protected void initChildren() {
		Output output = getOutput();
		if (output != null) {
			Message outputMessage = output.getMessage();
			if (outputMessage != null) {
				if (outputMessage.isUndefined()) {
					// An undefined message is reported on this node and no part children are
					// created.
					addValidationError(BasePanel.getLangString("WSDLTree.MessageUndefined"));
				} else {
					Binding binding = getWsdlElementInPath(Binding.class);
					// Without a Binding ancestor no parts are added, and the node still counts as
					// loaded until clear() is called.
					if (binding == null) {
						Tracer.warn("addOutputMessagePartNodes() binding is null");
						return;
					}
					// This is the binding's own style attribute, not the fallback held by
					// BindingNode. If the binding declares no style, neither style check below
					// applies.
					String bindingStyle = DefinitionUtil.getBindingStyle(binding);
					
					List<String> bodyParts = 
							DefinitionUtil.getSOAPBodyParts(getWsdlElement().getExtensibilityElements());
					// Every message part is added, not only the parts listed in soap:body.
					List<Part> parts = DefinitionUtil.getOrderedMessageParts(outputMessage);
					//only add part nodes, which are associated with this
					//output (ignoring part attributes of soap body and header)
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
				Tracer.warn("Output has no message");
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
			// A second output is refused: this is allowed only while the operation has no binding
			// output.
			return bindingOperation.getBindingOutput() == null;
		}
		return false;
	}
	
	@Override
	public Icon getDefaultIcon() {
		return ICON_OUTPUT_MESSAGE;
	}

	/**
	 * 
	 * @return fixed String
	 */
	@Override
	public String toString() {
		return BasePanel.getLangString("WSDLTree.Output");
	}

}
