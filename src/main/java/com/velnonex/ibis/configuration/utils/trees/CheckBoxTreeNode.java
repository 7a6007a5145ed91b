/*
 * A tree node carrying its own checked and editable flags, separate from the JTree selection. In
 * RECURSIVE_SELECTION mode, the default, checking or unchecking cascades to the CheckBoxTreeNode
 * children and then updates ancestors. setSelected with ignoreSelectionMode true changes only the
 * flag, which is how ancestors are updated without cascading back down.
 */
package com.velnonex.ibis.configuration.utils.trees;

import com.velnonex.ibis.configuration.compare.tree.ServerConfigCompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.edi.EDICompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.keymanager.KeyManagerCompareTreeNode;
import com.velnonex.ibis.configuration.compare.tree.report.ReportCompareTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A checkbox treenode that can be
 * checked/unchecked without select
 * the tree cell
 */
@SuppressWarnings( "serial" )
public class CheckBoxTreeNode extends DefaultMutableTreeNode {

    // possible states
    public static final int SINGLE_SELECTION = 0;
    /**
     * setSelected treats any value other than RECURSIVE_SELECTION as a change to this node alone.
     */
    public static final int RECURSIVE_SELECTION = 4;

    protected int selectionMode;
    protected boolean isSelected = false;
    /**
     * setSelected does not consult this flag, so a recursive parent still changes non-editable
     * children; the mouse listener and popup actions are what honour it.
     */
    protected boolean isEditable = true;

    public CheckBoxTreeNode( Object userObject ) {
        this( userObject, true );
    }

    public CheckBoxTreeNode( Object userObject, boolean allowsChildren ) {
        super( userObject, allowsChildren );
        setSelectionMode( CheckBoxTreeNode.RECURSIVE_SELECTION );
    }

    public void setSelectionMode( int mode ) {
        selectionMode = mode;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelected( boolean isSelected ) {
        setSelected( isSelected, false );
    }

    public void setSelected( boolean isSelected, boolean ignoreSelectionMode ) {
        // Returning when the state is unchanged stops the cascade at any node already in that
        // state, leaving its descendants as they are.
        if ( this.isSelected == isSelected ) {
            return;
        }

        this.isSelected = isSelected;
        
        if ( !ignoreSelectionMode && getSelectionMode() == CheckBoxTreeNode.RECURSIVE_SELECTION ) {
            int size = getChildCount();
            for ( int x = 0; x < size; x++ ) {
                TreeNode node = getChildAt( x );
                if ( node instanceof CheckBoxTreeNode ) {
                    ( (CheckBoxTreeNode)node ).setSelected( isSelected );
                }
            }

            
            updateParent(isSelected);
        }
    }

    /**
     * For the four compare node types the change reaches the whole ancestor chain: selecting sets
     * each ancestor to whether all its CheckBoxTreeNode children are selected, and deselecting
     * clears every ancestor. Other nodes only mark the direct parent when selected and leave it
     * unchanged when deselected.
     */
    private void updateParent( boolean isSelected ) {
        if ( this instanceof KeyManagerCompareTreeNode || this instanceof ServerConfigCompareTreeNode || this instanceof EDICompareTreeNode || this instanceof ReportCompareTreeNode ) {
            if ( getParent() != null && isSelected && getParent() instanceof CheckBoxTreeNode ) {
                selectParent(getParent());
                if(getParent().getParent() != null){
                    selectParent(getParent().getParent());
                }
                
            } else if ( getParent() != null && !isSelected && getParent() instanceof CheckBoxTreeNode ) {
                deselectParent(getParent());
                if(getParent().getParent() != null){
                    deselectParent(getParent().getParent());
                }
            }
        } else {
            if ( getParent() != null && isSelected && getParent() instanceof CheckBoxTreeNode ) {
                ((CheckBoxTreeNode) getParent()).setSelected( true, true );
            }
        }            
    }
    
    /**
     * Unchecks the given node and every ancestor up to the root without cascading; each of them
     * must be a CheckBoxTreeNode, as each is cast.
     */
    public void deselectParent(TreeNode node){
    	((CheckBoxTreeNode) node).setSelected( false, true );
        if(node.getParent() != null){
            deselectParent(node.getParent());
        }
    }
    
    /**
     * Sets the node to checked only when no CheckBoxTreeNode child is unchecked, then repeats for
     * each ancestor: with children A checked and B unchecked the node becomes unchecked, and a
     * node with no such children becomes checked.
     */
    public void selectParent(TreeNode node){
        boolean selectNode = true;
        for ( int i = 0; i < node.getChildCount(); i++ ) {
            TreeNode childNode = node.getChildAt( i );
            if ( childNode instanceof CheckBoxTreeNode && !((CheckBoxTreeNode) childNode).isSelected() ) {
                selectNode = false;
                break;
            }
        }
        
        
        ((CheckBoxTreeNode) node).setSelected( selectNode, true );
        if(node.getParent() != null){
            selectParent(node.getParent());
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable( boolean editable ) {
        isEditable = editable;
    }

    public TreePath getTreePath() {
        return new TreePath( this.getPath() );
    }
}
