package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNLoopType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNMultiInstanceLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Renders a choreography task.
 */
public class ChoreographyTaskRenderer extends BaseChoreographyElementRenderer {

  /**
   * Shared between calls. Every call resets font, colour, text and margin, so a returned component
   * is only valid until the next call.
   */
  private TaskLabel reusedComponent = null;

  /** Size of an icon at the top of the task. */
  private final int topIconSize = 14;

  /** Size of an icon at the bottom of the task. */
  private final int bottomIconSize = 14;

  /** Default label margin of the text container. */
  private final int defaultMargin = 0;

  /**
   * Instantiates a new choreography task renderer.
   */
  public ChoreographyTaskRenderer() {
    // create all necessary components for painting only once
    reusedComponent = new TaskLabel();
  }

  /**
   * Returns a user component that will be displayed in the center of the choreography task element. If the task name is
   * empty this method returns null.
   *
   * @return The user component to display in the center.
   */
  public Component getUserComponent() {
    String label = getLabel();
    if (StringUtil.isSet(label)) {
      ChoreographyTask choreographyTask = (ChoreographyTask) getDrawElement();
      // The data object is read only for its loop type, to decide the bottom margin.
      BPMNChoreographyTask taskData = choreographyTask.getModuleSpecificDataObject();

      reusedComponent.setFont(FontsCache.getFont(choreographyTask.getChangeableFont()));
      reusedComponent.setForeground(choreographyTask.getChangeableFont().getColor());
      reusedComponent.setText(label);
      // Compares the loop type's text with "None", ignoring case, while drawMarkers compares the
      // enum. Both checks must agree, or the text overlaps the marker or leaves an empty gap.
      if (taskData.getLoopType().toString().equalsIgnoreCase("None")) { // only subtract margin space for loop markers if needed!
        reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin,
            defaultMargin, defaultMargin));
      } else {
        // Reserves bottomIconSize (14) at the bottom, the same height the marker is painted at.
        reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin,
            bottomIconSize, defaultMargin));
      }

      return reusedComponent;
    } else {
      return null;
    }
  }

  /**
   * Paints a choreography task element.
   *
   * @param g The graphics object.
   */
  public void paintDrawElement(Graphics2D g) {
    ChoreographyTask choreographyTask = (ChoreographyTask) getDrawElement();
    BPMNChoreographyTask bpmnChoreographyTask = choreographyTask.getModuleSpecificDataObject();

    // area available for drawing without any additional expansion
    Rectangle bounds = new Rectangle(getExpansion(), getExpansion(),
        (int) choreographyTask.getWidth(), (int) choreographyTask.getHeight());

    // first draw the background
    drawElementBackground(g, bounds, choreographyTask);

    // then draw top bands
    bandsLabel.setForeground(choreographyTask.getChangeableFont().getColor());
    int topBandsHeight = drawTopBands(g, bounds, bpmnChoreographyTask, choreographyTask.getChangeableBackgroundColor().getColor(),
        choreographyTask.getChangeableBorderColor().getColor());

    // then draw bottom bands and markers
    int bottomBandsHeight = drawBottomBands(g, bounds, bpmnChoreographyTask, choreographyTask.getChangeableBackgroundColor().getColor(),
        choreographyTask.getChangeableBorderColor().getColor());
    // Passing false keeps the marker horizontally centred, since a task has no collapse indicator.
    drawMarkers(g, bpmnChoreographyTask, bounds, bottomBandsHeight, false);

    // now paint the element name
    drawElementName(g, bounds, topBandsHeight, bottomBandsHeight);

    // finally always draw the border at the same position
    drawElementBorder(g, bounds, choreographyTask);
  }

  /**
   * Draws the loop marker of the task/sub-process if necessary: <ul>  <li>If loop is set, the loop marker is drawn.</li>
   * <li>If multi-instance is set, the (sequential/parallel) multi-instance marker is drawn.</li></ul>
   *
   * @param g                    The graphics object to draw on.
   * @param choreographyActivity The activity whose markers are drawn.
   * @param bounds               The bounds to consider for the drawing.
   * @param bottomBandsHeight    The height of the participant bands at the bottom, to consider for the drawing.
   * @param withCollapseIcon     Whether a collapse indicator is shown next to the marker.
   */
  public static void drawMarkers(Graphics2D g, BPMNChoreographyActivity choreographyActivity, Rectangle bounds,
                                 int bottomBandsHeight, boolean withCollapseIcon) {
    // With loop type None, nothing is drawn.
    boolean drawLoopTypeMarker = (choreographyActivity.getLoopType() != BPMNLoopType.None);

    if (drawLoopTypeMarker) {
      //total width of all markers (for calculating left corner)
      int allMarkersWidth = 14;
      //default value to calculate position for elements in the middle (no collapse marker)
      int markerImageX = bounds.x + (bounds.width - allMarkersWidth) / 2;
      // Example: bounds at 0,0 sized 130 × 100 with 20 pixels of bottom bands give x = (130 - 14)
      // / 2 = 58 and y = 100 - 14 - 1 - 20 = 65. With a collapse icon, x becomes 41. The integer
      // division truncates.
      int markerImageY = bounds.y + (bounds.height - 14) - 1 - bottomBandsHeight;

      if (withCollapseIcon) {
        markerImageX -= 17; // make room for the collapse indicator
      }
      /*
       * The marker is drawn centered horizontal directly above the bands
       */
      SvgPainter loopTypePainter = null;
      if (choreographyActivity.getLoopType() == BPMNLoopType.Standard) {
        // Painters are looked up from a cache by resource path rather than loaded on each paint.
        loopTypePainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_loop_21.svg");
      } else if (choreographyActivity.getLoopType() == BPMNLoopType.MultiInstance) {
        BPMNMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = choreographyActivity.getMultiInstanceLoopCharacteristics();
        // An ordering other than Parallel or Sequential leaves the painter null, so no marker is
        // drawn.
        if (multiInstanceLoopCharacteristics.getOrdering() == BPMNMultiInstanceLoopCharacteristics.Ordering.Parallel) {
          loopTypePainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg");
        } else if (multiInstanceLoopCharacteristics.getOrdering() == BPMNMultiInstanceLoopCharacteristics.Ordering.Sequential) {
          loopTypePainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-sequential_21.svg");
        }
      }
      if (loopTypePainter != null) {
        // The translation is undone right after painting so the caller's graphics origin is
        // unchanged. The icon is always painted at 14 × 14.
        g.translate(markerImageX, markerImageY);
        loopTypePainter.paint(g, 14, 14);
        g.translate(-markerImageX, -markerImageY);
      }
    }
  }
}
