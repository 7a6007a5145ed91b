/*
 * Picks tree icons for user and group nodes: groups show an open or closed group icon depending on
 * whether they are expanded, and users show the user icon. Values that are not UserTreeNode
 * instances keep whatever the base renderer set, with the user icon as the default leaf icon.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;

/**
 * Tree cell renderer that shows different icons for users and user groups.
 */
public class TreeNodeRenderer extends BaseTreeCellRenderer {

  private static final IBISTracer Tracer = IBISTracer.getTracer(TreeNodeRenderer.class);
  
  private static ImageIcon ACTIVATED_USER_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_user_16.png");

  private static ImageIcon USERGROUP_OPEN_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_usergroup_blue_16.png");

  private static ImageIcon USERGROUP_CLOSED_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/leaf_group_closed_16.png");

  public TreeNodeRenderer() {
    super();
    if(Tracer.isDebugEnabled())
      Tracer.debug("TreeNodeRenderer: constructor");
    // Makes the user icon the default leaf icon for nodes that are not UserTreeNode instances.
    setLeafIcon(ACTIVATED_USER_ICON);
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
    // The base renderer is called first so that text and selection styling are set before the icon
    // is replaced.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

    if (value instanceof UserTreeNode) {
      UserTreeNode userNode = (UserTreeNode) value;
      if (userNode.isGroup()) {
        if (expanded) {
          setIcon(USERGROUP_OPEN_ICON);
        }
        else {
          setIcon(USERGROUP_CLOSED_ICON);
        }
      }
      else {
        setIcon(ACTIVATED_USER_ICON);
      }
    }
    return this;
  }

}
