package com.velnonex.ibis.configuration.workflowtool.diff.table;

import com.velnonex.ibis.configuration.ui.table.ObjectArrayTableModel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;

import org.dom4j.Document;

/**
 * A simple ObjectArrayTableModel with 3 columns: Property,
 * Old Value and New Value
 */
public class SimpleDiffTableModel extends ObjectArrayTableModel {

	private static final long serialVersionUID = 1L;
	
	/** The current diff algorithm mode for this table. */
	private DiffNode.DiffAlgorithmMode diffAlgorithmMode = DiffNode.DiffAlgorithmMode.Unsorted;
	
	/**
	 * Default constructor
	 */
	public SimpleDiffTableModel() {
		super(new String[]{"", "", ""}); // NOI18N
		// The strings in this constructor will be used for the first 3 column header titles
		// -> there is no need for I18N there
	}
	
	/**
	 * Adds a diff entry to the table
	 * @param theName the property name
	 * @param theOldVal the old value
	 * @param theNewVal the new value
	 */
	public void addDiffEntry(String theName, Object theOldVal, Object theNewVal) {
		// Stored as name, old value, new value, the order SimpleDiffTable's column index constants
		// expect.
		appendRow(new Object[]{theName, theOldVal, theNewVal});
	}

	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
		// The name column is never editable. The value columns are editable when column 1 holds a
		// DiffTriple, or when columns 1 and 2 both hold a Document. Only those two cells are
		// checked, so both value columns of a row give the same answer.
		if (theColumnIndex == 0) {
			return false;
		}
		
		if (getValueAt(theRowIndex, 1) instanceof DiffTriple ) {
			return true;
		} else if (getValueAt(theRowIndex, 1) instanceof Document) {
			if (getValueAt(theRowIndex, 2) instanceof Document) {
				return true;
			}else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Set the diff algorithm mode of the current differencing operation.
	 * @param theDiffAlgorithmMode The diff algorithm mode for this 
	 * 								instance.
	 */
	public void setDiffAlgorithmMode(DiffNode.DiffAlgorithmMode theDiffAlgorithmMode) {
		this.diffAlgorithmMode = theDiffAlgorithmMode;
	}

	/**
	 * Get the diff algorithm mode that is currently in use.
	 * @return The current diff algorithm mode.
	 */
	public DiffNode.DiffAlgorithmMode getDiffAlgorithmMode() {
		return this.diffAlgorithmMode;
	}
}
