/*
 * Restores repository exports unpacked from a backup into the workspace. read walks the
 * __RepositoryExport directory, which has one subdirectory per user, group or Global, and maps
 * each *_repository.zip file inside to a user node. It either restores the file whole or, when the
 * restore raises IllegalArgumentException, imports it as an element. initHandler must run before
 * any workspace call because it sets workspaceHandler; read calls it itself only when an export
 * directory exists, and calls closeHandler in finally. Progress and problems go both to the tracer
 * and, as HTML fragments, to the static repositoryReaderReport.
 */
package com.velnonex.ibis.server.backup.repository;

import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.IBISWorkspaceRestore;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

public class RepositoryReader {
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    /**
     * Root of the unpacked export tree; only the constructor that takes unpackDir sets it, and
     * read dereferences it.
     */
    private File repositoryExportDir;
    private final RepositoryHandler repositoryHandler;
    private ExecutionContext execCtx;
    private RecoverySettings recoverySettings;
    /**
     * Root-logged-in workspace session; null until initHandler runs, and closeHandler logs off
     * only when it is set.
     */
    private IBISWorkspaceHandler workspaceHandler;
    /**
     * HTML report shared by all instances; read and createNodeForUser append paragraphs to it, and
     * nothing in this class clears it.
     */
    public static StringBuilder repositoryReaderReport = new StringBuilder();

    /**
     * Points the reader at unpackDir/__RepositoryExport, the same layout that RepositoryWriter
     * produces, so that read can walk it.
     */
    public RepositoryReader(ExecutionContext execCtx, RecoverySettings recoverySettings, File unpackDir) throws IOException {
        this.execCtx = execCtx;
        this.recoverySettings = recoverySettings;
        this.repositoryHandler = execCtx.getRepositoryHandler();
        this.repositoryExportDir = new File(unpackDir, RepositoryFileConstants.BACKUP_REPOSITORY_DIRECTORY_NAME);
        Tracer.debug("recoverSystem: read config files in directory=" + this.repositoryExportDir.getAbsolutePath());
    }

    /**
     * Leaves repositoryExportDir unset, so an instance built this way suits initHandler,
     * createNodeForUser and closeHandler; read needs the export directory from the other
     * constructor.
     */
    public RepositoryReader(ExecutionContext execCtx, RecoverySettings recoverySettings) {
        this.execCtx = execCtx;
        this.recoverySettings = recoverySettings;
        this.repositoryHandler = execCtx.getRepositoryHandler();
    }

    /**
     * Starts the repository, initialises it, logs in as root and turns off client and audit
     * events, so the bulk node changes that follow raise neither. It must run before any method
     * that uses workspaceHandler.
     */
    public void initHandler() throws VelnonexException {
        repositoryHandler.startup();
        repositoryHandler.initIBIS();
        this.workspaceHandler = repositoryHandler.loginIBIS("root");
        workspaceHandler.disableClientEvents();
        workspaceHandler.disableAuditEvents();
    }

    public void read(Map<String, String> usersToImport) throws VelnonexException, IOException {
        // Cleared first so that, if the export directory is missing and initHandler never runs,
        // closeHandler in finally skips logoff and only shuts the repository handler down.
        this.workspaceHandler = null;
        try {

            // assume Global import except recoverySettings specify not to
            if (recoverySettings.isDoRepositoryGlobalRestore() && usersToImport != null) {
                // Adds Global to the caller's map so that the Global subdirectory passes the user
                // filter below; a null map already lets every subdirectory through.
                usersToImport.put("Global", null);
            }

            if (repositoryExportDir.exists()) {
                Tracer.info("");
                Tracer.info("restore repository :" + (usersToImport == null ? "" : usersToImport.keySet()));
                repositoryReaderReport.append("<p>Restore repository<b>" + (usersToImport == null ? "" : usersToImport.keySet()) + "</b></p>");

                Tracer.info("- creating new RepositoryHandler");

                // Login happens only once an export directory is present; everything below uses
                // the root workspace session that initHandler sets.
                initHandler();
                IBISWorkspaceRestore workspaceRestore = new IBISWorkspaceRestore(workspaceHandler);

                // First delete all Workspace Data if system must be restored.
                if (recoverySettings.isSystemArchive()) {
                    // For a system archive, every existing user and group node is removed and
                    // committed before any import, so the restore starts from scratch.
                    dropAllUserRepositoryData(workspaceHandler);
                    workspaceHandler.commit();
                }

                // get directories
                // -- homeRepositoryExportDir:= User Name .. or Global
                // ---- repoExport:  := ExportName_repository.zip
                for (String repositoryExportSubDir : repositoryExportDir.list()) {
                    // A subdirectory is handled when migrating, when no user filter is given, or
                    // when its name is a selected user or group. For example, with map keys
                    // {smith, Global}, a directory named miller is skipped.
                    if (recoverySettings.isDoMigration() || usersToImport == null || usersToImport.keySet().contains(repositoryExportSubDir)) {
                        Tracer.info("- handle directory: " + repositoryExportDir.getCanonicalPath() + File.separator + repositoryExportSubDir);
                        for (File repositoryExport : new File(repositoryExportDir.getCanonicalPath() + File.separator + repositoryExportSubDir).listFiles()) {
                            // The user or group name is the file name up to the last
                            // "_repository.zip"; for example, smith_repository.zip gives smith.
                            String userNodeName = repositoryExport.getName().substring(0, repositoryExport.getName().lastIndexOf("_repository.zip"));
                            boolean isPredefinedUser = (userNodeName.equals("velnonex IS Team") || userNodeName.equals("tutorial")
                                    || userNodeName.equals("brown") || userNodeName.equals("miller") || userNodeName.equals("smith"));
                            // At migration, an export under any of these five predefined names is
                            // skipped, whichever directory it sits in.
                            if ((recoverySettings.isDoMigration() && isPredefinedUser)) {
                                Tracer.info("- tutorial directory " + repositoryExportDir.getCanonicalPath() + File.separator + repositoryExportSubDir
                                        + File.separator + userNodeName + " should not be imported at migration");
                                continue;
                            }
                            IBISNode usernode = null;
                            // check if global or user
                            boolean isGlobal = "Global".equals(repositoryExportSubDir);
                            if (!isGlobal) {
                                // get user entity
                                IBISUserEntity entity = this.execCtx.getUserEngine().getUserOrUserGroup(userNodeName);
                                if (entity == null) {
                                    repositoryReaderReport.append("<p><b><font color=#F09809>WARNING: </font></b>Could not restore repository backup file " + repositoryExport.getName()
                                            + " because user or group with name " + userNodeName + " does not exist in the system.");
                                    Tracer.warn("Could not restore repository backup file '" + repositoryExport.getName() + "' because user or group with name '" + userNodeName
                                            + "' does not exist in the system.");
                                    continue;
                                }
                                // create if not exist and/or empty user node if it exist
                                usernode = createOrEmptyNodeForUser(userNodeName, entity);
                            }
                            // restore to user node
                            try {
                                if (isGlobal) {
                                    // Global is only restored this way for a 6.x source into a
                                    // dev-7 target. Otherwise a regular recovery hands Global to
                                    // the element import below.
                                    if (recoverySettings.isDoRepositoryGlobalRestore()
                                            && recoverySettings.getSourceIbisVersion().toString().startsWith("6.") && recoverySettings.getTargetIbisVersion().toString().startsWith("dev-7.")) {
                                        Tracer.info("  import file: " + repositoryExport.getCanonicalPath());
                                        repositoryReaderReport.append("<p><b>Import file: </b> " + repositoryExport.getCanonicalPath() + "</p>");
                                        workspaceRestore.restoreRepository(repositoryExport, true);
                                    } else if (recoverySettings.isDoRepositoryGlobalRestore() && !recoverySettings.isDoMigration()) {
                                        // This exception routes Global to the element import in
                                        // the catch block below. With global restore off, or at
                                        // migration outside the 6.x to dev-7 case, Global is
                                        // neither restored here nor thrown, so nothing is imported
                                        // for it.
                                        throw new IllegalArgumentException("Global repository is restored by element import");
                                    }
                                } else {
                                    Tracer.info("  import file: " + repositoryExport.getCanonicalPath());
                                    repositoryReaderReport.append("<p><b>Import file:  </b> " + repositoryExport.getCanonicalPath() + "</p>");
                                    // A user export is restored whole; the node was emptied or
                                    // created just above, so afterwards it holds only the backup's
                                    // content.
                                    workspaceRestore.restoreRepository(repositoryExport, true);
                                }
                            } catch (IllegalArgumentException ex) {

                                /*
                                 * At migration the Global Repository must not be reimported, for regular recovery the user global repository
                                 * must be imported.
                                 */
                                if (isGlobal) {
                                    // Any IllegalArgumentException from the try block lands here,
                                    // including the deliberate one for Global, and falls back to
                                    // importing the zip as an element under the target node.
                                    if (!recoverySettings.isDoMigration()) {
                                        try {
                                            workspaceHandler.importElement(workspaceHandler.getGlobalNode(), repositoryExport, false, null);
                                        } catch (javax.jcr.RepositoryException rex) {
                                            // An export rejected with an "Invalid object name"
                                            // message is logged and skipped so that the remaining
                                            // files still import; any other repository error
                                            // propagates and ends the whole read.
                                            if (rex.getMessage().startsWith("Invalid object name")) {
                                                rex.printStackTrace();
                                                Tracer.error("- file ignored due invalid file name:" + repositoryExport.getName());
                                            } else {
                                                throw rex;
                                            }
                                        }
                                    }
                                } else {
                                    try {
                                        // A user export that restoreRepository refused is imported
                                        // under the user node prepared above.
                                        workspaceHandler.importElement(usernode, repositoryExport, false, null);
                                    } catch (javax.jcr.RepositoryException rex) {
                                        if (rex.getMessage().startsWith("Invalid object name")) {
                                            rex.printStackTrace();
                                            repositoryReaderReport.append("<p><b><font color=#FF0000>ERROR :</font></b>" + " file ignored due invalid file name:" + repositoryExport.getName() + "</p>");
                                            Tracer.error("- file ignored due invalid file name:" + repositoryExport.getName());
                                        } else {
                                            throw rex;
                                        }
                                    }
                                }
                                workspaceHandler.commit();
                            }
                            // Commits after every export file, whether it was restored, imported
                            // or left untouched.
                            workspaceHandler.commit();
                        }

                    } else {
                        Tracer.info("- skipping directory " + repositoryExportDir.getCanonicalPath() + File.separator + repositoryExportSubDir + " because the user is not selected for restore.");
                    }
                }
                // Reports an empty result when listing the export directory yields null.
                if (repositoryExportDir.listFiles() == null) {
                    repositoryReaderReport.append("<p> restoreRepository - NO source::" + repositoryExportDir.getCanonicalPath() + "has NO repositoryExports.</p>");
                    Tracer.info("- restoreRepository - NO source: " + repositoryExportDir.getCanonicalPath() + " has NO repositoryExports.");
                }

            } else {
                // A backup without a __RepositoryExport directory has nothing to restore; this is
                // reported, not treated as an error.
                repositoryReaderReport.append("<p>- No repository backup found in backup temp directory</p>");
                Tracer.info("- No repository backup found in backup temp directory ");
            }
        } catch (RepositoryException e) {
            // Repository errors, including those rethrown from the element import, are added to
            // the report and rewrapped as VelnonexException for the caller.
            repositoryReaderReport.append("<p><b><font color=#FF0000>ERROR :</font></b> Error while restoring the repository: " + e.getMessage() + "</p>") ;
            throw new VelnonexException("Error while restoring the repository: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike, so the repository handler is shut down even
            // when read throws.
            closeHandler();
        }
    }

    /**
     * Logs off the workspace session only if one was opened, then shuts down the repository
     * handler, which both constructors set.
     */
    public void closeHandler() {
        if (this.workspaceHandler != null) {
            this.workspaceHandler.logoff();
        }

        if (this.repositoryHandler != null) {
            this.repositoryHandler.shutdown();
        }
    }

    /**
     * Returns the IBISNode of an IBISUserEntity, emptied if it already exists, newly created otherwise.
     *
     * @param userNodeName
     * @param entity
     * @return the empty user node
     * @throws javax.jcr.RepositoryException
     */
    private IBISNode createOrEmptyNodeForUser(String userNodeName, IBISUserEntity entity) throws javax.jcr.RepositoryException {
        IBISNode userNode = workspaceHandler.getUserNode(userNodeName);
        if (userNode != null) {
            removeContentFromRepositoryNode(userNodeName, entity, userNode);
        } else {
            userNode = createNodeForUser(userNodeName, entity);
        }

        // This one commit covers the removal of old content; for a new node there is nothing left
        // to commit, since createNodeForUser commits its own creation.
        workspaceHandler.commit();
        return userNode;
    }

    /**
     * Creates the IBISNode of an IBISUserEntity.
     *
     * @param userNodeName
     * @param entity
     * @throws javax.jcr.RepositoryException
     */
    public IBISNode createNodeForUser(String userNodeName, IBISUserEntity entity) throws javax.jcr.RepositoryException {
        IBISNode userNode;

        // Looks the node up again, so an existing node is returned as is and only a missing one is
        // created and committed.
        userNode = workspaceHandler.getUserNode(userNodeName);
        if (userNode == null) {
            repositoryReaderReport.append("</b><p>Create user node " + userNodeName + "</b>of type: <b>" + entity.getUserType() + "</b></p>");
            Tracer.info("  create user node '" + userNodeName + "' of type:" + entity.getUserType());
            userNode = workspaceHandler.createUserNode(entity);
            workspaceHandler.commit();
        }

        return userNode;
    }

    /**
     * Removes every directory child and then every object child of the user node, leaving the node
     * itself in place; a null list is skipped. Nothing is committed here, so the caller must
     * commit.
     */
    private void removeContentFromRepositoryNode(String userNodeName, IBISUserEntity entity, IBISNode userNode) throws javax.jcr.RepositoryException {
        Tracer.info("  empty user node '" + userNodeName + "' of type:" + entity.getUserType());

        List<IBISNode> usernodeDirectoryList = userNode.getIBISDirectories();
        if (usernodeDirectoryList != null) {
            for (IBISNode directory : usernodeDirectoryList) {
                directory.remove();
            }
        }
        List<IBISNode> usernodeContentList = userNode.getIBISObjects();
        if (usernodeContentList != null) {
            for (IBISNode content : usernodeContentList) {
                content.remove();
            }
        }
    }

    /**
     * Removes the node of each user and group that the data facade lists, skipping those without a
     * node; the caller commits, as read does right after.
     */
    private void dropAllUserRepositoryData(IBISWorkspaceHandler wsh) throws javax.jcr.RepositoryException {
       UserDataFacade dataFacade =  execCtx.getDataFacade().getUserDataFacade();
       Collection<IBISUserEntity> usersAndGroups = dataFacade.getUserGroups();
       Tracer.info(usersAndGroups);
        for (IBISUserEntity userOrGroup : usersAndGroups){
            IBISNode userNode = wsh.getUserNode(userOrGroup.getUserName());
            if (userNode != null){
                userNode.remove();
            }
        }
    }

}
