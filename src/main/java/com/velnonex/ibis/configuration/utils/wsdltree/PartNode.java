/*
 * Shows one WSDL message part in the tree as an XSD tree node, resolving the part's type or
 * element through the WSDL definition. The constructor resolves the XsdBit, builds its display
 * string once, and records any resolution or rendering problem as a validation error. toString
 * walks up the tree to the enclosing binding and uses its style to choose between the type string
 * alone and the part name followed by it. The path lookups, the parent-based import lookup and the
 * placement rule in isPossibleChildOf let the surrounding tree handle this node like the other
 * WSDL element nodes.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Import;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class PartNode extends XsdTreeNode implements WSDLElementNode {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer TRACER = IBISTracer.getTracer(PartNode.class);

	private WSDLDefinition wsdlDefinition;

	private Part part;

	/**
	 * Filled by the constructor when the type cannot be resolved or rendered; addValidationError
	 * can add more entries.
	 */
	protected List<String> validationErrors = new ArrayList<String>();
	
	/**
	 * Computed once in the constructor, so toString never resolves or renders the type again.
	 */
	private String xsdBitString = null;
	
	private static final Icon messagePartTypeIcon = ImageServer.getInstance().getImageIcon("14x14/colored/message-part_type_14.png");
	private static final Icon messagePartElementIcon = ImageServer.getInstance().getImageIcon("14x14/colored/message-part_element_14.png");

	
	public PartNode(WSDLDefinition wsdlDefinition, Part part) {
		super();
		String xsdBitError = null;
		setUserObject(part);
		this.wsdlDefinition = wsdlDefinition;
		this.part = part;
		boolean isElementType = false;
		// A part refers to either a type or an element. When no type name is set, the element name
		// is used and isElementType selects the element lookup.
		QName type =  part.getTypeName();
		if (type == null) {
			type = part.getElementName();
			isElementType = true;
		}
		
		_onlyNameOutput = false;
		_deep = true;

		try {
			// Any exception from the lookup is traced, and its message is kept as the error
			// instead of being thrown on.
			_xsdBit = isElementType ? wsdlDefinition.getXsdElementType(type) : wsdlDefinition.getXsdType(type);
		}
		catch (Exception e) {
			TRACER.debug("Could not resolve XsdBit", e); //$NON-NLS-1$
			xsdBitError = e.getMessage();
		}

		// A null result without an exception becomes a localized "not found" message for an
		// element or a type.
		if (_xsdBit==null && xsdBitError == null) {
			xsdBitError = isElementType ? BasePanel.getLangString("WSDLTree.PartNode.ElementNotFound") : BasePanel.getLangString("WSDLTree.PartNode.TypeNotFound"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (_xsdBit != null) {
			try {
				// Called only to detect a rendering failure early; the string is discarded, and
				// getXsdBitString renders it again.
				_xsdBit.toString();
			}
			catch (Exception e) {
				xsdBitError = e.getMessage();
			}
		}
		
		xsdBitString = getXsdBitString(_xsdBit, type, wsdlDefinition);

		if (xsdBitError != null) {
			addValidationError(xsdBitError);
		}
	
		
	}
	
	/**
	 * 
	 * Return a textual representation of the XSD type in which the type's QName is written
	 * with the namespace prefixes of the WSDL definition.
	 * 
	 * 
	 * @param xsdBit
	 * @param type
	 * @param wsdlDefinition
	 * @return the textual representation, or only the type's QName if no XSD type is given
	 */
	private static String getXsdBitString(XsdBit xsdBit, QName type, WSDLDefinition wsdlDefinition) {
		String xsdBitString;
		// The QName is written using the namespace prefixes declared in the definition.
		String typeQNameString = XmlUtil.getQNameString(type, wsdlDefinition.getDefinition().getNamespaces());

		if (xsdBit == null) {
			return typeQNameString;
		}

		xsdBitString = null;
		try {
			xsdBitString = xsdBit.toString();
			// Replaces the first match of the QName's string form with the prefixed name;
			// replaceFirst treats its first argument as a regular expression. If rendering or
			// replacing throws, the result falls back to the prefixed name, two spaces and the
			// exception message.
			xsdBitString = xsdBitString.replaceFirst(xsdBit.getQName().toString(), typeQNameString);
		}
		catch (Exception e) {
			xsdBitString = typeQNameString + "  " + e.getMessage(); //$NON-NLS-1$
		}
		return xsdBitString;
	}

	
	@Override
	public Part getWsdlElement() {
		return part;
	}

	@Override
	public WSDLDefinition getWsdlDefinition() {
		return wsdlDefinition;
	}

	@Override
	public <U> U getWsdlElementInPath(Class<U> wsdlElementClass) {
		// Walks from this node up through its parents and returns the first attached WSDL element
		// that is an instance of the given class, or null after passing the root.
		TreeNode currentNode = this;
		while (currentNode != null) {
			if (currentNode instanceof WSDLElementNode) {
				WSDLElementNode nodeInPath = (WSDLElementNode) currentNode;
				if (nodeInPath.getWsdlElement() != null && wsdlElementClass.isAssignableFrom(nodeInPath.getWsdlElement().getClass())) {
					return wsdlElementClass.cast(nodeInPath.getWsdlElement());
				}
			}
			currentNode = currentNode.getParent();
		}
		return null;
	}

	@Override
	public <U extends WSDLElementNode> U getWsdlElementNodeInPath(Class<U> wsdlElementNodeClass) {
		TreeNode currentNode = this;
		while (currentNode != null) {
			// The same walk, but it matches the node's own class instead of its WSDL element, so
			// this node itself can be returned.
			if (wsdlElementNodeClass.isAssignableFrom(currentNode.getClass())) {
				return wsdlElementNodeClass.cast(currentNode);
			}
			currentNode = currentNode.getParent();
		}
		return null;
	}
	
	@Override
	public boolean isPossibleChildOf(MutableTreeNode targetNode) {
		// A part may go under a binding operation only while that operation has no binding output,
		// and under any binding input, output or fault node.
		if (targetNode instanceof BindingOperationNode) {
			BindingOperation bindingOperation = ((BindingOperationNode) targetNode).getWsdlElement();
			return bindingOperation.getBindingOutput() == null;
		} else {
			return targetNode instanceof BindingInputNode || targetNode instanceof BindingOutputNode || targetNode instanceof BindingFaultNode;
		}
	}

	@Override
	public String toString() {
		
		// For document style only the type string is shown. For any other style, including null,
		// the part name, a space and the type string are shown.
		Binding binding = getWsdlElementInPath(Binding.class);
		String bindingStyle = DefinitionUtil.getBindingStyle(binding);
		if ("document".equals(bindingStyle)) { //$NON-NLS-1$
			return xsdBitString;
		}
		else {
			return part.getName() + " " + xsdBitString; //$NON-NLS-1$
		}
	}

	@Override
	public Icon getDefaultIcon() {
		// Returns the type icon when the part has a type name, otherwise the element icon; returns
		// null if neither name is set.
		if (getWsdlElement().getTypeName() != null) {
			return messagePartTypeIcon;
		}
		
		if (getWsdlElement().getElementName() != null) {
			return messagePartElementIcon;
		}
		return null;
	}

	@Override
	public boolean isDefinedInImportedWSDL() {
		return getDefiningImport() != null;
	}

	@Override
	public Import getDefiningImport() {
		// The import is taken from the parent node. A detached node or a parent that is not a WSDL
		// node yields null, which makes isDefinedInImportedWSDL false.
		if (getParent() != null && getParent() instanceof WSDLElementNode) {
			return ((WSDLElementNode) getParent()).getDefiningImport();
		}
		else {
			return null;
		}
	}

	@Override
	public void addValidationError(String text) {
		validationErrors.add(text);		
	}

	@Override
	public List<String> getValidationErrors() {
		// Returns the field itself, so changes made through the returned list change this node's
		// errors.
		return validationErrors;
	}
}
