/*
 * Handles drag and drop for the repository object table. Dragging selected rows produces a
 * RepositoryFilterTableTransferable that carries their repository objects and the current tree
 * node. canImport checks drops: it accepts the internal row flavor, a URI list or a Java file
 * list, but only while the table is enabled. importData then turns a URI list or file list into
 * files and opens AddRepositoryFilesWizard to add them to the table's current directory.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.AddRepositoryFilesWizard;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class RepositoryFilterTableTransferHandler
        extends TransferHandler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFilterTableTransferHandler.class);

    /**
     * Created in the constructor; it stays null when creation fails, after the error has been
     * logged.
     */
    private DataFlavor uriListFlavor;

    public RepositoryFilterTableTransferHandler() {
        super();

        try {
            uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            Tracer.error("Error while creating uri list flavor: ", e);
        }
    }

    /**
     * Darf ein Import erzeugt werden?
     */
    @Override
    public boolean canImport(TransferSupport info) {
        // The cast requires the component to be an AbstractRepositoryFilterTable; a disabled table
        // refuses all drops.
        AbstractRepositoryFilterTable table = (AbstractRepositoryFilterTable) info.getComponent();
        if (table.isEnabled()) {
            if (info.isDataFlavorSupported(RepositoryFilterTableTransferable.getDataFlavour())) {
                return true;
            } else if (info.isDataFlavorSupported(uriListFlavor) || info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a RepositoryFilterTableTransferable for the selected rows.
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        AbstractRepositoryFilterTable table = (AbstractRepositoryFilterTable) c;

        int[] rows = table.getSelectedRows();
        // With no selected rows, null is returned, which TransferHandler treats as nothing to
        // transfer, so no drag starts.
        if (rows.length == 0) {
            return null;
        }
        return new RepositoryFilterTableTransferable(table.getTM().getRows(rows), table.getCurrentRepositoryTreeNode());
    }

    /**
     * Imports files dropped onto the table into the current repository directory.
     */
    public void importData(AbstractRepositoryFilterTable table, DropTargetDropEvent event) {
        // This public method takes the drop event directly, so it repeats the canImport check on a
        // TransferSupport that wraps the event's transferable.
        if (!canImport(new TransferSupport(table, event.getTransferable()))) {
            return;
        }

        try {
            // get the transferable
            final Transferable transferable = event.getTransferable();

            // A URI list is preferred when a Java file list is also offered. A drop that only
            // carries the internal row flavor passes canImport but matches neither branch, so
            // nothing is accepted or imported here.
            if (transferable.isDataFlavorSupported(uriListFlavor)) {
                event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                String fileList = (String) transferable.getTransferData(uriListFlavor);

                // Lines are split on CRLF when present, else on LF; for example
                // "file:/a/x.txt\r\nfile:/b/y.txt" gives two entries.
                if (fileList.contains("\r\n")) {
                    importData(fileList.split("\r\n"), table.getCurrentDirectoryRepositoryPath());
                } else {
                    importData(fileList.split("\n"), table.getCurrentDirectoryRepositoryPath());
                }
            } else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

                importData(files, table.getCurrentDirectoryRepositoryPath());
            }
        } catch (final IOException e) {
            // Read failures, unsupported flavors, malformed URIs and non-file URIs only produce
            // warnings, and no wizard opens.
            Tracer.warn("importData()", e);
        } catch (final UnsupportedFlavorException e) {
            Tracer.warn("importData()", e);
        } catch (URISyntaxException e) {
            Tracer.warn("importData()", e);
        } catch (IllegalArgumentException e) {
            Tracer.warn("importData()", e);
        }
    }

    private void importData(List<File> files,
                            String repositoryPath) {
        // A null or empty file list opens no wizard.
        if (files == null || files.isEmpty()) {
            return;
        }

        AddRepositoryFilesWizard wizard = new AddRepositoryFilesWizard(files, repositoryPath);
        wizard.showWizard();
    }

    private void importData(String[] files,
                            String repositoryPath) throws URISyntaxException {
        List<File> fileList = new Vector<File>(files.length);
        for (String file : files) {
            // Each line must be an absolute file URI, otherwise new File(URI) throws
            // IllegalArgumentException; a blank line fails the same way. Either failure ends the
            // whole import in the caller's catch.
            fileList.add(new File(new URI(file)));
        }
        importData(fileList, repositoryPath);
    }

    /**
     * Returns the default source actions.
     */
    @Override
    public int getSourceActions(JComponent c) {
        // Only the table can export, with copy or move allowed; any other component gets NONE.
        if (c instanceof AbstractRepositoryFilterTable) {
            return TransferHandler.COPY_OR_MOVE;
        }
        return TransferHandler.NONE;
    }
}
