/*
 * Holds one row of the EDI rule management table as ten string fields, each null until its setter
 * is called. The utility fills it from server details, and the table and actions read it back
 * through the getters. Equality and hashing cover all ten fields, and toString lists them for
 * logging.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import java.util.Objects;

/**
 * The object is mutable and built with no arguments, so callers must set every field they need
 * through the setters.
 */
public class EDIRuleManagementVO {

    private String format;
    /**
     * The download action passes this value to the server download and also uses it as the local
     * file name.
     */
    private String ruleName;
    private String release;
    private String agency;
    private String version;
    private String associationAssigned;
    private String qualifier;
    private String schema;
    private String modifiedBy;
    private String modifiedTime;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAssociationAssigned(String associationAssigned) {
        this.associationAssigned = associationAssigned;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedTime(String modifiedTime) {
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EDIRuleManagementVO that = (EDIRuleManagementVO) o;
        // Two objects are equal only when all ten fields match, with null matching null. version
        // is read straight from the field, which gives the same value as its getter.
        return Objects.equals(getFormat(), that.getFormat())
                && Objects.equals(getRuleName(), that.getRuleName())
                && Objects.equals(getRelease(), that.getRelease())
                && Objects.equals(getAgency(), that.getAgency())
                && Objects.equals(version, that.version)
                && Objects.equals(getAssociationAssigned(), that.getAssociationAssigned())
                && Objects.equals(getQualifier(), that.getQualifier())
                && Objects.equals(getSchema(), that.getSchema())
                && Objects.equals(getModifiedBy(), that.getModifiedBy())
                && Objects.equals(getModifiedTime(), that.getModifiedTime());
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects share a hash. Changing
        // any field through a setter after storing the object in a hash-based collection makes it
        // unfindable there.
        return Objects.hash(getFormat(), getRuleName(), getRelease(), getAgency(), version,
                getAssociationAssigned(), getQualifier(), getSchema(), getModifiedBy(), getModifiedTime());
    }

    @Override
    public String toString() {
        // The associationAssigned value is printed under the label description.
        return "EDIRuleManagementVO{" +
                "format='" + format + '\'' +
                ", ruleName='" + ruleName + '\'' +
                ", release='" + release + '\'' +
                ", agency='" + agency + '\'' +
                ", version='" + version + '\'' +
                ", description='" + associationAssigned + '\'' +
                ", qualifier='" + qualifier + '\'' +
                ", schema='" + schema + '\'' +
                ", modifiedBy='" + modifiedBy + '\'' +
                ", modifiedTime='" + modifiedTime + '\'' +
                '}';
    }
}
