/*
 * A resizable BPMN sub-process shape that uses the same pattern as SubConversation for its style
 * objects, anchored children, module data wrapper and clone. It adds shared size defaults, a
 * settings pane and a tooltip that depends on whether the sub-process is triggered by an event. It
 * also exposes drag-by-border behavior that follows the expanded flag. Through the workflow links
 * stored in its draw element value, linkedTask resolves a linked workflow, first from the local
 * tree and then from the server, and returns the first Task module it finds at a watch point.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.SubProcessSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConsiderBoundsOfGroupedChildsDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class SubProcess extends RectangularDrawElement implements CollapsibleDrawElement, 
    BorderOnlyDraggableDrawElement, DraggingAlignedLeftTopDrawElement, ConsiderBoundsOfGroupedChildsDrawElement,
    ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement,
    ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement,
    WorkflowLinkParentDrawElement, LabeledDrawElement, ModuleWithSpecificDataElement<BPMNSubProcess>, TooltipCaptionSupport
{

  /**
   * This is static, so every SubProcess shares one defaults object, which is also returned by
   * getChangeableSizeDefaultValues.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 120, 60);
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());
  private boolean expanded = false;

  public SubProcess(Point position)
  {
    // When no size is given, the default size from the shared defaults is used.
    this(position, changeableSizeDefaultValues.getDefaultSize());
  }

  public SubProcess(StyleSheet aStyleSheet)
  {
    // Both the position and the dimension come from the style sheet, unlike SubConversation, which
    // takes only the position.
    this(aStyleSheet.getPosition(), aStyleSheet.getDimension());
  }

  public SubProcess(Point position, Dimension size)
  {
    this(position, size.width, size.height);
  }

  public SubProcess(Point position, double width, double height)
  {
    // The requested width and height pass through getCheckedDefaultSize before the base class sees
    // them, so the shape is never built directly from raw caller values.
    super(position, changeableSizeDefaultValues.getCheckedDefaultSize(width, height));
    anchoredChildren.addChild(new SubProcessStateChild(this, position));
    anchoredChildren.arrange(this);
    new CommentIndicator(this);
  }

  @Override
  public String getWorkflowModuleIdentifier()
  {
    return "SubProcess";
  }

  @Override
  public String getStyleIdentifier()
  {
    return "SubProcess";
  }

  @Override
  public String getTooltipCaption()
  {
    // This builds a new BPMNSubProcess only to read its event flag, which chooses between the
    // event sub-process caption and the plain one.
    if (getModuleSpecificDataObject().isTriggeredByEvent())
    {
      return BasePanel.getLangString("BPD_Event_SubProcess");
    }
    else
    {
      return BasePanel.getLangString("BPD_SubProcess");
    }
  }

  @Override
  public ChangeableSizeDefaults getChangeableSizeDefaultValues()
  {
    return changeableSizeDefaultValues;
  }

  @Override
  public ChangeableColor getChangeableBackgroundColor()
  {
    return changeableBackgroundColor;
  }

  @Override
  public ChangeableColor getChangeableBorderColor()
  {
    return changeableBorderColor;
  }

  @Override
  public ChangeableFont getChangeableFont()
  {
    return changeableFont;
  }

  @Override
  public boolean isExpanded()
  {
    return expanded;
  }

  @Override
  public boolean isCollapsed()
  {
    return !expanded;
  }

  @Override
  public boolean isDefaultExpanded()
  {
    // Unlike SubConversation, the reported default state is expanded.
    return true;
  }

  @Override
  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }

  @Override
  public ElementLabel getLabel()
  {
    return (ElementLabel)anchoredChildren.getFirstChildOfClass(ElementLabel.class);
  }

  @Override
  public ElementLabelLocation getLabelLocation()
  {
    return ElementLabelLocation.TOP_INSIDE;
  }

  @Override
  public AnchoredChildren getAnchoredChildren()
  {
    return anchoredChildren;
  }

  @Override
  public void translate(double dx, double dy)
  {
    super.translate(dx, dy);
    anchoredChildren.translate(dx, dy);
  }

  @Override
  public void setBounds(double newX, double newY, double newWidth, double newHeight)
  {
    super.setBounds(newX, newY, newWidth, newHeight);
    anchoredChildren.arrange(this);
  }

  @Override
  public Class[] getModuleSpecificPaneClasses()
  {
    // The only settings pane offered for this shape is SubProcessSettingsPane.
    return new Class[] {SubProcessSettingsPane.class};
  }

  @Override
  public BPMNSubProcess getModuleSpecificDataObject()
  {
    return new BPMNSubProcess(this);
  }

  @Override
  public void setModuleSpecificDataObject(BPMNSubProcess aModuleSpecificDataObject)
  {
    aModuleSpecificDataObject.saveSettingsTo(getDrawElementValue());
  }

  public boolean isBorderOnlyDraggable()
  {
    // Border-only dragging simply mirrors the expanded flag, so a collapsed sub-process reports
    // false.
    if (isExpanded())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean hasLinks()
  {
    // The cast assumes a BPDDrawElementValue; any other value type throws ClassCastException.
    BPDDrawElementValue bpdDrawElementValue = (BPDDrawElementValue)this.getDrawElementValue();
    WorkflowLinkDataContainer linkContainer = bpdDrawElementValue.getWorkflowLinkDataContainer();
    
    return linkContainer.hasWorkflowLinks();
  }
  
  public boolean isLinkedToGlobalTask()
  {
    BPMNTask linkedTask = linkedTask();
    // The null check lets this return false when no linked task is found.
    return linkedTask != null && linkedTask.isGlobalTask();
  }
  
  public BPMNTask linkedTask()
  {
    BPDDrawElementValue bpdDrawElementValue = (BPDDrawElementValue)this.getDrawElementValue();
    WorkflowLinkDataContainer linkContainer = bpdDrawElementValue.getWorkflowLinkDataContainer();
    
    if(linkContainer.hasWorkflowLinks())
    {
      // Only links whose workflow type is "bpd" are examined, and all others are skipped.
      for(WorkflowLinkData workflowLinkData : bpdDrawElementValue.getWorkflowLinkDataContainer().getWorkflowLinkDataIterator())
      {
        if(workflowLinkData.isWorkflowType("bpd"))
        {
          //get linked Task
          I_Workflow linkedWorkflow = null;
          
          // In server mode the local tree is skipped, so the lookup goes straight to the server.
          if(!IBISConfigurationSuite.ToolsetInServerMode)
          {
            //check if file is available local
            linkedWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowLinkData.getWorkflowName());
          }
          
          // The server is also queried when the local tree has no workflow of that name.
          if(linkedWorkflow == null)
          {
            //no local workflows available or not found -> search for workflow on server;
            linkedWorkflow = ServerWorkflows.getInstance().getWorkflow(workflowLinkData.getWorkflowName());
          }
          
          if(linkedWorkflow != null)
          {
            //get linked task
            if(workflowLinkData.containsWatchPoints())
            {
              for(WorkflowLinkDataWatchPoint watchPoint : workflowLinkData.getWatchPoints())
              {
                // The watch point's source module id is converted to a String, because module
                // lookup is keyed by string id.
                I_WorkflowModule linkedModule = linkedWorkflow.getModuleById(String.valueOf(watchPoint.getModuleIdFrom()));
                if(linkedModule != null && linkedModule.isType("Task"))
                {
                  // The first match ends the search, so any later watch points and links are
                  // ignored.
                  return new BPMNTask(linkedModule);
                }
              }
            }
          }
        }
      }
    }
    
    // Null is returned when there are no links, no "bpd" link, no resolvable workflow, or no watch
    // point that leads to a Task module.
    return null;
  }

  public Object clone()
  {
    SubProcess result = (SubProcess)super.clone();
    result.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
    result.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
    result.changeableFont = (ChangeableFont)changeableFont.clone();
    // Cloning the children with the new owner keeps the copy's state child and label attached to
    // the copy.
    result.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(result);
    return result;
  }
}
