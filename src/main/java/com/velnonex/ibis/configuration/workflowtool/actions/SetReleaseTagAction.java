/*
 * Lets a user either request release of a tag or decide on a pending release request, for the
 * owner of the workflow node selected in the tree. perform refreshes events, downloads the owner's
 * tag list from the server and shows one of two dialogs, chosen by the askForRelease flag. If the
 * dialog is not canceled, perform sends a "@@@"-delimited string to the server under the command
 * name "RevisionTagReleaseAction" and then fetches events again. RequestReleaseTagDialog lists
 * tags that have no release state yet, while SetReleaseTagDialog lists only tags whose state is
 * TAG_APPLY_FOR_RELEASE. canUseAction enables the action only for a single selected root user or
 * usergroup folder that the current user may manage.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.Revision.TagReleaseState;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class SetReleaseTagAction extends AbstractToolsetAction {

private static final IBISTracer TRACER = IBISTracer.getTracer(SetReleaseTagAction.class);
  
  private static final String REVISION_TITLE_ERROR_KEY = "Revision.ErrorMessage.title";
  
  private final AbstractBaseTree<WorkflowTreeNode> workflowTree;
  
  //Überunterscheidung zwischen "Freigabe beantragen" und "Freigabeentscheidung treffen"
  private final boolean askForRelease;
  
  /**
   * The flag is fixed at construction, so one instance always plays the same role; the two roles
   * differ only in their menu label and in the dialog perform opens.
   */
  public SetReleaseTagAction(AbstractBaseTree<WorkflowTreeNode> workflowTree, boolean askForRelease) {
    this.workflowTree = workflowTree;
    this.askForRelease = askForRelease;
    if(askForRelease){
      this.setName(getLangString("Revision.TagAction.TreeContextMenu.APPLY_FOR_RELEASE"));
    }
    else{
      this.setName(getLangString("Revision.TagAction.TreeContextMenu.RELEASE_DECISION"));
    }
    
  }
  
  public AbstractBaseTree<WorkflowTreeNode> getWorkflowTree() {
    return workflowTree;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("perform:");
    }
    
    // Stays empty if the dialog is canceled, but in that case nothing is sent.
    String info = "";
    
    // perform does not check for a missing selection; it relies on canUseAction having allowed the
    // action only with exactly one node selected.
    WorkflowTreeNode node = getWorkflowTree().getSelectedNode();
    String owner = node.getOwnerName();
    
    // Pending events are processed and the owner's tag list is downloaded before any dialog is
    // built, so the dialog filters tags by the server's current release states.
    IBISEventWorkerThread.getInstance().getEventsImmediately();
    ServerTaglists.getInstance().downloadFromServer(owner);
    
    TagList taglist = ServerTaglists.getInstance().getTaglist(owner);
    // A null list or a list without tag names shows an information message instead of a dialog,
    // and nothing is sent.
    if (taglist != null && taglist.hasTagNames()) {
        
      //Je nachdem, ob der User die Option für eine releasetag anwendung beantragen, oder die Freigabe erteilen/versagen wählt, wird es unterschiedliche Dialoge geben
      AbstractDialog dialog;
      
      if(askForRelease){
        //USER möchte für einen Tag Freigabe beantragen
        dialog = new RequestReleaseTagDialog(getWorkflowTree(), taglist);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        
        // The result is read right after setVisible(true) returns, so this code relies on the
        // dialog having closed by then.
        if(!dialog.isCanceled()){
          //build the request sent to the server
          info += node.getOwnerName() + "@@@";
          info += ((RequestReleaseTagDialog)dialog).getSelectedTagName()+ "@@@";
          // A request always carries TAG_APPLY_FOR_RELEASE, whereas the decision branch sends the
          // state chosen by the button the user pressed.
          info += TagReleaseState.TAG_APPLY_FOR_RELEASE+"@@@";
          info += ((RequestReleaseTagDialog)dialog).comment.getText()+"@@@";
          info += CurrentUser.getClientUID() + "@@@";
        }

      }
      else{
    //USER möchte über eine bestehende Anfrage die Entscheidung treffen
        dialog = new SetReleaseTagDialog(getWorkflowTree(), taglist);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        
        if(!dialog.isCanceled()){
          //build the request sent to the server
          info += node.getOwnerName() + "@@@";
          info += ((SetReleaseTagDialog)dialog).getSelectedTagName()+ "@@@";
          // The outer class may read this private field of the nested dialog; it holds
          // TAG_RELEASE_ABLE or TAG_NOT_RELEASE_ABLE, depending on whether Unblock or Block was
          // pressed.
          info += ((SetReleaseTagDialog)dialog).newTagReleaseState+"@@@";
          info += ((SetReleaseTagDialog)dialog).comment.getText()+"@@@";
          info += CurrentUser.getClientUID() + "@@@";
        }
      }
      // A server failure is reported to the user as an error message and is not rethrown, so
      // perform still returns normally.
      if (!dialog.isCanceled()) {
      try {
        IBISClient.getInstance().getObject(CurrentUser.getName(), info, "RevisionTagReleaseAction");
        
      } catch (VelnonexException ex) {
        IBISMessage.getInstance().showErrorByKey(getWorkflowTree(), null, REVISION_TITLE_ERROR_KEY, ex);
      }
      // Runs after both success and failure, so the client picks up whatever changes the server
      // made.
      IBISEventWorkerThread.getInstance().getEventsImmediately();
     }
    } else {
      IBISMessage.getInstance().showInformation(getWorkflowTree(),
          getLangString("Tagging.SetActiveTag.errors.NoTags"));
    }   
  }

  @Override
  public boolean canUseAction() {
    // Both conditions must hold: the base class allows the action and exactly one node is
    // selected; any other selection count disables it.
    if( super.canUseAction() && 
        this.getWorkflowTree().getSelectedNodeCount() == 1) {
      final WorkflowTreeNode node = this.getWorkflowTree().getSelectedNode();
      
      if(node.isRootUserOrUsergroupFolder() && hasRight(node)){
        return true;
      }
      else{
        return false;
      }
    }
    return false;
  }
  
  /**
   * Kept as an overridable hook so that a subclass can change the rights check without touching
   * canUseAction.
   */
  protected boolean hasRight(WorkflowTreeNode node) {
    return BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node);
  }
  
  /**
   * Decision dialog: the user picks a tag whose release was requested, writes a comment and then
   * unblocks or blocks it.
   */
  private static class SetReleaseTagDialog extends AbstractDialog {

    private static final int DIALOG_WIDTH = 430;
    private static final int DIALOG_HEIGHT = 340;
    
    private final IBISJTextArea comment = IBISComponentFactory.createTabTextArea(3).withName("ReleaseTagComment");
    
    private TagList tagList;
    
    /**
     * Remains null until one of the two decision buttons is pressed; validateDialog builds its
     * missing-comment message key from it.
     */
    private TagReleaseState newTagReleaseState = null;
    
    private final SelectTagTable tagTable;
    
    @Override
    protected JComponent createButtonPane() {
      // Both decision buttons trigger the same okAction; only their extra listeners record which
      // decision was made.
      this.okAction = new OkAction();
      
      IBISJButton tagUnblockButton = IBISComponentFactory.createButton(okAction).withName("Unblock");
      tagUnblockButton.setText(this.getLangString("Revision.TagAction.UNBLOCK"));


      // Unblock marks the tag as releasable.
      tagUnblockButton.addActionListener(e -> SetReleaseTagDialog.this.newTagReleaseState = TagReleaseState.TAG_RELEASE_ABLE);
      
      IBISJButton tagBlockButton = IBISComponentFactory.createButton(okAction).withName("Block");
      tagBlockButton.setText(this.getLangString("Revision.TagAction.BLOCK"));
      // Block marks the tag as not releasable.
      tagBlockButton.addActionListener(e -> SetReleaseTagDialog.this.newTagReleaseState = TagReleaseState.TAG_NOT_RELEASE_ABLE);
      

      this.cancelAction = new CancelAction();
      /**
       * The cancel button used by the dialog
       */
      cancelButton = IBISComponentFactory.createButton(this.cancelAction).withName("Cancel");


      return new DialogButtonsPanel(
          tagUnblockButton,
          tagBlockButton, 
          cancelButton);
    }
    
    public SetReleaseTagDialog(Component parent, TagList tagList) {
      super(parent);
      
      this.tagList = tagList;

      // tagTable must exist before createInputPane runs, because that method fills it with
      // entries.
      tagTable = new SelectTagTable(false);
      
      this.titlePanel = createTitlePane();
      this.inputPane = createInputPane();

      
      this.getContentPane().setLayout(new BorderLayout());
      
      this.getContentPane().add(this.titlePanel, BorderLayout.NORTH);
      this.getContentPane().add(this.inputPane, BorderLayout.CENTER);
      this.getContentPane().add(this.createButtonPane(), BorderLayout.SOUTH);
      
      // The window's close control does not dispose the dialog by itself; the dialog is meant to
      // be left through its buttons.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      this.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    }
    
    @Override
    protected String getDialogTitle() {
      return this.getLangString("Revision.SetReleaseTagDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
      return this.getLangString("Revision.SetReleaseTagDialog.Descr");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return null;
    }

    @Override
    protected boolean validateDialog() {
      // A selection counts only if it is non-null and not blank; a comment made only of whitespace
      // counts as missing.
      final boolean tagListOK = this.tagTable.getSelectedTagName() != null && !this.tagTable.getSelectedTagName().trim().isEmpty();
      final boolean commentOK = !this.comment.getText().trim().isEmpty();
      
      String errorMessage = "";
      if (tagListOK != true) {
        errorMessage = errorMessage + BasePanel.getLangString("Revision.ErrorMessage.NoTagSelected") + "\n";
      }
      if (commentOK != true) {
        // The key depends on the chosen decision, so pressing Unblock with an empty comment looks
        // up "Revision.ErrorMessage.NoComment.TAG_RELEASE_ABLE".
        errorMessage = errorMessage + BasePanel.getLangString("Revision.ErrorMessage.NoComment."+newTagReleaseState);
      }
      
      // Both problems are reported together in one message, separated by a newline, and the dialog
      // stays open because false is returned.
      if (!tagListOK || !commentOK) {
        IBISMessage.getInstance().showError(this, errorMessage);
      }
      
      return commentOK && tagListOK;
    }
    
    @Override
    protected JComponent createInputPane() {
      
      // Tags with no release state and tags that are already decided are skipped, so the table
      // offers only pending requests.
      for (String existingTagName : this.tagList.getTagNames()) {
        
        if(!this.tagList.getTagReleaseStates().containsKey(existingTagName)){
          //do nothing, because no release was applied for this tag
        }
        else{
          if(this.tagList.getTagReleaseStates().get(existingTagName).equals(TagReleaseState.TAG_APPLY_FOR_RELEASE)){
            //add only tags which user has applied for release
            this.tagTable.addEntry(existingTagName, this.tagList.getDescriptionOfTag(existingTagName), this.tagList.getTagReleaseStates().get(existingTagName), existingTagName.equals(this.tagList.getActiveTagName()));
          }
          else{
            //do nothing, because the release of this tag is already decided
          }
        }
      }
      
      // The tag table takes the spare height ("fill") while the comment area keeps a fixed height
      // ("fix") in the row layout.
      DialogGroupPanel tagsPanel = new DialogGroupPanel(getLangString("Revision.SetReleaseTagDialog.Group.Tags.Title"), new BorderLayout());
      tagsPanel.add(new TableDecorator(this.tagTable), BorderLayout.CENTER);
      
      DialogGroupPanel commentPanel = new DialogGroupPanel(getLangString("Revision.SetReleaseTagDialog.Group.Comment.Title"), new BorderLayout());
      commentPanel.add(ScrollPaneFactory.createScrollPane(this.comment), BorderLayout.CENTER);
      
      DialogPanel panel = new DialogPanel(new RowLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(tagsPanel, "fill");
      //comment
      panel.add(commentPanel, "fix");
      
      return panel;
    }
    
    public String getSelectedTagName() {
      return tagTable.getSelectedTagName();
    }
    
    @Override
    public String getComponentName() {
      return "SetReleaseTag";
    }
  }
  
  /**
   * Request dialog: the user picks a tag that has no release state yet and gives a comment
   * explaining the request.
   */
  private static class RequestReleaseTagDialog extends AbstractDialog {

    private static final int DIALOG_WIDTH = 430;
    private static final int DIALOG_HEIGHT = 340;
    
    private final SelectTagTable tagTable;
    
    private TagList tagList;
    
    protected IBISJTextArea comment;
    
    /**
     * Private, because only the enclosing action creates this dialog.
     */
    private RequestReleaseTagDialog(Component parent, TagList tagList) {
      super(parent);
      
      // createInputPane reads comment, tagList and tagTable, so all three are set before the
      // dialog is built.
      this.comment = IBISComponentFactory.createTabTextArea(3).withName("RequestReleaseTagComment");
      
      this.tagList = tagList;

      tagTable = new SelectTagTable(false);
      
      buildDialog();

      // The size is applied after the panes are built and matches the decision dialog's size.
      this.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    }
    
    @Override
    protected String getDialogTitle() {
      return this.getLangString("Revision.RequestReleaseTagDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
      return this.getLangString("Revision.RequestReleaseTagDialog.Descr");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return null;
    }

    @Override
    protected boolean validateDialog() {
      final boolean tagListOK = this.tagTable.getSelectedTagName() != null && !this.tagTable.getSelectedTagName().trim().isEmpty();
      final boolean commentOK = !this.comment.getText().trim().isEmpty();
      
      String errorMessage = "";
      if (tagListOK != true) {
        errorMessage = errorMessage + BasePanel.getLangString("Revision.ErrorMessage.NoTagSelected") + "\n";
      }
      if (commentOK != true) {
        // The key suffix is fixed, because a request always asks for TAG_APPLY_FOR_RELEASE.
        errorMessage = errorMessage + BasePanel.getLangString("Revision.ErrorMessage.NoComment.TAG_APPLY_FOR_RELEASE");
      }
      
      if (!tagListOK || !commentOK) {
        IBISMessage.getInstance().showError(this, errorMessage);
      }
      
      return commentOK && tagListOK;
    }
    
    @Override
    protected JComponent createInputPane() {
      
      
      // Only tags missing from the release-state map are offered; a tag that has any state,
      // whether pending or decided, cannot be requested again.
      for (String existingTagName : this.tagList.getTagNames()) {
        
        if(!this.tagList.getTagReleaseStates().containsKey(existingTagName)){
          
          // The state passed in is the map's lookup for a key that was just found absent.
          this.tagTable.addEntry(existingTagName, this.tagList.getDescriptionOfTag(existingTagName), this.tagList.getTagReleaseStates().get(existingTagName), existingTagName.equals(this.tagList.getActiveTagName()));
          
        }
        else{
          //do nothing, because this tag already has a release state
          
        }
      }
      
      DialogGroupPanel tagsPanel = new DialogGroupPanel(getLangString("Revision.RequestReleaseTagDialog.Group.Tags.Title"), new BorderLayout());
      tagsPanel.add(new TableDecorator(this.tagTable), BorderLayout.CENTER);
      
      DialogGroupPanel commentPanel = new DialogGroupPanel(getLangString("Revision.RequestReleaseTagDialog.Group.Comment.Title"), new BorderLayout());
      commentPanel.add(ScrollPaneFactory.createScrollPane(this.comment), BorderLayout.CENTER);
      
      
      DialogPanel panel = new DialogPanel(new RowLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(tagsPanel, "fill");
      //comment
      panel.add(commentPanel, "fix");
      
      return panel;
    }
    
    /**
     * Returns the tag selected in the table; validateDialog has already rejected a null or blank
     * selection before the dialog can be confirmed.
     */
    public String getSelectedTagName() {
      return tagTable.getSelectedTagName();
    }

    @Override
    public String getComponentName() {
      return "RequestReleaseTag";
    }



  }

}
