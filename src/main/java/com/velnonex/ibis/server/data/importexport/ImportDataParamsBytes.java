package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.FastByteArrayInputStream;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Import parameters whose content is held in memory as a byte array. Unlike the file and multipart
 * variants, the content is a regular field, so it travels with the object when it is serialized.
 */
public class ImportDataParamsBytes extends ImportDataParams implements Serializable {

    /**
     * message for import
     */
    private final byte[] message;

    /**
     * Used internally in module import. Flag to set true to rename module when
     * import new module from same file to different systemconnector.
     */
    private final boolean renameCreateModuleForNonSysConn;

    /**
     * @param impOrUpSuParentUserName parent user name
     * @param modelChangeContext      context object
     * @param message                 message for import
     * @param onlyModuleImport        flag to only import workflow to module folder
     * @param completeUserImport      flag to import the complete user configuration which has been exported
     *                                with a
     *                                previous release of iBOS
     * @param completeUserGroupImport flag to import the complete user group configuration which has been exported
     *                                with a
     *                                previous release of iBOS
     * @param deactivate              import workflow deactivated or not
     * @param deployment              flag for workflow deployment
     * @param checkinComment          comment which has been entered on import gui
     * @param importWithDeployment    flag to import with direct deployment
     * @param importModulesToSameGroup flag to import all modules to same group which has been chosen by
     *        'importUserOrUserGroupName'
     * @param importUserOrUserGroupName group in which modules will be imported if importModulesToSameGroup
     *        is true
     * @param activateAll             flag to activate all workflows
     * @param deactivateAll           flag to deactivate all workflows
     * @param importViaConfigPlugin   flag indicatin import via configuration plugin like excel, if set to true xml as
     *        message will be interpreted.
     * @param overwriteUserRoles      flag to overwrite assigned user roles. If flag is not set, only additional roles
     *        are added and none are removed.
     * @param ignoreUserRoles         flag to ignore user roles over configPlugin import
     * @param unlockDiagramAndModules flag to unlock diagrams and modules.
     * @param renameCreateModuleForNonSysConn flag to rename a created module when import new
     *                -          module from same file to new systemconnector. This flag have to set to
     *                -          false for module path and content import. For import content without path
     *                -          this have to set to true.
     */
    public ImportDataParamsBytes(final String impOrUpSuParentUserName, final ModelChangeContext modelChangeContext,
                                 final byte[] message, final boolean onlyModuleImport,
                                 final boolean completeUserImport, final boolean completeUserGroupImport,
                                 final boolean deactivate, final boolean deployment,
                                 final String checkinComment,
                                 final boolean importWithDeployment, final boolean importModulesToSameGroup,
                                 final String importUserOrUserGroupName,
                                 final boolean activateAll, final boolean deactivateAll,
                                 final boolean renameCreateModuleForNonSysConn,
                                 final boolean importViaConfigPlugin, final boolean overwriteUserRoles,
                                 final boolean ignoreUserRoles, final boolean unlockDiagramAndModules,
                                 final boolean retainStatus, final String userComments, final String deployPath,
                                 final boolean retainSourceStatus, final ImportDataPOJO importDataPOJO) {
        // Everything except the content and the rename flag goes to the base class. The rename
        // flag is kept only in this subclass, so code holding a plain ImportDataParams must cast
        // to read it.
        super(impOrUpSuParentUserName, modelChangeContext, onlyModuleImport, completeUserImport, completeUserGroupImport,
                deactivate, deployment, checkinComment, importWithDeployment, importModulesToSameGroup,
                importUserOrUserGroupName, activateAll, deactivateAll, importViaConfigPlugin, overwriteUserRoles,
                ignoreUserRoles, unlockDiagramAndModules, retainStatus, userComments, deployPath,
                retainSourceStatus, importDataPOJO);
        // The array is stored without a copy, so later changes the caller makes to it show up in
        // every stream returned afterwards.
        this.message = message;
        this.renameCreateModuleForNonSysConn = renameCreateModuleForNonSysConn;
    }

    @Override
    public InputStream getInputStream() {
        // Every call builds a fresh stream positioned at the first byte, so the same instance can
        // supply the content more than once.
        return new FastByteArrayInputStream(this.message);
    }

    /**
     * False for module path and content import, true for content import without path.
     */
    public boolean isRenameCreateModuleForNonSysConn() {
        return this.renameCreateModuleForNonSysConn;
    }
}
