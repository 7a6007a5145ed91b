/*
 * Immutable RuleServiceVersion whose five values are fixed in the constructor and returned as
 * given, nulls included. It has no setters, so one instance can be shared freely. toString labels
 * itself "RuleServiceInfoImpl", so log lines carry that prefix rather than this class's name.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

public class RuleServiceVersionImpl implements RuleServiceVersion {

    private final String name;
    private final String version;
    /**
     * Returned by getWsdlUri.
     */
    private final String wsdl;
    private final boolean active;
    private final String statisticsLevel;

    public RuleServiceVersionImpl(String name, String version, String wsdl, boolean active, String statisticsLevel) {
        this.name = name;
        this.version = version;
        this.wsdl = wsdl;
        this.active = active;
        this.statisticsLevel = statisticsLevel;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getWsdlUri() {
        return wsdl;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getStatisticsLevel() {
        return statisticsLevel;
    }

    @Override
    public String toString() {
        return "RuleServiceInfoImpl{"
                + "name=" + name
                + ", version=" + version
                + ", wsdl=" + wsdl
                + ", active=" + active
                + ", statisticsLevel=" + statisticsLevel
                + "}";
    }

}
