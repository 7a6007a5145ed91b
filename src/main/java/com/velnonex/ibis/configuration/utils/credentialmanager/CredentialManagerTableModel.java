/*
 * Maps each CredentialRow to the five table columns in header order: alias, type, expiry, updated
 * by and updated on.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

public class CredentialManagerTableModel extends AbstractBaseTableModel<CredentialRow> {

    public CredentialManagerTableModel(final String[] header) {
        super(header);
    }

    @Override
    public Class<CredentialRow> getRowClass() {
        return CredentialRow.class;
    }

    @Override
    public Object getValueAt(CredentialRow row, int columnIndex) {
        // fixed schema for columns 0..4
        return switch (columnIndex) {
            case 0 -> row.getAlias();
            case 1 -> row.getType();
            case 2 -> row.getExpiry();
            case 3 -> row.getUpdatedBy();
            // The default branch covers column 4 and any higher index, which all show the
            // updated-on value.
            default -> row.getUpdatedOn();
        };
    }
}
