package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.wsdl.Import;

/**
 * Abstract implementation of a tree node for WSDL elements
 * 
 * 
 * @param <T> the type of the corresponding WSDL element
 */
public abstract class AbstractWSDLElementNode<T> extends DefaultMutableTreeNode implements
		WSDLElementNode {
	
	private static final long serialVersionUID = 1L;
	/**
	 * associated WSDL Definition
	 */
	protected WSDLDefinition wsdlDefinition;
	
	/**
	 * associated WSDL element
	 */
	protected T wsdlElement;
	
	/**
	 * Validation errors
	 */
	protected List<String> validationErrors;
	
	private boolean loaded = false;

	/**
	 * creates a new TreeNode for a WSDL element
	 * 
	 * @param wsdlDefinition WSDL Definition
	 * @param wsdlElement associated WSDL element
	 */
	public AbstractWSDLElementNode(WSDLDefinition wsdlDefinition, T wsdlElement) {
		// The WSDL element becomes the Swing user object as well, so the tree model and this node
		// hold the same object.
		super(wsdlElement);
		this.validationErrors = new ArrayList<String>();
		this.wsdlElement = wsdlElement;
		this.wsdlDefinition = wsdlDefinition;
	}
	
	/**
	 * @return the wsdlDefinition
	 */
	@Override
	public WSDLDefinition getWsdlDefinition() {
		return wsdlDefinition;
	}

	/**
	 * 
	 * @return the associated WSDL element
	 */
	@Override
	public T getWsdlElement() {
		return wsdlElement;
	}

	/**
	 * 
	 * @param <U> generic type of the WSDL element within a node in the path
	 * @param wsdlElementClass class of the WSDL element within a node in the path to be returned
	 * @return the first wsdlElement of the given type in the path (starting with the current
	 *         node to the root of the path)
	 */
	@Override
	public <U> U getWsdlElementInPath(Class<U> wsdlElementClass) {
		// The walk starts at this node itself, so a node whose own element matches returns that
		// element before any ancestor is checked.
		TreeNode currentNode = this;
		while (currentNode != null) {
			// Nodes in the path that are not WSDLElementNode are skipped, but the walk still
			// continues through their parents.
			if (currentNode instanceof WSDLElementNode) {
				WSDLElementNode nodeInPath = (WSDLElementNode) currentNode;
				// isAssignableFrom also accepts subclasses and implementations, so asking for an
				// interface such as BindingOperation matches any implementing element.
				if (nodeInPath.getWsdlElement() != null
						&& wsdlElementClass.isAssignableFrom(nodeInPath.getWsdlElement().getClass())) {
					return wsdlElementClass.cast(nodeInPath.getWsdlElement());
				}
			}
			currentNode = currentNode.getParent();
		}
		// Returns null when no node up to the root matches, so every caller must handle null.
		return null;
	}
	
	/**
	 * @param <U> generic type of the node in the path
	 * @param wsdlElementNodeClass class of the node in the path to be returned
	 * @return the first node of the given type in the path (starting with the current
	 *         node to the root of the path)
	 */
	@Override
	public <U extends WSDLElementNode> U getWsdlElementNodeInPath(Class<U> wsdlElementNodeClass) {
		TreeNode currentNode = this;
		while (currentNode != null) {
			if (wsdlElementNodeClass.isAssignableFrom(currentNode.getClass())) {
				return wsdlElementNodeClass.cast(currentNode);
			}
			currentNode = currentNode.getParent();
		}
		return null;
	}
	
	/**
	 * Overrides the method of DefaultMutableTreeNode to lazy load the
	 * child nodes.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int getChildCount() {
		if (!loaded) {
			// The flag must be set before initChildren runs: DefaultMutableTreeNode.add calls
			// getChildCount, which would otherwise start the load again for every child added.
			loaded = true;
			initChildren();
		}
		return super.getChildCount();
	}
	
	/**
	 * Initializes all child tree nodes.
	 * This method is called from getChildCount() the first time.
	 * Method must be implemented in subclasses.
	 */
	protected abstract void initChildren();

	/**
	 * removes all child nodes (useful to reinitialize the tree)
	 */
	public void clear() {
		this.removeAllChildren();
		// Resetting the flag makes the next getChildCount rebuild the children through
		// initChildren.
		this.loaded = false;
	}

	/**
	 * @return the default icon for this node
	 */
	@Override
	public Icon getDefaultIcon() {
		return null;
	}
	
	/**
	 * @return true if the wsdl element is within an imported WSDL
	 */
	@Override
	public boolean isDefinedInImportedWSDL() {
		return getDefiningImport() != null;
	}
	
	/**
	 * @return the import which imports this wsdl element or null if it is not within an imported
	 *         wsdl
	 */
	@Override
	public Import getDefiningImport() {
		// By default the import is inherited from the parent, so a whole subtree reports the
		// import of the nearest ancestor that overrides this method.
		if (getParent() != null && getParent() instanceof WSDLElementNode) {
			return ((WSDLElementNode) getParent()).getDefiningImport();
		}
		return null;
	}
	
	/**
	 * Adds a validation error to this tree node. This is mostly used if
	 * some important wsdl elements (or required attributes) are missing.
	 * 
	 * @param errorText the text describing the validation error
	 */
	@Override
	public void addValidationError(String errorText) {
		validationErrors.add(errorText);
	}
	
	/**
	 * @return validation error texts. If no validation errors exists, then
	 *         an empty list is returned (but never null).
	 */
	@Override
	public List<String> getValidationErrors() {
		// This is the live list, not a copy, so anything a caller adds to it becomes an error of
		// this node.
		return validationErrors;
	}
	
}
