/*
 * Shows one row per data source for the properties dialog, with a narrow checkbox column drawn
 * disabled and a narrow type column. Append is the only row action: it opens AddDataSourceWizard
 * with the names already in the module model. A created data source is both appended as a ticked
 * row and added to the module model, which is then told that its data sources changed. Delete and
 * edit actions are returned as null.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.ui.module.wizards.datasource.AddDataSourceWizard;

import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.swing.table.TableCellRenderer;

/**
 * This table is shown in the ProcessingRulePropertiesDialog of the ProcessingRuleList and contains a list of all used datasources
 */
public class ProcessingRulePropertiesTable extends BaseTable {
	private AppendDataSourceAction fAppendRowAction;
        /**
         * Supplies the existing data source names for the wizard and receives any data source the
         * wizard creates.
         */
        private LookupTableModel fModuleModel;

	public ProcessingRulePropertiesTable(LookupTableModel moduleModel) {
            super(true, false);
            fModuleModel = moduleModel;
            setBaseTableModel(new ProcessingRulePropertiesTableModel());
            // Column indices come from the table model constants; the select column is capped at
            // 25 pixels wide and the type column at 50.
            getColumnModel().getColumn(ProcessingRulePropertiesTableModel.COLUMN_SELECT).setMaxWidth(25);
            getColumnModel().getColumn(ProcessingRulePropertiesTableModel.COLUMN_TYPE).setMaxWidth(50);
	}
        
        LookupTableModel getModuleModel() {
            return fModuleModel;
        }
        
        /**
         * Builds the names in the module model's order, with the list sized to the data source
         * count.
         */
        List<String> getAllDatasourceNames() {
            List<AbstractDataSource> dataSourceList = getModuleModel().getDataSourceList();
		List<String> dataSourceNameList = new Vector<String>(dataSourceList.size());
			for (AbstractDataSource datasource : dataSourceList) {
				dataSourceNameList.add(datasource.getName());
			}
		return dataSourceNameList;
        }

	/**
	 * Created on first request and reused afterwards.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		if (fAppendRowAction == null) {
			fAppendRowAction = new AppendDataSourceAction();
		}
		return fAppendRowAction;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		return null;
	}
        
                /**
                 * Every cell in the select column is rendered disabled, so ticks show greyed out;
                 * other columns keep the renderer's state.
                 */
                @Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
		Component comp = super.prepareRenderer(renderer, rowIndex, colIndex);
		if(colIndex == ProcessingRulePropertiesTableModel.COLUMN_SELECT) {
			comp.setEnabled(false);
		}
		return comp;
	}

	@Override
	public String getComponentName() {
		return "ProcessingRuleProperties";
	}
        
        class AppendDataSourceAction extends AppendRowsAction {

		@Override
		public void appendTableRow() {
			AddDataSourceWizard wizard = new AddDataSourceWizard(ProcessingRulePropertiesTable.this.getAllDatasourceNames());
			//run the wizard and add the new entry if non-null
			wizard.showWizard(ComponentUtils.getFrame(ProcessingRulePropertiesTable.this));
			AbstractDataSource entry = wizard.getNewDataSourceEntry();
			// A null entry from the wizard adds nothing to the table or the model.
			if(entry == null) {
				return;
			}
			else {
				ProcessingRulePropertiesTableRow newRow = new ProcessingRulePropertiesTableRow(entry);
				newRow.setUseTable(Boolean.TRUE);
				((ProcessingRulePropertiesTableModel)(ProcessingRulePropertiesTable.this.getModel())).appendRow(newRow);
				
				// The module model is updated right away, whether or not the dialog is confirmed
				// later.
				ProcessingRulePropertiesTable.this.getModuleModel().addDataSource(entry);
				ProcessingRulePropertiesTable.this.getModuleModel().fireDataSourceChanged();
			}
		}
	}
}
