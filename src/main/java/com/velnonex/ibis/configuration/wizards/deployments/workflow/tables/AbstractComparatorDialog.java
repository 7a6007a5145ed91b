/*
 * Base for a read-only dialog that asks its StringComparator for a diff when the input pane is
 * built. It shows the expected text above the actual text, each in a wrapped, scrollable area
 * titled by a description from the subclass. Subclasses supply only those two descriptions. The
 * dialog has no description and no first-focus component, and validateDialog always returns true.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.utils.StringComparator;
import com.velnonex.ibis.utils.StringComparator.ComparatorDiff;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows where an expected and an actual value differ, one above the other, each under its
 * description; the differing part is put in brackets by the given comparator.
 */
public abstract class AbstractComparatorDialog extends AbstractDialog {

	/**
	 * transient, so the comparator is left out if the dialog is serialized.
	 */
	private final transient StringComparator comparator;

	protected AbstractComparatorDialog(Component owner, StringComparator comparator) {
		super(owner);
		// Stored before buildDialog, so the comparator is already set if the dialog's panes are
		// built there.
		this.comparator = comparator;
		buildDialog();
		setSize(new Dimension(640, 360));
		setResizable(true);
		setLocationRelativeToOwner();
	}

	/** Describes the actual value (e.g. the name of its column). */
	public abstract String getActualValueDescription();

	/** Describes the expected value (e.g. the name of its column). */
	public abstract String getExpectedValueDescription();

	@Override
	protected String getDialogTitle() {
		return getLangString("WorkflowDeployCompareValue");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		// Calls compare each time the pane is built; expected and actual come from the same diff.
		ComparatorDiff diff = comparator.compare();
		// Two rows of equal height with a 5-pixel gap: expected on top, actual below.
		JPanel panel = new JPanel(new GridLayout(2, 1, 0, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		panel.add(createValuePane(getExpectedValueDescription(), diff.getFormattedExpectedDiff()));
		panel.add(createValuePane(getActualValueDescription(), diff.getFormattedAcutalDiff()));
		return panel;
	}

	private static JComponent createValuePane(String description, String value) {
		JTextArea textArea = new JTextArea(value);
		textArea.setEditable(false);
		// Long values wrap at the area's width instead of scrolling sideways; without word
		// wrapping, lines may break mid-word.
		textArea.setLineWrap(true);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setBorder(BorderFactory.createTitledBorder(description));
		return scrollPane;
	}
}
