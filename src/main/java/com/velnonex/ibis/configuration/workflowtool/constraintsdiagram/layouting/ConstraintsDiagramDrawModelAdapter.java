/*
 * Presents a constraints diagram draw model to the layouter as a UML model, splitting its elements
 * into edges (connection lines) and nodes. Either the whole model or a caller-supplied subset is
 * exposed, chosen once at construction. Each call to the edge or node getter builds fresh adapters
 * bound to the same draw model.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawModelAdapter;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.UMLModelInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConstraintsDiagramDrawModelAdapter extends DrawModelAdapter implements UMLModelInterface {

    /**
     * Subset of elements to expose; null means all elements of the draw model are used.
     */
    private final Collection<? extends DrawElement> drawElementsToUse;

    public ConstraintsDiagramDrawModelAdapter(DrawModel drawModel) {
        super(drawModel);
        drawElementsToUse = null;
    }
    
    public ConstraintsDiagramDrawModelAdapter(DrawModel drawModel, Collection<? extends DrawElement> drawElementsToUse) {
        super(drawModel);
        this.drawElementsToUse = drawElementsToUse;
    }

    private Collection<? extends DrawElement> getDrawElements() {
        if (drawElementsToUse != null) {
            return drawElementsToUse;
        }
        return drawModel.getDrawElements();
    }

    @Override
    public List<EdgeInterface> getEdgesInternal() {
        ArrayList<EdgeInterface> elements = new ArrayList<EdgeInterface>();
        for (DrawElement drawElement : this.getDrawElements()) {
            if (drawElement instanceof ConnectionLine) {
                // Edges come from the same element source as nodes, so with a subset only lines
                // listed in it are laid out.
                elements.add(new ConstraintsDiagramConnectionLineAdapter(drawModel, (ConnectionLine)drawElement));
            }
        }
        return elements;
    }

    @Override
    public List<NodeInterface> getNodesInternal() {
        ArrayList<NodeInterface> elements = new ArrayList<NodeInterface>();
        for (DrawElement drawElement : this.getDrawElements()) {
            // Connection lines and anchored elements are both left out, so only free-standing
            // shapes are positioned as nodes.
            if (!(drawElement instanceof ConnectionLine) && !(drawElement instanceof AnchoredDrawElement)) {
                elements.add(new ConstraintsDiagramDrawElementAdapter(drawModel, drawElement));
            }
        }
        return elements;
    }
}
