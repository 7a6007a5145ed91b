/*
 * Combines filters and nested groups with AND or OR, optionally negating the outcome, forming a
 * tree evaluated from the root through match. Evaluation short-circuits: OR stops at the first
 * matching child, AND at the first failing one.
 */
package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterGroup implements ITaskFilter {

	public enum Operator {
		AND, OR
	}

	private final Operator operator;

	private boolean isInverted;

	private final List<ITaskFilter> children;

	public FilterGroup(Operator operator, boolean isInverted) {
		if (operator == null) {
			throw new IllegalArgumentException("Parameter 'operator' is null");
		}
		this.operator = operator;
		this.isInverted = isInverted;
		this.children = new ArrayList<>();
	}

	public FilterGroup(Operator operator, List<Filter> filters) {
		this(operator, false);
		if (filters == null) {
			throw new IllegalArgumentException("Parameter 'filters' is null");
		}
		children.addAll(filters);
	}

	@Override
	public boolean match(Task task) {
		// An empty group counts as matching, so it yields true unless inverted.
		if (children.isEmpty()) {
			return !isInverted;
		}
		switch (operator) {
		case OR:
			for (ITaskFilter child : children) {
				if (child.match(task)) {
					return !isInverted;
				}
			}
			return isInverted;
		case AND:
		default:
			for (ITaskFilter child : children) {
				if (!child.match(task)) {
					return isInverted;
				}
			}
			return !isInverted;
		}
	}

	/**
	 * Pushes the language down the whole tree so every leaf filter shares it.
	 */
	@Override
	public void setLanguage(String language) {
		for (ITaskFilter child : children) {
			child.setLanguage(language);
		}
	}

	public void add(ITaskFilter child) {
		if (child == null) {
			throw new IllegalArgumentException("Parameter 'child' is null");
		}
		children.add(child);
	}

	public List<ITaskFilter> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public int size() {
		return children.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Matching tasks keep their input order.
	 */
	public List<Task> matchTasks(List<Task> tasks) {
		List<Task> result = new ArrayList<Task>();
		for (Task task : tasks) {
			if (this.match(task)) {
				result.add(task);
			}
		}
		return result;
	}

}
