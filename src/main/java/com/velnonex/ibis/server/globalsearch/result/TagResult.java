/*
 * Result for a tag hit, filled once by its constructor, with the tagged object's version, name and
 * path kept read-only beside the shared fields.
 */
package com.velnonex.ibis.server.globalsearch.result;

/**
 * A tag found by the global search: the tag is the name, the tagged object's kind the type.
 */
public class TagResult extends GlobalSearchResult {

    private String version;

    private String objectName;

    private String path;

    /**
     * The base fields are private, so name, type and owner go through its setters; the diagram
     * type is left null.
     */
    public TagResult(String tag, String objectType, String owner, String version, String objectName, String path) {
        setName(tag);
        setType(objectType);
        setOwner(owner);
        this.version = version;
        this.objectName = objectName;
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getPath() {
        return path;
    }
}
