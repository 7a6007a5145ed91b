/*
 * Asks for a free-text comment when repository objects are checked in. The constructor builds the
 * dialog and fixes its size at 640 by 480 pixels. getComment and setComment rely on the text area
 * assigned in createCommentPanel during input pane creation. Any text is accepted, an empty
 * comment included, because validateDialog returns true.
 */
package com.velnonex.ibis.configuration.repository.content.views.dialogs;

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

/**
 * Dialog to enter a comment when checking in repositoryObjects
 *
 */
public class RepositoryObjectCheckInDialog extends AbstractDialog {

  private IBISJTextArea fTxtCheckInComment;

  /**
   * Initialize dialog with given parent component
   */
  public RepositoryObjectCheckInDialog(Component parent) {
    super(parent);
    buildDialog();
    setSize(new Dimension(640, 480));
    setTitle(getDialogTitle());
  }

  private JPanel createCommentPanel() {
    // The area is five rows by forty columns; its scroll pane never shows a horizontal bar, and
    // the pane's minimum size is set to the area's preferred size.
    fTxtCheckInComment = IBISComponentFactory.createTabTextArea(5, 40).withName("CheckinComment");
    JScrollPane checkinCommentScrollPane = new JScrollPane(fTxtCheckInComment);
    checkinCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    checkinCommentScrollPane.setMinimumSize(fTxtCheckInComment.getPreferredSize());
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishWorkflows.dialog.group.comment"));
    panel.setLayout(new BorderLayout());
    panel.add(checkinCommentScrollPane, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected JComponent createInputPane() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(createCommentPanel(), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Returns the text as typed, without trimming.
   */
  public String getComment() {
    return fTxtCheckInComment.getText();
  }

  public void setComment(String comment) {
    fTxtCheckInComment.setText(comment);
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("RepositoryObjectCheckInDialog.Description");
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("RepositoryObjectCheckInDialog.Title");
  }

  /**
   * Focus starts in the comment area so the user can type at once.
   */
  @Override
  protected JComponent getFirstFocusComponent() {
    return fTxtCheckInComment;
  }

  @Override
  protected boolean validateDialog() {
    return true;
  }

  @Override
  public String getComponentName() {
    return "RepositoryObjectCheckIn";
  }

}
