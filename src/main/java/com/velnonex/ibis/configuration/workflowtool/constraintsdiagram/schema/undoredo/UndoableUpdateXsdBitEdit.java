/*
 * Records the XML definition of one xsd bit so that a change to it can be undone and redone.
 * Construction clones the bit's current definition, so the edit must be created before the change
 * is applied. Undo saves the live definition for redo, puts back the snapshot and reverts any
 * top-level conversions registered through the two add methods, recording their reversal for redo.
 * Each direction then refreshes the UML class and its draw element value, runs the optional
 * draw-model edit, and, unless disabled, adapts the draw model to the xsd document and repaints
 * the surface.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashSet;
import java.util.Set;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Element;

public class UndoableUpdateXsdBitEdit extends AbstractUndoableEdit implements UndoableXsdBitEdit
{
  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(UndoableUpdateXsdBitEdit.class);

  private final ConstraintsDiagramDrawSurface drawSurface;

  private final ConstraintsDiagramDrawElementValue drawElementValue;

  private final BaseXsdUMLClass xsdBitUMLClass;

  /**
   * Optional companion edit holding the draw model changes; when null, undo and redo skip it.
   */
  private UndoableEdit undoableDrawModelUpdatesEdit;

  private boolean disableDrawModelUpdateAfterwards = false;

  /**
   * Taken once at construction, so every undo restores the same state.
   */
  private final Element xmlDefinitionForUndo;

  /**
   * Only set by undo; redo applies it, and super.redo rejects a redo before any undo.
   */
  private Element xmlDefinitionForRedo;

  /**
   * Names of elements this edit turned into top-level elements; undo removes them from the schema.
   */
  private final Set<String> topLevelElementsToRemoveForUndo = new HashSet<>();

  /**
   * Filled during undo with clones of the top-level elements it actually removed, so redo can
   * re-add them.
   */
  private final Set<Element> topLevelElementsToAddForRedo = new HashSet<>();

  /**
   * Names of top-level elements that undo re-added; redo removes them again.
   */
  private final Set<String> topLevelElementsToRemoveForRedo = new HashSet<>();

  /**
   * Clones of top-level elements this edit turned into inner elements; undo adds them back to the
   * schema.
   */
  private final Set<Element> topLevelElementsToAddForUndo = new HashSet<>();

  public UndoableUpdateXsdBitEdit(ConstraintsDiagramDrawSurface drawSurface, ConstraintsDiagramDrawElementValue drawElementValue)
  {
    this.drawSurface = drawSurface;
    this.drawElementValue = drawElementValue;

    xsdBitUMLClass = (BaseXsdUMLClass) drawElementValue.getUMLElement();
    // Cloned so that later in-place changes to the live definition leave the snapshot untouched.
    xmlDefinitionForUndo = (Element) xsdBitUMLClass.getXsdBit().getXmlDefinition().clone();
  }

  @Override
  public void setUndoableDrawModelUpdatesEdit(UndoableEdit undoableDrawModelUpdatesEdit)
  {
    this.undoableDrawModelUpdatesEdit = undoableDrawModelUpdatesEdit;
  }

  /**
   * Can be used to skip adapting the draw model to the xsd document and repainting the draw surface
   * after an undo or redo.
   * 
   * @param disable true to skip the updates
   */
  @Override
  public void setDisableDrawModelUpdateAfterwards(boolean disable)
  {
    this.disableDrawModelUpdateAfterwards = disable;
  }

  public void addElementConvertedToTopLevel(String elementName)
  {
    // A HashSet keeps each name once, so registering a name twice removes it only once on undo.
    topLevelElementsToRemoveForUndo.add(elementName);
  }

  public void addElementConvertedToInnerElement(XsdElementTopLevel element)
  {
    // The clone keeps the element as it is at this call, independent of later changes to the live
    // schema.
    topLevelElementsToAddForUndo.add((Element) element.getXmlDefinition().clone());
  }

  @Override
  public void undo() throws CannotUndoException
  {
    // Throws CannotUndoException before any state is touched if the edit cannot be undone now.
    super.undo();
    Tracer.debug("undo edit of xsdBit " + xsdBitUMLClass.getXsdBit().getName());

    // store current def for redo
    xmlDefinitionForRedo = (Element) xsdBitUMLClass.getXsdBit().getXmlDefinition().clone();

    // restore the former xml definition
    xsdBitUMLClass.getXsdBit().setXmlDefinition(xmlDefinitionForUndo);

    // update the attached drawModelElement from the reverted XML Dom
    xsdBitUMLClass.updateFromXsdBit();
    xsdBitUMLClass.setValuesTo(drawElementValue);

    // handle changed top level elements
    XsdDocument xsdDocument = xsdBitUMLClass.getXsdBit().getSchema();
    // Cleared so that repeated undo/redo cycles do not gather stale copies from earlier undos.
    topLevelElementsToAddForRedo.clear();
    for (String topLevelElementNameToRemove : topLevelElementsToRemoveForUndo)
    {
      XsdElementTopLevel removedTopLevelElement = xsdDocument.removeTopLevelElement(topLevelElementNameToRemove);
      // A null result means the element was already gone; nothing is recorded, so redo will not
      // add it.
      if (removedTopLevelElement != null)
        topLevelElementsToAddForRedo.add((Element) removedTopLevelElement.getXmlDefinition().clone());
    }
    for (Element topLevelElementXMLDefinition : topLevelElementsToAddForUndo)
    {
      XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(topLevelElementXMLDefinition, xsdDocument);
      xsdDocument.getDefinedBits().addElement(xsdElement);
      // The created element's name is stored so redo removes exactly what this undo added.
      topLevelElementsToRemoveForRedo.add(xsdElement.getName());
    }

    // undo draw model update?
    if (undoableDrawModelUpdatesEdit != null)
      undoableDrawModelUpdatesEdit.undo();

    // update the schema from the model
    if (disableDrawModelUpdateAfterwards == false)
    {
      // Runs after the companion edit, so the adapter sees the draw model as already reverted.
      drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();

      // model changed!
      drawSurface.getLayerHandler().updateLayerLevels();
      drawSurface.getModel().changed();
      drawSurface.repaintDrawSurface();

    }

  }

  @Override
  public void redo() throws CannotRedoException
  {
    super.redo();
    Tracer.debug("redo edit of xsdBit " + xsdBitUMLClass.getXsdBit().getName());

    // Unlike undo, redo reverts the top-level elements before putting back the bit's definition.
    XsdDocument xsdDocument = xsdBitUMLClass.getXsdBit().getSchema();

    // handle changed top level elements
    for (String topLevelElementNameToRemove : topLevelElementsToRemoveForRedo)
      xsdDocument.removeTopLevelElement(topLevelElementNameToRemove);
    for (Element topLevelElementXMLDefinition : topLevelElementsToAddForRedo)
    {
      XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(topLevelElementXMLDefinition, xsdDocument);
      xsdDocument.getDefinedBits().addElement(xsdElement);
    }

    // apply the xml definition stored on undo
    Tracer.debug("setting xmlDefinition: " + xmlDefinitionForRedo.asXML());
    // The same element object saved by undo is installed; a second undo clones it again before
    // replacing it.
    xsdBitUMLClass.getXsdBit().setXmlDefinition(xmlDefinitionForRedo);

    // update the attached drawModelElement from the restored XML Dom
    xsdBitUMLClass.updateFromXsdBit();
    xsdBitUMLClass.setValuesTo(drawElementValue);

    // redo draw model update?
    if (undoableDrawModelUpdatesEdit != null)
      undoableDrawModelUpdatesEdit.redo();

    // update the schema from the model
    if (disableDrawModelUpdateAfterwards == false)
    {
      drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();

      // model changed!
      drawSurface.getLayerHandler().updateLayerLevels();
      drawSurface.getModel().changed();
      drawSurface.repaintDrawSurface();
    }

  }
}
