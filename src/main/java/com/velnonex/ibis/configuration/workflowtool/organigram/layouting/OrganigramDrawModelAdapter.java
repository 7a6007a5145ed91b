/*
 * Presents a whole draw model to the org-chart layouter as separate edge and node lists. Each call
 * walks the model's draw elements in order and wraps them in new adapters. Connection lines become
 * OrganigramConnectionLineAdapter edges, and every other element that is not anchored becomes an
 * OrganigramDrawElementAdapter node.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawModelAdapter;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.OrgChartModelInterface;

import java.util.ArrayList;
import java.util.List;

public class OrganigramDrawModelAdapter extends DrawModelAdapter implements OrgChartModelInterface {

    public OrganigramDrawModelAdapter(DrawModel drawModel) {
        super(drawModel);
    }

    @Override
    public List<EdgeInterface> getEdgesInternal() {
        // New adapter objects are made on every call, so two calls return different objects for
        // the same lines.
        ArrayList<EdgeInterface> elements = new ArrayList<EdgeInterface>();
        for (DrawElement drawElement : drawModel.getDrawElements()) {
            if (drawElement instanceof ConnectionLine) {
                elements.add(new OrganigramConnectionLineAdapter(drawModel, (ConnectionLine) drawElement));
            }
        }
        return elements;
    }

    @Override
    public List<NodeInterface> getNodesInternal() {
        ArrayList<NodeInterface> elements = new ArrayList<NodeInterface>();
        for (DrawElement drawElement : drawModel.getDrawElements()) {
            // Anchored elements are left out here as well as connection lines, so the layouter
            // sees them neither as nodes nor as edges.
            if (!(drawElement instanceof ConnectionLine) && !(drawElement instanceof AnchoredDrawElement)) {
                elements.add(new OrganigramDrawElementAdapter(drawModel, drawElement));
            }
        }
        return elements;
    }
}
