package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Archive version guard.
 *
 * This class limits velnonex archive compatibility.
 */
public class ArchiveVersionGuard {

    /**
     * Output is traced under the Migration class, not under this class.
     */
    private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    //StringBuilder to store the error message.
    public static final StringBuilder archieveVersionReport = new StringBuilder();

    /**
     * Verifies that the archive version may be restored on the target velnonex system.
     *
     * @param bctx the backup context to verify.
     * @throws VelnonexException the exception if the archive version does not qualify for restore.
     * @see Migration
     */
    public static void ensureBackupArchiveQualifiesForRestore(RecoverySettings bctx) throws VelnonexException {
        // Restore is allowed when major.minor versions match, or when migration was requested.
        if (!backupQualifiesForRestore(bctx)) {

            final String sourceVersion = bctx.getSourceIbisVersion().toMajorMinorString();
            final String targetVersion = bctx.getTargetIbisVersion().toMajorMinorString();
            // The report is static and shared, and nothing here clears it. Errors from every call
            // in the same JVM pile up.
            archieveVersionReport.append("<p><b><font color=#FF0000>ERROR :</font>" +
                    "<The velnonex backup archive file's major.minor version " + sourceVersion +
                    " does not match major.minor version of target velnonex system " + targetVersion + "!</b></p>");

            throw new VelnonexException("The velnonex backup archive file's major.minor version "
                    + sourceVersion + " does not match major.minor version of target velnonex system "
                    + targetVersion + "!");
        }
    }

    /**
     * @param bctx the backupcontext to verify.
     */
    private static boolean backupQualifiesForRestore(RecoverySettings bctx) {
        // The patch level is ignored. A 7.3.1 archive restores onto 7.3.4, but a 7.2 archive onto
        // 7.3 passes only with isDoMigration set.
        IBISVersionMigration sv = bctx.getSourceIbisVersion();
        IBISVersionMigration tv = bctx.getTargetIbisVersion();

        //Allows caller to restore backups for compatible versions even if the
        // patchlevel is different.
        return sv.equalsIgnorePatchlevel(tv)
                //Allows caller to restore this backup regardless of its version.
                || bctx.isDoMigration();
    }

    /**
     * Verifies that the archive version may be migrated to the target version.
     *
     * @param archiveVersion the version to verify.
     * @param targetVersion the version of the target velnonex system.
     * @throws VelnonexException the exception if the archive version does not qualify for migration.
     * @see Migration
     */
    public static void ensureBackupArchiveQualifiesForMigration(IBISVersionMigration archiveVersion, IBISVersionMigration targetVersion) throws VelnonexException {
        if (!backupQualifiesForMigration(archiveVersion, targetVersion)) {
            // Equal major.minor fails migration because the source must be strictly older. The
            // message points the user to restore instead.
            if (archiveVersion.toMajorMinorString().equals(targetVersion.toMajorMinorString())) {
                archieveVersionReport.append("<p><b><font color=#FF0000>ERROR :</font></b>" +
                        " The velnonex backup archive file's version" + archiveVersion.toMajorMinorString()
                        + " does not support migration to version" + targetVersion.toMajorMinorString()
                        + "of target velnonex system.");
                throw new VelnonexException("The velnonex backup archive file's version "
                        + archiveVersion.toMajorMinorString()
                        + " does not support migration to version " + targetVersion.toMajorMinorString()
                        + " of target velnonex system. \nNote: Please use restore option for data restore between same major version.!");
            } else {
                //Invalid archive versions.
                archieveVersionReport.append("<p><b><font color=#FF0000>ERROR :</font></b>" +
                        " The velnonex backup archive file's version" + archiveVersion.toMajorMinorString()
                        + " does not support migration to version" + targetVersion.toMajorMinorString()
                        + "of target velnonex system. The smallest version supported is version 7.2!</b></p>");
                throw new VelnonexException("The velnonex backup archive file's version " + archiveVersion.toMajorMinorString()
                        + " does not support migration to version " + targetVersion.toMajorMinorString()
                        + " of target velnonex system. The smallest version supported is version 7.2!");
            }
        }
    }

    /**
     * Considers system version and the target velnonex system version.
     * Verifies the archive file version for target velnonex system.
     *
     * @param sourceVersion the source version where archive file has been created.
     * @param targetVersion the target version where archive file is going to be imported/restored.
     * @return true if the archive file is supported by the target system, false otherwise.
     */
    public static boolean backupQualifiesForMigration(IBISVersionMigration sourceVersion, IBISVersionMigration targetVersion) {
        // lowest version supported by the migration is 7.2
        return sourceVersion.isSmallerThanIgnoringPatchLevel(targetVersion)
                && sourceVersion.isGreaterOrEqualIgnoringPatchLevel(IBISVersion.valueOf("7.2"));
    }

    /**
     * Verify the supported archive file version based on the target velnonex system.
     *
     * @param bctx    the restore context to verify.
     * @throws VelnonexException the exception if the archive version does not qualify.
     * @see RecoverySettings
     */
    public static void ensureSystemBackupArchiveQualifiesForRecoveryOperation(RecoverySettings bctx)
            throws VelnonexException {

        // Migration requests need a source older than the target and at least 7.2. Plain restores
        // need matching major.minor.
        if (bctx.isDoMigration()) {

            // This throws before anything is traced, so the "Migrating" line is reported only
            // after the check passes.
            ensureBackupArchiveQualifiesForMigration(bctx.getSourceIbisVersion(), bctx.getTargetIbisVersion());
            Tracer.info("");
            Tracer.info("Migrating " + bctx.getSourceIbisVersion().toMajorMinorString() + " to " + bctx.getTargetIbisVersion().toMajorMinorString());
            archieveVersionReport.append("<p><b>Migrating " + bctx.getSourceIbisVersion().toMajorMinorString() + " to " + bctx.getTargetIbisVersion().toMajorMinorString() + "</b></p>");
        } else {
            ArchiveVersionGuard.ensureBackupArchiveQualifiesForRestore(bctx);
        }
    }

}
