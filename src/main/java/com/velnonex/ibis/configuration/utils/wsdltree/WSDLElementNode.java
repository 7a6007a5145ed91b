package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.wsdl.Import;

/**
 * Tree node wrapping one WSDL model object and carrying its own validation errors.
 */
public interface WSDLElementNode extends MutableTreeNode {

	WSDLDefinition getWsdlDefinition(); 
	
	/**
	 * Subclasses narrow this through AbstractWSDLElementNode's type parameter.
	 */
	Object getWsdlElement();

	<U> U getWsdlElementInPath(Class<U> clazz);
	<U extends WSDLElementNode> U getWsdlElementNodeInPath(Class<U> clazz);
	
	TreeNode[] getPath();
	
	/**
	 * @param targetNode The target node that this node would be added to as a child.
	 * @return True if this node is a valid child of the passed in node.
	 */
	boolean isPossibleChildOf(MutableTreeNode targetNode);
	
	Icon getDefaultIcon();
	
	boolean isDefinedInImportedWSDL();
	
	/**
	 * Nodes with no import of their own fall back to the base implementation.
	 */
	Import getDefiningImport();
	
	/**
	 * Used, for example, when a referenced message is undefined.
	 */
	void addValidationError(String errorMessage);
	
	List<String> getValidationErrors();
}
