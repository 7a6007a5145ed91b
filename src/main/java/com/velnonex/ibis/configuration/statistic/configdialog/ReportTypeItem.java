/*
 * Immutable list entry that pairs a text with an icon. toString returns the text, so a list or
 * combo box without a custom renderer still shows it.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import javax.swing.Icon;

/**
 * An entry of the report type list: its text and its icon.
 */
public class ReportTypeItem {
	private final String text;
	private final Icon icon;

	public ReportTypeItem(String text, Icon icon) {
		this.text = text;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public Icon getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return text;
	}
}
