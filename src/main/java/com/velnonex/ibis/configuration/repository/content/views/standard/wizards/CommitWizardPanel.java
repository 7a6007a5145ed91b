/*
 * Single wizard page holding a multi-line check-in comment. An initial text set before the page is
 * built is copied into the text area when initializePanel runs. savePanel writes the current text
 * into the wizard model under commit_comment, where the repository wizards read it on finish.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * wizard panel for creating a commit comment
 */
public class CommitWizardPanel extends DefaultWizardBasePanel {

	/**
	 * model key to access the entered check-in comment
	 */
	public static final String PROPERTY_KEY_COMMITCOMMENT = "commit_comment";

	// ///////////////////////////////////////////////////////
	// FIELDS
	// ///////////////////////////////////////////////////////
	private IBISJTextArea fTxtCheckInComment;

	/**
	 * Starts empty so the text area is blank when setComment was never called.
	 */
	private String initialComment = "";

	// ///////////////////////////////////////////////////////
	// CONSTRUCTOR
	// ///////////////////////////////////////////////////////
	public CommitWizardPanel() {
		setTitle(getTitle());
	}

	// ///////////////////////////////////////////////////////
	// GETTERS & SETTERS
	// ///////////////////////////////////////////////////////
	@Override
	public String getDescription() {
		return getLangString("CommitWizardPanel.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("CommitWizardPanel.Title");
	}

	// ///////////////////////////////////////////////////////
	// INTERFACE IMPLEMENTATION
	// ///////////////////////////////////////////////////////

	@Override
	protected void initializePanel() {
		fTxtCheckInComment = IBISComponentFactory.createTabTextArea(5, 40).withName("CheckinComment");
		// initialComment is read only here, so setComment must be called before the panel is
		// initialized to have any effect.
		fTxtCheckInComment.setText(initialComment);
		JScrollPane checkinCommentScrollPane = new JScrollPane(fTxtCheckInComment);
		checkinCommentScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Uses the text area's preferred size as the scroll pane's minimum so the comment box
		// keeps its five-row, forty-column size when the dialog is small.
		checkinCommentScrollPane.setMinimumSize(fTxtCheckInComment.getPreferredSize());

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishWorkflows.dialog.group.comment"));
		panel.setLayout(new BorderLayout());
		panel.add(checkinCommentScrollPane, BorderLayout.CENTER);

		addCentered(panel);
	}

	@Override
	protected void prepareComponents() {
		ComponentUtils.requestFocus(fTxtCheckInComment);
	}

	@Override
	public void savePanel() {
		// Stores the text under the same key the wizards read back as commit_comment.
		getModel().setProperty(PROPERTY_KEY_COMMITCOMMENT, getComment());
	}

	@Override
	public WizardErrors validatePanel() {
		// No check is made on the comment; an empty one is saved like any other.
		return null;
	}

	// ///////////////////////////////////////////////////////
	// CUSTOM METHODS
	// ///////////////////////////////////////////////////////

	/**
	 * 
	 * @return the entered check-in comment
	 */
	public String getComment() {
		return fTxtCheckInComment.getText();
	}

	/**
	 * The text passed with this method will be added to the
	 * check-in comment text area when the panel is initialized
	 * 
	 * @param comment
	 */
	public void setComment(String comment) {
		initialComment = comment;
	}
}
