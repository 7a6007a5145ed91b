/*
 * Extends hover handling so that a technical workflow module that stops being hovered loses its
 * variables and additional-settings indicators from the selection.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.HoverTool;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;

public class TWFHoverTool extends HoverTool {

  @Override
  protected void setHovered(DrawSurface drawSurface, HoverableDrawElement hoverableDrawElement, boolean hoverFlag) {
    // The base class runs first for both hover and unhover; only the unhover path adds work here.
    super.setHovered(drawSurface, hoverableDrawElement, hoverFlag);
    if (!hoverFlag) {
      if (hoverableDrawElement instanceof TechnicalWorkflowModule) {
        TechnicalWorkflowModule technicalWorkflowModule = (TechnicalWorkflowModule) hoverableDrawElement;
        if (technicalWorkflowModule.getAnchoredChildren().existChildren()) {
          // indicators are deselected when the module is no longer hovered
          for (AnchoredDrawElement anchoredChild : technicalWorkflowModule.getAnchoredChildren().getAllChildren()) {
            // Only these two indicator types are removed; any other anchored child keeps its
            // selection state.
            if (anchoredChild instanceof VariablesIndicator || anchoredChild instanceof AdditionalSettingsIndicator) {
              drawSurface.getSelectionModel().remove(anchoredChild);
            }
          }
        }
      }
    }
  }
  
  
}
