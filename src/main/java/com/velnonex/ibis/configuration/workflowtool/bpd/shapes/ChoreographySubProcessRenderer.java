package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Renders a choreography sub-process.
 */
public class ChoreographySubProcessRenderer extends BaseChoreographyElementRenderer {

  /**
   * One label instance serves every call of getUserComponent. Each call overwrites its font,
   * colour, text and margin, so a returned component must not be held across calls.
   */
  private TaskLabel reusedComponent = null;

  /** Default label margin of the text container. */
  private final int defaultMargin = 0;
  
  /** Additional margin for a small marker (sub-process). */
  private final int bottomMargin = 14;

  /**
   * Instantiates a new choreography sub-process renderer.
   */
  public ChoreographySubProcessRenderer() {
    // Create all necessary components for painting only once.
    reusedComponent = new TaskLabel();
  }

  /**
   * Returns the label component of the choreography sub-process, or null if no label is set.
   *
   * @return The preferred component to display.
   */
  @Override
  public Component getUserComponent() {
    // Without a label no component is returned, so nothing is shown in the centre.
    String label = getLabel();
    if (StringUtil.isSet(label)) {
      ChoreographySubProcess choreographySubProcess = (ChoreographySubProcess) getDrawElement();

      reusedComponent.setFont(FontsCache.getFont(choreographySubProcess.getChangeableFont()));
      reusedComponent.setForeground(choreographySubProcess.getChangeableFont().getColor());
      reusedComponent.setText(label);
      // The fixed bottom margin keeps the text clear of the marker row, whether or not a loop
      // marker is drawn.
      reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin, bottomMargin, defaultMargin));

      return reusedComponent;
    } else {
      return null;
    }
  }

  /**
   * Paints the choreography sub-process element itself.
   *
   * @param g The graphics object.
   */
  public void paintDrawElement(Graphics2D g) {
    // Must run before painting so that the label's visibility matches the current collapsed state.
    showOrHideLabelOfCollapsibleDrawElement(); // in collapsed version label must be enabled, in expanded version disabled

    ChoreographySubProcess choreographySubProcess = (ChoreographySubProcess) getDrawElement();
    BPMNChoreographySubProcess bpmnChoreographySubProcess = choreographySubProcess.getModuleSpecificDataObject();

    Rectangle bounds = new Rectangle(getExpansion(), getExpansion(),
        (int)choreographySubProcess.getWidth(), (int)choreographySubProcess.getHeight());

    // first draw the background
    drawElementBackground(g, bounds, choreographySubProcess);

    // then draw the top bands
    bandsLabel.setForeground(choreographySubProcess.getChangeableFont().getColor());
    // The top band height is kept for drawElementName, which places the name between the bands.
    int topBandsHeight = drawTopBands(g, bounds, bpmnChoreographySubProcess,
        choreographySubProcess.getChangeableBackgroundColor().getColor(), choreographySubProcess.getChangeableBorderColor().getColor());

    // then draw the bottom bands and markers
    int bottomBandsHeight = drawBottomBands(g, bounds, bpmnChoreographySubProcess,
        choreographySubProcess.getChangeableBackgroundColor().getColor(), choreographySubProcess.getChangeableBorderColor().getColor());
    // Passing true shifts any loop marker 17 pixels left to leave room for the collapse indicator.
    ChoreographyTaskRenderer.drawMarkers(g, bpmnChoreographySubProcess, bounds, bottomBandsHeight, true); // because of having a collapse indicator

    // now paint the element name, only in the collapsed form
    if (choreographySubProcess.isCollapsed()) {
      // The name is painted only when the element is collapsed.
      drawElementName(g, bounds, topBandsHeight, bottomBandsHeight);
    }

    // finally draw the border
    drawElementBorder(g, bounds, choreographySubProcess);
  }
}
