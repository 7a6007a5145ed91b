package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

/**
 * Root node for WSDL Definition
 * 
 * 
 */
public class DefinitionNode extends AbstractWSDLElementNode<Definition> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * creates a new tree node for a WSDL Definition
	 * 
	 * @param wsdlDefinition WSDL Definition
	 */
	public DefinitionNode(WSDLDefinition wsdlDefinition) {
		super(wsdlDefinition, wsdlDefinition.getDefinition());
	}

	/**
	 * Adds all SOAP bindings as child nodes to the root definition node.
	 * Defined port types which are not used by any binding are added as well.
	 */
	@Override
	protected void initChildren() {
		Map<QName, Binding> bindings = DefinitionUtil.getAllBindings(wsdlDefinition.getDefinition());
		Set<QName> portTypesUsedInBindings = new HashSet<QName>();
		// Port types are recorded for every binding, including bindings that are skipped below, so
		// their port types are not listed on their own either.
		for (Binding binding : bindings.values()) {
			if (binding.getPortType() != null && !binding.getPortType().isUndefined()) {
				portTypesUsedInBindings.add(binding.getPortType().getQName());
			}
			// Bindings without a SOAP version are left out of the tree.
			if (DefinitionUtil.getSOAPVersion(binding) != null) {
				//only add supported bindings (SOAP version defined)
				BindingNode bindingNode = new BindingNode(wsdlDefinition, binding);
				// When the binding is undefined, its port type is not checked, so each binding
				// gets at most one of these two errors.
				if (binding.isUndefined()) {
					bindingNode.addValidationError(BasePanel.getLangString("WSDLTree.BindingNode.BindingUndefined"));
				} else if (binding.getPortType() == null || binding.getPortType().isUndefined()) {
					bindingNode.addValidationError(BasePanel.getLangString("WSDLTree.BindingNode.PortTypeUndefined"));
				}
				add(bindingNode);
			}
		}
		Map<QName, PortType> portTypes = DefinitionUtil.getAllPortTypes(wsdlDefinition.getDefinition());
		for (PortType portType : portTypes.values()) {
			// Only defined port types that no binding uses are added. They are added after all
			// bindings, so they appear below them.
			if (!portType.isUndefined() && !portTypesUsedInBindings.contains(portType.getQName())) {
				//port type not used by an defined binding -> let them link to a binding-node
				PortTypeNode portTypeNode = new PortTypeNode(wsdlDefinition, portType);
				add(portTypeNode);
			}
		}
	}
	
	/**
	 * The WSDL Definition is the root node of the tree. Therefore false is always returned.
	 * 
	 * @param targetNode parent
	 * @return always false
	 */
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// The root can never be moved under another node.
		return false;
	}
	
	/**
	 * @return name of the definition
	 */
	@Override
	public String toString() {
		// Without a QName the label is just "Definition".
		return "Definition"
				+ (wsdlDefinition.getDefinition().getQName() != null ? " " + wsdlDefinition
						.getDefinition().getQName().getLocalPart() : "");
	}

}
