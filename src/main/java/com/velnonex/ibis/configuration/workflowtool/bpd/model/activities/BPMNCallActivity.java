/*
 * Extends the shared activity settings with one flag, UseBPDLaneSettings, which is read and
 * written on top of everything BPMNActivity handles. The constructors that take a workflow object
 * or a draw element fetch a MapProperty for it and load all values from that map during
 * construction.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

/**
 * This class represents the BPMN Call Activity
 */
public class BPMNCallActivity extends BPMNActivity {

    private static final String PROPERTY_KEY_USE_LANE_SETTINGS = "UseBPDLaneSettings";

    /**
     * Indicates whether the BPD lane settings are used.
     */
    private boolean useBPDLaneSettings = false;

    public BPMNCallActivity() {
        super();
    }

    public BPMNCallActivity(I_WorkflowObject module) {
        MapProperty properties = getMapProperty(module);
        setValuesFromMapProperty(properties);
    }

    public BPMNCallActivity(DrawElement drawElement) {
        MapProperty drawelemMap = getMapProperty(drawElement);
        setValuesFromMapProperty(drawelemMap);
    }

    @Override
    public void setValuesFromMapProperty(MapProperty properties) {
        super.setValuesFromMapProperty(properties);
        // A missing key reads as false.
        boolean useLaneSettings = properties.getBooleanPropertyValue(PROPERTY_KEY_USE_LANE_SETTINGS, false);
        setUseBPDLaneSettings(useLaneSettings);
    }

    @Override
    public void setValuesToMapProperty(MapProperty result) {
        super.setValuesToMapProperty(result);
        // Unlike the parent's optional keys, a false flag removes the key, so a map reused from an
        // earlier write cannot keep a stale true.
        if (isUseBPDLaneSettings()) {
            result.setProperty(new BooleanProperty(PROPERTY_KEY_USE_LANE_SETTINGS, true));
        } else {
            result.removeProperty(PROPERTY_KEY_USE_LANE_SETTINGS);
        }
    }

    public final boolean isUseBPDLaneSettings() {
        return useBPDLaneSettings;
    }

    public final void setUseBPDLaneSettings(boolean useBPDLaneSettings) {
        this.useBPDLaneSettings = useBPDLaneSettings;
    }
}
