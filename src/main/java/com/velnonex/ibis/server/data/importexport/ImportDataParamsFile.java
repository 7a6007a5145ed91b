package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Import parameters that read their content from a file on disk. The file is opened only when
 * getInputStream is called, not at construction.
 */
public class ImportDataParamsFile extends ImportDataParams {

    /**
     * file to import
     */
    private final transient File file;

    /**
     * Constructor for ImportDataParamsFile.
     *
     * @param impOrUpSuParentUserName parent user name
     * @param modelChangeContext      context object
     * @param file                    file to import
     * @param onlyModuleImport        flag to only import workflow to module folder
     * @param completeUserImport      flag to import the complete user configuration which has been exported with a
     *                                previous release of iBOS
     * @param completeUserGroupImport flag to import the complete user group configuration which has been exported with a
     *                                previous release of iBOS
     * @param deactivate              import workflow deactivated or not
     * @param deployment              flag for workflow deployment
     * @param checkinComment          comment which has been entered on import gui
     * @param importWithDeployment    flag to import with direct deployment
     * @param importModulesToSameGroup flag to import all modules to the same group
     * @param importUserOrUserGroupName group in which modules will be imported
     * @param activateAll             flag to activate all workflows
     * @param deactivateAll           flag to deactivate all workflows
     * @param importViaConfigPlugin   flag indicatin import via configuration plugin like excel, if set to true xml as
     *                                message will be interpreted.
     * @param overwriteUserRoles      flag to overwrite assigned user roles. If flag is not set, only additional roles
     *                                are added and none are removed.
     * @param ignoreUserRoles         flag to ignore user roles over configPlugin import
     * @param unlockDiagramAndModules flag to unlock diagrams and modules.
     */
    public ImportDataParamsFile(final String impOrUpSuParentUserName, final ModelChangeContext modelChangeContext,
                                final File file, final boolean onlyModuleImport, final boolean completeUserImport,
                                final boolean completeUserGroupImport, final boolean deactivate,
                                final boolean deployment, final String checkinComment,
                                final boolean importWithDeployment, final boolean importModulesToSameGroup,
                                final String importUserOrUserGroupName, final boolean activateAll,
                                final boolean deactivateAll, final boolean importViaConfigPlugin,
                                final boolean overwriteUserRoles, final boolean ignoreUserRoles,
                                final boolean unlockDiagramAndModules) {
        // The last five base arguments are fixed: retainStatus false, userComments null,
        // deployPath null, retainSourceStatus false and importDataPOJO null. This variant never
        // retains status or sets a deploy path.
        super(impOrUpSuParentUserName, modelChangeContext, onlyModuleImport, completeUserImport, completeUserGroupImport,
                deactivate, deployment, checkinComment, importWithDeployment, importModulesToSameGroup,
                importUserOrUserGroupName, activateAll, deactivateAll, importViaConfigPlugin, overwriteUserRoles,
                ignoreUserRoles, unlockDiagramAndModules, false, null,null, false, null);
        // The field is transient, so an instance that has been serialized and restored has no file
        // and cannot produce a stream.
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        // A new stream is opened on each call and the caller must close it. A file removed since
        // construction shows up here as FileNotFoundException.
        return new FileInputStream(this.file);
    }
}
