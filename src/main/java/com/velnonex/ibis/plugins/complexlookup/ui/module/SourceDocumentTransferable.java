/*
 * Wraps an XML tree node together with its namespace map so the pair can be handed over through
 * Swing data transfer inside the same JVM. The constructor bundles both into a
 * SourceDocumentTransferableObject. getTransferData returns that same holder only for the single
 * flavour built by getDataFlavour; any other flavour raises UnsupportedFlavorException. The
 * flavour is one static value shared by all instances and is created on first use from a JVM-local
 * object MIME type.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

public class SourceDocumentTransferable implements Transferable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SourceDocumentTransferable.class);

	/**
	 * Pairs the node with its namespace map, so whoever reads the transfer data gets both values
	 * from one object.
	 */
	public static class SourceDocumentTransferableObject {

		private XmlProcessingTreeNode fNode;
		private Map<String,String> fNameSpaceMap;

		public SourceDocumentTransferableObject(XmlProcessingTreeNode pNode, Map<String,String> pNamespaceMap) {

			fNode = pNode;
			fNameSpaceMap = pNamespaceMap;

		}

		public XmlProcessingTreeNode getNode() {
			return fNode;
		}
		
		public Map<String, String> getNameSpaceMap(){
			return fNameSpaceMap;
		}
	}

	/** Mime type for the data flavour */
	private static final String SOURCEDOCUMENT_FLAVOUR_MIMETYPE = 
		DataFlavor.javaJVMLocalObjectMimeType + ";class=" + SourceDocumentTransferable.class.getName();

	/** our only supported data flavour, a JVM local object reference; created lazily */
	private static DataFlavor SOURCEDOCUMENT_FLAVOUR = null;

	/** The node and its namespaces being transferred. */
	private SourceDocumentTransferableObject fTransferObject;

	/**
	 * Construct this object from the node
	 * 
	 * @param pSelectedNode
	 *                           The node to transfer.
	 * @param pNamespaces
	 *                           The namespaces of the node.
	 */
	public SourceDocumentTransferable(XmlProcessingTreeNode pSelectedNode, Map<String,String> pNamespaces) {

		this.fTransferObject = new SourceDocumentTransferableObject(pSelectedNode,pNamespaces);
	}

	public Object getTransferData(final DataFlavor f) throws UnsupportedFlavorException, IOException {

		if (this.isDataFlavorSupported(f))
			return this.fTransferObject;
		else
			throw new UnsupportedFlavorException(f);

	}

	public DataFlavor[] getTransferDataFlavors() {

		return new DataFlavor[] { SourceDocumentTransferable.getDataFlavour() };

	}

	public static DataFlavor getDataFlavour() {

		// If building the flavour throws ClassNotFoundException, the error is logged and the field
		// stays null, so null is returned and each later call tries again.
		if (SOURCEDOCUMENT_FLAVOUR == null) {

			try {

				SOURCEDOCUMENT_FLAVOUR = new DataFlavor(SOURCEDOCUMENT_FLAVOUR_MIMETYPE);

			} catch (ClassNotFoundException e) {

				Tracer.error("createDataFlavor()", e);

			}

		}

		return SOURCEDOCUMENT_FLAVOUR;

	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {

		// While no flavour could be built, every flavour counts as unsupported, so getTransferData
		// then always throws.
		DataFlavor f = getDataFlavour();

		if (null != f)
			return f.equals(flavor);

		else
			return false;

	}
}
