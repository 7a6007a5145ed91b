/*
 * Shows the repository objects of one folder in a Swing table and wires repository operations to
 * the rows the user selects. Delete, bulk version delete, deploy, download, export, tag and untag
 * are inner actions that read the table's live selection and the current folder node each time
 * they run. Subclasses supply the add, edit and rename actions. The folder node set through
 * setCurrentRepositoryTreeNode drives the rights checks, the attic and root checks, and the paste
 * target. Copy, paste and drag-and-drop carry the selected objects. Depending on folder and name
 * clashes, paste creates a renamed copy, a new version or a server-side move.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.actions.DeleteRepositoryEntryAction;
import com.velnonex.ibis.configuration.repository.actions.DeleteRepositoryEntryVersionsBulkAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryDeployAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryExportAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileDownloadAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileEditAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryUnTagObjectAction;
import com.velnonex.ibis.configuration.repository.actions.TagRepositoryFileWithHEADOrDateAction;
import com.velnonex.ibis.configuration.repository.content.DateTimeTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.UserNameTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.views.actions.ViewRowAction;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.RepositoryObjectCheckInDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.repository.tree.RootTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.JMultiLineToolTip;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableRowTransferable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Subclasses must supply the add, edit and rename actions. The model must be an
 * AbstractRepositoryFilterTableModel, because getTM and getRows cast the base model to that type.
 */
abstract public class AbstractRepositoryFilterTable extends BaseTable {

    private final static IBISTracer TRACER = IBISTracer.getTracer(AbstractRepositoryFilterTable.class);

    /**
     * Property name fired by repositoryObjectChanged, with the changed object as the new value and
     * null as the old value.
     */
    public static final String PROPERTY_CHANGE_REPOSITORYOBJECT = "repositoryobject_edit";

    /**
     * Delete action bound to this table. The objects to delete come from the selection at the
     * moment the action asks, not when the action was created. The cached instance therefore stays
     * valid across selection changes.
     */
    public class ObjectDeleteAction extends DeleteRepositoryEntryAction {
        @Override
        protected BaseTable getTable() {
            return AbstractRepositoryFilterTable.this;
        }

        @Override
        protected List<RepositoryObject> getRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        public RepositoryTreeNode getSelectedRepositoryTreeNode() {
            return AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode();
        }
    }

    /**
     * Deletes versions of all selected objects in bulk. This is the delete entry that
     * appendDeleteActionsToContextMenu puts in the context menu.
     */
    private class ObjectVersionsBulkDeleteAction extends DeleteRepositoryEntryVersionsBulkAction {
        @Override
        protected BaseTable getTable() {
            return AbstractRepositoryFilterTable.this;
        }

        @Override
        protected List<RepositoryObject> getRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        public RepositoryTreeNode getSelectedRepositoryTreeNode() {
            return AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode();
        }
    }

    /**
     * Deploys the selected objects. The base action gets the current folder as its only tree node.
     */
    private class ObjectDeployAction extends RepositoryDeployAction {

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
            // Wraps the single current folder in a one-element list. When no folder has been set,
            // the list holds one null entry instead of being empty.
            List<RepositoryTreeNode> nodeList = new ArrayList<RepositoryTreeNode>(1);
            nodeList.add(AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode());
            return nodeList;
        }
    }

    /**
     * Downloads the selected objects. Only the current folder is reported as the selected tree
     * node.
     */
    private class ObjectDownloadAction extends RepositoryFileDownloadAction {
        @Override
        protected List<RepositoryObject> getSelectedRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        protected RepositoryVersion getSelectedRepositoryVersion() {
            // A row in this table stands for an object, not a chosen version, so no version is
            // handed to the download.
            return null;
        }

        @Override
        protected List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
            List<RepositoryTreeNode> nodeList = new ArrayList<RepositoryTreeNode>(1);
            nodeList.add(AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode());
            return nodeList;
        }
    }

    /**
     * Exports the selected objects as a zip. The archive name depends on how many objects are
     * selected.
     */
    private class ObjectExportAction extends RepositoryExportAction {
        @Override
        protected String getExportFileName() {
            // Default base name is the list's toString, meaning the folder node wrapped in
            // brackets, followed by ".objects". This default is used for zero or several objects.
            String exportFileName = this.getSelectedRepositoryTreeNodes().toString() + ".objects";
            // One selected object named "invoice.xml" gives "invoice.xml.repository.zip". Several
            // objects give "[<folder>].objects.repository.zip".
            if (this.getSelectedRepositoryObjects().size() == 1) {
                exportFileName = this.getSelectedRepositoryObjects().get(0).getName();
            }
            return exportFileName + ".repository.zip";
        }

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
            List<RepositoryTreeNode> treeNodeList = new ArrayList<RepositoryTreeNode>(1);
            treeNodeList.add(AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode());
            return treeNodeList;
        }
    }

    /**
     * Rename flow shared by the concrete tables. A subclass supplies the dialog. The action checks
     * the proposed name against the other rows, sends the renamed object to the server, then fixes
     * the local path and repaints the row.
     */
    protected abstract class ObjectRenameAction extends AbstractToolsetAction {
        public ObjectRenameAction() {
            super(BasePanel.getLangString("Rename"));
            // F2 triggers the rename. The binding is registered in registerKeyBindings and removed
            // in deregisterKeyBindings.
            this.setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        }

        @Override
        public boolean canPerform() {
            // Renaming needs the base conditions plus exactly one selected row whose object is not
            // a read-only system file. Any multi-row selection disables it.
            if (super.canPerform()) {
                RepositoryObject currentRepositoryObject = AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObject();
                if (currentRepositoryObject != null && !RepositoryUtils.isReadonlySystemFile(currentRepositoryObject)) {
                    return AbstractRepositoryFilterTable.this.getSelectedRows().length == 1;
                }
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event) throws VelnonexException {
            // A subclass may return null from createRenameDialog to cancel the rename silently.
            AbstractRenameDialog dialog = createRenameDialog();
            if (dialog == null) {
                return;
            }

            I_RepositoryFilterTableRow tableRow = AbstractRepositoryFilterTable.this.getTM().getRow(
                    AbstractRepositoryFilterTable.this.getSelectedRow());
            // Passes every other row name to the dialog, so it can refuse a name already in use in
            // this folder.
            dialog.setExistingNames(getExistingFileNames(tableRow.getName()));

            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);

            // When canceled, the object is left untouched and no server call is made.
            if (dialog.isCanceled()) {
                return;
            }
            this.doRename(dialog.getNewName());
        }

        /**
         * Default path without a stream. Failures are logged and shown to the user here, so
         * perform does not propagate them.
         */
        private void doRename(String newName) {
            try {
                this.doRename(newName, AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObject());
            } catch (VelnonexException ex) {
                TRACER.error("doRename()", ex);
                IBISMessage.getInstance().showErrorStackTrace(AbstractRepositoryFilterTable.this,
                        BasePanel.getLangString("Repository.RenameFileEntry.Error"), ex);
            }
        }

        /**
         * Without an input stream, only the object update is sent and the content is not
         * re-uploaded.
         */
        protected void doRename(String newName, RepositoryObject repositoryObject) throws VelnonexException {
            this.doRename(newName, repositoryObject, null);
        }

        protected void doRename(String newName, RepositoryObject repositoryObject, InputStream inputStream)
                throws VelnonexException {
            String oldName = repositoryObject.getName();

            // Order matters. The new name is set before the upload so the server receives it. The
            // local path is changed only after the upload succeeds. If the upload throws, the old
            // name is restored, and the path update and the table refresh are skipped.
            this.updateRepositoryObjectName(newName, repositoryObject);
            try {
                if (inputStream == null) {
                    this.uploadRepositoryObject(repositoryObject);
                } else {
                    this.uploadRepositoryObject(repositoryObject, inputStream);
                }
            } catch (VelnonexException | RuntimeException ex) {
                repositoryObject.setName(oldName);
                throw ex;
            }
            this.updateRepositoryObjectPath(oldName, newName, repositoryObject);

            this.refreshTable();
        }

        private void updateRepositoryObjectPath(String oldName, String newName, RepositoryObject repositoryObject) {
            String oldPath = repositoryObject.getPath();
            // Replaces the name at its last occurrence in the path, and everything after it is
            // dropped. For example, "/proj/rules/report.xml" renamed from "report.xml" to
            // "summary.xml" becomes "/proj/rules/summary.xml". The old name is expected to be the
            // path's last segment.
            int idx = oldPath.lastIndexOf(oldName);
            String newPath = oldPath.substring(0, idx) + newName;
            repositoryObject.setPath(newPath);
        }

        abstract public AbstractRenameDialog createRenameDialog();

        private void updateRepositoryObjectName(String newName, RepositoryObject repositoryObject) {
            repositoryObject.setName(newName);
        }

        private void uploadRepositoryObject(RepositoryObject repositoryObject) throws VelnonexException {
            // A fresh client is built with the current user's name, client id and additional user
            // group on each call. No connection state is kept in the action.
            RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
                    CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
            client.updateObject(repositoryObject);
        }

        private void uploadRepositoryObject(RepositoryObject repositoryObject, java.io.InputStream inputStream)
                throws VelnonexException {
            RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
                    CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
            MultipartUploadThread thread = client.updateObject(repositoryObject, inputStream);
            // Shows a progress dialog tied to the upload thread. The window title is the localized
            // rename title followed by "...".
            MultipartUploadDialog threadDialog = new MultipartUploadDialog(BasePanel.myIBISConfigurationSuite, 1000L,
                    thread, getLangString("Rename"), getLangString("Repository.RenameFileEntry.Title") + "...");
            threadDialog.setSize(400, 180);
            threadDialog.setLocationRelativeToOwner();
            threadDialog.setVisible(true);

            // After the dialog has been shown, a failure recorded by the upload thread is rethrown
            // wrapped in VelnonexException. The caller in doRename catches it and restores the old
            // name.
            if (thread.exceptionOccured()) {
                throw new VelnonexException("Update repository object failed!", thread.getException());
            }
        }

        private void refreshTable() {
            // Notifies the model that the selected row changed, then clears and re-selects that
            // same index. The row stays highlighted, and selection listeners see the renamed
            // object.
            int rowIdx = AbstractRepositoryFilterTable.this.getSelectedRow();
            AbstractRepositoryFilterTable.this.getTM().fireTableRowsUpdated(rowIdx, rowIdx);
            AbstractRepositoryFilterTable.this.clearSelection();
            AbstractRepositoryFilterTable.this.setSelectedRow(rowIdx, true);
        }

        public List<String> getExistingFileNames(String selectedFileName) {
            List<I_RepositoryFilterTableRow> rows = AbstractRepositoryFilterTable.this.getTM().getRows();
            List<String> existingFileNames = new ArrayList<String>(rows.size() - 1);
            for (I_RepositoryFilterTableRow tableRow : rows) {
                String fileName = tableRow.getName();
                // Every row carrying the selected name is left out, so keeping the current name
                // never counts as a clash.
                if (!fileName.equals(selectedFileName)) {
                    existingFileNames.add(fileName);
                }
            }
            return existingFileNames;
        }
    }

    /**
     * Tags the selected objects. The current folder is reported as the only tree node.
     */
    private class ObjectTagAction extends TagRepositoryFileWithHEADOrDateAction {
        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
            List<RepositoryTreeNode> nodeList = new ArrayList<RepositoryTreeNode>(1);
            nodeList.add(AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode());
            return nodeList;
        }
    }

    /**
     * Removes tags from the selected objects in the current folder.
     */
    private class ObjectUnTagAction extends RepositoryUnTagObjectAction {
        @Override
        protected List<RepositoryObject> getSelectedRepositoryObjects() {
            return AbstractRepositoryFilterTable.this.getCurrentSelectedRepositoryObjects();
        }

        @Override
        protected RepositoryTreeNode getSelectedRepositoryTreeNode() {
            return AbstractRepositoryFilterTable.this.getCurrentRepositoryTreeNode();
        }
    }

    /**
     * The action fields below start null and are created once by their getters. Later calls reuse
     * the same instance, so enable states set in setTableActionsEnabled apply to the menu items
     * built from them.
     */
    private ObjectDeleteAction deleteObjectAction = null;

    private ObjectVersionsBulkDeleteAction deleteObjectVersionsBulkAction = null;

    private ObjectExportAction exportAction = null;

    private ObjectDownloadAction downloadFileAction = null;

    private ObjectTagAction taggingAction = null;

    private ObjectUnTagAction unTaggingAction = null;

    private ObjectDeployAction deployAction = null;

    /**
     * Folder whose contents the table shows. It stays null until setCurrentRepositoryTreeNode is
     * called, and the rights checks treat null as no write access.
     */
    private RepositoryTreeNode repositoryTreeNode = null;

    public AbstractRepositoryFilterTable(AbstractRepositoryFilterTableModel<?> tableModel) {
        super(false, true);
        // The model must be set first. setColumnIconMaximumWith and the renderer setup below look
        // up their columns through it.
        this.setModel(tableModel);
        // The repository transfer handler is required. The drop listener below casts
        // getTransferHandler to this type.
        this.setTransferHandler(new RepositoryFilterTableTransferHandler());
        this.setDragEnabled(true);
        this.setColumnIconMaximumWith();

        this.getColumnModel().getColumn(tableModel.getColumnIconIndex())
                .setCellRenderer(new DefaultTableCellRenderer() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                                   boolean hasFocus, int row, int column) {

                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        if (value instanceof String iconPath) {
                            if (StringUtil.isSet(iconPath)) {
                                setIcon(ImageServer.getInstance().getImageIcon(iconPath));
                                // getTableRowTooltipText returns an empty string by default, so no
                                // tooltip is set unless a subclass overrides it.
                                if (StringUtil.isSet(getTableRowTooltipText(row))) {
                                    setToolTipText(getTableRowTooltipText(row));
                                }
                            }
                        }
                        // The path string is never displayed. The text is cleared after the
                        // default renderer has filled it in.
                        setText("");
                        return this;
                    }
                });

        // The changed-on column is rendered as a date and time, and the changed-by column as a
        // user name.
        this.getColumnModel().getColumn(tableModel.getColumnChangedOnIndex())
                .setCellRenderer(new DateTimeTableCellRenderer());
        this.getColumnModel().getColumn(tableModel.getColumnChangedByIndex())
                .setCellRenderer(new UserNameTableCellRenderer());
        // Drops accept both copy and move. They are forwarded through
        // RepositoryFilterTableDropTargetListener to the transfer handler's importData.
        DropTarget dropTarget = new DropTarget(this, new RepositoryFilterTableDropTargetListener());
        dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
        // Allows dropping onto a row as well as between rows.
        this.setDropMode(DropMode.ON_OR_INSERT);
    }

    @Override
    public void doDoubleClickAction() {
        // The edit action wins when it can run. Otherwise the view action is tried.
        // getViewSelectedRowAction is null unless a subclass overrides it, so a double click may
        // do nothing.
        if (getEditSelectedRowAction() != null && getEditSelectedRowAction().canPerform()) {
            getEditSelectedRowAction().actionPerformed(null);
        } else if (getViewSelectedRowAction() != null && getViewSelectedRowAction().canPerform()) {
            getViewSelectedRowAction().actionPerformed(null);
        }
    }

    @Override
    public void registerKeyBindings() {
        super.registerKeyBindings();
        // Adds the F2 rename binding on top of the base table's bindings. The subclass's rename
        // action must not be null here.
        this.registerKeyBinding(this.getRenameSelectedRowAction());
    }

    @Override
    public void deregisterKeyBindings() {
        super.deregisterKeyBindings();
        this.deregisterKeyBinding(getRenameSelectedRowAction());
    }

    protected String getTableRowTooltipText(int selectedRow) {
        // Hook for the icon cell's tooltip. An empty result means no tooltip.
        return "";
    }

    @Override
    public JToolTip createToolTip() {
        return new JMultiLineToolTip();
    }

    abstract public RepositoryFileAddAction getAddRepositoryObjectAction();

    @Override
    public AppendRowsAction getAppendRowAction() {
        // Appending a row means adding a new repository object. The base table's append entry
        // points therefore run the subclass's add action.
        return this.getAddRepositoryObjectAction();
    }

    /**
     * Returns the cut action, which is not supported yet
     */
    @Override
    public CutRowsAction getCutAction() {
        return null;
    }

    @Override
    protected PasteRowsAction createNewPasteAction() {
        return new PasteRowsAction(this) {

            @Override
            public boolean canPerform() {
                // Paste is only offered when the folder grants write rights and the clipboard
                // holds usable content.
                return AbstractRepositoryFilterTable.this.hasWritableRights()
                        && AbstractRepositoryFilterTable.this.isClipboardContentAvailable();
            }

        };
    }

    /**
     * Returns null when no folder node has been set yet. The paste logic uses this value as its
     * target directory.
     */
    public String getCurrentDirectoryRepositoryPath() {
        if (this.getCurrentRepositoryTreeNode() == null) {
            return null;
        } else {
            return this.getCurrentRepositoryTreeNode().getRepositoryPath();
        }
    }

    @Override
    public RepositoryTreeNode getCurrentRepositoryTreeNode() {
        return this.repositoryTreeNode;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        // Created once on first request, like the other action getters below.
        if (this.deleteObjectAction == null) {
            this.deleteObjectAction = new ObjectDeleteAction();
        }
        return this.deleteObjectAction;
    }

    public DeleteRowsAction getDeleteSelectedRowsVersionsBulkAction() {
        if (this.deleteObjectVersionsBulkAction == null) {
            this.deleteObjectVersionsBulkAction = new ObjectVersionsBulkDeleteAction();
        }
        return this.deleteObjectVersionsBulkAction;
    }

    public ObjectDeployAction getDeploySelectedRowsAction() {
        if (this.deployAction == null) {
            this.deployAction = new ObjectDeployAction();
        }
        return this.deployAction;
    }

    public ObjectDownloadAction getDownloadSelectedRowsAction() {
        if (this.downloadFileAction == null) {
            this.downloadFileAction = new ObjectDownloadAction();
        }
        return this.downloadFileAction;
    }

    abstract public RepositoryFileEditAction getEditRepositoryObjectAction();

    @Override
    public EditRowAction getEditSelectedRowAction() {
        return this.getEditRepositoryObjectAction();
    }

    /**
     * No view action by default. Double click and the read-only context menu fall back to it only
     * when a subclass provides one.
     */
    public ViewRowAction getViewSelectedRowAction() {
        return null;
    }

    public ObjectExportAction getExportSelectedRowsAction() {
        if (this.exportAction == null) {
            this.exportAction = new ObjectExportAction();
        }
        return this.exportAction;
    }

    public Action getImportRepositoryObjectAction() {
        // Import is the same action object as append and add, but setTableActionsEnabled gives it
        // its own rule that also needs write rights.
        return this.getAppendRowAction();
    }

    abstract protected ObjectRenameAction getRenameSelectedRowAction();

    public List<RepositoryObject> getRows(int[] selectedRows) {
        int[] rowIdxs = this.getSelectedRows();
        // The result is an ArrayList. pasteTableRows only accepts copied data of that type.
        ArrayList<RepositoryObject> repObjList = new ArrayList<RepositoryObject>(rowIdxs.length);
        for (int row : rowIdxs) {
            repObjList.add(((AbstractRepositoryFilterTableModel<?>) this.getModel()).getRepositoryObject(row));
        }
        return repObjList;
    }

    public RepositoryObject getCurrentSelectedRepositoryObject() {
        // getSelectedRow gives the first selected row, or -1 when nothing is selected. With
        // several rows selected, only the first one's object is returned.
        int row = this.getSelectedRow();
        if (row == -1) {
            return null;
        }
        return this.getTM().getRepositoryObject(row);
    }

    public List<RepositoryObject> getCurrentSelectedRepositoryObjects() {
        // Objects come back in ascending row order, matching getSelectedRows. An empty selection
        // gives an empty list.
        int[] rowIdxs = this.getSelectedRows();
        List<RepositoryObject> repositoryObjectList = new ArrayList<RepositoryObject>(rowIdxs.length);
        for (int rowIdx : rowIdxs) {
            repositoryObjectList.add(this.getTM().getRepositoryObject(rowIdx));
        }
        return repositoryObjectList;
    }

    public ObjectTagAction getTaggingSelectRowAction() {
        if (this.taggingAction == null) {
            this.taggingAction = new ObjectTagAction();
        }
        return this.taggingAction;
    }

    @SuppressWarnings("unchecked")
    public AbstractRepositoryFilterTableModel<I_RepositoryFilterTableRow> getTM() {
        // Unchecked cast to the row interface the rename and lookup code relies on.
        return (AbstractRepositoryFilterTableModel<I_RepositoryFilterTableRow>) this.getBaseTableModel();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Tooltip for the row under the mouse. Returning null suppresses the tooltip off the rows
        // or for rows without an object.
        int rowIdx = this.rowAtPoint(e.getPoint());
        if (rowIdx == -1) {
            return null;
        }
        RepositoryObject repositoryObject = this.getTM().getRepositoryObject(rowIdx);
        if (repositoryObject == null) {
            return null;
        }
        return repositoryObject.getDescription();
    }

    public ObjectUnTagAction getUnTaggingSelectedRowAction() {
        if (this.unTaggingAction == null) {
            this.unTaggingAction = new ObjectUnTagAction();
        }
        return this.unTaggingAction;
    }

    public boolean hasWritableRights() {
        // No folder means no write rights. Every action gated on this stays disabled until a node
        // is set.
        return this.getCurrentRepositoryTreeNode() != null && this.getCurrentRepositoryTreeNode().hasWriteableRights();
    }

    public boolean isAtticSelected() {
        // True when the current folder is inside the attic. Nearly every editing action is
        // disabled there.
        return RepositoryTreeUtil.isInsideAtticDirectory(this.getCurrentRepositoryTreeNode());
    }

    public boolean isInCurrentFolder(RepositoryObject repositoyObject) {
        if (repositoyObject == null) {
            return false;
        } else {
            // The current folder's path is dereferenced here, so a folder node must already be
            // set. The result is true when the object's parent path is exactly that folder.
            return this.getCurrentDirectoryRepositoryPath().equals(repositoyObject.getParentPath());
        }
    }

    public boolean isGlobalDirectorySelected() {
        return RepositoryTreeUtil.isInsideGlobalDirectory(this.getCurrentRepositoryTreeNode());
    }

    public boolean isRepositoryFileSelected() {
        // True when every selected object is a RepositoryFile, and also true for an empty
        // selection.
        List<RepositoryObject> repObjList = this.getCurrentSelectedRepositoryObjects();
        for (RepositoryObject repositoryObject : repObjList) {
            if (!(repositoryObject instanceof RepositoryFile)) {
                return false;
            }
        }
        return true;
    }

    public boolean isRootDirectorySelected() {
        // The root node accepts no added or imported objects.
        return this.getCurrentRepositoryTreeNode() instanceof RootTreeNode;
    }

    @Override
    public void setTableActionsEnabled() {
        super.setTableActionsEnabled();

        // The attic check is computed once and shared by all the enable rules below.
        boolean isAttic = isAtticSelected();
        if (this.getCutAction() != null) {
            // getCutAction always returns null in this class, so this branch runs only if a
            // subclass supplies a cut action.
            this.getCutAction().setEnabled(!isAttic && this.hasWritableRights() && this.getCutAction().canPerform());
        }

        if (this.getCopyAction() != null) {
            this.getCopyAction().setEnabled(!isAttic && this.getCopyAction().canPerform());
        }

        if (this.getPasteAction() != null) {
            this.getPasteAction().setEnabled(!isAttic && this.getPasteAction().canPerform());
        }

        if (this.getAddRepositoryObjectAction() != null) {
            // Adding is blocked in the attic and at the root, but not by missing write rights.
            this.getAddRepositoryObjectAction().setEnabled(
                    !isAttic && !this.isRootDirectorySelected() && this.getAddRepositoryObjectAction().canPerform());

        }

        if (this.getEditSelectedRowAction() != null) {
            this.getEditSelectedRowAction().setEnabled(
                    !isAttic && this.hasWritableRights() && this.getEditSelectedRowAction().canPerform());
        }

        if (this.getViewSelectedRowAction() != null) {
            this.getViewSelectedRowAction().setEnabled(this.getViewSelectedRowAction().canPerform());
        }

        if (this.getRenameSelectedRowAction() != null) {
            this.getRenameSelectedRowAction().setEnabled(
                    !isAttic && this.hasWritableRights() && this.getRenameSelectedRowAction().canPerform());
        }

        if (this.getImportRepositoryObjectAction() != null) {
            // Import shares the add rules and additionally needs write rights.
            this.getImportRepositoryObjectAction().setEnabled(
                    !isAttic && !this.isRootDirectorySelected() && this.hasWritableRights());
        }

        // Download needs a selection made only of files. Export and deploy are enabled everywhere
        // outside the attic.
        this.getDownloadSelectedRowsAction().setEnabled(!isAttic && this.isRepositoryFileSelected());
        this.getExportSelectedRowsAction().setEnabled(!isAttic);
        this.getDeploySelectedRowsAction().setEnabled(!isAttic);

        // Tag and untag are only updated when versioning is licensed. Without a license their
        // enable state is left as it was.
        if (CurrentUser.hasVersioningLicensed()) {
            boolean ruleSelectedAndNoRights = false;
            if (this.isRepositoryFileSelected()) {
                // When the selection is all files, including an empty selection, the user also
                // needs the rules-management right to tag or untag.
                ruleSelectedAndNoRights = !CurrentUser.hasUseRight("bpm_rules_manage_in_toolset");
            }
            // Tags are also blocked in the global directory. On top of that, tag and untag each
            // need their own versioning right in the current folder.
            boolean enable = !isAttic && !ruleSelectedAndNoRights && !this.isGlobalDirectorySelected();
            this.getTaggingSelectRowAction().setEnabled(
                    enable && CurrentUser.hasVersioningUseRightInRepository("tag_create", this.getCurrentRepositoryTreeNode()));
            this.getUnTaggingSelectedRowAction().setEnabled(
                    enable && CurrentUser.hasVersioningUseRightInRepository("tag_delete", this.getCurrentRepositoryTreeNode()));
        }
    }

    protected void setColumnIconMaximumWith() {
        // Setting the minimum and maximum width to 16 pixels pins the icon column to exactly 16.
        this.getColumnModel().getColumn(this.getTM().getColumnIconIndex()).setMinWidth(16);
        this.getColumnModel().getColumn(this.getTM().getColumnIconIndex()).setMaxWidth(16);
    }

    public void setCurrentRepositoryTreeNode(RepositoryTreeNode repositoryTreeNode) {
        // Callers set this when the user changes folders. The next setTableActionsEnabled and
        // paste calls read it.
        this.repositoryTreeNode = repositoryTreeNode;
    }

    @Override
    protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
        // The view entry is only offered where editing is impossible, meaning in the attic or
        // without write rights. Rename is always listed, and its enable state decides whether it
        // can run.
        if (this.isAtticSelected() || !this.hasWritableRights()) {
            popupMenu.addActionMenuItem(this.getViewSelectedRowAction());
        }

        popupMenu.addActionMenuItem(this.getRenameSelectedRowAction());
    }

    @Override
    protected void appendDeleteActionsToContextMenu(ISPopupMenu popupMenu) {
        // Offers bulk version deletion, then the versioning entries, then import and export, in
        // this order.
        popupMenu.addActionMenuItem(this.getDeleteSelectedRowsVersionsBulkAction());

        appendVersionActionsToContextMenu(popupMenu);

        this.appendImportExportActionsToContextMenu(popupMenu);
    }

    protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
        // A separator splits import and export from the delete and versioning entries above.
        popupMenu.addSeparator();

        // import/export
        popupMenu.addActionMenuItem(this.getDownloadSelectedRowsAction());
        popupMenu.addActionMenuItem(this.getExportSelectedRowsAction());
        popupMenu.addActionMenuItem(this.getDeploySelectedRowsAction());
    }

    protected void appendVersionActionsToContextMenu(ISPopupMenu popupMenu) {
        // versioning stuff
        if (CurrentUser.hasVersioningLicensed()) {
            popupMenu.addSeparator();
            popupMenu.addActionMenuItem(this.getTaggingSelectRowAction());
            popupMenu.addActionMenuItem(this.getUnTaggingSelectedRowAction());
        }
    }

    @Override
    public Object getCopyActionAdditionalData(int[] selectedRows) {
        // Copy attaches the selected repository objects as an ArrayList. pasteTableRows reads them
        // back as the additional data.
        return this.getRows(selectedRows);
    }

    @Override
    public void pasteTableRows(BaseTableRowTransferable.TransferData<?> transferData) {
        Object additionalData = transferData.getAdditionalData();

        // Only an ArrayList payload is treated as repository objects. Any other payload is
        // ignored, and pasting from the clipboard always copies and never moves.
        if (additionalData instanceof ArrayList) {
            @SuppressWarnings("unchecked") ArrayList<RepositoryObject> repObjList = (ArrayList<RepositoryObject>) additionalData;
            this.pasteRepositoryObject(repObjList, false);
            //wait until generated events are processed
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        }
    }

    private RepositoryObject getPasteRepositoryObject(RepositoryObject repObj, String currentDirectoryRepositoryPath) {
        // Works on a copy whose path is set to the target directory, so the source object is not
        // changed.
        RepositoryObject existingRepObj = (RepositoryObject) repObj.copy();
        existingRepObj.setPath(currentDirectoryRepositoryPath);

        return existingRepObj;
    }

    public boolean pasteShouldOverwriteExistingFile(RepositoryObject repObjToPaste, RepositoryObject existingRepObj) {
        // No existing object means nothing to overwrite, so no question is asked.
        if (existingRepObj == null) {
            return true;
        }
        // Any answer other than no counts as consent to overwrite. The trailing 0 is passed as the
        // question's default.
        return JOptionPane.NO_OPTION != IBISMessage.getInstance().showQuestion(
                BasePanel.getLangString("AbstractRepositoryFilterTable.Question.OverwriteRepositoryObject",
                        new String[]{repObjToPaste.getName()}), JOptionPane.YES_NO_OPTION);
    }

    public boolean pasteShouldOverwriteExistingFiles(List<RepositoryObject> repositoryObjectsToPaste) {
        // An empty or null list means nothing would be overwritten, so the paste proceeds without
        // a question.
        if (repositoryObjectsToPaste == null || repositoryObjectsToPaste.isEmpty()) {
            return true;
        }
        return JOptionPane.NO_OPTION != IBISMessage.getInstance().showQuestion(
                BasePanel.getLangString("AbstractRepositoryFilterTable.Question.OverwriteRepositoryObjects"), JOptionPane.YES_NO_OPTION);
    }

    /**
     * Copy entry point. It delegates with move set to false.
     */
    public void pasteRepositoryObject(List<RepositoryObject> repositoryObjects) {
        this.pasteRepositoryObject(repositoryObjects, false);
    }

    /**
     * Move entry point, used for transfers that should remove the source afterwards.
     */
    public void moveRepositoryObject(List<RepositoryObject> repositoryObjects) {
        this.pasteRepositoryObject(repositoryObjects, true);
    }

    private void pasteRepositoryObject(List<RepositoryObject> repositoryObjects, boolean move) {
        // An empty or null list ends the paste before any dialog or server call.
        if (repositoryObjects == null || repositoryObjects.isEmpty()) {
            // no objects to paste
            return;
        }

        // The target is always the folder currently shown.
        String pasteRepositoryPath = this.getCurrentDirectoryRepositoryPath();

        // A copy whose sources all come from the target folder becomes a renamed duplicate. Any
        // other copy, and every move, goes through the overwrite and version flow. For example,
        // copying "a.xml" from /x into /x duplicates it, while copying it into /y may overwrite
        // /y/a.xml.
        if (!move) {
            if (this.shouldCreateCopy(repositoryObjects, pasteRepositoryPath)) {
                this.createCopy(repositoryObjects, pasteRepositoryPath);
            } else {
                this.createNewRepositoryObjectsVersion(repositoryObjects, move, pasteRepositoryPath);
            }
        } else {
            this.createNewRepositoryObjectsVersion(repositoryObjects, move, pasteRepositoryPath);
        }
        //wait until generated events are processed
        IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

    private boolean shouldCreateCopy(List<RepositoryObject> repositoryObjects, String pasteRepositoryPath) {
        // True only when every object's parent path equals the target. A single object from
        // another folder switches to the version flow.
        for (RepositoryObject repositoryObject : repositoryObjects) {
            if (!repositoryObject.getParentPath().equals(pasteRepositoryPath)) {
                return false;
            }
        }
        return true;
    }

    private void createCopy(List<RepositoryObject> repositoryObjects, String pasteRepositoryPath) {
        // One commit comment is asked for once and applied to all copies. Canceling the dialog
        // aborts the whole paste.
        String comment = this.askForCommitComment();
        if (comment == null) { // user has canceled the dialog
            return;
        }

        for (RepositoryObject repositoryObject : repositoryObjects) {
            this.pasteRepositoryObject(repositoryObject, comment, false, pasteRepositoryPath);
        }
        // Re-selects the source objects that are still present as rows. Objects not found in the
        // model are skipped.
        this.setSelectedRepositoryObjects(repositoryObjects);
    }

    private void createNewRepositoryObjectsVersion(List<RepositoryObject> repositoryObjects, boolean move,
                                                  String pasteRepositoryPath) {
        // Finds which of the pasted objects already exist under the target path. Those would be
        // overwritten.
        List<RepositoryObject> existingRepObjList = RepositoryUtils.getExistingRepositoryObjectsByPath(repositoryObjects,
                pasteRepositoryPath);

        if (!existingRepObjList.isEmpty()) {
            // A single clash gets a question naming that object. Several clashes get one generic
            // question covering all of them.
            if (existingRepObjList.size() == 1) {
                RepositoryObject repObj = existingRepObjList.get(0);
                // pasteShouldOverwriteExistingFile only checks whether its second argument is
                // null. The prepared copy is never null here, so the question is always asked for
                // a single clash.
                if (!this.pasteShouldOverwriteExistingFile(repObj, this.getPasteRepositoryObject(repObj, pasteRepositoryPath))) {
                    return;
                }
            } else if (!this.pasteShouldOverwriteExistingFiles(existingRepObjList)) {
                return;
            }
        }

        // A move creates no commit comment and shows no check-in dialog. It passes an empty string
        // instead.
        String comment = "";
        if (!move) {
            comment = this.askForCommitComment();
            if (comment == null) { // user has canceled the dialog
                return;
            }
        }

        // Objects are pasted one at a time. A failure is reported per object, and the remaining
        // objects are still processed.
        for (RepositoryObject repObj : repositoryObjects) {
            this.pasteRepositoryObject(repObj, comment, move, pasteRepositoryPath);
        }
        this.setSelectedRepositoryObjects(repositoryObjects);
    }

    private boolean pasteRepositoryObject(RepositoryObject repObj, String comment, boolean move, String pasteRepositoryPath) {
        InputStream is = null;

        try {
            is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repObj.getPath(), null);
            // Passes a copy because pasteRepositoryObjectInFolder renames and repaths its
            // argument. The caller's objects stay unchanged, which lets them be re-selected
            // afterwards.
            return this.pasteRepositoryObjectInFolder((RepositoryObject) repObj.copy(), pasteRepositoryPath, is, comment,
                    move);
        } catch (IOException e) {
            TRACER.error("pasteRepositoryObject()", e);
            IBISMessage.getInstance().showError(this,
                    BasePanel.getLangString("AbstractRepositoryFilterTable.Error.PasteRepositoryObject"), e.getMessage());
            return false;
        } finally {
            // The stream is closed on success, on an IOException and when the paste returns false.
            FileUtil.close(is);
        }
    }

    private String askForCommitComment() {
        // The check-in dialog collects the versioning comment for a copy or a new version.
        RepositoryObjectCheckInDialog checkInDialog = new RepositoryObjectCheckInDialog(this);
        checkInDialog.setLocationRelativeToOwner();
        checkInDialog.setVisible(true);

        // null means canceled. This is different from an empty comment, which lets the paste
        // continue.
        if (checkInDialog.isCanceled()) { // ignore dialog don't create the file
            return null;
        }

        return checkInDialog.getComment();
    }

    /**
     * Pastes a repository object in a repository folder
     *
     * @param repositoryObject    the repository object to paste
     * @param pasteRepositoryPath the repository path of the folder where the object should be pasted
     * @param is                  an input stream of the repository object
     * @param comment             a versioning comment if a new version is created
     * @param move                true if the object should be moved instead of copied
     * @return true if successful
     */
    protected boolean pasteRepositoryObjectInFolder(RepositoryObject repositoryObject, String pasteRepositoryPath,
                                                    InputStream is, String comment, boolean move) {
        try {
            // The source lies in the folder currently shown. A move there would be a no-op, and a
            // copy needs a free name.
            if (this.isInCurrentFolder(repositoryObject)) {
                if (move) {
                    return false; // a file can't be moved in the same folder
                }
                // Picks a name not yet used in the folder, such as "a_1.xml" when "a.xml" exists.
                String name = this.getPasteRepositoryObjectName(repositoryObject.getName());
                repositoryObject.setName(name);
                GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveNewRepositoryObject(repositoryObject,
                        pasteRepositoryPath, is, comment);
            } else if (RepositoryUtils.existsByPath(repositoryObject, pasteRepositoryPath)) {
                // Keeps the source path before the object is repointed. A move deletes the source
                // only after the new version has been saved.
                String deletionPath = repositoryObject.getPath();
                // For example, target "/proj/rules" with name "a.xml" gives "/proj/rules/a.xml".
                String path = pasteRepositoryPath + "/" + repositoryObject.getName();
                repositoryObject.setPath(path);
                GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveRepositoryObject(repositoryObject, is,
                        comment);

                if (move) {
                    // delete the old object
                    RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
                            CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
                    client.deleteObject(deletionPath);
                }
            } else {
                // No clash at the target. A move is done on the server without re-uploading, and a
                // copy is saved as a new object.
                if (move) {
                    RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
                            CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
                    client.moveObject(repositoryObject.getPath(), pasteRepositoryPath);
                } else {
                    GenericRepositoryAccess.getInstance(CurrentUser.getName()).saveNewRepositoryObject(repositoryObject,
                            pasteRepositoryPath, is, comment);
                }
            }
        } catch (VelnonexException e) {
            TRACER.error("pasteRepositoryObjectInFolder()", e);
            IBISMessage.getInstance().showError(this,
                    BasePanel.getLangString("AbstractRepositoryFilterTable.Error.PasteRepositoryObject"), e.getMessage());
            return false;
        }
        return true;
    }

    protected String getPasteRepositoryObjectName(String currentRepositoryObjectName) throws VelnonexException {
        // Name clashes are checked against the current folder, which is also where every paste in
        // this class lands.
        String currentDir = this.getCurrentDirectoryRepositoryPath();

        // check if object with name already exist
        RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
                CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
        String repositoryObjectName = currentRepositoryObjectName;

        // Only the last dot splits off the extension. "a.b.xml" keeps "a.b" as its base, and a
        // name without a dot gets no extension.
        int dotIdx = repositoryObjectName.lastIndexOf(".");
        String nameWithoutExtension = repositoryObjectName;
        String extensionWithDot = "";
        if (dotIdx != -1) {
            nameWithoutExtension = repositoryObjectName.substring(0, dotIdx);
            extensionWithDot = repositoryObjectName.substring(dotIdx, repositoryObjectName.length());
        }

        // Each attempt builds from the original base, not the previous try. With "report.xml" and
        // "report_1.xml" taken, the loop tries "report_1.xml" and then returns "report_2.xml".
        int counter = 1;
        while (repositoryClient.existsChild(currentDir, repositoryObjectName)) {
            repositoryObjectName = nameWithoutExtension + "_" + counter + extensionWithDot;
            counter++;
        }
        return repositoryObjectName;
    }

    public void repositoryObjectChanged(RepositoryObject repositoryObject) {
        // With null as the old value, the property change fires even when listeners have seen this
        // object before.
        this.firePropertyChange(PROPERTY_CHANGE_REPOSITORYOBJECT, null, repositoryObject);
    }

    public void setSelectedRepositoryObject(RepositoryObject lastSelectedRepositoryObject) {
        // An object that is not a row in the model leaves the selection unchanged.
        int rowIdx = this.getTM().getRowIndex(lastSelectedRepositoryObject);
        if (rowIdx != -1) {
            this.setSelectedRow(rowIdx, true);
        }
    }

    public void setSelectedRepositoryObjects(List<RepositoryObject> repositoryObjects) {
        // Collects the row index of every object that is present and skips the rest. The matching
        // rows are then selected together.
        List<Integer> indexesToSelect = new ArrayList<Integer>();
        for (RepositoryObject repositoryObject : repositoryObjects) {
            int idx = this.getTM().getRowIndex(repositoryObject);
            if (idx != -1) {
                indexesToSelect.add(Integer.valueOf(idx));
            }
        }
        this.setSelectedRows(indexesToSelect, true);

    }

    @Override
    public String getComponentName() {
        // Fixed identifier for this table kind, shared by every subclass.
        return "RepositoryFilter";
    }

    /**
     * Routes drops through the transfer handler, so dropped data follows the same import path as
     * other transfers.
     */
    private class RepositoryFilterTableDropTargetListener extends DropTargetAdapter {
        public RepositoryFilterTableDropTargetListener() {
            super();
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            ((RepositoryFilterTableTransferHandler) (AbstractRepositoryFilterTable.this.getTransferHandler())).importData(
                    AbstractRepositoryFilterTable.this, e);
        }
    }
}
