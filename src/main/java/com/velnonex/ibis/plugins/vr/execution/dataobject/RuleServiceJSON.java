/*
 * Plain bean holding one rule service's title, artifact ID, group ID and version list, with no
 * logic beyond getters and setters. All fields start as null until set.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

import java.util.List;

public class RuleServiceJSON {
    
    private String title;
    private String artifactID;
    private String groupId;
    /**
     * List of the service's versions, kept by reference as passed to setRuleVersion.
     */
    private List<RuleVersion> ruleVersion;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setgroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<RuleVersion> getRuleVersion() {
        return ruleVersion;
    }

    public void setRuleVersion(List<RuleVersion> ruleVersion) {
        this.ruleVersion = ruleVersion;
    }

    public String getArtifactID() {
        return artifactID;
    }

    public void setArtifactID(String artifactID) {
        this.artifactID = artifactID;
    }

}
