/*
 * Builds a split pane with a lazily built tree of selectable variable types on the left and a
 * preview of a sample XML document on the right. Selecting a type fires the inner listener. For a
 * non-simple type it asks XsdHelper for a sample document, stores it in previewTreeDocument and
 * loads it into the preview tree. The getters then derive an XPath and a namespace map from the
 * preview selection. selectType and selectMessagePart search the type tree through its schema
 * nodes and fall back to selecting row 0 when nothing matches. The type tree model is built on the
 * first setVisible(true), so setOnlyShowWSDLMessageSchemas only has an effect if it is called
 * before then.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.factories.PanelFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocument;

/**
 * A splitted pane consisting of a tree containing all possible types for a variable, and a "preview tree"
 * that shows an example of what the selected type looks like
 *
 */
public class VariableTypeSelector extends JSplitPane {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(VariableTypeSelector.class);

	/**
	 * The model of this tree is built on the first setVisible(true) through initTreeIfNeeded, not
	 * in the constructor.
	 */
	private VariableTypeTree varTree = null;
	private XmlTree previewTree = null;
	/**
	 * The same list feeds the type tree and is passed to getXsdBit of each selected node when its
	 * preview document is built.
	 */
	private List<SchemaWrapper> allSchemas = null;
	/**
	 * Holds the document currently shown in the preview. It is null initially, and after a simple
	 * type or a non-type node is selected.
	 */
	private Document previewTreeDocument;

	/**
	 * Constructs a new VariableTypeSelector, using the specified list of schemas
	 * as input for the tree with available types
	 */
	public VariableTypeSelector(List<SchemaWrapper> allSchemas) {
		this.allSchemas = allSchemas;
		varTree = new VariableTypeTree(allSchemas);
		varTree.setBorder(BorderFactory.createEmptyBorder());
		varTree.setRootVisible(true);
		varTree.getSelectionModel().addTreeSelectionListener(new TypeTreeSelectionListener());
		JScrollPane varTreeScrollPane = new JScrollPane(varTree);
		varTreeScrollPane.setPreferredSize(new Dimension(335, 400));

		setLeftComponent(varTreeScrollPane);

		previewTree = new XmlTree("preview", null);
		// The preview starts empty and stays empty until a non-simple type node is selected.
		previewTree.setData(null, "text/xml");

		IBISJPanel rightPanel = PanelFactory.createScrollableInfoPanel("Preview",
				BasePanel.getLangString("VariableDialog.VariableTypeSelector.PreviewPanelDescription"), previewTree);
		rightPanel.setPreferredSize(new Dimension(215, 400));
		setRightComponent(rightPanel);

		setOneTouchExpandable(true);
		setDividerSize(10);
		setDividerLocation(0.6);
		// A resize weight of 0.6 gives the type tree 60 percent of any extra width when the pane
		// grows.
		setResizeWeight(0.6);
	}

	public void setOnlyShowWSDLMessageSchemas(boolean onlyShowWSDLMessageSchemas) {
		this.varTree.setOnlyShowWSDLMessageSchemas(onlyShowWSDLMessageSchemas);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.varTree.setEnabled(enabled);
	}

	@Override
	public void setVisible(boolean visible) {
		// Showing the pane is what triggers the one-time model build. Hiding it does not discard
		// the model.
		super.setVisible(visible);
		if (visible) {
			varTree.initTreeIfNeeded();
		}
	}

	public void addTypeTreeSelectionListener(TreeSelectionListener treeSelectionListener) {
		varTree.getSelectionModel().addTreeSelectionListener(treeSelectionListener);
	}

	public void addPreviewTreeSelectionListener(TreeSelectionListener treeSelectionListener) {
		previewTree.getSelectionModel().addTreeSelectionListener(treeSelectionListener);
	}

	/**
	 * Creates an XPath expression for the selected node in the preview tree
	 */
	public String getPreviewTreeXPath() {
		// Returns null when the preview has no selection.
		TreePath treePath = previewTree.getLeadSelectionPath();
		if (treePath != null) {
			StringBuilder newXPathBuilder = new StringBuilder();
			Object[] path = treePath.getPath();
			// Starts at index 1 to skip the preview root, then joins the toString of each later
			// node with "/". For a path of root, a and b this gives "/a/b".
			for (int i = 1; i < path.length; i++) {
				newXPathBuilder.append("/").append(path[i].toString());
			}
			return newXPathBuilder.toString();
		}
		return null;
	}

	public Map<String, String> getPreviewTreeNamespaces() {
		// The element whose namespaces are returned depends on the dom4j node type. An element
		// uses itself, a document uses its root element, and any other node uses its parent
		// element.
		XmlProcessingTreeNode selectedNode = previewTree.getSelectedNode();
		if (selectedNode != null) {
			Node xmlNode = selectedNode.getXmlNode();
			if (xmlNode != null) {
				if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
					return XmlUtil.getNamespaces((Element) xmlNode);
				} else if (xmlNode.getNodeType() == Node.DOCUMENT_NODE) {
					return XmlUtil.getNamespaces(((Document) xmlNode).getRootElement());
				} else {
					return XmlUtil.getNamespaces(xmlNode.getParent());
				}
			}
		} else if (previewTreeDocument != null) {
			return XmlUtil.getNamespaces(previewTreeDocument.getRootElement());
		}
		// Callers always receive a map, never null.
		return new HashMap<String, String>();
	}

	public Document getPreviewTreeDocument() {
		return previewTreeDocument;
	}

	/**
	 * Select the type specified by its QName and VariableType.Kind
	 */
	public boolean selectType(QName typeName, VariableType.Kind kind) {
		// On a miss, the error is logged, the selection is reset to row 0 and false is returned.
		TreePath path = findPath(typeName, kind);
		if (path != null) { // found
			Tracer.debug("selectType(): found path " + path);
			setTypeSelection(path);
			return true;
		} else { // not found
			Tracer.error("selectType(): path not found for type " + typeName);
			setTypeSelection(null);
			return false;
		}
	}

	/**
	 * Select the message with messageName and select a part (denoted by messagePartName) of
	 * that message
	 */
	public boolean selectMessagePart(QName messageName, String messagePartName) {
		// Null arguments return false without touching the current selection.
		if (messageName == null || messagePartName == null) {
			return false;
		}
		TreePath path = findPath(messageName, VariableType.Kind.Message);
		// Children of the found message node are scanned in order, and the first part whose name
		// equals messagePartName is selected together with its message path. Every child is cast
		// to VariableTypeTreeNode.
		if (path != null && path.getLastPathComponent() instanceof VariableTypeTreeNode) {
			Tracer.debug("selectType(): found path " + path);
			VariableTypeTreeNode messageNode = (VariableTypeTreeNode) path.getLastPathComponent();
			for (int j = 0; j < messageNode.getChildCount(); j++) {
				VariableTypeTreeNode partNode = (VariableTypeTreeNode) messageNode.getChildAt(j);
				if (messagePartName.equals(partNode.getMessagePartName())) {
					path = path.pathByAddingChild(partNode);
					setTypeSelection(path);
					return true;
				}
			}
		}

		// Also reached when the message exists but none of its parts matches. In both cases the
		// selection falls back to row 0.
		Tracer.error("selectType(): path not found for message " + messageName + "; part " + messagePartName);
		setTypeSelection(null);
		return false;
	}

	/**
	 * Returns null when nothing is selected or when the selected node is a branch or schema node
	 * rather than a type node.
	 */
	public VariableTypeTreeNode getSelectedTypeNode() {
		TreePath treePath = varTree.getSelectionPath();
		if (treePath != null) {
			Object treeNode = treePath.getLastPathComponent();
			if (treeNode instanceof VariableTypeTreeNode) {
				return (VariableTypeTreeNode) treeNode;
			}
		}
		return null;
	}

	/**
	 * Get the selected VariableType, if any
	 */
	public QName getSelectedType() {
		TreePath treePath = varTree.getSelectionPath();
		if (treePath != null) {
			Object treeNode = treePath.getLastPathComponent();
			if (treeNode instanceof VariableTypeTreeNode) {
				Tracer.debug("get tree path: " + treePath);
				VariableTypeTreeNode vtn = (VariableTypeTreeNode) treeNode;
				return vtn.getTypeName();
			}
		}
		return null;
	}

	/**
	 * Get the selected VariableType.Kind, if any
	 */
	public VariableType.Kind getSelectedKind() {
		TreePath treePath = varTree.getSelectionPath();
		if (treePath != null) {
			Object treeNode = treePath.getLastPathComponent();
			if (treeNode instanceof VariableTypeTreeNode) {
				Tracer.debug("get tree path: " + treePath);
				VariableTypeTreeNode vtn = (VariableTypeTreeNode) treeNode;
				return vtn.getKind();
			}
		}
		return null;
	}

	protected void setTypeSelection(TreePath path) {
		if (path != null) {
			// Scrolling after selecting makes sure the chosen type is visible in the scroll pane.
			varTree.setSelectionPath(path);
			varTree.scrollPathToVisible(path);
		} else {
			// The root is visible (see the constructor), so row 0 is the plain root node. The
			// listener therefore clears the preview, and getSelectedType then returns null.
			varTree.setSelectionRow(0);
		}
	}

	/**
	 * Find a path in the tree that represents the specified type and
	 * VariableType.Kind
	 */
	protected TreePath findPath(QName type, VariableType.Kind kind) {
		return findPath((DefaultMutableTreeNode) varTree.getModel().getRoot(), type, kind);
	}

	/**
	 * Recursively find an element or type node in the tree
	 */
	protected static TreePath findPath(TreeNode root, QName type, VariableType.Kind kind) {
		TreePath foundPath = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			TreeNode rootChild = root.getChildAt(i);
			if (rootChild instanceof VariableTypeTreeSchemaNode) {
				VariableTypeTreeSchemaNode varRoot = (VariableTypeTreeSchemaNode) rootChild;
				foundPath = varRoot.findNodeForType(type, kind);
				if (foundPath != null) {
					break;
				}
			} else {
				foundPath = findPath(rootChild, type, kind);
				if (foundPath != null) {
					break;
				}
			}
		}
		return foundPath;
	}

	/**
	 * Tree selection listener that updates the preview tree
	 */
	protected class TypeTreeSelectionListener implements TreeSelectionListener {

		public TypeTreeSelectionListener() {
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// Only the new lead path counts. When the selection is cleared it is null, and the
			// preview keeps its last content.
			TreePath treePath = e.getNewLeadSelectionPath();
			if (treePath != null) {
				Object treeNode = treePath.getLastPathComponent();
				if (treeNode instanceof VariableTypeTreeNode) {
					VariableTypeTreeNode vtn = (VariableTypeTreeNode) treeNode;
					// Non-type nodes and simple types clear both the preview tree and the stored
					// document.
					if (!vtn.isSimpleType()) { // not a simple type
						// show example of type
						Document previewDoc = XsdHelper
								.createSampleDocForType(vtn.getXsdBit(allSchemas), null);
						if (previewDoc == null) {
							// An empty document stands in when no sample could be created, so the
							// tree still receives a document.
							previewDoc = new DefaultDocument();
						}
						// The namespace rewrite happens before the document is stored, so
						// getPreviewTreeDocument and the displayed tree both reflect the rewritten
						// form.
						XmlUtil.replaceDefaultNamespaceWithPrefixedNamespace(previewDoc.getRootElement());
						previewTreeDocument = previewDoc;
						previewTree.setData(previewDoc, "text/xml");
						// Collapsing everything and then expanding row 0 leaves only the first
						// level of the sample visible.
						previewTree.collapseAll();
						previewTree.expandRow(0);
					} else {
						previewTreeDocument = null;
						previewTree.setData(null, "text/xml");
					}
				} else {
					previewTreeDocument = null;
					previewTree.setData(null, "text/xml");
				}
			}
		}

	}

}
