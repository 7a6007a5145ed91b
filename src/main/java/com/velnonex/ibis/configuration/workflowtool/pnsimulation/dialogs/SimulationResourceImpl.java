/*
 * Holds one simulation resource's name, count, tool flag and XPath, and turns it into a
 * SimulationResourcePropertyWrapper in two forms. The diagram form builds a standalone MapProperty
 * named after the resource. The module form appends that MapProperty to a list stored in the
 * caller's map under a given key.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public class SimulationResourceImpl implements SimulationResource {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(SimulationResourceImpl.class);


    private String name;
    /**
     * Both constructors always overwrite number and tool; xPath stays null unless the
     * four-argument constructor or setXPath gives it a value.
     */
    private int number = 1;

    private boolean tool = false;
    private String xPath = null;

    public SimulationResourceImpl(String theName, int theNumber, boolean isTool) {
        name = theName;
        number = theNumber;
        tool = isTool;
    }

    public SimulationResourceImpl(String theName, int theNumber, boolean isTool, String theXPath) {
        name = theName;
        number = theNumber;
        tool = isTool;
        xPath = theXPath;
    }



    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getNumber() {
        return number;
    }

    @Override
    public final String getXPath() {
        return xPath;
    }

    @Override
    public final boolean isTool() {
        return tool;
    }

    @Override
    public final void setName(String theName) {
        name = theName;
    }

    @Override
    public final void setNumber(int theNumber) {
        number = theNumber;
    }

    @Override
    public final void setTool(boolean isTool) {
        tool = isTool;
    }

    @Override
    public final void setXPath(String theXPath) {
        xPath = theXPath;
    }



    /**
     * creates a property state object from this resource for use at toplevel
     * maps
     */
    public final SimulationResourcePropertyWrapper toPropertyWrapperForDiagram() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("toPropertyWrapperForDiagram: ");
        }
        MapProperty newProperty = new MapProperty(getName());
        newProperty.setProperty(new IntegerProperty("PNSimulation.ResourceNumber",
                getNumber()));
        newProperty.setProperty(new BooleanProperty("PNSimulation.ResourceIsTool",
                isTool()));
        // The XPath entry is written only when the XPath is non-null and non-empty, so a missing
        // key means no XPath.
        if (getXPath() != null && !getXPath().equals("")) {
            newProperty.setProperty(new StringProperty(
                    "PNSimulation.ResourceNumberXPath",
                    getXPath()));
        }
        return new SimulationResourcePropertyWrapper(newProperty);
    }


    /**
     * creates a property state object from this resource for use at module level
     * maps. table MapProperty is used in this case.
     *
     * @param mapProperty represents the mapProperty used for subprocess tables
     * @param targetTableName represents the key of the table list
     */
    public final SimulationResourcePropertyWrapper toPropertyWrapperForModule(MapProperty mapProperty, String targetTableName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("toPropertyWrapperForModule: ");
        }
        // The list is looked up under targetTableName and is created and stored in mapProperty on
        // first use. Later calls append to it, so calling twice for the same resource adds two
        // entries. The cast throws ClassCastException if that key holds another property type.
        ListProperty resourceTable = (ListProperty) mapProperty
                .get(targetTableName);
        if (resourceTable == null) {
            resourceTable = new ListProperty(targetTableName);
            mapProperty.setProperty(resourceTable);
        }
        MapProperty newProperty = new MapProperty(getName());
        // The new map is added to the table before it is filled; unlike the diagram form, no XPath
        // entry is written here.
        resourceTable.addProperty(newProperty);
        newProperty.setProperty(new IntegerProperty("PNSimulation.ResourceNumber",
                getNumber()));
        newProperty.setProperty(new BooleanProperty("PNSimulation.ResourceIsTool",
                isTool()));
        return new SimulationResourcePropertyWrapper(newProperty);
    }

    @Override
    public final String toString() {
        // For name Clerk and number 3 this gives "Clerk (3)".
        return name + " (" + number + ")";
    }
}
