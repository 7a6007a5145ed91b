package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Import;

/**
 * Tree Node for the WSDL Binding element
 * 
 * 
 */
public class BindingNode extends AbstractWSDLElementNode<Binding> {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(BindingNode.class);
	
	private final String soapVersion;
	private final String bindingStyle;
	private String defaultElementUse;
	//import containing binding
	private final Import importContainingBinding;
	//import containing port type, if not defined in current WSDL or in the importContainingBinding
	private final Import importContainingPortTypeNotBinding;
	
	private static final Icon ICON_BINDING =
		ImageServer
		.getInstance()
		.getImageIcon("20x14/colored/methode_root_20x14.png");
	
	/**
	 * creates a new tree node for a Binding Element.
	 * If no bindingStyle is defined, then the first binding operation is checked
	 * for a binding style; if none is found there either, a validation error is
	 * added and the binding style is guessed. If no defaultElementUse is defined,
	 * "literal" is used.
	 *
	 * @param wsdlDefinition WSDL Definition
	 * @param binding associated Binding element
	 */
	public BindingNode(WSDLDefinition wsdlDefinition, Binding binding) {
		super(wsdlDefinition, binding);
		// DefinitionNode creates BindingNodes only for bindings where this value is not null.
		this.soapVersion = DefinitionUtil.getSOAPVersion(binding);
		
		String style = DefinitionUtil.getBindingStyle(binding);
		// Fallback order: the binding's own style, then the first binding operation's style, then
		// a guess. The guess is made only after a validation error has been recorded.
		if (style == null) {
			style = DefinitionUtil.getBindingStyleFromFirstBindingOperation(binding);
			if (style == null) {
				addValidationError(BasePanel.getLangString("WSDLTree.Error.NoBindingStyleDefined"));
				style = DefinitionUtil.guessBindingStyle(binding);
			}
		}
		this.bindingStyle = style;
		
		this.defaultElementUse = DefinitionUtil.getBindingElementUse(binding);
		// Without an explicit use on the binding, "literal" is assumed.
		if (this.defaultElementUse == null) {
			//use default
			this.defaultElementUse = "literal";
		}
		importContainingBinding = DefinitionUtil.getImportWithBinding(wsdlDefinition.getDefinition(), binding);
		// The port type import is looked up only when the binding itself is not imported and its
		// port type is defined. This means at most one of the two imports is ever set.
		if (importContainingBinding == null && binding.getPortType() != null && !binding.getPortType().isUndefined()) {
			importContainingPortTypeNotBinding =
					DefinitionUtil.getImportWithPortType(wsdlDefinition.getDefinition(), binding.getPortType());
		} else {
			importContainingPortTypeNotBinding = null;
		}
	}
	
	/**
	 * creates a new tree node for a Binding Element with defined defaultElementUse.
	 *
	 * @param wsdlDefinition WSDL Definition
	 * @param binding associated Binding element
	 * @param defaultElementUse defaultElementUse (literal or encoded)
	 */
	public BindingNode(WSDLDefinition wsdlDefinition, Binding binding, String defaultElementUse) {
		this(wsdlDefinition, binding);
		// This replaces the value worked out by the other constructor, including the "literal"
		// default, with the argument exactly as given.
		this.defaultElementUse = defaultElementUse;
	}

	public String getSoapVersion() {
		return soapVersion;
	}
	public String getBindingStyle() {
		return bindingStyle;
	}
	public String getDefaultElementUse() {
		return defaultElementUse;
	}

	@Override
	protected void initChildren() {
		List<BindingOperation> bindingOperations = getWsdlElement().getBindingOperations();
		for (BindingOperation bindingOperation : bindingOperations) {
			BindingOperationNode bOperationNode = new BindingOperationNode(this.wsdlDefinition, bindingOperation);
			add(bOperationNode);
			// An operation without a matching or defined port type operation is still shown, but
			// it is flagged on its own node.
			if (bindingOperation.getOperation() == null
					|| bindingOperation.getOperation().isUndefined()) {
				Tracer.warn("BindingOperation " + bindingOperation.getName()
						+ " has no corresponding PortType operation (maybe input/output subelements don't match)");
				bOperationNode.addValidationError(BasePanel.getLangString("WSDLTree.BindingOperationNode.PortTypeOperationNotFound"));
			}
		}
	}
	
	/**
	 * @param targetNode parent
	 * @return true if this node can be added to targetNode
	 */
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		if (targetNode instanceof DefinitionNode) {
			// This is allowed only under the root, and only while the definition itself holds no
			// bindings, so this check permits at most one binding.
			return getWsdlDefinition().getDefinition().getBindings() == null
					|| getWsdlDefinition().getDefinition().getBindings().isEmpty();
		}
		return false;
	}

	@Override
	public Icon getDefaultIcon() {
		return ICON_BINDING;
	}
	
	/**
	 * @return the import which imports this wsdl element or null if it is not within an imported
	 *         wsdl
	 */
	@Override
	public Import getDefiningImport() {
		// The binding's own import takes precedence, then the port type's import, then whatever
		// the parent reports.
		if (importContainingBinding != null) {
			return importContainingBinding;
		}
		if (importContainingPortTypeNotBinding != null) {
			return importContainingPortTypeNotBinding;
		}
		return super.getDefiningImport();
	}

	@Override
	public String toString() {
		String stringVal = getWsdlElement().getQName().getLocalPart();
		// Since only one import is ever set, at most one suffix is added. For example, a binding
		// imported from 'a.wsdl' shows its local name, then the localized import text and 'a.wsdl'
		// in quotes.
		if (importContainingBinding != null) {
			stringVal += " (" + BasePanel.getLangString("WSDLTree.DefinedInImport")
					+ " '" + importContainingBinding.getLocationURI() + "')";
		}
		if (importContainingPortTypeNotBinding != null) {
			stringVal += " (PortType " + BasePanel.getLangString("WSDLTree.DefinedInImport")
					+ " '" + importContainingPortTypeNotBinding.getLocationURI() + "')";
		}
		
		return stringVal;
	}

}
