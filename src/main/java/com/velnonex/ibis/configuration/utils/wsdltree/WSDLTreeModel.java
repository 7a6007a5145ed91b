package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeModel;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class WSDLTreeModel extends AbstractBaseTreeModel<AbstractWSDLElementNode> {

	/** for serializable interface */
	private static final long serialVersionUID = 1L;
	/** the tracer instance */
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WSDLTreeModel.class);
	
	/** the list of listeners listening for some changes in the wsdl underlying the model*/
	private List<WSDLChangeListener> wsdlChangeListenerList =
		new ArrayList<WSDLChangeListener>();

	/**
	 * C'tor
	 */
	public WSDLTreeModel() {
		// The model starts without a root until one of the build methods is called.
		super(null);
		// The model listens to its own events, so every structure change it fires on a binding
		// operation node also clears and reloads that node.
		addTreeModelListener(new TreeModelListener() {
			
			@Override
			public void treeStructureChanged(TreeModelEvent e) {
				
				// An event that has no path carries no node to inspect, so it is ignored.
				if (e.getTreePath() == null) {
					return;
				}
				Object lastPathComponent = e.getTreePath().getLastPathComponent();
				// when a binding operation has changed, its cached state is cleared
				// and all its children are reloaded
				if (lastPathComponent instanceof BindingOperationNode) {
					BindingOperationNode bOperationNode = (BindingOperationNode) lastPathComponent;
					bOperationNode.clear();
					for (int i = 0; i < bOperationNode.getChildCount(); i++) {
						reload(bOperationNode.getChildAt(i));
					}
				}
			}
			
			@Override
			public void treeNodesRemoved(TreeModelEvent e) {
			}
			
			@Override
			public void treeNodesInserted(TreeModelEvent e) {
			}
			
			@Override
			public void treeNodesChanged(TreeModelEvent e) {
			}
		});
	}
	
	/**
	 * builds the tree with a definition node representing the given wsdlDefinition as tree-root;
	 * clears the tree when called with null as parameter.
	 * @param wsdlDefinition the WSDLDefinition used to build the tree model; null to clear the tree
	 */
	public void buildFromWSDLDefinition(WSDLDefinition wsdlDefinition) {
		Tracer.debug("buildFromWSDLDefinition wsdlDefinition: " + wsdlDefinition);
		// A null definition clears the tree.
		if (wsdlDefinition != null) {
			DefinitionNode definitionNode = new DefinitionNode(wsdlDefinition);
			setRoot(definitionNode);
		} else {
			setRoot(null);
		}
	}

	/**
	 * builds the tree with the binding of the endpoint definition as root;
	 * clears the tree when there is no definition or no binding.
	 * 
	 * @param endpointWsdlDefinition the endpointWSDLDefinition used to build the tree model
	 */
	public void buildFromEndpointWSDLDefinition(EndpointWSDLDefinition endpointWsdlDefinition) {
		Tracer.debug("buildFromEndpointWSDLDefinition endpointWsdlDefinition: " + endpointWsdlDefinition);
		// Both a definition and a binding are required; without either, the tree is cleared.
		if ((endpointWsdlDefinition != null) && (endpointWsdlDefinition.getBinding() != null)) {
			Binding binding = endpointWsdlDefinition.getBinding();
			String elementUse = endpointWsdlDefinition.getElementUse();
			BindingNode bindingNode = new BindingNode(endpointWsdlDefinition, binding, elementUse);
			setRoot(bindingNode);
		} else {
			setRoot(null);
		}
	}
	
	/**
	 * searches for all WSDLElements starting with the specified root element and its children on
	 * occurrences of the search text. The search is case insensitive.
	 * 
	 * @param searchText the test the wsdl elements should be tested against
	 * @return a list of tree paths leading to the wsdl elements being found containing the search text 
	 */
	public List<TreePath> searchTextCaseInsensitive(String searchText) {
		List<TreePath> found = new ArrayList<TreePath>();
		// A null root or null search text yields an empty list. The root is cast, so it must be a
		// WSDLElementNode, as the build methods set it.
		if (root != null && searchText != null) {
			recursiveTextSearch((WSDLElementNode) root, searchText, found);
		}
		return found;
	}
	
	/**
	 * does a caseinsensitive search in this node and its subnodes for occurrences of searchText.
	 * the path of each node containing searchText is added to the set of found tree paths.
	 * @param node the tree node to search
	 * @param searchText the search text
	 * @param found the list of tree paths the path of each node containing searchText is added to
	 */
	public static void recursiveTextSearch(WSDLElementNode node, String searchText, List<TreePath> found) {
		String nodeAsString = node.toString();
		// Both sides are lowercased, so the match ignores case. An empty search text matches every
		// node whose string is not null.
		if (nodeAsString != null && nodeAsString.toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
			// The path runs from the root down to the matching node.
			found.add(new TreePath(node.getPath()));
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode childNode = node.getChildAt(i);
			// XSD subtrees are searched by the XSD model. Children that are neither XSD nor WSDL
			// nodes are skipped together with their subtrees.
			if (childNode instanceof XsdTreeNode) {
				XsdTreeModel.recursiveTextSearch((XsdTreeNode)childNode, searchText, found);
			} else
			if (childNode instanceof WSDLElementNode) {
				recursiveTextSearch((WSDLElementNode)childNode, searchText, found);
			}
		}
	}
	
	/**
	 * XPath search is not supported by this model.
	 * 
	 * @param xPath the xPath expression the wsdl elements should be tested against
	 * @return always an empty list
	 */
	public List<TreePath> searchXPath(String xPath) {
		// The returned list is immutable, so callers must not add to it.
		return Collections.emptyList();
	}
		
	/**
	 * imports a newChild to a parent node
	 * @param parent the new parent
	 * @param newChild node to import
	 * @param index index where to place newChild
	 */
	public boolean importNode(MutableTreeNode parent, MutableTreeNode newChild, int index) {
		
		if (parent instanceof WSDLElementNode && newChild instanceof WSDLElementNode) {
			WSDLElementNode parentWsdlNode = (WSDLElementNode) parent;
			WSDLElementNode newWsdlChildNode = (WSDLElementNode) newChild;
	
			Tracer.debug("import node " + newWsdlChildNode + " as new child under " + parentWsdlNode);
			// Only these parent and child pairings are accepted; any other combination falls
			// through and returns false.
			if (parentWsdlNode instanceof BindingNode && newWsdlChildNode instanceof BindingOperationNode) {
				return importBindingOperation((BindingNode) parentWsdlNode, (BindingOperationNode) newWsdlChildNode, index);
			} 
			if (parentWsdlNode instanceof BindingOperationNode) {
				if (newWsdlChildNode instanceof BindingInputNode) {
					return importBindingInput((BindingOperationNode) parentWsdlNode, (BindingInputNode) newWsdlChildNode, index);
				} 
				if (newWsdlChildNode instanceof BindingOutputNode) {
					return importBindingOutput((BindingOperationNode) parentWsdlNode, (BindingOutputNode) newWsdlChildNode, index);
				} 
				if (newWsdlChildNode instanceof BindingFaultNode) {
					return importBindingFault((BindingOperationNode) parentWsdlNode, (BindingFaultNode) newWsdlChildNode, index);
				}
			} else 
			if (parentWsdlNode instanceof BindingInputNode || 
				parentWsdlNode instanceof BindingOutputNode ||
				parentWsdlNode instanceof BindingFaultNode) {
				if (newWsdlChildNode instanceof PartNode) {
					return importPart(parentWsdlNode, (PartNode) newWsdlChildNode, index);
				}
			}
		} else
		if (parent instanceof PartNode && newChild instanceof XsdTreeNode) {
			PartNode partNode = (PartNode) parent;
			Part part = partNode.getWsdlElement();
			Map<QName, XsdElement> xsdElementsToImportFrom = new HashMap<QName, XsdElement>();
			Map<QName, XsdType> xsdTypesToImportFrom = new HashMap<QName, XsdType>();
			// Only this part is handed over as a user of the imported types.
			List<Part> partsUsingTheTypes = new ArrayList<Part>();
			partsUsingTheTypes.add(part);
			XsdTreeNode xsdTreeNodeToImportFrom = (XsdTreeNode) newChild;
			// The same QName is used as the map key and as the part's reference.
			QName typeQName = XsdHelper.convertQName(xsdTreeNodeToImportFrom.getXsdBit().getQName());
			if (xsdTreeNodeToImportFrom.getXsdBit() instanceof XsdElement) {
				xsdElementsToImportFrom.put(typeQName, (XsdElement) xsdTreeNodeToImportFrom.getXsdBit());
				// A WSDL part refers to either an element or a type, never both, so setting one
				// clears the other.
				part.setElementName(typeQName);
				part.setTypeName(null);
			} else 
			if (xsdTreeNodeToImportFrom.getXsdBit() instanceof XsdType) {
				xsdTypesToImportFrom.put(typeQName, (XsdType) xsdTreeNodeToImportFrom.getXsdBit());
				part.setTypeName(typeQName);
				part.setElementName(null);
			} else {
				// XSD bits that are neither elements nor types are rejected before the part or the
				// definition is touched.
				Tracer.debug("cannot work with xsdBit " + xsdTreeNodeToImportFrom.getXsdBit() + "; class: " + xsdTreeNodeToImportFrom.getXsdBit().getClass());
				return false;
			}
			// merge the new definition and types into the wsdl
			partNode.getWsdlDefinition().importTypes(xsdElementsToImportFrom, xsdTypesToImportFrom, partsUsingTheTypes);
			
			// The part node is replaced rather than updated so that its subtree is rebuilt from
			// the changed part. It is removed and then added, so it ends up as the last child of
			// its parent.
			DefaultMutableTreeNode partNodeParent = (DefaultMutableTreeNode) partNode.getParent();
			partNodeParent.remove(partNode);
			
			PartNode newPartNode = new PartNode(partNode.getWsdlDefinition(), part); 
			partNodeParent.add(newPartNode);
			
			nodeStructureChanged(partNodeParent);
		}
		return false;
	}


	/**
	 * imports a Element as new BindingOperationNode.
	 * Only if it can be imported a new BindingOperationNode will be added
	 * to the tree model
	 * @param parentWsdlNode the new parent
	 * @param newWsdlChildNode node to import
	 * @param index index where to place newChild; -1 to put at end
	 */
	public boolean importBindingOperation(BindingNode parentWsdlNode, BindingOperationNode newWsdlChildNode, int index) {
		Tracer.debug("importBindingOperation");
		
		BindingOperation bindingOperationToImport = newWsdlChildNode.getWsdlElement();
		WSDLDefinition definitionToImportFrom = newWsdlChildNode.getWsdlDefinition();
		Binding newParentBinding = parentWsdlNode.getWsdlElement();
		
		// A null result means the definition did not import the operation, and the tree is left
		// unchanged.
		BindingOperation bindingOperationClone = parentWsdlNode.getWsdlDefinition().importBindingOperation(bindingOperationToImport, definitionToImportFrom, newParentBinding);
		
		if (bindingOperationClone != null) {
			BindingOperationNode bOperationNode = new BindingOperationNode(parentWsdlNode.getWsdlDefinition(), bindingOperationClone);
			
			parentWsdlNode.add(bOperationNode);
	
			// add has already appended the node, so for -1 the last index is the slot it now
			// holds. For example, with 3 existing operations the count becomes 4 and the index
			// becomes 3, which leaves it last; any other index moves it there.
			insertNodeInto(bOperationNode, 
					parentWsdlNode, index == -1 ? parentWsdlNode.getChildCount() - 1 : index);
			
			return true;
		}
		return false;
	}
	
	/**
	 * imports a Element as new BindingInputNode.
	 * Only if it can be imported a new BindingInputNode will be added
	 * to the tree model
	 * @param parentWsdlNode the new parent
	 * @param newWsdlChildNode node to import
	 * @param index index where to place newChild; not used
	 */
	public boolean importBindingInput(BindingOperationNode parentWsdlNode, BindingInputNode newWsdlChildNode, int index) {
		Tracer.debug("importBindingInput");
		BindingInput bindingInputToImport = newWsdlChildNode.getWsdlElement();
		Input inputToImport = newWsdlChildNode.getInput();
		WSDLDefinition definitionToImportFrom = newWsdlChildNode.getWsdlDefinition();
		BindingOperation newParentBindingOperation = parentWsdlNode.getWsdlElement();
		// The binding is found by walking up the path of the target operation node.
		Binding newParentBinding = parentWsdlNode.getWsdlElementInPath(Binding.class);
		BindingInput bindingInputClone = parentWsdlNode.getWsdlDefinition().importBindingInput(bindingInputToImport, inputToImport, definitionToImportFrom, newParentBindingOperation, newParentBinding);
		// The tree is changed only if the definition returned a clone.
		if (bindingInputClone != null) {
			parentWsdlNode.addBindingInputNode(bindingInputClone);
			// Firing on the operation node makes the listener registered in the constructor clear
			// that node's cached state and reload each of its children.
			nodeStructureChanged(parentWsdlNode);
			return true;
		}
		return false;
	}
	
	/**
	 * imports a Element as new BindingOutputNode.
	 * Only if it can be imported a new BindingOutputNode will be added
	 * to the tree model
	 * @param parentWsdlNode the new parent
	 * @param newWsdlChildNode node to import
	 * @param index index where to place newChild; not used
	 */
	public boolean importBindingOutput(BindingOperationNode parentWsdlNode, BindingOutputNode newWsdlChildNode, int index) {
		Tracer.debug("importBindingOutput");
		BindingOutput bindingOutputToImport = newWsdlChildNode.getWsdlElement();
		Output outputToImport = newWsdlChildNode.getOutput();
		WSDLDefinition definitionToImportFrom = newWsdlChildNode.getWsdlDefinition();
		BindingOperation newParentBindingOperation = parentWsdlNode.getWsdlElement();
		Binding newParentBinding = parentWsdlNode.getWsdlElementInPath(Binding.class);
		BindingOutput bindingOutputClone = parentWsdlNode.getWsdlDefinition().importBindingOutput(bindingOutputToImport, outputToImport, definitionToImportFrom, newParentBindingOperation, newParentBinding);
		if (bindingOutputClone != null) {
			parentWsdlNode.addBindingOutputNode(bindingOutputClone);
			nodeStructureChanged(parentWsdlNode);
			return true;
		}
		return false;
	}

	/**
	 * imports a Element as new BindingFaultNode.
	 * Only if it can be imported a new BindingFaultNode will be added
	 * to the tree model
	 * @param parentWsdlNode the new parent
	 * @param newWsdlChildNode node to import
	 * @param index index where to place newChild; not used
	 */
	public boolean importBindingFault(BindingOperationNode parentWsdlNode, BindingFaultNode newWsdlChildNode, int index) {
		Tracer.debug("importBindingFault");
		BindingFault bindingFaultToImport = newWsdlChildNode.getWsdlElement();
		Fault faultToImport = newWsdlChildNode.getFault();
		WSDLDefinition definitionToImportFrom = newWsdlChildNode.getWsdlDefinition();
		BindingOperation newParentBindingOperation = parentWsdlNode.getWsdlElement();
		Binding newParentBinding = parentWsdlNode.getWsdlElementInPath(Binding.class);
		BindingFault bindingFaultClone = parentWsdlNode.getWsdlDefinition().importBindingFault(bindingFaultToImport, faultToImport, definitionToImportFrom, newParentBindingOperation, newParentBinding);
		if (bindingFaultClone != null) {
			parentWsdlNode.addBindingFaultNode(bindingFaultClone);
			nodeStructureChanged(parentWsdlNode);
			return true;
		}
		return false;
	}

	/**
	 * imports a Element as new PartNode.
	 * Only if it can be imported a new PartNode will be added
	 * to the tree model
	 * @param parentWsdlNode the new parent
	 * @param newWsdlChildNode node to import
	 * @param index index where to place newChild; not used
	 */
	public boolean importPart(WSDLElementNode parentWsdlNode, PartNode newWsdlChildNode, int index) {
		Tracer.debug("importPart");
		Part partToImport = newWsdlChildNode.getWsdlElement();
		WSDLDefinition definitionToImportFrom = newWsdlChildNode.getWsdlDefinition();
		if (parentWsdlNode instanceof BindingInputNode) {
			BindingInputNode parentBindingInputNode = (BindingInputNode) parentWsdlNode;
			BindingInput newParentBindingInput = parentBindingInputNode.getWsdlElement();
			// The operation and binding are taken from the ancestors of the target input node.
			BindingOperation newParentBindingOperation = parentBindingInputNode.getWsdlElementInPath(BindingOperation.class);
			Binding newParentBinding = parentBindingInputNode.getWsdlElementInPath(Binding.class);
			// The header flag is read from the dragged node's own parent in the source tree, not
			// from the target, so a part keeps its header or body placement when it is copied.
			boolean putInSOAPHeader = isSOAPHeaderPartNode(newWsdlChildNode);
			Part partClone = parentWsdlNode.getWsdlDefinition().importBindingInputMessagePart(partToImport, definitionToImportFrom, newParentBindingInput, newParentBindingOperation, newParentBinding, putInSOAPHeader);
			if (partClone != null) {
				PartNode partNode = new PartNode(parentWsdlNode.getWsdlDefinition(), partClone);
				parentBindingInputNode.add(partNode);
				nodeStructureChanged(parentBindingInputNode);
			}
			return true;
		} else
		if (parentWsdlNode instanceof BindingOutputNode) {
			BindingOutputNode parentBindingOutputNode = (BindingOutputNode) parentWsdlNode;
			BindingOutput newParentBindingOutput = parentBindingOutputNode.getWsdlElement();
			BindingOperation newParentBindingOperation = parentBindingOutputNode.getWsdlElementInPath(BindingOperation.class);
			Binding newParentBinding = parentBindingOutputNode.getWsdlElementInPath(Binding.class);
			boolean putInSOAPHeader = isSOAPHeaderPartNode(newWsdlChildNode);
			Part partClone = parentWsdlNode.getWsdlDefinition().importBindingOutputMessagePart(partToImport, definitionToImportFrom, newParentBindingOutput, newParentBindingOperation, newParentBinding, putInSOAPHeader);
			if (partClone != null) {
				PartNode partNode = new PartNode(parentWsdlNode.getWsdlDefinition(), partClone);
				parentBindingOutputNode.add(partNode);
				nodeStructureChanged(parentBindingOutputNode);
			}
			return true;
		} else
		if (parentWsdlNode instanceof BindingFaultNode) {
			BindingFaultNode parentBindingFaultNode = (BindingFaultNode) parentWsdlNode;
			BindingFault newParentBindingFault = parentBindingFaultNode.getWsdlElement();
			BindingOperation newParentBindingOperation = parentBindingFaultNode.getWsdlElementInPath(BindingOperation.class);
			// Fault parts take neither the binding nor a header flag, unlike input and output
			// parts.
			Part partClone = parentWsdlNode.getWsdlDefinition().importBindingFaultMessagePart(partToImport, definitionToImportFrom, newParentBindingFault, newParentBindingOperation);
			if (partClone != null) {
				PartNode partNode = new PartNode(parentWsdlNode.getWsdlDefinition(), partClone);
				parentBindingFaultNode.add(partNode);
				nodeStructureChanged(parentBindingFaultNode);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * parses a partNode to find out whether it is put in a soap header
	 * @param partNode the partNode to check
	 */
	private boolean isSOAPHeaderPartNode(PartNode partNode) {
		Part part = partNode.getWsdlElement();
		TreeNode parent = partNode.getParent();
		// A part node that is not attached to a parent cannot be a header part.
		if (parent == null) {
			return false;
		} else
		if (parent instanceof BindingInputNode) {
			BindingInput bindingInput = ((BindingInputNode) parent).getWsdlElement();
			BindingOperation bindingOperation = partNode.getWsdlElementInPath(BindingOperation.class);
			// If the operation, its input or the input's message is missing, there is no message
			// QName to match, so the part counts as not in a header.
			if (bindingOperation.getOperation() == null || bindingOperation.getOperation().getInput() == null || bindingOperation.getOperation().getInput().getMessage() == null) {
				return false;
			}
			QName messageQName = bindingOperation.getOperation().getInput().getMessage().getQName();
			// Whether the part is a header part depends on the binding input's extensibility
			// elements, matched by part name and message QName.
			return DefinitionUtil.isSOAPHeaderPart(partNode.getWsdlDefinition().getDefinition(), bindingInput.getExtensibilityElements(), part.getName(), messageQName);
		} else
		if (parent instanceof BindingOutputNode) {
			BindingOutput bindingOutput = ((BindingOutputNode) parent).getWsdlElement();
			BindingOperation bindingOperation = partNode.getWsdlElementInPath(BindingOperation.class);
			// The same rules apply on the output side: with no operation, output or message, the
			// part is not a header part.
			if (bindingOperation.getOperation() == null || bindingOperation.getOperation().getOutput() == null || bindingOperation.getOperation().getOutput().getMessage() == null) {
				return false;
			}
			QName messageQName = bindingOperation.getOperation().getOutput().getMessage().getQName();
			return DefinitionUtil.isSOAPHeaderPart(partNode.getWsdlDefinition().getDefinition(), bindingOutput.getExtensibilityElements(), part.getName(), messageQName);
		}
		return false;
	}


	/**
	 * adds a new BindingOperationNode for the given BindingOperation under the specified binding node
	 * 
	 * @param wsdlDefinition the WSDLDefinition the BindingOperation belongs to
	 * @param bindingNode the parentNode of the newly created bindingoperationnode
	 * @param bindingOperation the new bindingOperation
	 */
	public BindingOperationNode addBindingOperation(WSDLDefinition wsdlDefinition, BindingNode bindingNode, BindingOperation bindingOperation) {
		BindingOperationNode bOperationNode = null;
		// A null operation returns null and leaves the tree untouched.
		if (bindingOperation != null) {
			bOperationNode = new BindingOperationNode(wsdlDefinition, bindingOperation);
			bindingNode.add(bOperationNode);
			// The whole binding subtree is reloaded, not just the new child.
			reload(bindingNode);
		}
		return bOperationNode;
	}	

	/**
	 * adds a listener which is waiting for some changes in the wsdl underlying the model
	 * @param wsdlChangeListener listener to add
	 */
	public void addWSDLChangeListener(WSDLChangeListener wsdlChangeListener) {
		// Duplicates are kept, so a listener added twice is notified twice.
		wsdlChangeListenerList.add(wsdlChangeListener);
	}
	
	/**
	 * notifies all added WSDLChangeListeners that the targetNamespace of the underlying
	 * wsdl has been changed
	 * @param oldTargetNamespace the old targetNamespace
	 * @param newTargetNamespace the new targetNamespace
	 */
	public void fireTargetNamespaceChanged(String oldTargetNamespace, String newTargetNamespace) {
		// Listeners are called in the order they were added. Adding one from inside a callback
		// breaks this iteration over the ArrayList.
		for (WSDLChangeListener wsdlChangeListener : wsdlChangeListenerList) {
			wsdlChangeListener.targetNamespaceChanged(oldTargetNamespace, newTargetNamespace);
		}
	}

	/**
	 * notifies all added WSDLChangeListeners that the name for the specified message has been changed
	 * @param oldMessageName the old message name
	 * @param newMessageName the new message name
	 */
	public void fireMessageNameChanged(QName oldMessageName, QName newMessageName) {
		for (WSDLChangeListener wsdlChangeListener : wsdlChangeListenerList) {
			wsdlChangeListener.messageNameChanged(oldMessageName, newMessageName);
		}
	}

	/**
	 * notifies all added WSDLChangeListeners that the name for a Part within the specified message has changed
	 * @param messageName the message name the part is defined in
	 * @param oldPartName the old name for the part
	 * @param newPartName the new name for the part
	 */
	public void firePartNameChanged(QName messageName, String oldPartName, String newPartName) {
		for (WSDLChangeListener wsdlChangeListener : wsdlChangeListenerList) {
			wsdlChangeListener.partNameChanged(messageName, oldPartName, newPartName);
		}
	}

	/**
	 * notifies all added WSDLChangeListeners that the type of a part within the specified message has changed
	 * @param messageName the message name the part is defined in
	 * @param partName the name of the part where type has changed
	 */
	public void firePartTypeChanged(QName messageName, String partName) {
		for (WSDLChangeListener wsdlChangeListener : wsdlChangeListenerList) {
			wsdlChangeListener.partTypeChanged(messageName, partName);
		}
	}
	
	/**
	 * notifies all added WSDLChangeListeners that the number of parts within the specified message has changed
	 * @param messageName the message name the parts are defined in
	 */
	public void fireMessagePartsAddedRemoved(QName messageName) {
		for (WSDLChangeListener wsdlChangeListener : wsdlChangeListenerList) {
			wsdlChangeListener.messagePartsAddedRemoved(messageName);
		}
	}	

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel#getNodeClass()
	 */
	@Override
	protected Class<AbstractWSDLElementNode> getNodeClass() {
		// This class is the node type handled by the base model.
		return AbstractWSDLElementNode.class;
	}
}
