/*
 * Maps each SystemConnection row to four columns: type, connection URL, module name and owner. The
 * headers are read from SystemConnectionsResourceBundle in that same order.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

public class SystemConnectionsTableModel extends AbstractBaseTableModel<SystemConnection>
{
    /**
     * These indexes must match the header order in getTableHeaders; VALUE is index 1 and holds the
     * connection URL.
     */
    private static final int MODULE_TYPE = 0;
    private static final int VALUE = 1;

    private static final int MODULE_NAME = 2;

    private static final int OWNER = 3;

    public SystemConnectionsTableModel()
    {
        // The headers are built in a static method because nothing can run before the super call
        // in a constructor.
        super(getTableHeaders());
    }

    private static String[] getTableHeaders()
    {
        SystemConnectionsResourceBundle bundle = new SystemConnectionsResourceBundle();

        return new String[] {
                bundle.getLangString("Table.Column.Type"),
                bundle.getLangString("Table.Column.ConnectionURL"),
                bundle.getLangString("Table.Column.ModuleName"),
                bundle.getLangString("Table.Column.Owner")
        };
    }

    @Override
    public Class<SystemConnection> getRowClass()
    {
        return SystemConnection.class;
    }

    @Override
    public Object getValueAt(SystemConnection row, int columnIndex)
    {
        if (columnIndex == MODULE_TYPE)
        {
            return row.getModuleType();
        }
        if (columnIndex == MODULE_NAME)
        {
            return row.getModuleName();
        }
        if (columnIndex == VALUE)
        {
            return row.getConnectionURL();
        }
        if (columnIndex == OWNER)
        {
            return row.getOwner();
        }
        // Any index outside 0 to 3 yields an empty string instead of throwing.
        return "";
    }
}
