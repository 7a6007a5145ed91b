/*
 * Writes one user's local workflow variables from the execution data facade as XML files under a
 * vartmp folder in that user's pack directory. backup walks the facade's key-to-properties map and
 * puts each entry in a subfolder named after its ISProcessId property. Each file is named after
 * the part of the key that follows the last slash. Entries without a process id are logged and
 * skipped. A runtime-data export keeps only the listed process ids. Failures are rethrown or
 * recorded in the archive settings, depending on their fail-on-error flag.
 */
package com.velnonex.ibis.server.backup.localWfcVariable;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class LocalWfcVariableBackup {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final DataFacade dataFacade;

    private final IBISUserEntity userEntity;

    private final File backupUserDir;

    private final ArchiveSettings archiveSettings;

    public LocalWfcVariableBackup(ExecutionContext execCtx, ArchiveSettings archiveSettings, IBISUserEntity userEntity, File packUserDir) {
        this.dataFacade = execCtx.getDataFacade();
        this.archiveSettings = archiveSettings;
        this.userEntity = userEntity;
        this.backupUserDir = packUserDir;
    }

    public void backup() throws IOException {
        File userVarTmpDir = new File(backupUserDir, LocalWfcVariableFileConstants.VARTMP_DIR_NAME);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("backupUsers: write local variables to directory=" + userVarTmpDir.getAbsolutePath());
        }

        try {
            // Only the vartmp folder itself is created here, using mkdir, so the user pack
            // directory must already exist or an IOException follows.
            if (!userVarTmpDir.exists()) {
                if (!userVarTmpDir.mkdir()) {
                    throw new IOException("Failed to create directory=" + userVarTmpDir.getAbsolutePath());
                }
            }

            Set<String> processIdsToExport = CollectionUtil.toStringSet(archiveSettings.getProcessIdsToExport());
            ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
            Map<String, IBISPropertyHandler> localVarsEntries = edf.getLocalWFCVariables(userEntity);
            for (Map.Entry<String, IBISPropertyHandler> localVarsEntry : localVarsEntries.entrySet()) {
                String key = localVarsEntry.getKey();
                IBISPropertyHandler ph = localVarsEntry.getValue();

                String pid = ph.getProperty("ISProcessId");
                if (pid == null) {
                    Tracer.error("ISProcessId not available key=" + key + " vars=" + ph);
                    continue;
                }

                // In a runtime-data export, an entry is kept only if its pid is in the set, so an
                // empty set exports nothing; a backup that is not an export keeps every entry that
                // has a pid.
                if (archiveSettings.isRuntimeDataExport() && (processIdsToExport.size() <= 0 || !processIdsToExport.contains(pid))) {
                    continue;
                }

                writeLocalWfcVariablesEntry(userVarTmpDir, key, ph, pid);
            }
        } catch (Exception e) {
            Tracer.error("Error while writing local variables to directory=" + userVarTmpDir.getAbsolutePath() + ". Exception was: ", e);
            if (archiveSettings.isFailOnError()) {
                throw e;
            }
            archiveSettings.appendErrorMessage("Error while writing local variables to directory=" + userVarTmpDir.getAbsolutePath() + ". Exception was:  " + e.getMessage());
        }
    }

    /**
     * For a key x/y/file1 with pid 42, this writes vartmp/42/file1; a key with no slash is used
     * whole, since lastIndexOf returns -1 and substring then starts at 0.
     */
    private void writeLocalWfcVariablesEntry(File userVarTmpDirFile, String key, IBISPropertyHandler ph, String pid) throws IOException {
        File pidDir = new File(userVarTmpDirFile, pid);
        IOFileUtils.mkdirsWithCheck(pidDir);

        String localVarsFileName = key.substring(key.lastIndexOf("/") + 1);
        File localVarsFile = new File(pidDir, localVarsFileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(localVarsFile);
            ph.writeAsXml(fos);
        } finally {
            // The file stream is closed even if writing the XML fails.
            IBISPluginStreamUtils.close(fos);
        }
    }

}
