package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.treetable.DynamicTreeTableModel;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;

/**
 * Model of the TreeTable which is used in "Download Rules from server" dialog.
 */
public class RuleTreeTableModel extends DynamicTreeTableModel {

	/**
	 * The getter, setter and class arrays match the column names by index. Only the standard
	 * column has a setter, so the other columns cannot be set through the model. The
	 * TreeTableModel class marks column 0 as the tree column.
	 */
	private static final String[] getterMethodNames = { "getStandard", "getFileName",
			"getRelease", "getVersion", "getAgency", "getComment" };

	private static final String[] setterMethodNames = { "setStandard", null, null, null,
			null, null };

	private static final Class<?>[] classes = { TreeTableModel.class, String.class,
			String.class, String.class, String.class, String.class };

	private static final String CUSTOM_STANDARD = "CUSTOM";

	private RuleTreeTableNode root = null;

	public RuleTreeTableModel(RuleTreeTableNode root) {
		super(root, getColumnNames(), getterMethodNames, setterMethodNames, classes);
		this.root = root;
	}

	private static String[] getColumnNames() {
		return new String[] {
				BasePanel.getLangString("REDownloadFromServer.dialog.table.col.standard"),
				BasePanel.getLangString("REDownloadFromServer.dialog.table.col.filename"),
				BasePanel.getLangString("REDownloadFromServer.dialog.table.col.release"),
				BasePanel.getLangString("REDownloadFromServer.dialog.table.col.version"),
				BasePanel.getLangString("REDownloadFromServer.dialog.table.col.agency"),
				BasePanel.getLangString("REDownloadFromServer.dialog.table.col.description") };
	}

	/**
	 * Add a ruleTreeTableNode to the child of the root whose userObject is the
	 * standard of <code>ruleTreeTableNode</code>
	 * 
	 * @param ruleTreeTableNode
	 *            the node to add
	 */
	public void add(RuleTreeTableNode ruleTreeTableNode) {

		// Groups each node under a child of the root for its standard; standards without an
		// available EDI format go under CUSTOM.
		RuleTreeTableNode parentNode = getOrAddRoot(ruleTreeTableNode.getStandard());
		if (parentNode != null)
			parentNode.add(ruleTreeTableNode);

	}

	/**
	 * Searches the children of the root for the node of the given standard. If it
	 * exists it is returned, if not a new node is added.
	 * 
	 * @param standard
	 * @return the newly added or found node
	 */
	private RuleTreeTableNode getOrAddRoot(String standard) {
		String ruleStandard = getRuleStandard(standard);
		// Linear search over the root's children; each child's user object must be a String.
		for (int i = 0; i < root.getChildCount(); i++) {
			RuleTreeTableNode treeNode = (RuleTreeTableNode) root.getChildAt(i);
			String nodeName = (String) treeNode.getUserObject();
			if (nodeName.equals(ruleStandard)) {
				return treeNode;
			}

		}
		// New groups are appended, so groups keep the order in which their standards first appear.
		return addToRoot(ruleStandard);
	}

	/**
	 * Returns the standard if the EDI format is available, else CUSTOM.
	 * 
	 * @param standard
	 * @return the standard or CUSTOM
	 */
	private String getRuleStandard(String standard) {
		if (LicenseUtil.isEDIFormatAvailable(standard)) {
			return standard;
		} else {
			return CUSTOM_STANDARD;
		}
	}

	/**
	 * add a new node to the root of the model.
	 * @param standard
	 * @return the added node
	 */
	private RuleTreeTableNode addToRoot(String standard) {
		RuleTreeTableNode treeNode = new RuleTreeTableNode(standard);
		root.add(treeNode);
		return treeNode;
	}
}
