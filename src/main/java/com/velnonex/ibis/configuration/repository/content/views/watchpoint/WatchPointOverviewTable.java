/*
 * Lists watchpoint repository objects in a filterable table and supplies its row actions: edit,
 * rename and delete, each created on first request and then reused, while no add action is
 * offered. The inner actions read the selected row through the table's model, which must be a
 * WatchPointOverviewTableModel, and ask the table for the current repository object and tree node.
 */
package com.velnonex.ibis.configuration.repository.content.views.watchpoint;

import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileEditAction;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.dialogs.WatchPointEditDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 *
 *
 */
public class WatchPointOverviewTable extends AbstractRepositoryFilterTable {

  /**
   * Shared tracer, also used by the rename action to log failed renames.
   */
  public static final IBISTracer Tracer = IBISTracer.getTracer(WatchPointOverviewTable.class);
  /**
   * The three action fields start empty and are filled lazily by their getters, so one instance
   * per table serves every request.
   */
  private EditWatchPointAction fEditWatchPointAction = null;
  private RenameWatchPointAction fRenameAction = null;
  private ObjectDeleteAction fDeleteObjectAction;

  /**
   *
   * @param tableModel
   */
  public WatchPointOverviewTable(AbstractRepositoryFilterTableModel<?> tableModel) {
    super(tableModel);
  }

  @Override
  public RepositoryFileAddAction getAddRepositoryObjectAction() {
    // Returning null means this table supplies no action for adding watchpoints.
    return null;
  }

  @Override
  public RepositoryFileEditAction getEditRepositoryObjectAction() {
    if (fEditWatchPointAction == null) {
      fEditWatchPointAction = new EditWatchPointAction();
    }
    return fEditWatchPointAction;
  }

  /**
   * Edits the selected watchpoint; each call to getEditDialog builds a new WatchPointEditDialog
   * for the current selection.
   */
  private class EditWatchPointAction extends RepositoryFileEditAction<WatchPointOverviewTableRow> {

    @Override
    protected AbstractRepositoryObjectEditDialog getEditDialog() {
      return new WatchPointEditDialog(BasePanel.myIBISConfigurationSuite, getSelectedRowObject());
    }

    @Override
    public WatchPointOverviewTableRow getSelectedRowObject() {
      // The cast requires the table's model to be a WatchPointOverviewTableModel, otherwise it
      // throws a ClassCastException.
      return ((WatchPointOverviewTableModel) WatchPointOverviewTable.this.getModel()).getRow(WatchPointOverviewTable.this.getSelectedRow());
    }

    @Override
    protected RepositoryObject getRepositoryObject() {
      return WatchPointOverviewTable.this.getCurrentSelectedRepositoryObject();
    }

    @Override
    public RepositoryTreeNode getSelectedRepositoryTreeNode() {
      return WatchPointOverviewTable.this.getCurrentRepositoryTreeNode();
    }

    @Override
    public AbstractRepositoryFilterTable getRepositoryFilterTable() {
      return WatchPointOverviewTable.this;
    }
  }

  @Override
  protected ObjectRenameAction getRenameSelectedRowAction() {
    if (fRenameAction == null) {
      fRenameAction = new RenameWatchPointAction();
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

  /**
   * Renames a watchpoint, with the dialog prefilled with the current name without its .wpf
   * extension.
   */
  private class RenameWatchPointAction extends ObjectRenameAction {

    @Override
    public AbstractRenameDialog createRenameDialog() {
      return new AbstractRenameDialog(WatchPointOverviewTable.this, getSelectedWatchPoint().getName()) {

        @Override
        protected String getDialogTitle() {
          return getLangString("WatchPointOverviewTable.Dialog.Rename.Title");
        }

        @Override
        protected String getDialogDescription() {
          return getLangString("WatchPointOverviewTable.Dialog.Rename.Description");
        }

        @Override
        public String getComponentName() {
          return "RenameWatchPoint";
        }
      };
    }

    /**
     * The cast requires the base table model to be a WatchPointOverviewTableModel.
     */
    private WatchPointOverviewTableRow getSelectedWatchPoint() {
      return ((WatchPointOverviewTableModel) WatchPointOverviewTable.this.getBaseTableModel()).getRow(WatchPointOverviewTable.this.getSelectedRow());
    }

    @Override
    protected void doRename(String newName, RepositoryObject repositoryObject) throws VelnonexException {
      try {
        // The new name is passed through FileUtil.getCorrectFileName with the .wpf extension
        // before the inherited rename runs.
        String wpfName = FileUtil.getCorrectFileName(newName, ".wpf");
        super.doRename(wpfName, repositoryObject);
      } catch (VelnonexException e) {
        // A failed rename is logged and shown in an error dialog rather than thrown, so callers of
        // doRename do not see the exception.
        WatchPointOverviewTable.Tracer.error("doRename()", e);
        IBISMessage.getInstance().showErrorStackTrace(WatchPointOverviewTable.this, BasePanel.getLangString("WatchPointOverviewTable.Dialog.Rename.Error"), e);
      }
    }
  }

  @Override
  public String getComponentName() {
    return "WatchPointOverview";
  }
}
