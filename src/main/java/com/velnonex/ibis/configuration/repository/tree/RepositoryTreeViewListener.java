/*
 * Callback pair that lets an object learn when an AbstractRepositoryFilterPanel view is activated
 * or deactivated.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;

public interface RepositoryTreeViewListener {

    void viewActivated(final AbstractRepositoryFilterPanel view);

    void viewDeactivated(final AbstractRepositoryFilterPanel view);

}
