package com.velnonex.ibis.configuration.user.trees.authorization;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

/**
 * A basic node that holds data for authorisation rights
 *
 *
 */
public class AuthorisationTreeNode extends CheckBoxTreeNode  {

	/**
	 * This stays null when the single-argument constructor is used.
	 */
	private String displayLabel;

	public AuthorisationTreeNode(String permission) {
		super(permission);
	}

	public AuthorisationTreeNode(String permission, String displayLabel) {
		super(permission);
		this.displayLabel = displayLabel;
	}

	/**
	 * Return label to be displayed
	 * @return String the displayed name
	 */
	public String getDisplayLabel() {
		// This may return null; see the single-argument constructor.
		return displayLabel;
	}

}
