/*
 * Shows the repository objects of the current directory as table rows, using
 * StandardFileListTableModel and dedicated renderers for the size and anonymous-readable columns.
 * Its actions (paste from the test-results clipboard, add, edit, single-row and multi-row
 * properties, rename, delete) are created on first request and cached in fields. As a result, the
 * context menu, setTableActionsEnabled and outside callers all work on the same action instances.
 * Each inner action reads its target from the enclosing table at the moment it runs: the current
 * directory path, the current tree node, and the selected object or objects. The menu builders
 * pass each action's current enabled flag, so setTableActionsEnabled has to run before a menu is
 * built for the items to be enabled correctly.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileEditAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFilePropertiesAction;
import com.velnonex.ibis.configuration.repository.content.AnonymousReadableTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.SizeTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.standard.actions.AbstractRepositoryFilesPropertiesAction;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.AddRepositoryFileWizard;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.EditRepositoryFileWizard;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.Action;

/**
 * A table showing the list of files contained in the current displayed
 * directory.
 */
public class StandardFileListTable extends AbstractRepositoryFilterTable {

  /**
   * Cached delete action, declared with the base-class type and created by
   * getDeleteSelectedRowsAction on its first call.
   */
  private AbstractRepositoryFilterTable.ObjectDeleteAction fDeleteObjectAction;

  /**
   * Default constructor.
   */
  public StandardFileListTable() {
    // The column lookups below work only because the model's COLUMN_SIZE and
    // COLUMN_ANONYMOUS_READABLE constants match the order of the headers the model hands to its
    // superclass.
    super(new StandardFileListTableModel());

    getColumnModel()
      .getColumn(StandardFileListTableModel.COLUMN_SIZE)
        .setCellRenderer(new SizeTableCellRenderer());
    getColumnModel()
      .getColumn(StandardFileListTableModel.COLUMN_ANONYMOUS_READABLE)
          .setCellRenderer(new AnonymousReadableTableCellRenderer());
  }

  /**
   * Adds the properties action for a single or for multiple selected rows.
   */
  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
    // With more than one selected row the multi-row properties action is offered; otherwise the
    // single-row action is added, even when nothing is selected.
    boolean isMultipleRowSelected = (getSelectedRowCount() > 1);
    popupMenu.addSeparator();
    if (isMultipleRowSelected) {
      popupMenu.addActionMenuItem(
        getEditPropertiesRowsAction(),
        getEditPropertiesRowsAction().isEnabled());
    } else {
      // The extra check for exactly one selected row keeps this item disabled in the
      // zero-selection case, which also lands in this branch.
      popupMenu.addActionMenuItem(
          getEditPropertiesRowAction(),
          (getSelectedRowCount() == 1)
              && getEditPropertiesRowAction().isEnabled());
    }
  }
  
    @Override
    protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
	// Only the paste-from-clipboard entry is contributed as a create action; its enabled flag is
	// the one last set in setTableActionsEnabled.
	popupMenu.addActionMenuItem(getAddFromClipboardAction(), getAddFromClipboardAction().isEnabled());
    }

    /**
     * Creates the action once and then returns the same instance, so the flag set in
     * setTableActionsEnabled is the one the menu reads.
     */
    private AddObjectFromClipboardAction getAddFromClipboardAction() {
	if (fAddObjectFromClipboard == null) {
	    fAddObjectFromClipboard = new AddObjectFromClipboardAction();
	}
	return fAddObjectFromClipboard;
    }
    
    @Override
    public RepositoryFileAddAction getAddRepositoryObjectAction() {
	// Cached like the other actions; the field stays null until this getter first runs.
	if (fAddObjectAction == null) {
	    fAddObjectAction = new ObjectAddAction();
	}
	return fAddObjectAction;
    }

    private ObjectEditRowPropertiesAction getEditPropertiesRowAction() {
	if (fEditRowPropertiesAction == null) {
	    fEditRowPropertiesAction = new ObjectEditRowPropertiesAction();
	}
	return fEditRowPropertiesAction;
    }

    private ObjectEditRowsPropertiesAction getEditPropertiesRowsAction() {
	if (fEditRowsPropertiesAction == null) {
	    fEditRowsPropertiesAction = new ObjectEditRowsPropertiesAction();
	}
	return fEditRowsPropertiesAction;
    }

    @Override
    public RepositoryFileEditAction<?> getEditRepositoryObjectAction() {
	if (fEditObjectAction == null) {
	    fEditObjectAction = new ObjectEditAction();
	}
	return fEditObjectAction;
    }
    
    /**
     * overrides table actions, to set allowed actions depending on the 
     * Selected Repository Object
     */
    @Override
  public void setTableActionsEnabled() {
        // The inherited actions are updated first; the three actions specific to this table are
        // then adjusted on top.
        super.setTableActionsEnabled();
        // Paste requires all of these: a directory that is neither the root nor the attic, a
        // test-result file currently in the clipboard, and the action's own canPerform.
        getAddFromClipboardAction().setEnabled(!isRootDirectorySelected()
          && !isAtticSelected() && TestResultsClipboard.existsTestResultFile()
          && getAddFromClipboardAction().canPerform());
        // Both properties actions are disabled while the attic is selected, whatever their
        // canPerform says.
        getEditPropertiesRowAction().setEnabled(!isAtticSelected()
          && getEditPropertiesRowAction().canPerform());
        getEditPropertiesRowsAction().setEnabled(!isAtticSelected()
          && getEditPropertiesRowsAction().canPerform());
    }

    /**
    *
    * @return the rename action for the table
    */
  @Override
  protected ObjectRenameAction getRenameSelectedRowAction() {
    // Rename action, created once like the other cached actions.
    if (fRenameAction == null) {
      fRenameAction = new RepositoryObjectRenameAction();
    }
    return fRenameAction;
  }
    
  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    if (fDeleteObjectAction == null) {
      fDeleteObjectAction = new ObjectDeleteAction();
    }
    return fDeleteObjectAction;
  }

  @Override
  public String getComponentName() {
    // Fixed identifier for this table component, distinct from the "RepositoryObjectRename" name
    // used by the rename dialog.
    return "StandardFileList";
  }
  
  /**
   * These caches are null until their getters run; code should go through the getters rather than
   * read the fields directly.
   */
  private RepositoryFileAddAction fAddObjectAction = null;
  
  private ObjectEditAction fEditObjectAction = null;

    private ObjectEditRowPropertiesAction fEditRowPropertiesAction = null;

    private ObjectEditRowsPropertiesAction fEditRowsPropertiesAction = null;

    private AddObjectFromClipboardAction fAddObjectFromClipboard = null;
  
    private RepositoryObjectRenameAction fRenameAction = null;

    /**
     * action to add a new TestResult entry in the repository
     */
    private class AddObjectFromClipboardAction extends RepositoryFileAddAction {

	/**
	 * The label comes from the language bundle and the icon is scaled to 16x16; the accelerator is
	 * cleared, so the menu item shows no keyboard shortcut.
	 */
	public AddObjectFromClipboardAction() {
	    super(BasePanel.getLangString("PasteFromClipboard"));
	    putValue(Action.SMALL_ICON,
		    ImageServer.getInstance().getScaledImageIcon(
			    "16x16/colored/context-menu_mini-paste_16.png", 16,
			    16));
	    putValue(Action.ACCELERATOR_KEY, null);
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
      // Returns without any message when the current node has no repository path or the user lacks
      // write rights.
      String parentRepositoryPath =
        getDefaultDirectoryNodeForNewObject().getRepositoryPath();
      if (StringUtil.isNotSet(parentRepositoryPath)) {
        return;
      }
      if (!hasWritableRights()) {
        return;
      }
	    // The clipboard is checked again because it can change after the enabled state was
	    // computed; if it holds no test-result file, the user gets an information message instead
	    // of a wizard.
	    if (TestResultsClipboard.existsTestResultFile()) {
		File fileToAdd = TestResultsClipboard.getTestResultFile();

        // The wizard is preloaded with the clipboard file and targets the current directory path.
        AddRepositoryFileWizard wizard =
            new AddRepositoryFileWizard(getCurrentDirectoryRepositoryPath(),
          fileToAdd);
        wizard.showWizard();
	    } else {
		IBISMessage.getInstance().showInformation(
			this.getLangString("TestResultsClipboard.loader.empty"));
	    }
	}

    /**
     * perform opens the wizard itself, so neither an add dialog nor a prefilled new object is
     * supplied to the base class.
     */
    @Override
    protected AbstractRepositoryObjectEditDialog getAddDialog() {
      return null;
    }

    @Override
    protected RepositoryObject getNewRepositoryObject() {
      return null;
    }

    /**
     * New objects go into the directory node currently shown in the table.
     */
    @Override
    public RepositoryTreeNode getDefaultDirectoryNodeForNewObject() {
      return getCurrentRepositoryTreeNode();
    }
    };
    
    /**
     * action to add a new file entry in the repository
     */
    private class ObjectAddAction extends RepositoryFileAddAction {

      public ObjectAddAction() {
        super(
          BasePanel.getLangString("Repository.AddFileEntry.ContextMenu")
        );
      }

      @Override
      public void perform(ActionEvent event) throws VelnonexException {
        // Uses the same guards as the paste action: no path or no write rights means a silent
        // return; otherwise an empty add wizard opens as a frame with a localized title.
        String parentRepositoryPath =
          getDefaultDirectoryNodeForNewObject().getRepositoryPath();
        if (StringUtil.isNotSet(parentRepositoryPath)) {
          return;
        }
        if (!hasWritableRights()) {
          return;
        }
        AddRepositoryFileWizard wizard =
          new AddRepositoryFileWizard(
            getCurrentDirectoryRepositoryPath()
          );
        wizard.showWizardAsFrame(
          getLangString("Repository.AddFileEntry.wizard.title"),
          true
        );
      }

    @Override
    protected AbstractRepositoryObjectEditDialog getAddDialog() {
      return null;
    }

    @Override
    public RepositoryObject getNewRepositoryObject() {
      return null;
    }

    @Override
    public RepositoryTreeNode getDefaultDirectoryNodeForNewObject() {
      return getCurrentRepositoryTreeNode();
    }
  }
    
    /**
     * Single-row properties action; the object, directory path and tree node are all taken from
     * the table's current state each time they are requested.
     */
    class ObjectEditRowPropertiesAction extends RepositoryFilePropertiesAction{

	@Override
	protected RepositoryObject getRepositoryObject() {
	    return getCurrentSelectedRepositoryObject();
	}

	@Override
	protected String getRepositoryPath() {
	    return getCurrentDirectoryRepositoryPath();
	}

    @Override
    public RepositoryTreeNode getSelectedRepositoryTreeNode() {
      return getCurrentRepositoryTreeNode();
    }

    @Override
    public AbstractRepositoryFilterTable getRepositoryFilterTable() {
      return StandardFileListTable.this;
    }

    };

    /**
     * edits properties of multiple rows at the same time.
     */
  class ObjectEditRowsPropertiesAction
      extends AbstractRepositoryFilesPropertiesAction {

    /**
     * The multi-row properties action gets its directory, the list of selected objects and the
     * write permission from the enclosing table.
     */
    @Override
    public String getDirectoryRepositoryPath() {
      return getCurrentDirectoryRepositoryPath();
    }

    @Override
    public List<RepositoryObject> getRepositoryObjects() {
      return getCurrentSelectedRepositoryObjects();
	}

	@Override
	public boolean hasWritePermission() {
      return hasWritableRights();
    }

    @Override
    public AbstractRepositoryFilterTable getRepositoryFilterTable() {
      return StandardFileListTable.this;
    }
  };
    
    /**
     * Editing is allowed only when the base canPerform passes and the object has an editable MIME
     * type or, failing that, an editable file extension.
     */
    class ObjectEditAction extends RepositoryFileEditAction<StandardRepositoryFileListRow> {
	
	@Override
      public boolean canPerform() {
        if (super.canPerform()) {
          return isEditableMimeType();
        }
        return false;
      }

    private boolean isEditableMimeType() {
      // A missing selection means the object is not editable; the MIME type is checked first and
      // the file extension is the fallback.
      RepositoryObject repositoryObject = getRepositoryObject();
	    if (repositoryObject == null) {
		return false;
	    }
      if (RepositoryUtils.hasEditableMimeType(repositoryObject)) {
        return true;
      }
      return RepositoryUtils.hasEditableFileExtension(repositoryObject);
	}

	@Override
	protected AbstractRepositoryObjectEditDialog getEditDialog() {
	    // This method always returns null: a RepositoryRule gets an information message, and any
	    // other object is handled by a wizard this method shows itself.
	    if (isBpmRule(getCurrentSelectedRepositoryObject())){
		IBISMessage.getInstance().showInformation(
			BasePanel.myIBISConfigurationSuite,
			this.getLangString("Repository.EditFileEntry.BusinessRuleNotEditableInThisView"));
		return null;
	    }
      // After the wizard updates the object, the filter table is notified of the change and
      // pending events are then fetched immediately through IBISEventWorkerThread.
      EditRepositoryFileWizard wizard =
          new EditRepositoryFileWizard(getRepositoryObject()) {
            @Override
            protected void afterRepositoryObjectUpdated(
                RepositoryObject repObj) {
		ObjectEditAction.this.getRepositoryFilterTable().repositoryObjectChanged(repObj);
		IBISEventWorkerThread.getInstance().getEventsImmediately();
	    }
	};
	
      wizard.showAsDialog();
      return null;
	}

    private boolean isBpmRule(RepositoryObject repObj) {
	return repObj instanceof RepositoryRule;
    }
    
    @Override
	public StandardRepositoryFileListRow getSelectedRowObject() {
	// Passes the table's selected row index straight to the model's getRow.
	return ((StandardFileListTableModel) StandardFileListTable.this.getModel())
		.getRow(StandardFileListTable.this.getSelectedRow());
    }
    
    @Override
	protected RepositoryObject getRepositoryObject() {
	return getCurrentSelectedRepositoryObject();
    }

    @Override
    public RepositoryTreeNode getSelectedRepositoryTreeNode() {
      return getCurrentRepositoryTreeNode();
    }

    @Override
    public AbstractRepositoryFilterTable getRepositoryFilterTable() {
      return StandardFileListTable.this;
    }
    };

   /**
    * 
    * rename Action for repository objects
    */
   class RepositoryObjectRenameAction
       extends AbstractRepositoryFilterTable.ObjectRenameAction {
     RepositoryObjectRenameAction() {
       super();
     }

    @Override
	public AbstractRenameDialog createRenameDialog() {
      // The dialog starts with the selected object's current name, so an object must be selected
      // when it is created; it has no description and takes its title from the language bundle.
      return new AbstractRenameDialog(
          StandardFileListTable.this,
          getCurrentSelectedRepositoryObject().getName()) {

        @Override
        protected String getDialogDescription() {
          // no description
          return null;
        }

        @Override
        protected String getDialogTitle() {
          return this
          .getLangString(
              "Repository.RenameFileEntry.Title"
          );
        }

        @Override
        public String getComponentName() {
          return "RepositoryObjectRename";
        }
      };
     }
   }
}
