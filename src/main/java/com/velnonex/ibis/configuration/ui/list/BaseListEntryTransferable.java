package com.velnonex.ibis.configuration.ui.list;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Transferable object for List
 *
 * @param <T>
 */
public class BaseListEntryTransferable<T> implements ClipboardOwner, Transferable {

	/**
	 * The payload handed out by getTransferData. It is Serializable, so serializing it also needs
	 * serializable entries and additional data.
	 */
	public static class TransferData<T> implements Serializable {

		private static final long serialVersionUID = 1L;
		private List<T> listEntries = null;
		 private Object additionalData = null;

		public TransferData(List<T> entries, Object additionalData) {
			listEntries = entries;
	        this.additionalData = additionalData;
		}

		public Object getAdditionalData() {
			return additionalData;
		}

		public List<T> getEntries() {
			return listEntries;
		}
	}

    private TransferData<T> transferData = null;
    private DataFlavor dataFlavor = null;

    /**
     * Constructor
     *
     * @param listModel the List Model
     * @param entryList the Entry List of the List Model
     */
    public BaseListEntryTransferable(AbstractBaseListModel<T> listModel, List<T> entryList, Object additionalData) {
    	transferData      = new TransferData<T>(entryList, additionalData);
        // The flavor is taken from the model at construction. It is the instance that the identity
        // check in isDataFlavorSupported compares against.
        dataFlavor = listModel.getDataFlavour();
    }

    /**
     * Return the correct Transfer Data for the given Flavor
     *
     * @param flavor the DataFlavor
     * @return the TransferData if the flavor is supported
     * @see Transferable#getTransferData(DataFlavor)
     */
    @Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Returns the TransferData wrapper, not the bare entry list.
        if(isDataFlavorSupported(flavor)) {
            return transferData;
        }else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * Returns the supported DataFlavour
     *
     * @see Transferable#getTransferDataFlavors()
     */
    @Override
	public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor []{dataFlavor};
    }

    /**
     * Checks if the flavor is supported
     *
     * @param flavor the flavor to check
     * @see Transferable#isDataFlavorSupported(DataFlavor)
     */
    @Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Matches either the same instance or any flavor with the same presentable name. Flavors
        // from other models with the same entry class therefore match.
        return dataFlavor == flavor || ((flavor != null) && flavor.getHumanPresentableName().equals(dataFlavor.getHumanPresentableName()));
    }

    /**
     * Losing clipboard ownership needs no cleanup.
     */
    @Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

}
