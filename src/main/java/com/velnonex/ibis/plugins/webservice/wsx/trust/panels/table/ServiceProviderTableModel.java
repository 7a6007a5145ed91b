/*
 * Table model for endpoint rows with three read-only columns: the URI, the certificate's end date,
 * and the certificate's full toString text. Sorting passes the comparator the same values that the
 * cells display.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ServiceProviderTableModel extends AbstractBaseTableModel<STSProtectedEndpointData>{

    /**
     * Column indexes in the same order as the headers built in the constructor.
     */
    public static int ENDPOINT_URI = 0;
    public static int ENDPOINT_CERT_VALITY = 1;
    public static int ENDPOINT_CERT_EXTEDED_IFOS = 2;

    public ServiceProviderTableModel() {
        super(new String[]{BasePanel.getLangString("STS_ServiceProvider.EndpointURIColumnHeader"),
                           BasePanel.getLangString("STS_ServiceProvider.X509ValidUntil"),
                           BasePanel.getLangString("STS_ServiceProvider.X509InfoColumnHeader")});
    }

    public Class<STSProtectedEndpointData> getRowClass() {
        return STSProtectedEndpointData.class;
    }

    public Object getValueAt(STSProtectedEndpointData row, int columnIndex) {
        if (columnIndex == ENDPOINT_URI) {
            return row.uri;
        } else if (row.certificate == null) {
            return null;
        } else if (columnIndex == ENDPOINT_CERT_VALITY) {
        // The end date is shown with the default locale's medium date-time pattern. Columns 1 and
        // 2 are empty when the row has no certificate.
        return new SimpleDateFormat(((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())).toPattern(),Locale.getDefault()).format(new Date(row.certificate.getNotAfter().getTime()));
        }
        else if (columnIndex == ENDPOINT_CERT_EXTEDED_IFOS) {
            // The whole certificate dump is used as the cell text.
            return row.certificate.toString();
        }
        return null;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Comparator<STSProtectedEndpointData> getSortComparator(int column, Integer sortOrder) {
        // For the date column the comparator receives the formatted strings rather than dates, and
        // null for rows without a certificate.
        return new AbstractTableSortComparator<STSProtectedEndpointData>(column, sortOrder) {
            @Override
            public Object getColumnValue(STSProtectedEndpointData stsProtectedEndpointData, int columnIndex) {
                return getValueAt(stsProtectedEndpointData, columnIndex);
            }
        };
    }
}
