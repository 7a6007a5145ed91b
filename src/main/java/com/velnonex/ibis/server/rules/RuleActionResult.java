/*
 * Mutable result filled in while an action runs. The action name is fixed at construction, success
 * starts as false, and path, message and error start as null. Used nodes accumulate in the order
 * added, duplicates allowed. getUsedNodes returns the live list, so a caller that changes it
 * changes this result.
 */
package com.velnonex.ibis.server.rules;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * The outcome of one {@link RuleAction}: whether it succeeded, the path it worked on, the nodes it
 * used and a message or error.
 */
public class RuleActionResult {

	private final String actionName;
	private String path;
	private boolean success;
	private String message;
	private String error;
	private final List<Node> usedNodes = new ArrayList<Node>();

	public RuleActionResult(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void addUsedNode(Node node) {
		usedNodes.add(node);
	}

	public List<Node> getUsedNodes() {
		return usedNodes;
	}
}
