/*
 * Wraps one draw element as an org-chart node, so the layouter can ask whether it is a person,
 * whether it is a group, and which nodes a group contains. Contained children are wrapped in new
 * adapters of this class, so nesting can be walked level by level.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawElementAdapter;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.OrgChartNodeInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrganigramDrawElementAdapter extends DrawElementAdapter implements OrgChartNodeInterface {

    public OrganigramDrawElementAdapter(DrawModel drawModel, DrawElement drawElement) {
        super(drawModel, drawElement);
    }

    @Override
    public boolean isPerson() {
        // Both regular and substitute persons count as persons.
        return getDrawElement() instanceof OrgPerson || getDrawElement() instanceof OrgSubstitutePerson;
    }

    @Override
    public boolean isCluster() {
        if (drawElement instanceof GroupedDrawElement) {
            return true;
        }

        return false;
    }

    @Override
    public List<NodeInterface> getContainedNodes() {
        // A group without children returns the immutable empty list from Collections, so callers
        // must not add to the result.
        List<NodeInterface> result = Collections.emptyList();

        // The cast needs a grouped element, which is the case in which isCluster returns true.
        List<DrawElement> groupedChildren = drawModel.getChildDrawElements((GroupedDrawElement) drawElement);
        if (!groupedChildren.isEmpty()) {
            result = new ArrayList<>();
            for (DrawElement groupedChild : groupedChildren) {
                result.add(new OrganigramDrawElementAdapter(drawModel, groupedChild));
            }
        }

        return result;
    }
}
