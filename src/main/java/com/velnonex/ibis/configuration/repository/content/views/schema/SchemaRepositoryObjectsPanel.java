/*
 * Repository view for XML Schema files. The no-argument and flag constructors chain down to a
 * filter for the xsd extension, while the three-argument constructor accepts any filter. The
 * overview table is a SchemaFileListTable. The count of hidden entries is derived from the tree
 * node's object count and the table's row count.
 */
package com.velnonex.ibis.configuration.repository.content.views.schema;

import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.List;

public class SchemaRepositoryObjectsPanel extends StandardRepositoryObjectsPanel {

   private final RepositoryFilter filter;

   public SchemaRepositoryObjectsPanel() {
      this(true);
   }

   public SchemaRepositoryObjectsPanel(boolean detailPanelVisible) {
      this(detailPanelVisible, RepositoryFilter.createFileExtensionFilters(List.of("xsd")));
   }

   /**
    * The given filter is stored as is and returned by getTreeFilter.
    */
   public SchemaRepositoryObjectsPanel(boolean detailPanelVisible, RepositoryFilter fileExtensionFilters) {
      super(detailPanelVisible);
      filter = fileExtensionFilters;
   }

   @Override
   public RepositoryFilter getTreeFilter() {
      return filter;
   }

   @Override
   public String getTitle() {
      return BasePanel.getLangString("Repository.View.Schema");
   }

   @Override
   protected AbstractRepositoryFilterTable createOverviewTable() {
      return new SchemaFileListTable();
   }

   /**
    * Number of objects under the given tree node which are not displayed in the overview table.
    *
    * @param repositoryTreeNode the tree node whose objects are counted
    * @return number of filtered entries, never negative
    */
   @Override
   protected long countFilteredEntries(RepositoryTreeNode repositoryTreeNode) {
      final long numberOfAllObjectsUnderCurrentRepositoryTreeNodes = repositoryTreeNode.getNumberOfObjects();
      // The int row count widens to long for the comparison and subtraction below.
      final int numberOfDisplayedRows = getOverviewTable().getRowCount();

      // Clamps at zero: 10 objects and 4 rows give 6, while 3 objects and 5 rows give 0 instead of
      // -2.
      if (numberOfAllObjectsUnderCurrentRepositoryTreeNodes < numberOfDisplayedRows) {
         return 0L;
      }

      return numberOfAllObjectsUnderCurrentRepositoryTreeNodes - numberOfDisplayedRows;
   }

}
