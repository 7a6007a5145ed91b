/*
 * Records whether whitespace in element text and in attribute text is to be compared. The
 * no-argument constructor inverts XmlDiff's default trim settings, so text that a default XmlDiff
 * trims is not checked.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.diff.XmlDiff;

public class WhitespaceCheck {
	
	private final boolean checkElementText;
	private final boolean checkAttributeText;

	public WhitespaceCheck() {
		this(!new XmlDiff().isTrimElementText(), !new XmlDiff().isTrimAttributeText());
	}

	public WhitespaceCheck(boolean checkElementText, boolean checkAttributeText) {
		this.checkElementText = checkElementText;
		this.checkAttributeText = checkAttributeText;
	}

	public boolean isCheckAttributeText() {
		return checkAttributeText;
	}

	public boolean isCheckElementText() {
		return checkElementText;
	}
	
}
