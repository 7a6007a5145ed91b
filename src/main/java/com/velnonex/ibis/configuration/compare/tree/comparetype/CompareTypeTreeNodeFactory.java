/*
 * Static registry of compare type nodes keyed by compare key, so repeated requests for one key
 * share a node until reset. Insertion order is kept, so getCompareTypeTreeNodes returns nodes in
 * the order they were first requested.
 */
package com.velnonex.ibis.configuration.compare.tree.comparetype;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompareTypeTreeNodeFactory {

    private static final Map<String, CompareTypeTreeNode> COMPARE_TYPE_TREE_NODES = new LinkedHashMap<>();

    // Prevent instantiation
    private CompareTypeTreeNodeFactory() {
    }

    public static CompareTypeTreeNode getInstance(String compareKey, String compareLabel) {
        // A repeated key returns the existing node, and the new label is ignored.
        return COMPARE_TYPE_TREE_NODES.computeIfAbsent(compareKey, k -> new CompareTypeTreeNode(compareKey, compareLabel));
    }

    public static void reset() {
        COMPARE_TYPE_TREE_NODES.clear();
    }

    public static CompareTypeTreeNode[] getCompareTypeTreeNodes() {
        // Returns a new array; changing it does not change the registry.
        return COMPARE_TYPE_TREE_NODES.values().toArray(new CompareTypeTreeNode[COMPARE_TYPE_TREE_NODES.size()]);
    }
}
