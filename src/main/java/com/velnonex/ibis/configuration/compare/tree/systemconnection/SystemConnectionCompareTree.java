/*
 * Builds a three-level tree from a nested map of compare results: a root named by the
 * SystemConnections text, one parent node per outer key, and one type node per inner key that
 * holds that key's raw list. While the tree is built, each parent gets one summary entry per type
 * and the root gets one per parent. Each summary names the side where entries exist and counts
 * them in brackets. Building happens once in the constructor, after the model and renderer are
 * installed.
 */
package com.velnonex.ibis.configuration.compare.tree.systemconnection;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.tree.TreeSelectionModel;

public class SystemConnectionCompareTree extends AbstractBaseTree<SystemConnectionTreeNode> {

	/**
	 * The outer key is the parent node name and the inner key the type node name; a null map
	 * leaves the tree without the root built here.
	 */
	private final Map<String, Map<String, List<CompareResult>>> modulesConf;
	
	
	public SystemConnectionCompareTree(
			Map<String, Map<String, List<CompareResult>>> modulesConf) {
		super(false, false, false, false);
		this.modulesConf = modulesConf;
		setTreeModel(new SystemConnectionCompareTreeModel());
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new SystemCompareTreeCellRenderer());
		
		buildSystemConnectionCompareTree();
	}

	private void buildSystemConnectionCompareTree() {
		if (modulesConf != null) {
			
			SystemConnectionTreeNode systemNode = new SystemConnectionTreeNode(BasePanel.getLangString("SystemConnections"),true);
			List<CompareResult> systemNodeValues = new ArrayList<>();
			
			for (Entry<String, Map<String, List<CompareResult>>> kManager : modulesConf.entrySet()) {
			///adding the nodes
			String parentNodeName = kManager.getKey();
			SystemConnectionTreeNode parentNode =  new SystemConnectionTreeNode(parentNodeName);
			Map<String, List<CompareResult>> value = kManager.getValue();
			
			addChildren(parentNode, value, systemNodeValues);
			systemNode.add(parentNode);
			}
			
			systemNode.setResults(systemNodeValues);
			//adding the root node
			appendNode(systemNode);
			
		}
	}

	/**
	 * Counts entries whose local side (local true) or remote side (local false) passes
	 * StringUtil.isSet; a null list counts 0.
	 */
	private int countLocalValues(List<CompareResult> results, boolean local) {
		int localCount = 0;
		if (results == null)
			return localCount;
		for(CompareResult cr : results) {
			if(StringUtil.isSet(cr.getLocalResult()) && local)
				localCount++;
			if(StringUtil.isSet(cr.getRemoteResult()) && !local)
				localCount++;
		}
		return localCount;
	}

	/**
	 * Builds the type nodes under one parent and appends the parent's summary to systemNodeValues.
	 * Example: for parent srv with one type ftp holding (x, null) and (y, y), the parent gets ftp
	 * [2] / ftp [1]. The root gets srv [1] / srv [1], because the root counts type summaries, not
	 * raw results.
	 */
	private void addChildren(SystemConnectionTreeNode parentNode,
			Map<String, List<CompareResult>> info, List<CompareResult> systemNodeValues) {
		
		//results displayed at the second level
		CompareResult systemNodeCompareResult = new CompareResult();
		systemNodeCompareResult.setLocalResult("");
		systemNodeCompareResult.setRemoteResult("");

		for (Entry<String, List<CompareResult>> kManager : info.entrySet()) {
			///adding the nodes
			String nodeName = kManager.getKey();
			SystemConnectionTypeNode childNode =  new SystemConnectionTypeNode(nodeName);
			List<CompareResult> value = kManager.getValue();
			
			CompareResult compareResult = getCompareResult(parentNode, systemNodeCompareResult, kManager, value);
			//create a new entry for the parent nodes.
			if(null == parentNode.getResults()) {
				List<CompareResult> values = new ArrayList<CompareResult>();
				values.add(compareResult);
				parentNode.setResults(values);
			} 
			//adds entries for the parent node
			else {
				parentNode.getResults().add(compareResult);
			}
			childNode.setResults(value);
			parentNode.add(childNode);
		}
		
		// Similarity is decided before the counts are appended, so it compares only the parent
		// name on each side. It is true whenever both sides are present or both are empty, even
		// when the counts differ.
		systemNodeCompareResult.setSimilar(systemNodeCompareResult.getLocalResult().equals(systemNodeCompareResult.getRemoteResult()));

		int systemLocalCount = countLocalValues(parentNode.getResults(), true);
		int systemGlobalCount = countLocalValues(parentNode.getResults(),false);
		//update add count to the entry for the first level.
		if(!systemNodeCompareResult.getLocalResult().isEmpty()) {
			systemNodeCompareResult.setLocalResult(systemNodeCompareResult.getLocalResult() + " [" + systemLocalCount + "]");
		}
		if(!systemNodeCompareResult.getRemoteResult().isEmpty()) {
			systemNodeCompareResult.setRemoteResult(systemNodeCompareResult.getRemoteResult() + " [" + systemGlobalCount + "]");
		}
		
		systemNodeValues.add(systemNodeCompareResult);
	}

	private CompareResult getCompareResult(SystemConnectionTreeNode parentNode,
			CompareResult systemNodeCompareResult,
			Entry<String, List<CompareResult>> kManager,
			List<CompareResult> value) {
		CompareResult compareResult = new CompareResult();
		int localCount = 0;
		int remoteCount = 0;
		for(CompareResult cr : value) {
			if(StringUtil.isSet(cr.getLocalResult()))
				localCount++;
			if(StringUtil.isSet(cr.getRemoteResult()))
				remoteCount++;
		}
		compareResult.setLocalResult((localCount > 0) ? kManager.getKey() + " [" + localCount + "]" : "");
		compareResult.setRemoteResult((remoteCount > 0) ? kManager.getKey() + " [" + remoteCount + "]" : "");
		// The counts are part of the compared strings, so ftp [2] against ftp [1] is not similar.
		compareResult.setSimilar(compareResult.getLocalResult().equals(compareResult.getRemoteResult()));
		
		/// first level entries update
		if(localCount > 0)
			systemNodeCompareResult.setLocalResult(parentNode.toString());
		if(remoteCount > 0)
			systemNodeCompareResult.setRemoteResult(parentNode.toString());
		return compareResult;
	}

	@Override
	public AppendTreeNodeAction<SystemConnectionTreeNode> getAppendNodeAction() {
		// Returns null in place of an append action, and the delete and edit methods below do the
		// same.
		return null;
	}

	@Override
	public DeleteTreeNodesAction<SystemConnectionTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

	@Override
	public EditTreeNodeAction<SystemConnectionTreeNode> getEditSelectedNodeAction() {
		return null;
	}


}
