package com.velnonex.ibis.configuration.repository.browser;

/**
 * Interface for double click listeners on a repository file filter panel.
 * 
 *
 */
public interface I_RepositoryFileFilterPanelDoubleClickListener
{
  /**
   * Will be executed on a double click.
   */
  public void doubleClicked();
}
