/*
 * Offers one action that either activates or deactivates the modules selected on a draw surface,
 * choosing by how many of them are already active. Selected element ids are resolved through the
 * model and filtered to technical workflow modules whose module data is present and not reported
 * as blocked, but only when the surface shows the head version. Each module is then mapped to its
 * node in the server module tree. If half or fewer of those nodes are active, activation is
 * chosen, otherwise deactivation. The label is fixed in the constructor, while perform,
 * canUseAction and canPerform repeat the choice against the current selection.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ServerModuleActivateAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleDeActivateAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Action to activate or deactivate Modules
 *
 */
public class ActivateOrDeactivateModuleAction extends AbstractToolsetAction
{

  /**
   * <p>Represents 50%</p>
   */
  private static final double FIFTY_PERCENT = 0.5d;
  /**
   * Holds the surface whose selection is read again on every call; no node list is cached, so the
   * chosen action follows later selection changes.
   */
  private final DrawSurface drawSurface;

  public ActivateOrDeactivateModuleAction(final DrawSurface drawSurface)
  {
    // The label is computed once from the selection at construction, and this class does not
    // rename the action afterwards, so a later perform may run the other action than the label
    // says.
    super(getActionName(drawSurface));
    this.drawSurface = drawSurface;
  }


  private static String getActionName(final DrawSurface drawSurface)
  {
    final List<ModuleTreeNode> moduleTreeNodeList = getModuleTreeNodeList(drawSurface);
    final int activeModulesCount = getActiveModulesCount(moduleTreeNodeList);
    // Example: 1 of 3 nodes active gives 0.33, so the label is activate; 2 of 3 gives 0.67, so it
    // is deactivate; no nodes gives false, so it is deactivate.
    if (shouldPerformActivation(activeModulesCount, moduleTreeNodeList.size()))
    {
      return BasePanel.getLangString("ActivateModule");
    }
    else
    {
      return BasePanel.getLangString("DeactivateModule");
    }
  }

  /**
   * <p>Checks whether a percentage value (activeModules/sumModules) </br>
   * is lower or equal than 50%. </p>
   *
   * @param activeModules the number of active modules
   * @param sumModules the total number of modules
   * @return false if there are no modules, else true if the percentage is lower or equal than {@link #FIFTY_PERCENT}
   */
  static boolean shouldPerformActivation(final double activeModules, final double sumModules)
  {
    // Guards the division: an empty node list returns false, so an empty selection or a non-head
    // version always resolves to deactivation.
    if (sumModules > 0)
    {
      // The comparison is inclusive: 2 active of 4 gives exactly 0.5 and still chooses activation,
      // while 3 of 4 gives 0.75 and chooses deactivation.
      final float activePercentage =  (float) (activeModules / sumModules);
      return activePercentage <= FIFTY_PERCENT;
    }

    return false;
  }

  private static int getActiveModulesCount(final List<ModuleTreeNode> moduleTreeNodes)
  {
    int countActive = 0;
    for (final ModuleTreeNode moduleTreeNode : moduleTreeNodes)
    {
      // Counts list entries rather than distinct modules, so a node that appears twice in the list
      // is counted twice.
      if (moduleTreeNode.getModuleData().isActive())
      {
        countActive++;
      }
    }
    return countActive;
  }

  private static List<ModuleTreeNode> getModuleTreeNodeList(final DrawSurface drawSurface)
  {
    final List<ModuleData> moduleDataList = getSelectedModuleDataList(drawSurface);
    final List<ModuleTreeNode> moduleTreeNodes = new ArrayList<ModuleTreeNode>(moduleDataList.size());

    for (final ModuleData moduleData : moduleDataList)
    {
      // Modules with no node in the server module tree are dropped, so they neither affect the
      // ratio nor receive the action.
      final ModuleTreeNode treeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData);
      if (treeNode != null)
      {
        moduleTreeNodes.add(treeNode);
      }
    }
    return moduleTreeNodes;
  }

  private static List<ModuleData> getSelectedModuleDataList(final DrawSurface drawSurface)
      {
    // Outside the head version nothing is collected, which leaves the node list empty and makes
    // the decision fall to deactivation.
    if (drawSurface.isWorkflowHeadVersion())
    {
      final List<DrawElement> drawElements = getSelectedDrawElements(drawSurface);
      final List<ModuleData> moduleDataList = new ArrayList<ModuleData>(drawElements.size());
      for (final DrawElement drawElement : drawElements)
      {
        // Other selected elements, such as connection lines, are skipped here.
        if (drawElement instanceof TechnicalWorkflowModule)
        {
          final TechnicalWorkflowModule technicalWorkflowModule = (TechnicalWorkflowModule)drawElement;
          final TechnicalWorkflowDrawElementValue drawElementValue =
              (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();
          final ModuleData moduleData = drawElementValue.getModuleData();
          if (moduleData != null)
          {
            final ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleData);
            // Blocked modules are excluded from both the ratio and the delegated action.
            if (!detector.isBlocked())
            {
              moduleDataList.add(moduleData);
            }
          }
        }
      }
      return moduleDataList;
    }
    else
    {
      return Collections.emptyList();
    }
      }

      private static List<DrawElement> getSelectedDrawElements(final DrawSurface drawSurface)
      {
        final List<String> ids = drawSurface.getIDsOfTheCurrentlySelectedElements();
        final List<DrawElement> drawElements = new ArrayList<DrawElement>(ids.size());
        for (final String drawElementId : ids)
        {
          // Ids that no longer resolve to an element in the model are skipped.
          final DrawElement drawElement = drawSurface.getModel().getDrawElementById(drawElementId);
          if (drawElement != null)
          {
            drawElements.add(drawElement);
          }
        }
        return drawElements;
      }

      @Override
      public void perform(final ActionEvent event) throws VelnonexException
      {
        // The activate-or-deactivate choice is made again here from the current selection before
        // the delegated action runs.
        getActionToPerform().actionPerformed(event);
        // The selection is read again after the action, and each selected element is repainted,
        // including ones that were not modules.
        final List<DrawElement> selectedDrawElements = getSelectedDrawElements(drawSurface);
        for(final DrawElement drawElement : selectedDrawElements)
        {
          //redraw the modules since their status will change after the action
          drawSurface.repaintDrawElement(drawElement);
        }

      }

      /**
       * @return false if the super class does not allow it, else whether the activate or de-activate action can be used.
       */
      @Override
      public boolean canUseAction()
      {
        if (super.canUseAction())
        {
          // Both the superclass check and the freshly chosen server action must allow use.
          return getActionToPerform().canUseAction();
        }
        else
        {
          return false;
        }
      }

      @Override
      public boolean canPerform()
      {
        if (super.canPerform())
        {
          return getActionToPerform().canPerform(); //encapsulate the decision of canPerform
        }
        else
        {
          return false;
        }
      }

      /**
       * Each call rebuilds the node list from the surface and creates a new action object; nothing
       * is kept between calls.
       */
      private AbstractToolsetAction getActionToPerform()
      {
        final List<ModuleTreeNode> moduleTreeNodeList = getModuleTreeNodeList(drawSurface);
        if (shouldPerformActivation(getActiveModulesCount(moduleTreeNodeList), moduleTreeNodeList.size()))
        {
          return getServerModuleActivateAction();
        }
        else
        {
          return getServerModuleDeActivateAction();
        }
      }


      private ServerModuleDeActivateAction getServerModuleDeActivateAction()
      {
        // The constructor gets null, and getModuleTreeNodes is overridden so the server action
        // works on the nodes derived from the current draw surface selection.
        return (new ServerModuleDeActivateAction(null)
        {
          @Override
          public List<ModuleTreeNode> getModuleTreeNodes()
          {
            return getModuleTreeNodeList(drawSurface);
          }
        });
      }

      /*
       * See {@link ServerModuleDeActivateAction}, identical at this point
       */
      private ServerModuleActivateAction getServerModuleActivateAction()
      {
        return (new ServerModuleActivateAction(null)
        {
          @Override
          public List<ModuleTreeNode> getModuleTreeNodes()
          {
            return getModuleTreeNodeList(drawSurface);
          }
        });
      }
}
