/*
 * Read-only tree table that shows message type search results. The constructor fixes the column
 * order, allows only row selection, hides the root behind expand handles, removes leaf icons and
 * sets the column widths. getSelectedNode returns the node on the lead selection path, or null
 * when nothing is selected.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.utils.treetable.JTreeTable;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;

import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class MessageTypesTreeTable extends JTreeTable
{
	/**
	 * These indexes must match the column order in MessageTypesTreeTableModel.
	 */
	public static final int TYPE_INDEX        = 0;
	public static final int CIMTYPE_INDEX     = 1;
	public static final int RELEASED_INDEX    = 2;
	public static final int DESCRIPTION_INDEX = 3;
	
	public MessageTypesTreeTable(TreeTableModel treeTableModel) 
	{
		super(treeTableModel);
		JTableHeader header = getTableHeader();
        header.setReorderingAllowed(false);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        
        setEditable(false);

        getTree().setShowsRootHandles(true);
        // With the root hidden, the message-type group nodes appear as top-level rows with their
        // own handles.
        getTree().setRootVisible(false);
        
        // The cast requires the tree's renderer to be a DefaultTreeCellRenderer.
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) getTree().getCellRenderer();
        renderer.setLeafIcon(null);
        
        getColumnModel().getColumn(TYPE_INDEX).setPreferredWidth(200);
        getColumnModel().getColumn(CIMTYPE_INDEX).setPreferredWidth(70);
        getColumnModel().getColumn(RELEASED_INDEX).setPreferredWidth(50);
        getColumnModel().getColumn(DESCRIPTION_INDEX).setPreferredWidth(200);
	}
	
	public MessageTypesTreeTableNode getSelectedNode()
	{
		MessageTypesTreeTableNode selNode = null;
		// The lead path is null when no row is selected, and then null is returned.
		TreePath selectedPath = getTree().getLeadSelectionPath();
        if(selectedPath != null)
        	selNode = (MessageTypesTreeTableNode) selectedPath.getLastPathComponent();
        return selNode;
	}
}
