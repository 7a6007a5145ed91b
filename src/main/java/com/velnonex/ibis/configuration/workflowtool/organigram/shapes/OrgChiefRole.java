/*
 * Organigram chief-role shape that can be both source and target of connections and exposes a
 * module-specific data object. That object is rebuilt from this shape on each request, edited in
 * the OrgWorkSettingsPane, and written back into the shape's draw-element value.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.model.role.OrganigramOrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.OrgWorkSettingsPane;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;

public class OrgChiefRole
        extends BaseOrganigramDrawElement
        implements ConnectableAsSourceDrawElement,
                   ConnectableAsTargetDrawElement,
                   ModuleWithSpecificDataElement<OrganigramOrgChiefRole> {

    public OrgChiefRole(final Point position) {
        super(position);
    }

    public OrgChiefRole(final StyleSheet styleSheet) {
        super(styleSheet.getPosition(), styleSheet.getDimension());
    }

    /**
     * The same string serves as both module identifier and style identifier.
     */
    @Override
    public String getWorkflowModuleIdentifier() {
        return "orgChiefRole";
    }

    @Override
    public String getStyleIdentifier() {
        return "orgChiefRole";
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("OrganigramTooltipRolePro");
    }

    @Override
    public OrganigramOrgChiefRole getModuleSpecificDataObject() {
        // Built anew on each call from this draw element, so edits to a returned object reach the
        // shape only through setModuleSpecificDataObject.
        return new OrganigramOrgChiefRole(this);
    }

    @Override
    public Class[] getModuleSpecificPaneClasses() {
        return new Class[]{OrgWorkSettingsPane.class};
    }

    @Override
    public void setModuleSpecificDataObject(final OrganigramOrgChiefRole organigramOrgChiefRole) {
        // The given object's settings are saved into this shape's own draw-element value.
        organigramOrgChiefRole.saveSettingsTo(getDrawElementValue());
    }

}
