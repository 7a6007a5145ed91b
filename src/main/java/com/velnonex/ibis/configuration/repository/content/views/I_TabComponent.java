/*
 * Contract for tabs that redraw their content for a given repository object.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

public interface I_TabComponent {

    public void reloadTab(RepositoryObject repositoryObject);
}
