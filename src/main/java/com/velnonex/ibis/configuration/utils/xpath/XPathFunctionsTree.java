/*
 * Shows a read-only tree of the XPath functions available to the user and renders the selected
 * function's description as HTML in a supplied editor pane. The constructor creates the
 * custom-class manager from the workspace CustomFunctions property, registers the tree as drag
 * gesture and selection listener, and then builds the model. buildTreeModel puts the standard
 * builder's nodes under the root, followed by one folder of extension classes and, if any are
 * configured, one folder of custom classes. It also refreshes the set of XSLT function names used
 * by isDisplayedXSLTFunctionName. setXPathVersion reruns the build when the version changes, and
 * dragging a function leaf starts a copy drag that carries its data.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNodeRenderer;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XPathAssistentOptions;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.thoughtworks.qdox.model.JavaClass;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

/**
 * Tree presenting a tree-like structure of the standard XPath functions
 * and of the functions of all extension and custom function classes.
 */
public class XPathFunctionsTree
		extends AbstractBaseTree<DefaultMutableTreeNode> 
		implements DragGestureListener, DragSourceListener, TreeSelectionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * May be null, in which case selection changes do nothing.
	 */
	private final JEditorPane functionDescriptionTextField;

	// Can be changed by setXPathVersion:
	private String xPathVersion;

	// If true, only functions that have "static" declares will be used:
	private final boolean xsltMode;

	/**
	 * Built once from the class names read at construction and reused on every rebuild.
	 */
	private final XPathCustomFunctionsInfoManager xPathCustomFunctionsInfoManager;

	/**
	 * Replaced on each model build, so it always matches the tree currently shown.
	 */
	private Set<QName> displayedXSLTFunctionNames;

	/**
	 * Constructor using a text field to present help for the selected function.
	 * @param functionDescriptionTextField A text field - for displaying the help (detailed description for the function).
	 * @param xPathVersion the XPath version
	 * @param xsltMode	If true, only functions that have "static" declares will be used.
	 */
	public XPathFunctionsTree(final JEditorPane functionDescriptionTextField, final String xPathVersion,
			final boolean xsltMode) {
		super(false, false);
		this.functionDescriptionTextField = functionDescriptionTextField;
		this.xPathVersion = xPathVersion;
		this.xsltMode = xsltMode;
		// Must run before buildTreeModel below, which reads the custom classes from this manager.
		this.xPathCustomFunctionsInfoManager = new XPathCustomFunctionsInfoManager(getCustomFunctionsClassNames());

		//inits
		setDragEnabled(false);

		//create DragSource to set DragGestureListener
		final DragSource dragSource = DragSource.getDefaultDragSource();
		// Swing's own drag support is switched off above, so this recognizer, limited to copy, is
		// the only way a drag starts.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);

		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new RepositoryTreeNodeRenderer());
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));

		addTreeSelectionListener(this);

		setTreeModel(buildTreeModel());
	}

	private List<String> getCustomFunctionsClassNames() {
		final StringListProperty customFunctionsProperty =
				((StringListProperty)WorkSpace.getProperty(XPathAssistentOptions.CustomFunctions));
		// The cast requires the CustomFunctions property to be a StringListProperty; any other
		// type throws ClassCastException.
		return customFunctionsProperty.getValue();
	}

	public void setXPathVersion(final String xPathVersion) {
		// A repeated non-null version returns early, so setting "2.0" twice rebuilds only once; a
		// null version always triggers a rebuild.
		if (xPathVersion != null && xPathVersion.equals(this.xPathVersion)) {
			return;
		}
		this.xPathVersion = xPathVersion;
		// Rebuilds the whole model, custom and extension folders included, and resets the XSLT
		// name set.
		setModel(buildTreeModel());
	}

	private AbstractBaseTreeModel<DefaultMutableTreeNode> buildTreeModel() {
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		final StandardXPathFunctionsTreeBuilder treeBuilder = new StandardXPathFunctionsTreeBuilder(this.xPathVersion, this.xsltMode);
		treeBuilder.buildTreeModel(root);
		displayedXSLTFunctionNames = treeBuilder.getFoundXSLTFunctionNames();

		final DefaultMutableTreeNode externalFunctionsNode = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.ExternalFunctions"));
		final DefaultMutableTreeNode customFunctionsNode = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.CustomFunctions"));

		// Custom classes get no qdox info, so their nodes have an empty description and simple
		// Java type names as parameters.
		for (final Class<?> clazz: xPathCustomFunctionsInfoManager.getCustomClasses()) {
			final XPathExtensionFunctionsTreeBuilder customTreeBuilder = new XPathExtensionFunctionsTreeBuilder(clazz, this.xsltMode);
			customTreeBuilder.buildTreeModel(customFunctionsNode);
		}

		final XPathExtensionFunctionsInfoManager classInfoManager = XPathExtensionFunctionsInfoManager.getInstance();
		// Extension classes are passed with the manager's class info, which lets the builder use
		// method comments and parameter names for the methods it can match.
		for (final Class<?> clazz: classInfoManager.getExtensionClasses()) {
			final JavaClass javaClazz = classInfoManager.getExtensionClassInfo(clazz);
			final XPathExtensionFunctionsTreeBuilder extTreeBuilder = new XPathExtensionFunctionsTreeBuilder(clazz, javaClazz, this.xsltMode);
			extTreeBuilder.buildTreeModel(externalFunctionsNode);
		}

		// The external folder is added even when empty, whereas the custom folder appears only
		// when at least one custom class exists.
		root.add(externalFunctionsNode);
		if (xPathCustomFunctionsInfoManager.getCustomClasses().size() > 0) {
			root.add(customFunctionsNode);
		}

		// The model only reports the node class; the tree structure is the root assembled above.
		return new AbstractBaseTreeModel<DefaultMutableTreeNode>(root) {
			@Override
			protected Class<DefaultMutableTreeNode> getNodeClass() {
				return DefaultMutableTreeNode.class;
			}
		};
	}
	
	public boolean isDisplayedXSLTFunctionName(final QName functionName) {
		// Answers from the set captured at the most recent build, so it follows the current XPath
		// version.
		return this.displayedXSLTFunctionNames.contains(functionName);
	}
	
	@Override
	public void dragGestureRecognized(final DragGestureEvent dge) {
		/*
			select the treepath for the mouseposition
			only XPathFunctionTreeNodes are supported for dnd
			
			if xPathFunctionTreeNode is found
				a XPathFunctionTreeNodeDataTransferable is created
				startDrag() is called
			
		 */
		final Point dragPt = dge.getDragOrigin();
		// Null when the press is not over a row; nothing is dragged then.
		final TreePath path = getPathForLocation(dragPt.x, dragPt.y);

		if (path == null) {
			return;
		}

		final Object[] pathElements = path.getPath();
		// Only leaves below a folder qualify, for example root, external folder, class node,
		// function, which is a path of length 4.
		if (pathElements.length > 2 && pathElements[pathElements.length-1] instanceof XPathFunctionTreeNode) {
			final XPathFunctionTreeNode xPathFunctionTreeNode = (XPathFunctionTreeNode)pathElements[pathElements.length-1];
			final XPathFunctionTreeNode.XPathFunctionTreeNodeDataTransferable transferable = new XPathFunctionTreeNode.XPathFunctionTreeNodeDataTransferable(xPathFunctionTreeNode.getNodeData());
			// The tree is passed as the drag source listener, and its listener methods below do
			// nothing.
			dge.startDrag(DragSource.DefaultCopyDrop, transferable, this);
		} else {
			//don't drag folder-nodes
			return;
		}
	}

	/**
	 * No bookkeeping is needed when a drag ends or moves; this and the following drag source
	 * callbacks are empty.
	 */
	@Override
	public void dragDropEnd(final DragSourceDropEvent dsde) {

	}

	@Override
	public void dragEnter(final DragSourceDragEvent dsde) {

	}

	@Override
	public void dragExit(final DragSourceEvent dse) {

	}

	@Override
	public void dragOver(final DragSourceDragEvent dsde) {

	}

	@Override
	public void dropActionChanged(final DragSourceDragEvent dsde) {

	}

	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		// A null event or a missing pane leaves the description untouched.
		if (e != null && this.functionDescriptionTextField != null) {
			final TreePath path = getSelectionPath();
			if (path == null) {
				// Empty HTML clears the pane when nothing is selected.
				this.functionDescriptionTextField.setText("<html><body></body></html>");
			} else {
				final Object[] pathElements = path.getPath();
				final Object lastNodeInPath = pathElements[pathElements.length-1];
				if (lastNodeInPath instanceof XPathFunctionTreeNode) {
					// The tree's own font family and size are copied into the CSS so the
					// description matches the tree's look.
					final String defaultFontFamily = getFont().getFamily();
					final int defaultFontSize = getFont().getSize();
					final XPathFunctionTreeNode functionNode = (XPathFunctionTreeNode)lastNodeInPath;
					// The detailed name and description are inserted as they are, so any HTML in a
					// qdox comment is rendered as markup.
					this.functionDescriptionTextField.setText("<html><head>"
							+ "<style>" +
							"pre" +
							"{background-color:#f5f5f5; margin:8 2 8 2; padding:2; font-family:" + defaultFontFamily + "; font-size:" + defaultFontSize + "pt;} " +
							"body" +
							"{font-family:" + defaultFontFamily + "; font-size:" + defaultFontSize + "pt;}"
							+ "p" +
							"{margin-top:5pt} " +
							"ul{margin-left:9pt; margin-top:1pt; margin-right:1pt; margin-bottom:1pt; padding:1pt} " +
							"li{margin-left:9pt; margin-top:1pt; margin-right:1pt; margin-bottom:1pt; padding:1pt}"
							+ "</style></head><body><b>" + functionNode.getNodeData().getFunctionDetailedName() + "</b>"
							+ "<p>" + functionNode.getNodeData().getFunctionDescription() + "</p>"
							+ "</body></html>");
					// Moves the caret to the start so that a long description is shown from its
					// top.
					this.functionDescriptionTextField.setCaretPosition(0);
				} else {
					this.functionDescriptionTextField.setText("<html><body></body></html>");
				}
			}
		}
	}

	/**
	 * The tree is read-only: this and the next two action getters return null.
	 */
	@Override
	public AppendTreeNodeAction<DefaultMutableTreeNode> getAppendNodeAction() {
		return null;
	}

	@Override
	public DeleteTreeNodesAction<DefaultMutableTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

	@Override
	public EditTreeNodeAction<DefaultMutableTreeNode> getEditSelectedNodeAction() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "XPathFunctions";
	}

}
