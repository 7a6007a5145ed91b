package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

/**
 * {@link CompoundEdit} for undoable xsd bit edits; importantly upon undoing and redoing all changes to
 * the xsd bits, {@link UMLDrawModelToXsdDocumentAdapter} methods are called to ensure consistency between the
 * draw model and the xsd bits.
 */
public class CompoundUndoableXsdBitEdit extends CompoundEdit {

    private static final long serialVersionUID = 1L;

    private final ConstraintsDiagramDrawSurface drawSurface;

    public CompoundUndoableXsdBitEdit(ConstraintsDiagramDrawSurface drawSurface) {
        this.drawSurface = drawSurface;
    }

    public boolean addUndoableXsdBitEdit(UndoableXsdBitEdit anEdit) {
        // Child edits skip their own adapt-and-repaint step, so this compound runs it once for all
        // children instead of once per child.
        anEdit.setDisableDrawModelUpdateAfterwards(true);
        return super.addEdit(anEdit);
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        // This runs only after every child edit has been undone, so the adapter sees the fully
        // reverted xsd document rather than a partly reverted one.
        drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();
        drawSurface.getLayerHandler().updateLayerLevels();
        drawSurface.getModel().changed();
        drawSurface.repaintDrawSurface();
    }

    @Override
    public void redo() throws CannotRedoException {
        // Redo refreshes in the same way as undo, once after all child edits have been redone.
        super.redo();

        drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();
        drawSurface.getLayerHandler().updateLayerLevels();
        drawSurface.getModel().changed();
        drawSurface.repaintDrawSurface();
    }

}
