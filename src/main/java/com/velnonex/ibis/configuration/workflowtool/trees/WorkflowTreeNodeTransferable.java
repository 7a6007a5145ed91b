package com.velnonex.ibis.configuration.workflowtool.trees;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Carries one tree node for drag and drop. The flavor's human-presentable name is the workflow
 * type given to the constructor.
 */
public class WorkflowTreeNodeTransferable implements Transferable {

	protected DataFlavor workflowTreeNodeFlavor;
	protected DataFlavor supportedFlavors[];
	protected WorkflowTreeNode workflowTreeNode;

	public WorkflowTreeNodeTransferable(WorkflowTreeNode workflowTreeNode, String workflowType) {
		super();
		this.workflowTreeNode = workflowTreeNode;
		workflowTreeNodeFlavor = new DataFlavor(WorkflowTreeNode.class, workflowType);
		supportedFlavors = new DataFlavor[1];
		supportedFlavors[0] = workflowTreeNodeFlavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// returns an array of DataFlavor objects indicating the flavors the data can be provided in.
		// The array should be ordered according to preference for providing the data (from most richly
		// descriptive to least descriptive).
		return supportedFlavors;
	}

	/**
	 * Only the representation class is checked here. getTransferData additionally requires the
	 * flavor to equal this transferable's own flavor.
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		// returns whether or not the specified data flavor is supported for this object.
		return dataFlavor.getRepresentationClass().equals(WorkflowTreeNode.class);
	}

	@Override
	public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
		// returns an object which represents the data to be transferred.  The class of the object
		// returned is defined by the representation class of the flavor.
		if(dataFlavor.equals(workflowTreeNodeFlavor)){
			// The node itself is handed over, so the drop target works on the live tree node.
			return workflowTreeNode;
		}
		throw new UnsupportedFlavorException(dataFlavor);
	}
}
