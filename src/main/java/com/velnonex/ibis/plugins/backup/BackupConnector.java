/*
 * Writes an online backup archive, either of the whole system or of selected users and groups, as
 * a ZIP file and reports where it went. execute reads module and system properties, builds the
 * archive name and file, and opens a fast-deflate ZIP stream. It then hands that stream to
 * doSystemBackup or doUserBackup, which fill archive settings and a call context before calling
 * OnlineBackup. The archive path and start time are stored as system properties, which
 * getModuleVariableNames and getModuleVariables announce as module variables. For user backups,
 * parseUsers reduces the configured names by dropping members whose group is also selected.
 */
package com.velnonex.ibis.plugins.backup;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.ExecutionContextFactory;
import com.velnonex.ibis.server.backup.GroupArchiveSettings;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.OnlineBackup;
import com.velnonex.ibis.server.backup.SystemArchiveSettings;
import com.velnonex.ibis.server.backup.UserCollector;
import com.velnonex.ibis.server.backup.UserSelection;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Backup Connector Class
 */
public class BackupConnector implements I_IBIS_SC_PluginInterface,I_IBIS_ModuleVariablesInfoProvider
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(BackupConnector.class);

    /**
     * Keys under which execute stores the archive path and the backup start time in the system
     * properties. The same two names are announced as module variables.
     */
    public static final String BACKUP_START_TIME = "BackupStartTime";
    public static final String BACKUP_FILE_PATH = "BackupFilePath";
    
    /**
     * no unique identifier.
     */
    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException
    {
        // Null is returned for every input, so the connector offers no identifier for its
        // connection.
        return null;
    }

    /**
     * Just have no test connection-functionality.
     */
    @Override
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException
    {
        // Every call fails, so a connection test always ends in this error.
        throw new VelnonexException("FunctionNotYetImplemented", "testConnection");
    }

    /**
     * @see com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(java.io.InputStream[], java.io.InputStream[],
     *      java.io.OutputStream[], java.io.OutputStream[])
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
                    throws VelnonexException
    {
        TRACER.debug("IBISBackupConnector.execute");

        //input handling
        if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null)
        {
            // Index 0 holds the module properties. Index 1, the system properties, is read later
            // without this check, so a missing second element fails inside the try and is wrapped
            // as BackupConnectorError.
            throw new VelnonexException("MissingPropertyMessage");
        }
        
        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
        {
            throw new VelnonexException("MissingOutputMessage");
        }

        // Declared outside the try so the catch block can close the stream and delete a partly
        // written archive.
        File backupFile = null;
        ZipOutputStream zipOutputStream = null;

        // TConfig.push opens a TrueZIP configuration scope for the current thread, and the
        // try-with-resources pops it again on exit. As a result, the COMPRESS output preference
        // set below applies only while this backup runs.
        try (TConfig zipConfig = TConfig.push())
        {

            // The execution context is created for the "root" name from the server component
            // registry. Its user engine later feeds UserCollector and SystemArchiveSettings.
            ExecutionContext execCtx = ExecutionContextFactory.getInstance().createOnlineContext(ServerComponentRegistry.getInstance(), "root");

            IBISUtilsHandler.freeMemory(0L);
            
            //get input
            IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
            IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
            // The user running the process. doUserBackup refuses to archive this user or a
            // selected group listing it, and both backup types record it as the archiving user.
            String currentIBISUser = systemPropertyHandler.getProperty("ISUserName");
            //Which backup do you want to perform
            String level = propertyHandler.getProperty("BackupLevel");

            //Output handling
            zipConfig.setOutputPreferences(zipConfig.getOutputPreferences().set(FsOutputOption.COMPRESS));


            // For BackupFileName "weekly" this yields "weekly.zip", which createArchiveFile then
            // places in the backup directory because it is relative.
            String backupFileName = createArchiveFileName(propertyHandler);

            backupFile = createArchiveFile(backupFileName);

            // Opening the stream creates or truncates the archive file on disk, so from here on a
            // failure leaves a file for the catch block to remove.
            zipOutputStream = createBackupOutputStream(backupFile);

            // Stays 0 when BackupLevel is neither "System" nor "User". In that case no entries are
            // written, yet the path, start time and output steps below still run.
            long backupStartTime = 0;

            if ("System".equals(level))
            {
                backupStartTime = doSystemBackup(zipOutputStream, execCtx, propertyHandler, systemPropertyHandler, currentIBISUser);
            }
            else if ("User".equals(level))
            {
                backupStartTime = doUserBackup(zipOutputStream, execCtx, propertyHandler, systemPropertyHandler, currentIBISUser);
            }

            // Both values are stored as strings in the system properties so later steps can read
            // them as the two module variables.
            systemPropertyHandler.setProperty(BACKUP_FILE_PATH, backupFile.getAbsolutePath(), "String");
            systemPropertyHandler.setProperty(BACKUP_START_TIME, String.valueOf(backupStartTime), "String");

            // UseReference defaults to true. Only when it is false is the archive itself copied to
            // the output.
            if (!propertyHandler.getBoolProperty("UseReference", true))
            {
                TRACER.debug("execute: !useReference");
                // The ZIP stream must be closed before the copy so the archive on disk is
                // complete, including its central directory, when it is read back.
                FileUtil.close(zipOutputStream);

                //copy the archive to the output
                try (FileInputStream is = new FileInputStream(backupFile))
                {
                    IBISUtilsHandler.freeMemory(0L);
                    IBISPluginStreamUtils.readStream(is, outputMessages[0]);
                }
                
                // The output is closed only in this branch. The reference branch below writes its
                // marker and leaves the stream open.
                outputMessages[0].close();

            }
            else
            {
                TRACER.debug("execute: use reference, write empty to output stream");
                // With a reference, the output carries only the bytes of the word "empty", and the
                // archive stays on disk at the path stored in BackupFilePath. The ZIP stream is
                // still open here and is finished by the finally block.
                IBISFileHandler.writeBytesToStream(outputMessages[0], "empty".getBytes());
            }

            if (propertyOutputMessages[1] != null)
            {
                TRACER.debug("execute: save system properties");
                // Writing the system properties back as XML passes BackupFilePath and
                // BackupStartTime on to the following steps.
                systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
            }

            TRACER.debug("IBISBackupConnector.execute DONE.");

        }
        catch (Exception ex)
        {
            TRACER.error("execute:", ex);
            //cleanup zip file.
            FileUtil.close(zipOutputStream);
            if (backupFile != null)
            {
                try
                {
                    Files.deleteIfExists(backupFile.toPath());
                }
                catch (IOException e)
                {
                    TRACER.error("Failed to delete file : ", e);
                }
            }

            // Every failure leaves execute as BackupConnectorError with the original exception as
            // cause. This includes the deadlock and missing-entity errors from doUserBackup.
            throw new VelnonexException("BackupConnectorError", ex);
        }
        finally
        {
            // On success in the reference branch, this is where the archive is completed. In the
            // other paths the stream was already closed above.
            FileUtil.close(zipOutputStream);
        }
    }


    private ZipOutputStream createBackupOutputStream(File backupFile) throws FileNotFoundException
    {
        ZipOutputStream zipOutputStream;
        // Writes pass through a 1 MiB buffer (1024 * 1024 = 1,048,576 bytes) before reaching the
        // file.
        zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile), 1024 * 1024));
        // best speed compression, deflated entries
        zipOutputStream.setLevel(1);
        zipOutputStream.setMethod(8);
        return zipOutputStream;
    }

    /**
     * Resolves the archive file; relative names are placed in the backup directory.
     *
     * @param backupFileName
     *            name or path of the archive
     * @return the archive file
     * @throws IOException
     */
    private File createArchiveFile(String backupFileName) throws IOException
    {
        File backupFile = new File(backupFileName);
        // An absolute name is kept as given. A relative one such as "nightly.zip" or
        // "sub/nightly.zip" is resolved against IBISBackup.getBackupDir().
        if (!backupFile.isAbsolute())
        {
            backupFile = new File(IBISBackup.getBackupDir(), backupFileName);
        }
        TRACER.debug("execute: backup destination file = " + backupFile.getAbsolutePath());
        return backupFile;
    }

    private String createArchiveFileName(IBISPropertyHandler propertyHandler)
    {
        String backupFileName = propertyHandler.getProperty("BackupFileName");

        // The suffix check ignores case: "data.ZIP" stays unchanged, "data" becomes "data.zip",
        // and "data.zip.bak" becomes "data.zip.bak.zip".
        if (!backupFileName.toUpperCase().endsWith(".ZIP"))
        {
            backupFileName = backupFileName + ".zip";
        }
        return backupFileName;
    }


    private long doUserBackup(ZipOutputStream zipOutputStream, ExecutionContext execCtx, IBISPropertyHandler propertyHandler, IBISPropertyHandler systemPropertyHandler,
                    String currentIBISUser) throws VelnonexException
    {
        IBISUserEngine uEng = IBISUserEngine.getInstance();
        // Names arrive without duplicates and in no fixed order. They are already reduced so that
        // members of a selected group are dropped.
        String[] userNameList = parseUsers(propertyHandler.getProperty("BackupUsersOrUserGroups"));
        // Exactly one selected name equal to "admin" skips both the deadlock check and the
        // existence check below.
        boolean isAdminExport = userNameList.length == 1 && userNameList[0].equals("admin");
        boolean doTaskBackup = propertyHandler.getBoolProperty("Tasks");
        boolean doRepositoryBackup = propertyHandler.getBoolProperty("Repository");
        boolean doMonitoringBackUp = propertyHandler.getBoolProperty("MonitoringDB");
        boolean doHistoryBackUp = propertyHandler.getBoolProperty("VERSION_HISTORY");
        // IncludeAS4Data defaults to true. The other flags use getBoolProperty without an explicit
        // default.
        boolean doAS4DataBackup = propertyHandler.getBoolProperty("IncludeAS4Data", true);


        if (!isAdminExport)
        {
            // check for deadlocks
            ArrayList<String> allEntitiesToBackup = new ArrayList<>();
            fetchAllEntities(uEng, userNameList, allEntitiesToBackup);

            TRACER.debug("Deadlock detection: currentUser: " + currentIBISUser + " allEntitiesToBackup:" + allEntitiesToBackup);

            // Archiving the running user, whether named directly or listed under a selected group,
            // is refused as BackupConnectorDeadlock before OnlineBackup is called.
            if (allEntitiesToBackup.contains(currentIBISUser))
            {
                TRACER.error("Deadlock avoided - allEntitiesToBackup:" + allEntitiesToBackup + " currentUser:" + currentIBISUser);
                throw new VelnonexException("BackupConnectorDeadlock");
            }

            // check if users/groups exist
            ArrayList<String> missingEntities = new ArrayList<>();

            for (String entityToBackup : userNameList)
            {
                if (!uEng.isUserOrUserGroup(entityToBackup))
                {
                    missingEntities.add(entityToBackup);
                }
            }

            if (!missingEntities.isEmpty())
            {
                // All unknown names are collected first, so a single error lists every one of
                // them, serialized into one string.
                throw new VelnonexException("BackupConnectorMissingEntity", StringUtil.serializeStringArray(missingEntities.toArray(new String[missingEntities.size()])));
            }
        }

        // Always excludes dbh2, db and tmp, plus any space-separated names from ExceptDirectories.
        HashSet<String> exceptDirectories = parseDirectories(propertyHandler.getProperty("ExceptDirectories"));

        CallContext procCtx = createCallContext(systemPropertyHandler, currentIBISUser);

        UserCollector userCollector = new UserCollector(execCtx.getUserEngine());

        // The selection is built from the reduced names. An empty BackupUsersOrUserGroups gives an
        // empty list, which passes both checks above.
        UserSelection selectedUserGroup = userCollector.createUserSelection(Arrays.asList(userNameList));

        GroupArchiveSettings archiveCtx = new GroupArchiveSettings();

        archiveCtx.setArchivingUserName(currentIBISUser);
        archiveCtx.setIncludeMonitoringData(doMonitoringBackUp);
        archiveCtx.setIncludeTasks(doTaskBackup);
        archiveCtx.setIncludeRepository(doRepositoryBackup);
        archiveCtx.setHistoryData(doHistoryBackUp);
        archiveCtx.setIncludeAS4Data(doAS4DataBackup);
        archiveCtx.setIncludedUserAndGroupNames(selectedUserGroup);
        // Fail-on-error, memory optimization off and online mode are fixed. Only the include flags
        // come from the module properties.
        archiveCtx.setFailOnError(true);
        archiveCtx.setOptimizeMemory(false);
        archiveCtx.setOfflineBackup(false);

        // The value returned by backupUsers becomes the backup start time that execute records.
        return new OnlineBackup().backupUsers(zipOutputStream, execCtx, procCtx, archiveCtx, exceptDirectories);

    }

    /**
     * Collects the given entities and all users and groups below them.
     */
    private void fetchAllEntities(IBISUserEngine uEng, String[] userNameList, ArrayList<String> allEntitiesToBackup)
    {
        for (String entityToBackup : userNameList)
        {
            // The list may hold a name more than once. It is only queried with contains, so
            // duplicates do not change the result.
            allEntitiesToBackup.add(entityToBackup);
            // Only the entities returned by getUserAndGroupsListForGroup for each selected name
            // are added. Nothing below them is looked up separately.
            for (IBISUserEntity entity : uEng.getUserAndGroupsListForGroup(entityToBackup))
            {
                TRACER.debug("Deadlock detection: add entity:" + entity.getUserName());
                allEntitiesToBackup.add(entity.getUserName());
            }
        }
    }

    /**
     * Performs an online backup of the whole system.
     *
     * @return the backup start time
     * @throws VelnonexException
     */

    private long doSystemBackup(ZipOutputStream zipOutputStream, ExecutionContext execCtx, IBISPropertyHandler propertyHandler, IBISPropertyHandler systemPropertyHandler,
                    String currentIBISUser) throws VelnonexException
    {

        SystemArchiveSettings archiveSettings = createSystemArchiveSettings(execCtx, propertyHandler, currentIBISUser);


        CallContext procCtx = createCallContext(systemPropertyHandler, currentIBISUser);

        // As for users, the returned value is the start time that execute records.
        return new OnlineBackup().backupSystem(zipOutputStream, execCtx, procCtx, archiveSettings);
    }

    /**
     * Creates the online call context for the current process and user.
     */
    private CallContext createCallContext(IBISPropertyHandler systemPropertyHandler, String currentIBISUser)
    {
        String processId = systemPropertyHandler.getProperty("ISProcessId");

        CallContext procCtx = new CallContext();
        procCtx.setProcessId(processId);
        procCtx.setUserName(currentIBISUser);
        // A fresh random UUID on each call gives each backup run its own operation id.
        procCtx.setOperationId(UUID.randomUUID());
        procCtx.setOfflineMode(false);
        return procCtx;
    }

    /**
     * Creates the archive settings for a system backup from the module properties.
     */
    private SystemArchiveSettings createSystemArchiveSettings(ExecutionContext execCtx, IBISPropertyHandler propertyHandler, String currentIBISUser)
    {
        boolean doTaskBackup = propertyHandler.getBoolProperty("Tasks");
        boolean doRepositoryBackup = propertyHandler.getBoolProperty("Repository");
        boolean doMonitoringBackUp = propertyHandler.getBoolProperty("MonitoringDB");


        SystemArchiveSettings archiveSettings = new SystemArchiveSettings(execCtx.getUserEngine());

        archiveSettings.setArchivingUserName(currentIBISUser);
        archiveSettings.setIncludeTasks(doTaskBackup);
        archiveSettings.setIncludeRepository(doRepositoryBackup);
        archiveSettings.setIncludeMonitoringData(doMonitoringBackUp);
        archiveSettings.setHistoryData(propertyHandler.getBoolProperty("VERSION_HISTORY"));
        // The flags match doUserBackup: IncludeAS4Data defaults to true, and the others are read
        // without a default.
        archiveSettings.setIncludeAS4Data(propertyHandler.getBoolProperty("IncludeAS4Data", true));

        archiveSettings.setFailOnError(true);
        archiveSettings.setOptimizeMemory(false);
        archiveSettings.setOfflineBackup(false);

        return archiveSettings;
    }


    /**
     * Parse the field <code>Users or Groups</code> of the backup node to create an array of usernames/groupnames
     *
     * @param users
     *            user and groups as string
     * @return array of unique users and groups which can be given to the implementation
     */
    private String[] parseUsers(String users)
    {
        TRACER.debug("parseUsers: ");

        // A null or blank value yields an empty array, which doUserBackup treats as no selection.
        if (users == null || users.trim().isEmpty())
        {
            return new String[0];
        }
        Set<String> userAndGroups = new HashSet<>();
        int startInd = 0;
        // For "alice@@@devs@@@", the parse reads "alice" and then "devs". Text after the last
        // "@@@" is ignored, so "alice@@@bob" takes only alice.
        parseRecursive(startInd, userAndGroups, users);

        TRACER.debug("parseUsers: users = " + userAndGroups);
        // The set removes duplicate names, but the array order follows the HashSet and is not
        // fixed.
        return userAndGroups.toArray(new String[userAndGroups.size()]);
    }


    /**
     * Reads the "@@@"-terminated entity names starting at startInd.
     */
    private void parseRecursive(int startInd, Set<String> userAndGroups, String s)
    {
        // Each name must end with "@@@". When no terminator follows startInd, the recursion stops;
        // one recursion level is used per name.
        int nextInd = s.indexOf("@@@", startInd);
        if (nextInd == -1 || nextInd >= s.length())
        {
            return;
        }
        String entityName = s.substring(startInd, nextInd);
        IBISUserEntity entity = IBISUserEngine.getInstance().getUserOrUserGroup(entityName);
        // Names whose lookup returns null are kept as given, so the existence check in
        // doUserBackup can report them. addIfAncestorsOrSelfAbsent returns early on null.
        if (entity == null)
        {
            userAndGroups.add(entityName);
        }
        addIfAncestorsOrSelfAbsent(userAndGroups, entity);
        // Skips the three characters of the terminator so parsing starts at the next name.
        parseRecursive(nextInd + 3, userAndGroups, s);
    }


    /**
     * Adds entity to set if neither it nor a group in its ancestor chain is present;
     * a group replaces its already added children.
     *
     * @param userAndGroups
     * @param entity
     */
    private void addIfAncestorsOrSelfAbsent(Set<String> userAndGroups, IBISUserEntity entity)
    {
        if (entity == null)
        {
            return;
        }
        // If the entity or any group above it is already selected, the entity is covered and is
        // not added.
        if (containsAncestorsOrSelf(userAndGroups, entity))
        {
            return;
        }
        if (entity.isGroup())
        {
            IBISUserEngine userEngine = IBISUserEngine.getInstance();
            Collection<IBISUserEntity> children = userEngine.getUserAndGroupsListForGroup(entity.getUserName());
            for (IBISUserEntity child : children)
            {
                // Example: with "alice" already added and group "devs" listing her, adding "devs"
                // removes "alice" and leaves {devs}. In the reverse order, alice is skipped by the
                // ancestor check, giving the same result.
                userAndGroups.remove(child.getUserName());
            }
        }
        userAndGroups.add(entity.getUserName());
    }


    /**
     * Checks whether the entity or one of its parent groups is already in the set.
     */
    private boolean containsAncestorsOrSelf(Set<String> userAndGroups, IBISUserEntity entity)
    {
        if (entity == null)
        {
            return false;
        }
        // The name check comes before the admin test, so the admin group itself still counts when
        // it is in the set.
        if (userAndGroups.contains(entity.getUserName()))
        {
            return true;
        }
        if (IBISUserEngine.isAdminGroup(entity))
        {
            // The walk up the group chain stops at the admin group. It also ends when the parent
            // lookup returns null, through the null check above.
            return false;
        }
        IBISUserEntity parent = IBISUserEngine.getInstance().getUserOrUserGroup(entity.getUserGroup());
        return containsAncestorsOrSelf(userAndGroups, parent);
    }


    private HashSet<String> parseDirectories(String directories)
    {
        HashSet<String> set = new HashSet<>();
        // dbh2, db and tmp are excluded in every user backup, whatever the property says.
        set.add("dbh2");
        set.add("db");
        set.add("tmp");

        // initiate tokenizing
        if (directories == null || directories.trim().isEmpty())
        {
            return set;
        }

        // Only spaces separate names, and consecutive spaces produce no empty tokens: "logs
        // archive" adds logs and archive.
        StringTokenizer stringTokenizer = new StringTokenizer(directories, " ");
        while (stringTokenizer.hasMoreTokens())
        {
            set.add(stringTokenizer.nextToken().trim());
        }
        return set;
    }



    /**
     * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariableNames()
     */
    @Override
    public Set<String> getModuleVariableNames()
    {
        // A new set is returned on each call, holding the same two names that getModuleVariables
        // lists.
        Set<String> varNames = new HashSet<>();
        varNames.add(BACKUP_FILE_PATH);
        varNames.add(BACKUP_START_TIME);
        return varNames;
    }

    /**
     *
     * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariables(com.velnonex.ibis.utils.IBISPropertyHandler)
     */
    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties)
    {
        List<IBISModuleVariableInfo> varDefs = new ArrayList<>();

        varDefs.add(new IBISModuleVariableInfo(BACKUP_FILE_PATH));
        varDefs.add(new IBISModuleVariableInfo(BACKUP_START_TIME));
        return varDefs;
    }


}
