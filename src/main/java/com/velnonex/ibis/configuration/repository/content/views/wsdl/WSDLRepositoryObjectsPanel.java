/*
 * Configures the standard repository objects panel to list only objects with the wsdl file
 * extension under a localized title; both constructors pass straight through to the parent.
 */
package com.velnonex.ibis.configuration.repository.content.views.wsdl;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class WSDLRepositoryObjectsPanel extends StandardRepositoryObjectsPanel {

  /**
   * Built once per panel, so every getTreeFilter call hands out the same filter instance.
   */
  private final RepositoryFilter filter = RepositoryFilter.createFileExtensionFilter("wsdl");

  public WSDLRepositoryObjectsPanel() {
    super();
  }
  
  public WSDLRepositoryObjectsPanel(boolean detailPanelVisible) {
    super(detailPanelVisible);
  }

  @Override
  public RepositoryFilter getTreeFilter() {
    return filter;
  }

  @Override
  public String getTitle() {
    return BasePanel.getLangString("Repository.View.WSDL");
  }

}
