/*
 * Common base for import requests. It holds the context, a user or user-group name, comments, a
 * deploy path and a set of boolean switches, all fixed in the constructor and exposed through
 * getters, while each subclass supplies the data to import through getInputStream. Because the
 * class is Serializable, serialization succeeds only if the ModelChangeContext it holds is
 * serializable too, and the tag holder in importDataPojo is left out of the serialized form.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public abstract class ImportDataParams implements Serializable {

    private final String suParentUserName;
    private final ModelChangeContext context;
    private final boolean onlyModuleImport;
    private final boolean completeUserImport;
    private final boolean completeUserGroupImport;
    private final boolean deactivate;
    private final boolean deployment;
    private final boolean importWithDeployment;
    private final String checkinComment;
    private final boolean importModulesToSameGroup;
    private final String importUserOrUserGroupName;
    /**
     * activateAll and deactivateAll are stored independently, and nothing here stops both from
     * being true.
     */
    private final boolean activateAll;
    private final boolean deactivateAll;
    private final boolean importViaConfigPlugin;
    private final boolean overwriteUserRoles;
    private final boolean ignoreUserRoles;
    private final boolean unlockDiagramAndModules;
    /**
     * retainStatus and retainSourceStatus are separate switches that are set and read
     * independently of each other.
     */
    private final boolean retainStatus;
    private final String userComments;
    private final String deployPath;
    private final boolean retainSourceStatus;

    // POJO needs to be transient as it is not serializable
    private transient ImportDataPOJO importDataPojo;

    /**
     * Parameter order differs from field order: checkinComment comes after deployment and before
     * importWithDeployment. Because several booleans sit next to each other, a caller that swaps
     * two of them still compiles, so callers must follow this list exactly.
     */
    public ImportDataParams(String suParentUserName, ModelChangeContext context,
                            boolean onlyModuleImport, boolean completeUserImport, boolean completeUserGroupImport, boolean deactivate, boolean deployment,
                            String checkinComment, boolean importWithDeployment, boolean importModulesToSameGroup, String importUserOrUserGroupName,
                            boolean activateAll, boolean deactivateAll, boolean importViaConfigPlugin,
                            boolean overwriteUserRoles, boolean ignoreUserRoles, boolean unlockDiagramAndModules, boolean retainStatus, String userComments, String deployPath, boolean retainSourceStatus, ImportDataPOJO importDataPojo) {
        // Values are stored as given, without null checks or copies. importDataPojo is kept by
        // reference, so later setter calls on that holder show up through getImportDataPojo.
        this.suParentUserName = suParentUserName;
        this.context = context;
        this.onlyModuleImport = onlyModuleImport;
        this.completeUserImport = completeUserImport;
        this.completeUserGroupImport = completeUserGroupImport;
        this.deactivate = deactivate;
        this.deployment = deployment;
        this.checkinComment = checkinComment;
        this.importWithDeployment = importWithDeployment;
        this.importModulesToSameGroup = importModulesToSameGroup;
        this.importUserOrUserGroupName = importUserOrUserGroupName;
        this.activateAll = activateAll;
        this.deactivateAll = deactivateAll;
        this.importViaConfigPlugin = importViaConfigPlugin;
        this.overwriteUserRoles = overwriteUserRoles;
        this.ignoreUserRoles = ignoreUserRoles;
        this.unlockDiagramAndModules = unlockDiagramAndModules;
        this.retainStatus = retainStatus;
        this.userComments = userComments;
        this.deployPath = deployPath;
        this.retainSourceStatus = retainSourceStatus;
        this.importDataPojo = importDataPojo;
    }

    /**
     * The InputStream that should be sent to import.
     */
    public abstract InputStream getInputStream()
            throws IOException, VelnonexException;

    public String getSuParentUserName() {
        return suParentUserName;
    }

    public ModelChangeContext getModelChangeContext() {
        return context;
    }

    public boolean isOnlyModuleImport() {
        return onlyModuleImport;
    }

    public boolean isCompleteUserImport() {
        return completeUserImport;
    }

    public boolean isCompleteUserGroupImport() {
        return completeUserGroupImport;
    }

    public boolean isDeactivate() {
        return deactivate;
    }

    public boolean isDeployment() {
        return deployment;
    }

    public String getCheckinComment() {
        return checkinComment;
    }

    public boolean isImportWithDeployment() {
        return importWithDeployment;
    }

    public boolean isImportModulesToSameGroup() {
        return importModulesToSameGroup;
    }

    public String getImportUserOrUserGroupName() {
        return importUserOrUserGroupName;
    }

    public boolean isActivateAll() {
        return activateAll;
    }

    public boolean isDeactivateAll() {
        return deactivateAll;
    }

    public boolean isImportViaConfigPlugin() {
        return importViaConfigPlugin;
    }

    public boolean isOverwriteUserRoles() {
        return overwriteUserRoles;
    }

    public boolean isIgnoreUserRoles() {
        return ignoreUserRoles;
    }

    public boolean isUnlockDiagramAndModules() {
        return unlockDiagramAndModules;
    }

    public boolean isRetainStatus() {
        return retainStatus;
    }

    public String getUserComments() {
        return userComments;
    }

    public String getDeployPath() {
        return deployPath;
    }

    public boolean isRetainSourceStatus() {
        return retainSourceStatus;
    }

    /**
     * Returns null after this object has been deserialized, because the field is transient and no
     * constructor of this class runs to restore it.
     */
    public ImportDataPOJO getImportDataPojo() {
        return importDataPojo;
    }

    @Override
    public String toString() {
        // After deserialization the importPOJO entry prints null; before that, the holder's values
        // appear through ImportDataPOJO.toString.
        return "ImportDataParams{" +
                "suParentUserName='" + suParentUserName + '\'' +
                ", context=" + context +
                ", onlyModuleImport=" + onlyModuleImport +
                ", completeUserImport=" + completeUserImport +
                ", completeUserGroupImport=" + completeUserGroupImport +
                ", deactivate=" + deactivate +
                ", deployment=" + deployment +
                ", importWithDeployment=" + importWithDeployment +
                ", checkinComment='" + checkinComment + '\'' +
                ", importModulesToSameGroup=" + importModulesToSameGroup +
                ", importUserOrUserGroupName='" + importUserOrUserGroupName + '\'' +
                ", activateAll=" + activateAll +
                ", deactivateAll=" + deactivateAll +
                ", importViaConfigPlugin=" + importViaConfigPlugin +
                ", overwriteUserRoles=" + overwriteUserRoles +
                ", ignoreUserRoles=" + ignoreUserRoles +
                ", retainStatus=" + retainStatus +
                ",deployPath=+" + deployPath +
                ",retainSourceStatus=+" + retainSourceStatus +
                ", importPOJO=+" + importDataPojo +
                '}';
    }
}
