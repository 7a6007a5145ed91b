/*
 * Organigram person shape that can be the source and target of connections, using "orgPerson" as
 * both module and style identifier and showing a localized tooltip. Unlike the chief role, it
 * provides no module-specific data or settings pane.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

public class OrgPerson
        extends BaseOrganigramDrawElement
        implements ConnectableAsSourceDrawElement,
                   ConnectableAsTargetDrawElement {

    public OrgPerson(final Point position) {
        super(position);
    }

    public OrgPerson(final StyleSheet styleSheet) {
        // Passes the style sheet's position and dimension, the same as the base class's
        // style-sheet constructor does.
        super(styleSheet.getPosition(), styleSheet.getDimension());
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "orgPerson";
    }

    @Override
    public String getStyleIdentifier() {
        return "orgPerson";
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("OrganigramTooltipPerson");
    }

}
