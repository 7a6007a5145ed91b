/*
 * Provides the simulation settings tab for an organigram role, stacking a lane settings group
 * above a working time group. Loading and saving both go through the role's SimulationLaneSettings
 * object, which each group reads from and writes to. The two groups therefore edit one shared
 * settings instance, and each must touch only its own fields.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.configuration.workflowtool.organigram.model.role.OrganigramOrgBaseRole;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class OrgWorkSettingsPane extends
        ModuleSpecificPane<OrganigramOrgBaseRole> {

    private static final long serialVersionUID = 1L;

    private LaneSettingsComponent laneSettingsComponent;
    private WorkingTimeComponent workTimeComponent;

    /**
     * creates a new empty info pane
     */
    public OrgWorkSettingsPane() {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel(new RowLayout());
        laneSettingsComponent = new LaneSettingsComponent(BasePanel
                .getLangString("PNSimulation.ElementProperties.SimulationSettings.Lane.Title"));
        workTimeComponent = new WorkingTimeComponent(BasePanel.getLangString("PNSimulation.Designer.Toolbar.extended.workingHours"));
        contentPanel.add(laneSettingsComponent, "fix");
        contentPanel.add(workTimeComponent, "fix");
        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public final String getTabNameKey() {
        return "PNSimulation.ElementProperties.SimulationSettings.OrgTabName";
    }

    @Override
    public final void setUIFieldsFrom(OrganigramOrgBaseRole moduleSpecificDataObject) {
        // The lane group is applied before the working time group, and both use the object from
        // getSimulationLaneSettings, so that getter must return a non-null settings object.
        laneSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject.getSimulationLaneSettings());
        workTimeComponent.setUIFieldsFrom(moduleSpecificDataObject.getSimulationLaneSettings());
    }

    @Override
    public final void setUIFieldsTo(OrganigramOrgBaseRole moduleSpecificDataObject) {
        laneSettingsComponent.setUIFieldsTo(moduleSpecificDataObject.getSimulationLaneSettings());
        workTimeComponent.setUIFieldsTo(moduleSpecificDataObject.getSimulationLaneSettings());
    }
}
