package com.velnonex.ibis.utils.query;

import java.util.Locale;

/**
 * A qualified column name whose column part is compared ignoring case.
 */
class CaseInsensitiveQualifiedColumnName extends QualifiedColumnName {

    CaseInsensitiveQualifiedColumnName(String schemaName, String tableName, String columnName) {
        super(schemaName, tableName, columnName);
    }

    @Override
    protected String getComparableColumnName() {
        return columnName == null ? null : columnName.toUpperCase(Locale.ROOT);
    }
}
