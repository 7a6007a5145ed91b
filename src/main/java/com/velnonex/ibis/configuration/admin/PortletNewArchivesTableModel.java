/*
 * A table model for choosing the PortletDeployedModule rows of a new archive: a checkbox column
 * followed by name, title and comment, laid out like the deployed-archives model. In new-archive
 * mode the checkbox is editable. Ticking the archive row applies the choice to every row, and each
 * change updates the shared ServerConfiguration.SELECTED_BPC_TASKLISTS by module title. An archive
 * name set through setValueAt or setArchiveName is written onto each row as it is read.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.portal.PortletDeployedModule;
import com.velnonex.ibis.utils.ServerConfiguration;

/**
 * {@link TableModel} implementation for the retrieved deployed archive and module descriptions
 * 
 */
public class PortletNewArchivesTableModel extends AbstractBaseTableModel<PortletDeployedModule> {
	
	/**
	 * Starts true; it gates checkbox editing, checkbox values and archive renaming.
	 */
	private boolean newArchiveMode = true;
	private String archiveName = null;
	
	public static final int COLUMN_CHECKBOX = 0;
	public static final int COLUMN_MODULE_NAME = 1;
	public static final int COLUMN_MODULE_TITLE = 2;
	public static final int COLUMN_MODULE_COMMENT = 3;
	
	public PortletNewArchivesTableModel() {
		super(new String[] {	BasePanel.getLangString("Action"), 
								BasePanel.getLangString("DeployPortletDialogArchiveTableType"),
								BasePanel.getLangString("DeployPortletDialogArchiveTableTitle"),
								BasePanel.getLangString("DeployPortletDialogArchiveTableComment")
							}
			);
	}

	@Override
	public Class<PortletDeployedModule> getRowClass() {
		return PortletDeployedModule.class;
	}
	
	@Override
	public Class<?> getColumnClass(final int theColumn) {
		if (theColumn == COLUMN_CHECKBOX) {			
			return Boolean.class;
		}		
		return super.getColumnClass(theColumn);
	}

	@Override
	public Object getValueAt(PortletDeployedModule theRow, int theColumnIndex) {
		// Reading a cell has a side effect: in new-archive mode, a set archive name is stamped
		// onto the row, so a rename shows on the next repaint.
		if (newArchiveMode && archiveName != null) {
			theRow.setArchiveName(archiveName);
		}
		switch (theColumnIndex) {
			// New-archive mode shows each row's selection. Otherwise archive rows report true and
			// module rows report null.
			case COLUMN_CHECKBOX: if (isNewArchiveMode()) {
				return theRow.isSelected();
				}
				else if (!isNewArchiveMode() && theRow.isArchiveDescrOnly()) {
					return Boolean.TRUE;
				}
				return null;
			case COLUMN_MODULE_NAME:	if (theRow.isArchiveDescrOnly()) {
											return theRow.getArchiveName();
										}
										else {
											return "    " + theRow.getName();
										}
			case COLUMN_MODULE_TITLE: 	if (!theRow.isArchiveDescrOnly())
											return theRow.getTitle();				
										return "";
			case COLUMN_MODULE_COMMENT:	if (!theRow.isArchiveDescrOnly()) {	
											return theRow.getComment();
										}
										if (theRow.getDeployedAt() == null)
											return "";
										
										StringBuffer archCommBuf = new StringBuffer();
										archCommBuf.append(theRow.getDeployUser());
										archCommBuf.append(" (").append(theRow.getDeployedAt().toLocaleString()).append(")");
										return archCommBuf.toString();
			default: return new Object();
		}
	}

	@Override
	public void setValueAt(Object theNewValue, int theRowIndex, int theColumnIndex) {
		// Only the name and checkbox columns are handled, and only in new-archive mode; any other
		// input is ignored.
		PortletDeployedModule dms = getRow(theRowIndex);
		if (newArchiveMode) {
			if (theColumnIndex == COLUMN_MODULE_NAME || theColumnIndex == COLUMN_CHECKBOX) {
				// a String value on the archive row renames the archive
				if (theNewValue instanceof String) {
					// A String on the archive row becomes the archive name that getValueAt later
					// copies onto rows.
					if (dms.isArchiveDescrOnly()) {
						if (theNewValue instanceof String) {
							archiveName = (String) theNewValue;
						}
					}
				}
				else if (theNewValue instanceof Boolean) {
					// Toggling the archive row sets every row, the archive row included, to the
					// same state; for example, unticking it clears all rows. An update is fired
					// for each row.
					if (dms.isArchiveDescrOnly()) {
						int count = rows.size();
						for (int i=0 ; i<count ;i++) {
							dms = getRow(i);
							dms.setSelected((Boolean) theNewValue);
							getSelectedTaskLists(dms);
							fireTableCellUpdated(i, theColumnIndex);
						}
					}
					else {
						dms.setSelected((Boolean) theNewValue);
						getSelectedTaskLists(dms);
						fireTableCellUpdated(theRowIndex, theColumnIndex);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the shared title list in step with one row: a deselected title that is present is
	 * removed, and a selected title is added.
	 */
	private void getSelectedTaskLists(PortletDeployedModule dms) {
		String title = dms.getTitle();
		// if tasklist already added and unselected now, remove from selected list
		if (ServerConfiguration.SELECTED_BPC_TASKLISTS.contains(title) && !dms.isSelected()) {
			ServerConfiguration.SELECTED_BPC_TASKLISTS.remove(title);
		}
		else if (dms.isSelected())
			ServerConfiguration.SELECTED_BPC_TASKLISTS.add(title);
	}
	
	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
		if (theColumnIndex == COLUMN_CHECKBOX && isNewArchiveMode()) {
			return true;
		}
		return false;
	}

	public boolean isNewArchiveMode() {
		return newArchiveMode;
	}

	/**
	 * @return the archiveName
	 */
	public String getArchiveName() {
		return archiveName;
	}

	/**
	 * @param theArchiveName the archiveName to set
	 */
	public void setArchiveName(String theArchiveName) {
		archiveName = theArchiveName;
	}
}
