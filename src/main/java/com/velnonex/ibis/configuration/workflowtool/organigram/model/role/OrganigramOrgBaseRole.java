/*
 * Role model that adds simulation lane settings to the inherited properties: reading builds them
 * from the same MapProperty, and writing appends them after the inherited values.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.model.role;

import com.velnonex.ibis.configuration.workflowtool.organigram.model.common.OrganigramOrgNode;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.model.SimulationLaneSettings;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class OrganigramOrgBaseRole extends OrganigramOrgNode {

    /**
     * Null until setValuesFromMapProperty runs or the setter supplies a value; while null, writing
     * skips it.
     */
    private SimulationLaneSettings simulationLaneSettings;

    @Override
    public void setValuesFromMapProperty(final MapProperty properties) {
        super.setValuesFromMapProperty(properties);
        // A fresh object is built on every read, replacing any earlier settings.
        simulationLaneSettings = new SimulationLaneSettings(properties);
    }

    @Override
    public void setValuesToMapProperty(final MapProperty result) {
        super.setValuesToMapProperty(result);
        if (simulationLaneSettings != null) {
            simulationLaneSettings.setValuesToMapProperty(result);
        }
    }

    public final SimulationLaneSettings getSimulationLaneSettings() {
        return simulationLaneSettings;
    }

    public final void setSimulationLaneSettings(final SimulationLaneSettings simulationLaneSettings) {
        this.simulationLaneSettings = simulationLaneSettings;
    }

}
