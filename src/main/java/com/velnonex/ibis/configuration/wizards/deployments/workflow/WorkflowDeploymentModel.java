/*
 * Holds a workflow name, a deployment type and five separate string lists for remote system names,
 * URLs, logins, passwords and users or groups. Each list is read and replaced on its own, and the
 * class does not check that the lists match in length or order. The two strings are fixed when the
 * model is built.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow;

import java.util.ArrayList;
import java.util.List;

public class WorkflowDeploymentModel {
    private String fWorkflowName = "";
    private String fDeploymentType = "";
    /**
     * Each list starts empty with zero capacity, so its getter returns an empty list until a
     * setter replaces it.
     */
    private List<String> fRemoteSystemNames = new ArrayList<String>(0);
    private List<String> fRemoteSystemURLs = new ArrayList<String>(0);
    private List<String> fRemoteSystemLogins = new ArrayList<String>(0);
    private List<String> fRemoteSystemPasswords = new ArrayList<String>(0);
    private List<String> fRemoteSystemUserOrGroups = new ArrayList<String>(0);

    public WorkflowDeploymentModel(String workflowName, String deploymentType) {
        fWorkflowName = workflowName;
        fDeploymentType = deploymentType;
    }

    public String getWorkflowName() {
        return fWorkflowName;
    }

    public String getDeploymentType() {
        return fDeploymentType;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes the model;
     * the other list getters work the same way.
     */
    public List<String> getRemoteSystemNameList() {
        return fRemoteSystemNames;
    }

    public List<String> getRemoteSystemURLList() {
        return fRemoteSystemURLs;
    }

    public List<String> getRemoteSystemLoginList() {
        return fRemoteSystemLogins;
    }

    public List<String> getRemoteSystemPasswordList() {
        return fRemoteSystemPasswords;
    }

    public List<String> getRemoteSystemUserOrGroupList() {
        return fRemoteSystemUserOrGroups;
    }

    /**
     * Stores the caller's list by reference and drops the old one; passing null makes the matching
     * getter return null.
     */
    public void setRemoteSystemNameList(List<String> remoteSystemNames) {
        this.fRemoteSystemNames = remoteSystemNames;
    }

    public void setRemoteSystemURLList(List<String> remoteSystemURLs) {
        this.fRemoteSystemURLs = remoteSystemURLs;
    }

    public void setRemoteSystemLoginList(List<String> remoteSystemLogins) {
        this.fRemoteSystemLogins = remoteSystemLogins;
    }

    public void setRemoteSystemPasswordList(List<String> remoteSystemPasswords) {
        this.fRemoteSystemPasswords = remoteSystemPasswords;
    }

    public void setRemoteSystemUserOrGroupList(List<String> remoteSystemUserOrGroups) {
        this.fRemoteSystemUserOrGroups = remoteSystemUserOrGroups;
    }
}
