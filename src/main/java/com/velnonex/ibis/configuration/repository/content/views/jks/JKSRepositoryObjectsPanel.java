/*
 * Repository view that shows only files with the jks extension, titled from the language resources
 * and listed in the standard file table.
 */
package com.velnonex.ibis.configuration.repository.content.views.jks;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardFileListTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class JKSRepositoryObjectsPanel extends StandardRepositoryObjectsPanel {
   
   /**
    * Created once per panel, so every getTreeFilter call returns the same filter object.
    */
   private final RepositoryFilter filter = RepositoryFilter.createFileExtensionFilter("jks");

   public JKSRepositoryObjectsPanel() {
      super();
   }
   
   /**
    * The flag is passed straight to the base panel constructor.
    */
   public JKSRepositoryObjectsPanel(boolean detailPanelVisible) {
      super(detailPanelVisible);
   }

   @Override
   public RepositoryFilter getTreeFilter() {
      return filter;
   }

   @Override
   public String getTitle() {
      return BasePanel.getLangString("Repository.View.Jks");
   }
   
   @Override
   protected AbstractRepositoryFilterTable createOverviewTable() {
      return new StandardFileListTable() ;
   }
}
