/*
 * Reads the per-process XML property files written under a user's vartmp folder and stores each
 * one back in the execution data facade. Files are taken from each process-id subfolder through
 * the IncludeWfspFiles filter. Each one is stored under a key rebuilt from the user's key prefix,
 * vartmp, the folder name and the file name. A failure to store one entry is logged, and the loop
 * moves on to the next.
 */
package com.velnonex.ibis.server.backup.localWfcVariable;

import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.backup.utils.filefilter.IncludeWfspFiles;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;

public class LocalWfcVariableRestore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private RecoverySettings ctx;

    private final ExecutionDataFacade edf;

    private final IBISUserEntity userEntity;

    private final File userEntityDir;

    public LocalWfcVariableRestore(ExecutionContext execCtx, RecoverySettings ctx, IBISUserEntity userEntity, File userEntityDir) {
        this.ctx = ctx;
        this.edf = execCtx.getDataFacade().getExecutionDataFacade();
        this.userEntity = userEntity;
        this.userEntityDir = userEntityDir;
    }

    public void readLocalWfcVariables() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Reading local WFC variables from user directory=" + userEntityDir.getAbsolutePath());
        }
        File varTmpDirFile = new File(userEntityDir, LocalWfcVariableFileConstants.VARTMP_DIR_NAME);
        if (!varTmpDirFile.exists()) {
            Tracer.info("No local WFC variables for user=" + userEntity.getUserName());
            return;
        }

        // Entries under vartmp that are not directories are skipped; only subfolders are treated
        // as process ids.
        File[] pidDirFiles = varTmpDirFile.listFiles();
        for (File pidDirFile : pidDirFiles) {
            if (pidDirFile.exists() && pidDirFile.isDirectory()) {
                String[] localVarsFileNames = pidDirFile.list(IncludeWfspFiles.INSTANCE);

                for (String localVarsFileName : localVarsFileNames) {
                    File localVarsFile = new File(pidDirFile, localVarsFileName);
                    IBISPropertyHandler ph = new IBISPropertyHandler();
                    // Unlike the store call, reading the file sits outside the try, so an
                    // unchecked exception from read ends the whole restore.
                    ph.read(localVarsFile);

                    String localVarsKey = getLocalWfcVariablesKey(userEntity, pidDirFile.getName(), localVarsFileName);
                    try {
                        edf.setLocalWFCVariables(localVarsKey, ph, null, false);
                    } catch (Exception e) {
                        Tracer.error("error setting local WFC variable with key " + localVarsKey, e);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the key layout that the backup splits: for pid 42 and file f, the result is the
     * user's prefix followed by vartmp/42/f.
     */
    private static String getLocalWfcVariablesKey(IBISUserEntity userEntity, String pid, String dataFileName) {
        StringBuilder sb = new StringBuilder(WorkflowIOUtils.getKeyPrefix(userEntity));
        sb.append(LocalWfcVariableFileConstants.VARTMP_DIR_NAME);
        sb.append("/");
        sb.append(pid);
        sb.append("/");
        sb.append(dataFileName);
        return sb.toString();
    }
}
