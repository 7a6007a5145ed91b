/*
 * Mutable holder for tag names and tag comments used during import. ImportDataParams keeps it in a
 * transient field, so its values do not survive serialization of the params object.
 */
package com.velnonex.ibis.server.data.importexport;

/**
 * Plain Old Java Object for ImportData
 */
public class ImportDataPOJO {

    private String tagNames;
    private String tagComments;

    public String getTagNames() {
        return tagNames;
    }

    public void setTagNames(String tagNames) {
        this.tagNames = tagNames;
    }

    public String getTagComments() {
        return tagComments;
    }

    public void setTagComments(String tagComments) {
        this.tagComments = tagComments;
    }

    @Override
    public String toString() {
        return "ImportDataPOJO{" +
                "tagNames='" + tagNames + '\'' +
                ", tagComments='" + tagComments + '\'' +
                '}';
    }
}
