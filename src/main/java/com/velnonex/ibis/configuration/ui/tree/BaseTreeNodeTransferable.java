package com.velnonex.ibis.configuration.ui.tree;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * This class implements getTransferData for tree nodes
 *
 * @param <T> custom node type
 *
 */
public class BaseTreeNodeTransferable<T> implements ClipboardOwner, Transferable {

    /**
     *
     * Holds a list of tree nodes and some additional data
     *
     */
    public static class TransferData<T> implements Serializable {
        /**
         * Serialization succeeds only if the node list and the additional data are serializable as
         * well.
         */
        private static final long serialVersionUID = 1L;
        private List<T> fNodes = null;
        private Object fAdditionalData = null;

        /**
         * Creates a new transfer
         *
         * @param nodes List List with tree nodes to transfer
         * @param additionalData possible additional data (or null)
         */
        public TransferData(List<T> nodes, Object additionalData) {
            // The list is stored by reference, so later changes to the caller's list appear in the
            // transfer.
            fNodes = nodes;
            fAdditionalData = additionalData;
        }

        /**
         * @return possible additional data or null
         */
        public Object getAdditionalData() {
            return fAdditionalData;
        }

        /**
         * @return List needed to transfer the data
         */
        public List<T> getNodes() {
            return fNodes;
        }
    }

    private TransferData<T> fTransferData;
    private DataFlavor fFlavor;

    /**
     * @param treeModel the treeModel
     * @param nodes the tree nodes needed to transfer
     * @param additionalData possible additional data (or null)
     */
    public BaseTreeNodeTransferable(AbstractBaseTreeModel<?> treeModel, List<T> nodes, Object additionalData) {
        this.fTransferData = new TransferData<>(nodes, additionalData);
        // May be null if the model could not build its flavor.
        this.fFlavor = treeModel.getDataFlavour();
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (this.isDataFlavorSupported(flavor)) {
            // Receivers get the TransferData wrapper, not the node list, and must call getNodes on
            // it.
            return this.fTransferData;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] result = new DataFlavor[1];
        // The only offered flavor is the model's, which may be null.
        result[0] = this.fFlavor;
        return result;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Identity is checked first. A different DataFlavor instance is also accepted when its
        // human-presentable name matches ours.
        return flavor == this.fFlavor || flavor != null && flavor.getHumanPresentableName().equals(this.fFlavor.getHumanPresentableName());
    }

    /**
     * Nothing to release. The transferred nodes stay as they are when the clipboard is taken over.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // we are not interested in removing ownership if we loose it
        // (the default behaivour is exactly to do nothing)
    }

}
