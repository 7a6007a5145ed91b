/*
 * Builds the comparison tree from a nested map. Each outer key becomes a type node, each inner key
 * a group node, and each result list a diagram leaf, and all of them are inserted in
 * case-insensitive order by a binary search. Before a leaf is created, its results are localized
 * and their similarity flags recomputed. The leaf is named after the first result's local value,
 * or the remote one when local is unset, and each group collects those first results as its
 * summary.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeSelectionModel;

public class DiagramsCompareTree extends AbstractBaseTree<DiagramCompareTreeNode> {

	private final Map<String, Map<String, List<List<CompareResult>>>> diagramsConf;

	public DiagramsCompareTree(Map<String, Map<String, List<List<CompareResult>>>> diagramsConf) {
		super(false, false, false, false);
		this.diagramsConf = diagramsConf;
		setTreeModel(new DiagramCompareTreeModel());
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new DiagramCompareTreeCellRenderer());
		// Runs after the model and renderer are set, because it inserts into the model's root.
		buildDiagramCompareTree();
	}

	private void buildDiagramCompareTree() {
		// A null map leaves only the empty root.
		if (diagramsConf != null) {
			for (Map.Entry<String, Map<String, List<List<CompareResult>>>> diagramConf : diagramsConf.entrySet()) {
				String parentNodeName = diagramConf.getKey();
				DiagramCompareTreeNode parentNode = new DiagramTypeNode(parentNodeName);
				for (Map.Entry<String, List<List<CompareResult>>> childNodeConf : diagramConf.getValue().entrySet()) {
					DiagramCompareTreeNode grpNode = new DiagramGroupNode(childNodeConf.getKey());
					addChildren(grpNode, childNodeConf.getValue());
					int index = findIndexFor(grpNode, parentNode);
					// Group nodes are inserted directly while the type node is still detached;
					// only the finished type node goes through the model's insertNodeInto.
					parentNode.insert(grpNode, index);
				}
				int index = findIndexFor(parentNode, getRootNode());
				getTreeModel().insertNodeInto(parentNode, getRootNode(), index);
			}
		}
	}

	/**
	 * Creates one DiagramNode under parentNode for each inner list and stores the first result of
	 * each list as the group's summary. Each list must be non-empty, since get(0) reads its first
	 * element.
	 */
	private void addChildren(DiagramCompareTreeNode parentNode, List<List<CompareResult>> info) {
		DiagramCompareTreeNode childNode;
		List<CompareResult> grpNodeResult = new ArrayList<CompareResult>();
		for (List<CompareResult> compareResultList : info) {
			// Localizes first, so that the node name and the sorting below see translated values.
			getLanguageSupportedNames(compareResultList);
			CompareResult compareResult = compareResultList.get(0);
			String localResult = compareResult.getLocalResult();
			String remoteResult = compareResult.getRemoteResult();
			String nodeName = StringUtil.isSet(localResult) ? localResult : remoteResult;
			grpNodeResult.add(compareResult);
			childNode = new DiagramNode(nodeName);
			// Sorting happens after the first element is taken, so the summary row and node name
			// come from the list's original head.
			CompareResultUtil.sortEmptyValueLast(compareResultList);
			childNode.setResults(compareResultList);
			int index = findIndexFor(childNode, parentNode);
			parentNode.insert(childNode, index);
		}
		parentNode.setGroupNodeResults(grpNodeResult);
	}

	/**
	 * Returns the slot that keeps the parent's children sorted; a child with an equal name goes
	 * before the existing one.
	 */
	private int findIndexFor(DiagramCompareTreeNode child, DiagramCompareTreeNode parent) {
		int childCount = parent.getChildCount();
		if (childCount == 0)
			return 0;
		if (childCount == 1)
			return (child.compareTo(parent.getChildAt(0)) <= 0 ? 0 : 1);
		return findIndexFor(child, parent, 0, childCount - 1);
	}

	/**
	 * Halves [from, to] until one child remains, then places the new child before or after it.
	 * Example: with children A, C, E and new child D, half 1 compares D with C and goes right to
	 * (2,2); D is not after E, so the index is 2.
	 */
	private int findIndexFor(DiagramCompareTreeNode child, DiagramCompareTreeNode parent, int from, int to) {
		if (from == to)
			return (child.compareTo(parent.getChildAt(from)) <= 0 ? from : from + 1);
		int half = (from + to) / 2;
		if (child.compareTo(parent.getChildAt(half)) <= 0)
			return findIndexFor(child, parent, from, half);
		else
			return findIndexFor(child, parent, half + 1, to);
	}

	// This method will get the localized text for display if it is available.
	private void getLanguageSupportedNames(List<CompareResult> compareResultList) {
		// Every compare name is looked up as a language key. Local and remote values are
		// translated only when they equal "ClickForMoreDetails", ignoring case. Local and remote
		// values must be non-null for the isEmpty checks.
		for (CompareResult compareResult : compareResultList) {
			// Get Localized Text
			compareResult.setCompareName(BasePanel.getLangString(compareResult.getCompareName()));
			if (!compareResult.getLocalResult().isEmpty()
					&& compareResult.getLocalResult().equalsIgnoreCase("ClickForMoreDetails")) {
				compareResult.setLocalResult(BasePanel.getLangString(compareResult.getLocalResult()));
			}
			if (!compareResult.getRemoteResult().isEmpty()
					&& compareResult.getRemoteResult().equalsIgnoreCase("ClickForMoreDetails")) {
				compareResult.setRemoteResult(BasePanel.getLangString(compareResult.getRemoteResult()));
			}

			if (null != compareResult.getCompareResults()) {
				for (CompareResult subResult : compareResult.getCompareResults()) {
					subResult.setCompareName(BasePanel.getLangString(subResult.getCompareName()));
					if (!subResult.getLocalResult().isEmpty() && !subResult.getRemoteResult().isEmpty()) {
						// A sub-result's similarity is set only when both sides have text;
						// otherwise its previous flag is kept.
						subResult.setSimilar(subResult.getLocalResult().equals(subResult.getRemoteResult()));
					}
				}
				CompareResultUtil.sortEmptyValueLast(compareResult.getCompareResults());
			}
			// The row named by the localized DiagramCompare label keeps its flag. Other rows are
			// marked similar when both values are non-empty and exactly equal.
			if (!compareResult.getLocalResult().isEmpty() && !compareResult.getRemoteResult().isEmpty()
					&& !BasePanel.getLangString("DiagramCompare").equals(compareResult.getCompareName())) {
				compareResult.setSimilar(compareResult.getLocalResult().equals(compareResult.getRemoteResult()));
			}
		}
	}

	@Override
	public AppendTreeNodeAction<DiagramCompareTreeNode> getAppendNodeAction() {
		// These three action getters return null because the tree is built only from comparison
		// data.
		return null;
	}

	@Override
	public DeleteTreeNodesAction<DiagramCompareTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

	@Override
	public EditTreeNodeAction<DiagramCompareTreeNode> getEditSelectedNodeAction() {
		return null;
	}
}
