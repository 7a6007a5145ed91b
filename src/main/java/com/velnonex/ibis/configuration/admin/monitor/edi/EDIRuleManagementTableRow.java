/*
 * Holds one table row as ten String fields in the column order of EDIRuleManagementTableModel. It
 * has getters only and is therefore immutable, and equals, hashCode and toString all cover all ten
 * fields.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import java.util.Objects;
import java.util.StringJoiner;

public class EDIRuleManagementTableRow {

    private final String format;
    private final String ruleName;
    private final String release;
    private final String agency;
    private final String version;
    private final String associationAssigned;
    /**
     * The qualifier and schema values are drawn as icons, and only the exact text "true" selects
     * the first icon.
     */
    private final String qualifier;
    private final String schema;
    private final String modifiedBy;
    private final String modifiedTime;

    /**
     * All parameters are Strings, so arguments passed in the wrong order still compile and end up
     * in the wrong columns; the order matches the model's column indices.
     */
    public EDIRuleManagementTableRow(String format, String ruleName, String release, String agency, String version,
        String associationAssigned, String qualifier, String schema, String modifiedBy, String modifiedTime) {

        this.format = format;
        this.ruleName = ruleName;
        this.release = release;
        this.agency = agency;
        this.version = version;
        this.associationAssigned = associationAssigned;
        this.qualifier = qualifier;
        this.schema = schema;
        this.modifiedBy = modifiedBy;
        this.modifiedTime = modifiedTime;
    }

    public String getFormat() {
        return format;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getRelease() {
        return release;
    }

    public String getAgency() {
        return agency;
    }

    public String getAssociationAssigned() {
        return associationAssigned;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getSchema() {
        return schema;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(final Object o) {
        // The pattern match returns false for null and for objects of any other type, and it binds
        // the cast value as "that".
        if (!(o instanceof EDIRuleManagementTableRow that)) {
            return false;
        }
        // Objects.equals treats two null fields as equal, so rows with the same missing values
        // compare equal.
        return Objects.equals(getFormat(), that.getFormat()) && Objects.equals(getRuleName(), that.getRuleName())
            && Objects.equals(getRelease(), that.getRelease()) && Objects.equals(getAgency(), that.getAgency())
            && Objects.equals(version, that.version)
            && Objects.equals(getAssociationAssigned(), that.getAssociationAssigned())
            && Objects.equals(getQualifier(), that.getQualifier()) && Objects.equals(getSchema(), that.getSchema())
            && Objects.equals(getModifiedBy(), that.getModifiedBy())
            && Objects.equals(getModifiedTime(), that.getModifiedTime());
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal rows always get equal hash
        // codes.
        return Objects.hash(getFormat(), getRuleName(), getRelease(), getAgency(), version, getAssociationAssigned(),
            getQualifier(), getSchema(), getModifiedBy(), getModifiedTime());
    }

    @Override
    public String toString() {
        // For example, the output looks like EDIRuleManagementTableRow[format='X', ruleName='R',
        // ...], and null fields appear as 'null'.
        return new StringJoiner(", ", EDIRuleManagementTableRow.class.getSimpleName() + "[", "]")
            .add("format='" + format + "'")
            .add("ruleName='" + ruleName + "'")
            .add("release='" + release + "'")
            .add("agency='" + agency + "'")
            .add("version='" + version + "'")
            .add("associationAssigned='" + associationAssigned + "'")
            .add("qualifier='" + qualifier + "'")
            .add("schema='" + schema + "'")
            .add("modifiedBy='" + modifiedBy + "'")
            .add("modifiedTime='" + modifiedTime + "'")
            .toString();
    }
}
