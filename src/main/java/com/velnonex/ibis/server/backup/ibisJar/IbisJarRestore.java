/*
 * Restores two jar files from an unpacked backup into the node's deploy directory by renaming each
 * one out of the backup's conf/deploy folder to a name ending in the restored suffix. The
 * constructor builds both deploy directories from the backup folder and the configured root path.
 * restoreIbisJars does the work only when the recovery settings request no migration.
 */
package com.velnonex.ibis.server.backup.ibisJar;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

public class IbisJarRestore {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final RecoverySettings context;

    private final File backupDeployDir;

    private final File nodeDeployDir;

    public IbisJarRestore(RecoverySettings ctx, File backupTmpDir) throws IOException {
        // Both deploy directories share this relative path; for example, a backup folder /tmp/b
        // gives /tmp/b/conf/deploy/ on a Unix-like system.
        String rootToDeployDirPath = File.separator + "conf" + File.separator + "deploy" + File.separator;
        this.context = ctx;
        this.backupDeployDir = new File(backupTmpDir.getAbsolutePath() + rootToDeployDirPath);
        this.nodeDeployDir = new File(this.context.getIbisRootPath() + rootToDeployDirPath);
        // The directory fields are set before this check, but a missing backup folder still stops
        // construction with an IOException.
        if (backupTmpDir.exists() == false) {
            String message = "Missing backup directory=" + backupTmpDir.getAbsolutePath();
            Tracer.error(message);
            throw new IOException(message);
        }
    }

    public void restoreIbisJars() throws VelnonexException {
        if (context.isDoMigration() == false) {
            Tracer.info("- restore iS jars (" + IbisJarFileConstants.IBIS_JAR + "," + IbisJarFileConstants.IBIS_TOOLS_JAR + ")");
            restoreIbisJar(IbisJarFileConstants.IBIS_JAR);
            restoreIbisJar(IbisJarFileConstants.IBIS_TOOLS_JAR);
        }
    }

    private void restoreIbisJar(String jarFileName) throws VelnonexException {
        File sourceJarFile = new File(backupDeployDir, jarFileName);
        // The target gets the suffix, so ibis.jar becomes ibis.jar.restored; any old file with
        // that name is deleted first so the rename can take its place.
        File targetRestoredJarFile = new File(nodeDeployDir, jarFileName + IbisJarFileConstants.DOT_RESTORED);
        FileUtil.delete(targetRestoredJarFile);
        String errorMessage = "cannot rename file from \"" + sourceJarFile.getAbsolutePath() + "\" to \"" + targetRestoredJarFile.getAbsolutePath() + "\".";
        
        try {
            boolean renamingSucceeded = sourceJarFile.renameTo(targetRestoredJarFile);
            if (!renamingSucceeded) {
                throw new VelnonexException(errorMessage);
            }
        } catch (NullPointerException ex) {
            throw new VelnonexException(errorMessage, ex);
        }
    }

}
