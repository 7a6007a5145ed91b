/*
 * Gives tree table models their shared plumbing: a root fixed at construction, a listener list,
 * and four fire methods. Each fire method builds one TreeModelEvent from the given path, indices
 * and children and delivers it to every registered TreeModelListener. Subclasses supply the
 * children and the column values, and the leaf test, child lookup and tree edits are derived from
 * those. An edit from the tree goes through valueForPathChanged to setValueAt for column 0, which
 * does nothing here.
 */
package com.velnonex.ibis.configuration.utils.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: holds the root and the listeners and sends the tree model
 * events. By default a node is a leaf when it has no children, and only the tree column (the
 * column whose class is {@link TreeTableModel}) is editable, so that it can expand and collapse.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	protected AbstractTreeTableModel(Object root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// A tree edit carries no column, so the new value is stored as column 0 of the edited
		// node.
		setValueAt(newValue, path.getLastPathComponent(), 0);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		// getListeners returns an array of the listeners present at this moment, so a listener
		// that adds or removes listeners while being notified does not change this loop.
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeNodesChanged(e);
		}
	}

	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeNodesInserted(e);
		}
	}

	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeNodesRemoved(e);
		}
	}

	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listenerList.getListeners(TreeModelListener.class)) {
			l.treeStructureChanged(e);
		}
	}

	@Override
	public Class getColumnClass(int column) {
		return Object.class;
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		// With the default column class Object, no column is editable until a subclass reports
		// TreeTableModel for its tree column.
		return getColumnClass(column) == TreeTableModel.class;
	}

	@Override
	public void setValueAt(Object aValue, Object node, int column) {
		// the values of this model are read only; subclasses that edit override this
	}
}
