package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

/**
 * Maps between table rows and repository objects. AbstractRepositoryFilterTableModel returns null
 * or -1 when nothing matches.
 */
public interface I_RepositoryFilterTableModel<T> {

    /**
     * Returns the RepositoryObject associated with the given view row index.
     *
     * @param rowIndex the view index of the row
     * @return the RepositoryObject
     */
    public RepositoryObject getRepositoryObject(final int rowIndex);

    /**
     * Finds the row index (relating to the view!) for the given RepositoryObject.
     *
     * @param repositoryObject the RepositoryObject for which to find the view row index
     * @return the view index for the row
     */
    public int getRowIndex(RepositoryObject repositoryObject);
}
