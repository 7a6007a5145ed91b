/*
 * Captures and restores the full visual and content state of draw elements for undo and redo on
 * the draw surface. keepDrawElementValue builds one ModuleSettings snapshot per element from every
 * styling interface the element implements, cloning the mutable parts, and stores it in the given
 * Hashtable keyed by the element. setDrawElementValue takes such a snapshot and copies each
 * captured aspect back into the element's existing style objects, then replaces its value and
 * publishes the restored comment text. Both hooks test the same element types, so a snapshot taken
 * from an element holds exactly the fields that applying it to that element reads.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableBorderType;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableTextAlignment;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableConnectionLineTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ChangeableProcessUserStyle;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;

import java.io.Serializable;
import java.util.Hashtable;

/**
 *         <p/>
 *         is used to enable undo/redo support within the drawsurface
 */
public class UndoableModuleSettingsEdit extends AbstractUndoableDrawElementsEdit {

  /**
   * c'tor
   * 
   * @param drawSurface
   * 
   */
  public UndoableModuleSettingsEdit(final DrawSurface drawSurface) {
    super(drawSurface);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setDrawElementValue(final DrawElement drawElement, final Object value) {
    // Values of any other type are ignored and the element is left unchanged.
    if (value instanceof ModuleSettings) {
      ModuleSettings moduleSettings = (ModuleSettings) value;

      // The checks are independent rather than else-if, because one element can implement several
      // styling interfaces and each matching aspect must be restored; snapshot fields are read
      // without null checks, relying on the snapshot having been captured from this same element
      // so every matching field was filled.
      if (drawElement instanceof ChangeableBackgroundColorElement) {
        ChangeableBackgroundColorElement backgroundColorElement = (ChangeableBackgroundColorElement) drawElement;
        // Only the color value is copied into the element's own color object; the snapshot's
        // object is never handed to the element, so later edits on the surface cannot alter the
        // stored state and the same snapshot can be applied again on the next undo or redo.
        backgroundColorElement.getChangeableBackgroundColor().setColor(moduleSettings.backgroundColor.getColor());
      }

      if (drawElement instanceof ChangeableBackgroundElement) {
        ChangeableBackgroundElement backgroundElement = (ChangeableBackgroundElement) drawElement;
        // The fill style and both of its colors are copied one by one, since the fill style holds
        // two color objects besides the style itself.
        backgroundElement.getFillStyle().setFillStyle(moduleSettings.backgroundFillStyle.getFillStyle());
        backgroundElement.getFillStyle().getChangeableColor1().setColor(
            moduleSettings.backgroundFillStyle.getChangeableColor1().getColor());
        backgroundElement.getFillStyle().getChangeableColor2().setColor(
            moduleSettings.backgroundFillStyle.getChangeableColor2().getColor());
      }

      if (drawElement instanceof ChangeableBorderTypeElement) {
        ChangeableBorderTypeElement borderTypeElement = (ChangeableBorderTypeElement) drawElement;
        borderTypeElement.getChangeableBorderType().setLineType(moduleSettings.borderType.getLineType());
        borderTypeElement.getChangeableBorderType().setLineThickness(moduleSettings.borderType.getLineThickness());
      }

      if (drawElement instanceof ChangeableBorderColorElement) {
        ChangeableBorderColorElement borderColorElement = (ChangeableBorderColorElement) drawElement;
        borderColorElement.getChangeableBorderColor().setColor(moduleSettings.borderColor.getColor());
      }

      if (drawElement instanceof ChangeableFontStyleElement) {
        ChangeableFontStyleElement fontStyleElement = (ChangeableFontStyleElement) drawElement;
        fontStyleElement.getChangeableFont().setStyle(moduleSettings.font.getStyle());
        fontStyleElement.getChangeableFont().setSize(moduleSettings.font.getSize());
        fontStyleElement.getChangeableFont().setColor(moduleSettings.font.getColor());
      }

      if (drawElement instanceof ChangeableTextAlignmentElement) {
        ChangeableTextAlignmentElement textAlignmentElement = (ChangeableTextAlignmentElement) drawElement;
        textAlignmentElement.getChangeableTextAlignment().setHorizontalAlignment(
            moduleSettings.textAlignment.getHorizontalAlignment());
        textAlignmentElement.getChangeableTextAlignment().setVerticalAlignment(
            moduleSettings.textAlignment.getVerticalAlignment());
      }

      if (drawElement instanceof ChangeableConnectionLineTypeElement) {
        ConnectionLine connectionLine = (ConnectionLine) drawElement;
        // Connection line settings are stored as plain numbers, so they are set directly with no
        // cloning.
        connectionLine.setLineType(moduleSettings.connectionLineType);
        connectionLine.setLineThickness(moduleSettings.connectionLineThickness);
        connectionLine.setSourceArrowType(moduleSettings.connectionLineSourceArrowType);
        connectionLine.setTargetArrowType(moduleSettings.connectionLineTargetArrowType);
      }

      if (drawElement instanceof ProcessMapProcessUser) {
        ProcessMapProcessUser processUserElement = (ProcessMapProcessUser) drawElement;
        // When no user style was captured, the element's head, tie and shirt colors stay as they
        // are.
        if (moduleSettings.processUserStyle != null) {
          processUserElement.getStyle().getHeadColor().setColor(moduleSettings.processUserStyle.getHeadColor().getColor());
          processUserElement.getStyle().getTieColor().setColor(moduleSettings.processUserStyle.getTieColor().getColor());
          processUserElement.getStyle().getShirtColor().setColor(moduleSettings.processUserStyle.getShirtColor().getColor());
        }
      }

      // The instanceof test also skips a null value, which the snapshot holds when the element had
      // no value at capture time.
      if (moduleSettings.drawElementValue instanceof DrawElementValue) {
        // A fresh clone is set each time so the element never shares the snapshot's value;
        // otherwise editing after an undo would change what a later redo restores.
        drawElement.setDrawElementValue((DrawElementValue) moduleSettings.drawElementValue.clone());

        // Synchronously publishes the restored comment text, in the surface's current language,
        // under the commentview_set key, so observers showing the comment update together with the
        // element.
        ObservationManager.notifySync("commentview_set", moduleSettings.drawElementValue.getComment().getText(drawSurface.getLanguage()));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void keepDrawElementValue(final Hashtable<DrawElement, Object> localContainer, final DrawElement drawElement) {
    // A null element adds no entry to the container.
    if (drawElement != null) {
      ModuleSettings moduleSettings = new ModuleSettings();

      DrawElementValue currentDrawElementValue = drawElement.getDrawElementValue();
      if (currentDrawElementValue != null) {
        // Mutable parts are cloned so later changes to the element do not reach the snapshot.
        moduleSettings.drawElementValue = (DrawElementValue) currentDrawElementValue.clone();
      }

      if (drawElement instanceof ChangeableBackgroundColorElement) {
        ChangeableBackgroundColorElement backgroundColorElement = (ChangeableBackgroundColorElement) drawElement;
        moduleSettings.backgroundColor = (ChangeableColor) backgroundColorElement.getChangeableBackgroundColor().clone();
      }

      if (drawElement instanceof ChangeableBackgroundElement) {
        ChangeableBackgroundElement backgroundElement = (ChangeableBackgroundElement) drawElement;
        moduleSettings.backgroundFillStyle = (ChangeableFillStyle) backgroundElement.getFillStyle().clone();
      }

      if (drawElement instanceof ChangeableBorderColorElement) {
        ChangeableBorderColorElement borderColorElement = (ChangeableBorderColorElement) drawElement;
        moduleSettings.borderColor = (ChangeableColor) borderColorElement.getChangeableBorderColor().clone();
      }

      if (drawElement instanceof ChangeableFontStyleElement) {
        ChangeableFontStyleElement fontStyleElement = (ChangeableFontStyleElement) drawElement;
        moduleSettings.font = (ChangeableFont) fontStyleElement.getChangeableFont().clone();
      }

      if (drawElement instanceof ChangeableTextAlignmentElement) {
        ChangeableTextAlignmentElement textAlignmentElement = (ChangeableTextAlignmentElement) drawElement;
        moduleSettings.textAlignment = (ChangeableTextAlignment) textAlignmentElement.getChangeableTextAlignment().clone();
      }

      if (drawElement instanceof ChangeableBorderTypeElement) {
        ChangeableBorderTypeElement borderTypeElement = (ChangeableBorderTypeElement) drawElement;
        moduleSettings.borderType = (ChangeableBorderType) borderTypeElement.getChangeableBorderType().clone();
      }

      if (drawElement instanceof ChangeableConnectionLineTypeElement) {
        ConnectionLine connectionLine = (ConnectionLine) drawElement;
        moduleSettings.connectionLineType = connectionLine.getLineType();
        moduleSettings.connectionLineThickness = connectionLine.getLineThickness();
        moduleSettings.connectionLineSourceArrowType = connectionLine.getSourceArrowType();
        moduleSettings.connectionLineTargetArrowType = connectionLine.getTargetArrowType();
      }

      if (drawElement instanceof ProcessMapProcessUser) {
        ProcessMapProcessUser processUserElement = (ProcessMapProcessUser) drawElement;
        moduleSettings.processUserStyle = (ChangeableProcessUserStyle) processUserElement.getStyle().clone();
      }

      // Hashtable put replaces any earlier snapshot for the same element, so capturing an element
      // twice keeps only the latest state.
      localContainer.put(drawElement, moduleSettings);
    }
  }

  /**
   * Serializable container for all modular possible settings and changes.
   */
  protected static class ModuleSettings implements Serializable {

    /**
     * A field stays null, or zero for the numeric connection line fields, when the captured
     * element lacks the matching interface.
     */
    public DrawElementValue drawElementValue;
    int connectionLineType;
    float connectionLineThickness;
    int connectionLineSourceArrowType;
    int connectionLineTargetArrowType;
    ChangeableColor backgroundColor;
    ChangeableFillStyle backgroundFillStyle;
    ChangeableBorderType borderType;
    ChangeableColor borderColor;
    ChangeableFont font;
    ChangeableTextAlignment textAlignment;
    ChangeableProcessUserStyle processUserStyle;
  }
}
