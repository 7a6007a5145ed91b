/*
 * Handles mouse input on a JTree of CheckBoxTreeNodes: a left press inside a node's checkbox area
 * toggles that node, and a right release opens a popup whose actions expand, collapse, select or
 * deselect the subtree under the tree's current selection. The press handler asks the tree's cell
 * renderer for the row's component and, when it implements CheckBoxTreeCellRenderer, measures the
 * click against that checkbox. After a toggle the model is told about the node and its ancestors.
 * The tree's model must be a DefaultTreeModel, because changeNode and the select actions cast it.
 */
package com.velnonex.ibis.configuration.utils.trees;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Some standard MouseListeners for a JTree with
 * CheckBoxTreeNodes.
 * Can be extended with other Listeners for TreeNode
 * Edit and deleting
 */
public class CheckBoxTreeMouseListener extends MouseAdapter {

    /**
     * Tree whose rows are hit-tested and whose model is notified; the popup actions created in
     * treePopup get the same tree.
     */
    protected JTree myTree;

    public CheckBoxTreeMouseListener( JTree tree ) {
        myTree = tree;
    }

    @Override
    public void mousePressed( MouseEvent e ) {
        if ( SwingUtilities.isLeftMouseButton( e ) ) {
            // A click outside every displayed row gives -1, for which getPathForRow returns null,
            // so the null check below also covers clicks outside any row.
            int row = myTree.getRowForLocation( e.getX(), e.getY() );
            TreePath path = myTree.getPathForRow( row );

            if ( ( path != null ) && ( path.getLastPathComponent() instanceof CheckBoxTreeNode ) ) {
                CheckBoxTreeNode treeNode = (CheckBoxTreeNode)path.getLastPathComponent();
                
                // Non-editable nodes ignore clicks completely, so their checkbox state changes
                // only through calls to setSelected, for example from a recursive parent.
                if ( !treeNode.isEditable() ) {
                    //not selectable nodes (readonly for example)
                    return;
                }

                Rectangle r = myTree.getPathBounds( path );
                Component comp = myTree.getCellRenderer().getTreeCellRendererComponent(
                        myTree, treeNode, treeNode.isSelected(), false, treeNode.isLeaf(), row, true );
                if ( comp instanceof CheckBoxTreeCellRenderer ) {
                    CheckBoxTreeCellRenderer tcnr = (CheckBoxTreeCellRenderer)comp;
                    // Click coordinates are made relative to the cell: with the cell at x 40 and a
                    // click at x 50, x is 10, which toggles when the checkbox starts left of 10
                    // and its preferred width exceeds 10.
                    int x = e.getX() - r.x;
                    int y = e.getY() - r.y;
                    if ( x > tcnr.getCheckBox().getX() &&
                            x < tcnr.getCheckBox().getPreferredSize().width ) {
                        // In RECURSIVE_SELECTION mode setSelected also pushes the new state down
                        // to the CheckBoxTreeNode children.
                        boolean isSelected = !treeNode.isSelected();
                        treeNode.setSelected( isSelected );

                        if ( treeNode.getSelectionMode() == CheckBoxTreeNode.RECURSIVE_SELECTION && isSelected ) {
                            myTree.expandPath( path );
                        }

                        changeNode( treeNode );
                        // For the first row the tree is also revalidated and repainted as a whole,
                        // in addition to the per-node change events.
                        if ( row == 0 ) {
                            myTree.revalidate();
                            myTree.repaint();
                        }
                    }
                } // TODO: else maybe throw an exception, as it should no
                // condition, set not the cellrenderer, or implement the
                // interface
            }
        }
    }
    
    @Override
    public void mouseReleased( MouseEvent e ) {
        if ( SwingUtilities.isRightMouseButton( e ) ) {
            final TreePath path = myTree.getPathForLocation( e.getX(), e.getY() );
            if ( path == null ) {
                //there is no node at this position:
                return;
            }

            // A node not yet selected becomes the sole selection, because the popup actions act on
            // tree.getSelectionPath() rather than on the clicked node.
            if ( !myTree.isPathSelected( path ) ) {
                myTree.setSelectionPath( path );
            }
            treePopup( e );
        }
    }

    /**
     * Fires nodeChanged for the node, then walks up through CheckBoxTreeNode ancestors so parents
     * whose state setSelected changed are redrawn; the walk stops after notifying the root or the
     * first ancestor that is not a CheckBoxTreeNode.
     */
    private void changeNode( TreeNode treeNode ) {
        ( (DefaultTreeModel)myTree.getModel() ).nodeChanged( treeNode );
        if ( treeNode.getParent() != null ) {
            //recurse
            if ( ( treeNode instanceof CheckBoxTreeNode )
                    && ( ( (CheckBoxTreeNode)treeNode ).getParent() != null ) ) {
                changeNode( ( (CheckBoxTreeNode)treeNode ).getParent() );
            }
        }
    }

    /**
     * Looks the path up again from the event; mouseReleased has already returned for positions
     * without a node, and the cast assumes the node here is a CheckBoxTreeNode.
     */
    public void treePopup( MouseEvent e ) {
        final TreePath path = myTree.getPathForLocation( e.getX(), e.getY() );
        final CheckBoxTreeNode node = (CheckBoxTreeNode)path.getLastPathComponent();

        final ISPopupMenu popup = new ISPopupMenu();

        // Expand and collapse are enabled only for nodes with children; select and deselect all
        // only for editable nodes.
        popup.addActionMenuItem( new OpenAllAction( myTree ), node.getChildCount() > 0 );
        popup.addActionMenuItem( new CloseAllAction( myTree ), node.getChildCount() > 0 );
        popup.addSeparator();
        popup.addActionMenuItem( new ActivateAllAction( myTree ), node.isEditable() );
        popup.addActionMenuItem( new DeactivateAllAction( myTree ), node.isEditable() );
        popup.show( myTree, e.getX(), e.getY() );
    }

    /**
     * Expands the selected node and every node in its subtree; expanding a leaf path has no
     * effect, so only inner nodes open.
     */
    public static class OpenAllAction extends AbstractAction {

        private JTree tree;

        public OpenAllAction( JTree tree ) {
            super( BasePanel.getLangString( "CheckBoxTreeExpandAll" ) );
            this.tree = tree;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            if ( !( tree.getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode ) ) {
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();

            tree.expandPath( new TreePath( node.getPath() ) );

            for ( Enumeration<?> enumeration = node.depthFirstEnumeration(); enumeration.hasMoreElements(); ) {
                Object obj = enumeration.nextElement();
                if ( !( obj instanceof DefaultMutableTreeNode ) ) {
                    continue;
                }
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)obj;
                tree.expandPath( new TreePath( child.getPath() ) );
            }
        }
    }

    /**
     * Collapses the selected node's subtree; because depthFirstEnumeration yields children before
     * their parents, deeper paths are collapsed before the ones that contain them.
     */
    public static class CloseAllAction extends AbstractAction {

        private JTree tree;

        public CloseAllAction( JTree tree ) {
            super( BasePanel.getLangString( "CheckBoxTreeCollapseAll" ) );
            this.tree = tree;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            if ( !( tree.getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode ) ) {
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();

            for ( Enumeration<?> enumeration = node.depthFirstEnumeration(); enumeration.hasMoreElements(); ) {
                Object obj = enumeration.nextElement();
                if ( !( obj instanceof DefaultMutableTreeNode ) ) {
                    continue;
                }
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)obj;
                tree.collapsePath( new TreePath( child.getPath() ) );
            }
            tree.collapsePath( new TreePath( node.getPath() ) );
        }
    }

    /**
     * Checks the selected node, when editable, and every editable CheckBoxTreeNode in its subtree;
     * only the selected node itself is then reported changed to the model.
     */
    public static class ActivateAllAction extends AbstractAction {

        private JTree tree;

        public ActivateAllAction( JTree tree ) {
            super( BasePanel.getLangString( "CheckBoxTreeSelectAll" ) );
            this.tree = tree;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            if ( !( tree.getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode ) ) {
                return;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();

            // The loop below still visits every descendant, so nodes under a SINGLE_SELECTION
            // parent are checked too.
            if ( node instanceof CheckBoxTreeNode && ( (CheckBoxTreeNode)node ).isEditable() ) {
                ( (CheckBoxTreeNode)node ).setSelected( true );
            }

            for ( Enumeration<?> enumeration = node.depthFirstEnumeration(); enumeration.hasMoreElements(); ) {
                Object obj = enumeration.nextElement();
                if ( !( obj instanceof CheckBoxTreeNode ) ) {
                    continue;
                }
                CheckBoxTreeNode child = (CheckBoxTreeNode)obj;
                if ( !child.isEditable() ) {
                    continue;
                }
                child.setSelected( true );
            }
            ( (DefaultTreeModel)tree.getModel() ).nodeChanged( node );
        }
    }

    /**
     * Mirror of ActivateAllAction: unchecks the selected node, when editable, and every editable
     * CheckBoxTreeNode in its subtree, then reports the node to the model.
     */
    public static class DeactivateAllAction extends AbstractAction {

        private JTree tree;

        public DeactivateAllAction( JTree tree ) {
            super( BasePanel.getLangString( "CheckBoxTreeDeselectAll" ) );
            this.tree = tree;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            if ( !( tree.getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode ) ) {
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();

            if ( node instanceof CheckBoxTreeNode && ( (CheckBoxTreeNode)node ).isEditable() ) {
                ( (CheckBoxTreeNode)node ).setSelected( false );
            }

            for ( Enumeration<?> enumeration = node.depthFirstEnumeration(); enumeration.hasMoreElements(); ) {
                Object obj = enumeration.nextElement();
                if ( !( obj instanceof CheckBoxTreeNode ) ) {
                    continue;
                }
                CheckBoxTreeNode child = (CheckBoxTreeNode)obj;
                if ( !child.isEditable() ) {
                    continue;
                }
                child.setSelected( false );
            }
            ( (DefaultTreeModel)tree.getModel() ).nodeChanged( node );
        }
    }
}
