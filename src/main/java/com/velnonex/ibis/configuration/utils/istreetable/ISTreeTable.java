/*
 * A JTable whose JTree-class column is drawn and edited through a tree held by a
 * TreeTableCellRenderer. The tree and table share one selection: the table uses the list selection
 * model inside a tree selection model wrapper. Row changes in the table are turned into tree
 * paths, and the tree writes its row selection back into that same list model. Expanding,
 * collapsing or changing the tree revalidates and repaints the table, whose row count follows the
 * tree's visible rows. Key events on the tree column are forwarded to the tree, and Delete is
 * always sent to the tree with the table's selected rows.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ISTreeTable extends JTable
{

    protected TreeTableCellRenderer treeRenderer;

    public ISTreeTable(TreeTableCellRenderer treeTableCellRenderer)
    {
        init(treeTableCellRenderer);
    }

    public ISTreeTable()
    {
        init(new ISTreeTableCellRenderer(this));
    }

    private void init(TreeTableCellRenderer treeTableCellRenderer)
    {
        setTreeTableCellRenderer(treeTableCellRenderer);
    }

    public void setTreeTableCellRenderer(TreeTableCellRenderer treeTableCellRenderer)
    {
        this.treeRenderer = treeTableCellRenderer;

        // The renderer receives this table before it is registered as the renderer and editor for
        // JTree-class columns.
        treeTableCellRenderer.setTable(this);

        setDefaultRenderer(JTree.class, treeTableCellRenderer);
        setDefaultEditor(JTree.class, new ISTreeTableCellEditor(this, treeTableCellRenderer));

        // Each call adds 2 pixels to the current height, and the tree is then given the same
        // height so tree rows line up with table rows.
        setRowHeight(getRowHeight() + 2);

        treeTableCellRenderer.getTree().setRowHeight(getRowHeight());

        // The table adopts the wrapper's list selection model, so a selection made in either view
        // is seen by the other.
        ListToTreeSelectionModelWrapper selectionModel = new ListToTreeSelectionModelWrapper();
        getTree().setSelectionModel(selectionModel);
        setSelectionModel(selectionModel.getListSelectionModel());

        getTree().addTreeExpansionListener(new TreeExpansionListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event)
            {
                onTreeNodeEvent();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event)
            {
                onTreeNodeEvent();
            }
        });

        // The listener goes on the tree's current model, so structure changes in that model
        // trigger a revalidate and repaint.
        getTree().getModel().addTreeModelListener(new TreeModelListener() {

            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
                onTreeNodeEvent();
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
                onTreeNodeEvent();
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            {
                onTreeNodeEvent();
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e)
            {
                onTreeNodeEvent();
            }

        });
        // Called after the renderer is stored, so the override below also puts the tree's
        // selection model into discontiguous mode.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        Component cmp = super.prepareEditor(editor, row, column);

        // When a tree editor with a text field is started and accepts a null event, all of its
        // text is selected. The selection is queued with invokeLater so it runs after the current
        // event has finished setting up the editor.
        if (editor.isCellEditable(null) && editor.shouldSelectCell(null) && cmp instanceof DefaultTreeCellEditor.EditorContainer)
        {
        	Component component = ((DefaultTreeCellEditor.EditorContainer) cmp).getComponent(0);
            if(component instanceof JTextField){
            	SwingUtilities.invokeLater(() -> ((JTextField) component).selectAll());
            }
            
        }
        
        return cmp;
    }
    
    @Override
    public void setSelectionMode(int selectionMode)
    {
        // The renderer is null when this runs before setTreeTableCellRenderer, and then only the
        // table's mode is set.
        if (this.treeRenderer != null)
        {
            // Maps the table mode to the tree mode: single interval becomes contiguous, multiple
            // interval becomes discontiguous, and any other value becomes single selection.
            switch (selectionMode)
            {
                case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
                    this.treeRenderer.getTree().getSelectionModel().setSelectionMode(
                            TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
                    break;
                case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
                    this.treeRenderer.getTree().getSelectionModel().setSelectionMode(
                            TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
                    break;
                default:
                    this.treeRenderer.getTree().getSelectionModel().setSelectionMode(
                            TreeSelectionModel.SINGLE_TREE_SELECTION);
                    break;
            }
        }
        super.setSelectionMode(selectionMode);
    }

    protected void onTreeNodeEvent()
    {
        revalidate();
        repaint();
    }

    public JTree getTree()
    {
        return treeRenderer.getTree();
    }

    public TreeTableCellRenderer getTreeRenderer()
    {
        return treeRenderer;
    }

    /**
     * True when the selected column's class is JTree, the only case in which key events are given
     * to the tree.
     */
    protected boolean isTreeSelected()
    {
        return getColumnClass(getSelectedColumn()) == JTree.class;
    }

    @Override
    protected void processComponentKeyEvent(KeyEvent e)
    {

        // Keys pressed while a non-tree column is selected skip this step and are handled as a
        // normal table key.
        if (!isTreeSelected())
        {
            return;
        }

        int keyCode = e.getKeyCode();

        if (keyCode == KeyEvent.VK_PAGE_UP || keyCode == KeyEvent.VK_PAGE_DOWN)
        {
            // Page keys are left to the table to scroll. Afterwards the tree selection is set to
            // the table's selected row. The event is not consumed.
            this.treeRenderer.getTree().setSelectionRow(getSelectedRow());
        }
        else
        {
            // Other keys go to the tree and are consumed so the table does not also act on them.
            // Up and down then scroll the tree to the table's selected row.
            this.treeRenderer.getTree().dispatchEvent(e);
            if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)
            {
                this.treeRenderer.getTree().scrollRowToVisible(getSelectedRow());
            }
            e.consume();
        }
        revalidate();
    }

    @Override
    protected void processKeyEvent(KeyEvent event)
    {
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.VK_DELETE)
        {
            // Delete is given to the tree whatever column is selected, after the table's selected
            // rows are copied into the tree selection.
            treeRenderer.getTree().setSelectionRows(getSelectedRows());
            treeRenderer.getTree().dispatchEvent(event);
            event.consume();
        }
        else
        {
            super.processKeyEvent(event);
        }
    }

    @Override
    public int getEditingRow()
    {
        // Returns -1 while the tree column is being edited, so code comparing cells with the
        // editing row, such as Swing's table painting, still treats that row as one painted by the
        // renderer.
        return (getColumnClass(editingColumn) == JTree.class) ? -1 : editingRow;
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        // The null check covers the updateUI call that JTable's constructor makes before the
        // renderer exists.
        if (treeRenderer != null)
        {
            treeRenderer.getTree().updateUI();
        }
        // Take over the tree's colors and font from the current look and feel.
        LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
    }

    /**
     * A tree selection model whose inner list selection model is the table's selection model. It
     * turns table row changes into tree paths. The updatingListSelectionModel flag stops the two
     * directions from feeding back into each other.
     */
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
    {
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper()
        {
            super();
            getListSelectionModel().addListSelectionListener(createListSelectionListener());
        }

        ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }

        @Override
        public void resetRowSelection()
        {
            // While the paths are being rebuilt from the rows, the list model already holds the
            // rows, so pushing rows back into it is skipped.
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    super.resetRowSelection();
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
            // Notice how we don't message super if
            // updatingListSelectionModel is true. If
            // updatingListSelectionModel is true, it implies the
            // ListSelectionModel has already been updated and the
            // paths are the only thing that needs to be updated.
        }

        protected ListSelectionListener createListSelectionListener()
        {
            return new ListSelectionHandler();
        }

        protected void updateSelectedPathsFromSelectedRows()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    // This is way expensive, ListSelectionModel needs an
                    // enumerator for iterating.
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();

                    // An empty row selection clears the tree selection. Otherwise only the rows
                    // between the min and max indexes are scanned.
                    if (listSelectionModel.isSelectionEmpty())
                    {
                        clearSelection();
                    }
                    else
                    {
                        ArrayList<TreePath> paths = new ArrayList<TreePath>();
                        for (int counter = min; counter <= max; counter++)
                        {
                            if (listSelectionModel.isSelectedIndex(counter))
                            {
                                TreePath selPath = getTree().getPathForRow(counter);

                                // Rows with no tree path, such as indexes past the last visible
                                // tree row, are left out.
                                if (selPath != null)
                                {
                                    paths.add(selPath);
                                }
                            }
                        }
                        setSelectionPaths(paths.toArray(new TreePath[0]));
                        // Copies the list model's lead index into the tree model's lead row so
                        // both report the same lead.
                        leadRow = leadIndex;
                    }
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }

        /**
         * Updates the selected paths when the row selection changes.
         */
        class ListSelectionHandler implements ListSelectionListener
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Waits until an adjusting sequence, such as a mouse drag, is finished before
                // rebuilding the paths once.
                if (!e.getValueIsAdjusting())
                {
                    updateSelectedPathsFromSelectedRows();
                }
            }
        }
    }
}
