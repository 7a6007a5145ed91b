/*
 * Dialog for choosing one schema element from a tree of an XsdDocument's elements, with a preview
 * tree of the current choice. The tree model comes from
 * XsdBitSelectionTreeModel.createXsdElementsTreeModel. valueChanged keeps selectedXsdElement and
 * the preview in step with the tree selection, and validateDialog reports an error on the tree
 * while nothing is selected.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class XsdElementSelectionDialog extends AbstractXsdBitSelectionDialog {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(XsdElementSelectionDialog.class);
	
	private XsdElement selectedXsdElement;

	
	public XsdElementSelectionDialog(Component parent, XsdDocument xsdDocument) {
		super(parent, xsdDocument);
		
		buildDialog();
	}
	
	public XsdElement getSelectedXsdElement() {
		return selectedXsdElement;
	}
	
	/**
	 * Selects and scrolls to the element's node when findPath finds it. Otherwise the selection is
	 * cleared, an error is traced and the stored element becomes null.
	 */
	public void setSelectedXsdElement(XsdElement selectedXsdElement) {
		TreePath path = findPath((DefaultMutableTreeNode)xsdBitsTree.getModel().getRoot(), selectedXsdElement);
		if(path != null) {
			Tracer.debug("setSelectedXsdElement(): found path "+path);
			xsdBitsTree.setSelectionPath(path);
			xsdBitsTree.scrollPathToVisible(path);
			this.selectedXsdElement = selectedXsdElement;
		} else {
			Tracer.error("setSelectedXsdElement(): path not found for type "+selectedXsdElement);
			xsdBitsTree.clearSelection();
			this.selectedXsdElement = null;
		}
	}

	
	
	@Override
	protected boolean isShowPreviewTree() {
		return true;
	}
	
	@Override
	protected XsdBitSelectionTreeModel createXsdBitSelectionTreeModel() {
		return XsdBitSelectionTreeModel.createXsdElementsTreeModel(xsdDocument);
	}
	

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Only an XsdTreeNode as the last path component counts. Any other node, or a cleared
		// selection, sets the element to null, and the preview is updated in every case.
		TreePath path = e.getNewLeadSelectionPath();
		if(path != null && path.getLastPathComponent() instanceof XsdTreeNode) {
			XsdTreeNode treeNode = (XsdTreeNode)path.getLastPathComponent();
			selectedXsdElement = (XsdElement)treeNode.getXsdBit();
		} else {
			selectedXsdElement = null;
		}
		updatePreviewTree(selectedXsdElement);
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("XsdElementSelectionDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		// No description is shown for this dialog.
		return null;
	}


	@Override
	protected boolean validateDialog() {
		if(selectedXsdElement==null) {
			return showError(xsdBitsTree, "XsdElementSelectionDialog.Error.SelectSchemaElement");
		}
		return true;
	}

	@Override
	public String getComponentName() {
		return "XsdElementSelection";
	}
	
}
