/*
 * Extends the XML details panel for database-backed data sources by swapping in a
 * DBDataSourceTable and adding the source's table name in parentheses to the panel title. When the
 * table reports a "table_name_changed" property, the title is rebuilt from the current data source
 * name and the new table name. Saving and loading first run the parent logic and then also pass DB
 * sources to the table, so non-DB sources get only the parent behaviour.
 */
package com.velnonex.ibis.plugins.lookup.ui.module;

import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.DBDataSourceTable;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.XMLDataSourceTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DBDataSourceDetailsPanel extends XMLDataSourceDetailsPanel {

    @Override
    protected XMLDataSourceTable createDataSourceTable() {
        DBDataSourceTable table = new DBDataSourceTable();
        table.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only this property is handled, and its new value is cast to String; for example
                // a source named "Customers" and a new value "CUST" give the title "Customers
                // (CUST)".
                if (evt.getPropertyName().equals("table_name_changed")) {
                    updateDataSourceTitle(createDataSourceTitle(getDataSourceName(), (String) evt.getNewValue()));
                }
            }
        });
        return table;
    }

    @Override
    protected String createDataSourceTitle() {
        String title = super.createDataSourceTitle();
        // A source that is not a DBDataSource keeps the plain parent title, with no parenthesised
        // part.
        if (getDataSource() instanceof DBDataSource) {
            return createDataSourceTitle(title, ((DBDataSource) getDataSource()).getTableName());
        }
        return title;

    }

    private String createDataSourceTitle(String title, String tableName) {
        // A null table name is concatenated as the text "null", giving "title (null)".
        return title + " (" + tableName + ")";
    }

    @Override
    public void saveDataSource(AbstractDataSource dataSource) {
        // The cast below relies on createDataSourceTable having produced a DBDataSourceTable, and
        // the table saves its part only after the parent has saved.
        super.saveDataSource(dataSource);
        if (dataSource instanceof DBDataSource) {
            DBDataSource dbDataSource = (DBDataSource) dataSource;
            ((DBDataSourceTable) getDataSourceTable()).saveDataSource(dbDataSource);
        }
    }

    @Override
    protected void setTableModelByDataSource(AbstractDataSource dataSource) {
        super.setTableModelByDataSource(dataSource);
        if (dataSource instanceof DBDataSource) {
            DBDataSource dbDataSource = (DBDataSource) dataSource;
            // The parent sets up the table model first; the table then receives the DB source
            // itself.
            getDataSourceTable().setDataSource(dbDataSource);
        }
    }

    /**
     * @see com.velnonex.ibis.configuration.model.I_ComponentObject#getComponentName()
     */
    @Override
    public String getComponentName() {
        return "DBDatasourceDetails";
    }

}
