/*
 * Wraps an organigram connection line as an org-chart edge for the layout algorithm. Elements
 * reached from the line are wrapped by createDrawElementAdapter: other connection lines get this
 * class and everything else gets an OrganigramDrawElementAdapter. Both of these implement the
 * org-chart interfaces.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.ConnectionLineAdapter;
import com.velnonex.research.layouter.interfaces.ObjectInterface;
import com.velnonex.research.layouter.interfaces.OrgChartEdgeInterface;
import com.velnonex.research.layouter.interfaces.OrgChartNodeInterface;

public class OrganigramConnectionLineAdapter extends ConnectionLineAdapter implements OrgChartEdgeInterface {

    public OrganigramConnectionLineAdapter (DrawModel drawModel, ConnectionLine connectionLine) {
        super(drawModel, connectionLine);
    }

    @Override
    public ObjectInterface createDrawElementAdapter(DrawElement drawElement) {
        if (drawElement instanceof ConnectionLine) {
            return new OrganigramConnectionLineAdapter(getDrawModel(), (ConnectionLine) drawElement);
        } else {
            return new OrganigramDrawElementAdapter(getDrawModel(), drawElement);
        }
    }

    @Override
    public OrgChartNodeInterface getSource() {
        // Narrows the inherited end to an org-chart node; the cast holds as long as the end was
        // wrapped through createDrawElementAdapter.
        return (OrgChartNodeInterface) super.getSource();
    }

    @Override
    public OrgChartNodeInterface getTarget() {
        return (OrgChartNodeInterface) super.getTarget();
    }
}
