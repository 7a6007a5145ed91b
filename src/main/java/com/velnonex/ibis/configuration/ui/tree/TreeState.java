/*
 * Holds a tree's selection and expansion state between saving and restoring. Selected nodes are
 * kept as string arrays appended in call order, and expanded paths as a single array replaced on
 * each set. The getters return the held list and array themselves, so callers share them.
 */
package com.velnonex.ibis.configuration.ui.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Save and restore state of node selection or expanded nodes in tree.
 */
public class TreeState {

    /**
     * Each entry is the path of one selected node; duplicates are kept.
     */
    private final List<String[]> fSelectedNodePathList = new ArrayList<String[]>();
    /**
     * Stays null until setExpandedTreePaths is called.
     */
    private TreePath[] fExpandedTreePaths;

    public void addSelectedNodePath(String[] selectedNodeTreePath) {
        fSelectedNodePathList.add(selectedNodeTreePath);
    }

    public void setExpandedTreePaths(TreePath[] expandedTreePaths) {
        fExpandedTreePaths = expandedTreePaths;
    }

    public TreePath[] getExpandedTreePaths() {
        return fExpandedTreePaths;
    }

    public List<String[]> getSelectedNodePaths() {
        return fSelectedNodePathList;
    }
}
