/*
 * Shows the libraries stored on the server as rows of a LibraryTableModel and makes the server
 * calls behind the add, delete and download actions it owns. refresh clears the model and refills
 * it from the server lists of driver and plugin libraries. An upload sends the file to the server
 * and also copies it into an ext folder under the local install library directory. A delete sends
 * the name with a marker suffix, and reloading turns marked names into rows flagged deleted that
 * are drawn struck through. A restartNeeded flag, set by the add and delete actions, is read by
 * the dialog when OK is pressed.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DownloadRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class LibraryTable extends BaseTable {

    /**
     * velnonex logging facility
     */
    private static final IBISTracer LOGGER = IBISTracer.getTracer(LibraryTable.class);
    /**
     * Maximum col width
     */
    private static final int MAX_WIDTH = 200;
    /**
     * Preferred col width
     */
    private static final int PREFERRED_WIDTH = 140;
    /**
     * "Delete" action
     */
    private final DeleteLibraryAction deleteAction;
    /**
     * "Add" action
     */
    private final AddLibraryAction addAction;
    /**
     * "Download" action
     */
    private final DownloadLibraryAction downloadAction;
    /**
     * Resource type for downloading library file from server
     */
    private static final String DOWNLOAD_LIBRARY = "jar_library";
    /**
     * Declare a ComboBox to filter the library table
     */
    private final IBISJComboBox<LibraryFilters> filterLibraries;
    /**
     * Declare a indicator if IBIS-Configuration-Suite needs to be restarted
     */
    private boolean restartNeeded;
    /**
     * Delimeter to mark objects on server as deleted.
     */
    public static final String DELETE_DELIMETER = "@@@delete";

    /**
     * The combo is shared with the panel. The add and delete actions compare its selected text
     * with language strings to pick the filter to reload.
     */
    public IBISJComboBox<LibraryFilters> getFilterLibraries() {
        return filterLibraries;
    }

    public LibraryTable(IBISJComboBox<LibraryFilters> filterLibraries) {
        super(false, false);
        // The model is set before column 1 is read from the column model, so the model must
        // provide at least two columns. The width limits apply to that column only.
        setModel(new LibraryTableModel());
        TableColumn tableColumn = getColumnModel().getColumn(1);
        tableColumn.setMaxWidth(MAX_WIDTH);
        tableColumn.setPreferredWidth(PREFERRED_WIDTH);
        setComponentName("LibraryTable");
        // Each action keeps a reference to this table and reads the combo only when it runs, so
        // assigning filterLibraries after them is enough.
        deleteAction = new DeleteLibraryAction(IBISConfigurationSuite.getLangString("LibraryManagerTable.Action.Delete"), this);
        addAction = new AddLibraryAction(IBISConfigurationSuite.getLangString("LibraryManagerTable.Action.Add"), this);
        downloadAction = new DownloadLibraryAction(IBISConfigurationSuite.getLangString("LibraryManagerTable.Action.Download"), this);
        this.filterLibraries = filterLibraries;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // Always returns null, so this table has no edit action for its rows.
        EditRowAction<?> editAction = null;
        return editAction;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return addAction;
    }

    public DownloadRowsAction getDownloadRowAction() {
        return downloadAction;
    }

    @Override
    public void setTableActionsEnabled() {
        // The download action is passed along with the inherited actions so it goes through the
        // same enabling step as they do.
        setTableActionEnabled(getAppendRowAction());
        setTableActionEnabled(getCopyAction());
        setTableActionEnabled(getCutAction());
        setTableActionEnabled(getPasteAction());
        setTableActionEnabled(getEditSelectedRowAction());
        setTableActionEnabled(getMoveRowUpAction());
        setTableActionEnabled(getMoveRowDownAction());
        setTableActionEnabled(getSortRowAction());
        setTableActionEnabled(getDeleteSelectedRowsAction());
        setTableActionEnabled(getSearchRowsAction());
        setTableActionEnabled(getDownloadRowAction());
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return deleteAction;
    }

    @Override
    public LibraryTableModel getBaseTableModel() {
        // The constructor installs a LibraryTableModel, which is what lets this cast succeed.
        return (LibraryTableModel) super.getBaseTableModel();
    }

    /**
     * Refresh filter
     *
     * @param filter LibraryFilter to refresh
     *               (ALL shows all Libraries on Server; Drivers shows Driver;
     *               and Plugins shows Plugin Libraries)
     */
    public void refresh(LibraryFilters filter) {
        LibraryTableModel model = (LibraryTableModel) getModel();
        // Clearing first means each refresh replaces the rows rather than adding to them.
        model.deleteAllRows();
        switch (filter) {
            case PLUGINS :
                appendToTable(LibraryType.PLUGIN);
                break;
            case DRIVERS :
                appendToTable(LibraryType.DRIVER);
                break;
            // ALL, and any other value, loads drivers and then plugins. With two drivers and one
            // plugin on the server, rows 0 and 1 are drivers and row 2 is the plugin.
            default :
                appendToTable(LibraryType.DRIVER);
                appendToTable(LibraryType.PLUGIN);
                break;
        }
    }

    /**
     * Upload local File to Server.
     *
     * @param library File expected to upload to the server.
     */
    public boolean uploadLibrary(LibraryTableModel.LibraryRow library) {
        // The row's path must point to a readable local file. The copy is named after the row
        // name, so an existing local file of that name is overwritten.
        File originFile = new File(library.getPath());
        File extDir = new File(WorkSpace.getDirectoryInstallLib(), "ext");
        // If the folder still cannot be created, opening the output stream below throws an
        // IOException, which the catch handles.
        if (!extDir.exists()) {
            extDir.mkdirs();
        }
        File targetFile = new File(extDir, library.getName());
        try (FileOutputStream steamForWorkbench = new FileOutputStream(targetFile);
             FileInputStream streamForServer = new FileInputStream(originFile);) {
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("uploadLibrary: upload file = " + library.getPath());
            }
            // The server resource name comes from the row's library type, and the stored name is
            // the row's name.
            client.uploadFile(CurrentUser.getName(), library.getName(), library.getType().getIbisResourceName(),
                    streamForServer);
            // a second stream is needed for the local copy, the first one is consumed by the upload
            try (FileInputStream streamForCopy = new FileInputStream(originFile)) {
                // Copies the whole source file into the ext folder once the upload has returned.
                IBISPluginStreamUtils.readStream(streamForCopy, steamForWorkbench);
            }
            // True only after both the upload and the local copy finished. An VelnonexException or
            // IOException is shown and returns false, so the caller adds no row.
            IBISMessage.getInstance().showSuccess(BasePanel.getLangString("UploadDriverLibraryDone"));
            return true;
        } catch (VelnonexException | IOException e) {
            LOGGER.error("uploadLibrary()", e);
            IBISMessage.getInstance().showError(this, e);
            return false;
        }
    }

    /**
     * Mark library as deleted on the server
     *
     * @param library to delete
     * @return true by success
     */
    public boolean deleteLibrary(LibraryTableModel.LibraryRow library) {
        // The name sent to deleteObject carries DELETE_DELIMETER, so a library a.jar is sent as
        // a.jar@@@delete. appendToTable later recognises that marker.
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("deleteLibrary: delete library = " + library.getName());
            }
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            LibraryType type = library.getType();
            client.deleteObject(CurrentUser.getName(), library.getName() + DELETE_DELIMETER, type.getIbisResourceName());
            // A VelnonexException is logged and shown and yields false, so the caller leaves that
            // row's flag unset.
            return true;
        } catch (VelnonexException e) {
            LOGGER.error("deleteLibrary()", e);
            IBISMessage.getInstance().showError(this, e);
            return false;
        }
    }

    /**
     * Open a file-chooser to save a (library)-file
     * from the server to a location of user's choice
     *
     * @param library LibraryRow
     * @return true by success
     */
    public boolean downloadLibrary(LibraryTableModel.LibraryRow library) {
        // The save dialog proposes the library's name inside the chooser's current directory.
        IBISFileChooser fileChooser = new IBISFileChooser(IBISConfigurationSuite.getLangString("DownloadDriverLibrary"));
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory() + File.separator + library.getName()));
        // A cancelled dialog returns false without contacting the server.
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // The whole file is collected in memory and written to the chosen path only after the
            // download completes, so a failed download writes nothing to that path.
            try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream();) {
                I_IBISClientInterface client = IBISClient.getBlockingInstance();
                // The download always uses the fixed jar_library resource, whatever the row's
                // type.
                client.downloadFile(CurrentUser.getName(), library.getName(), DOWNLOAD_LIBRARY, bos);
                IBISFileHandler.writeBytesToFile(file.getPath(), bos.toByteArray());
                bos.flush();
                IBISMessage.getInstance().showSuccess(BasePanel.getLangString("DownloadDriverLibraryDone"));
            } catch (VelnonexException | IOException e) {
                // Any failure is logged and shown to the user.
                LOGGER.error("downloadLibrary()", e);
                IBISMessage.getInstance().showError(this, e);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Append library entries to table with given resource type.
     *
     * @param libraryType LibraryType
     * @return true by success
     */
    public boolean appendToTable(LibraryType libraryType) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("appendToTable: get libraries from type = " + libraryType.getIbisResourceName());
            }
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            // Each entry of the list is treated as a String library name. A non-String entry would
            // throw a ClassCastException, which the catch below does not handle.
            Vector<Object> objectList = client.getObjectList(CurrentUser.getName(), "library_manager",
                    libraryType.getIbisResourceName());
            for (Object o : objectList) {
                LibraryTableModel.LibraryRow row = null;
                // A name containing the marker becomes a flagged row named by the text before the
                // first @@@. For example, a.jar@@@delete gives a row a.jar with its deleted flag
                // true. The path onServer replaces a local path for every row read from the
                // server.
                if (((String) o).contains(DELETE_DELIMETER)) {
                    String[] deletedLibrary = ((String) o).split("@@@");
                    row = new LibraryTableModel.LibraryRow(deletedLibrary[0], "onServer", libraryType, true);
                } else {
                    row = new LibraryTableModel.LibraryRow((String) o, "onServer", libraryType, false);
                }
                LibraryTableModel model = (LibraryTableModel) getModel();
                model.appendRow(row);
            }
            // On an VelnonexException, the error is shown and rows appended before the failure stay
            // in the table.
            return true;
        } catch (VelnonexException e) {
            LOGGER.error("appendToTable()", e);
            IBISMessage.getInstance().showError(this, e);
            return false;
        }
    }

    /**
     * The dialog reads this on OK to decide whether to warn about a restart.
     */
    public boolean isRestartNeeded() {
        return restartNeeded;
    }

    /**
     * Package-private, so only classes in this package, such as the add and delete actions, set
     * it. Nothing shown here resets it to false.
     */
    void setRestartNeeded(boolean restartNeeded) {
        this.restartNeeded = restartNeeded;
    }

    @Override
    public void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
        // downloadAction is final and set in the constructor, so the separator and download item
        // are always added.
        if (getDownloadRowAction() != null) {
            popupMenu.addSeparator();
            popupMenu.addActionMenuItem(getDownloadRowAction());
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component comp = super.prepareRenderer(renderer, row, column);
        // The row index is used directly on the model to fetch the library row.
        LibraryTableModel.LibraryRow libraryRow = ((LibraryTableModel) getModel()).getRow(row);
        // For a row flagged deleted, every cell gets a 12-point plain Serif font with
        // strikethrough in place of the renderer's font. Rows that are not flagged keep the
        // renderer's font.
        if (libraryRow.isDeletedFlag()) {
            @SuppressWarnings("unchecked") final Map<TextAttribute, Boolean> attributes = (Map<TextAttribute, Boolean>) new Font("Serif",
                    Font.PLAIN, 12).getAttributes();
            attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            comp.setFont(new Font(attributes));
        }
        return comp;
    }
}
