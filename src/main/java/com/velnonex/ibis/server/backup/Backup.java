package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;

/**
 * Entry points for full system recovery, partial recovery, offline backup and deleting a user's
 * data.
 */
public interface Backup {

    /**
     * Restores data from an existing system backup.
     *
     * @param exCtx   the execution context.
     * @param caCtx   the calling context.
     * @param bFile   the backup file.
     * @param bCtx    the backup context.
     * @throws IOException     if an I/O error occurs.
     * @throws VelnonexException if anything else goes wrong.
     */
    void recoverSystem(ExecutionContext exCtx, CallContext caCtx, File bFile, RecoverySettings bCtx) throws IOException, VelnonexException;

    /**
     * Restores data from parts of the backup.
     *
     * @param exCtx    the execution context.
     * @param caCtx    the calling context.
     * @param bFile    the backup file.
     * @param bCtx     the backup context.
     * @param sysTmpDir the system temporary directory.
     * @throws IOException     if an I/O error occurs.
     * @throws VelnonexException if anything else goes wrong.
     */
    void recoverPart(ExecutionContext exCtx, CallContext caCtx, File bFile, RecoverySettings bCtx, File sysTmpDir) throws IOException, VelnonexException;

    /**
     * Declares plain Exception, so callers must handle any checked exception this throws.
     */
    long performOfflineBackup(CommandLine commandLine, String[] command, File backFile, String userName) throws Exception;

    /**
     * Delete all data and properties related to given a user.
     *
     * @param userName the user to be deleted
     * @param propertiesFile the properties file.
     * @throws VelnonexException     if anything else goes wrong.
     * @throws IOException exception if anything goes wrong.
     */
    void deleteUser(String userName, File propertiesFile) throws VelnonexException, IOException, InterruptedException;
}
