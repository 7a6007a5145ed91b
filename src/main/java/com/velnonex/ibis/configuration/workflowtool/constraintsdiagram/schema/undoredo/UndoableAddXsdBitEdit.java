/*
 * Reverses and reapplies the addition of one named top-level XSD bit together with the class draw
 * element that shows it. Undo removes the element from the draw model, keeps a clone of the bit's
 * XML definition and removes the bit from the XsdDocument according to its category. Redo puts the
 * element back and rebuilds a top-level bit from that clone, so a redo only restores the document
 * after an undo has captured the definition. Both directions then replay an optional nested
 * draw-model edit. Unless told not to, both then re-adapt the draw model to the document, update
 * layer levels, notify the model and repaint.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Element;

/**
 * {@link UndoableEdit} for an xsd bit add to {@link XsdDocument}.
 * 
 */
public class UndoableAddXsdBitEdit extends AbstractUndoableEdit
    implements UndoableXsdBitEdit {

    private static final long serialVersionUID = 1L;

    /**
     * Source of the draw model, the layer handler and the adapter context that holds the
     * XsdDocument being edited.
     */
    private final ConstraintsDiagramDrawSurface drawSurface;
    /**
     * Name and category together form the lookup key for the bit in the XsdDocument.
     */
    private final String xsdBitName;
    /**
     * See {@link XsdBit#getCategory()}.
     */
    private final int xsdBitCategory;
    private final ClassDrawElement drawElement;
    /**
     * Filled in undo only when the bit is still found; stays null if the bit was already gone, and
     * redo then skips the document side.
     */
    private Element xmlDefinitionForRedo;

    /**
     * Optional edit for draw model changes tied to this bit; it is undone after the bit is removed
     * and redone after the bit is re-added, before the refresh.
     */
    private UndoableEdit undoableDrawModelUpdatesEdit;
    /**
     * CompoundUndoableXsdBitEdit sets this to true on every member, so that the refresh runs once
     * for the whole group instead of once per member.
     */
    private boolean disableDrawModelUpdateAfterwards = false;

    /**
     * UndoableAddXsdBitEdit.
     * 
     * @param drawSurface
     * @param xsdBitName the name of the xsd bit as it is used within the {@link XsdDocument}
     * @param xsdBitCategory the category of the xsd bit as it is used within the {@link XsdDocument}
     * @param drawElementWithXsdBit the draw element representing the xsd bit
     */
    public UndoableAddXsdBitEdit(ConstraintsDiagramDrawSurface drawSurface, String xsdBitName, int xsdBitCategory,
            ClassDrawElement drawElementWithXsdBit) {
        this.drawSurface = drawSurface;
        this.xsdBitName = xsdBitName;
        this.xsdBitCategory = xsdBitCategory;
        this.drawElement = drawElementWithXsdBit;
    }

    public ClassDrawElement getDrawElement() {
        return drawElement;
    }

    @Override
    public void setUndoableDrawModelUpdatesEdit(UndoableEdit undoableDrawModelUpdatesEdit) {
        this.undoableDrawModelUpdatesEdit = undoableDrawModelUpdatesEdit;
    }

    @Override
    public void setDisableDrawModelUpdateAfterwards(boolean disable) {
        this.disableDrawModelUpdateAfterwards = disable;
    }

    @Override
    public void undo() throws CannotUndoException {
        // AbstractUndoableEdit.undo throws CannotUndoException when the edit cannot be undone, so
        // nothing below runs in that case.
        super.undo();

        drawSurface.getModel().remove(drawElement);
        drawSurface.damageDrawElement(drawElement);

        XsdDocument xsdDocument = drawSurface.getUMLToXsdAdapterContext().getXsdDocument();
        XsdBit xsdBit = xsdDocument.getNamedBit(xsdBitName, xsdBitCategory);
        if (xsdBit != null) {
            // A dom4j clone is a deep copy, so later changes to the document or to the removed bit
            // leave this snapshot as it was.
            this.xmlDefinitionForRedo = (Element) xsdBit.getXmlDefinition().clone();
        }
        // categories: 1 = element, 5 = complex type, 4 = simple type
        if (xsdBitCategory == 1) {
            // Any category other than these three removes nothing, and the matching branches in
            // redo then add nothing.
            xsdDocument.removeTopLevelElement(xsdBitName);
        } else if (xsdBitCategory == 5) {
            xsdDocument.removeTopLevelComplexType(xsdBitName);
        } else if (xsdBitCategory == 4) {
            xsdDocument.removeTopLevelSimpleType(xsdBitName);
        }

        if (undoableDrawModelUpdatesEdit != null) {
            undoableDrawModelUpdatesEdit.undo();
        }

        // The adapter is run after the document has changed, so draw elements are re-derived from
        // the document as it now stands.
        if (!disableDrawModelUpdateAfterwards) {
            drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();
            drawSurface.getLayerHandler().updateLayerLevels();
            drawSurface.getModel().changed();
            drawSurface.repaintDrawSurface();
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        drawSurface.getModel().add(drawElement);
        drawSurface.damageDrawElement(drawElement);

        XsdDocument xsdDocument = drawSurface.getUMLToXsdAdapterContext().getXsdDocument();

        // Without a saved definition, redo returns here: the draw element is back in the model,
        // but the document, the nested edit and the refresh are left untouched.
        if (xmlDefinitionForRedo == null) {
            return;
        }
        if (xsdBitCategory == 1) {
            // A fresh top-level bit is built from the snapshot on each redo instead of reusing the
            // object that undo removed.
            XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(xmlDefinitionForRedo, xsdDocument);
            xsdDocument.getDefinedBits().addElement(xsdElement);
        } else if (xsdBitCategory == 5) {
            XsdComplexTypeTopLevel xsdComplexType = XsdHelper.createComplexTypeTopLevel(xmlDefinitionForRedo, xsdDocument);
            xsdDocument.getDefinedBits().addComplexType(xsdComplexType);
        } else if (xsdBitCategory == 4) {
            XsdSimpleTypeTopLevel xsdSimpleType = XsdHelper.createSimpleTypeTopLevel(xmlDefinitionForRedo, xsdDocument);
            xsdDocument.getDefinedBits().addSimpleType(xsdSimpleType);
        }

        if (undoableDrawModelUpdatesEdit != null) {
            undoableDrawModelUpdatesEdit.redo();
        }

        if (!disableDrawModelUpdateAfterwards) {
            drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();
            drawSurface.getLayerHandler().updateLayerLevels();
            drawSurface.getModel().changed();
            drawSurface.repaintDrawSurface();
        }
    }
}
