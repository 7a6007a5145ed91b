/*
 * Chooses, from a flag fixed at construction, whether build creates a
 * CaseInsensitiveQualifiedColumnName or a plain QualifiedColumnName, so callers share one builder
 * instead of testing the flag each time.
 */
package com.velnonex.ibis.utils.query;

public class QualifiedColumnNameBuilder {
    private final boolean useCaseInsensitiveColumnNames;

    public QualifiedColumnNameBuilder(boolean useCaseInsensitiveColumnNames) {
        this.useCaseInsensitiveColumnNames = useCaseInsensitiveColumnNames;
    }

    QualifiedColumnName build(String schemaName, String tableName, String columnName) {
        QualifiedColumnName qualifiedColumnName;
        if (useCaseInsensitiveColumnNames) {
            qualifiedColumnName = new CaseInsensitiveQualifiedColumnName(schemaName, tableName, columnName);
        } else {
            qualifiedColumnName = new QualifiedColumnName(schemaName, tableName, columnName);
        }
        return qualifiedColumnName;
    }

}
