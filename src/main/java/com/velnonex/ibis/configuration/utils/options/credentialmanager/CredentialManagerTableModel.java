/*
 * Maps each CredentialRow to its displayed columns: index 0 gives the alias, 1 the type, and any
 * other index the expiry text, so column 2 shows expiry and the row's other fields are never
 * shown.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

public class CredentialManagerTableModel extends AbstractBaseTableModel<CredentialRow> {

    /**
     * Constructor
     */
    public CredentialManagerTableModel(String[] header) {
        super(header);
    }

    @Override
    public Class<CredentialRow> getRowClass() {
        return CredentialRow.class;
    }

    @Override
    public Object getValueAt(CredentialRow row, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return row.getAlias();
            case 1:
                return row.getType();
            default:
                return row.getExpiry();
        }
    }
}
