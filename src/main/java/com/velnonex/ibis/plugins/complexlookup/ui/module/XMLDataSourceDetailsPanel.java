package com.velnonex.ibis.plugins.complexlookup.ui.module;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DataSourceTableCell;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DataSourceTableRow;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DataSourceTableModel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.XMLDataSourceTable;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;

public class XMLDataSourceDetailsPanel extends IBISJPanel {

	/** The titled panel holding the table */
	
	private DialogGroupPanel titlePanel;
	
	/** The table for the columns of the data source */
	private XMLDataSourceTable dataSourceTable;

	/** The decorator of the above table */
	private TableDecorator tableDecorator;

	/** The data source of this details plugin */
	private AbstractDataSource<? extends DBMappingTableColumn> dataSource;


	/**
	 * Constructor of <code>XMLDataSourceDetailsPanel</code>.
	 */
	public XMLDataSourceDetailsPanel() {
		init();

	}


	/**
	 * Initialises the component.
	 */
	private void init() {

		/* Initialise the gui */
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		DialogGroupPanel tablesPanel = createTablePanel();

				add(tablesPanel, BorderLayout.CENTER);

	}


	/**
	 * creates a {@link XMLDataSourceTable} which shows the fields of addressed data
	 * source.
	 * 
	 * @return the created {@link XMLDataSourceTable}.
	 */
	protected XMLDataSourceTable createDataSourceTable() {
		// This factory runs from the constructor via init, so an override executes before any
		// subclass field initialisers.
		return new XMLDataSourceTable();
	}


	/**
	 * creates a {@link DialogGroupPanel} which shows the table which contains all
	 * columns of this data sources.
	 * 
	 * @return the created {@link DialogGroupPanel}.
	 */
	private DialogGroupPanel createTablePanel() {
		/* create table panel */
		titlePanel = new DialogGroupPanel("", new BorderLayout());

		dataSourceTable = createDataSourceTable();
		tableDecorator = new TableDecorator(dataSourceTable);
		titlePanel.add(tableDecorator, BorderLayout.CENTER);

		return titlePanel;
	}


	public XMLDataSourceTable getDataSourceTable() {
		return dataSourceTable;
	}


	/**
	 * stores details of this data source depending to data of the GUI.
	 * 
	 * @param pDatasource
	 *                       the data source which receives the columns and rows of the table
	 */
	public void saveDataSource(AbstractDataSource<? extends DBMappingTableColumn> pDatasource) {

		// Assumes the table's current model is a DataSourceTableModel, as installed by
		// setDataSource.
		DataSourceTableModel dataModel = (DataSourceTableModel) dataSourceTable.getModel();

		// store column names
		List<String> columnNames = new Vector<String>(dataModel.getColumnCount());
		for (int i = 0; i < dataModel.getColumnCount(); i++) {

			String name = dataModel.getColumnName(i);
			columnNames.add(name);
		}

		// The target receives new lists built here for both column names and rows.
		pDatasource.setColumnNames(columnNames);

		// store rows
		List<DataSourceTableRow> rowList = new Vector<DataSourceTableRow>(dataModel.getRowCount());
		// Each stored row gets one cell per column, in column-name order, which is the positional
		// order setDataSource reads them back in.
		for (int rowIndex = 0; rowIndex < dataModel.getRowCount(); rowIndex++) {
			com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DataSourceTableRow tableRow = dataModel.getRow(rowIndex);
			DataSourceTableRow row = new DataSourceTableRow();

			// store cells
			for (String columnName : columnNames) {
				DataSourceTableCell cell = new DataSourceTableCell();
				cell.setColumnName(columnName);
				cell.setValue(tableRow.getValue(columnName));
				row.addCell(cell);

			}
			rowList.add(row);
		}

		pDatasource.setRowList(rowList);

	}


	/**
	 * updates the view of this data source by the addressed data source.
	 * 
	 * @param pdataSource
	 *                       the datasource which is shown by these details;
	 */
	public void setDataSource(AbstractDataSource<? extends DBMappingTableColumn> pdataSource) {
		// Assigned first because the title below is read back through getDataSource.
		this.dataSource = pdataSource;

		updateDataSourceTitle(createDataSourceTitle());

		List<String> columnNames = pdataSource.getColumnNames();
		// Each call installs a fresh model, so rows of the previously shown data source are
		// discarded.
		DataSourceTableModel tableModel = new DataSourceTableModel(columnNames.toArray(new String[columnNames.size()]));

		getDataSourceTable().setModel(tableModel);
		getDataSourceTable().setDataSource(pdataSource);

		// set rows
		List<DataSourceTableRow> rowList = pdataSource.getRowList();
		for (DataSourceTableRow row : rowList) {
			List<DataSourceTableCell> cellList = row.getCellList();
			com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DataSourceTableRow newRow = new com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DataSourceTableRow();

			// Cells map to column names by position; a row with more cells than column names fails
			// at columnNames.get, and columns beyond the last cell are never set.
			for (int columnIndex = 0; columnIndex < cellList.size(); columnIndex++) {
				DataSourceTableCell cell = cellList.get(columnIndex);
				newRow.setValue(columnNames.get(columnIndex), cell.getValue());
			}

			tableModel.appendRow(newRow);
		}

		// Model and title changes require a new layout and paint of the panel.
		tableDecorator.invalidate();
		revalidate();
		repaint();
	}

	
	/**
	 * creates a table title of this panel.
	 * 
	 * @return the name of the data source.
	 */
	protected String createDataSourceTitle() {
		return getDataSourceName();
	}

	/**
	 * retrieves the currently shown data source name.
	 * 
	 * @return the name of the data source or an empty string, if no data source is
	 *             set.
	 */
	protected String getDataSourceName() {
		// Goes through getDataSource rather than the field, so an override of that getter also
		// drives the title and the storeDetails lookup.
		if (getDataSource() != null)
			return getDataSource().getName();
		else
			return "";
	}

	/**
	 * retrieves the current shown data source.
	 * 
	 * @return the data source of this component
	 */
	public AbstractDataSource<? extends DBMappingTableColumn> getDataSource() {
		return dataSource;
	}

	/**
	 * updates the data source title
	 */
	protected void updateDataSourceTitle(String pDatasourcetitle) {
	    
		titlePanel.setTitle(pDatasourcetitle);

	}



	public void storeDetails(ComplexLookupTableModel pModuleModel) {

		// The target is looked up by the name of the shown data source; when the model has none of
		// that name, nothing is stored.
		AbstractDataSource<? extends DBMappingTableColumn> dsource = pModuleModel.getDatasource(getDataSourceName());
		if (dsource == null)
			return;

		saveDataSource(dsource);

	}
	
	public String getComponentName() {
		return "XMLDatasourceDetails";
	}

}
