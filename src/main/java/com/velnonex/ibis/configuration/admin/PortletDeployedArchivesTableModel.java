/*
 * Serves PortletDeployedModule rows to a JTable in which archive description rows and module rows
 * share one set of columns. Archive rows show the archive name and, once deployed, the deploying
 * user with the deployment time; module rows show an indented name, a title and a comment. Cell
 * values are read-only: setValueAt discards its input. Only the action column reports itself
 * editable, and its column type is a marker class so the table can pick a renderer or editor for
 * it.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.portal.PortletDeployedModule;

/**
 * {@link TableModel} implementation for the retrieved deployed archive and module descriptions
 * 
 */
public class PortletDeployedArchivesTableModel extends AbstractBaseTableModel<PortletDeployedModule> {
	
	private boolean deploymentTable = false;	
	private String archiveName = null;
	
	/**
	 * Column indices; they must match the order of the header strings passed to the superclass.
	 */
	public static final int COLUMN_MODULE_NAME = 0;
	public static final int COLUMN_MODULE_TITLE = 1;
	public static final int COLUMN_MODULE_COMMENT = 2;
	public static final int COLUMN_ACTION = 3;
	
	public PortletDeployedArchivesTableModel() {
		super(new String[] {	BasePanel.getLangString("DeployPortletDialogArchiveTableType"), 
				BasePanel.getLangString("DeployPortletDialogArchiveTableTitle"),
				BasePanel.getLangString("DeployPortletDialogArchiveTableComment"),
				BasePanel.getLangString("DeployPortletDialogArchiveTableAction")
				}
		);
	}
	
	/**
	 * Builds only three headers, without the action column.
	 */
	public PortletDeployedArchivesTableModel(boolean theDeploymentTable) {
		super(new String[] {	BasePanel.getLangString("DeployPortletDialogArchiveTableType"), 
								BasePanel.getLangString("DeployPortletDialogArchiveTableTitle"),
								BasePanel.getLangString("DeployPortletDialogArchiveTableComment")
							}
			);
		deploymentTable = theDeploymentTable;
	}

	@Override
	public Class<PortletDeployedModule> getRowClass() {
		return PortletDeployedModule.class;
	}
	
	@Override
	public Class<?> getColumnClass(final int theColumn) {
		// Reporting the marker class lets JTable choose a renderer or editor registered for that
		// class instead of the superclass's column type.
		if (theColumn == COLUMN_ACTION) {			
			return PortletDeployedArchivesTableModel.ActionButtons.class;
		}		
		return super.getColumnClass(theColumn);
	}

	@Override
	public Object getValueAt(PortletDeployedModule theRow, int theColumnIndex) {
		switch (theColumnIndex) {
			case COLUMN_MODULE_NAME:	if (theRow.isArchiveDescrOnly()) {
				return theRow.getArchiveName();
				}
				else {
					// Four leading spaces make module rows appear nested under their archive row.
					return "    " + theRow.getName();
				}
			case COLUMN_MODULE_TITLE: if (!theRow.isArchiveDescrOnly()) {
				return theRow.getTitle();					
				}
				return "";
			case COLUMN_MODULE_COMMENT: if (!theRow.isArchiveDescrOnly()) {
				return theRow.getComment();
				}
				// An archive row without a deployment time shows an empty comment; otherwise the
				// text is the user followed by the time in parentheses, so a user deployer gives
				// "deployer (local date text)". A null user would be appended as the text null.
				if (theRow.getDeployedAt() == null) {
					return "";
				}
				StringBuffer archCommBuf = new StringBuffer();
				archCommBuf.append(theRow.getDeployUser());
				archCommBuf.append(" (").append(theRow.getDeployedAt().toLocaleString()).append(")");
				return archCommBuf.toString();
			// Any other index, including the action column, yields a fresh placeholder Object.
			default: return new Object();
		}
	}

	@Override
	public void setValueAt(Object theNewValue, int theRowIndex, int theColumnIndex) {
		// values cannot be changed in the table model, so this method is empty.
	}
	
	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
		// Only the action column is editable, so clicks there can reach a cell editor; the other
		// columns stay read-only.
		if (theColumnIndex == COLUMN_ACTION) {
			return true;
		}
		return false;
	}
	
	/**
	 * Column class marker for the action column.
	 *   
	 */
	public class ActionButtons {
		
		
		/**
		 * Default constructor.
		 */
		public ActionButtons() {
			
		}							
	}
	
	/**
	 * Placeholder type for the archive name panel.
	 *
	 */
	public class ArchiveNamePanel {
	}

	public String getArchiveName() {
		return archiveName;
	}

	public void setArchiveName(String theArchiveName) {
		archiveName = theArchiveName;
	}
}
