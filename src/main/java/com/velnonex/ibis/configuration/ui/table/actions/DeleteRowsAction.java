package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Deletes the selected rows after a confirmation dialog.
 */
public abstract class DeleteRowsAction extends AbstractToolsetAction {

    public DeleteRowsAction() {
	this(new BaseTableResourceBundle().getLangString("Delete.Action.Title"));
    }

    public DeleteRowsAction(String name) {
	this(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
    }
    
    public DeleteRowsAction(String name, ImageIcon imageIcon) {
	super(name, imageIcon);

	KeyStroke deleteRowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
	setAcceleratorKey(deleteRowKeyStroke);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {

	// View indexes are taken once, before the dialog and before any change to the model.
	int[] selectedTableRows = getTable().getSelectedRows();
	// An empty selection returns before the confirmation dialog is shown.
	if (selectedTableRows.length == 0) {
	    return;
	}
	// confirm the delete operation with the user
	int result = IBISMessage.getInstance().showQuestion(getTable(),
		getDeleteQuestion());

	// Only OK deletes; any other answer, including closing the dialog, leaves the rows in place.
	if (result == JOptionPane.OK_OPTION) {
	    // The hook runs before the model changes, so subclasses can still read the rows; if it
	    // throws, the model is left untouched.
	    deleteRows(selectedTableRows);
	    // The model needs model indexes, which differ from view indexes when the table is sorted
	    // or filtered.
	    getTable().getBaseTableModel().deleteRows(convertRowIndexToModel(selectedTableRows));
	    // Gets the original view indexes, which no longer refer to the same rows after the
	    // deletion.
	    deletionDone(selectedTableRows);
	}
    }

    /**
     * Converts view row indexes to model row indexes.
     * 
     * @param selectedTableRows
     *            the view row indexes
     * @return the corresponding model row indexes
     */
    protected int[] convertRowIndexToModel(int[] selectedTableRows) {
	BaseTable table = getTable();
	final int[] selectedTableModelRows = new int[selectedTableRows.length];
	for (int i = 0; i < selectedTableRows.length; i++) {
	     // For example, if the view is sorted so that view row 0 shows model row 4, then 0 becomes
	     // 4.
	     selectedTableModelRows[i] = table.convertRowIndexToModel(selectedTableRows[i]);
	}
	return selectedTableModelRows;
    }
    
    private int[] getModelIndexes(int[] idx) {
	return Arrays.stream(idx)
		.map(i -> getTable().convertRowIndexToModel(i))
		.toArray();
    }
    
    @Override
    public boolean canPerform() {
	if (super.canPerform()) {
	    return getTable().getSelectedRows().length > 0;
	}

	return false;
    }

    /**
     * Called after the user confirmed the deletion, before the rows are
     * removed from the table model.
     * 
     * @param idx
     *            the view indexes of the rows to delete
     * @throws VelnonexException
     */
    protected void deleteRows(int[] idx) throws VelnonexException {

    }

    /**
     * Called when the row deletions has been performed on the model.<br>
     * Custom implementations should execute the proper actions on this call,
     * such as reloding the table model and preparing the subsequent selection
     * of the table rows.
     * 
     * @param idxs
     *            the view indexes that have been deleted.
     */
    public void deletionDone(int[] idxs) {

    }

    /**
     * 
     * @return implementations may specify the string of the question that is
     *         shown to the user on deletion the rule.
     */
    protected String getDeleteQuestion() {
	return new BaseTableResourceBundle().getLangString("Delete.Action.Question");
    }

    protected abstract BaseTable getTable();
    
    /**
     * Creates a delete action bound to the given table, with the default question and empty hooks.
     */
    public static DeleteRowsAction getDefaultDeleteRowAction(String deleteActionTitle, final BaseTable table) {
	return new DeleteRowsAction(deleteActionTitle) {
	    
	    @Override
	    protected BaseTable getTable() {
		return table;
	    }
	};
    }

    /**
     * Returns true at the first RepositoryRule; an empty list gives false.
     */
    protected boolean containsBpmRule(List<RepositoryObject> repositoryObjects) {

	for (RepositoryObject repositoryObject : repositoryObjects) {
	    if (isBpmRule(repositoryObject)) {
		return true;
	    }
	}

	return false;
    }

    private boolean isBpmRule(RepositoryObject repositoryObject) {
	return repositoryObject instanceof RepositoryRule;
    }

    protected boolean userHasRightToDeleteBpmRule() {
	return CurrentUser.hasUseRight("bpm_rules_manage_in_toolset");
    }

    protected boolean userHasRightToDeleteRepositoryObject(RepositoryTreeNode selectedRepositoryNode) {

	// The root user is allowed everything, including read-only system nodes.
	if (CurrentUser.isUserRoot()) {
	    return true;
	}
	boolean userHasRight;
	// Read-only system nodes are checked first, so no right can allow deleting them.
	if (RepositoryTreeUtil.isReadonlySystemTreeNode(selectedRepositoryNode)) {
	    userHasRight = false;
	}
	else if (RepositoryTreeUtil.isInsideGlobalDirectory(selectedRepositoryNode) && CurrentUser.hasUseRight("repository_edit_global")) {
	    userHasRight = true;
	}
	else if (RepositoryTreeUtil.isInsideSuperGroup(selectedRepositoryNode) && CurrentUser.hasUseRight("repository_edit_supergroup")) {
	    userHasRight = true;
	}
	else if (RepositoryTreeUtil.isInsideUserGroup(selectedRepositoryNode) && CurrentUser.hasUseRight("repository_edit_group")) {
	    userHasRight = true;
	}
	else if (RepositoryTreeUtil.isInsideUser(selectedRepositoryNode) && CurrentUser.hasUseRight("repository_edit_user")) {
	    userHasRight = true;
	}
	else {
	    // Nodes outside all listed areas cannot be deleted.
	    userHasRight = false;
	}
	return userHasRight;
    }

}
