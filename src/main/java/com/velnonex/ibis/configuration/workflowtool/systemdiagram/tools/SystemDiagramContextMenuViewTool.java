/*
 * Builds the right-click menus and double-click behaviour for elements of a system diagram. Both
 * entry points check the clicked element's type in the same order. For a right click, one add
 * method fills a single ISPopupMenu, which is then shown once. For a double click, the code opens
 * the target directly when it is unambiguous and shows a choice menu when it is not. Every entry
 * that opens another workflow uses the edit action when Ctrl is held on the triggering event and
 * the show action otherwise. Each entry also carries the current diagram's workflow tag and a
 * Direction, UP or DOWN, chosen by the kind of link.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ServerModuleEditAction;
import com.velnonex.ibis.configuration.module.actions.ShowTechnicalModuleSettingsAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.GeneralModulePropertiesViewAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramView;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.ViewPartnerManagementSettingsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.ViewResourceSettingsAction;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflows;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditAnotherWorkflowAction;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Overrides two hooks of AbstractContextMenuTool, the popup trigger and the double click; all menu
 * building is done in static helpers.
 */
public class SystemDiagramContextMenuViewTool extends AbstractContextMenuTool
{

  /**
   * The work is delegated to a static method so that handleWorkflowLinkDoubleClick, which is also
   * static, can build the same menu for a workflow link.
   */
  @Override
  protected void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
  {
    doPopupTrigger(e, drawSurface, drawElement);
  }
  
/**
 * Only the first matching type branch adds items. A null element gets the free-space menu only on
 * a SystemDiagramView; on any other surface it falls through to addModulePopup, which adds nothing
 * for null.
 */
private static void doPopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
{
  ISPopupMenu thePopup = new ISPopupMenu();
  if (drawElement instanceof ResourceLink)
  {
    addResourceLinkPopup(thePopup, e, drawSurface, (ResourceLink)drawElement);
  }
  else 
  if (drawElement instanceof WorkflowLink)
  {
    addWorkflowLinkPopup(thePopup, e, drawSurface, (WorkflowLink)drawElement);
  }
  else
  if (drawElement instanceof ConnectionLineLabel)
  {
    // A connection line label is handled as the element it belongs to, so it gets the same module
    // menu as its parent.
    addModulePopup(thePopup, drawSurface, ((ConnectionLineLabel)drawElement).getParent());
  }
  else
  if (drawElement instanceof ElementLabel)
  {
    addElementLabelPopup(thePopup, drawSurface, (ElementLabel)drawElement);
  }
  else
  if (drawElement == null && drawSurface instanceof SystemDiagramView)
  {
    addFreeSpacePopup(thePopup, e, (SystemDiagramView)drawSurface);
  }
  else
  {
    addModulePopup(thePopup, drawSurface, drawElement);
  }
  
  // The menu is shown once, after exactly one branch has filled it.
  thePopup.show(e);
}

/**
 * Lists the diagrams that link to this one, each as an UP entry after a separator; nothing is
 * added when there are none.
 */
private static void addFreeSpacePopup(ISPopupMenu thePopup, MouseEvent e, SystemDiagramView drawSurface)
{
  if (drawSurface.existDiagramsWithLinksToThisDiagram())
  {
    thePopup.addSeparator();
    // The tag of the diagram being displayed is read once and passed to every entry; the same tag
    // identifies the origin for each action.
    String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
    for (LinkData linkData : drawSurface.getDiagramsWithLinksToThisDiagram())
    {
      // Ctrl is read from the triggering event, so every entry in this menu is of the same kind,
      // all edit or all show.
      if (e.isControlDown())
      {
        thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
      }
      else
      {
        thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
      }
    }
  }
  
}

/**
 * A label only offers the general properties of the element it belongs to; a null label adds
 * nothing.
 */
private static void addElementLabelPopup(ISPopupMenu thePopup, DrawSurface drawSurface, ElementLabel elementLabel)
{
  if (elementLabel != null)
  {
    thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, elementLabel.getParent()));
  }
}

/**
 * Adds one submenu per linked resource name, holding settings, edit and usage entries. It then
 * adds a separator and one UP entry per pool link. A null link value adds nothing.
 */
private static void addResourceLinkPopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, ResourceLink resourceLink)
{
  String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
  ResourceLinkValue resourceLinkValue = (ResourceLinkValue)resourceLink.getDrawElementValue();
  if (resourceLinkValue != null)
  {
    if (resourceLinkValue.existLinkedResources())
    {
      ArrayList<String> linkedResources = resourceLinkValue.getResourcesLinked();
      
      for (String linkedResourceName : linkedResources)
      {
        ISMenu resourceMenu = thePopup.addMenu(linkedResourceName, ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_active_16.png"));
        
        // The node stays null when the module editor panel is absent or the name is not found; the
        // submenu then gets only the usage entry, if any.
        ModuleTreeNode moduleTreeNode = null;  
        if (BasePanel.getModuleEditorPanel() != null)
        {
          moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(linkedResourceName);
        }
        
        if (moduleTreeNode != null)
        {
          resourceMenu.addActionMenuItem(getShowModuleSettingsAction(moduleTreeNode));
        }
        
        // Editing is offered only when the node exists, the current user has management rights for
        // it and may use its plugin.
        if (moduleTreeNode != null && ModuleHelper.hasCurrentUserManagementRightsFor(moduleTreeNode) && 
                CurrentUser.canUsePlugin(moduleTreeNode.getPluginName()))
        {
          resourceMenu.addActionMenuItem(getServerModuleEditAction(moduleTreeNode));
        }

        // The usage menu is built for the resource name and may be null; a null menu is simply not
        // added.
        JMenu workflows = BaseModuleTree.getWorkflowMenu(
            BasePanel.getLangString("SystemDiagram.linkedresources.showusage.menu"),
            linkedResourceName);
        if (workflows != null)
        {
          resourceMenu.add(workflows);
        }
      }
    }
    // Pool links are checked independently of linked resources, so a link can show both groups.
    if (resourceLinkValue.getPoolLinksContainer().hasLinkDatas())
    {
      thePopup.addSeparator();

      for (LinkData poolLinkData : resourceLinkValue.getPoolLinksContainer().getLinkDatas())
      {
        if (e.isControlDown())
        {
          thePopup.addActionMenuItem(new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
        else
        {
          thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
      }
    }
  }
}

/**
 * The anonymous subclass overrides getSelectedModuleData to return this node's module data, so the
 * action works on the resource that was clicked.
 */
private static ShowTechnicalModuleSettingsAction getShowModuleSettingsAction(final ModuleTreeNode moduleTreeNode)
{
return new ShowTechnicalModuleSettingsAction()
  {
    @Override
    public ModuleData getSelectedModuleData()
    {
      return moduleTreeNode.getModuleData();
    }
  };
}

/**
 * The action is built against the server module tree of the module editor panel. It is only called
 * after the node was found through that panel, so the panel is not null here.
 */
private static ServerModuleEditAction getServerModuleEditAction(final ModuleTreeNode moduleTreeNode)
{
  return new ServerModuleEditAction(
      BasePanel.getModuleEditorPanel().getServerModuleTree(), true)
    {
    
      @Override
      protected List<ModuleTreeNode> getSelectedModuleTreeNodes()
      {
        // The override reports exactly one selected node, the clicked resource.
        final List<ModuleTreeNode> list = new ArrayList<ModuleTreeNode>(1);
        list.add(moduleTreeNode);
        return list;
      }
    };
}

  /**
   * Fills the menu for a workflow link from its parent element's value in three groups. First come
   * the configured workflow links (DOWN), then a separator, then the other link data (UP), then
   * the workflows referenced by partner management settings (DOWN).
   */
  @SuppressWarnings("unchecked")
  public static void addWorkflowLinkPopup(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink)
  {
    final DrawElement workflowLinkParent = workflowLink.getParent();
    // The parent's value is cast to SystemDiagramDrawElementValue; a null value skips the first
    // two groups.
    SystemDiagramDrawElementValue parentDrawElementValue = (SystemDiagramDrawElementValue)workflowLinkParent.getDrawElementValue();
    final boolean workflowLinksExist = parentDrawElementValue != null && parentDrawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks();
    if (workflowLinksExist)
    {
      String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
      for (WorkflowLinkData linkData : parentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator())
      {
        if (e.isControlDown())
        {
          thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
        }
        else
        {
          thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
        }
      }
    }
    
    // The separator is added even when neither neighbouring group has entries.
    thePopup.addSeparator();

    if (parentDrawElementValue != null && parentDrawElementValue.getLinkDataContainer().hasLinkDatas())
    {
      String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
      for (LinkData linkData : parentDrawElementValue.getLinkDataContainer().getLinkDatas())
      {
        if (e.isControlDown())
        {
          thePopup.addActionMenuItem(new EditAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
        else
        {
          thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(linkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
        }
      }
    }

    if (PartnerManagementSettings.existSettings(parentDrawElementValue))
    {
      // Settings are built from the parent value only after existSettings confirms they exist;
      // each referenceable workflow contributes its own link data.
      PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings(parentDrawElementValue);
      if (!partnerManagementSettings.getReferencableWorkflows().isEmpty())
      {
        //try to add all referenced Workflows
        for (ReferencableWorkflow referencableTWF : partnerManagementSettings.getReferencableWorkflows().getAll())
        {
          LinkData twfLink = referencableTWF.getLinkData();
          // The tag is read on each iteration but always comes from the same surface.
          String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
          if (e.isControlDown())
          {
            thePopup.addActionMenuItem(new EditAnotherWorkflowAction(twfLink, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
          }
          else
          {
            thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(twfLink, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
          }
        }
      }
    }
  }

/**adds a popup for a module element*/
private static void addModulePopup(ISPopupMenu thePopup, DrawSurface drawSurface, DrawElement drawElement)
{
  // A null element adds nothing. Otherwise, properties are always offered, resource settings are
  // added for resource-link parents, and partner management settings are added for communication
  // clouds that have such settings.
  if (drawElement != null)
  {
    thePopup.addActionMenuItem(new GeneralModulePropertiesViewAction(drawSurface, drawElement));
    
    if (drawElement instanceof ResourceLinkParentDrawElement)
    {
      ResourceLinkParentDrawElement resourceLinkParentDrawElement = (ResourceLinkParentDrawElement)drawElement;
      thePopup.addActionMenuItem(new ViewResourceSettingsAction(drawSurface, resourceLinkParentDrawElement));
    }
    
    if (drawElement instanceof CommunicationCloud)
    {
      SystemDiagramDrawElementValue drawElementValue = (SystemDiagramDrawElementValue)drawElement.getDrawElementValue();
      if (PartnerManagementSettings.existSettings(drawElementValue))
      {
        thePopup.addActionMenuItem(new ViewPartnerManagementSettingsAction(drawSurface, (CommunicationCloud)drawElement));
      }
    }
  }
}
  
/**
 * Uses the same type order as the popup, but with no free-space branch: labels open their parent's
 * properties, and any other element, including null, is passed to the properties action as it is.
 * Actions are run directly with a null event.
 */
@Override
protected void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement)
{
  if (drawElement instanceof ResourceLink)
  {
    handleResourceLinkDoubleClick(e, drawSurface, (ResourceLink)drawElement);
  }
  else
  if (drawElement instanceof WorkflowLink)
  {
    handleWorkflowLinkDoubleClick(e, drawSurface, (WorkflowLink)drawElement);
  }
  else
  if (drawElement instanceof ConnectionLineLabel)
  {
    new GeneralModulePropertiesViewAction(drawSurface, ((ConnectionLineLabel)drawElement).getParent()).actionPerformed(null);
  }
  else
  if (drawElement instanceof ElementLabel)
  {
    new GeneralModulePropertiesViewAction(drawSurface, ((ElementLabel)drawElement).getParent()).actionPerformed(null);
  }
  else
  {
    new GeneralModulePropertiesViewAction(drawSurface, drawElement).actionPerformed(null);
  }
}

/**
 * a double click on a resource link opens the linked workflow
 */
@SuppressWarnings("unchecked")
protected static void handleResourceLinkDoubleClick(MouseEvent e, DrawSurface drawSurface, ResourceLink drawElement)
{
  // The tag is read before any branch, because every branch that opens a workflow needs it.
  String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
  ResourceLinkValue resourceLinkValue = (ResourceLinkValue)drawElement.getDrawElementValue();
  if (resourceLinkValue != null)
  {
    // Linked resources take precedence; pool links are only used when the value has no linked
    // resources.
    if (resourceLinkValue.existLinkedResources())
    {
      ISPopupMenu thePopup = new ISPopupMenu();
      
      ArrayList<String> linkedResources = resourceLinkValue.getResourcesLinked();
      for (String moduleName : linkedResources)
      {
        // Each resource name yields one entry per server workflow containing that technical
        // module. A workflow containing two linked modules therefore appears twice, once per
        // module name.
        Collection<I_Workflow> workflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));
        for (I_Workflow workflow : workflows)
        {
          thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(workflow, currentWorkflowTag, null, moduleName, true));
        }
      }
      // Exactly one entry is run at once without a menu; any other count shows the popup.
      if (thePopup.getComponentCount() == 1)
      {
        //a single entry is executed directly
        JMenuItem menuItem = (JMenuItem)thePopup.getComponent(0);
        menuItem.getAction().actionPerformed(null);
      }
      else
      {
        thePopup.show(e);        
      }
    }
    else
    if (resourceLinkValue.getPoolLinksContainer().hasLinkDatas())
    {
      ArrayList<LinkData> poolLinkDataList = resourceLinkValue.getPoolLinksContainer().getLinkDatas();
      // One pool link is opened directly as UP, and Ctrl chooses edit; two or more are offered in
      // a popup.
      if (poolLinkDataList.size() == 1)
      {
        LinkData swimLaneLinkData = poolLinkDataList.get(0);
        if (e.isControlDown())
        {
          new EditAnotherWorkflowAction(swimLaneLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
        }
        else
        {
          new ShowAnotherWorkflowAction(swimLaneLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
        }
      }
      else
      {
        ISPopupMenu thePopup = new ISPopupMenu();
        for (LinkData poolLinkData : poolLinkDataList)
        {
          if (e.isControlDown())
          {
            thePopup.addActionMenuItem(new EditAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
          }
          else
          {
            thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(poolLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.UP));
          }
        }
        thePopup.show(e);
      }
    }
  }
}

  /**
   * open the linked workflow, or give a choice when there are several
   */
  protected static void handleWorkflowLinkDoubleClick(MouseEvent e, DrawSurface drawSurface, WorkflowLink workflowLink)
  {
    final DrawElement workflowLinkParent = workflowLink.getParent();
    SystemDiagramDrawElementValue parentDrawElementValue = (SystemDiagramDrawElementValue)workflowLinkParent.getDrawElementValue();
    if (parentDrawElementValue != null)
    {
      // Without partner management settings both objects stay null, and the count of referenced
      // workflows becomes 0.
      final PartnerManagementSettings partnerManagementSettings = PartnerManagementSettings.existSettings(parentDrawElementValue) ? new PartnerManagementSettings(parentDrawElementValue) : null;
      final ReferencableWorkflows referencableWorkflows = partnerManagementSettings != null ? partnerManagementSettings.getReferencableWorkflows() : null;
      final int numberOfConfiguredWorkflowLinks = parentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinksCount();
      final int numberOfOtherLinkedOrganigrams = parentDrawElementValue.getLinkDataContainer().getLinkDataCount();
      final int numberOfReferencedPartnerManagementTWFs = referencableWorkflows == null ? 0 : referencableWorkflows.size();

      // For example, 2 workflow links, 0 other links and 0 referenced workflows give the full
      // right-click menu; 1, 0 and 0 open that link directly. Any referenced workflow, or 0, 0 and
      // 0, goes to the last branch.
      if (numberOfConfiguredWorkflowLinks + numberOfOtherLinkedOrganigrams > 1 && numberOfReferencedPartnerManagementTWFs == 0)
      {
        doPopupTrigger(e, drawSurface, workflowLink);
      }
      else if (numberOfConfiguredWorkflowLinks + numberOfOtherLinkedOrganigrams == 1 && numberOfReferencedPartnerManagementTWFs == 0)
      {
        String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

        // Because the sum is exactly 1, one of the two counts is 1; configured workflow links are
        // checked first and opened DOWN, other link data UP.
        if (numberOfConfiguredWorkflowLinks == 1)
        {
          WorkflowLinkData workflowLinkData = parentDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator().next();
          if (e.isControlDown())
          {
            new EditAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
          }
          else
          {
            new ShowAnotherWorkflowAction(workflowLinkData, currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
          }
        }
        else if (numberOfOtherLinkedOrganigrams == 1)
        {
          ArrayList<LinkData> wlds = parentDrawElementValue.getLinkDataContainer().getLinkDatas();
          if (e.isControlDown())
          {
            new EditAnotherWorkflowAction(wlds.get(0), currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
          }
          else
          {
            new ShowAnotherWorkflowAction(wlds.get(0), currentWorkflowTag, DiagramPopupHelper.Direction.UP).actionPerformed(null);
          }
        }
      }
      else
      {
        // Only referenced partner workflows are offered here, even if configured links also exist;
        // with none, nothing happens.
        String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();

        if (referencableWorkflows != null && !referencableWorkflows.isEmpty())
        {
          List<ReferencableWorkflow> referencableTWFs = referencableWorkflows.getAll();
          // A single referenced workflow is opened directly; several are listed in a popup, all
          // DOWN.
          if (referencableTWFs.size() == 1)
          {
            if (e.isControlDown())
            {
              new EditAnotherWorkflowAction(referencableTWFs.get(0).getLinkData(), currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
            }
            else
            {
              new ShowAnotherWorkflowAction(referencableTWFs.get(0).getLinkData(), currentWorkflowTag, DiagramPopupHelper.Direction.DOWN).actionPerformed(null);
            }
          }
          else
          {
            ISPopupMenu thePopup = new ISPopupMenu();
            for (ReferencableWorkflow referencableTWF : referencableTWFs)
            {
              if (e.isControlDown())
              {
                thePopup.addActionMenuItem(new EditAnotherWorkflowAction(referencableTWF.getLinkData(), currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
              }
              else
              {
                thePopup.addActionMenuItem(new ShowAnotherWorkflowAction(referencableTWF.getLinkData(), currentWorkflowTag, DiagramPopupHelper.Direction.DOWN));
              }
            }

            thePopup.show(e);
          }
        }
      }
    }
  }
}
