/*
 * Builds the shared body of a dialog that lets the user pick one schema item from a categorized
 * tree, optionally beside a structure preview. Subclasses supply the tree model, decide whether
 * the preview appears and react to selection through valueChanged, which is registered on the
 * tree's selection model when the input pane is built. findPath locates the tree path of a given
 * item so a subclass can preselect it, and updatePreviewTree rebuilds the preview for whatever is
 * selected. Both trees are created when createInputPane runs, so they are null before the dialog
 * framework asks for the input pane.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.PanelFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Super class for all XSD bit selection dialogs
 * 
 */
public abstract class AbstractXsdBitSelectionDialog extends AbstractDialog implements TreeSelectionListener {
	
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractXsdBitSelectionDialog.class);
	
	/**
	 * Schema handed in by the caller; protected so subclasses can build their tree model and
	 * lookups from it.
	 */
	protected final XsdDocument xsdDocument;
	/**
	 * Right-hand structure view; stays null when isShowPreviewTree returns false, which is why
	 * updatePreviewTree checks that flag before touching it.
	 */
	private JTree previewTree;
	protected JTree xsdBitsTree;
	
	public AbstractXsdBitSelectionDialog(Component parent, final XsdDocument xsdDocument){
		super(parent);
		this.xsdDocument = xsdDocument;
	}
	
	/**
	 * Depth-first search for the node holding bit: a child that carries an item is only compared,
	 * never descended into, while a child without one, such as a category node, is searched
	 * recursively. Returns the first match in child order, or null when nothing matches. Each
	 * child is cast to DefaultMutableTreeNode, so any other node type throws ClassCastException.
	 */
	protected static TreePath findPath(final TreeNode root, final XsdBit bit){
    	TreePath foundPath = null;
    	for(int i = 0; i < root.getChildCount(); i++){
    		final DefaultMutableTreeNode rootChild = (DefaultMutableTreeNode) root.getChildAt(i);
    		
    		final XsdBit xsdBitOfNode = getXsdBitOfNode(rootChild);
			if(xsdBitOfNode != null){
				if(xsdBitsAreEqual(xsdBitOfNode, bit)){
					foundPath = new TreePath(rootChild.getPath());
					break;
				}
			}
    		else{
    			foundPath = findPath(rootChild, bit);
    			if(foundPath != null){
    				break;
    			}
    		}
    	}
    	return foundPath;
    }
    
    /**
     * Only XsdTreeNode children carry an item; any other node yields null, which findPath treats
     * as a container to search inside.
     */
    private static XsdBit getXsdBitOfNode(TreeNode node) {
    	
    	if(node instanceof XsdTreeNode){
    		return ((XsdTreeNode) node).getXsdBit();
    	}
		return null;
	}
    
    /**
     * Items match by identity, except two built-in types, which match by name alone, so a
     * separately created built-in instance named like one in the tree still finds its node. Other
     * kinds with equal names but different instances do not match.
     */
    private static boolean xsdBitsAreEqual(final XsdBit xsdBitA, final XsdBit xsdBitB) {
    	if(xsdBitA == xsdBitB){
			return true;
		}
    	else if(xsdBitA instanceof XsdBuildinType && xsdBitB instanceof XsdBuildinType){
    		if(xsdBitA.getName().equals(xsdBitB.getName())){
    			return true;
    		}
    	}
    	
    	return false;
	}

	@Override
	protected final JComponent createInputPane() {
		final JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
		mainPanel.setBorder(INPUT_PANE_BORDER);
		
		//Tree:
		initXsdBitsTree();
		final JScrollPane xsdBitsTreeScrollPane = new JScrollPane(xsdBitsTree);
		xsdBitsTreeScrollPane.setPreferredSize(new Dimension(335, 400));
		
		//Structure preview tree (optional)
		if(isShowPreviewTree()){
			previewTree = new JTree();
			// Starts without a model, so nothing shows until updatePreviewTree installs one for a
			// selection.
			previewTree.setModel(null);
			previewTree.setCellRenderer(new XsdTreeCellRenderer());
			previewTree.setShowsRootHandles(true);
			final IBISJPanel rightPanel = PanelFactory.createScrollableInfoPanel("XSDBitSelection", BasePanel.getLangString("XsdBitSelectionDialog.Structure"), previewTree);
			rightPanel.setPreferredSize(new Dimension(215, 400));
			
			final JSplitPane centerSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(xsdBitsTreeScrollPane, rightPanel).withName("Split");
			// Gives the selection tree 60% of any extra width when the split pane is resized, the
			// preview the other 40%.
			centerSplitPane.setResizeWeight(0.6);
			mainPanel.add(centerSplitPane, BorderLayout.CENTER);
		}
		else{
			mainPanel.add(xsdBitsTreeScrollPane, BorderLayout.CENTER);
		}
		
		return mainPanel;
	}
	
	/**
	 * Rebuilds the preview from scratch on each call, rooted at the selected item; a null
	 * selection clears it. When the preview is not shown this returns at once, since previewTree
	 * is then null.
	 */
	protected final void updatePreviewTree(final XsdBit selectedXsdBit){
		if(!isShowPreviewTree()){
			return;
		}
		
		if(selectedXsdBit != null){
			final XsdTreeNode rootNode = new XsdTreeNode(selectedXsdBit, false, true);
			
			if(selectedXsdBit instanceof XsdSimpleType){
				// Called on the new root before it becomes the model root; the returned list
				// itself is not used.
				rootNode.getChildList();
			}
			
			previewTree.setModel(new DefaultTreeModel(rootNode));
			// The root row is shown only for an element, so an element appears as its own top node
			// while a type shows just its children.
			previewTree.setRootVisible(selectedXsdBit instanceof XsdElement);
		}
		else{
			previewTree.setModel(null);
		}
	}
	
	protected abstract boolean isShowPreviewTree();
	
	/**
	 * Must run before the scroll pane wraps xsdBitsTree. Registers this dialog as the selection
	 * listener, hides the root and expands each first-level category so the items under them are
	 * visible at once; deeper levels stay collapsed.
	 */
	private void initXsdBitsTree() {
		xsdBitsTree = new JTree();
		xsdBitsTree.setModel(createXsdBitSelectionTreeModel());
		// Only one path can be selected, so valueChanged deals with a single item at a time.
		xsdBitsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		xsdBitsTree.setCellRenderer(new XsdTreeCellRenderer());
		xsdBitsTree.setBorder(BorderFactory.createEmptyBorder());
		xsdBitsTree.setRootVisible(false);
		xsdBitsTree.setShowsRootHandles(true);
		xsdBitsTree.getSelectionModel().addTreeSelectionListener(this);
		
		 //Expand all categories
		final Enumeration<?> children = ((DefaultMutableTreeNode) xsdBitsTree.getModel().getRoot()).children();
		while(children.hasMoreElements()){
			final DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			xsdBitsTree.expandPath(new TreePath(child.getPath()));
		}
	}
	
	protected abstract XsdBitSelectionTreeModel createXsdBitSelectionTreeModel();

	@Override
	public abstract void valueChanged(TreeSelectionEvent e);
	
	@Override
	protected abstract String getDialogTitle();

	@Override
	protected abstract String getDialogDescription();

	/**
	 * Returns the selection tree, which exists only after createInputPane has run.
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return xsdBitsTree;
	}
	
	@Override
	protected abstract boolean validateDialog();
}
