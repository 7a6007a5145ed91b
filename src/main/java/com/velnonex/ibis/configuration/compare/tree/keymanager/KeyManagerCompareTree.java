package com.velnonex.ibis.configuration.compare.tree.keymanager;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.tree.CompareTreeNodeRenderer;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeSelectionModel;

/**
 * Class representing {@link KeyManagerCheckBoxTree} implementation which is used in {@link KeyManagerComparePanel}
 *
 */
public class KeyManagerCompareTree extends KeyManagerCheckBoxTree {

	/**
	 * Outer key becomes a parent node and inner key a leaf. The list is stored on that leaf.
	 */
	private final Map<String, Map<String, List<CompareResult>>> keyManager;

	/**
	 * Constructs the {@link KeyManagerCompareTree} object
	 *
	 * @param keyManager The key Manager Diffs which are displayed in the tree.
	 */
	public KeyManagerCompareTree(Map<String, Map<String, List<CompareResult>>> keyManager) {
		super(false, false, false);
		this.keyManager = keyManager;
		// The root is labelled from the "Deploy.KeyManager" language string and uses the default
		// root visibility of the three-flag constructor.
		this.setTreeModel(new KeyManagerCompareTreeModel(BasePanel.getLangString("Deploy.KeyManager")));


		this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.setCellRenderer(new KeyManagerTreeCellRenderer());
		// build the tree
		buildKeyManagerCompareTree();
	}

	/**
	 * Constructs the {@link KeyManagerCompareTree} object
	 *
	 * @param keyManager The key Manager Diffs which are displayed in the tree.
	 */
	public KeyManagerCompareTree(Map<String, Map<String, List<CompareResult>>> keyManager, boolean isDeploy) {
		// isDeploy is passed as showRootNode. The model root has a null user object.
		super(false, false, false, isDeploy);
		this.keyManager = keyManager;
		this.setTreeModel(new KeyManagerCompareTreeModel());

		this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.setCellRenderer(new CompareTreeNodeRenderer(ImageServer.getInstance()
				.getImageIcon("16x16/colored/leaf_sysc_deactive_16.png")));
		// build the tree
		buildKeyManagerCompareTree();
	}

	/**
	 * Populate the key manager TreeModel with the given data.
	 */
	private void buildKeyManagerCompareTree() {
			// A null map leaves only the root. Parents appear in the map's iteration order.
			if (keyManager != null) {
				for (Map.Entry<String, Map<String, List<CompareResult>>> kManager : keyManager.entrySet()) {
					//Creating the parent node
					String parentNodeName = kManager.getKey();
					// Parent nodes never get results, so selecting one clears the table, and
					// setSelected is not restricted for them.
					KeyManagerCompareTreeNode parentNode = new KeyManagerCompareTreeNode(parentNodeName);
					Map<String, List<CompareResult>> value = kManager.getValue();
					// Creating child nodes
					addChildren(parentNode, value);
					// Appending the node to the tree
					appendNode(parentNode);
				}
			}
	}

	/**
	 * Method to create and append the child nodes to the tree
	 *
	 * @param parentNode - To which the child nodes are added.
	 * @param info - Which is to be created as node.
	 */
	private void addChildren(KeyManagerCompareTreeNode parentNode, Map<String, List<CompareResult>> info) {
		for (Map.Entry<String, List<CompareResult>> kManager : info.entrySet()) {
			String nodeName = kManager.getKey();
			List<CompareResult> value = kManager.getValue();
			KeyManagerCompareTreeNode childNode = new KeyManagerCompareTreeNode(nodeName);
			// The list is stored by reference, not copied. A null list is kept as null.
			childNode.setResults(value);
			parentNode.add(childNode);
		}
	}

	/**
	 * No favourites actions are offered for this tree.
	 */
	@Override
	public AddFavouritesAction<ModuleTreeNode> getAddFavouritesAction() {
		return null;
	}

	@Override
	public AddFavouritesAction<ModuleTreeNode> getAddFavouritesListAction() {
		return null;
	}

	@Override
	public AddFavouritesAction<ModuleTreeNode> getRemoveFavouritesListAction() {
		return null;
	}
	@Override
	public AppendTreeNodeAction<KeyManagerCompareTreeNode> getAppendNodeAction() {
		return null;
	}
	@Override
	public DeleteTreeNodesAction<KeyManagerCompareTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}
	@Override
	public EditTreeNodeAction<KeyManagerCompareTreeNode> getEditSelectedNodeAction() {
		return null;
	}
}
