/*
 * Renders the configuration tree in three styles on top of BaseTreeCellRenderer. The server
 * information node gets the look-and-feel closed-folder icon, category nodes are drawn bold, and
 * every other node is drawn plain with a fixed leaf icon. Compare nodes, when this renderer is
 * used for them, also get a foreground colour computed from their compare results.
 */
package com.velnonex.ibis.configuration.admin.configuration.tree;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationCategoryTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerInformationTreeNode;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.compare.tree.ServerConfigCompareTreeNode;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.UIManager;

public class ServerConfigurationTreeCellRenderer extends BaseTreeCellRenderer {

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
         boolean focus) {

      // The base call sets text, colours and default icon first; the branches below then override
      // only icon, font and foreground.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

      // Tested before the category check because the information node is added as a category node
      // type; without this branch it would fall into the bold category branch.
      if (value instanceof ServerInformationTreeNode) {
         // ServerInformationTreeNode
         setIcon(UIManager.getIcon("Tree.closedIcon"));
         
      } else if (!(value instanceof ServerConfigurationCategoryTreeNode)) {
         
         // The colour is set after super, so it replaces the foreground the base renderer chose
         // for this row.
         if(value instanceof ServerConfigCompareTreeNode){
            ServerConfigCompareTreeNode node = (ServerConfigCompareTreeNode)value;
            setForeground(CompareResultUtil.setColorCoding(node.getResults()));
         }
         
         // The renderer component is reused across rows, so the font is reset to plain explicitly;
         // otherwise a bold font left by a previous category row would carry over.
         setFont(getFont().deriveFont(Font.PLAIN));
         setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_dirconfig_16.png"));
         
      } else {
         // Category for every function group (TreeNode with Subnodes).
         setFont(getFont().deriveFont(Font.BOLD));
      }
      
      // The same component instance is returned for every cell.
      return this;
   }

}
