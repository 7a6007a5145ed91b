/*
 * Wraps the import options for data that arrives as a multipart upload and serves that data as the
 * import input stream. The upload handle is transient and is not serialized, but its id string is,
 * so a deserialized copy can still reach the data by looking the upload up again through the
 * multipart transfer manager.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class ImportDataParamsMultipartUpload extends ImportDataParams implements Serializable {

    /**
     * Null after deserialization; getInputStream fills it again before use.
     */
    private transient MultipartTransferManager.MultipartUpload upload;

    /**
     * Serialized form of the upload id, which lets the upload be found again once the transient
     * handle is gone.
     */
    String uploadId;

    public ImportDataParamsMultipartUpload(final String impOrUpSuParentUserName, final ModelChangeContext ctx,
                                           final MultipartTransferManager.MultipartUpload upload,
                                           final boolean onlyModuleImport, final boolean completeUserImport,
                                           final boolean completeUserGroupImport, final boolean deactivate,
                                           final boolean deployment, final String checkinComment,
                                           final boolean importWithDeployment,
                                           final boolean importModulesToSameGroup, final String importUserOrUserGroupName,
                                           final boolean activateAll,
                                           final boolean deactivateAll, final boolean importViaConfigPlugin,
                                           final boolean overwriteUserRoles,
                                           final boolean ignoreUserRoles, final boolean unlockDiagramAndModules) {
        // The trailing false, null, null, false and null fill the parent's remaining constructor
        // slots, as the file-based variant does.
        super(impOrUpSuParentUserName, ctx, onlyModuleImport, completeUserImport, completeUserGroupImport, deactivate,
                deployment, checkinComment, importWithDeployment, importModulesToSameGroup, importUserOrUserGroupName,
                activateAll, deactivateAll, importViaConfigPlugin, overwriteUserRoles, ignoreUserRoles,
                unlockDiagramAndModules, false, null, null, false, null);
        this.upload = upload;
        // The upload must not be null here, because its id is read at once and stored as a string.
        this.uploadId = upload.getUploadID().toString();
    }

    @Override
    public InputStream getInputStream() throws VelnonexException, IOException {
        // the upload is transient; after deserialization it is looked up again by its id
        if (this.upload == null) {
            // Parses the stored id and gets the upload from the multipart transfer manager. The
            // result is cached in the field, so later calls on the same instance skip the lookup.
            this.upload = ServerComponentRegistry.getInstance().getDataFacade().getMultipartTransferManager()
                    .uploadFile(MultipartUploadID.parse(this.uploadId));
        }
        return this.upload.getInputStream();
    }
}
