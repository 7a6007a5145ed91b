/*
 * Read-only view of one version of a rule service.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

public interface RuleServiceVersion {

    String getName();

    String getVersion();

    String getWsdlUri();

    boolean isActive();

    String getStatisticsLevel();

}
