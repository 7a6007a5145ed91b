/*
 * Bean that setters fill with the details of one repository version. Its natural order passes the
 * names to VersionComparator, so sorting with COMPARATOR gives the same order as a plain sort. The
 * tag list is created once and handed out live, so tags are added through getTagNames because
 * there is no setter.
 */
package com.velnonex.ibis.configuration.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.velnonex.ibis.configuration.versioning.VersionComparator;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

/**
 * One version of a repository object as the server lists it: name, creation time, creator, comment,
 * the object's properties and the tags on it. Versions order by their name ("1.9" before "1.10").
 */
public class RepositoryVersion implements Comparable<RepositoryVersion> {
    /** Orders versions by name, lowest version first. */
    public static final Comparator<RepositoryVersion> COMPARATOR = Comparator.naturalOrder();

    private String name;
    private Date created;
    private String creator;
    private String comment;
    private RepositoryObject object;
    /**
     * Final and never replaced. The getter returns this same list, so changes made through it are
     * kept on the version.
     */
    private final List<String> tagNames = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    /**
     * The getter is named getCreatedBy and the setter setCreator; both use the creator field.
     */
    public String getCreatedBy() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public RepositoryObject getObject() { return object; }
    public void setObject(RepositoryObject object) { this.object = object; }
    public List<String> getTagNames() { return tagNames; }

    @Override
    public int compareTo(RepositoryVersion o) {
        // Reads the name fields directly, so a version whose name is not set yet reaches
        // VersionComparator as null.
        return VersionComparator.INSTANCE.compare(name, o.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
