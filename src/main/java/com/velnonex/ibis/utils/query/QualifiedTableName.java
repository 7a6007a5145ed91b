package com.velnonex.ibis.utils.query;

import java.util.Objects;

/**
 * A table name together with its schema; used as a cache key.
 */
class QualifiedTableName {
    private final String schemaName;
    private final String tableName;

    QualifiedTableName(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QualifiedTableName)) {
            return false;
        }
        QualifiedTableName other = (QualifiedTableName) obj;
        return Objects.equals(schemaName, other.schemaName) && Objects.equals(tableName, other.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaName, tableName);
    }
}
