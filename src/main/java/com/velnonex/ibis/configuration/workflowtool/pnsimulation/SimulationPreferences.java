/*
 * Holds the property-name keys that Petri-net simulation settings are stored under, together with
 * one shared, process-wide instance. That instance carries a mutable set of metadata names to
 * exclude.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation;

import java.util.HashSet;
import java.util.Set;

public final class SimulationPreferences {

    public static final String USE_LANE_COSTS_PROPERTY_NAME =
            "PNSimulation.useLaneCost";
    public static final String NUMBER_OF_EMPLOYEES_PROPERTY_NAME =
            "PNSimulation.numberOfEmployees";
    public static final String NUMBER_OF_EMPLOYEES_PER_LANE_PROPERTY_NAME =
            "PNSimulation.MaxEmployees";
    public static final String NUMBER_OF_EMPLOYEES_PER_LANE_XPATH_PROPERTY_NAME =
            NUMBER_OF_EMPLOYEES_PER_LANE_PROPERTY_NAME + ".XPath";
    public static final String LANE_COST_RATE_PROPERTY_NAME =
            "PNSimulation.CostRate";
    public static final String LANE_COST_RATE_XPATH_PROPERTY_NAME =
            LANE_COST_RATE_PROPERTY_NAME + ".XPath";
    public static final String RESOURCE_IS_TOOL_PROPERTY_NAME =
            "PNSimulation.ResourceIsTool";
    public static final String RESOURCE_AMOUNT_PROPERTY_NAME =
            "PNSimulation.ResourceNumber";
    public static final String RESOURCE_AMOUNT_XPATH_PROPERTY_NAME =
            RESOURCE_AMOUNT_PROPERTY_NAME + "XPath";
    public static final String RESOURCE_INITIALIZATION_PROPERTY_NAME =
            "PNSimulation.resourceInitialization";
    public static final String LANE_INITIALIZATION_PROPERTY_NAME =
            "PNSimulation.laneInitialization";
    public static final String LANE_WORKING_HOUR_PROFILE_PROPERTY_NAME =
            "PNSimulation.WorkingHours";
    public static final String INSERTION_PROFILE_PROPERTY_NAME =
            "PNSimulation.InsertionProfile";
    public static final String INSERTION_PROFILE_SINGLE_DAY_PROPERTY_NAME =
            INSERTION_PROFILE_PROPERTY_NAME + ".SingleDay";

    public static final String FORCE_FINISH_PROPERTY_NAME =
            "PNSimulation.ForceFinish";

    public static final String NEEDED_RESOURCE_TABLE_PROPERTY_NAME =
            "PNSimulation.NeededResourcesTable";

    public static final String PRODUCED_RESOURCE_TABLE_PROPERTY_NAME =
            "PNSimulation.ProducedResourcesTable";

    public static final int DEFAULT_SPEED_SLIDER_VALUE = 10;
    /**
     * Created eagerly when the class loads; with the private constructor, this is the only
     * instance.
     */
    private static SimulationPreferences instance =
            new SimulationPreferences();
    private Set<String> excludedMetaData = new HashSet<String>();

    public static SimulationPreferences getInstance() {
        return instance;
    }

    private SimulationPreferences() {
        // NOP
    }

    /**
     * Returns the live set itself, so whatever callers add or remove is seen by every other user
     * of the singleton.
     */
    public Set<String> getExcludedMetaData() {
        return excludedMetaData;
    }
}
