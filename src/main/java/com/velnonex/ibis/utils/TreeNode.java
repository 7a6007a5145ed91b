/*
 * Generic tree node holding one content value, an ordered list of children and a link to its
 * parent. addChild and removeChild keep both directions in step: adding sets the child's parent,
 * removing clears it. detach removes a node from its parent and leaves a root unchanged.
 */
package com.velnonex.ibis.utils;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {

    private T content;

    private final List<TreeNode<T>> childs;

    private TreeNode<T> parent;

    public TreeNode() {
        childs = new ArrayList<TreeNode<T>>();
    }

    public TreeNode(T content) {
        this();
        this.content = content;
    }

    public void detach() {
        if (parent == null) {
            return;
        }

        parent.removeChild(this);
    }

    public boolean isRoot() {
        return (parent == null);
    }

    public int getChildCount() {
        return childs.size();
    }

    public boolean hasChilds() {
        return !childs.isEmpty();
    }

    public List<TreeNode<T>> getChilds() {
        return childs;
    }

    public void addChild(TreeNode<T> child) {
        child.parent = this;

        childs.add(child);
    }

    public void removeChilds() {
        // Iterates over a copy because removeChild changes childs; iterating the live list would
        // throw ConcurrentModificationException.
        for (final TreeNode<T> child : new ArrayList<TreeNode<T>>(childs)) {
            removeChild(child);
        }
    }

    public void removeChild(TreeNode<T> child) {
        childs.remove(child);

        child.parent = null;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

}
