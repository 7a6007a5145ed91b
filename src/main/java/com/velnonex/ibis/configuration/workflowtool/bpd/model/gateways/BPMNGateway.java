/*
 * Holds a gateway node's kind and, for event-based gateways, an instantiate flag and an exclusive
 * or parallel sub-kind, and copies them to and from a MapProperty. Each constructor first sets the
 * defaults: exclusive data-based, not instantiating, exclusive sub-kind. All but the no-argument
 * constructor then overwrite these from a property map, taken from a workflow module, a draw
 * element or the caller. The map holds a "GatewayType" string and, only for event-based gateways,
 * a nested "EventBased" map with the flag and the sub-kind.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNFlowNode;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNGateway extends BPMNFlowNode {
    /**
     * Sub-kind that is read and written only when the gateway type is EventBased; its constant
     * names are the values stored under "EventGatewayType".
     */
    public static enum EventBasedGatewayType {
        Exclusive, Parallel;
    }

    private BPMNGatewayType gatewayType;
    private boolean instantiate;
    private EventBasedGatewayType eventBasedGatewayType;

    public BPMNGateway() {
        super();
        gatewayType = BPMNGatewayType.ExclusiveDataBased;
        instantiate = false;
        eventBasedGatewayType = EventBasedGatewayType.Exclusive;
        setGatewayType(BPMNGatewayType.ExclusiveDataBased);
    }

    public BPMNGateway(I_WorkflowObject module) {
        // Defaults are set before the map is read because the instantiate flag and sub-kind are
        // only overwritten when the map describes an event-based gateway with a nested
        // "EventBased" map.
        gatewayType = BPMNGatewayType.ExclusiveDataBased;
        instantiate = false;
        eventBasedGatewayType = EventBasedGatewayType.Exclusive;
        setValuesFromMapProperty(getMapProperty(module));
    }

    public BPMNGateway(DrawElement drawElement) {
        super();
        gatewayType = BPMNGatewayType.ExclusiveDataBased;
        instantiate = false;
        eventBasedGatewayType = EventBasedGatewayType.Exclusive;
        setValuesFromMapProperty(getMapProperty(drawElement));
    }

    protected BPMNGateway(MapProperty properties) {
        super();
        gatewayType = BPMNGatewayType.ExclusiveDataBased;
        instantiate = false;
        eventBasedGatewayType = EventBasedGatewayType.Exclusive;
        setValuesFromMapProperty(properties);
    }

    @Override
    public void setValuesFromMapProperty(MapProperty properties) {
        super.setValuesFromMapProperty(properties);
        // If "GatewayType" is missing, the exclusive data-based model value is used, so an empty
        // map yields ExclusiveDataBased.
        setGatewayType(BPMNGatewayType.valueOf(getStringPropertyValue("GatewayType", properties, BPMNGatewayType.ExclusiveDataBased.getModelValue())));

        // The nested map is read only after the type is known to be EventBased; for any other type
        // the instantiate flag and sub-kind keep their current values.
        if (isGatewayType(BPMNGatewayType.EventBased)) {
            IBISProperty eventBasedProperty = properties.get("EventBased");
            // If "EventBased" is absent or is not a map, the flag and sub-kind also stay
            // unchanged.
            if (eventBasedProperty instanceof MapProperty) {
                MapProperty eventBasedMapProperty = (MapProperty) eventBasedProperty;
                setInstantiate(getBooleanPropertyValue("Instantiate", eventBasedMapProperty, false));
                // This is the enum's built-in lookup, so a stored name other than "Exclusive" or
                // "Parallel" throws IllegalArgumentException.
                setEventBasedGatewayType(EventBasedGatewayType.valueOf(getStringPropertyValue("EventGatewayType", eventBasedMapProperty, EventBasedGatewayType.Exclusive.toString())));
            }
        }
    }

    @Override
    public void setValuesToMapProperty(MapProperty result) {
        super.setValuesToMapProperty(result);
        result.setProperty(new StringProperty("GatewayType", getGatewayType().getModelValue()));
        if (isGatewayType(BPMNGatewayType.EventBased)) {
            MapProperty eventBasedProperties = new MapProperty("EventBased");
            eventBasedProperties.setProperty(new BooleanProperty("Instantiate", isInstantiate()));
            eventBasedProperties.setProperty(new StringProperty("EventGatewayType", getEventBasedGatewayType().toString()));
            result.setProperty(eventBasedProperties);
        }
        else {
            // Removing "EventBased" for other types keeps a nested map left from an earlier
            // event-based write out of a reused result map.
            result.removeProperty("EventBased");
        }
    }

    /**
     * Identity comparison works because gateway types are shared constants, and readResolve in
     * BPMNGatewayType maps deserialized copies back to them.
     */
    public boolean isGatewayType(BPMNGatewayType gatewayType) {
        return this.gatewayType == gatewayType;
    }

    public BPMNGatewayType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(BPMNGatewayType gatewayType) {
        this.gatewayType = gatewayType;
    }

    public boolean isInstantiate() {
        return instantiate;
    }

    public void setInstantiate(boolean instantiate) {
        this.instantiate = instantiate;
    }

    public boolean isEventBasedGatewayType(EventBasedGatewayType eventBasedGatewayType) {
        return this.eventBasedGatewayType == eventBasedGatewayType;
    }

    public EventBasedGatewayType getEventBasedGatewayType() {
        return eventBasedGatewayType;
    }

    public void setEventBasedGatewayType(EventBasedGatewayType eventBasedGatewayType) {
        this.eventBasedGatewayType = eventBasedGatewayType;
    }
}
