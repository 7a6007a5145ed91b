/*
 * Builds a tree of compared reports, each given as a list of CompareResult read by position: 0
 * folder path, 1 owner, 2 name, 3 report id, 6 parent report id, with each value taken from the
 * local result unless it is empty, else from the remote one. buildReportTree first makes owner
 * nodes for the current group, the current user or each other owner, chosen by compare user and
 * scope, with their folders; it then inserts reports by name under their folder or parent report,
 * and last attaches each report's other results. The fields carry nodes between these steps, so
 * their order matters.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * tree used to show compare data for reports.
 *
 */
public class ReportCompareTree extends ReportCheckboxTree {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ReportCompareTree.class);

	/**
	 * Node for the current group; made when the group owns reports or when several owners must be
	 * shown, and then used as the root.
	 */
	private ReportCompareTreeUserNode myUserGroupNode= null;
	/**
	 * Node for the current user; createFoldersForMultipleUsers reassigns it for each owner,
	 * leaving the last one created.
	 */
	private ReportCompareTreeUserNode myUserNode= null;
	/**
	 * One node per owner in usersList, searched by addReportNode to place reports.
	 */
	private final List<ReportCompareTreeUserNode> myUserNodeList= new ArrayList<>();
	/**
	 * Owners other than an excluded name; when non-empty, addReportNode picks owner nodes from
	 * myUserNodeList instead of myUserNode.
	 */
	private final Set<String> usersList = new HashSet <>();
	private final List<ReportNode> myReportNodesList= new ArrayList<>();
	/**
	 * default tree without move and copy support.
	 *
	 * @param reportsConf
	 * @param compareUSer
	 * @param reportScope
	 *
	 */
	public ReportCompareTree(List<List<CompareResult>> reportsConf, String compareUSer, String reportScope) {
		super(false,false,false);
		setTreeModel(new ReportCompareTreeModel());
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setCellRenderer(new ReportTreeCellCheckboxRenderer());
		// Keeps only the text after the first colon, without spaces: "Scope: admin" becomes
		// "admin"; with no colon indexOf gives -1, so the whole string is kept.
		reportScope = reportScope.substring(reportScope.indexOf(":")+1).replace(" ", "");
		buildReportTree(reportsConf, compareUSer, reportScope);
	}

	public ReportCompareTree(List<List<CompareResult>> reportsConf, String compareUSer, String reportScope, boolean dropDowntrue) {
		// The last argument goes to the base tree's showRootNode parameter; this variant allows
		// discontiguous selection and uses a different cell renderer.
		super(false,false,false, dropDowntrue);
		setTreeModel(new ReportCompareTreeModel());
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new ReportCompareTreeCellRenderer());
		reportScope = reportScope.substring(reportScope.indexOf(":")+1).replace(" ", "");
		buildReportTree(reportsConf, compareUSer, reportScope);
	}

	public void buildReportTree(List<List<CompareResult>> reportsConf, String compareUser, String reportScope){


		List<String> myUserGroupReportFolders = getUserGroupFolders(reportsConf);
		// Here a group node is created only if the current group owns at least one report.
		if (!myUserGroupReportFolders.isEmpty()) {
			myUserGroupNode= new ReportCompareTreeUserNode(CurrentUser.getGroup());
			createFolders(myUserGroupNode, myUserGroupReportFolders);
		}
		// Both inner branches exclude owner "admin": one passes the scope, which equals "admin"
		// there, the other passes compareUser, which is "admin" too.
		if("admin".equals(compareUser)){
			if("admin".equals(reportScope)){
			for (List<CompareResult> compareResultList : reportsConf) {
				getUsersListFromReports(compareResultList, reportScope, usersList);
			}
			} else {
				for (List<CompareResult> compareResultList : reportsConf) {
					getUsersListFromReports(compareResultList, compareUser, usersList);
				}
			}
			// The group node is created even without group reports so the other owners' nodes have
			// a parent and the tree a root.
			if (null == myUserGroupNode) {
				myUserGroupNode= new ReportCompareTreeUserNode(CurrentUser.getGroup());
			}
			createFoldersForMultipleUsers(reportsConf);
			getTreeModel().setRoot(myUserGroupNode);
		} else {

			List<String> myUserReportFolders = getUserFolders(reportsConf);
			// A node for the user's own reports is made only when the scope is not admin and the
			// user owns reports; otherwise every owner except the scope name gets a node under the
			// group node.
			if (!"admin".equals(reportScope) && !myUserReportFolders.isEmpty()) {
				myUserNode= new ReportCompareTreeUserNode(CurrentUser.getName());
				createFolders(myUserNode, myUserReportFolders);
			} else {
				for (List<CompareResult> compareResultList : reportsConf) {
					getUsersListFromReports(compareResultList, reportScope, usersList);
				}
				if (null == myUserGroupNode) {
					myUserGroupNode= new ReportCompareTreeUserNode(CurrentUser.getGroup());
				}
				createFoldersForMultipleUsers(reportsConf);
				getTreeModel().setRoot(myUserGroupNode);
			}
			// If compareUser equals the group node's owner, the user node goes under the group; if
			// it equals the user node's owner, it goes under the group only when the group already
			// has children, else it becomes the root. Matching neither leaves the root as set
			// above, if any.
			if (null != myUserGroupNode && null != myUserNode && compareUser.equals(myUserGroupNode.getOwner())) {
				myUserGroupNode.add(myUserNode);
				getTreeModel().setRoot(myUserGroupNode);
			} else if (null != myUserNode && compareUser.equals(myUserNode.getOwner())) {
				if (null != myUserGroupNode && myUserGroupNode.getChildCount() > 0) {
					myUserGroupNode.add(myUserNode);
					getTreeModel().setRoot(myUserGroupNode);
				} else {
					getTreeModel().setRoot(myUserNode);
				}
			}
		}
		// Reports are placed only now, when all owner and folder nodes exist for addReportNode to
		// find; rows are taken in list order, and a report's parents are pulled in ahead of it
		// when needed.
		for (List<CompareResult> compareResultList : reportsConf) {
			addReportNodesHierarchical(compareResultList, reportsConf);
		}
		// Runs after every report node exists so each row's id can find its node.
		addCompareResultToReports(reportsConf);
		setRootVisible(true);

	}

	private void createFoldersForMultipleUsers(List<List<CompareResult>> reportsConf) {

		// usersList is a HashSet, so owner nodes are appended under the group node in no fixed
		// order.
		for(String user : usersList){
			myUserNode = new ReportCompareTreeUserNode(user);
			List<String> myUserReportFolders = getUserFolders(reportsConf, user);
			createFolders(myUserNode, myUserReportFolders);
			myUserNodeList.add(myUserNode);
			if(null != myUserGroupNode){
				myUserGroupNode.add(myUserNode);
			}
		}

	}

	private void addCompareResultToReports(List<List<CompareResult>> reportsConf) {
		for (List<CompareResult> compareResultData : reportsConf) {
			// A node matched by several rows keeps the results of the last one.
			for(ReportNode reportNode : myReportNodesList) {
				// Rows match nodes by report id, ignoring case, as getReportNode does.
				String reportId = !compareResultData.get(3).getLocalResult().isEmpty() ? compareResultData.get(3).getLocalResult():
					compareResultData.get(3).getRemoteResult();
				if (reportId != null && reportId.equalsIgnoreCase(reportNode.getMyReportID())) {
					List<CompareResult> tempCompareResult = new ArrayList <>(compareResultData);
					// Entries are removed by object, not by index, so one removal does not shift
					// the positions of the others; name, id and parent are dropped and the rest
					// stay.
					tempCompareResult.remove(compareResultData.get(2));
					tempCompareResult.remove(compareResultData.get(3));
					tempCompareResult.remove(compareResultData.get(6));
					reportNode.setResults(tempCompareResult);
				}
			}
		}
	}

	private void getUsersListFromReports(List<CompareResult> compareResult,
			String adminUSer, Set<String> usersList) {
		String owner = !compareResult.get(1).getLocalResult().isEmpty() ? compareResult.get(1).getLocalResult():
			compareResult.get(1).getRemoteResult();
		// The excluded name is never added; the set drops repeated owners.
		if(!owner.equals(adminUSer)){
		usersList.add(owner);
		}

	}

	/**
	 * Adds the node of the given report, adding its parent reports first if needed.
	 */
	private void addReportNodesHierarchical(List<CompareResult> reportConfig, List<List<CompareResult>> reports) {
		ReportCompareTreeNode node = addReportNode(reportConfig);
		String reportParentID = !reportConfig.get(6).getLocalResult().isEmpty() ? reportConfig.get(6).getLocalResult():
			reportConfig.get(6).getRemoteResult();
		// A null node means the report was not placed, as when its parent report is not in the
		// tree yet; then every row whose myid entry equals the parent id is added first,
		// recursively, and this report is tried again. Example: B, a child of A, comes first: B
		// fails, A is inserted, then B goes under A.
		if (null == node && null != reportParentID) {
			for (List<CompareResult> compareResultList : reports) {
				for (CompareResult config : compareResultList) {
					if ("myid".equals(config.getCompareName())) {
						String reportId = !config.getLocalResult().isEmpty() ? config.getLocalResult():
							config.getRemoteResult();
						if (reportParentID.equalsIgnoreCase(reportId)) {
							addReportNodesHierarchical(compareResultList, reports);
						}
					}
				}
			}
			addReportNode(reportConfig);
		}
	}

	/**
	 * Inserts the report sorted by name below its folder or parent report.
	 *
	 * @return the report node, or null if it could not be placed
	 */
	private ReportNode addReportNode(List<CompareResult> compareResult) {
		ReportCompareTreeUserNode nodeForUserList = null;
		String reportId = !compareResult.get(3).getLocalResult().isEmpty() ? compareResult.get(3).getLocalResult():
			compareResult.get(3).getRemoteResult();
		// An id already in the tree returns its existing node, so the retry and recursive calls
		// never insert a report twice.
		if(null != getReportNode(reportId)){
			return getReportNode(reportId);
		}
		ReportCompareTreeUserNode userNode =null;

		String owner = !compareResult.get(1).getLocalResult().isEmpty() ? compareResult.get(1).getLocalResult():
			compareResult.get(1).getRemoteResult();
		// The group node is checked first; with a non-empty usersList a matching per-owner node
		// overrides it, and myUserNode is checked only when usersList is empty.
		if(null != myUserGroupNode && myUserGroupNode.getOwner().equals(owner)){
			userNode= myUserGroupNode;
		}
		if(!usersList.isEmpty()){
			for(ReportCompareTreeUserNode user : myUserNodeList){
				if(user.getUserObject().equals(owner)){
					userNode = user;
					nodeForUserList = user;
					break;
				}
			}
		}
		else if(null != myUserNode && myUserNode.getOwner().equals(owner)){
			userNode= myUserNode;
		}
		if (userNode==null) {
			return null;
		}

		DefaultMutableTreeNode node = null;
		ReportNode reportNode = null;
		String reportFolder = !compareResult.get(0).getLocalResult().isEmpty() ? compareResult.get(0).getLocalResult():
			compareResult.get(0).getRemoteResult();
		// "/" places the report directly under the owner node; other paths are looked up as
		// folders, and a missing folder leaves node null.
		if ("/".equals(reportFolder)) {
			if(nodeForUserList != null){
				node = nodeForUserList;
			} else {
				node = userNode;
			}
		} else {
			node = getFolderTreeNode(userNode, reportFolder);
		}
		String text = !compareResult.get(2).getLocalResult().isEmpty() ? compareResult.get(2).getLocalResult():
			compareResult.get(2).getRemoteResult();
		String parentId = !compareResult.get(6).getLocalResult().isEmpty() ? compareResult.get(6).getLocalResult():
			compareResult.get(6).getRemoteResult();
		// A non-empty parent id overrides the folder: the report goes under its parent report, and
		// node is null if that parent is not in the tree yet.
		if (null != parentId && !parentId.isEmpty()) {
			node = getReportNode(parentId);
		}

		if (node != null) {
			int childCount = node.getChildCount();
			int index = childCount;
			// A trailing owner node, such as a user node nested in the group node, stays last, so
			// reports go before it.
			if (index != 0) {
				if (node.getChildAt(index - 1) instanceof ReportCompareTreeUserNode) {
					index--;
				}
			}
			reportNode = new ReportNode(text, reportId);
			// Sorted insertion by case-sensitive string order: with children Alpha and Gamma, Beta
			// sets index 1 after Alpha, then stops at Gamma, so it lands between them; setting i
			// to childCount ends the loop.
			for (int i = 0; i < childCount; i++) {
				DefaultMutableTreeNode oldChartConfigurationTreeNode = (DefaultMutableTreeNode) node
						.getChildAt(i);
				if (oldChartConfigurationTreeNode instanceof ReportCompareTreeNode){
					if (reportNode.toString().compareTo(oldChartConfigurationTreeNode.toString()) > 0) {
						index = i + 1;
					} else {
						index = i;
						i = childCount;
					}
				}
			}
			myReportNodesList.add(reportNode);
			getTreeModel().insertNodeInto(reportNode, node, index);
		}
		return reportNode;
	}

	/**
	 * Every prefix of each path becomes a folder once: "/Sales/2020" and "/Sales/2021" give
	 * "/Sales", "/Sales/2020" and "/Sales/2021".
	 */
	private void createFolders(ReportCompareTreeNode userNode, List<String> folderNames) {
		List<String> canonicalFolders = new ArrayList<>();

		for (String completeFolderPath : folderNames) {
			StringTokenizer tokenizer = new StringTokenizer(
					completeFolderPath, "/");
			String currentFolderPath = "";
			while (tokenizer.hasMoreElements()) {
				String folderName = tokenizer.nextToken();
				currentFolderPath += "/" + folderName;
				if (!canonicalFolders.contains(currentFolderPath)) {
					canonicalFolders.add(currentFolderPath);
				}
			}
		}
		// Sorting puts each parent path before its children, since a prefix sorts first, so the
		// parent node exists when a child is added.
		Collections.sort(canonicalFolders);
		for (String folderPath : canonicalFolders) {
			int index = folderPath.lastIndexOf("/");
			String shortFolderName = folderPath.substring(index + 1);
			String parentFolderName = folderPath.substring(0, index);
			ReportCompareFolderTreeNode node = new ReportCompareFolderTreeNode(
					shortFolderName);

			if ("".equals(parentFolderName)) {
				userNode.add(node);
			} else {
				ReportCompareFolderTreeNode parent = getFolderTreeNode(userNode, parentFolderName);
				if (null != parent) {
					parent.add(node);
				}
			}
		}
	}

	/**
	 * Follows the path one segment at a time through the folder children of root, returning the
	 * folder at its end or null when a segment has no match.
	 */
	private ReportCompareFolderTreeNode getFolderTreeNode(ReportCompareTreeNode root,
			String path) {
		DefaultMutableTreeNode currentNode = root;
		DefaultMutableTreeNode foundNode = null;
		try {
			StringTokenizer tokenizer = new StringTokenizer(path, "/");
			while (tokenizer.hasMoreElements()) {
				boolean found = false;
				String folderName = tokenizer.nextToken();
				int childs = currentNode.getChildCount();
				// The scan does not stop at a match, so among siblings with the same name the last
				// one wins.
				for (int i = 0; i < childs; i++) {
					TreeNode n = currentNode.getChildAt(i);
					if (n instanceof ReportCompareFolderTreeNode) {
						ReportCompareFolderTreeNode folderNode = (ReportCompareFolderTreeNode) n;
						if (folderNode.toString().equals(folderName)) {
							foundNode = folderNode;
							found = true;
						}
					}
				}
				if (!found) {
					return null;
				}
				currentNode = foundNode;
			}
		} catch (Exception ex) {
			// An exception is only logged; the node reached so far is still checked and returned
			// below.
			TRACER.log(ex);
		}
		// An empty path leaves currentNode at root, which is returned only if root itself is a
		// folder node.
		if (currentNode != null && currentNode instanceof ReportCompareFolderTreeNode) {
				return (ReportCompareFolderTreeNode) currentNode;
		}else{
			return null;
		}
	}

	/**
	 * Distinct folder paths of the current user's reports, sorted; for example "/b", "/a", "/b"
	 * give "/a", "/b".
	 */
	private List <String> getUserFolders(List<List<CompareResult>> reports) {

		List<String> userChartFolders = new ArrayList<>();
		for (List<CompareResult> compareResult : reports) {
			String owner = !compareResult.get(1).getLocalResult().isEmpty() ? compareResult.get(1).getLocalResult():
				compareResult.get(1).getRemoteResult();
			if (owner.equals(CurrentUser.getName())) {
				String reportFolder = !compareResult.get(0).getLocalResult().isEmpty() ? compareResult.get(0).getLocalResult():
					compareResult.get(0).getRemoteResult();
				if (!userChartFolders.contains(reportFolder)) {
					userChartFolders.add(reportFolder);
				}
			}
		}

		Collections.sort(userChartFolders);
		return userChartFolders;
	}

	/**
	 * Same as above for the named owner.
	 */
	private List <String> getUserFolders(List<List<CompareResult>> reports, String user) {

		List<String> userChartFolders = new ArrayList<>();
		for (List<CompareResult> compareResult : reports) {
			String owner = !compareResult.get(1).getLocalResult().isEmpty() ? compareResult.get(1).getLocalResult():
				compareResult.get(1).getRemoteResult();
			if (owner.equals(user)) {
				String reportFolder = !compareResult.get(0).getLocalResult().isEmpty() ? compareResult.get(0).getLocalResult():
					compareResult.get(0).getRemoteResult();
				if (!userChartFolders.contains(reportFolder)) {
					userChartFolders.add(reportFolder);
				}
			}
		}

		Collections.sort(userChartFolders);
		return userChartFolders;
	}

	/**
	 * Same for reports owned by the current group.
	 */
	private List <String> getUserGroupFolders(List<List<CompareResult>> reports) {

		List<String> userChartFolders = new ArrayList<>();
		for (List<CompareResult> compareResult : reports) {
			String owner = !compareResult.get(1).getLocalResult().isEmpty() ? compareResult.get(1).getLocalResult():
				compareResult.get(1).getRemoteResult();
			if (owner.equals(CurrentUser.getGroup())) {
				String reportFolder = !compareResult.get(0).getLocalResult().isEmpty() ? compareResult.get(0).getLocalResult():
					compareResult.get(0).getRemoteResult();
				if (!userChartFolders.contains(reportFolder)) {
					userChartFolders.add(reportFolder);
				}
			}
		}

		Collections.sort(userChartFolders);
		return userChartFolders;
	}

	/**
	 * Breadth-first search from the root for the first report node whose id matches ignoring case;
	 * nodes without an id are skipped, and null is returned when there is no root or no match.
	 */
	private ReportNode getReportNode(String reportID) {
		ReportNode node = null;
		if (getRootNode() != null) {
			Enumeration<TreeNode> e = getRootNode().breadthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode current = (DefaultMutableTreeNode) e
						.nextElement();
				if (current instanceof ReportNode) {
					if (((ReportNode) current).getMyReportID() == null ) {
						continue;
					}
					if (((ReportNode) current).getMyReportID().equalsIgnoreCase(reportID)) {
						node = (ReportNode) current;
						break;
					}
				}
			}
		}
		return node;
	}

	/**
	 * This tree offers no append, delete or edit actions; each of these getters returns null.
	 */
	@Override
	public AppendTreeNodeAction<ReportCompareTreeNode> getAppendNodeAction(
			) {
		return null;
	}

	@Override
	public DeleteTreeNodesAction<ReportCompareTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

	@Override
	public EditTreeNodeAction<ReportCompareTreeNode> getEditSelectedNodeAction() {
		return null;
	}




}
