package com.velnonex.ibis.configuration.utils.treetable;

import com.velnonex.ibis.utils.IBISTracer;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Tree table model that reads and writes cell values through getter and setter methods of the nodes.
 * In the constructor, names of getter and setter methods need to be passed. The value of a method
 * of a node is fetched using java reflection. Nodes have to implement {@link TreeNode}.
 *
 */
public class DynamicTreeTableModel extends AbstractTreeTableModel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DynamicTreeTableModel.class);

	/**
	 * All arrays are indexed by column. columnNames sets the column count, and getterMethodNames
	 * needs an entry for every column. setterMethodNames, or any of its entries, may be null to
	 * make a column read-only. methodTypes holds each setter's parameter type.
	 */
	private final String[] columnNames;
	private final String[] getterMethodNames;
	private final String[] setterMethodNames;
	private final Class[] methodTypes;

	/**
	 * Constructs a new table model.
	 *
	 * @param treeNode the tree node
	 * @param columnNames the column names
	 * @param getterMethodNames the getter method names
	 * @param setterMethodNames the setter method names
	 * @param methodTypes the method types
	 */
	public DynamicTreeTableModel(final TreeNode treeNode, final String[] columnNames, final String[] getterMethodNames,
			final String[] setterMethodNames, final Class[] methodTypes) {
		super(treeNode);
		// The arrays are kept as passed, without copying.
		this.columnNames = columnNames;
		this.getterMethodNames = getterMethodNames;
		this.setterMethodNames = setterMethodNames;
		this.methodTypes = methodTypes;
	}

	/**
	 * Gets the child.
	 *
	 * @param parent the parent
	 * @param index the index
	 * @return the child
	 */
	@Override
	public Object getChild(final Object parent, final int index) {
		// parent must be a TreeNode; any other object fails with ClassCastException.
		return ((TreeNode) parent).getChildAt(index);
	}

	/**
	 * Gets the child count.
	 *
	 * @param parent the parent
	 * @return the child count
	 */
	@Override
	public int getChildCount(final Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	/**
	 * Returns the class type for each column of the tree model.
	 */
	@Override
	public Class getColumnClass(final int column) {
		return methodTypes.length > column ? methodTypes[column] : null;
	}

	/**
	 * Gets the column count.
	 *
	 * @return the column count
	 */
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Gets the column name.
	 *
	 * @param column the column
	 * @return the column name
	 */
	@Override
	public String getColumnName(final int column) {
		// The range is checked against methodTypes, so a name is returned only for columns that
		// also have a type.
		if ((column < 0) || (methodTypes == null) || (column >= methodTypes.length)) {
			return null;
		}
		return columnNames[column];
	}

	/**
	 * Checks if a table cell is editable.
	 *
	 * @param node the node
	 * @param column the column
	 * @return true, if cell editable
	 */
	@Override
	public boolean isCellEditable(final Object node, final int column) {
		return (setterMethodNames != null) && (setterMethodNames[column] != null);
	}

	/**
	 * Returns the value associated with the data in that column.
	 *
	 * @param node the node
	 * @param column the column
	 * @return the value at
	 */
	@Override
	public Object getValueAt(final Object node, final int column) {
		if (node == null) {
			return null;
		}
		try {
			String getterMethodName = getterMethodNames[column];
			// getMethod finds only public no-argument methods, looked up on every call. Lookup
			// failures and exceptions thrown by the getter are logged and shown as null.
			Method method = node.getClass().getMethod(getterMethodName);
			return method.invoke(node);
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			Tracer.error("getValueAt()", e);
			return null;
		}
	}

	/**
	 * Sets the value at.
	 *
	 * @param newValue the new value
	 * @param node the node
	 * @param column the column
	 */
	@Override
	public void setValueAt(final Object newValue, final Object node, final int column) {

		String setterMethodName = setterMethodNames[column];

		if ((setterMethodName == null) || (node == null)) {
			return;
		}

		Class methodType = methodTypes[column];
		Class valueType = MethodType.methodType(methodType).wrap().returnType();
		try {
			Object value;
			// Depending on the type of the corresponding setter method parameter, we have to cast the given value to the type of the setter
			if (newValue != null && valueType.isInstance(newValue)) {
				value = newValue;
			} else {
				value = castValueToType(newValue, valueType);
			}
			// The setter must be public and take exactly methodType.
			Method method = node.getClass().getMethod(setterMethodName, methodType);
			/*
			 * Use the setter on the model object with the value for the given method (column)...
			 */
			method.invoke(node, value);
			// ... and update also this object on the tree model by firing an event so that the changes are displayed immediately
			TreeNode parent = ((TreeNode) node).getParent();
			// A change to the root fires no event, because there is no parent to report it under.
			if (parent != null) {
				fireTreeNodesChanged(this, getPathToRoot(parent), new int[] { getIndexOfChild(parent, node) }, new Object[] { node });
			}
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException
				| IllegalArgumentException e) {
			Tracer.error("setValueAt()", e);
		}
	}

	/**
	 * Cast value to type.
	 *
	 * @param value the value
	 * @param type the {@link Class} to make the conversion
	 *
	 * @return the object
	 *
	 * @throws InvocationTargetException the invocation target exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws InstantiationException the instantiation exception
	 */
	private Object castValueToType(final Object value, final Class type) throws InvocationTargetException, IllegalAccessException,
			InstantiationException {
		/*
		 * Handle value of type String: Iterate over all available constructors of the type and use the first one
		 * taking a String as the only parameter
		 */
		if (value instanceof String) {
			if (!((String) value).isEmpty()) {
				// At most one public constructor can take a single String, so the unspecified
				// order of getConstructors does not matter. Example: "42" with Integer becomes new
				// Integer("42").
				for (Constructor constructor : type.getConstructors()) {
					Class[] parameterTypes = constructor.getParameterTypes();
					if (parameterTypes.length == 1 && parameterTypes[0] == String.class) {
						// A constructor that rejects the text, such as "abc" for Integer, throws
						// InvocationTargetException, which setValueAt logs.
						return constructor.newInstance(value);
					}
				}
			}
		}
		// Empty strings, non-strings and types without a String constructor all yield null.
		return null;
	}

	/**
	 * Checks if the given node is a leaf.
	 *
	 * @param node the node
	 * @return true, if leaf
	 */
	@Override
	public boolean isLeaf(final Object node) {
		return ((TreeNode) node).isLeaf();
	}

	/**
	 * Gets the path to root.
	 *
	 * @param node the node
	 * @return the treenode[] array
	 */
	public TreeNode[] getPathToRoot(final TreeNode node) {
		List<TreeNode> path = new LinkedList<TreeNode>();
		addNodeAndParentToPath(node, path);
		// The path is collected from the node upward, then reversed so that it starts at the root.
		Collections.reverse(path);
		return path.toArray(new TreeNode[0]);
	}

	/**
	 * Adds the parent and its node to the path.
	 *
	 * @param node the node
	 * @param path the path
	 */
	private void addNodeAndParentToPath(final TreeNode node, final List<TreeNode> path) {
		path.add(node);
		// node must lie under the root. Otherwise the walk reaches a null parent and fails.
		if (!getRoot().equals(node)) {
			addNodeAndParentToPath(node.getParent(), path);
		}
	}

}
