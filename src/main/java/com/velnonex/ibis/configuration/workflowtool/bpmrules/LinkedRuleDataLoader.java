package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;

/**
 *
 * A callback interface to load individual rule data.
 */
public interface LinkedRuleDataLoader extends Serializable {

    /**
     * load the rule represented by ruleUUID
     * @param ruleUUID
     * @return
     * @throws VelnonexException
     */
    public RuleData loadRuleData(String ruleUUID) throws VelnonexException;

    /**
     * returns whether the rule data for the given uuid needs to be reloaded.
     * @param ruleUUID
     * @return
     */
    public boolean isRuleDataReloadNeeded(String ruleUUID);

    /**
     * this can be used to set a unique user context to isolate this rule data instances
     * @param uuid
     */
    public void setCurrentUserContext(String uuid);

    /**
     * Returns the context passed to setCurrentUserContext, which keeps rule data of different
     * users apart.
     */
    public String getCurrentUserContext();

    public String getTagName();

}
