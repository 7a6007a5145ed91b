package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.quickfind.AbstractQuickFindAction;
import com.velnonex.ibis.configuration.ui.quickfind.WildCardStringFinder;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.text.Position;

/**
 * This is an implementation for a {@link QuickFindAction} for the {@link DrawSurface} (e.g.
 * a {@link DrawPanel} for technical workflows.
 * So it is possible to search for drawn model elements.
 */
public class DrawElementQuickFindAction extends AbstractQuickFindAction {

  /**
   * The tracer to trace what happened here
   */
  private final static IBISTracer TRACER = IBISTracer.getTracer(DrawElementQuickFindAction.class);

  /**
   * Matches of the last search, or null if nothing matched or no search has run yet. It is kept
   * between calls so that forward and backward steps walk the same result list.
   */
  private List<DrawElement> drawElements = null;
  /**
   * Index in drawElements of the match currently shown.
   */
  private int lastIndex = 0;

  @Override
  public boolean handleKeyPress(final JComponent component, final String text, Position.Bias direction) {
    if (component instanceof DrawSurface) {
      final DrawSurface drawSurface = (DrawSurface) component;
      int move = 0;
      // A null direction means the search text changed, so the search is run again and restarts at
      // the first match. This also happens when no earlier result exists to step through.
      if (direction == null || drawElements == null) {
        this.drawElements = this.getDrawElements(drawSurface, text);
        this.lastIndex = 0;
      } else {
        // Forward steps to the next match; any other bias steps to the previous one.
        move = direction == Position.Bias.Forward ? 1 : -1;
      }
      DrawElement match = null;
      if (this.drawElements != null) {
        this.lastIndex += move;
        // Steps wrap around in both directions. With 3 matches, index -1 becomes 2 and index 3
        // becomes 0.
        if (this.lastIndex < 0) {
          this.lastIndex = this.drawElements.size() - 1;
        } else if (this.lastIndex >= this.drawElements.size()) {
          this.lastIndex = 0;
        }
        match = this.drawElements.get(this.lastIndex);
      }
      // With no matches, match stays null, so the selection is cleared and false is returned.
      return updateDrawSurface(drawSurface, match);
    } else {
      if (TRACER.isDebugEnabled()) {
        TRACER.debug("This quick finder can only be used on a DrawSurface.");
      }
      return false;
    }
  }

  /**
   * This method will perform the search on the {@link DrawSurface}.
   * All elements with the given name will be returned.
   * For technical workflows showing module ids, also the module id will be scanned.
   *
   * @param drawSurface
   * @param nameToSearch
   * @return An array of all draw elements with the given name (or null)
   */
  public List<DrawElement> getDrawElements(DrawSurface drawSurface, String nameToSearch) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getDrawElements(drawSurface=..., nameToSearch=" + nameToSearch + ")");
    }
    // Module ids are searched only on technical workflow panels, and only while the ShowModuleIDs
    // option is on.
    final boolean searchModuleIds = drawSurface instanceof DrawPanelTechnicalWorkflowBase
        && WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleIDs);
    List<DrawElement> resultArray = null;
    final DrawModel drawModel = drawSurface.getModel();
    for (DrawElement de : drawModel.getDrawElements()) {
      final DrawElementValue dev = de.getDrawElementValue();
      if (dev != null && dev.hasName()) {
        // The text matched is the name in the surface's language followed by the display value of
        // the properties.
        String deName = dev.getName().getText(drawSurface.getLanguage()) + dev.getProperties().getDisplayValue();
        if (this.isPerformCaseSensitiveSearch()) {
          nameToSearch = nameToSearch.toUpperCase();
          deName = deName.toUpperCase();
        }
        final WildCardStringFinder strchck = new WildCardStringFinder();
        if (strchck.isStringMatching(deName, nameToSearch, false)
            || searchModuleIds && strchck.isStringMatching(dev.getId(), nameToSearch, false)) {
          // The list is created only on the first hit, so a search without hits returns null, not
          // an empty list.
          if (resultArray == null) {
            resultArray = new ArrayList<>();
          }
          resultArray.add(de);
        }
      }
    }

    if (TRACER.isDebugEnabled()) {
      TRACER.debug((resultArray == null ? "No draw elements found" : "Found draw elements:" + resultArray.size()));
    }
    return resultArray;
  }

  /**
   * This method will ensure that the given {@link DrawElement} will be selected
   * on the given {@link DrawSurface}.
   * If null is given, the model will get an empty selection.
   *
   * @param drawSurface
   * @param drawElement The draw element to select. Can be null.
   * @return True if the draw element should be selected, false otherwise.
   */
  public static boolean updateDrawSurface(final DrawSurface drawSurface, final DrawElement drawElement) {
    if (drawElement == null) {
      drawSurface.getSelectionModel().removeAll();
      return false;
    }

    // Ensure we selected the element
    if (!drawSurface.getSelectionModel().contains(drawElement)) {
      // TODO currently we deselect everything, shift element selection would be nice
      drawSurface.getSelectionModel().removeAll();
      // The selection is replaced, not extended, so only the match is selected afterwards.
      drawSurface.getSelectionModel().add(drawElement);
      drawSurface.repaint();

      // Maybe we have to scroll a bit to show the found element
      drawSurface.scrollToDrawElement(drawElement);
    }
    return true;
  }
}
