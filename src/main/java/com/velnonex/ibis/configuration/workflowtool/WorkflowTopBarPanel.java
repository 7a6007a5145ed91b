/*
 * Stacks three full-row sections in a top bar: a title panel whose description shows the
 * workflow's path, a warning panel and an information panel, and it draws a separator line along
 * the bottom. setWorkflow clears every section and then fills the description from the given
 * node's tree path. setScaler rebuilds that description for the node the workflow panel is
 * displaying and adds a zoom percentage. The isBOD flag set by the two-argument setInformation
 * stays in effect for later one-argument calls.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.TopBarInformationPanel;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.tree.TreeNode;

/**
 * contains meta information of the currently selected workflow
 */
public class WorkflowTopBarPanel extends GradientPanel
{
   private static final long serialVersionUID = 1L;

   private final TopBarGradientTitlePanel workflowNodePanel;
   private final TopBarWarningPanel warningContentPanel;
   private final TopBarInformationPanel informationContentPanel;
   /**
    * Sticky flag: only the two-argument setInformation changes it, and every later one-argument
    * call keeps using the last value.
    */
   private boolean isBOD;

   public WorkflowTopBarPanel()
   {
      super(new PropertyLayout(5, 5));
      this.isBOD = false;

      this.workflowNodePanel = new TopBarGradientTitlePanel();
      this.warningContentPanel = new TopBarWarningPanel();
      this.informationContentPanel = new TopBarInformationPanel();

      this.add(workflowNodePanel, "FullRow");
      this.add(warningContentPanel, "FullRow");
      this.add(informationContentPanel, "FullRow");
   }

   @Override
   public void paint(Graphics g)
   {
      super.paint(g);
      // Drawn after super.paint so the line sits on top of the child panels rather than under
      // them.
      drawHorizontalLineAtBottom(g);
   }

   private void drawHorizontalLineAtBottom(Graphics g)
   {
      g.setColor(getBackground().darker());
      // Uses height minus one so the line falls on the last visible pixel row; at y equal to the
      // height it would be clipped.
      int y = this.getHeight() - 1;
      g.drawLine(0, y, this.getWidth(), y);
   }

   public void setInformation(String text, boolean isBOD)
   {
      this.isBOD = isBOD;
      setInformation(text);
   }

   public void setInformation(String text)
   {
      // Unset text clears the panel to an empty string instead of passing the value through.
      if (StringUtil.isNotSet(text))
      {
         informationContentPanel.setText("");
      }
      else
      {
         if (this.isBOD)
         {
            informationContentPanel.setText(text, isBOD);
         }
         else
         {
            informationContentPanel.setText(text);
         }
      }
      // Invalidating lets the layout recompute row heights, because new text can wrap to a
      // different number of lines.
      this.invalidate();
      this.repaint();
   }

   public void setWarning(String text)
   {
      if (StringUtil.isNotSet(text))
      {
         warningContentPanel.setText("");
      }
      else
      {
         warningContentPanel.setText(text);
      }
      this.invalidate();
      this.repaint();
   }

   public void setScaler(double scaleFactor)
   {
      // The description comes from the node the workflow panel is displaying now, not from the
      // node last passed to setWorkflow.
      String description = getWorkflowDescription(BasePanel.getWorkflowPanel().getWorkflowTreeNodeInDisplay());

      // The cast truncates. A scale of 1.0 gives 100 and the bare description, 1.5 gives "
      // (150%)", and 0.999 gives 99, so a suffix still appears.
      int factor = (int) (scaleFactor * 100.0);
      if (factor == 100)
      {
         workflowNodePanel.setDescription(description);
      }
      else
      {
         String scale = " (" + factor + "%)";
         workflowNodePanel.setDescription(description + scale);
      }
   }

   public void setWorkflow(WorkflowTreeNode workflowTreeNode)
   {
      // Everything is cleared first, so a null node leaves an empty bar and a new node never shows
      // stale warning or information text.
      setWarning("");
      setInformation("");
      workflowNodePanel.setTitle("");
      workflowNodePanel.setDescription("");

      if (workflowTreeNode != null)
      {
         // The setTitle override below always passes an empty string to its superclass, so the
         // node reaches the bar only through the description.
         workflowNodePanel.setTitle(workflowTreeNode.toString());
         String description = getWorkflowDescription(workflowTreeNode);
         workflowNodePanel.setDescription(description);
      }

      workflowNodePanel.invalidate();
      workflowNodePanel.repaint();
   }

   private String getWorkflowDescription(WorkflowTreeNode workflowTreeNode)
   {
      StringBuilder builder = new StringBuilder();
      // Walks the path from the node up to the root and prepends each element. It stops at the
      // first root user or usergroup folder, which adds its owner name instead of its own text.
      // For example, path root, owner folder of "ops", "sub", "wf" gives " / ops / sub / wf". With
      // no such folder, every element is included, the root as well. Each path element is cast to
      // WorkflowTreeNode.
      TreeNode[] path = workflowTreeNode.getPath();
      for (int i = path.length - 1; i >= 0; i--)
      {
         WorkflowTreeNode treeNode = (WorkflowTreeNode) path[i];
         if (treeNode.isRootUserOrUsergroupFolder())
         {
            builder.insert(0, " / " + treeNode.getOwnerName());
            break;
         }
         builder.insert(0, " / " + treeNode);
      }
      return builder.toString();
   }

   /**
    * Title panel with a wrapping description label added at BorderLayout.SOUTH; its title text is
    * always kept empty.
    */
   private static class TopBarGradientTitlePanel extends GradientTitlePanel
   {
      private final IBISWrappingLabel descriptionPanel;

      public TopBarGradientTitlePanel()
      {
         super("");
         this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         descriptionPanel = new IBISWrappingLabel();
         this.add(descriptionPanel, BorderLayout.SOUTH);
      }

      public void setDescription(String description)
      {
         descriptionPanel.setText(description);
      }

      public String getDescription()
      {
         return descriptionPanel.getText();
      }

      @Override
      public void setTitle(String title)
      {
         // Ignores the argument, so the inherited title stays empty whatever a caller passes.
         super.setTitle("");
      }
   }
}
