/*
 * Shows a read-only dialog describing one stored workflow version, built from the workflow and
 * version data held by a tree node. The constructor stores that node and then builds the dialog;
 * createInputPane reads the node to fill fields for name, version, check-in user, date, optional
 * tags and comment. Most of the work is turning the stored check-in comment into display text:
 * extra lines split off by one separator, a language key with arguments split off by another, then
 * translation. A resize listener gives the comment area whatever height the other rows leave.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * Dialog to provide information about the selected workflow version.
 */
public class WorkflowVersionDialog extends AbstractInfoDialog {

  /**
   * Source of both the workflow and its version data; read on every call of createInputPane.
   */
  private WorkflowVersionTreeNode workflowVersionTreeNode;

  /**
   * Separator used for the client user comment.
   */
  private static final String USER_COMMENT_SEPERATOR = "@@@";

  /**
   * Separator used to get the default version comment.
   */
  private static final String COMMENT_SEPARATOR = "###";

  public WorkflowVersionDialog(Component owner, WorkflowVersionTreeNode workflowVersionTreeNode){
    super(getTopParentFrame(owner));
    // Set before buildDialog so the node is available once the dialog contents are assembled.
    this.workflowVersionTreeNode = workflowVersionTreeNode;
    this.buildDialog();
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("WorkflowVersionDialog.title");
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected JComponent createInputPane() {
    I_Workflow workflow = workflowVersionTreeNode.getWorkflow();
    VersionData versionData = workflowVersionTreeNode.getVersionData();

    final IBISJTextField workflowName = IBISComponentFactory.createTextField(workflow.getName()).
        withName("WorkflowName");
    workflowName.setEditable(false);

    final IBISJTextField workflowVersion = IBISComponentFactory.createTextField(versionData.getVersion()).
        withName("WorkflowVersion");
    workflowVersion.setEditable(false);

    // The stored user is first tried as a language key; when that yields nothing set, the raw
    // stored value is shown instead.
    String checkInUser = getLangString(versionData.getCheckinUser());
    checkInUser = StringUtil.isNotSet(checkInUser) ? versionData.getCheckinUser() : checkInUser;
    final IBISJTextField workflowCheckinUser = IBISComponentFactory.createTextField(checkInUser).
        withName("WorkflowCheckinUser");
    workflowCheckinUser.setEditable(false);

    final IBISJTextField workflowCheckinDate = IBISComponentFactory.createTextField(versionData.getCheckinDateTime()).
        withName("WorkflowCheckinDate");
    workflowCheckinDate.setEditable(false);

    final CrumbPane versionTags = new CrumbPane(true);
    versionTags.setPreferredSize(new Dimension(200, 70));
    versionTags.setEnabled(false);
    // Tags are only added when present; the pane stays disabled, so it shows them without allowing
    // edits.
    if(versionData.hasTags())
      versionTags.addCrumbs(versionData.getTags());

    final IBISJTextArea checkinComment = IBISComponentFactory.createTabTextArea(5, 35).
        withName("CheckinComment");
    checkinComment.setBackground(UIManager.getColor("Panel.background"));
    checkinComment.setLineWrap(true);
    checkinComment.setWrapStyleWord(true);
    checkinComment.setEditable(false);


    // The text before the first "@@@" is the main comment; each piece between two later "@@@"
    // becomes an extra line. For "A@@@x@@@y@@@" the main part is "A" and the extras are "\nx\ny";
    // text after the last separator, or a single piece with no closing "@@@", is not added.
    String importWorkflowUserComment = versionData.getCheckinComment();
    String checkinCommentNew = importWorkflowUserComment;
    String checkinCommentAdditional = "";
    int index = importWorkflowUserComment.indexOf(USER_COMMENT_SEPERATOR);
    if (index != -1){
      checkinCommentNew = importWorkflowUserComment.substring(0, index);
      int index1 = importWorkflowUserComment
          .indexOf(USER_COMMENT_SEPERATOR, index + USER_COMMENT_SEPERATOR.length());
      if (index1 != -1){
        checkinCommentAdditional = "\n"
            + importWorkflowUserComment.substring(index
                + USER_COMMENT_SEPERATOR.length(), index1);
        int index2;
        while (importWorkflowUserComment
            .indexOf(USER_COMMENT_SEPERATOR, index1
                + USER_COMMENT_SEPERATOR.length()) != -1){
          index2 = importWorkflowUserComment
              .indexOf(USER_COMMENT_SEPERATOR, index1
                  + USER_COMMENT_SEPERATOR.length());
          if (index2 != -1){
            checkinCommentAdditional += "\n"
                + importWorkflowUserComment.substring(index1
                    + USER_COMMENT_SEPERATOR.length(), index2);
          }
          index1 = index2;
        }
      }
      //append user comment
      if (importWorkflowUserComment.startsWith("DefaultCommitCommentImport")
          && !versionData.getUserComment().isEmpty()){
        checkinCommentAdditional = " : " + versionData.getUserComment()
            + checkinCommentAdditional;
      }
    }

    // For "Key###rest", comment[0] is "Key", index1 is 3 + 3 = 6, and "rest" is parsed into the
    // arguments for translating "Key".
    if (checkinCommentNew.contains(COMMENT_SEPARATOR)){
      String[] comment = StringUtil.convertStringArray(StringUtil.explode(COMMENT_SEPARATOR,
          checkinCommentNew));
      int index1 = comment[0].length() + COMMENT_SEPARATOR.length();
      String[] nextComment = VersionData
          .parseDefaultSystemComment(checkinCommentNew.substring(index1));
      checkinComment.setText(getLangString(comment[0], nextComment) + checkinCommentAdditional);

    } else if (checkinCommentNew.equals("DefaultCommitCommentDeploy")
        || checkinCommentNew.equals("DefaultCommitCommentImport")){
      // These two default keys are translated with a single empty argument, then the extra lines
      // are appended.
      checkinComment.setText(BasePanel.getLangString(checkinCommentNew, new String[]{""}) + checkinCommentAdditional);
    } else if (getLangString(checkinCommentNew).equalsIgnoreCase(" ")){
      checkinComment.setText(checkinCommentNew);
    } else{
      checkinComment.setText(getLangString(checkinCommentNew) + checkinCommentAdditional);
    }

    final ScrollPaneFactory.AutoHeightResizeablePropertyJScrollPane checkinCommentScrollPane =
        ScrollPaneFactory.createAutoHeightResizeableScrollPane(checkinComment);
    // Lines already wrap at word boundaries, so horizontal scrolling is switched off; the minimum
    // size keeps the 5-row by 35-column area visible.
    checkinCommentScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    checkinCommentScrollPane.setMinimumSize(checkinComment.getPreferredSize());

    DialogPanel panel = new DialogPanel();
    panel.setBorder(INPUT_PANE_BORDER);

    panel.addAsRow("WorkflowVersionDialog.name", workflowName);
    panel.addAsRow("WorkflowVersionDialog.version", workflowVersion);
    panel.addAsRow("WorkflowVersionDialog.user", workflowCheckinUser);
    panel.addAsRow("WorkflowVersionDialog.date", workflowCheckinDate);
    // The same licence check decides whether the tags height counts in the resize listener; both
    // must agree or the comment height is off.
    if (CurrentUser.hasVersioningLicensed()){
      panel.addAsRow("WorkflowVersionDialog.tags", versionTags);
    }

    panel.addAsRow("WorkflowVersionDialog.comment", checkinCommentScrollPane);

    panel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        super.componentResized(e);

        int topRowsHeight = workflowName.getHeight()
            + workflowVersion.getHeight() + workflowCheckinUser.getHeight()
            + workflowCheckinDate.getHeight()
            + (CurrentUser.hasVersioningLicensed() ? versionTags.getHeight() : 0);

        // The comment pane gets the height left after the fixed rows and the divider position.
        // With a 300-pixel panel, four 25-pixel rows, 70 pixels of tags and a divider at 10, it
        // receives 300 − 180 = 120.
        int siblingsHeight = topRowsHeight + panel.getDividerPosition();
        int remainingHeight = panel.getHeight() - siblingsHeight;
        checkinCommentScrollPane.setSize(
            checkinCommentScrollPane.getWidth(), remainingHeight);
        checkinCommentScrollPane.revalidate();

      }
    });

    return panel;
  }

  @Override
  public String getComponentName() {
    return "WorkflowVersion";
  }
}
