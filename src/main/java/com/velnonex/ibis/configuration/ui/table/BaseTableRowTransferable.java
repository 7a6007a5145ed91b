/*
 * Carries rows of a base table through drag and drop or the clipboard under a single data flavor.
 * The flavor comes either from a row class or from a table model, and either way the rows and
 * extra data are wrapped in a serializable TransferData that a receiver gets back when it asks for
 * a matching flavor.
 */
package com.velnonex.ibis.configuration.ui.table;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class BaseTableRowTransferable<T> implements ClipboardOwner, Transferable {
	
	private DataFlavor flavor;
	private TransferData<T> transferData;

	public BaseTableRowTransferable(Class<T> rowClass, List<T> rows, Object additionalData) {
		// Builds the same flavor as AbstractBaseTableModel for this row class, so data can be
		// offered without a model instance.
		this(AbstractBaseTableModel.getDataFlavorForRowClass(rowClass), rows, additionalData);
	}

	public BaseTableRowTransferable(BaseTableModel<T> tableModel, List<T> rows, Object additionalData) {
		this(tableModel.getDataFlavor(), rows, additionalData);
	}

	protected BaseTableRowTransferable(DataFlavor flavor, List<T> rows, Object additionalData) {
		transferData = new TransferData<>(rows, additionalData);
		this.flavor = flavor;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if(isDataFlavorSupported(flavor)) {
			// Every supported flavor returns the same TransferData object.
			return transferData;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {flavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Accepts the identical flavor object or any flavor with the same presentable name, which
		// lets flavors built separately for the same row class match.
		return this.flavor == flavor || (flavor != null && flavor.getHumanPresentableName().equals(this.flavor.getHumanPresentableName()));
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// nothing to do
	}

	/**
	 * class that deals as DTO for transfer
	 * 
	 * @param <T>
	 */
	public static class TransferData<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<T> rows;
		private Object additionalData;
		
		//must not be instantiated by user
		TransferData(List<T> rows, Object additionalData) {
			this.rows = rows;
			this.additionalData = additionalData;
		}
		
		public List<T> getRows() {
			return rows;
		}
		
		public Object getAdditionalData() {
			return additionalData;
		}
	}

}
