/*
 * Carries a list of PropertiesTableRow objects through the AWT clipboard or drag and drop under a
 * single custom flavor. getTransferData returns the list passed to the constructor, not a copy,
 * and only for a flavor that isDataFlavorSupported accepts.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class PropertiesTableRowsTransferable implements Transferable, ClipboardOwner {

	public static final DataFlavor FLAVOR = new DataFlavor(ArrayList.class,
			"PropertiesTableRows");

	private ArrayList tableRows;

	public PropertiesTableRowsTransferable(ArrayList<PropertiesTableRow> value) {
		this.tableRows = value;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	/**
	 * Accepts the same flavor object, or any flavor whose human-presentable name is
	 * PropertiesTableRows.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return (flavor == FLAVOR)
				|| ((flavor != null) && flavor.getHumanPresentableName().equals(
						FLAVOR.getHumanPresentableName()));
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor)) {
			return (Object) this.tableRows;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * Does nothing when clipboard ownership is lost.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
