/*
 * Carries the parameters of one module publish: whether the module is new, its tree node, and a
 * destination given either as a literal directory or as an owner kind. getTargetDirectory turns an
 * owner into a directory name using the current user's groups. An owner set by the owner
 * constructor or by setTargetOwner therefore always wins over a stored directory.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;

/**
 * Holds all information regarding module publish
 *
 */
public class PublishModuleData {

    private final boolean newModule;
    private final ModuleTreeNode moduleTreeNode;
    private WorkflowAndModuleOwner targetOwner = null;
    /**
     * Read only while targetOwner is null; a later setTargetOwner call hides this value without
     * clearing it.
     */
    private String targetDirectory = null;

    public PublishModuleData(boolean newModule, ModuleTreeNode moduleTreeNode, String targetDirectory) {
        this.newModule = newModule;
        this.moduleTreeNode = moduleTreeNode;
        this.targetOwner = null;
        this.targetDirectory = targetDirectory;
    }

    public PublishModuleData(boolean newModule, ModuleTreeNode moduleTreeNode, WorkflowAndModuleOwner targetOwner) {
        this.newModule = newModule;
        this.moduleTreeNode = moduleTreeNode;
        this.targetOwner = targetOwner;
        this.targetDirectory = null;
    }

    public boolean isNewModule() {
        return newModule;
    }

    public ModuleTreeNode getModuleTreeNode() {
        return moduleTreeNode;
    }

    /**
     * Checks the owner first: USER_GROUP gives CurrentUser.getGroup(), SUPERUSER_GROUP gives
     * getSuperGroup(), and any other owner gives an empty string. With no owner the stored
     * directory is returned, which may be null.
     */
    public String getTargetDirectory() {
        if (this.targetOwner != null) {
            if (targetOwner.equals(WorkflowAndModuleOwner.USER_GROUP)) {
                return CurrentUser.getGroup();
            } else if (targetOwner.equals(WorkflowAndModuleOwner.SUPERUSER_GROUP)) {
                return CurrentUser.getSuperGroup();
            } else {
                return "";
            }
        }
        return targetDirectory;
    }

    public WorkflowAndModuleOwner getTargetOwner() {
        return this.targetOwner;
    }

    public void setTargetOwner(WorkflowAndModuleOwner targetOwner) {
        this.targetOwner = targetOwner;
    }

    @Override
    public String toString() {
        // Prints the resolved directory rather than the field, so the text depends on the current
        // user's groups whenever an owner is set.
        return "PublishModuleData{" + "newModule=" + newModule + ", moduleTreeNode=" + moduleTreeNode
                + ", targetOwner=" + targetOwner + ", targetDirectory='" + getTargetDirectory() + '\'' + '}';
    }
}
