/*
 * Maps CompareResult rows onto up to four columns for the main compare view and decides which
 * cells may be edited. A row with a name shows the name, local value, remote value and similarity.
 * A row without a name shifts left to local, remote and similarity. Cells of diagram rows and XML
 * pairs are editable, and outside comparison mode so are EDI targets and plugin or driver library
 * targets. setValueAt writes only the remote value, and only if no row already holds it.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.List;

public class CompareResultTableModel extends AbstractBaseTableModel<CompareResult> {

	private static final int COLUMN_ONE = 0;
	private static final int COLUMN_TWO = 1;
	private static final int COLUMN_THREE = 2;
	private static final int COLUMN_FOUR = 3;
	
	/**
	 * True by default. Passing false through the second constructor allows the EDI and library
	 * target edits.
	 */
	private boolean isComparison = true;

	/**
	 * Constructor
	 *
	 * @param tableHeaders
	 */
	public CompareResultTableModel(String[] tableHeaders) {
		super(tableHeaders);		
	}
	
	/**
	 * Constructor
	 *
	 * @param tableHeaders
	 * @param isComparison
	 */
	public CompareResultTableModel(String[] tableHeaders, boolean isComparison) {
		super(tableHeaders);
		this.isComparison = isComparison;
	}

	@Override
	public Class<CompareResult> getRowClass() {
    	return CompareResult.class;
	}

	@Override
	public Object getValueAt(CompareResult row, int columnIndex) {
		if (row == null) {
			return null;
		}
		// The row itself is changed: a reportInfo name is replaced with its localized text when
		// that text is longer than one character, so later calls look up the already-translated
		// name.
		if (row.getCompareType().equals("reportInfo") 
		        && BasePanel.getLangString(row.getCompareName()).length() > 1) {
		    row.setCompareName(BasePanel.getLangString(row.getCompareName()));
		}
		switch (columnIndex) {
			case COLUMN_ONE:
				// Example: a row with a null name, local "a", remote "b" and similar true gives
				// "a", "b", "true" and "".
				return row.getCompareName() == null ? row.getLocalResult() : row.getCompareName();
			case COLUMN_TWO:
				return row.getCompareName() == null ? row.getRemoteResult() : row.getLocalResult();
			case COLUMN_THREE:
				return row.getCompareName() == null ? String.valueOf(row.isSimilar()) : row.getRemoteResult();
			case COLUMN_FOUR:
				return row.getCompareName() == null ? "" : String.valueOf(row.isSimilar());
		}
    	return "";
	}
    
    public List<CompareResult> getAllRows() {    	
    	return rows;    	
	}
    
	@Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	CompareResult compareResult = getRow(rowIndex);
    	boolean diagramCompare = BasePanel.getLangString("DiagramCompare").equals(compareResult.getCompareName()) || (null != compareResult.getRemoteResult() 
    	        && null != compareResult.getLocalResult() && XmlUtil.isXml(compareResult.getLocalResult()) 
    	        && XmlUtil.isXml(compareResult.getRemoteResult()));
    	// The target of EDI rules is editable when target values may be edited,
    	// so that the value can be replaced by the value of the source
    	boolean ediCellEditable = !isComparison && compareResult.getCompareType().equals("ediInfo") && CompareSystemWizardPanel.editTargetValues &&
    			columnIndex != 0 && !"".equals(compareResult.getLocalResult());

		//For LibraryManager
		boolean libraryCellEditable = !isComparison && null != compareResult.getCompareName() && 
			   ((BasePanel.getLangString("LibraryManager.Type.Plugin").equals(compareResult.getCompareName()) ||
				BasePanel.getLangString("LibraryManager.Type.Driver").equals(compareResult.getCompareName())) &&
				(columnIndex != 0 && columnIndex != 1) && !"".equals(compareResult.getLocalResult()));
    	
		if (diagramCompare || ediCellEditable || libraryCellEditable) {
			return true;
		}
		
    	return super.isCellEditable(rowIndex, columnIndex);
    }
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		boolean valueExists = false;
		
		// Rows that already have a compare button ignore edits even though their cells count as
		// editable.
		if ( !isCellEditable(rowIndex, columnIndex) || getRow(rowIndex).isButtonCreated()) {
			return;
		}
		
		//If the value already exists as a local or remote value of any row, the new value is not set
		for (final CompareResult row : rows) {
			if (aValue.equals(row.getRemoteResult()) || aValue.equals(row.getLocalResult())) {
				valueExists = true;
				break;
			}
		}
		
		CompareResult row = rows.get(rowIndex);
		if (!valueExists) {
			// Only the remote side is written, as the value's string form.
			row.setRemoteResult(aValue.toString());
		}
	}
}
