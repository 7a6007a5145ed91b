/*
 * Carries the repository objects of dragged table rows, together with the tree node they came
 * from, under a single JVM-local flavor. The flavor is created lazily and shared by all instances.
 * getTransferData and isDataFlavorSupported accept only that flavor, and getTransferData hands out
 * the RepositoryTableData built in the constructor.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RepositoryFilterTableTransferable
        implements Transferable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFilterTableTransferable.class);
    /**
     * A JVM-local object MIME type, so the data is offered only to drop targets inside the same
     * Java process.
     */
    private static final String REPOSITORYOBJECT_FLAVOUR_MIMETYPE = DataFlavor.javaJVMLocalObjectMimeType + ";class=" + RepositoryObject.class.getName();
    /**
     * Set lazily by getDataFlavour; it stays null while creation fails, so each later call tries
     * again.
     */
    private static DataFlavor REPOSITORYOBJECT_FLAVOUR = null;

    private final RepositoryTableData fTransferData;

    public RepositoryFilterTableTransferable(List<I_RepositoryFilterTableRow> tableRows,
                                             RepositoryTreeNode repositoryNode) {
        fTransferData = new RepositoryTableData(tableRows, repositoryNode);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Any other flavor is rejected with UnsupportedFlavorException, as the Transferable
        // contract requires.
        if (isDataFlavorSupported(flavor)) {
            return fTransferData;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {getDataFlavour()};
    }

    public static DataFlavor getDataFlavour() {
        if (REPOSITORYOBJECT_FLAVOUR == null) {
            try {
                REPOSITORYOBJECT_FLAVOUR = new DataFlavor(REPOSITORYOBJECT_FLAVOUR_MIMETYPE);
            } catch (ClassNotFoundException e) {
                Tracer.error("createDataFlavor()", e);
            }
        }


        return REPOSITORYOBJECT_FLAVOUR;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // If the flavor could not be created, no flavor is supported.
        final DataFlavor dataFlavor = getDataFlavour();
        if (dataFlavor != null) {
            return dataFlavor.equals(flavor);
        }
        return false;
    }

    /**
     * Datenklasse für Angaben, die an dieser Stelle übergeben werden sollen.
     */
    public static class RepositoryTableData {

        private final List<RepositoryObject> fRepositoryObjects = new ArrayList<RepositoryObject>();
        private final RepositoryTreeNode fRepositoryNode;

        /**
         * Konstruktor.
         *
         * @param tableRows
         * @param repositoryNode
         */
        public RepositoryTableData(List<I_RepositoryFilterTableRow> tableRows,
                                   RepositoryTreeNode repositoryNode) {
            // The row objects are collected into this holder at construction, in row order. A
            // later change of a row's object, as on a rename, leaves this list unchanged, and null
            // objects are kept as entries.
            this.fRepositoryObjects.clear();
            for (I_RepositoryFilterTableRow tableRow : tableRows) {
                RepositoryObject repositoryObject = tableRow.getRepositoryObject();
                this.fRepositoryObjects.add(repositoryObject);
            }

            this.fRepositoryNode = repositoryNode;
        }

        public RepositoryTreeNode getRepositoryTreeNode() {
            return fRepositoryNode;
        }

        public List<RepositoryObject> getRepositoryObjectList() {
            // Returns the internal list itself, so changes made by the caller affect this holder.
            return fRepositoryObjects;
        }
    }
}
