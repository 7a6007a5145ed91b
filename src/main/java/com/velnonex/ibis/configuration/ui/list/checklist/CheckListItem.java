/*
 * Holds a fixed label and a changeable checked state; toString returns the label, which the
 * renderer shows as the check box text.
 */
package com.velnonex.ibis.configuration.ui.list.checklist;

/**
 * An entry of a {@link CheckList}: a label and its checked state.
 */
public class CheckListItem {

	private final String label;
	private boolean selected;

	public CheckListItem(String label, boolean selected) {
		this.label = label;
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return label;
	}
}
