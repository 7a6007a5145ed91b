package com.velnonex.ibis.utils.query;

import java.util.Objects;

/**
 * A column name together with its schema and table; used as a cache key.
 */
class QualifiedColumnName {
    protected final String schemaName;
    protected final String tableName;
    protected final String columnName;

    QualifiedColumnName(String schemaName, String tableName, String columnName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
    }

    protected String getComparableColumnName() {
        return columnName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        QualifiedColumnName other = (QualifiedColumnName) obj;
        return Objects.equals(schemaName, other.schemaName) && Objects.equals(tableName, other.tableName)
            && Objects.equals(getComparableColumnName(), other.getComparableColumnName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaName, tableName, getComparableColumnName());
    }
}
