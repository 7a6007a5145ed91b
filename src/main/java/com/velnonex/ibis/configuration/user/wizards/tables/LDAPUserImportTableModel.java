/*
 * Table model for the LDAP user import table, one LDAPUserImportTableRow per user. Its columns are
 * built from the server's user attribute properties: a DoImport check column first, then each
 * attribute except the server DN attribute, with a repeat-password column inserted right after
 * Password. Column properties sit in a static list that index lookups, the column predicates,
 * editing rules and value access all read, so the most recently constructed model defines the
 * layout for every instance.
 */
package com.velnonex.ibis.configuration.user.wizards.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LDAPUserImportTableModel extends AbstractBaseTableModel<LDAPUserImportTableRow> {
    /**
     * Parallel to the header array: position i holds the property for column i.
     */
    private static final List<IBISProperty> columns = new ArrayList<>();

    /**
     * Example: user attributes UserName, Password and DN, with DN as the server DN attribute and
     * every display name set, give columns DoImport, UserName, Password, PasswordRetry at indexes
     * 0 to 3.
     */
    private static String[] createTableHeader(String serverDNAttributeName) {
        List<String> columnNames = new ArrayList<>();
        // the column list is rebuilt for every new model
        columns.clear();

        final BooleanProperty importProperty = new BooleanProperty(LDAPUserImportTableRow.COLUMN_DO_IMPORT_IDENTIFIER);
        importProperty.setDisplayName("LDAPCheckImport");
        addColumnProperty(columnNames, importProperty);

        final MapProperty userAttributes = ServerConfiguration.getUserAttributes();
        for (String attributeName : userAttributes.getPropertyNames()) {
            if (isNotServerDNAttribute(attributeName, serverDNAttributeName)) {
                final IBISProperty property = userAttributes.get(attributeName);
                // Attributes without a display name get no column.
                if (StringUtils.isNotEmpty(property.getDisplayName())) {
                    addColumnProperty(columnNames, property);
                }
                // This check is independent of the display name test, so PasswordRetry is added
                // even when Password itself got no column.
                if (attributeName.equals(LDAPUserImportTableRow.COLUMN_PASSWORD_IDENTIFIER)) {
                    final PasswordProperty retryPasswordProperty = new PasswordProperty(LDAPUserImportTableRow.COLUMN_PASSWORD_RETRY_IDENTIFIER);
                    retryPasswordProperty.setDisplayName("RetryPwd");
                    addColumnProperty(columnNames, retryPasswordProperty);
                }
            }
        }
        return columnNames.toArray(new String[columnNames.size()]);
    }

    /**
     * Adding to both lists together keeps header index and column index aligned.
     */
    private static void addColumnProperty(List<String> columnNames, IBISProperty property) {
        columnNames.add(property.getDisplayName());
        columns.add(property);
    }

    private static boolean isNotServerDNAttribute(String attributeName, String serverDNAttributeName) {
        return !attributeName.equals(serverDNAttributeName);
    }

    public LDAPUserImportTableModel(String serverDNAttributeName) {
        super(createTableHeader(serverDNAttributeName));
    }

    @Override
    public Class<LDAPUserImportTableRow> getRowClass() {
        return LDAPUserImportTableRow.class;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_DO_IMPORT_IDENTIFIER)) {
            return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }

    /**
     * An index past the column list makes ArrayList.get throw IndexOutOfBoundsException.
     */
    private String getColumnIdentifier(int columnIndex) {
        return columns.get(columnIndex).getName();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (isUserNameColumn(columnIndex)) {//user name is never editable
            return false;
        }
        // Without LDAP auto synchronization every column except the user name is editable.
        if (!ServerConfiguration.isLDAPAutoSynchronizing()) {
            return true;
        }
        if (getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_DO_IMPORT_IDENTIFIER)) {
            return true;
        }
        if (isPasswordColumn(columnIndex) || isRetryPasswordColumn(columnIndex)) {
            return !ServerConfiguration.isLDAPAutoSynchronizing();
        }
        // Remaining columns are editable only if their attribute is neither present in the LDAP
        // attribute map nor listed in noLDAPSyncAttributes; an attribute found in the LDAP
        // attribute map, for example, stays locked.
        final MapProperty ldapAttributes = ServerConfiguration.getLDAPAttributes();
        final IBISProperty column = columns.get(columnIndex);
        return !ldapAttributes.containsProperty(column.getName()) && !IBISUserEntity.noLDAPSyncAttributes.contains(column.getName());
    }

    @Override
    public Object getValueAt(LDAPUserImportTableRow row, int columnIndex) {
        String columnId = getColumnIdentifier(columnIndex);
        if (columnId.equals(LDAPUserImportTableRow.COLUMN_DO_IMPORT_IDENTIFIER)) {
            // A row with no DoImport value yields an empty string, which Boolean.valueOf turns
            // into false.
            return Boolean.valueOf(row.getColumnValue(columnId));
        }
        return row.getColumnValue(columnId);
    }

    @Override
    public void setValueAt(Object value, LDAPUserImportTableRow row, int columnIndex) {
        String columnId = getColumnIdentifier(columnIndex);
        if (columnId.equals(LDAPUserImportTableRow.COLUMN_DO_IMPORT_IDENTIFIER)) {
            // Check box state is stored as the string true or false.
            row.setColumnValue(columnId, String.valueOf(value));
        } else {
            // Values for other columns must be Strings or null; any other type fails the cast.
            row.setColumnValue(columnId, (String) value);
        }
    }

    public boolean isProcessRoleColumn(int columnIndex) {
        return getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_PROCESS_ROLE_IDENTIFIER);
    }

    public boolean isUserRoleColumn(int columnIndex) {
        return getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_ROLE_IDENTIFIER);
    }

    public boolean isUserGroupColumn(int columnIndex) {
        return getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_USER_GROUP_IDENTIFIER);
    }

    public boolean isUserNameColumn(int columnIndex) {
        return getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_USER_NAME_IDENTIFIER);
    }

    public boolean isPasswordColumn(int columnIndex) {
        return getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_PASSWORD_IDENTIFIER);
    }

    public boolean isRetryPasswordColumn(int columnIndex) {
        return getColumnIdentifier(columnIndex).equals(LDAPUserImportTableRow.COLUMN_PASSWORD_RETRY_IDENTIFIER);
    }
}
