/*
 * Table model that shows each PortalCapabilities row as three read-only columns, vendor, version
 * and url, with localized header texts.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.portal.PortalCapabilities;

public class PortletCapabilitiesTableModel extends AbstractBaseTableModel<PortalCapabilities> {

    public static final int COLUMN_PORTAL_VENDOR = 0;
    public static final int COLUMN_PORTAL_VERSION = 1;
    public static final int COLUMN_PORTAL_URL = 2;

    public PortletCapabilitiesTableModel() {
        // The header order must match the COLUMN_ constants: vendor, version, url.
        super(new String[] {
                BasePanel.getLangString("DeployPortletDialogPortalInfo"),
                BasePanel.getLangString("DeployPortletDialogPortalInfoTableVersion"),
                BasePanel.getLangString("DeployPortletDialogPortalInfoTableUrl")
        });
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Class<PortalCapabilities> getRowClass() {
        return PortalCapabilities.class;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Object getValueAt(PortalCapabilities row, int columnIndex) {
        switch (columnIndex) {
            case COLUMN_PORTAL_VENDOR: return row.getPortalVendor();
            case COLUMN_PORTAL_VERSION: return row.getPortalVersion();
            case COLUMN_PORTAL_URL: return row.getPortalUrl();
            // Any other column index yields a new empty Object rather than null or an exception.
            default: return new Object();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // No cell is editable, whatever its row or column.
        return false;
    }
}
