/*
 * Configures the standard repository objects panel for files with the xml extension. The tree is
 * restricted by a fixed extension filter, and the title comes from a language key. The overview
 * table is swapped for a standard file list table.
 */
package com.velnonex.ibis.configuration.repository.content.views.xml;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardFileListTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class XmlRepositoryObjectsPanel
  extends StandardRepositoryObjectsPanel {

  private final RepositoryFilter filter = RepositoryFilter.createFileExtensionFilter("xml");

  public XmlRepositoryObjectsPanel() {
    super();
  }
  
  /**
   * Forwards whether the detail panel is shown; the no-argument form leaves that choice to the
   * parent's default.
   */
  public XmlRepositoryObjectsPanel(boolean detailPanelVisible) {
    super(detailPanelVisible);
  }

  @Override
  public String getTitle() {
    return BasePanel.getLangString("Repository.View.Xml");
  }

  @Override
  public RepositoryFilter getTreeFilter() {
    return filter;
  }

  /**
   * Returns a new StandardFileListTable on each call instead of the parent's overview table.
   */
  @Override
  protected AbstractRepositoryFilterTable createOverviewTable() {
    return new StandardFileListTable();
  }

}
