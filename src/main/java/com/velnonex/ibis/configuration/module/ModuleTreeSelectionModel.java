/*
 * Limits multi-selection in the module tree to nodes compatible with the lead path's node: only
 * module nodes, and either all version nodes or none. setSelectionPaths checks each given path
 * against the lead node once two or more are passed, while addSelectionPaths tests only the first
 * added path and rejects the whole batch if it fails. Both cast every last path component to
 * ModuleTreeNode.
 */
package com.velnonex.ibis.configuration.module;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ModuleTreeSelectionModel extends DefaultTreeSelectionModel {

    public ModuleTreeSelectionModel() {
        setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    @Override
    public void setSelectionPaths( TreePath[] pPaths ) {
        // Null, empty or single-path requests pass through unfiltered, so plain clicks and
        // clearing work as usual.
        if (pPaths == null || pPaths.length < 2)  {
            super.setSelectionPaths(pPaths);
        } else {
            // With no lead path there is nothing to compare against, and the request is ignored.
            if (leadPath == null) return;
            ModuleTreeNode lastNode = (ModuleTreeNode)leadPath.getLastPathComponent();
            ModuleTreeNode currNode = null;
            // Rejected paths stay null at their positions in newPaths.
            TreePath[] newPaths = new TreePath[pPaths.length];

            for (int x = 0; x < pPaths.length; x++) {
                currNode = (ModuleTreeNode)pPaths[x].getLastPathComponent();
                if (canSelected(lastNode, currNode)) {
                    newPaths[x] = pPaths[x];
                }
            }
            super.setSelectionPaths(newPaths);
        }
    }

    @Override
    public void addSelectionPaths( TreePath[] paths ) {
        // An empty batch leaves the selection unchanged.
        if (paths.length == 0) return;
        TreePath lastPath = leadPath;
        ModuleTreeNode lastNode = null;
        // Without a lead path the first added path is compared with itself, so it passes only if
        // it is a module node.
        if (lastPath == null) {
            lastPath = paths[0];
        }
        lastNode = (ModuleTreeNode)lastPath.getLastPathComponent();
        ModuleTreeNode currNode = (ModuleTreeNode)paths[0].getLastPathComponent();

        if(!canSelected(lastNode, currNode)) return;
        super.addSelectionPaths(paths);
    }

    /**
     * Example: a module lead with a version node as current fails the version test; a non-module
     * lead always fails.
     */
    private boolean canSelected(ModuleTreeNode lastNode, ModuleTreeNode currNode){
        if( (lastNode.isModule() == true) && (currNode.isModule() == false) ) return false;
        if(lastNode.isModule() == false) return false;

        if( (lastNode instanceof ModuleVersionTreeNode) && !(currNode instanceof ModuleVersionTreeNode) ) return false;
        if( !(lastNode instanceof ModuleVersionTreeNode) && (currNode instanceof ModuleVersionTreeNode) ) return false;

        return true;
    }
}
