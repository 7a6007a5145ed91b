package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.sap.base.RfcFunction;
import com.velnonex.ibis.plugins.sap.base.RfcFunctionCollection;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Data model for table that show search result of available Bapis.
 *
 */
public class SearchResultTableModel extends DefaultTableModel 
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(SearchResultTableModel.class);
	
	//hold a list of the search results
	private RfcFunctionCollection functionsCollection = null;
	
	/* Table Columns */
	public static final int COL_FUNCTIONNAME = 0;
	public static final int COL_FUNCTIONGROUP = 1;
	public static final int COL_FUNCTIONDESCRIPTION = 2;
	
	public String[] myColumnNames = new String[] {
			BasePanel.getLangString("BapiExplorer.Selection.table.column.functionname"),
			BasePanel.getLangString("BapiExplorer.Selection.table.column.functiongroup"),
			BasePanel.getLangString("BapiExplorer.Selection.table.column.description")														
	};

	@Override
	public int getColumnCount() {
		return myColumnNames.length;
	}

	@Override
	public int getRowCount() {
		// Rows come straight from dataVector, and the column count comes from myColumnNames rather
		// than the superclass identifiers.
		return dataVector.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		Vector vec = dataVector.get(row);
		return vec.get(col);
	}
	
	@Override
	public Class getColumnClass(int c)
	{
		// Needs row 0 to exist and to hold a non-null value in column c.
		return getValueAt(0, c).getClass();
	}
	
	@Override
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}
	
	@Override
	public String getColumnName(int col)
	{
		return myColumnNames[col];
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		Vector vec = dataVector.get(row);
		vec.set(col, value);
		fireTableCellUpdated(row, col);
	}
	
	public void removeAllRows()
	{
		int rowCount = getRowCount();
		if(rowCount > 0)
		{
			dataVector.clear();
			// Only the rows are cleared. functionsCollection keeps the last filled results.
			fireTableRowsDeleted(0, rowCount-1);
		}
	}
	
	/**
	 * Copies the content of the 'results' into the internal table structure.
	 * 
	 * @param results   The collection with functions, resulted from the last search
	 */
	public void fill(RfcFunctionCollection results)
	{
		// Null or empty results leave both the rows and the stored collection unchanged.
		if(results == null || results.size() == 0)
			return;
		
		int rows = results.size();
		// The collection is kept so that getRfcFunction can map a row back by function name. New
		// rows are appended after any existing ones.
		functionsCollection = results;
		Iterator rfcFunctionsIterator = results.iterator();
		while(rfcFunctionsIterator.hasNext()) 
		{
			RfcFunction rfcFunction = (RfcFunction) rfcFunctionsIterator.next();
			Vector rowData = new Vector();
			// The column order must match COL_FUNCTIONNAME, COL_FUNCTIONGROUP and
			// COL_FUNCTIONDESCRIPTION.
			rowData.add(0, rfcFunction.getName());
			rowData.add(1, rfcFunction.getGroup());
			rowData.add(2, rfcFunction.getShortDescription());
			
			dataVector.add(rowData);
		}		
		fireTableRowsInserted(0, rows -1);
	}
	
	/**
	 * Return the RfcFunction(from the internal data vector)
	 * represented at row 'row'
	 * 
	 * @param row  The model row index
	 * 
	 * @return  An RfcFunction as it is in the collection
	 */
	public RfcFunction getRfcFunction(int row) {
		// The lookup uses the name in column 0. Before any non-empty fill, functionsCollection is
		// null.
		String functionName = (String) getValueAt(row,0);
		Tracer.debug("selected function:" + functionName);
		return functionsCollection.getRfcFunction(functionName);
	}


}
