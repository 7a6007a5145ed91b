/*
 * Base for lanes and pools that carries simulation lane settings alongside the base element data.
 * Reading a map always builds a new SimulationLaneSettings from it. Writing adds the settings only
 * when they are non-null, so a swimlane that was never read from a map and never given settings
 * writes none.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.model.SimulationLaneSettings;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNSwimlane extends BPMNBaseElement {
    private SimulationLaneSettings simulationLaneSettings;

    public void setValuesFromMapProperty(MapProperty properties) {
        super.setValuesFromMapProperty(properties);
        // Replaces any settings given earlier through the setter.
        simulationLaneSettings = new SimulationLaneSettings(properties);
    }

    public void setValuesToMapProperty(MapProperty result) {
        super.setValuesToMapProperty(result);
        if (simulationLaneSettings != null)
            simulationLaneSettings.setValuesToMapProperty(result);
    }

    public final SimulationLaneSettings getSimulationLaneSettings() {
        return simulationLaneSettings;
    }

    public final void setSimulationLaneSettings(SimulationLaneSettings simulationLaneSettings) {
        this.simulationLaneSettings = simulationLaneSettings;
    }
}
