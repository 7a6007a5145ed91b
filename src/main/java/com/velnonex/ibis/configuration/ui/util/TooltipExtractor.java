/*
 * Chooses tooltip text: a non-empty given text wins, otherwise the optional action's NAME with one
 * trailing "..." removed, otherwise the empty string.
 */
package com.velnonex.ibis.configuration.ui.util;

import java.util.Optional;

import javax.swing.Action;

public class TooltipExtractor {
  private final Optional<Action> action;

  public TooltipExtractor(final Optional<Action> action) {
    this.action = action;
  }

  public String prepareTooltipText(final String tooltipText) {
    if (tooltipText != null && !tooltipText.isEmpty()) {
      return tooltipText;
    }
    return action.map(this::extractActionName)
                 .map(this::removeThreeDots)
                 .orElse("");
  }

  private String extractActionName(final Action action) {
    final Object actionName = action.getValue(Action.NAME);
    if (actionName == null) {
      return "";
    }
    return actionName.toString();
  }

  private String removeThreeDots(final String value) {
    // Only one ellipsis is stripped: "Open..." becomes "Open", "Wait......" becomes "Wait...".
    if (value.endsWith("...")) {
      return value.substring(0, value.length() - "...".length());
    }
    return value;
  }
}
