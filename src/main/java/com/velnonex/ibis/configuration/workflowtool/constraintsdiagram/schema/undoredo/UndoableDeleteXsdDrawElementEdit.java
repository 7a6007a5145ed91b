/*
 * Extends the generic delete-draw-element edit so that undoing and redoing a deletion also
 * restores and re-removes the XSD bits behind the deleted draw elements, along with side effects
 * on other bits. Callers register elements through addDrawElement, which also records each bit's
 * parent container. Before they change other bits, callers snapshot them through
 * saveAffectedXsdBitXmlDefinitionForUndo, and they record the names of elements turned into
 * top-level elements. Undo re-inserts the bits under their parent or at top level, restores the
 * affected bits and removes the converted top-level elements. Redo reverses each of these steps.
 * Both end with the optional nested edit and, unless disabled, a refresh of the draw model.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdDrawElementRemovalTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Element;

/**
 * {@link UndoableEdit} for deletion of one or more draw elements and changes caused within {@link XsdDocument}.
 * 
 */
public class UndoableDeleteXsdDrawElementEdit extends UndoableDeleteDrawElementEdit implements UndoableXsdBitEdit {

    private static final long serialVersionUID = 1L;

    /**
     * Optional nested edit for draw model changes; it is replayed after all XSD changes and before
     * the refresh.
     */
    private UndoableEdit undoableDrawModelUpdatesEdit;
    /**
     * When true, the adapter run, layer update, model notification and repaint are skipped so that
     * an enclosing compound edit can do them once.
     */
    private boolean disableDrawModelUpdateAfterwards = false;

    /**
     * For remembering a bit's parent xsd bit, if present, for undoing.
     */
    private final Map<DrawElement, XsdContainer> drawElementParentXsdBitMap = new HashMap<>();

    /**
     * {@link DrawElement} -> xml definition as Element to "remember" how the xsd bit looked like before. </br>
     * Used to save the state of all xsd bits, which are affected by the deletion of a draw element and its xsd class.
     * Only the first occurrence with the deleted {@link DrawElement} as key will be used for the undo operation.
     */
    private final Map<DrawElement, Element> affectedXsdBitsXmlDefinitionMapForUndo = new HashMap<>();

    /**
     * {@link DrawElement} -> xml definition as Element, saved upon the undo operation before the affected xsd bits are
     * reverted, and used for the redo operation.
     */
    private final Map<DrawElement, Element> affectedXsdBitsXmlDefinitionMapForRedo = new HashMap<>();

    /**
     * {@link String} names of elements converted to top level, removed again for undo.
     */
    private final Set<String> topLevelElementsToRemoveForUndo = new HashSet<>();

    /**
     * Xml definitions of the top level elements removed upon the undo operation, added again for the redo operation.
     */
    private final Set<Element> topLevelElementsToAddForRedo = new HashSet<>();

    /**
     * The constructors accept only a ConstraintsDiagramDrawSurface, which is what the cast in
     * getConstraintsDiagramDrawSurface relies on.
     */
    public UndoableDeleteXsdDrawElementEdit(ConstraintsDiagramDrawSurface optDrawSurface) {
        super(optDrawSurface);
    }

    public UndoableDeleteXsdDrawElementEdit(ConstraintsDiagramDrawSurface optDrawSurface, DrawElement optDrawElement) {
        super(optDrawSurface, optDrawElement);
    }

    @Override
    public void addDrawElement(DrawElement optDrawElement) {
        super.addDrawElement(optDrawElement);
        // The parent is taken now, while the bit is still attached to it. Elements without an XSD
        // UML class, or whose bit has no parent, get no entry, and undo then re-adds their bits at
        // top level by category.
        BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(optDrawElement);
        if (xsdUMLClass != null && xsdUMLClass.getXsdBit().getParent() != null) {
            drawElementParentXsdBitMap.put(optDrawElement, (XsdContainer) xsdUMLClass.getXsdBit().getParent());
        }
    }

    public void saveAffectedXsdBitXmlDefinitionForUndo(DrawElement drawElementWithXsdBit) {
        // Example: if two steps of one deletion both modify the same bit, only the snapshot taken
        // before the first step is kept, so undo goes back to the bit's original form.
        if (affectedXsdBitsXmlDefinitionMapForUndo.containsKey(drawElementWithXsdBit)) {
            return;
        }

        BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElementWithXsdBit);
        // A deep dom4j clone, so later edits to the live definition do not reach the snapshot.
        Element xmlDefinitionForUndo = (Element) xsdUMLClass.getXsdBit().getXmlDefinition().clone();
        affectedXsdBitsXmlDefinitionMapForUndo.put(drawElementWithXsdBit, xmlDefinitionForUndo);
    }

    public void addElementConvertedToTopLevel(String convertedElementName) {
        // Names are kept in a set, so recording the same name twice removes it only once on undo.
        topLevelElementsToRemoveForUndo.add(convertedElementName);
    }

    @Override
    public void setUndoableDrawModelUpdatesEdit(UndoableEdit undoableDrawModelUpdatesEdit) {
        this.undoableDrawModelUpdatesEdit = undoableDrawModelUpdatesEdit;
    }

    @Override
    public void setDisableDrawModelUpdateAfterwards(boolean disable) {
        this.disableDrawModelUpdateAfterwards = disable;
    }

    private ConstraintsDiagramDrawSurface getConstraintsDiagramDrawSurface() {
        return (ConstraintsDiagramDrawSurface) drawSurface;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        XsdDocument xsdDocument = getConstraintsDiagramDrawSurface().getUMLToXsdAdapterContext().getXsdDocument();
        for (DrawElement drawElement : drawElements) {
            BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElement);
            if (xsdUMLClass != null) {
                // The deleted bit's own definition is still held by the UML class, so it is reused
                // here to rebuild the bit rather than taken from a snapshot.
                Element xmlDefinitionForUndo = xsdUMLClass.getXsdBit().getXmlDefinition();
                XsdContainer parentXsdBit = drawElementParentXsdBitMap.get(drawElement);
                // A bit that had a recorded parent is rebuilt as a child of that container; all
                // other bits are rebuilt as top-level bits by category, and unknown categories are
                // skipped.
                if (parentXsdBit != null) {
                    XsdElement xsdElement = XsdHelper.createElement(parentXsdBit, xmlDefinitionForUndo, xsdDocument);
                    parentXsdBit.addChild(xsdElement);
                } else {
                    // categories: 1 = element, 5 = complex type, 4 = simple type
                    int xsdBitCategory = xsdUMLClass.getXsdBit().getCategory();
                    if (xsdBitCategory == 1) {
                        XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(xmlDefinitionForUndo, xsdDocument);
                        xsdDocument.getDefinedBits().addElement(xsdElement);
                    } else if (xsdBitCategory == 5) {
                        XsdComplexTypeTopLevel xsdComplexType =
                            XsdHelper.createComplexTypeTopLevel(xmlDefinitionForUndo, xsdDocument);
                        xsdDocument.getDefinedBits().addComplexType(xsdComplexType);
                    } else if (xsdBitCategory == 4) {
                        XsdSimpleTypeTopLevel xsdSimpleType =
                            XsdHelper.createSimpleTypeTopLevel(xmlDefinitionForUndo, xsdDocument);
                        xsdDocument.getDefinedBits().addSimpleType(xsdSimpleType);
                    }
                }
            }
        }

        // Affected bits are reverted only after the deleted bits exist again in the document.
        undoAffectedXsdBits();

        // The set is cleared on each undo, so after repeated undo/redo cycles it holds only the
        // definitions removed by the latest undo.
        topLevelElementsToAddForRedo.clear();
        for (String topLevelElementNameToRemove : topLevelElementsToRemoveForUndo) {
            // A null result means no top-level element with that name exists, and nothing is saved
            // for redo.
            XsdElementTopLevel removedTopLevelElement = xsdDocument.removeTopLevelElement(topLevelElementNameToRemove);
            if (removedTopLevelElement != null) {
                topLevelElementsToAddForRedo.add((Element) removedTopLevelElement.getXmlDefinition().clone());
            }
        }

        if (undoableDrawModelUpdatesEdit != null) {
            undoableDrawModelUpdatesEdit.undo();
        }

        // This refresh runs after both the document and the nested edit are restored, so the
        // adapter sees their final state.
        if (!disableDrawModelUpdateAfterwards) {
            getConstraintsDiagramDrawSurface().getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter()
                .adaptDrawModelToXsdDocument();
            drawSurface.getLayerHandler().updateLayerLevels();
            drawSurface.getModel().changed();
            drawSurface.repaintDrawSurface();
        }
    }

    private void undoAffectedXsdBits() {
        // Each entry pairs a draw element with the definition its bit had before the deletion
        // changed it.
        for (Map.Entry<DrawElement, Element> entry : affectedXsdBitsXmlDefinitionMapForUndo.entrySet()) {
            DrawElement drawElement = entry.getKey();
            Element xmlDefinitionForUndo = entry.getValue();
            BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElement);
            if (drawElement != null) {
                if (!affectedXsdBitsXmlDefinitionMapForRedo.containsKey(drawElement)) {
                    // keep the xml definition from before the first undo for redo
                    Element xmlDefinitionForRedo = (Element) xsdUMLClass.getXsdBit().getXmlDefinition().clone();
                    affectedXsdBitsXmlDefinitionMapForRedo.put(drawElement, xmlDefinitionForRedo);
                }
                // The definition is set first; updateFromXsdBit and setValuesTo then pass it on to
                // the UML class and the draw element's value, so the diagram shows the reverted
                // content.
                xsdUMLClass.getXsdBit().setXmlDefinition(xmlDefinitionForUndo);
                xsdUMLClass.updateFromXsdBit();
                xsdUMLClass.setValuesTo(drawElement.getDrawElementValue()); // to update the draw element's value
            }
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        XsdDocument xsdDocument = getConstraintsDiagramDrawSurface().getUMLToXsdAdapterContext().getXsdDocument();
        for (DrawElement drawElement : drawElements) {
            BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElement);
            if (xsdUMLClass != null) {
                // XsdDrawElementRemovalTool removes the bit again for every deleted element that
                // has an XSD UML class; elements without one are skipped.
                XsdDrawElementRemovalTool.removeXsdBitForXsdUMLClass(xsdUMLClass, xsdDocument);
            }
        }

        // The post-deletion definitions are reapplied only after the deleted bits have been
        // removed again.
        redoAffectedXsdBits();

        // Rebuilds the converted top-level elements from the clones taken during the latest undo;
        // the set is empty if that undo found none of the names.
        for (Element topLevelElementXMLDefinition : topLevelElementsToAddForRedo) {
            XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(topLevelElementXMLDefinition, xsdDocument);
            xsdDocument.getDefinedBits().addElement(xsdElement);
        }

        if (undoableDrawModelUpdatesEdit != null) {
            undoableDrawModelUpdatesEdit.redo();
        }

        // The refresh mirrors the one in undo and is skipped under the same flag.
        if (!disableDrawModelUpdateAfterwards) {
            getConstraintsDiagramDrawSurface().getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter()
                .adaptDrawModelToXsdDocument();
            drawSurface.getLayerHandler().updateLayerLevels();
            drawSurface.getModel().changed();
            drawSurface.repaintDrawSurface();
        }
    }

    private void redoAffectedXsdBits() {
        // This map is filled only in undoAffectedXsdBits, so it stays empty until an undo has run,
        // and this method then changes nothing.
        for (Map.Entry<DrawElement, Element> entry : affectedXsdBitsXmlDefinitionMapForRedo.entrySet()) {
            DrawElement drawElement = entry.getKey();
            Element xmlDefinitionForUndo = entry.getValue(); // values saved upon the undo operation
            BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElement);
            if (drawElement != null) {
                // The definition from before the first undo is set back on the bit and passed on
                // to the UML class and the draw element, which returns them to their post-deletion
                // state.
                xsdUMLClass.getXsdBit().setXmlDefinition(xmlDefinitionForUndo);
                xsdUMLClass.updateFromXsdBit();
                xsdUMLClass.setValuesTo(drawElement.getDrawElementValue()); // to update the draw element's value
            }
        }
    }
}
