package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableCompoundEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;

import java.util.HashSet;
import java.util.Set;

import javax.swing.undo.UndoableEdit;

/**
 * {@link UndoableEdit} for the draw elements created and deleted while adapting the UML draw model to the xsd
 * document.
 * 
 */
public class UndoableAdaptUMLToXsdEdit extends UndoableCompoundEdit {

    private static final long serialVersionUID = 1L;

    private final DrawSurface drawSurface;
    private Set<DrawElement> createdDrawElements;
    private Set<DrawElement> deletedDrawElements;

    public UndoableAdaptUMLToXsdEdit(DrawSurface drawSurface) {
        this.drawSurface = drawSurface;
    }

    public Set<DrawElement> getCreatedDrawElements() {
        return createdDrawElements;
    }

    /**
     * The created draw elements since creation time of this undoable edit; adds the created draw elements to the
     * undoable edit.
     * 
     * @param createdDrawElements
     */
    public void setCreatedDrawElements(Set<DrawElement> createdDrawElements) {
        // Each call adds another child edit, but the getter returns only the set from the last
        // call. The stored set is a copy, so later changes to the caller's set do not alter it.
        addEdit(wrapAddedDrawElementsInUndoableEdit(createdDrawElements));
        this.createdDrawElements = new HashSet<>(createdDrawElements);
    }

    /**
     * Only ClassDrawElement and ConnectionLine instances are wrapped. Any other draw element in
     * the set is dropped silently. Classes go in before lines, so a line is never added ahead of
     * the classes it may connect.
     */
    private UndoableEdit wrapAddedDrawElementsInUndoableEdit(Set<DrawElement> optDrawElements) {
        UndoableAddDrawElementEdit undoableEdit = new UndoableAddDrawElementEdit(drawSurface);

        // 1. add class draw elements first 
        for (DrawElement drawElement : optDrawElements) {
            if (drawElement instanceof ClassDrawElement) {
                undoableEdit.addDrawElement(drawElement);
            }
        }

        // 2. add connections last
        for (DrawElement drawElement : optDrawElements) {
            if (drawElement instanceof ConnectionLine) {
                undoableEdit.addDrawElement(drawElement);
            }
        }

        return undoableEdit;
    }

    public Set<DrawElement> getDeletedDrawElements() {
        return deletedDrawElements;
    }

    /**
     * The deleted draw elements since creation time of this undoable edit; adds the deleted draw elements to the
     * undoable edit.
     * 
     * @param deletedDrawElements
     */
    public void setDeletedDrawElements(Set<DrawElement> deletedDrawElements) {
        addEdit(wrapDeletedDrawElementsInUndoableEdit(deletedDrawElements));
        this.deletedDrawElements = new HashSet<>(deletedDrawElements);
    }

    /**
     * Deletion uses the reverse order: lines are removed before classes, so no line is left
     * without the classes it may connect.
     */
    private UndoableDeleteDrawElementEdit wrapDeletedDrawElementsInUndoableEdit(Set<DrawElement> optDrawElements) {
        UndoableDeleteDrawElementEdit undoableEdit = new UndoableDeleteDrawElementEdit(drawSurface);

        // 1. add connections first
        for (DrawElement drawElement : optDrawElements) {
            if (drawElement instanceof ConnectionLine) {
                undoableEdit.addDrawElement(drawElement);
            }
        }

        // 2. add class draw elements last
        for (DrawElement drawElement : optDrawElements) {
            if (drawElement instanceof ClassDrawElement) {
                undoableEdit.addDrawElement(drawElement);
            }
        }

        return undoableEdit;
    }
}
