/*
 * Starts an embedded Jackrabbit repository, lays out the IBIS node structure on it and hands out
 * IBISWorkspaceHandler sessions to callers. init runs startup before initIBIS because initIBIS
 * logs in through the repository field that startup sets. login throws while that field is null,
 * and shutdown clears it so that a later startup can reopen the repository. Node change events
 * reach registered listeners through fireNodeChangeEvents. The nested classes add an Axis2 SOAP
 * service over the repository and a bulk zip import from an import directory.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.filefilter.DirectoryOnlyFilter;
import com.velnonex.ibis.utils.filefilter.ZipFileOnlyFilter;
import com.velnonex.ibis.server.websvc.SOAPUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.axis.IBISAxis2Servlet;
import com.velnonex.ibis.utils.io.TmpFileFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;

import org.apache.jackrabbit.core.NamespaceRegistryImpl;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.fs.BasedFileSystem;
import org.apache.jackrabbit.core.gc.GarbageCollector;

/**
 * Owns the content repository (an embedded Jackrabbit under {ibis root}/repository, configured by
 * conf/repository.xml or the bundled default) and opens the workspace sessions on it. The IBIS
 * structure below the JCR root is ibis:Root with one ibis:User or ibis:Group node per user,
 * ibis:Global and ibis:Metainfo.
 */
public class RepositoryHandler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryHandler.class);

    /**
     * Also used to strip the "ibis:" part from node names: "ibis:Global".substring(5) gives the
     * IBIS name "Global".
     */
    public static final String IBIS_NAMESPACE_PREFIX = "ibis";
    public static final String IBIS_NAMESPACE_URI = "http://velnonex.com/ibis";

    private final TmpFileFactory tmpFileFactory;
    private final DataFacade dataFacade;
    private final IBISUserEngine userEngine;
    private final IBISTaggingEngine taggingEngine;
    private final IBISProfileEngine profileEngine;
    /**
     * Listeners may be added while fireNodeChangeEvents iterates; each loop sees a snapshot, so
     * there is no ConcurrentModificationException.
     */
    private final List<IBISNodeChangeListener> nodeChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Null before startup and after shutdown. Only the synchronized startup and shutdown assign
     * it, and login refuses to open a session while it is null.
     */
    private RepositoryImpl repository;

    /**
     * the files below /Global that jobs read by a fixed path, laid out from the resources
     * Global/... beside this class when ibis:Global is created: the FO Converter's FOP configuration
     * and the EDI envelope rules, the HL7 header rule and the EDIFACT CONTRL rule
     */
    private static final String[] GLOBAL_FILES = { "System/Mapping Templates/FO Converter/fop.xconf",
            "System/EDI Specification/Rule Metadata/EDIFACT-ENVELOPER.xml",
            "System/EDI Specification/Rule Metadata/X12-ENVELOPER.xml",
            "System/EDI Specification/Rule Metadata/DATANORM-ENVELOPER.xml",
            "System/EDI Specification/Rule Metadata/HL7-ENVELOPER.xml",
            "System/EDI Specification/Rule Metadata/EDIFACT-CONTRL-3.2.xml",
            "System/EDI Specification/Rule Metadata/EDIGAS-MESSAGES.xml" };

    /**
     * userEngine and taggingEngine may be null; init then registers no listener for them, and
     * initRepositoryNodes creates no user nodes.
     */
    public RepositoryHandler(TmpFileFactory tmpFileFactory, DataFacade dataFacade, IBISUserEngine userEngine,
            IBISTaggingEngine taggingEngine, IBISProfileEngine profileEngine) {
        this.tmpFileFactory = tmpFileFactory;
        this.dataFacade = dataFacade;
        this.userEngine = userEngine;
        this.taggingEngine = taggingEngine;
        this.profileEngine = profileEngine;
    }

    /**
     * Starts the repository, creates the IBIS structure and keeps the user nodes and tags in line
     * with the user and tagging engines from now on.
     */
    public void init() throws VelnonexException {
        // Must come first: initIBIS opens sessions, and login throws "Repository not started"
        // until startup has set the repository.
        startup();
        initIBIS();
        // The listeners are registered only after initIBIS has created nodes for the users that
        // already exist, so from here on they only need to follow changes.
        if (userEngine != null) {
            userEngine.addUserChangeListener(new IBISUserChangeListener(this));
        }
        if (taggingEngine != null) {
            taggingEngine.addTagChangeListener(new IBISTagChangeListener(this));
        }
    }

    /**
     * Opens the repository; its home is the folder "repository" below the IBIS root directory.
     */
    public synchronized void startup() throws VelnonexException {
        // A second call is a no-op, so only one repository instance is ever open per handler.
        if (repository != null) {
            return;
        }
        File home = new File(IBISController.getIBISRootDirectory(), "repository");
        File confFile = new File(new File(IBISController.getIBISRootDirectory(), "conf"), "repository.xml");
        Tracer.info("Starting repository in " + home.getAbsolutePath());
        try {
            RepositoryConfig config;
            if (confFile.isFile()) {
                config = RepositoryConfig.create(confFile, home);
            } else {
                try (InputStream in = RepositoryHandler.class.getResourceAsStream("repository.xml")) {
                    config = RepositoryConfig.create(in, home.getAbsolutePath());
                }
            }
            // The subclass swaps in the IBIS namespace registry and exposes the data store for
            // runGarbageCollection.
            repository = new IBISRepository(config);
        } catch (Exception e) {
            throw new VelnonexException("Repository configuration failed", e);
        }
    }

    /**
     * Registers the ibis namespace and creates ibis:Root, ibis:Global (with its attic and, the first
     * time, its files GLOBAL_FILES), ibis:Metainfo and the nodes of the users and groups that are
     * still missing.
     */
    public void initIBIS() throws VelnonexException {
        try {
            initRepositoryNodes();
        } catch (RepositoryException e) {
            throw new VelnonexException("Repository initialization failed", e);
        }
    }

    private void initRepositoryNodes() throws RepositoryException, VelnonexException {
        // Read before the loop below creates ibis:Global, so it is true only on the run that
        // creates Global; only then are GLOBAL_FILES written.
        boolean newGlobal;
        // The first phase uses a plain JCR session. It is saved and logged out before loginIBIS
        // opens a second one, so the IBIS handler finds the namespace and top nodes already
        // persisted.
        Session session = login("root");
        try {
            NamespaceRegistry registry = session.getWorkspace().getNamespaceRegistry();
            boolean registered = false;
            // registerNamespace is called only when no existing prefix equals "ibis", so repeated
            // startups leave the registry as it is.
            for (String prefix : registry.getPrefixes()) {
                registered |= IBIS_NAMESPACE_PREFIX.equals(prefix);
            }
            if (!registered) {
                registry.registerNamespace(IBIS_NAMESPACE_PREFIX, IBIS_NAMESPACE_URI);
            }
            Node jcrRoot = session.getRootNode();
            newGlobal = !jcrRoot.hasNode("ibis:Global");
            // Only missing nodes are created and existing ones are left untouched, which makes
            // repeated initIBIS calls harmless.
            for (String name : new String[] { "ibis:Root", "ibis:Global", "ibis:Metainfo" }) {
                if (!jcrRoot.hasNode(name)) {
                    Node node = jcrRoot.addNode(name);
                    // ibis:Metainfo gets no IBIS name. ibis:Root becomes "Root" and ibis:Global
                    // becomes "Global".
                    if (!"ibis:Metainfo".equals(name)) {
                        IBISNode.valueOf(node).setIBISName(name.substring(IBIS_NAMESPACE_PREFIX.length() + 1));
                    }
                    if ("ibis:Global".equals(name)) { // its attic, as IBISWorkspaceHandler.createUserNode adds a user's
                        IBISNode.valueOf(node.addNode("ibis:Attic")).setIBISName("Attic");
                    }
                }
            }
            // One save persists everything added above. The finally block logs out even when save
            // fails.
            session.save();
        } finally {
            session.logout();
        }
        IBISWorkspaceHandler wsh = loginIBIS("root");
        try {
            if (userEngine != null) {
                // Only users and groups without a node get one; existing user nodes are never
                // recreated.
                for (IBISUserEntity user : userEngine.getUsersAndGroupsList()) {
                    if (wsh.getUserNode(user.getUserName()) == null) {
                        wsh.createUserNode(user);
                    }
                }
            }
            if (newGlobal) { // the server's own files: no audit entries or client events, as importZip stores its objects
                // Both are switched off before the loop so that none of the files below produces
                // an audit entry or client event.
                wsh.disableAuditEvents();
                wsh.disableClientEvents();
                for (String file : GLOBAL_FILES) {
                    // The path is split at its last slash. "System/Mapping Templates/FO
                    // Converter/fop.xconf" gives the directories "System/Mapping Templates/FO
                    // Converter" below Global and the file name "fop.xconf".
                    int slash = file.lastIndexOf('/');
                    // The resource is looked up relative to this class's package, as Global/ plus
                    // the path. An IOException from the stream is wrapped like the other init
                    // failures.
                    try (InputStream in = RepositoryHandler.class.getResourceAsStream("Global/" + file)) {
                        wsh.createRepositoryFile(wsh.createDirectories(wsh.getGlobalNode(), file.substring(0, slash)), in, false,
                                file.substring(slash + 1));
                    } catch (IOException e) {
                        throw new VelnonexException("Repository initialization failed", e);
                    }
                }
            }
            // One commit after both the user nodes and the files. logoff in finally releases the
            // session whether or not the commit is reached.
            wsh.commit();
        } finally {
            wsh.logoff();
        }
    }

    /**
     * Clearing the field makes later logins fail with "Repository not started" and lets startup
     * reopen the repository.
     */
    public synchronized void shutdown() {
        if (repository != null) {
            Tracer.info("Shutting down repository");
            repository.shutdown();
            repository = null;
        }
    }

    /**
     * Every session is opened with the given user name and an empty password.
     */
    private Session login(String user) throws RepositoryException {
        if (repository == null) {
            throw new RepositoryException("Repository not started");
        }
        return repository.login(new SimpleCredentials(user, new char[0]));
    }

    /**
     * These overloads only fill in defaults for the full loginIBIS: no su parent user, no
     * overloaded permissions, an undefined client UID and no switched user group.
     */
    public IBISWorkspaceHandler loginIBIS(String user) {
        return loginIBIS(user, null, false, ClientUID.undefinedClientUID(), null);
    }

    public IBISWorkspaceHandler loginIBIS(String user, String suParentUser, ClientUID clientUID) {
        return loginIBIS(user, suParentUser, false, clientUID, null);
    }

    public IBISWorkspaceHandler loginIBIS(String user, String suParentUser, ClientUID clientUID, String switchedUserGroup) {
        return loginIBIS(user, suParentUser, false, clientUID, switchedUserGroup);
    }

    public IBISWorkspaceHandler loginIBIS(String user, String suParentUser, boolean overloadPermissions, ClientUID clientUID) {
        return loginIBIS(user, suParentUser, overloadPermissions, clientUID, null);
    }

    /**
     * Opens a session for the user; with overloadPermissions it has the rights of root. A failing
     * repository is reported as IllegalStateException.
     */
    public IBISWorkspaceHandler loginIBIS(String user, String suParentUser, boolean overloadPermissions, ClientUID clientUID,
            String switchedUserGroup) {
        // Declared outside the try so that the catch can log out a session that was opened when
        // the IBISWorkspaceHandler constructor then throws.
        Session session = null;
        try {
            session = login(user);
            return new IBISWorkspaceHandler(this, session, userEngine, taggingEngine, profileEngine, suParentUser,
                    overloadPermissions, clientUID, switchedUserGroup);
        } catch (RepositoryException | RuntimeException e) {
            if (session != null) {
                session.logout();
            }
            // Runtime exceptions from the handler constructor pass through unchanged; only a
            // RepositoryException is wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("Repository login failed for " + user, e);
        }
    }

    public TmpFileFactory getTmpFileFactory() {
        return tmpFileFactory;
    }

    public IBISUserEngine getUserEngine() {
        return userEngine;
    }

    public void addIBISNodeChangeListener(IBISNodeChangeListener listener) {
        nodeChangeListeners.add(listener);
    }

    /**
     * Tells every listener of this node about the moved, renamed or removed repository nodes.
     */
    public void fireNodeChangeEvents(List<IBISNodeChangeEvent> events) {
        // Events go out in list order, and each event reaches every listener before the next one.
        // A listener that throws is logged and skipped, so the others still get the event.
        for (IBISNodeChangeEvent event : events) {
            for (IBISNodeChangeListener listener : nodeChangeListeners) {
                try {
                    listener.nodeChanged(event);
                } catch (RuntimeException e) {
                    Tracer.warn("Node change listener failed", e);
                }
            }
        }
    }

    /**
     * Removes the binaries of the data store that no node refers to any more.
     */
    public void runGarbageCollection() throws RepositoryException {
        // A no-op when the repository is not started or has no data store. The cast holds because
        // startup only ever assigns an IBISRepository.
        if (repository == null || ((IBISRepository) repository).getDataStore() == null) {
            Tracer.debug("runGarbageCollection: no data store");
            return;
        }
        GarbageCollector gc = repository.createDataStoreGarbageCollector();
        try {
            // mark must run before sweep: mark records the binaries still referenced, and sweep
            // deletes the rest. close in finally runs even if either step throws.
            gc.mark();
            int removed = gc.sweep();
            Tracer.info("Repository garbage collection removed " + removed + " binaries");
        } finally {
            gc.close();
        }
    }

    /**
     * Deploys the repository web service "IBISRepository" in Axis2: each request names its action
     * (getObject, createObject, ...) by the first element of the SOAP body and is handled by the
     * RepositoryServiceListener.
     */
    public void deployAxisRepositoryService() {
        AxisConfiguration axisConfiguration = IBISAxis2Servlet.getStaticConfigurationContext().getAxisConfiguration();
        try {
            // Returns when a service of that name is already deployed, so repeated calls add no
            // second service.
            if (axisConfiguration.getService(REPOSITORY_SERVICE_NAME) != null) {
                return;
            }
            AxisService service = new AxisService(REPOSITORY_SERVICE_NAME);
            // One receiver serves every operation. Which action runs is decided by the listener
            // from the request body, not by the operation it arrived on.
            RepositoryMessageReceiver receiver = new RepositoryMessageReceiver();
            for (String action : REPOSITORY_SERVICE_ACTIONS) {
                AxisOperation operation = new InOutAxisOperation(new QName(action));
                operation.setMessageReceiver(receiver);
                service.addOperation(operation);
            }
            axisConfiguration.addService(service);
            Tracer.info("Repository web service deployed");
        } catch (AxisFault e) {
            throw new IllegalStateException("Deploying the repository web service failed", e);
        }
    }

    private static final String REPOSITORY_SERVICE_NAME = "IBISRepository";

    /**
     * Each name becomes an InOut operation of the service. A request for an action not listed here
     * has no operation to land on.
     */
    private static final String[] REPOSITORY_SERVICE_ACTIONS = { "getObjects", "getObject", "createObject", "updateObject",
            "moveObject", "deleteObject", "getObjectVersions", "restoreObject", "createDirectory", "renameDirectory",
            "moveDirectory", "deleteDirectory", "getDirectory", "existsChild" };

    /**
     * Hands the request envelope to the RepositoryServiceListener and its answer back to Axis2.
     */
    private static class RepositoryMessageReceiver extends AbstractInOutMessageReceiver {

        @Override
        public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
            try {
                // The whole incoming envelope is serialized to bytes and rebuilt as a SOAP message
                // for the listener, together with a fresh IBISPropertyHandler. The listener's
                // response bytes are parsed back as a UTF-8 SOAP envelope.
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                inMessage.getEnvelope().serialize(request);
                byte[] response = RepositoryServiceListener.invokeInternal(
                        SOAPUtil.getSoapMessage(request.toByteArray(), null), new IBISPropertyHandler());
                outMessage.setEnvelope(OMXMLBuilderFactory
                        .createSOAPModelBuilder(new ByteArrayInputStream(response), "UTF-8").getSOAPEnvelope());
            } catch (AxisFault e) {
                throw e;
            } catch (Exception e) {
                throw AxisFault.makeFault(e);
            }
        }
    }

    /**
     * The repository with the IBIS namespace registry, which always knows the empty namespace.
     */
    private static class IBISRepository extends RepositoryImpl {

        IBISRepository(RepositoryConfig config) throws RepositoryException {
            super(config);
        }

        @Override
        protected NamespaceRegistryImpl createNamespaceRegistry() throws RepositoryException {
            return new IBISNamespaceRegistryImpl(new BasedFileSystem(context.getFileSystem(), "/namespaces"));
        }

        /**
         * Lets runGarbageCollection check whether a data store is configured.
         */
        org.apache.jackrabbit.core.data.DataStore getDataStore() {
            return context.getDataStore();
        }
    }

    /**
     * Imports the zip files found in the folders of an import directory into the repository: each
     * folder is named after a user or group (or "Global") and its files go into that node.
     */
    public static class InitialDeployment implements Runnable {

        private final RepositoryHandler handler;
        private final File importRoot;
        private final boolean anonymous;
        private final boolean markImported;

        /**
         * @param anonymous    whether the imported objects are readable anonymously
         * @param markImported whether an imported file is renamed to NAME.imported, so it is not
         *                     imported again
         */
        public InitialDeployment(RepositoryHandler handler, File importRoot, boolean anonymous, boolean markImported) {
            this.handler = handler;
            this.importRoot = importRoot;
            this.anonymous = anonymous;
            this.markImported = markImported;
        }

        @Override
        public void run() {
            // listFiles returns null when importRoot is not a readable directory; that case ends
            // the run quietly.
            File[] dirs = importRoot.listFiles(DirectoryOnlyFilter.FILTER);
            if (dirs == null) {
                Tracer.debug("InitialDeployment: nothing to import in " + importRoot.getAbsolutePath());
                return;
            }
            for (File dir : dirs) {
                // Folders without zip files are skipped before any session is opened.
                File[] files = dir.listFiles(ZipFileOnlyFilter.FILTER);
                if (files == null || files.length == 0) {
                    continue;
                }
                IBISWorkspaceHandler wsh = null;
                try {
                    wsh = handler.loginIBIS("root");
                    // The folder "Global" maps to the global node, and any other folder to the
                    // user node of that name. An unknown name yields null, and the folder is
                    // skipped; its session is still closed in finally.
                    IBISNode parent = "Global".equals(dir.getName()) ? wsh.getGlobalNode() : wsh.getUserNode(dir.getName());
                    if (parent == null) {
                        Tracer.warn("InitialDeployment: no repository node for " + dir.getName());
                        continue;
                    }
                    // Each zip is committed on its own, so earlier zips stay committed when a
                    // later one fails. The exception ends this folder's loop, is logged, and the
                    // next folder is still processed.
                    for (File file : files) {
                        try (InputStream in = new FileInputStream(file)) {
                            wsh.importZip(parent, in, anonymous);
                        }
                        wsh.commit();
                        // The rename happens only after a successful commit and only when
                        // markImported is set. A failed rename is just logged, so that zip would
                        // be imported again on the next run.
                        if (markImported && !file.renameTo(new File(file.getPath() + ".imported"))) {
                            Tracer.warn("InitialDeployment: could not rename " + file.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    Tracer.error("InitialDeployment: import from " + dir.getAbsolutePath() + " failed", e);
                } finally {
                    if (wsh != null) {
                        wsh.logoff();
                    }
                }
            }
        }
    }
}
