/*
 * Carries one deployed module instance's name, description, interaction proxy ID, instance ID,
 * instance type and UUID as plain getters and setters, with no checks on any value.
 */
package com.velnonex.ibis.portal.bpc.pojo;

public class BPCDeployedInstancesPOJO {

    /**
     * All fields start null and nothing is derived; each setter stores its argument as given.
     */
    private String moduleName;
    private String moduleDescription;
    private String moduleInteractionProxyID;
    private String moduleInstanceId;
    private String moduleInstanceType;
    private String moduleUUID;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModuleUUID(String moduleUUID) {
        this.moduleUUID = moduleUUID;
    }

    public String getModuleDescription() {
        return moduleDescription;
    }

    public void setModuleDescription(String moduleDescription) {
        this.moduleDescription = moduleDescription;
    }

    public String getModuleInteractionProxyID() {
        return moduleInteractionProxyID;
    }

    public void setModuleInteractionProxyID(String moduleInteractionProxyID) {
        this.moduleInteractionProxyID = moduleInteractionProxyID;
    }

    public String getModuleInstanceId() {
        return moduleInstanceId;
    }

    /**
     * This getter's spelling differs from setModuleUUID, so JavaBeans introspection sees a
     * read-only moduleUUId property and a write-only moduleUUID property.
     */
    public String getModuleUUId() {
        return moduleUUID;
    }

    public void setModuleInstanceId(String moduleInstanceId) {
        this.moduleInstanceId = moduleInstanceId;
    }

    public String getModuleInstanceType() {
        return moduleInstanceType;
    }

    public void setModuleInstanceType(String moduleInstanceType) {
        this.moduleInstanceType = moduleInstanceType;
    }

    @Override
    public String toString() {
        // Lists five of the six fields; moduleUUID is left out of the text.
        return "BPCDeployedInstancesPOJO{" +
                "moduleName='" + moduleName + '\'' +
                ", moduleDescription='" + moduleDescription + '\'' +
                ", moduleInteractionProxyID='" + moduleInteractionProxyID + '\'' +
                ", moduleInstanceId='" + moduleInstanceId + '\'' +
                ", moduleInstanceType='" + moduleInstanceType + '\'' +
                '}';
    }
}
