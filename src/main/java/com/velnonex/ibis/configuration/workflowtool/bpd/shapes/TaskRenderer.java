/*
 * Paints a BPMN task shape as a rounded rectangle and supplies the reused label component that
 * shows its name. paintDrawElement draws the layers in this order: background, task-type icon,
 * loop and compensation markers, stereotype text, name, and finally the border, so the outline
 * sits on top. getUserComponent reads the task's type and loop type to set label insets that keep
 * the text clear of those icons. drawMarkers and mustDrawCompensationMarker are static and take
 * the surface and element as arguments, so they hold no renderer state.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNLoopType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNMultiInstanceLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class  TaskRenderer
    extends BaseBPDDrawElementRenderer
{

  /**
   * Size of a bottom marker icon; drawMarkers uses it to place marker icons one pixel above the
   * bottom edge.
   */
  public static final int iconHeight = 14;
  public static final int iconWidth = 14;

  /**
   * Used as the label's left inset when a task-type icon is drawn in the top-left corner.
   */
  private final int topIconSize = 12;
  /**
   * Used as the label's bottom inset when a loop marker is drawn along the bottom edge.
   */
  private final int bottomIconSize = 12;

  /**
   * A negative inset lets the label text use two pixels beyond each edge that has no icon.
   */
  private final int defaultMargin = -2;

  /**
   * One label instance is reused for every paint; each getUserComponent call overwrites its font,
   * colour, text and margins.
   */
  private TaskLabel reusedComponent = null;
  
  private JLabel reusedStereotypeComponent = null;

  /**
   * The stereotype label gets a fixed 9-point plain font and centred alignment once, here;
   * drawStereotype changes only its colour, text and bounds.
   */
  public TaskRenderer()
  {
    reusedComponent = new TaskLabel();
    reusedStereotypeComponent = new JLabel();
    reusedStereotypeComponent.setFont(FontsCache.getFont(Font.PLAIN, 9));
    reusedStereotypeComponent.setHorizontalAlignment(SwingConstants.CENTER);
    reusedStereotypeComponent.setVerticalAlignment(SwingConstants.CENTER);
  }

  /**
   * Returns null when the label is unset, so drawElementName then paints no name. Otherwise it
   * returns the shared label, restyled from the element's font. Margin example: a typed task with
   * a non-None loop type gets insets (-2, 12, 12, -2), while an untyped task without a loop gets
   * -2 on every side.
   */
  public Component getUserComponent()
  {
    String label = getLabel();
    if (StringUtil.isSet(label))
    {
      Task drawElement = (Task) getDrawElement();

      BPMNTask moduleData = drawElement.getModuleSpecificDataObject();

      reusedComponent.setFont(FontsCache.getFont(drawElement.getChangeableFont()));
      reusedComponent.setForeground(drawElement.getChangeableFont().getColor());
      reusedComponent.setText(label);
      reusedComponent.setHorizontalAlignment(SwingConstants.CENTER);
      reusedComponent.setVerticalAlignment(SwingConstants.CENTER);

      BPMNTaskType taskType = moduleData.getTaskType();
      BPMNLoopType loopType = moduleData.getLoopType();

      // A task type whose model value is "None", ignoring case, is treated like no type, so no
      // left inset is reserved.
      if (taskType != null && !taskType.getModelValue().equalsIgnoreCase("None"))
      {
        reusedComponent.setMargin(new Insets(defaultMargin, topIconSize, defaultMargin, defaultMargin));

        if (!loopType.toString().equals("None"))
        {
          reusedComponent.setMargin(new Insets(defaultMargin, topIconSize, bottomIconSize, defaultMargin));
        }
      } else {
        reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin, defaultMargin, defaultMargin));
        
        if (!loopType.toString().equals("None"))
        {
          reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin, bottomIconSize, defaultMargin));
        }
      }

      return reusedComponent;
    }
    return null;
  }

  public void paintDrawElement(Graphics2D g)
  {
    Task drawElement = (Task) getDrawElement();
    BPMNTask moduleData = drawElement.getModuleSpecificDataObject();
    // The shape is offset by the renderer's expansion on both axes, leaving room around the
    // element's own size.
    Rectangle drawRect = new Rectangle(getExpansion(), getExpansion(), (int) drawElement.getWidth(), (int) drawElement.getHeight());

    drawElementBackground(g, drawRect, drawElement);

    BPMNTaskType taskType = moduleData.getTaskType();

    // draw the task type icon
    if(taskType != null)
    {
      SvgPainter taskTypeMarkerPainter;
      // A Receive task that instantiates gets the ReceiveInstantiate icon instead of its own
      // type's icon.
      if (moduleData.isOfTaskType(BPMNTaskType.Receive) && moduleData.isInstantiate())
      {
        taskTypeMarkerPainter = BPMNTaskType.ReceiveInstantiate.getMarkerPainter();
      } else {
        taskTypeMarkerPainter = taskType.getMarkerPainter();
      }

      if (taskTypeMarkerPainter != null)
      {
        // Moves the origin 9 pixels right and down so the 14x14 icon sits inside the rounded
        // corner, then moves it back so later layers keep the original origin.
        g.translate(4 + 5, 4 + 5);
        taskTypeMarkerPainter.paint(g, 14, 14);
        g.translate(-(4 + 5), -(4 + 5));
      }
    }

    drawMarkers(g, moduleData, getDrawSurface(), drawElement, drawRect, false);
    drawStereotype(g, drawRect, drawElement, moduleData);
    drawElementName(g, drawRect);

    drawElementBorder(g, drawRect, drawElement);
  }

  protected void drawElementBackground(Graphics2D g, Rectangle drawRect, ChangeableBackgroundColorElement drawElement) 
  {
    Color bgrndColor = drawElement.getChangeableBackgroundColor().getColor(getDrawSurface(), drawElement);
  
    g.setColor(bgrndColor);
  
    // A 10-pixel arc gives the task its rounded corners; drawElementBorder uses the same arc so
    // the outline follows the fill.
    g.fillRoundRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height, 10, 10);
  }
  
  protected void drawElementBorder(Graphics2D g, Rectangle drawRect, ChangeableBorderColorElement drawElement) 
  {
  
    g.setColor(drawElement.getChangeableBorderColor().getColor());
  
    g.drawRoundRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height, 10, 10);
  }

  /**
   * Draws only for stereotyped tasks. The text is the display name of the matching
   * "BPD_Task_Custom" tool, or the raw stereotype if no tool is found, wrapped in << >>, for
   * example <<Approve>>. It is painted in a darker shade of the background colour, shifted 3
   * pixels down from the shape's top.
   */
  protected void drawStereotype(Graphics2D g, Rectangle drawRect, Task drawElement, BPMNTask moduleData)
  {
    if (moduleData != null && moduleData.isStereotype())
    {
      // Stereotype handling
      String stereotype = moduleData.getStereotype();
      ToolProfilesManager.Tool stereotypeTool = ToolProfilesManager.getInstance().getTool("BPD_Task_Custom", stereotype);

      String displayableSterotype = null;
      if (stereotypeTool != null)
        displayableSterotype = "<<" + stereotypeTool.getDisplayName() + ">>";
      else
        displayableSterotype = "<<" + stereotype + ">>";

      reusedStereotypeComponent.setForeground(drawElement.getChangeableBackgroundColor().getColor().darker());
      reusedStereotypeComponent.setText(displayableSterotype);
      g.translate(drawRect.x, drawRect.y + 3);
      reusedStereotypeComponent.setBounds(0, 0, drawRect.width + 8, drawRect.height + 80);
      reusedStereotypeComponent.paint(g);
      g.translate(-drawRect.x, -(drawRect.y + 3));

    }
  }

  protected void drawElementName(Graphics2D g, Rectangle drawRect)
  {
    Component userComp = getUserComponent();
    if(userComp != null)
    {
      g.translate(drawRect.x, drawRect.y);
      userComp.setBounds(0, 0, drawRect.width, drawRect.height);
      // Painting into a graphics context clipped to the shape keeps long names from drawing
      // outside it.
      userComp.paint(g.create(0, 0, drawRect.width, drawRect.height));
      g.translate(-drawRect.x, -drawRect.y);
    }
  }

  /**
   * Centres the loop marker and the compensation marker in a row along the bottom edge. Example:
   * with drawRect x 5 and width 100 and both markers present, the row is 31 wide (two 14-pixel
   * icons with a 3-pixel gap), so the loop icon goes at x 39 and the compensation icon at 56. A
   * true withCollapseIcon moves the row 17 pixels left; this renderer passes false.
   */
  public static void drawMarkers(Graphics2D g, BPMNActivity moduleData, DrawSurface drawSurface, DrawElement drawElement, Rectangle drawRect, boolean withCollapseIcon)
  {
    boolean drawLoopTypeMarker = moduleData.getLoopType() != BPMNLoopType.None;
    boolean drawCompensationMarker = mustDrawCompensationMarker(drawSurface, drawElement);

    if (drawLoopTypeMarker || drawCompensationMarker)
    {
      int allMarkersWidth = drawLoopTypeMarker && drawCompensationMarker ? 31 : 14;
      int markerImageX = (drawRect.x + (drawRect.width - allMarkersWidth) / 2);
      int markerImageY = drawRect.y + drawRect.height - iconHeight - 1;
      if (withCollapseIcon)
        markerImageX = markerImageX - 17;

      if (drawLoopTypeMarker)
      {
        SvgPainter loopMarkerImage = null;
        // A MultiInstance loop picks the parallel or the sequential icon from its ordering. Any
        // other case leaves the painter null, so no loop icon is drawn and the compensation icon
        // keeps the first slot.
        if (moduleData.getLoopType() == BPMNLoopType.Standard)
          loopMarkerImage = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_loop_21.svg");
        else if (moduleData.getLoopType() == BPMNLoopType.MultiInstance)
        {
          // check the ordering
          BPMNMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = moduleData.getMultiInstanceLoopCharacteristics();
          if (multiInstanceLoopCharacteristics.getOrdering() == BPMNMultiInstanceLoopCharacteristics.Ordering.Parallel)
            loopMarkerImage = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg");
          else if (multiInstanceLoopCharacteristics.getOrdering() == BPMNMultiInstanceLoopCharacteristics.Ordering.Sequential)
            loopMarkerImage = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-sequential_21.svg");
        }

        if (loopMarkerImage != null)
        {
          g.translate(markerImageX, markerImageY);
          loopMarkerImage.paint(g, 14, 14);
          g.translate(-markerImageX, -markerImageY);
          // Moves the next slot 17 pixels right: one 14-pixel icon plus a 3-pixel gap.
          markerImageX = markerImageX + 17;
        }
      }

      if (drawCompensationMarker)
      {
        SvgPainter compensationImage = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_compensation_21.svg");
        g.translate(markerImageX, markerImageY);
        compensationImage.paint(g, 14, 14);
        g.translate(-markerImageX, -markerImageY);
      }
    }
  }

  /**
   * Returns true as soon as any element in the surface's connected-with-target list for this
   * element is an intermediate event triggered by Compensation. A null list, or one with no such
   * event, gives false.
   */
  public static boolean mustDrawCompensationMarker(DrawSurface drawSurface, DrawElement drawElement)
  {
    List<DrawElement> connectedModulesWithTarget = drawSurface.getConnectedModulesWithTarget(drawElement);
    if (connectedModulesWithTarget != null)
    {
      for (DrawElement toBeCheckedDrawElement : connectedModulesWithTarget)
      {
        if (toBeCheckedDrawElement instanceof IntermediateEvent)
        {
          IntermediateEvent intermediateEvent = (IntermediateEvent) toBeCheckedDrawElement;
          BPMNIntermediateEvent intermediateEventModuleData = intermediateEvent.getModuleSpecificDataObject();
          if (intermediateEventModuleData.isTriggerType(BPMNIntermediateEventType.Compensation))
            return true;
        }

      }
    }
    return false;
  }
}
