/*
 * Shows the BPM rules and rule sets of the repository directory that is currently open, and
 * supplies the actions and context menu that work on them. Each action is built on first request
 * and then reused. The add actions put new objects in the tree node the table shows at the moment
 * they run. setTableActionsEnabled turns the add actions on only outside the attic and root
 * directory and only with write rights, and the context menu then also checks what is selected.
 * When a rule is pasted, the user is asked about overwriting using the rule names. A rule pasted
 * into its own folder is saved as a renamed copy.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileEditAction;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.BpmRuleSetAddAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.BpmRuleSetAddForSelectedRulesAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.SingleBpmRuleAddAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions.SingleBpmRuleInstanceAddAction;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.AbstractBpmRuleDialog;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.BpmRuleSetDialog;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.SingleBpmRuleDialog;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleMasterData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.util.List;
import javax.swing.JOptionPane;

/**
 * Table that lists the BPM rules and rule sets of a repository directory
 *
 */
public class BpmRulesTable extends AbstractRepositoryFilterTable
{
  private static final long serialVersionUID = 1L;

  /**
   * Logs failed rule lookups during paste, rename and copy.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer( BpmRulesTable.class );

  /**
   * Each action field starts null, is created by its getter on first call, and the same instance
   * is returned afterwards.
   */
  private SingleBpmRuleAddAction addRuleAction = null;

  private SingleBpmRuleInstanceAddAction addRuleInstanceAction = null;

  private BpmRuleSetAddAction addRuleSetAction = null;

  private BpmRuleSetAddForSelectedRulesAction addRuleSetForSelectedRulesAction = null;

  private BpmRuleEditAction editAction = null;

  private BpmRuleRenameAction renameAction = null;

  /**
   * Set lazily by getDeleteSelectedRowsAction.
   */
  private ObjectDeleteAction fDeleteObjectAction;
 
  /**
   * Creates a new BpmRulesTable
   */
  public BpmRulesTable(BpmRulesTableModel tableModel)
  {
    super( tableModel );
  }

  /**
   * @return the single rule action
   */
  public RepositoryFileAddAction getAddRuleAction()
  {
    if ( addRuleAction == null )
    {
      // The anonymous subclass reads the table's current tree node when the action runs, not when
      // it is built, so new rules land in whatever directory is shown then.
      addRuleAction = new SingleBpmRuleAddAction( BasePanel.myIBISConfigurationSuite )
      {
        @Override
        public RepositoryTreeNode getDefaultDirectoryNodeForNewObject()
        {
          return BpmRulesTable.this.getCurrentRepositoryTreeNode();
        }
      };
    }
    return addRuleAction;
  }

  /**
   * @return the rule instance action
   */
  public RepositoryFileAddAction getAddRuleInstanceAction()
  {
    if ( addRuleInstanceAction == null )
    {
      // Both overrides delegate to the table at run time, so the instance is always created from
      // the rule selected when the action fires.
      addRuleInstanceAction = new SingleBpmRuleInstanceAddAction( BasePanel.myIBISConfigurationSuite )
      {
        @Override
        protected BpmRule getSelectedBpmRule()
        {
          return BpmRulesTable.this.getSelectedBpmRule();
        }

        @Override
        public RepositoryTreeNode getDefaultDirectoryNodeForNewObject()
        {
          return BpmRulesTable.this.getCurrentRepositoryTreeNode();
        }

      };
    }
    return addRuleInstanceAction;
  }

  /**
   * @return the rule set action
   */
  public RepositoryFileAddAction getAddRuleSetAction()
  {
    if ( addRuleSetAction == null )
    {
      addRuleSetAction = new BpmRuleSetAddAction( BasePanel.myIBISConfigurationSuite )
      {
        @Override
        public RepositoryTreeNode getDefaultDirectoryNodeForNewObject()
        {
          return BpmRulesTable.this.getCurrentRepositoryTreeNode();
        }
      };
    }
    return addRuleSetAction;
  }

  /**
   * @return the rule set action especially for selected rules
   */
  public RepositoryFileAddAction getAddRuleSetForSelectedRulesAction()
  {
    if ( addRuleSetForSelectedRulesAction == null )
    {
      // The rules passed to the new set are those of all rows selected when the action runs,
      // obtained from the model.
      addRuleSetForSelectedRulesAction = new BpmRuleSetAddForSelectedRulesAction()
      {
        @Override
        protected List<BpmRule> getSelectedRules()
        {
          return ( (BpmRulesTableModel) BpmRulesTable.this.getBaseTableModel() )
              .getRows( BpmRulesTable.this.getSelectedRows() );
        }

        @Override
        public RepositoryTreeNode getDefaultDirectoryNodeForNewObject()
        {
          return BpmRulesTable.this.getCurrentRepositoryTreeNode();
        }
      };
    }
    return addRuleSetForSelectedRulesAction;
  }

  /**
   * The generic add entry of the repository views creates a single rule.
   */
  @Override
  public RepositoryFileAddAction getAddRepositoryObjectAction()
  {
    return getAddRuleAction();
  }

  @Override
  public RepositoryFileEditAction getEditRepositoryObjectAction()
  {

    if ( editAction == null )
    {
      editAction = new BpmRuleEditAction();
    }
    return editAction;
  }

  /**
   * Returns the selected BPM rule of this table.
   * @return null if none selected
   */
  BpmRule getSelectedBpmRule()
  {
    // JTable.getSelectedRow gives -1 when no row is selected, and that index goes straight to the
    // model's getRow.
    return ( (BpmRulesTableModel) getBaseTableModel() ).getRow( getSelectedRow() );
  }

  @Override
  protected void appendCreateActionsToContextMenu( ISPopupMenu popupMenu )
  {
    // The selection count is checked before getSelectedBpmRule, so short-circuiting means the rule
    // data is only read when exactly one row is selected; the rule data must also be
    // SingleRuleMasterData.
    popupMenu.addActionMenuItem( getAddRuleInstanceAction(),
        getAddRuleInstanceAction().isEnabled() && getSelectedRowCount() == 1 && getSelectedBpmRule().getRuleData() instanceof SingleRuleMasterData );

    popupMenu.addActionMenuItem( getAddRuleSetAction(), getAddRuleSetAction().isEnabled() );

    // The selected rules are scanned until the first single rule is found, because a set built
    // from the selection needs at least one single rule.
    boolean isAtLeastOneSingleRuleSelected = false;
    if ( getSelectedRowCount() > 0 )
    {
      for ( BpmRule selectedRule : ( (BpmRulesTableModel) getBaseTableModel() ).getRows( getSelectedRows() ) )
      {
        if ( selectedRule.isSingleRule() )
        {
          isAtLeastOneSingleRuleSelected = true;
          break;
        }
      }
    }
    // This item also depends on the plain rule set action being enabled, so it follows the same
    // attic, root and write-rights limits.
    popupMenu.addActionMenuItem( getAddRuleSetForSelectedRulesAction(), isAtLeastOneSingleRuleSelected
        && getAddRuleSetAction().isEnabled() );
  }

  @Override
  public void setTableActionsEnabled()
  {
    // The superclass sets its own actions first; the add actions are then set here, and these
    // settings win.
    super.setTableActionsEnabled();

    // The same condition governs all three add actions; if it fails, all three are disabled
    // whatever is selected.
    boolean basicConditionMatch = !isAtticSelected() && !isRootDirectorySelected() && hasWritableRights();

    if ( basicConditionMatch )
    {
      BpmRule selectedBpmRule = getSelectedBpmRule();
      getAddRuleAction().setEnabled( true );
      // An instance needs a selected rule whose data is SingleRuleMasterData; with nothing
      // selected the rule is null and the action stays disabled.
      getAddRuleInstanceAction().setEnabled(
          selectedBpmRule != null && selectedBpmRule.getRuleData() instanceof SingleRuleMasterData );
      getAddRuleSetAction().setEnabled( true );
    }
    else
    {
      getAddRuleAction().setEnabled( false );
      getAddRuleInstanceAction().setEnabled( false );
      getAddRuleSetAction().setEnabled( false );
    }
  }

  @Override
  protected String getTableRowTooltipText( int selectedRow )
  {
    BpmRule row = (BpmRule) getTM().getRow( selectedRow );

    // The order of checks decides the tooltip. A rule instance with missing master data gets the
    // missing-data text, any other instance gets the instance text, a rule set gets the set text,
    // and everything else gets the superclass text.
    if ( row.isSingleRule() && ( (SingleBpmRule) row ).isRuleInstance() )
    {
      if ( ( (SingleBpmRule) row ).isMasterRuleDataMissing() )
      {
        return BasePanel.getLangString( "Repository.table.businessRules.isRuleInstance.MissingMasterData" );
      }
      return BasePanel.getLangString( "Repository.table.businessRules.isRuleInstance" );
    }
    else if ( row.isRuleSet() )
    {
      return BasePanel.getLangString( "Repository.table.businessRules.isRuleSet" );
    }
    else
    {
      return super.getTableRowTooltipText( selectedRow );
    }
  }

  @Override
  public boolean pasteShouldOverwriteExistingFile( RepositoryObject repObjToPaste, RepositoryObject existingRepObj )
  {
    if ( !( repObjToPaste instanceof RepositoryRule ) )
    {
      // Fall back to default behaviour when not a BPM rule
      return super.pasteShouldOverwriteExistingFile( repObjToPaste, existingRepObj );
    }
    BpmRule bpmRuleToPaste = null;
    BpmRule existingBpmRule = null;
    // tagName stays null and is passed as the tag to both lookups.
    String tagName = null;
    try
    {
      bpmRuleToPaste = BpmRuleAccess.getInstance().get( repObjToPaste, tagName );
      existingBpmRule = BpmRuleAccess.getInstance().get( existingRepObj, tagName );
    }
    catch ( VelnonexException e )
    {
      // A failed lookup is only logged; a rule left null then falls through to the superclass
      // question below.
      Tracer.debug( "pasteShouldOverwriteExistingFile() error getting BPM rule: " + e.getMessage() );
    }
    if ( bpmRuleToPaste != null && existingBpmRule != null )
    {
      // The rule names inside the data are compared, not the file names. With equal names the
      // question shows the file name and the shared rule name; otherwise it shows the file name,
      // the existing rule name and the pasted rule name. Only a YES answer returns true.
      if ( bpmRuleToPaste.getRuleData().getName().equals( existingBpmRule.getRuleData().getName() ) )
      {
        return ( JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(
            BasePanel.getLangString( "Repository.table.businessRules.OverwriteRepositoryFile.SameRuleName", new String[] {
                repObjToPaste.getName(), bpmRuleToPaste.getRuleData().getName() } ) ) );
      }

      return ( JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(
          BasePanel.getLangString( "Repository.table.businessRules.OverwriteRepositoryFile.DifferentRuleName", new String[] {
              repObjToPaste.getName(), existingBpmRule.getRuleData().getName(),
              bpmRuleToPaste.getRuleData().getName() } ) ) );
    }
    return super.pasteShouldOverwriteExistingFile( repObjToPaste, existingRepObj );
  }

  @Override
  protected boolean pasteRepositoryObjectInFolder( RepositoryObject repObj, String pasteRepositoryDirectoryPath,
      InputStream is, String comment, boolean move )
  {
    // The renamed copy is made only for a rule object that isInCurrentFolder reports as being in
    // the shown folder; every other paste uses the superclass unchanged.
    if ( repObj instanceof RepositoryRule && isInCurrentFolder( repObj ) )
    {
      try
      {
        // The rule is rebuilt from the repository object and passed through DeepCopy, and only
        // that result is renamed.
        final BpmRule bpmRuleCopy = DeepCopy.copy( BpmRuleAccess.getInstance().get( repObj, null ) );
        // For example, a rule named "Approval" becomes "Approval" followed by a space and the
        // localized copy suffix.
        String newRuleName = bpmRuleCopy.getRuleData().getName() + ' ' + BasePanel.getLangString( 
            "Repository.table.businessRules.defaultCopySuffix" );
        bpmRuleCopy.getRuleData().setName( newRuleName );
        // The file name comes from getPasteRepositoryObjectName, and the rule-level name set above
        // is separate from it.
        String name = getPasteRepositoryObjectName( repObj.getName() );
        bpmRuleCopy.getRepositoryObject().setName( name );
        // The stream passed in is not forwarded; the content is serialized again from the renamed
        // copy so the stored file carries the new rule name.
        return super.pasteRepositoryObjectInFolder(
            bpmRuleCopy.getRepositoryObject(), pasteRepositoryDirectoryPath, XmlUtil.documentToInputStream( bpmRuleCopy.asDom4JDocument() ),
            comment, move );
      }
      catch ( VelnonexException e )
      {
        // On a lookup failure the error and stack trace are shown, and false is returned to report
        // that the paste did not happen.
        Tracer.error( "pasteAdditionalData()", e );
        IBISMessage.getInstance().showErrorStackTrace( this, "Paste repository file failed!", e );
        return false;
      }
    }
    return super.pasteRepositoryObjectInFolder( repObj, pasteRepositoryDirectoryPath, is, comment, move );
  }

  @Override
  protected ObjectRenameAction getRenameSelectedRowAction()
  {
    if ( renameAction == null )
    {
      renameAction = new BpmRuleRenameAction();
    }
    return renameAction;
  }

  private class BpmRuleRenameAction extends ObjectRenameAction
  {
    private static final long serialVersionUID = 1L;
    
    private BpmRuleRenameAction() 
    {
    }
    
    @Override
    public AbstractRenameDialog createRenameDialog()
    {
      // The dialog opens filled with the selected rule's current name, so a row must be selected
      // when it is created.
      return new AbstractRenameDialog( BpmRulesTable.this, BpmRulesTable.this.getSelectedBpmRule().getName() ) 
      {
        private static final long serialVersionUID = 1L;

        @Override
        protected String getDialogTitle()
        {
          return getLangString( "Repository.businessRules.rename.dialog.title" );
        }

        @Override
        protected String getDialogDescription()
        {
          return null;
        }

        @Override
        public String getComponentName()
        {
          return "BpmRuleRename";
        }
      };
    }

    @Override
    protected void doRename( String newName, RepositoryObject repositoryObject ) throws VelnonexException
    {
      try
      {
        // The rule comes from the table selection, not from the repositoryObject argument. Its
        // data gets the new name, the file name is made from it with an ".xml" extension, and the
        // updated data goes as a stream to the three-argument doRename.
        BpmRule bpmRule = BpmRulesTable.this.getSelectedBpmRule();
        bpmRule.getRuleData().setName( newName );
        String ruleName = FileUtil.getCorrectFileName( newName, ".xml" );
        InputStream ruleDataInputStream = XmlUtil.documentToInputStream( bpmRule.getRuleData().asDom4JDocument() );
        doRename( ruleName, repositoryObject, ruleDataInputStream );
      }
      catch ( VelnonexException e )
      {
        // Failures are reported here in a dialog and are not thrown on to the caller.
        Tracer.error( "doRename()", e );
        IBISMessage.getInstance().showErrorStackTrace( BpmRulesTable.this,
            BasePanel.getLangString( "Repository.RenameFileEntry.Error" ), e );
      }
    }

  }

  /**
   * Edits the selected rule or rule set in a dialog that matches its kind, and copies the dialog's
   * file name and path back to the selected repository object.
   */
  private class BpmRuleEditAction extends RepositoryFileEditAction
  {
    private static final long serialVersionUID = 1L;

    public BpmRuleEditAction()
    {

    }

    @Override
    public BpmRule getSelectedRowObject()
    {
      return BpmRulesTable.this.getSelectedBpmRule();
    }

    @Override
    protected void doBeforeUpdateRepositoryObject( AbstractRepositoryObjectEditDialog dialog )
    {
      // The name is set before the update and the path after it, both taken from the dialog, which
      // must be an AbstractBpmRuleDialog.
      BpmRulesTable.this.getCurrentSelectedRepositoryObject().setName( ( (AbstractBpmRuleDialog) dialog ).getFileName() );
    }

    @Override
    protected void doAfterUpdateRepositoryObject( AbstractRepositoryObjectEditDialog dialog )
    {
      BpmRulesTable.this.getCurrentSelectedRepositoryObject().setPath( ( (AbstractBpmRuleDialog) dialog ).getFilePath() );
    }

    @Override
    protected AbstractRepositoryObjectEditDialog getEditDialog()
    {
      BpmRule bpmRule = BpmRulesTable.this.getSelectedBpmRule();
      // Rule sets open in BpmRuleSetDialog, and any other rule is cast to SingleBpmRule for
      // SingleBpmRuleDialog. Both dialogs get the current directory path and the table's write
      // rights.
      if ( bpmRule.isRuleSet() )
      {
        return new BpmRuleSetDialog( BasePanel.myIBISConfigurationSuite, (BpmRuleSet) bpmRule,
            BpmRulesTable.this.getCurrentDirectoryRepositoryPath(), BpmRulesTable.this.hasWritableRights() );
      }
      return new SingleBpmRuleDialog( BasePanel.myIBISConfigurationSuite, (SingleBpmRule) bpmRule,
          BpmRulesTable.this.getCurrentDirectoryRepositoryPath(), BpmRulesTable.this.hasWritableRights() );
    }

    @Override
    protected RepositoryObject getRepositoryObject()
    {
      // With no selection this returns null instead of dereferencing a missing rule.
      if ( BpmRulesTable.this.getSelectedBpmRule() == null )
      {
        return null;
      }
      return BpmRulesTable.this.getSelectedBpmRule().getRepositoryObject();
    }

    @Override
    public RepositoryTreeNode getSelectedRepositoryTreeNode()
    {
      return BpmRulesTable.this.getCurrentRepositoryTreeNode();
    }

    @Override
    public AbstractRepositoryFilterTable getRepositoryFilterTable()
    {
      return BpmRulesTable.this;
    }

  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction()
  {
    if ( fDeleteObjectAction == null )
    {
      fDeleteObjectAction = new ObjectDeleteAction();
    }
    return fDeleteObjectAction;
  }

  @Override
  public String getComponentName()
  {
    // Fixed identifier string returned for this table component.
    return "BpmRules";
  }

}
