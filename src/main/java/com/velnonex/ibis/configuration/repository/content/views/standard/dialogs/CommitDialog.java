/*
 * Collects a free-text check-in comment in a dialog and returns it through getComment. The
 * constructor builds the dialog and then sizes it to 600 by 480. The overridden hooks supply the
 * input pane, the title and the text area that gets first focus. Validation always passes, so an
 * empty comment is accepted.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CommitDialog extends AbstractDialog {

	private IBISJTextArea fTxtCheckInComment;


	public CommitDialog(final Component parent) {
		super(parent);
		buildDialog();
		setSize(new Dimension(600,480));
	}

	@Override
	protected JComponent createInputPane() {
		// The text area is kept in a field because getComment and getFirstFocusComponent both read
		// it after the pane is built.
		this.fTxtCheckInComment = IBISComponentFactory.createTabTextArea(5, 40).withName("CheckinComment");
        final JScrollPane checkinCommentScrollPane = new JScrollPane(fTxtCheckInComment);
        // No horizontal scroll bar is shown. The minimum size is pinned to the text area's
        // preferred size so the layout cannot shrink the comment box below it.
        checkinCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        checkinCommentScrollPane.setMinimumSize(this.fTxtCheckInComment.getPreferredSize());

		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);

		// The group label reuses the publish-workflows language key.
		final DialogGroupPanel contentPanel = new DialogGroupPanel(getLangString("PublishWorkflows.dialog.group.comment"));
		contentPanel.setLayout(new BorderLayout());
        contentPanel.add(checkinCommentScrollPane,BorderLayout.CENTER);
        panel.add(contentPanel,BorderLayout.CENTER);
		return panel;
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("CommitWizardPanel.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return this.fTxtCheckInComment;
	}

	public String getComment() {
		return this.fTxtCheckInComment.getText();
	}

	@Override
	protected boolean validateDialog() {
		// No checks are made: any text, including an empty one, lets the dialog complete.
		return true;
	}

	@Override
	public String getComponentName() {
		return "Commit";
	}
}
