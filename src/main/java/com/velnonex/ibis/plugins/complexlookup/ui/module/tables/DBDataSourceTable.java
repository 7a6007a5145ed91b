/*
 * Shows a preview of database table rows in a data-source table, with a load step taking the place
 * of appending rows. loadTableData first checks that a table name is set and that the database can
 * be reached. It builds a select statement over the model's column names with a limit of 25 and
 * sends it through a DBManagerCache. It then copies the returned row and cell elements into the
 * model. Errors appear in a dialog with a button that opens the table structure editor. When that
 * editor's properties dialog closes, the new table name is stored and TABLE_NAME_CHANGED is fired.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.db.cache.DBManagerCache;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.DBDataSourcePropertiesDialog;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.XMLDataSourcePropertiesDialog;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Table to display DB source data
 *
 */

public class DBDataSourceTable extends XMLDataSourceTable {
	/**
	 * Property name passed to firePropertyChange when the properties dialog returns a table name;
	 * listeners receive the old and the new name.
	 */
	public final static String TABLE_NAME_CHANGED = "table_name_changed";
	
	// element names to read table data from the loadTableData-document
	private final static String ELEMENT_NAME_ROW = "row";
	private final static String ELEMENT_NAME_CELL = "cell";
	
	/**
	 * Starts empty, so loadTableData reports TableNotSet until setTableName or the properties
	 * dialog supplies a name.
	 */
	private String tableName = "";
	private AppendRowsAction loadTableDataAction;
	/**
	 * Source of the connection settings; while it is null, getDBPropertyHandler returns null and
	 * no connection counts as available.
	 */
	private DBDataSource dataSource;
	
	public DBDataSourceTable(){
		enableCopyPaste(false);
		enableRowMovement(false);
	}
	
	  /**
	   * Created once on first request; the returned action reloads the table from the database
	   * instead of appending a row.
	   */
	  @Override
	    public AppendRowsAction getAppendRowAction() {
	        if (loadTableDataAction == null) {
	        	loadTableDataAction = new AppendRowsAction() {
	            	@Override
	            	public void appendTableRow() {
	            		loadTableData();
	            	}
	        	};
	        }
	        return loadTableDataAction;
	    }
	  
	  public String getTableName() {
		  return tableName;
	  }
	  	
		/**
		 * Columns come from the model's header, and each returned cell is stored under the column
		 * at the same position. Cell order in the result must therefore follow the header order.
		 */
		void loadTableData() {		
			if (StringUtil.isNotSet(tableName)) {
				showErrorWithTablePropertiesButton(new VelnonexException("ComplexLookupModule.DBDatasourceTable.TableNotSet")); 
				return;
			}
			// isDBPropertyHandlerAvailable shows its own error before returning false, so this
			// path returns without a further message.
			if(!isDBPropertyHandlerAvailable()) {
				return;
			}
	
			// create table data
			DataSourceTableModel model = (DataSourceTableModel) getBaseTableModel();				
			List<String> colNames = model.getColumnNames(); 
	
			try {
				DBManagerCache cache = new DBManagerCache(getDBPropertyHandler());
	
				NativeSyntax dbSyntax = DBSyntaxFactory.getInstance(getDBPropertyHandler());
				String statement = dbSyntax.generateSelectTopValuesFromTable(tableName, colNames.toArray(new String[colNames.size()]), 25L);
				
				cache.addSqlStatement(statement);
	
				// A null result is reported as an empty table before deleteAllRows runs, so the
				// rows already shown stay in place.
				Document result = cache.commitChangesToServer();
				if(result == null) {
					showErrorWithTablePropertiesButton(new VelnonexException("ComplexLookupModule.DBDatasourceTable.TableIsEmpty"));
					return;
				}
				
				// Rows are cleared only after a non-null result arrives. A result without row
				// elements leaves the table empty and reports TableIsEmpty.
				model.deleteAllRows();
	
				// read rows from result
				Element rootNode = result.getRootElement();
				List<Element> rowElementList = rootNode.elements(ELEMENT_NAME_ROW);
				if (rowElementList.isEmpty()) {
					showErrorWithTablePropertiesButton(new VelnonexException("ComplexLookupModule.DBDatasourceTable.TableIsEmpty"));
					return;
				}
				for (Element rowElement : rowElementList) {
					DataSourceTableRow newRow = new DataSourceTableRow();
					// read cells from row
					List<Element> cellElementList = rowElement.elements(ELEMENT_NAME_CELL);
					// Cell index i maps to colNames.get(i); for example, the second cell goes to
					// the second header column.
					for (int i = 0; i < cellElementList.size(); i++) {
						Element cellElement = cellElementList.get(i);	
						newRow.setValue(colNames.get(i), cellElement.getText());
					}
					model.appendRow(newRow);
				}
			} catch (VelnonexException ex) {
				// A failure while building, sending or reading the statement is shown with the
				// table-properties button so the user can correct the table or columns.
				showErrorWithTablePropertiesButton(ex);
			} 		
		}

		/**
		 * Returns true if the connection test passes or metadata can be read; the NoDBConnection
		 * error appears only when both fail.
		 */
		private boolean isDBPropertyHandlerAvailable() {
			if(isDBConnectionAvailable()) {
				return true;
			}
			if(getDBMetaData() != null) {
				return true;
			}
			IBISMessage.getInstance().showError(this, IBISComplexLookupClient.getLangString("DBDatasourceTable.Error.NoDBConnection"));
			return false;
		}
		
		/**
		 * A missing handler gives false; testConnectionException signals failure by throwing
		 * VelnonexException, which is turned into false.
		 */
		private boolean isDBConnectionAvailable() {
			
			try {
				IBISPropertyHandler dbProp = getDBPropertyHandler();
				if(dbProp == null) {
					return false;
				}
				DBUtils.testConnectionException(dbProp);
				return true;
			} catch (VelnonexException e) {
				return false;
			}
		}

	

	/**
	 * Returns null when there is no data source or the data source has no connection model.
	 */
	private IBISPropertyHandler getDBPropertyHandler() {
		if(dataSource != null && dataSource.getDBConnectionModel() != null){
			return dataSource.getDBConnectionModel().getPropertyHandler();
		}
		return null;
	}
	
	/**
	 * The extra button passes its click to the edit-table-structure action, letting the user open
	 * the structure editor straight from the error.
	 */
	private void showErrorWithTablePropertiesButton(VelnonexException ex) {
			IBISJButton btnTableProperties = IBISComponentFactory.createButton(IBISComplexLookupClient.getLangString("DBDatasourceTable.Button.TableProperties") + "...").withName("TableProperties");
			btnTableProperties.addActionListener(new ActionListener() {							
				@Override
				public void actionPerformed(ActionEvent e) {
					getEditTableStructureAction().actionPerformed(e);
				}
			});				
			IBISMessage.getInstance().showError(this, ex, btnTableProperties);
	}
	
	public void setDataSource(DBDataSource dataSource) {
		this.dataSource = dataSource;
	}	
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	protected XMLDataSourcePropertiesDialog createDataSourcePropertiesDialog() {
		// Returns no dialog when the database is unreachable; the error was already shown by the
		// check.
		if (!isDBPropertyHandlerAvailable()) {
			return null;
		}
		DBDataSourcePropertiesDialog dialog = new DBDataSourcePropertiesDialog(this, getTableName());
		IBISPropertyHandler propertyHandler = getDBPropertyHandler();
		if(null != propertyHandler) {
			// IncludeSynonym is set on the shared handler before the dialog gets it, so the
			// setting also stays on the data source's connection model.
			propertyHandler.setProperty("IncludeSynonym", true);			
		}
		// Metadata is fetched again here, separately from the availability check.
		dialog.setDBPropertyHandler(getDBPropertyHandler(),getDBMetaData());
		
		return dialog;
	}
	
	private Document getDBMetaData() {
		return DBUtils.getMetadata(getDBPropertyHandler(), "");
	}
	
	
	@Override
	protected void editTableStructureDialogFinished(XMLDataSourcePropertiesDialog dialog) {
		super.editTableStructureDialogFinished(dialog);
		if (dialog instanceof DBDataSourcePropertiesDialog) {
			DBDataSourcePropertiesDialog dbDialog = (DBDataSourcePropertiesDialog) dialog;
			String oldTableName = getTableName();
			String tableName = dbDialog.getTableName();
			
			// The event fires before setTableName, so a listener that calls getTableName during
			// the event still sees the old name.
			firePropertyChange(TABLE_NAME_CHANGED,
					   oldTableName,
					   tableName);
			setTableName(tableName);
		}
	}
	
	@Override
	public String getComponentName() {
		return "DBDatasource";
	}

	/**
	 * Row editing, row deletion and data import return null here instead of an action.
	 */
	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	@Override
	ImportTableDataAction getImportTableDataAction() {
		return null;
	}
	
	
}
