package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.io.Serializable;

/**
 * One table row wrapping a repository object. AbstractRepositoryFilterTableModel shows getIcon and
 * getName directly in the icon and name columns.
 */
public interface I_RepositoryFilterTableRow
        extends Serializable {

    /**
     * Returns the repository object.
     *
     * @return
     */
    public RepositoryObject getRepositoryObject();

    /**
     * Replaces the repository object
     * used when a repository file will be renamed.
     *
     * @param repositoryObject
     */
    public void setRepositoryObject(RepositoryObject repositoryObject);

    /**
     * Returns the icon id, if no icon is set, return null.
     *
     * @return
     */
    public String getIcon();

    /**
     * Returns the name.
     *
     * @return
     */
    public String getName();
}
