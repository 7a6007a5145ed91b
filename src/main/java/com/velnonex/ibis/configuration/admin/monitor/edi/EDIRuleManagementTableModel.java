/*
 * Defines a table model with ten columns whose order is fixed by the index constants and matches
 * the localized headers. getValueAt maps each column to a row getter and translates the
 * modified-by value through the bundle. The sort comparator compares the same values that
 * getValueAt returns, so sorting follows the displayed text.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;

import java.util.Comparator;

public class EDIRuleManagementTableModel extends AbstractBaseTableModel<EDIRuleManagementTableRow> {

    /**
     * These indices must stay in line with the header order in getTableHeaders and with the
     * renderer columns 6 and 7 set in EDIRuleManagementTable.
     */
    private static final int FORMAT = 0;
    private static final int RULE_NAME = 1;
    private static final int RELEASE = 2;
    private static final int AGENCY = 3;
    private static final int VERSION = 4;
    private static final int ASSOCIATION_ASSIGNED = 5;
    private static final int QUALIFIER = 6;
    private static final int SCHEMA = 7;
    private static final int MODIFIED_BY = 8;
    private static final int MODIFIED_TIME = 9;

    public EDIRuleManagementTableModel() {
        super(getTableHeaders());
    }

    /**
     * Builds a new bundle on every call and returns the headers in column index order.
     */
    private static String[] getTableHeaders() {
        final EDIRuleManagementResourceBundle bundle = new EDIRuleManagementResourceBundle();
        return new String[] {bundle.getLangString("Table.Column.Format"),
                             bundle.getLangString("Table.Column.RuleName"), bundle.getLangString("Table.Column.Release"),
                             bundle.getLangString("Table.Column.Agency"),
                             bundle.getLangString("Table.Column.Version"),
                             bundle.getLangString("Table.Column.Association"),
                             bundle.getLangString("Table.Column.Qualifier"),
                             bundle.getLangString("Table.Column.Schema"),
                             bundle.getLangString("Table.Column.ModifiedBy"),
                             bundle.getLangString("Table.Column.ModifiedTime")};
    }

    @Override
    public Class<EDIRuleManagementTableRow> getRowClass() {
        return EDIRuleManagementTableRow.class;
    }

    @Override
    public Object getValueAt(EDIRuleManagementTableRow row, int columnIndex) {
        return switch (columnIndex) {
            case FORMAT ->
            row.getFormat();
            case RULE_NAME ->
            row.getRuleName();
            case RELEASE ->
            row.getRelease();
            case AGENCY ->
            row.getAgency();
            case VERSION ->
            row.getVersion();
            case ASSOCIATION_ASSIGNED ->
            row.getAssociationAssigned();
            case QUALIFIER ->
            row.getQualifier();
            case SCHEMA ->
            row.getSchema();
            // Only modified-by is translated; the other columns show the row's raw strings.
            case MODIFIED_BY ->
            getLangStringForEDIMessages(row.getModifiedBy());
            case MODIFIED_TIME ->
            row.getModifiedTime();
            // Any index outside zero to nine yields an empty string instead of failing.
            default ->
            "";
        };
    }

    /**
     * For example, a modified-by value of "system" is looked up as "EDI.system"; if the lookup
     * gives null, "system" itself is shown. A new bundle is fetched on each call.
     */
    private String getLangStringForEDIMessages(final String i18nKey) {
        final EDIRuleManagementResourceBundle bundle = new EDIRuleManagementResourceBundle();
        final String i18nKeyValue = bundle.getLangString("EDI." + i18nKey);
        return i18nKeyValue != null ? i18nKeyValue : i18nKey;
    }

    @Override
    public Comparator<EDIRuleManagementTableRow> getSortComparator(final int columnIndex, final Integer sortOrder) {
        // Delegates to getValueAt, so modified-by sorts by its translated text rather than the
        // stored key.
        return new AbstractTableSortComparator<EDIRuleManagementTableRow>(columnIndex, sortOrder) {
            @Override
            public Object getColumnValue(final EDIRuleManagementTableRow object, final int columnIndex) {
                return EDIRuleManagementTableModel.this.getValueAt(object, columnIndex);
            }
        };
    }
}
