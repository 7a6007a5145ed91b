package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.content.views.RepositoryFilterTableTransferable;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.AddRepositoryFilesWizard;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Swing transfer handler for the repository tree. It drags the selected tree nodes out, and
 * accepts tree nodes, repository objects from the filter table, and file or URI lists dropped from
 * outside.
 */
public class RepositoryTreeTransferHandler extends TransferHandler{

	private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryTreeTransferHandler.class);
	private RepositoryPanel fRepositoryPanel;

	private DataFlavor uriListFlavor;

	public RepositoryTreeTransferHandler(RepositoryPanel repositoryPanel) {
		fRepositoryPanel = repositoryPanel;

		try {
			// java.lang.String can always be loaded, so this flavor is expected to be created; if
			// the catch ever ran, the field would stay null.
			uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			Tracer.error("Error while creating uri list flavor: ", e);
		}
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// The target is the tree's selected node, not the drop point. The DropTargetDropEvent
		// overload imports at the node under the pointer and checks that node again.
		Component comp = support.getComponent();
		if (comp instanceof RepositoryTree) {
			RepositoryTreeNode targetNode = ((RepositoryTree) comp).getSelectedNode();
			if (!canImportToTargetNode(targetNode))
				return false;

			Transferable transferable = support.getTransferable();
			// Refuses a drop back onto the node the data came from.
			if (isSourcePath(transferable, targetNode))
				return false;

			DataFlavor[] transferFlavors = support.getDataFlavors();

			// Repository objects are checked before tree nodes, so a transferable that offers both
			// flavors is treated as repository objects.
			boolean isRepositoryObjectTransfer = isDataFlavorSupported(transferFlavors, RepositoryFilterTableTransferable.getDataFlavour());
			if (isRepositoryObjectTransfer)
				return canImportFromRepositoryObjects(transferable);

			boolean isRepositoryTreeNodeTransfer = isDataFlavorSupported(transferFlavors, RepositoryTreeTransferable.getDataFlavour());
			if (isRepositoryTreeNodeTransfer)
				return canImportFromRepositoryTreeNode(transferable);

			// File drops are always accepted here. Only the DropTargetDropEvent overload of
			// importData actually imports them.
			if (transferable.isDataFlavorSupported(uriListFlavor) || transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				return true;  
		}

		return false;
	}

	/**
	 * checks if all selected trees can be imported into the target directory
	 * @param  transferable address of data traveling between programs or applications under Drag&Drop context
	 * @return <code>true</code> if all elements could be import to the target directory,
	 *         otherwise <code>false</code>
	 */
	private boolean canImportFromRepositoryTreeNode(Transferable transferable) {
		try {
			@SuppressWarnings("unchecked")
			List<RepositoryTreeNode> transferData = (List<RepositoryTreeNode>) (transferable.getTransferData(RepositoryTreeTransferable.getDataFlavour()));
			for (RepositoryTreeNode repositoryTreeNode: transferData) {
				// A single attic, root, group or user node anywhere in the selection refuses the
				// whole drag.
				if(RepositoryTreeUtil.isAtticDirectory(repositoryTreeNode)) {
					return false;
				}else if(RepositoryTreeUtil.isRootNode(repositoryTreeNode)) {
					return false;
				}else if(RepositoryTreeUtil.isGroupNode(repositoryTreeNode)) {
					return false;
				}else if(RepositoryTreeUtil.isUserNode(repositoryTreeNode)) {
					return false;
				}
			}
		}catch (UnsupportedFlavorException | IOException e) {
			// Unreadable transfer data counts as not importable, so no error reaches the user
			// while dragging.
			return false;
		}
		return true;
	}

	/**
	 * check if it's possible to import the given repository objects to a target node
	 * @param transferable address of data traveling between programs or applications under Drag&Drop context
	 * @return <code>true</code> if all elements could be import to the target directory,
	 *         otherwise <code>false</code>
	 */
	private boolean canImportFromRepositoryObjects(Transferable transferable) {
		try {
			RepositoryFilterTableTransferable.RepositoryTableData transferData = (RepositoryFilterTableTransferable.RepositoryTableData)(transferable.getTransferData(RepositoryFilterTableTransferable.getDataFlavour()));
			RepositoryTreeNode sourceNode = transferData.getRepositoryTreeNode();
			// canImportFromSourceNode always returns true, so this succeeds whenever the table
			// data can be read.
			if(canImportFromSourceNode(sourceNode))
				return true;
		}catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * check if given repository elements could be imported
	 * 
	 * at the moment all elements could be imported
	 * 
	 * @param sourceNode tree node to be imported into the target folder
	 * @return <code>true</code> if all elements could be imported,
	 *         otherwise <code>false</code>
	 */
	private boolean canImportFromSourceNode(RepositoryTreeNode sourceNode) {
		return true;
	}

	/**
	 * check if the selected target location is not inside the attic directory
	 * 
	 * @param targetNode tree node into which the selected elements should be moved
	 * @return <code>true</code> if the copy operation is allowed in the target directory,
	 *         otherwise <code>false</code>
	 */
	private boolean canImportToTargetNode(RepositoryTreeNode targetNode) {
		// The source check tests for the attic itself, but this test refuses any target inside the
		// attic.
		if(RepositoryTreeUtil.isInsideAtticDirectory(targetNode)) return false;
		if(RepositoryTreeUtil.isRootNode(targetNode)) return false;
		return true;
	}

	/**
	 * Checks if the source location equals the target location
	 * 
	 * @param transferable transferable address of data traveling between programs under Drag&Drop context 
	 * @param targetNode tree node into which the selected elements should be moved
	 * @return <code>true</code> if the source is equals to the target folder,
	 *         otherwise <code>false</code>
	 */
	@SuppressWarnings("unchecked")
	private boolean isSourcePath(Transferable transferable, RepositoryTreeNode targetNode) {
		try {
			RepositoryTreeNode sourceNode = null;
			if(transferable.isDataFlavorSupported(RepositoryTreeTransferable.getDataFlavour())) {
				List<RepositoryTreeNode> nodesToTransfer = (List<RepositoryTreeNode>)(transferable.getTransferData(RepositoryTreeTransferable.getDataFlavour()));
				// An empty transfer counts as not the source path; the flavor checks in canImport
				// decide instead.
				if(nodesToTransfer.isEmpty()) return false;
				// Only the first dragged node is compared with the target.
				sourceNode = nodesToTransfer.get(0);
			}else if(transferable.isDataFlavorSupported(RepositoryFilterTableTransferable.getDataFlavour())) {
				RepositoryFilterTableTransferable.RepositoryTableData transferData = (RepositoryFilterTableTransferable.RepositoryTableData)(transferable.getTransferData(RepositoryFilterTableTransferable.getDataFlavour()));
				List<RepositoryObject> repObjsToTransfer = transferData.getRepositoryObjectList();
				if(repObjsToTransfer.isEmpty()) return false;
				sourceNode = transferData.getRepositoryTreeNode();
			}else return false;

			return sourceNode.equals(targetNode);
		}catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}


	/**
	* check if the given flavor is supported
	* 
	* @param transferFlavors DataFlavor[] all data flavors
	* @param dataFlavour DataFlavor flavor we want to check
	* @return <code>true</code> if the flavor is supported
	*
	**/
	private boolean isDataFlavorSupported(DataFlavor[] transferFlavors, DataFlavor dataFlavour) {
		// contains relies on DataFlavor.equals, which compares the MIME type and the
		// representation class.
		List< DataFlavor > flavorList = Arrays.asList( transferFlavors );
		return flavorList.contains( dataFlavour );
	}

	@Override
	protected Transferable createTransferable(JComponent comp) {
		RepositoryTree tree = (RepositoryTree) comp;
		List<RepositoryTreeNode> nodes = tree.getSelectedNodes();
		// Returning null means no transfer starts when nothing is selected.
		if (nodes.isEmpty())
			return null;

		return new RepositoryTreeTransferable(nodes);
	}

	@Override
	public int getSourceActions(JComponent comp) {
		if (comp instanceof RepositoryTree)
			return TransferHandler.MOVE | TransferHandler.COPY;
		else
			return TransferHandler.NONE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;

		try {
			Transferable transferable = support.getTransferable();
			// This dispatches on the transferable's class, not its flavors. File and URI drops
			// pass canImport but return false here.
			if (transferable instanceof RepositoryTreeTransferable) {

				List<RepositoryTreeNode> nodesToImport = (List<RepositoryTreeNode>) transferable.getTransferData(RepositoryTreeTransferable.getDataFlavour());
				importRepositoryNodes(nodesToImport, support);
				return true;
			}else if (transferable instanceof RepositoryFilterTableTransferable) {

				RepositoryFilterTableTransferable.RepositoryTableData transferData = (RepositoryFilterTableTransferable.RepositoryTableData)(transferable.getTransferData(RepositoryFilterTableTransferable.getDataFlavour()));
				List<RepositoryObject> repositoryObjectsToImport = transferData.getRepositoryObjectList();
				importRepositoryObjects(repositoryObjectsToImport, support);
				return true;

			}else {
				return false;
			}

		} catch (IOException e) {
			Tracer.warn("importData()", e);
		} catch (UnsupportedFlavorException e) {
			Tracer.warn("importData()", e);
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public void importData(RepositoryTree tree, DropTargetDropEvent dropEvent){
		// A TransferSupport is built so the same canImport rules apply to AWT drop events.
		if (!canImport(new TransferSupport(tree, dropEvent.getTransferable())))
			return;

		try { 
			Transferable transferable = dropEvent.getTransferable();
			// getClosestPathForLocation picks the nearest row even when the pointer is below the
			// last row. It gives null only when the tree shows no rows.
			RepositoryTreeNode targetNode = getTargetTreeNode(dropEvent, tree);
			if (targetNode != null && !canImportToTargetNode(targetNode)) {
				dropEvent.rejectDrop();
				return;
			}

			if (transferable.isDataFlavorSupported(RepositoryTreeTransferable.getDataFlavour())) { 
				// acceptDrop must come before getTransferData on a DropTargetDropEvent, so every
				// branch accepts first.
				dropEvent.acceptDrop(TransferHandler.COPY_OR_MOVE);
				List<RepositoryTreeNode> treeNodesToImport = (List<RepositoryTreeNode>) transferable.getTransferData(RepositoryTreeTransferable.getDataFlavour());
				importRepositoryNodes(treeNodesToImport, targetNode, tree);
				TreeUIUtil.selectAndScrollTo(tree, targetNode);
				refreshRepositoryTree(tree);
			} else if (transferable.isDataFlavorSupported(RepositoryFilterTableTransferable.getDataFlavour())) {
				dropEvent.acceptDrop(TransferHandler.COPY_OR_MOVE);

				RepositoryFilterTableTransferable.RepositoryTableData transferData = (RepositoryFilterTableTransferable.RepositoryTableData)(transferable.getTransferData(RepositoryFilterTableTransferable.getDataFlavour()));
				if(dropEvent.getDropAction() == TransferHandler.MOVE) {
					moveRepositoryObjects(transferData.getRepositoryObjectList(), targetNode);
					TreeUIUtil.selectAndScrollTo(tree, targetNode);
				} else {
					importRepositoryObjects(transferData.getRepositoryObjectList(), targetNode);
					TreeUIUtil.selectAndScrollTo(tree, targetNode);
					refreshRepositoryTree(tree);
				}

			} else if (transferable.isDataFlavorSupported(uriListFlavor)) {
				dropEvent.acceptDrop(TransferHandler.COPY_OR_MOVE);
				String fileList = (String)transferable.getTransferData(uriListFlavor);
				// URI lists may end lines with CRLF or LF. Splitting on the wrong one would leave
				// a stray carriage return in each URI.
				if (fileList.contains("\r\n")) {
					importData(fileList.split("\r\n"), targetNode);
				} else {
					importData(fileList.split("\n"), targetNode);
				}
				TreeUIUtil.selectAndScrollTo(tree, targetNode);
				refreshRepositoryTree(tree);

			} else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dropEvent.acceptDrop(TransferHandler.COPY_OR_MOVE);
				List<File> files = (List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				importData(files, targetNode);
				TreeUIUtil.selectAndScrollTo(tree, targetNode);
				refreshRepositoryTree(tree);

			} else {
				// This branch completes the drop itself and returns, so dropComplete is called
				// only once.
				dropEvent.acceptDrop(TransferHandler.NONE);
				dropEvent.dropComplete(false);
				return;
			}

			// This is reached only when a branch ran without an exception. Exceptions fall through
			// to dropComplete(false) below.
			dropEvent.dropComplete(true);
			return;
		} catch (IOException e) {
			Tracer.warn("importData()", e);
		} catch (UnsupportedFlavorException e) {
			Tracer.warn("importData()", e);
		} catch (URISyntaxException e) {
			Tracer.warn("importData()", e);
		} catch (IllegalArgumentException e) {
			Tracer.warn("importData()", e);
		}

		dropEvent.dropComplete(false);
	}
	
	/**
	 * opens the wizard for adding the given files to the target directory
	 * 
	 * @param files imported files 
	 * @param targetNode directory in which the new files should be import
	 */
	private void importData(List<File> files,  RepositoryTreeNode targetNode) {
		// A null or empty list opens no wizard and leaves the selection unchanged.
		if (files == null || files.isEmpty()) return;

		AddRepositoryFilesWizard wizard = new AddRepositoryFilesWizard(files, targetNode.getRepositoryPath());
		wizard.showWizard();

		fRepositoryPanel.justSelected(targetNode);
	}
	
    /**
     * converts the given file URIs to files and imports them into the target directory
     *
     *
     * @param files imported files
     * @param targetNode directory in which the new files should be import
     */
    private void importData(String[] files, RepositoryTreeNode targetNode) throws URISyntaxException{
        try{
			List<File> fileList = new Vector<File>(files.length);
			for(String file : files){
				// Each line must be a URI that java.io.File accepts. One malformed line aborts the
				// whole list before the wizard opens.
				fileList.add(new File(new URI(file)));
			}
			importData(fileList, targetNode);
		}catch(URISyntaxException use){
			// This is rethrown so the drop handler logs it and reports the drop as failed.
			throw use;
		}
    }

	private void importRepositoryObjects(List<RepositoryObject> repositoryObjects, RepositoryTreeNode targetNode) {
		if (targetNode == null) {
			return;
		}
		fRepositoryPanel.copyToTargetNode(repositoryObjects, targetNode);
	}

	private void moveRepositoryObjects(List<RepositoryObject> repositoryObjects, RepositoryTreeNode targetNode) {
		if (targetNode == null) {
			return;
		}
		fRepositoryPanel.moveToTargetNode(repositoryObjects, targetNode);
	}

	private void importRepositoryObjects(List<RepositoryObject> repositoryObjectsToTransfer, TransferSupport support) {
		RepositoryTreeNode targetNode = getTargetTreeNode(support);
		if (targetNode != null) {
			// If DROP_ACTION is MOVE move repositoryObject to targetNode
			if (support.getDropAction() == TransferHandler.MOVE) {
				fRepositoryPanel.moveToTargetNode(repositoryObjectsToTransfer, targetNode);
			} else {
				fRepositoryPanel.copyToTargetNode(repositoryObjectsToTransfer, targetNode);
			}
		}
	}

	private boolean importRepositoryNodes(List<RepositoryTreeNode> nodesToTransfer,RepositoryTreeNode targetNode, RepositoryTree tree) {
		return importRepositoryNodesToTargetNode(tree, nodesToTransfer, targetNode);
	}

	private boolean importRepositoryNodes(List<RepositoryTreeNode> nodesToTransfer, TransferSupport support) {
		RepositoryTreeNode targetNode = getTargetTreeNode(support);
		return importRepositoryNodesToTargetNode(getTree(support),nodesToTransfer, targetNode);
	}

	private boolean importRepositoryNodesToTargetNode(RepositoryTree tree,
			List<RepositoryTreeNode> nodesToTransfer, RepositoryTreeNode targetNode) {  

		if (tree == null || targetNode == null)
			return false;
		if (nodesToTransfer == null || nodesToTransfer.isEmpty())
			return false; 

		// Nodes are moved one at a time in list order, and nothing is undone if a later move
		// fails.
		for (RepositoryTreeNode node : nodesToTransfer) {
			tree.moveToTargetNode(node, targetNode);
		}

		return true;
	}

	private RepositoryTreeNode getTargetTreeNode(DropTargetDropEvent e, RepositoryTree tree) {
		TreePath targetTreePath = null;
		Point pt = e.getLocation();
		targetTreePath = tree.getClosestPathForLocation(pt.x, pt.y);
		if (targetTreePath == null)
			return null;

		return (RepositoryTreeNode) targetTreePath.getLastPathComponent();
	}

	private RepositoryTreeNode getTargetTreeNode(TransferSupport support) {
		TreePath targetTreePath = null;
		// A drop uses the path under the pointer; a paste uses the current selection. Either path
		// may be null, and then nothing is imported.
		if (support.isDrop()) {
			JTree.DropLocation targetTreeLocation = (javax.swing.JTree.DropLocation) support
					.getDropLocation();
			targetTreePath = targetTreeLocation.getPath();
		} else {
			targetTreePath = ((RepositoryTree) support.getComponent())
					.getSelectionPath();
		}
		if (targetTreePath == null)
			return null;

		return (RepositoryTreeNode) targetTreePath
				.getLastPathComponent();
	}

	private RepositoryTree getTree(TransferSupport support) {
		return (RepositoryTree) support.getComponent();
	}

	private void refreshRepositoryTree(RepositoryTree tree){
		try {
			// Expansion and selection are saved before the reload and restored after it. Without
			// this the reloaded tree would come back collapsed.
			TreeState state = TreeUIUtil.saveTreeState(tree);
			tree.loadTree();
			TreeUIUtil.restoreTreeState(tree, state);
			// If the old selection no longer exists after the reload, showTreeNode gives the tree
			// a visible node.
			if (tree.getSelectedNodeCount() == 0) {
				tree.showTreeNode();
			}
		} catch (VelnonexException ex) {
			Tracer.error("Could not load the repository model from the server.",ex);
			// A failed reload is logged and shown to the user, not thrown, because the drop itself
			// has already been done.
			IBISMessage.getInstance().showErrorByKey("RepositoryDBError", ex);
		}

	}

}
