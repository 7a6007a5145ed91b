/*
 * Describes a named simulation resource with a count, a tool flag and an XPath.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

public interface SimulationResource {

    String getName();

    void setName(String name);

    int getNumber();

    void setNumber(int number);

    boolean isTool();

    void setTool(boolean tool);

    String getXPath();

    void setXPath(String xPath);

}
