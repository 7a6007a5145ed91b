/*
 * Keeps the registry of remote connections (remote connectors and remote servers), checks whether
 * they are reachable, and queues jar uploads to them. Each connection lives as a ConnectionData
 * entry in the connection data facade, while its settings are kept as a RemoteConnector element of
 * an XML document stored in the configuration cache and edited under a cache lock inside a
 * transaction. A background Uploader thread, created by start, first loads the stored connections
 * through initConnectionController and then takes jobs from uploadList. uploadList is a property
 * list persisted to a file and shared with synchronizeSystemJars and uploadJars through wait and
 * notifyAll on that object. The static methods at the end record the internal databases, mail
 * servers, portal and process user server in the connection log.
 */
package com.velnonex.ibis.server.connectionController;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISMsgInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.ConnectionDataFacade;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.watchdog.ServerUrlStatusChecker;
import com.velnonex.ibis.watchdog.WatchDogController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Class which controls remote connector updates, remote server communication...
 */
public class IBISConnectionController {

    static final IBISTracer Tracer = IBISTracer.getTracer(IBISConnectionController.class);

    /**
     * Prefix that configureWatchDog puts in front of its reply XML; addRemoteServer checks a reply
     * for it before reading ServerId, Version and licence values from the rest.
     */
    public static final String NOT_REMOTE_SERVER = "NotRemoteServer";
    /**
     * Name of the list property in uploadList that holds queued upload jobs. Uploader reads the
     * same list through the literal "RemoteConnectors", so both names must stay equal.
     */
    private static final String LIST_NAME = "RemoteConnectors";

    /**
     * Urls for which a connection error mail has already been sent. logConnectionError adds an url
     * after mailing, and it is removed when its ping is current again or the connection is removed
     * or re-added. That limits mailing to one message per url until the entry is cleared. Static,
     * so it is shared by every controller instance.
     */
    private static final Set<String> mailUrls = new HashSet<>();


    /**
     * Constant to mark a connection as type Remote Connector.
     */
    public static final	 String REMOTE_CONNECTOR = "Remote Connector";

	/**
	 * Counter for uploader thread names. Each new Uploader increments it, giving UploaderThread-1,
	 * UploaderThread-2 and so on.
	 */
	static AtomicInteger uploaderThreadNumber = new AtomicInteger(0);

    private final IBISLogging systemLogger;
    /**
     * Keys made of the url host directly followed by the watch dog port string. For example, host
     * "rc1" and port "8090" give "rc18090". checkWatchDogPort uses this set to reject a second
     * connection on the same host and port.
     */
    private final Set<String> watchDogPorts = new HashSet<>();


    /**
     * Working copy of the connection configuration. It is reloaded from the cache by
     * updateConnectionDocumentFromCache before each read or edit, so changes made only here are
     * lost on the next reload.
     */
    Document connectionDocument;
    /**
     * Persisted upload job queue. Every access is synchronized on this object, and it is also the
     * monitor the Uploader waits on for new jobs.
     */
    final IBISPropertyHandler uploadList = new IBISPropertyHandler();

    /**
     * Current upload thread; null before start and after stop.
     */
    Uploader uploader = null;

    private final ConfigurationDataFacade configurationDataFacade;
    private final ConnectionDataFacade connectionDataFacade;

    private static final String UPDATE_SYSTEM_JARS = "updateSystemJars";


    /**
     * Only fetches the two data facades. No connection is loaded until the uploader thread runs
     * initConnectionController.
     */
    public IBISConnectionController(IBISLogging systemLogger) {
        Tracer.debug("IBISConnectionController: ");
        this.systemLogger = systemLogger;
        this.configurationDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
        		.getConfigurationDataFacade();
        this.connectionDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
        		.getConnectionDataFacade();
    }



    /**
     * Registers every connection stored in the cache. Urls containing IBISSoapServlet are added as
     * remote servers and the rest as remote connectors. ignoreException is true, so an unreachable
     * system is logged as Error but still registered. updateConnectionConfig is false because the
     * entries already come from the cache.
     */
    public void initConnectionController() {
        Tracer.debug("initConnectionController:");
        try {
            List<IBISPluginPropertyHandler> pList = parseConnectionsFromCache();
            for(IBISPluginPropertyHandler pH : pList) {
                try {
                    String url = pH.getProperty("RemoteConnectorUrl");

                    // A PortInUse exception from checkWatchDogPort skips this entry. The per-entry
                    // catch lets the remaining entries load.
                    watchDogPorts.add(checkWatchDogPort(url, pH));
                    if (url.contains("IBISSoapServlet")) {
                        addRemoteServer(pH, true, false);
                    } else {
                        addRemoteConnector(pH, true, false);
                    }
                } catch (Exception ex) {
                    Tracer.error("IBISConnectionController: ", ex);
                }
            }
        } catch (Throwable ex) {
            // The outer catch lets initUploadList run even when reading the cache fails.
            Tracer.error("initConnectionController: ignore", ex);
        }
        initUploadList();
    }

    private void initUploadList() {
        // Pending jobs live in log/is_updateRC.xml under the root directory, so queued uploads
        // survive a restart. When the file is missing, the list is emptied and bound to that path
        // so the first save creates it.
        File updateRCFile = new File(IBISController.getIBISRootDirectory() + File.separator + "log" + File.separator + "is_updateRC.xml");
        if(updateRCFile.exists()) {
            uploadList.read(updateRCFile);
        } else {
            uploadList.clear();
            uploadList.setFile(updateRCFile);
        }
        // Guarantees the job list exists, because synchronizeSystemJars, uploadJars and
        // Uploader.run cast it without a null check.
        if(!uploadList.containsProperty(LIST_NAME)) {
            uploadList.setProperty(new ListProperty(LIST_NAME));
        }
    }

    /**
     * Creates and starts a new uploader thread.
     */
    public void start() {
        Tracer.debug("start: create new uploader and thread");
        // The thread runs initConnectionController itself before taking jobs, so connections
        // appear shortly after start returns. An existing uploader is not stopped here.
        uploader = new Uploader();
        uploader.start();
    }

    public void stop() {
        Tracer.warn("stop: stop connection controller and uploader");
        // stopUploader sets the end flag and interrupts the thread. A thread waiting for jobs
        // returns from its interrupt handler. A thread in the middle of an upload is interrupted
        // in its sleeps and leaves the loop once the current iteration ends.
        if (uploader != null) {
            uploader.stopUploader();
            uploader = null;
        }
    }

    /**
     * Methods for Remote Connector
     * @param remoteUrl Url of the remote connection
     * @param licenceInformation
     * @return Info Message for Remote connector
     */
    public String updateRemoteConnector(String remoteUrl, String licenceInformation) {
        // Called on the master when a remote system reports in. licenceInformation is split on
        // spaces. Three tokens "100 200 v1" set version v1, last update 100 and duration 200. Two
        // tokens set only the two numbers. A single token starting with "ibis_" is taken as the
        // version. An unknown url returns "Error"; success returns "".
        Tracer.debug("updateRemoteConnector: call on master server, call from url = " + remoteUrl+ ", licenceInformation = "+ licenceInformation);

        if(!connectionDataFacade.existsConnectionData(remoteUrl)) {
            return "Error";
        }
        long licenceLastUpdate = 0;
        long licenceDuration = 0;
        String[] tokenizedLicenceInformation =  StringUtil.tokenizeWithTrim(licenceInformation," ");
        ConnectionData data = connectionDataFacade.getConnectionData(remoteUrl);
        if (tokenizedLicenceInformation.length == 3) {
            data.setVersion(tokenizedLicenceInformation[2]);
        }
        if ( tokenizedLicenceInformation.length > 1) {
            try {
                // A parse failure keeps both values at 0; the ping itself is still logged and
                // recorded.
                licenceLastUpdate = Long.parseLong(tokenizedLicenceInformation[0]);
                licenceDuration = Long.parseLong(tokenizedLicenceInformation[1]);
            } catch(Exception ex) {
                Tracer.error("updateRemoteConnector: ignore ", ex);
            }
        }
        if(tokenizedLicenceInformation.length == 1 && tokenizedLicenceInformation[0].startsWith("ibis_")) { // version without licence information
            data.setVersion(tokenizedLicenceInformation[0]);
        }

        // The log row is written, then the last ping time is set and the data is written back to
        // the facade so later isAfterPing checks start from now.
        IBISController.getInstance().getLoggerInstance().logsDAO.insertConnectionLog(data.getType(), remoteUrl, data.getVersion(), "OK", System.currentTimeMillis(), licenceLastUpdate, licenceDuration);
        data.setLastPing();
        connectionDataFacade.setConnectionData(remoteUrl, data);

        // Each incoming ping also triggers a check of all other connections.
        updatePingList();

        return "";
    }

    /**
     * Method to call start or stop on the remote connector.
     * @param url URL of the remote connection
     * @param operation
     * @throws VelnonexException
     */
    public void callRemoteConnector(String url, String operation) throws VelnonexException {
        Tracer.debug("callRemoteConnector: operation = " + operation);
        // An unknown url does nothing. The status is set to restarting before the remote call, so
        // it shows even if the call throws.
        if(connectionDataFacade.existsConnectionData(url)) {
            ConnectionData data = connectionDataFacade.getConnectionData(url);
            IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(url,  IBISUtilsHandler.getLangString("RemoteConnectorStatusRestarting")  );
            new IBISRemoteConnector().callRemoteConnector(parseElement(data.getElement()), operation);
        }
    }

    public void updatePingList() {
        Tracer.debug("updatePingList: ");

        // Active GUI sessions are recorded before the early return, so this happens even with no
        // remote connections.
        IBISController.getInstance().getLoggerInstance().logsDAO.insertGuiConnections(
        		ServerComponentRegistry.getInstance().getEventManager().getActiveGUIs());

        if(connectionDataFacade.isEmpty()) {
            return;
        }


        // For each connection whose ping interval has passed, the url is probed. Unreachable
        // connections get status Error plus an error log and possibly a mail. Reachable ones get
        // an OK log row with the stored or freshly fetched version, and their ping time is reset.
        long currentTime = System.currentTimeMillis();
        String version = "";
        for(ConnectionData data : connectionDataFacade.getAllConnectionData()) {
            // The probe runs for every connection, even those whose ping is still current.
            boolean isURLAvailable = isURLAvailable(data);

            if(data.isAfterPing(currentTime)) {
                if(!isURLAvailable) {
                    Tracer.debug("updatePingList: isAfterPing, change to error");
                    String type = IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(data.getRemoteUrl(), "Error");
                    logConnectionError(data.getRemoteUrl(), type);
                } else {
                    Tracer.debug("updatePingList: isAfterPing, But connection is established properly.");
                    if (StringUtil.isNotSet(data.getVersion())) {
                        // The version is fetched remotely only when none is stored.
                        version = getRemoteVersion(data);
                    } else {
                        version = data.getVersion();
                    }
                    IBISController.getInstance().getLoggerInstance().logsDAO.updateConnectionLogForVelnonexInstance(data.getType(), data.getRemoteUrl(), version, "OK", System.currentTimeMillis());
                    data.setLastPing();
                }
            } else {
                // ping is current - allow error mails for this url again
                mailUrls.remove(data.getRemoteUrl());
            }
        }
    }

    private boolean isURLAvailable(ConnectionData data) {
    	boolean isURLAvailable = false;

    	if(null != data.getType() && REMOTE_CONNECTOR.equals(data.getType())) {
    		String serverUrl = updateNewRCUrl(data.getRemoteUrl());
    		serverUrl = serverUrl+"/healthcheck";
    		if(serverUrl.startsWith("https")) {
    			isURLAvailable = ServerUrlStatusChecker.pingHTTSPUrl(serverUrl, data);
    		}else {
    			isURLAvailable = ServerUrlStatusChecker.establishConnectionToURL(serverUrl);
    		}
    	}else {
    		isURLAvailable = ServerUrlStatusChecker.establishConnectionToURL(data.getRemoteUrl());
    	}
    	return isURLAvailable;
    }

    private String updateNewRCUrl(String rcUrl) {
    	// Urls without this path segment are returned unchanged.
    	if(rcUrl.contains("axis/services/ThinClientRemoteConnector")) {
    		rcUrl = rcUrl.replace("axis/services/ThinClientRemoteConnector", "rc");
    	}
    	return rcUrl;
    }

    /*
     * check watch dog ports
     */
    private String checkWatchDogPort(String url, IBISPropertyHandler pH) throws VelnonexException{
        // Returns the host-plus-port key for the caller to record, or null when PingTime is zero
        // or negative; such connections are not tracked. A key already present with a positive
        // ping time throws PortInUse. PingTime must parse as a long. A malformed url is wrapped as
        // ConnectionErrorRemoteSystem.
        Tracer.debug("checkWatchDogPort: ");
        try {
            String s = new URL(url).getHost() + pH.getProperty("WatchDogPort");
            long l = Long.parseLong(pH.getProperty("PingTime"));
            // Example: with "rc18090" already recorded and PingTime 60, the second connection
            // fails. With PingTime 0 it is accepted and returns null.
            if(watchDogPorts.contains(s) && l > 0) {
                throw new VelnonexException("PortInUse", pH.getProperty("WatchDogPort"));
            } else {
                if(l <= 0) {
                    return null;
                }
                return s;
            }
        } catch (MalformedURLException ex) {
            Tracer.error("addRemoteConnector: ", ex);
            throw new VelnonexException("ConnectionErrorRemoteSystem", new VelnonexException("MalformedURLException", ex));
        }
    }


    public void addRemote(String propertiesAsXMLString) throws VelnonexException{
        try {
            // The XML string is encoded with the server encoding before parsing. An unsupported
            // encoding is only logged, and nothing is added.
            addRemote ( new IBISPluginPropertyHandler(new ByteArrayInputStream(propertiesAsXMLString.getBytes(ServerConfiguration.getServerEncoding()))));
        } catch (UnsupportedEncodingException ex) {
            Tracer.error("addRemote:", ex);
        }
    }

    /**
     * Method to initially add a remote connection or remote server to the connection table.
     * @param pH properties for the connection url, watchdog port, ping time...
     * @throws VelnonexException
     */
    public void addRemote(IBISPluginPropertyHandler pH) throws VelnonexException {
        String url = pH.getProperty("RemoteConnectorUrl");
        Tracer.debug("addRemoteConnector: url = "+ url);
        // localhost is replaced by the server name before the key is used. removeRemoteConnector
        // does the same replacement, so both look up the same key.
        if(url.contains("localhost")) {
        	url = IBISUtilsHandler.replaceChars(url, "localhost", ServerConfiguration.getServerName());
        	pH.setProperty("RemoteConnectorUrl", url);
        }

        if(connectionDataFacade.existsConnectionData(url)){
            // A url that is already registered is rejected before any remote call or cache write.
            throw new VelnonexException("ConnectionExists", url);
        }



        // The port is checked before adding but recorded only after the add succeeds, so a failed
        // add leaves the port free.
        String s = checkWatchDogPort(url, pH);

        if(url.contains("IBISSoapServlet")) {
            // ignoreException is false here, so an unreachable system throws and nothing is
            // stored. updateConnectionConfig true writes the new entry to the cache.
            addRemoteServer(pH, false, true); // remote server
        } else {
            addRemoteConnector(pH, false, true);  // remote connector
        }
        if(s != null) {
            watchDogPorts.add(s);
        }
    }



    public void addRemoteConnector(IBISPluginPropertyHandler propertyHandler, boolean ignoreException, boolean updateConnectionConfig) throws VelnonexException {
        // Asks the connector for its build branch and stores it as the version, logging an OK row.
        // On failure the exception is rethrown unless ignoreException is set; in that case the
        // status becomes Error and the version stays "". The element is then added to the document
        // and a ConnectionData entry of type REMOTE_CONNECTOR is stored.
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("addRemoteConnector: propertyHandler = " + propertyHandler);
        }
        String url = propertyHandler.getProperty("RemoteConnectorUrl");
        String version = "";
        try {
            IBISRemoteConnector rc = new IBISRemoteConnector();
            version = rc.getBuildBranch(propertyHandler);
            IBISController.getInstance().getLoggerInstance().logsDAO.insertConnectionLog(REMOTE_CONNECTOR, url, version, "OK", System.currentTimeMillis(), 0, 0);
        } catch (VelnonexException ex) {
            Tracer.error("addRemoteConnector: ", ex);
            if(!ignoreException) {
                throw ex;
            }
            IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(url, "Error");
        }

        // PingTime must parse as a long here; it becomes the ping interval that isAfterPing
        // checks.
        connectionDataFacade.setConnectionData(url,
        		new ConnectionData(url, version, Long.parseLong(propertyHandler.getProperty("PingTime")),
        				addConnectionToCache(propertyHandler, updateConnectionConfig), REMOTE_CONNECTOR));
    }

    /**
     * Remove the remote connector.
     * @param connectorUrl url of remote connector
     * @param stop whether the remote connector should be stopped
     * @throws VelnonexException
     */
    public void removeRemoteConnector(String connectorUrl, boolean stop) throws VelnonexException {
        String url = connectorUrl;
        // Uses the same localhost replacement as addRemote, so a url given with localhost finds
        // the stored key.
        if(url.contains("localhost")) {
        	url = IBISUtilsHandler.replaceChars(url, "localhost", ServerConfiguration.getServerName());
        }
        Tracer.debug("removeRemoteConnector: connectorUrl=" + url +", stop remote connector = " + stop);

        // Mail state and the connection log row are cleared before the connection data is looked
        // up, so they go even for unknown urls.
        mailUrls.remove(url);
        IBISController.getInstance().getLoggerInstance().logsDAO.deleteRemoteISConnection(url);

        ConnectionData data = connectionDataFacade.getConnectionData(url);
        try {
            if(data != null) {
                IBISPluginPropertyHandler propertyHandler = parseElement(data.getElement());
                removeFromDocument(url);
                removeWatchDogPorts(url, propertyHandler.getProperty("WatchDogPort"));
                // The ping time is set to -1 only on the copy parsed from the element, which is
                // what is sent to a remote server below.
                propertyHandler.setProperty("PingTime", "-1");
                if (url.contains("IBISSoapServlet")) {

                    String s  = propertyHandler.saveToString();
                    Tracer.debug("removeRemoteConnector: send to remote server propertyHandler = " + s);

                    IBISSoapClient client = new IBISSoapClient(url, propertyHandler);
                    // Remote servers receive the properties through the SOAP watchdog call, and
                    // the stop flag does not apply to them. Connectors get a stop call only when
                    // stop is true.
                    client.getObject("watchdog", "", s);
                } else {
                    IBISRemoteConnector remoteConnector = new IBISRemoteConnector();
                    if(stop) {
                        remoteConnector.callRemoteConnector(propertyHandler, "stop");
                    }
                }
            } else {
                removeFromDocument(url);
            }
        } finally {
            // The facade entry is removed even if the remote call throws.
            connectionDataFacade.removeConnectionData(url);
        }
        // Urls of the form portal(...) also log the matching portal user out.
        if (url.startsWith("portal(") && url.endsWith(")")) {
            ServerComponentRegistry.getInstance().getTaskGenerator().logoutPortalUserFromConnectionManager(url);
        }
    }

    /**
     * Stop the remote connector.
     * @param connectorUrl url of remote connector
     */
    public void stopRemoteConnector(String connectorUrl) throws VelnonexException {
        Tracer.debug("stopRemoteConnector: ");
        // Sends stop and marks the status Error, but keeps the connection registered; an unknown
        // url does nothing.
        ConnectionData data = connectionDataFacade.getConnectionData(connectorUrl);
        if(data != null) {
            IBISPluginPropertyHandler propertyHandler = parseElement(data.getElement());
            new IBISRemoteConnector().callRemoteConnector(propertyHandler, "stop");
            IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(connectorUrl, "Error");
        }
    }

    private void removeWatchDogPorts(String url, String port) {
        try {
            // Builds the same host-plus-port key as checkWatchDogPort so the right entry is
            // removed.
            watchDogPorts.remove(new URL(url).getHost()+port);
        } catch (MalformedURLException ex) {
            Tracer.error("removeWatchDogPorts: ", ex);
        }
    }

    public void synchronizeSystemJars(String user, String propertiesAsXMLString) throws VelnonexException {
        Tracer.debug("synchronizeSystemJars: ");
        // Property names in the input XML are target urls, mixed with control entries.
        // ibis_tools.jar and ibis.jar are removed and kept as flags, and so are Login and
        // Password. updateSystemJars is only read. A job already running on the cluster for these
        // urls aborts with WatchDogCannotStartUploading.
        IBISPropertyHandler pH = new IBISPropertyHandler(new StringReader(propertiesAsXMLString));
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("synchronizeSystemJars: pH = " + pH);
        }
        boolean isIbisToolsJar = pH.removeProperty("ibis_tools.jar") != null;
        boolean isIbisJar = pH.removeProperty("ibis.jar") != null;
        boolean updateSystemLibraries = pH.getBoolProperty(UPDATE_SYSTEM_JARS);
        String login = pH.removeProperty("Login");
        String password = pH.removeProperty("Password");
        // The remaining properties are serialized and handed to the cluster check.
        String propertiesToCheck = pH.saveToString();
        boolean isJobRunningOnCluster = isUploaderRunningForRCOnCluster(propertiesToCheck);
        if (isJobRunningOnCluster) {
        	throw new VelnonexException("WatchDogCannotStartUploading");
        }

        IBISProperty[] properties = pH.getPropertyArray();
        Tracer.debug("synchronizeSystemJars: properties.length = " + properties.length);
        // One job map per property name is appended under the uploadList lock. The list is then
        // saved to its file, and notifyAll wakes an uploader waiting for jobs.
        synchronized (uploadList) {

            for(int i = 0; i < properties.length; i++) {
                MapProperty map = new MapProperty("Map");
                map.setProperty(new StringProperty("url", properties[i].getName()));
                map.setProperty(new StringProperty("user", user));
                // The flags point to ibis.jar and ibis_tools.jar in the deploy directory;
                // uploadSystemLibraries reads them as fileName and fileName2.
                if(isIbisJar) {
                    map.setProperty(new StringProperty("fileName", getDeployDir()+ File.separator + "ibis.jar"));
                }
                if(isIbisToolsJar) {
                    map.setProperty(new StringProperty("fileName2", getDeployDir()+ File.separator + "ibis_tools.jar"));
                }
                if (updateSystemLibraries) {
                	map.setProperty(new BooleanProperty(UPDATE_SYSTEM_JARS, Boolean.valueOf(true)));
                }
                // Credentials are stored only when both are given. uploadJar reads them for remote
                // server jobs.
                if (login != null && password != null){
                    map.setProperty(new StringProperty("Login", login));
                    map.setProperty(new PasswordProperty("Password", password));
                }
                Tracer.debug("synchronizeSystemJars: add map = ...");
                Tracer.debug("synchronizeSystemJars: before ibisProperty = " + uploadList.get(LIST_NAME));

                ((ListProperty) uploadList.get(LIST_NAME)).addProperty(map);
            }
            Tracer.debug("synchronizeSystemJars: save uploadList" + uploadList.saveToString());
            uploadList.save();
            Tracer.debug("synchronizeSystemJars: notify uploadList");
            uploadList.notifyAll();
        }
    }

    /**
     * Returns the folder where the deployed jars are located.
     * @return The folder where the deployed jars are located.
     */
    public static String getDeployDir() {
        // Example: with root /opt/is this returns /opt/is/conf/deploy.
        return IBISController.getIBISRootDirectory() + File.separator + "conf" + File.separator +"deploy";
    }


    public String isUpdateIbisTools(String propertiesAsXMLString) throws VelnonexException {
        Tracer.debug("isUpdateIbisTools:");
        String ibisTools = "ibis_tools.jar";
        // Compares the local ibis_tools.jar size with the size each listed remote connector
        // reports. At the first mismatch it returns the connector's property XML with the local
        // size written in. For example, a local 1200 bytes against a reported 1100 returns 1200.
        // Returns "" when all match; remote servers and unknown urls are skipped.
        String[] path = IBISClassPathManager.getSystemLibrariesPath(new String[]{ibisTools});

        long ibisToolsLength = new File(path[0]).length();

        IBISPropertyHandler inputProperties = new IBISPropertyHandler(new StringReader(propertiesAsXMLString));
        for (IBISProperty property : inputProperties.getPropertyArray()) {

            ConnectionData data = connectionDataFacade.getConnectionData(property.getName());

            if(data != null && REMOTE_CONNECTOR.equals(data.getType())) {
                IBISRemoteConnector remoteConnector = new IBISRemoteConnector();
                IBISPropertyHandler pH = remoteConnector.getIbisToolsJarSize(parseElement(data.getElement()));
                boolean difference = false;
                // A missing remote size defaults to 0, so it counts as a mismatch unless the local
                // file is also empty.
                if(pH.getLongProperty(ibisTools, 0) != ibisToolsLength) {
                    pH.setProperty(new StringProperty(ibisTools, Long.toString(ibisToolsLength)));
                    difference = true;
                }
                if(difference){
                    return  pH.saveToString();
                }
            } else {
                Tracer.debug("isUpdateIbisTools: data == null");
            }
        }
        return "";
    }

    /**
     * adds the filename (without root directory) to the list of remote connector JARs.
     * Example: test/mylib.jar .
     */
    public void uploadJars(String user, String fileName, String urlsAsProperties) throws VelnonexException {
    	final boolean isDebug = Tracer.isDebugEnabled();
    	if(isDebug) {
    		Tracer.debug("uploadJars: fileName = "+fileName+", urlsAsProperties = "+urlsAsProperties);
    	}
        // Jars are taken from the user's tmp/rcJars directory; fileName is a path relative to it.
        File rcJarsDir = new File(IBISUserEngine.getInstance().getUserDirectory(user), "tmp"+ File.separator + "rcJars");
        File file = new File(rcJarsDir, fileName);
        if(isDebug) {
        	Tracer.debug("uploadJars: file.getAbsolutePath() = "+file.getAbsolutePath());
        }
        boolean insideRcJarsDir;
        try {
            // The canonical check rejects names that resolve outside rcJars, such as
            // "../other.jar". They get the same FileDoesNotExist error as a missing file.
            insideRcJarsDir = isInsideDirectory(rcJarsDir, file);
        } catch (IOException ex) {
            throw new VelnonexException("IError", ex);
        }
        if (!insideRcJarsDir) {
            throw new VelnonexException("FileDoesNotExist", fileName);
        }
        if (!file.exists()){
            Tracer.debug("uploadJars: file " + file.getAbsolutePath()+" doesn't exist");
            throw new VelnonexException("FileDoesNotExist", file.getAbsolutePath());
        }

        IBISPropertyHandler pH = new IBISPropertyHandler(new StringReader(urlsAsProperties));
        if(isDebug) {
        	Tracer.debug("uploadJars: urlsAsProperties = " + pH.saveToString());
        }
        IBISProperty[] properties = pH.getPropertyArray();
        // One job per target url is queued with the absolute file path. The list is saved and the
        // uploader notified, as in synchronizeSystemJars.
        synchronized (uploadList) {
            for(int i = 0; i < properties.length; i++) {
                MapProperty map = new MapProperty();
                map.setProperty(new StringProperty("url", properties[i].getName()));
                map.setProperty(new StringProperty("user", user));
                map.setProperty(new StringProperty("fileName", file.getAbsolutePath()));
                if(isDebug) {
                	Tracer.debug("uploadJars: add map = " + map);
                }

                ((ListProperty) uploadList.get(LIST_NAME)).addProperty(map);
            }
            if(isDebug) {
            	Tracer.debug("uploadJars: uploadList = " + uploadList.saveToString());
            }
            uploadList.save();
            Tracer.debug("uploadJars: notify uploadList");
            uploadList.notifyAll();
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // Canonical paths resolve ".." and links. The added separator keeps "/u/rcJars2/a.jar"
        // from matching base "/u/rcJars", and the base directory itself does not count as inside.
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    public void modifyConnection(String connectorUrl, String propertiesAsXMLString) throws VelnonexException {
        Tracer.debug("modifyConnection: connectorUrl = " + connectorUrl);
        // If the connection exists, a remote server is sent PingTime -1, while a connector's old
        // settings are tested against the new url, and a failed test throws before anything is
        // removed. The old document entry, port key, log row and facade entry are then removed,
        // and addRemote registers the new properties. If addRemote fails, the old connection is
        // already gone.
        IBISPluginPropertyHandler pH = new IBISPluginPropertyHandler(new StringReader(propertiesAsXMLString));

        ConnectionData data = connectionDataFacade.getConnectionData(connectorUrl);

        if(data != null) {
            IBISPluginPropertyHandler propertyHandler = parseElement(data.getElement());
            propertyHandler.setProperty("PingTime", "-1");
            if (connectorUrl.contains("IBISSoapServlet")) {

                String s  = propertyHandler.saveToString();
                Tracer.debug("modifyConnection: send to remote server propertyHandler = " + s);

                IBISSoapClient client = new IBISSoapClient(connectorUrl, propertyHandler);
                client.getObject("watchdog", "", s);
            } else {

                try {
                    // Only the url is replaced; the test uses the old SSL and port settings.
                    propertyHandler.setProperty("RemoteConnectorUrl", pH.getProperty("RemoteConnectorUrl"));
                    IBISRemoteConnector remoteConnector = new IBISRemoteConnector();
                    remoteConnector.testConnection(propertyHandler);
                } catch(VelnonexException e) {
                    Tracer.error("modifyConnection:", e);
                    throw e;
                }
            }
            // remove the old connection
            removeFromDocument(connectorUrl);
            removeWatchDogPorts(connectorUrl, propertyHandler.getProperty("WatchDogPort"));
        }
        IBISController.getInstance().getLoggerInstance().logsDAO.deleteRemoteISConnection(connectorUrl);
        connectionDataFacade.removeConnectionData(connectorUrl);

        // add the connection with the new properties
        addRemote(pH);

    }




    private List<IBISPluginPropertyHandler> parseConnectionsFromCache() throws VelnonexException {
    	// Reloads the document from the cache and turns each RemoteConnector child of the root
    	// into a flat property handler.
    	List<IBISPluginPropertyHandler> handlers = new ArrayList<IBISPluginPropertyHandler>();

    	Tracer.debug("parseConnectionsFromCache: ");
    	updateConnectionDocumentFromCache();
        Element root = connectionDocument.getRootElement();
        Iterator it = root.elementIterator("RemoteConnector");
        while(it.hasNext()) {
            handlers.add(parseElement((Element) it.next()));
        }

    	return handlers;
    }


    IBISPluginPropertyHandler parseElement(Element element) {
        IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler();
        // Each direct child becomes a property named after the element with its text. A repeated
        // element name keeps the last value.
        Iterator i = element.elementIterator();
        Element el;
        while(i.hasNext()) {
            el = (Element) i.next();
            propertyHandler.setProperty(el.getName(), el.getText());
        }
        return  propertyHandler;
    }

    /*
     * add the connection to the cached connection document
     */
    private Element addConnectionToCache(IBISPropertyHandler propertyHandler, boolean updateConnectionConfig) throws VelnonexException {
    	// With updateConnectionConfig, the lock and transaction are taken before the document is
    	// reloaded, so the new element is appended to the latest cached content and written back.
    	// Without it, the element exists only in the in-memory document until the next reload
    	// replaces it. The returned element is kept in ConnectionData and parsed again by
    	// parseElement.
    	if(Tracer.isDebugEnabled()) {
    		Tracer.debug("addConnectionToCache: propertyHandler = " + propertyHandler);
    	}

    	Transaction t = updateConnectionConfig ? obtainLockOnConnectionConfiguration() : null;
    	updateConnectionDocumentFromCache();
    	boolean updateDone = false;
    	try {
	        Element root = connectionDocument.getRootElement();
	        Element element = root.addElement("RemoteConnector");
	        element.addElement("RemoteConnectorUrl").setText(propertyHandler.getProperty("RemoteConnectorUrl"));
            // The SSL store paths and key store password default to "". The trust store password
            // element is written only when the property is present.
            element.addElement("SSLTrustStoreRemoteConnector").setText(propertyHandler.getProperty("SSLTrustStoreRemoteConnector", ""));
            String trustStorePassword = propertyHandler.getProperty("SSLTrustStorePasswordRemoteConnector", null);
            if (trustStorePassword != null) {
                element.addElement("SSLTrustStorePasswordRemoteConnector").setText(trustStorePassword);
            }
	        element.addElement("SSLKeyStoreRemoteConnector").setText(propertyHandler.getProperty("SSLKeyStoreRemoteConnector", ""));
	        element.addElement("SSLKeyStorePasswordRemoteConnector").setText(propertyHandler.getProperty("SSLKeyStorePasswordRemoteConnector", ""));
	        element.addElement("ServerUrl").setText(propertyHandler.getProperty("ServerUrl"));
	        element.addElement("PingTime").setText(propertyHandler.getProperty("PingTime"));
	        element.addElement("WatchDogPort").setText(propertyHandler.getProperty("WatchDogPort"));
	        if(updateConnectionConfig) {
	        	writeConnectionDocumentToCache(t);
	        }
	        updateDone=true;
	        return element;
    	} finally {
    		// Rolls back only when the write and commit did not complete. A failed commit also
    		// leaves updateDone false, so a rollback is attempted after it.
    		if (updateConnectionConfig && !updateDone && t!=null) {
	    		try {
					t.rollback();
				} catch (SystemException e) {
					throw new VelnonexException(
							"Exception transaction rollback for connection configuration removeFromDocument - SystemException.", e);
				}
    		}
    	}
    }


    private void writeConnectionDocumentToCache(Transaction transaction) throws VelnonexException {
    	// Replaces the whole stored configuration with the serialized document, then commits when
    	// a transaction is given. Each commit failure type is wrapped in a VelnonexException.
    	String newXmlRepr = writeDocumentToString();
    	configurationDataFacade.setConnectionConfiguration(newXmlRepr);
    	if (transaction != null) {
    		try {
				transaction.commit();
			} catch (RollbackException e) {
				throw new VelnonexException(
						"Exception transaction commit for connection configuration - RollbackException.", e);
			} catch (HeuristicMixedException e) {
				throw new VelnonexException(
						"Exception transaction commit for connection configuration - HeuristicMixedException.", e);
			} catch (HeuristicRollbackException e) {
				throw new VelnonexException(
						"Exception transaction commit for connection configuration - HeuristicRollbackException.", e);
			} catch (SystemException e) {
				throw new VelnonexException(
						"Exception transaction commit for connection configuration - SystemException.", e);
			}
    	}
    }
    /**
     * Begins a transaction and locks the connection configuration entry of the cache.
     * @return the started transaction
     * @throws VelnonexException if the lock cannot be obtained
     */
    private Transaction obtainLockOnConnectionConfiguration() throws VelnonexException {
    	try {
    		// The transaction is begun first so the lock belongs to it. A refused lock rolls back
    		// and throws. The last catch also wraps that VelnonexException, so callers receive it
    		// as the cause of an updateDocumentFromCache exception.
    		Transaction transaction = configurationDataFacade.getConfigurationXmlStringsCache().begin();
    		CacheKey lockKey = configurationDataFacade.getConnectionConfigurationLockKey();
    		if(!configurationDataFacade.getConfigurationXmlStringsCache().lock(lockKey)) {
    			transaction.rollback();
    			throw new VelnonexException("Cannot obtain lock for connection configuration - locked by different client.");
    		}
    		return transaction;
		} catch (NotSupportedException e) {
			throw new VelnonexException("Exception during updateDocumentFromCache - NotSupportedException.", e);
		} catch (SystemException e) {
			throw new VelnonexException("Exception during updateDocumentFromCache - SystemException.", e);
		} catch (Exception e) {
			throw new VelnonexException("Exception during updateDocumentFromCache.", e);
		}
    }



	/**
     * Reads the connection configuration from the cache into connectionDocument,
     * or creates an empty document if none is stored.
     * @throws VelnonexException if the stored xml cannot be parsed
     */
    private void updateConnectionDocumentFromCache() throws VelnonexException {
        String xmlRepr = configurationDataFacade.getConnectionConfiguration();
        // With no stored configuration, an empty VELNONEX_IS_CONNECTIONS root with version 1.0 is
        // built, so readers can always call getRootElement.
        if(xmlRepr == null) {
            connectionDocument = DocumentHelper.createDocument();
            Element root = connectionDocument.addElement("VELNONEX_IS_CONNECTIONS");
            root.addAttribute("version", "1.0");
        } else {
        	try {
        		// A parse failure is logged together with the cached XML and rethrown, leaving
        		// connectionDocument as it was.
        		connectionDocument = XmlUtil.getDocument(xmlRepr.getBytes());
        	} catch (VelnonexException e) {
        		Tracer.error("Could not parse xml from cache for connectionConfiguration: "+ xmlRepr, e);
        		throw e;
        	}

        }
    }


    /*
     * write document to string
     */
    private String writeDocumentToString() {
        try {
            // The document is written with the server encoding. Failures are only logged and null
            // is returned.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(baos, ServerConfiguration.getServerEncoding());
            connectionDocument.write(out);
            out.flush();
            out.close();
            return new String(baos.toByteArray());
        } catch (Exception ex) {
            Tracer.error("writeDocument: ", ex);
        }
        return null;
    }




    /*
     * removes the url from the connections table
     * @param url
     */
    private void removeFromDocument(String url) throws VelnonexException {
        Tracer.debug("removeFromDocument: url = "+url);
        // The lock is taken before reloading, as in addConnectionToCache. Every RemoteConnector
        // whose url text equals url is removed, and the document is written back even when nothing
        // matched.
        Transaction t = obtainLockOnConnectionConfiguration();
    	updateConnectionDocumentFromCache();
    	boolean updateDone = false;
    	try {
	        mailUrls.remove(url);
	        // The XPath selects the url elements; removing each one's parent drops the whole
	        // RemoteConnector entry.
	        List<Node> nodes = connectionDocument.selectNodes("/VELNONEX_IS_CONNECTIONS/RemoteConnector/RemoteConnectorUrl");
	        for (Node node : nodes) {
	            if (url.equals(node.getText())) {
	                connectionDocument.getRootElement().remove(node.getParent());
	            }
	        }
	        writeConnectionDocumentToCache(t);
	        updateDone=true;
    	} finally {
    		if (!updateDone && t!=null) {
	    		try {
					t.rollback();
				} catch (SystemException e) {
					throw new VelnonexException(
							"Exception transaction rollback for connection configuration removeFromDocument - SystemException.", e);
				}
    		}
    	}
    }


    /**
     *
     * @param url url of Client
     * @return
     */
    public String getConnectionData(String url) {
        Tracer.debug("getConnectionData: url = " + url);
        // Returns the connection's properties as XML, or "" for an unknown url.
        String xml = "";
        ConnectionData data = connectionDataFacade.getConnectionData(url);
        if(data != null) {
            xml = parseElement(data.getElement()).saveToString();
        }
        return xml;
    }

    /**
     * Add a remote server to connection map.
     * @param propertyHandler properties for the connection url, the server will
     * be added to, ping time, watchdog port...
     * @throws VelnonexException
     */
    private void addRemoteServer(IBISPropertyHandler propertyHandler, boolean ignoreException, boolean updateConnectionConfig) throws VelnonexException {
        // Makes a SOAP watchdog call with a 60 second timeout and the serialized properties. A
        // plain reply is taken as the version with type "Remote Server". A reply starting with
        // NOT_REMOTE_SERVER carries property XML with ServerId, Version and licence values. On
        // failure it rethrows unless ignoreException is set, in which case the status becomes
        // Error and the entry is stored anyway.
        Tracer.debug("addRemoteServer: ignoreException = " + ignoreException+", propertyHandler = "+ propertyHandler);
        String url = propertyHandler.getProperty("RemoteConnectorUrl");
        // Clears any earlier mail state so a new outage can mail again.
        mailUrls.remove(url);

        String type = "Remote Server";
        String version = "";
        try {
            String s  = propertyHandler.saveToString();
            Tracer.debug("addRemoteServer: call getObject with propertyHandler = " + propertyHandler);
            IBISSoapClient client = new IBISSoapClient(url, propertyHandler);
            client.setTimeout(60000);
            version = client.getObject("watchdog", "", s);
            Tracer.debug("addRemoteServer: call OK, version = " + version);
            long licenceLsatUpdate = 0;
            long licenceDuration = 0;
            if(version.startsWith(NOT_REMOTE_SERVER)){
                Tracer.debug("addRemoteServer: version.startsWith("+NOT_REMOTE_SERVER+")");
                // Example: "NotRemoteServer<xml…>" parses the XML after the 15-character prefix.
                IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(version.substring(NOT_REMOTE_SERVER.length())));
                Tracer.debug("addRemoteServer: ph = " + ph);
                if(!ph.containsProperty("ServerId")) {
                    // The type is "velnonex IS", or "velnonex IS (<ServerId>)" when the remote side
                    // sends a ServerId; configureWatchDog sends "" for the default ID.
                    type = "velnonex IS";
                } else {
                    type = "velnonex IS (" + ph.getProperty("ServerId")+")";
                }
                version = ph.getProperty("Version", "");
                licenceLsatUpdate = ph.getLongProperty("LicenceLastUpdate", 0);
                licenceDuration = ph.getLongProperty("LicenceDuration", 0);
                Tracer.debug("addRemoteServer: version  = " + version + ", type = " + type + ", licenceDuration = " + licenceDuration + ", licenceLsatUpdate = " + licenceLsatUpdate);

            }
            // The same properties also reconfigure and restart this server's own watchdog.
            configureWatchDog(propertyHandler.saveToString());
            IBISController.getInstance().getLoggerInstance().logsDAO.insertConnectionLog(type, url, version, "OK", System.currentTimeMillis(), licenceLsatUpdate, licenceDuration);
        } catch (VelnonexException ex) {
            Tracer.error("addRemoteServer: ", ex);
            if(!ignoreException) {
                throw ex;
            }
            IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(url, "Error");
        }
        Tracer.debug("addRemoteServer: put to connections, url = " + url);
        // PingTime must parse as a long, as for remote connectors.
        connectionDataFacade.setConnectionData(url, new ConnectionData(url, version, Long.parseLong(propertyHandler.getProperty("PingTime")),
                addConnectionToCache(propertyHandler, updateConnectionConfig), type));
    }

    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        Tracer.debug("testConnection: propertyHandler = " + propertyHandler);
        String url = propertyHandler.getProperty("RemoteConnectorUrl");
        IBISSoapClient client = new IBISSoapClient(url, propertyHandler);
        // An empty payload is sent; any exception from the client is the test result for the
        // caller.
        client.getObject("watchdog", "", "");
    }



    /**
     *
     * @param url
     * @param type
     */
    private void logConnectionError(String url, String type) {
        Tracer.debug("logConnectionError: url = " + url + ", url = "+ url);
        // Every failed check writes a system error log entry. A mail is sent only when the url is
        // not yet in mailUrls.
        String msg = "Connection error. "+type+", "+url;
        IBISController.getInstance().getLoggerInstance().logSystemError("Connection", msg);

        Tracer.debug("logConnectionError: mailUrls = " + mailUrls);
        if(!mailUrls.contains(url)) {
        	sendMessage(msg, type+", "+url);
        	mailUrls.add(url);
        }
    }

    public void sendMessage(String errorMessage, String details) {
    	Tracer.debug("sendMessage: errorMessage = " + errorMessage + ", details = " + details);
    	// The only receiver is the root user's email when it is set, so the list may be empty. The
    	// sender is the admin address, and the monitoring SMTP settings are used.
    	Vector<String> receiverEmailList = new Vector<String>();

		//get root user
		IBISUserEntity rEntity = IBISUserEngine.getInstance().getUser("root");
		if (rEntity != null){
			String rootUserEmail = rEntity.getEmail();
			if (rootUserEmail!=null && !rootUserEmail.equals("")){
				receiverEmailList.add(rootUserEmail);
			}
		}
		String errorTimeDate = TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis()));
		String subjectText = "velnonex-IS <"+ServerConfiguration.getServerName()+">: Connection error ["+errorTimeDate+"]";

		String protocolType = "email";
		// The body is a fixed-width block of server name, server id, time and the trimmed error
		// text.
		String messageText = "Server:     "+ServerConfiguration.getServerName()+"\n"+
							"Server-ID:  "+ServerConfiguration.getServerID()+"\n"+
							"Date:       "+errorTimeDate+"\n"+
							"Error:      "+errorMessage.trim()+"\n";
		IBISMsgInterfaceHandler.sendMessage(IBISUserEngine.getInstance().getAdminUserEmailAddress(), "root", protocolType, receiverEmailList, subjectText, messageText, ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
    }


    public Vector<String> getFilesFromDeployDir() {
        Tracer.debug("getFilesFromDeployDir:");
        // Lists the deploy directory as "size name" entries, such as "20480 ibis.jar", which is
        // the format uploadToServer parses from a remote list. A missing directory yields an empty
        // vector.
        Vector<String> v = new Vector<String>();
        File d = new File(IBISController.getIBISRootDirectory(), "conf"+ File.separator + "deploy");
        File[] files = d.listFiles();
        if(files != null) {
            for (File file : files) {
                v.add(file.length() + " " + file.getName());
            }
        }
        Tracer.debug("getFilesFromDeployDir: files from deploy dir = " + v);
        return v;
    }


    /** Methods for Uploader.
     *  Uploader class responsible for uploading the jar's to the RemoteConnector.
     *  Calls Remote Connector remote Methods
     *
     */

    private class Uploader extends Thread {



        /**
         * jobsInQueue points at the same list object as in uploadList. jobCurrentlyInWork holds
         * the job from the moment it is taken until its iteration ends. Other threads read both
         * fields without the uploadList lock.
         */
        ListProperty jobsInQueue = null;
        MapProperty jobCurrentlyInWork = null;

    	IBISTracer Tracer = IBISTracer.getTracer(Uploader.class);
    	/**
    	 * Volatile so the loop sees stopUploader's write without taking the lock.
    	 */
    	volatile boolean end;


        public Uploader() {
            Tracer.debug("Uploader: defaultConstructor, do nothing");
            setName("UploaderThread-"+uploaderThreadNumber.incrementAndGet());
        }

		public synchronized void stopUploader() {
			Tracer.warn("stopUploader: stop thread, threadName = "+getName());
			end  = true;
			interrupt();
		}



		private boolean isRCUrlInJobsLists(String urlIdentifier) {
			boolean result = false;
			// While a job is in work, the answer depends only on that job's url. The queue is
			// searched only when no job is in work.
			if (jobCurrentlyInWork == null && jobsInQueue == null) {
				return false;
			}

			if (jobCurrentlyInWork != null) {
				Object value = jobCurrentlyInWork.get("url").getValue();
				return (value.equals(urlIdentifier))?true:false;
			}

			if (jobsInQueue != null) {
				for (int i = 0; i < jobsInQueue.size(); i++) {
					MapProperty map = (MapProperty) jobsInQueue.get(i);
					String mapValue = (String) map.get("url").getValue();
					if (mapValue.equals(urlIdentifier)) {
						return true;
					}
				}
			}

			return result;
		}

		public void deleteJobFromQueuedList(String urlIdentifier) {
			// Removes every queued job for the url under the uploadList lock; a job already taken
			// by run is not affected. Example: with urls [A, B, A], removing A at index 0 moves B
			// there. The index is decreased so B is checked, and the A then at index 1 is removed
			// next.
			synchronized (uploadList) {
				ListProperty list = (ListProperty) uploadList.get("RemoteConnectors");
				for (int i = 0; i < list.size(); i++) {
					MapProperty map = (MapProperty) list.get(i);
					Object value = map.get("url").getValue();
					if (value.equals(urlIdentifier)) {
						list.removeProperty(i);
						// stay on this index, the following entries have moved up
						i--;
					}
				}
			}
		}

		public boolean isRCUrlInCurrentWorkerList(String urlIdentifier) {
			// Only the running job is checked, not the queue.
			if (jobCurrentlyInWork != null) {
				Object value = jobCurrentlyInWork.get("url").getValue();
				return (value.equals(urlIdentifier))?true:false;
			}
			return false;
		}

        @Override
        public void run() {
            Tracer.debug("run: start Uploader, threadName = "+getName());
        	// Connections are loaded on this thread before the first job is taken.
        	initConnectionController();
        	while(!end) {
        		final boolean debug = Tracer.isDebugEnabled();
				Tracer.debug("run: ");
				MapProperty map;
        		synchronized (uploadList) {
    				ListProperty list = (ListProperty) uploadList.get("RemoteConnectors");
    				jobsInQueue = list;
    				if (debug) {
						Tracer.debug("run: before while, uploadList.saveToString() = " + uploadList.saveToString());
					}
    				// The loop repeats the wait after spurious wakeups. An interrupt without end
    				// set is logged and waiting goes on.
    				while (list.isEmpty()) {
    					try {
    						Tracer.debug("run: start wait");
    						uploadList.wait();
    						if (Tracer.isDebugEnabled()) {
    							Tracer.debug("run: notified, uploadList.saveToString() = " + uploadList.saveToString());
    						}
    					} catch (InterruptedException ex) {
    						if (end) {
    							Tracer.debug("run: Uploader interrupted, finish thread, name = " + getName());
    							return;
    						} else {
    							Tracer.error("run: Uploader interrupted: ", ex);
    						}
    					}
    				}
    				list = (ListProperty) uploadList.get("RemoteConnectors");
    				// Jobs are taken first in, first out. The job is removed before the upload, so
    				// a failed job is not retried.
    				map = (MapProperty) list.get(0);
    				list.removeProperty(0);
    				jobsInQueue = list;
    				jobCurrentlyInWork = map;
    				if (debug) {
    					Tracer.debug("run: after remove, uploadList.saveToString() = " + uploadList.saveToString());
    				}
        		}
				try {
					// The upload runs outside the lock, so other threads can queue or cancel jobs
					// meanwhile.
					uploadJar(map);
				} catch (Throwable ex) {
					Tracer.error("run: exception during uploading JAR to Remote Connector",ex);
					// Failures are logged under the job's user, or "admin" when it has none, and
					// mailed to the admin address with the url and file name when present.
					String user = "admin";
					if(map.containsProperty("user")) {
					    user = map.get("user").getStringValue();
		            }
					IBISController.getInstance().getLoggerInstance().logSystemError(user, "RC JAR update", "System", ex);

					Vector<String> receiver = new Vector<String>();
					receiver.add(IBISUserEngine.getInstance().getAdminUserEmailAddress());
					String errorTimeDate = TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis()));
				    String subject = "velnonex-IS <"+ServerConfiguration.getServerName()+">: Error during updating Remote Connector ["+errorTimeDate+"]";
					String body = "Server:     "+ServerConfiguration.getServerName()+"\n"+
									"Server-ID:  "+ServerConfiguration.getServerID()+"\n"+
									"Date:       "+errorTimeDate+"\n"+
									"Error:      Error during updating Remote Connector"+"\n"+
									"Details:    "+new VelnonexException("IError", ex).getFormattedMessageForLog();
					if(map.containsProperty("url")) {
		                body += "\nRC URL:     " + map.get("url").getStringValue();
		            }
		            if(map.containsProperty("fileName")) {
		                body += "\nFile name:  " + map.get("fileName").getStringValue();
		            }
		            IBISMsgInterfaceHandler.sendMessage("root","root", "email", receiver, subject, body, ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault) );
				}
        		synchronized (uploadList) {
        			if (Tracer.isDebugEnabled()) {
        				Tracer.debug("run: after remove uploadList.saveToString() = " + uploadList.saveToString());
        			}
        			// Saving here persists the removal of the finished job.
        			uploadList.save();
        		}
        		jobCurrentlyInWork = null;
        	}
			Tracer.debug("run: endend");
        }



		private void uploadJar(MapProperty map) throws VelnonexException {
        	Tracer.debug("uploadJar: map = " + map);
        	// An url no longer registered drops the job without an upload. The status shows
        	// Updating or the upload-library text during the upload and is set to OK in the
        	// finally block whatever the outcome. An empty returned version keeps the stored one.
        	String url = map.get("url").getStringValue();
        	Tracer.debug("uploadJar: url = " + url);
        	ConnectionData data = connectionDataFacade.getConnectionData(url);
        	if(data != null) {
        		IBISPluginPropertyHandler propertyHandler = parseElement(data.getElement());
        		try {
        			String version = "";
        			if(url.contains("IBISSoapServlet")) {
        				IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(url, "Updating");
        				// Remote server jobs read Login and Password, which synchronizeSystemJars
        				// stores only when both were given.
        				version = uploadToServer(url, propertyHandler, map.get("Login").getStringValue(), map.get("Password").getStringValue());

        			} else {
        				IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(url,  IBISUtilsHandler.getLangString("RemoteConnectorStatusUploadLibrary") );
        				version = uploadToRemoteConnector(propertyHandler, map);
        			}
        			if (StringUtil.isSet(version)) {
        				data.setVersion(version);
        			}
        			connectionDataFacade.setConnectionData(url, data);
        			IBISController.getInstance().getLoggerInstance().logsDAO.updateConnectionVersion(url, version);
        		} catch (InterruptedException ex) {
		            Tracer.error("uploadJar:", ex);
		        } finally {
		            IBISController.getInstance().getLoggerInstance().logsDAO.updateConnection(url, "OK");
		        }
		    }
        }

        private String uploadToServer(String url, IBISPluginPropertyHandler propertyHandler, String loginName, String password) throws VelnonexException {
            // Logs in, fetches the remote deploy directory list, and uploads each local deploy
            // file that exists and whose length differs. It then polls the watchdog call up to 15
            // times, 30 seconds apart, which is at most 7.5 minutes, until it returns a non-empty
            // version. Poll errors are only logged.
            Tracer.debug("uploadToServer: url = " + url + ", login = " + loginName +", propertyHandler = " + propertyHandler);
            String version = "";
            IBISSoapClient client = new IBISSoapClient(url, propertyHandler);
            client.loginUser(loginName, password);
            Vector v = client.getObjectList(loginName, "", "jarsFromDeployDirectory");

            Tracer.debug("uploadToServer: jarsFromDeployDirectory = " + v + ", url = " + url);

            // determine deploy files
            Vector<File> files = new Vector<File>();
            for(int i = 0; i < v.size(); i++) {
                String s1 = (String) v.elementAt(i);
                // Example: "20480 ibis.jar" gives size 20480 and name "ibis.jar". Files the remote
                // does not list are never uploaded.
                int index = s1.indexOf(" ");
                long size = Long.parseLong(s1.substring(0, index));
                String name = s1.substring(index+1);
                File f = new File(getDeployDir(), name);
                if(f.exists() && f.length() != size) {
                    files.add(f);
                }
            }
            try {
                Tracer.debug("uploadToServer: files to upload: "+files);
                for(File file : files) {
                    client.uploadFile(loginName, file.getName(), "saveIbisJarIbisToolsJar", new FileInputStream(file));
                }

                for(int i = 0; i < 15 && version.isEmpty(); i++) {
                    try {
                        Tracer.debug("uploadToServer: wait 30sec...");
                        Thread.sleep(30000);
                        // Logs in again before each poll and resets the 60 second timeout for the
                        // watchdog call.
                        client.loginUser(loginName, password);
                        client.setTimeout(60000);
                        String s1  = propertyHandler.saveToString();
                        Tracer.debug("uploadToServer: call client.getObject = "+s1);
                        version = client.getObject("watchdog", "", s1);
                    } catch(VelnonexException ex) {
                        Tracer.error("uploadToServer:", ex);
                    }
                }
            } catch (Exception ex) {
                Tracer.error("uploadToServer:", ex);
                throw new VelnonexException("IError", ex);
            }
            Tracer.debug("uploadToServer: return version = " + version);
            return version;
        }


        private String uploadToRemoteConnector(IBISPluginPropertyHandler propertyHandler, MapProperty map) throws InterruptedException, VelnonexException {
            // Builds a key-to-file map and uploads it in one call, then waits 5 seconds and polls
            // the build branch up to 5 times, 5 seconds apart. The first poll comes after 10
            // seconds and the last after 30. An empty result means the connector did not answer in
            // time.
            Tracer.debug("uploadToRemoteConnector:");
            Map<String, File> files = new HashMap<String, File>();
            // The presence of the updateSystemJars entry, which synchronizeSystemJars sets,
            // chooses the full system library set over the single job file.
            if (map.get(UPDATE_SYSTEM_JARS) == null) {
            	uploadJar(map, files);
            } else {
            	uploadSystemLibraries(map, files);
            }
            IBISRemoteConnector remoteConnector = new IBISRemoteConnector();
            remoteConnector.uploadJars(propertyHandler, files);
            String version = "";
            // wait 5 sec.
            Thread.sleep(5000);
            for(int i = 0; i < 5 && version.isEmpty(); i++) {
                Tracer.debug("uploadJar: wait 5 sec ...");
                Thread.sleep(5000);
                version  = remoteConnector.getBuildBranch(propertyHandler);
                Tracer.debug("uploadJar: version = " + version + ", iteration = " + i);
            }
            return version;
        }


        private void uploadSystemLibraries(MapProperty map, Map<String, File> files) {
            // Keys are new and new1 for the two flagged jars, new2 for the remote connector jar,
            // which is added without an existence check, then ext0, ext1… for plugins and shared0,
            // shared1… for shared libraries.
            IBISProperty fileName = map.get("fileName");
            if(fileName != null) {
                File ibis = new File(fileName.getStringValue());
                if(ibis.exists()) {
                    files.put("new", ibis);
                }
            }
            IBISProperty fileName2 = map.get("fileName2");

            if(fileName2 != null) {
                File ibisTools = new File(fileName2.getStringValue());
                if(ibisTools.exists()) {
                    files.put("new1", ibisTools);
                } else {
                    Tracer.error("uploadJars: file doesn't exist: " + ibisTools.getAbsolutePath());
                }
            }
            File rcJar = new File(IBISController.getIBISConfDirectory()+File.separator+"remote_connector" + File.separator + "ibis-remoteconnector.jar");
            files.put("new2", rcJar);
            File[] fileNames = new File(getDeployDir() + File.separator + "plugins" ).listFiles();
            // The assertion is checked only when assertions are enabled.
            assert fileNames != null;
            for (int i = 0; i < fileNames.length; i++) {
                files.put("ext" + i, fileNames[i]);
            }
            File[] sharedLibraryNames = new File(getDeployDir() + File.separator + "shared" ).listFiles();
            for (int i = 0; i < sharedLibraryNames.length; i++) {
                files.put("shared" + i, sharedLibraryNames[i]);
            }
        }

        private void uploadJar(MapProperty map, Map<String, File> files) {
            // A missing file only logs an error; the empty map is still uploaded.
            File filename = new File( map.get("fileName").getStringValue());
            if(filename.exists()) {
                files.put("ext", filename);
            } else {
                Tracer.error("uploadJars: file doesn't exist: " + filename.getAbsolutePath());
            }
	    }
    }


    /**
     * Called if the remote Server want to get a new watchdog.properties file.
     * Sets property hadler properties, saves them to watchdog.properties, and
     * starts a new watchdog, which is a thread receiving connection informations
     * from the master server(velnonex SERVER).
     * @param xmlAsString XMLRepresentation of Properties for watchdog
     * properties file
     */
    public String configureWatchDog(String xmlAsString) {
        Tracer.debug("configureWatchDog: propertyHandler to start WatchDog  = " + xmlAsString);

        // Renames the incoming keys for the watchdog: WatchDogPort becomes Port, ServerUrl becomes
        // HostIS and RemoteConnectorUrl becomes RemoteUrl. It merges them into the stored watchdog
        // properties and restarts the watchdog. The reply carries this server's id, version and
        // licence data after the NOT_REMOTE_SERVER prefix.
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(xmlAsString));
        // WatchDogPort is port, that is used as internal communication to the velnonex-IS
        propertyHandler.setProperty("Port", propertyHandler.removeProperty("WatchDogPort"));
        propertyHandler.setProperty("HostIS", propertyHandler.removeProperty("ServerUrl"));
        propertyHandler.setProperty("RemoteUrl", propertyHandler.removeProperty("RemoteConnectorUrl"));

        saveWatchDogProperties(propertyHandler);

        WatchDogController watchDogController = ServerComponentRegistry.getInstance().getWatchDogController();
        watchDogController.stopWatchDog();

        // short wait between stopping and starting the watchdog
        synchronized (propertyHandler) {
            try {
                // Nothing else can notify this local handler, so the wait runs up to one second
                // before the watchdog restarts.
                propertyHandler.wait(1000);
            } catch (InterruptedException e) {
                Tracer.debug("configureWatchDog: interrupt");
            }
        }

        watchDogController.startWatchDog(propertyHandler.toProperties(), null, false);
        Tracer.debug("configureWatchDog: watchdog started");

        IBISPropertyHandler ph = new IBISPropertyHandler();

        String currentServerId = ServerConfiguration.getServerID();
        // ServerId is sent empty for the default server ID, so the caller shows plain "velnonex IS".
        ph.setProperty("ServerId", !ServerConfiguration.ServerIDDefault.getStringValue().equals(currentServerId) ? currentServerId : "");

        // A blank build branch is reported as "Head".
        String version = IBISController.myServerBuildBranch;
        ph.setProperty("Version", version.trim().isEmpty() ? "Head" : version);

        // -1 means no timestamp, so LicenceLastUpdate is left out and addRemoteServer falls back
        // to 0.
        if(ServerComponentRegistry.getInstance().getDataFacade()
        		.getConfigurationDataFacade().getLicenseUpdateTimestamp()!=-1) {
            ph.setProperty("LicenceLastUpdate",
            		String.valueOf(ServerComponentRegistry.getInstance().getDataFacade()
                    .getConfigurationDataFacade().getLicenseUpdateTimestamp()));
        }
        try {
            // Licence reader errors are logged and the duration is left out.
            if(IBISController.getLicenseReader() != null) {
                long expTime = IBISController.getLicenseReader().getLicenseEndTime();
                ph.setProperty("LicenceDuration", Long.toString(expTime));
            }
        } catch(Exception ex) {
            Tracer.error("configureWatchDog: ignore", ex);
        }
        String s = ph.saveToString();
        Tracer.debug("configureWatchDog: ph = "+s);
        final String returnString = NOT_REMOTE_SERVER + s;
        Tracer.debug("configureWatchDog: return returnString = " + s);
        return returnString;
    }

    private void saveWatchDogProperties(IBISPropertyHandler propertyHandler) {
        Tracer.debug("saveWatchDogProperties: properties to set = " + propertyHandler);
        // Incoming values overwrite same-named keys while other stored watchdog properties are
        // kept. A failed save is only logged.
        Properties watchDogProps = ServerConfiguration.getWatchDogProperties();
        Tracer.debug("saveWatchDogProperties: after get, before set watchDogProps = " + watchDogProps);
        Iterator<String> it = propertyHandler.getPropertyNames().iterator();
        while(it.hasNext()) {
            String pName = it.next();
            watchDogProps.setProperty(pName, propertyHandler.getProperty(pName));
        }
        Tracer.debug("saveWatchDogProperties: after set new watchDogProps = " + watchDogProps);
        try {
            ServerConfiguration.setWatchDogProperties(watchDogProps);
            Tracer.debug("saveWatchDogProperties: set watchDogProps OK");
        } catch (Exception ex) {
            Tracer.error(ex);
        }
    }

    /**
     * Get the Remote Version.
     * @param data connection data of the remote system
     */
    private String getRemoteVersion(ConnectionData data) {
    	String version="";
        // The type test matches both "Remote Connector" and "Remote Server". "velnonex IS" types
        // return the stored version without a remote call.
        if(data.getType() != null && data.getType().contains("Remote")) {
            // The connection is fetched again from the facade by url, and its element supplies the
            // call settings. A failed call returns "".
            IBISRemoteConnector rc = new IBISRemoteConnector();
            ConnectionData data1 = connectionDataFacade.getConnectionData(data.getRemoteUrl());
            IBISPluginPropertyHandler pH = parseElement(data1.getElement());
            try {
                version = rc.getBuildBranch(pH);
            } catch (VelnonexException ex) {
                Tracer.error("GetRemoteControlVersion: ", ex);
            }
        } else {
        	version = data.getVersion();
        }
        return version;
    }

    public void cancelUploaderJob(String dataXMLString) {
        // Does nothing unless the uploader thread is alive. Each property name is an url whose
        // queued jobs are removed.
        if (uploader != null && uploader.isAlive()) {
            ModulePropertyHandler properties = new ModulePropertyHandler(new StringReader(dataXMLString));
            List<IBISProperty> list = properties.getPropertyList();
            for (IBISProperty property : list) {
                uploader.deleteJobFromQueuedList(property.getName());
            }
        }
    }

    public void cancelUploaderOnCluster(String dataXMLString) {
    	// Delegates to the cluster job facade with the same property XML.
    	IBISCore.getAACJobDataFacade().cancelUploadJarToRC(dataXMLString);
    }

    public boolean isUploaderRunningForRCOnCluster(String dataXMLString) {
    	return IBISCore.getAACJobDataFacade().isUploadJarRunning(dataXMLString);
    }

    public boolean hasUploaderJobUrl(String dataXMLString) {
        // Returns true as soon as one listed url is found in the uploader's jobs, and false when
        // no uploader exists.
        boolean isUploaderRunning = false;
        if (uploader == null) {
            return isUploaderRunning;
        }
        ModulePropertyHandler properties = new ModulePropertyHandler(new StringReader(dataXMLString));
        List<IBISProperty> list = properties.getPropertyList();
        for (IBISProperty property : list) {
            isUploaderRunning = uploader.isRCUrlInJobsLists(property.getName());
            if (isUploaderRunning) {
                break;
            }
        }
        return isUploaderRunning;
    }



	public static void checkConnectionManagerConnections() {
		// Runs only once the logging component exists, since every step writes through its logs
		// DAO.
		if (ServerComponentRegistry.getInstance().getLogging()!=null) {
			displayLogsDBConnection();
			displayRepositoryDBConnection();
			displayCacheDBConnection();
			workflowErrorEmailConnections();
			monitoringEmailConnections();
			displayPortalConnections();
			displayProcessUserConnection();
		}
	}

	private static void displayLogsDBConnection() {
		String logsDBSystemID;
		String logsDBVersion;
		String systemTypeLogsDB;
		// The system id is the JDBC url, the version is the driver version and the type is "Log DB
		// (<product name>)". The connection is closed by the try block, and failures are only
		// debug-logged.
		try (Connection logsDBCon = ((IBISGenericLogsDAO)ServerComponentRegistry.getInstance().getLogging().logsDAO).getConnectionFromDataSource()) {
			DatabaseMetaData metaData = logsDBCon.getMetaData();
			logsDBVersion = metaData.getDriverVersion();
			logsDBSystemID = metaData.getURL();
			String logsDBName = metaData.getDatabaseProductName();
			systemTypeLogsDB = "Log DB (" + logsDBName +")";

			saveInternalDBConnection(logsDBSystemID, logsDBVersion, systemTypeLogsDB);
		} catch (VelnonexException | SQLException e) {
			Tracer.debug("Unable to display LogDB connection",e);
		}
	}

	private static void displayCacheDBConnection() {
		String cacheDBSystemID;
		String cacheDBVersion;
		String systemTypeCacheDB;

		// Same steps as for the log DB, reading the runtime data source and recording type "Cache
		// DB (<product name>)".
		try (Connection cacheDBConnection = ServerComponentRegistry.getInstance().getRuntime().getDataSource().getConnection()) {
			DatabaseMetaData metaData = cacheDBConnection.getMetaData();
			cacheDBVersion = metaData.getDriverVersion();
			cacheDBSystemID = metaData.getURL();
			String cacheDBName = metaData.getDatabaseProductName();
			systemTypeCacheDB = "Cache DB (" + cacheDBName +")";

			saveInternalDBConnection(cacheDBSystemID, cacheDBVersion, systemTypeCacheDB);
		} catch (SQLException e) {
			Tracer.debug("Unable to display CacheDB connection",e);
		}
	}


	private static void displayRepositoryDBConnection() {
		String repoDBSystemID;
		String repoDBVersion;
		String systemTypeRepoDB;

		// Reads the runtime data source again and records it with type "Repository DB (<product
		// name>)".
		try (Connection repoDBConnection = ServerComponentRegistry.getInstance().getRuntime().getDataSource().getConnection()) {
			DatabaseMetaData metaData = repoDBConnection.getMetaData();
			repoDBVersion = metaData.getDriverVersion();
			repoDBSystemID = metaData.getURL();
			String repoDBName = metaData.getDatabaseProductName();
			systemTypeRepoDB = "Repository DB (" + repoDBName +")";

			saveInternalDBConnection(repoDBSystemID, repoDBVersion, systemTypeRepoDB);
		} catch (SQLException e) {
			Tracer.debug("Unable to display RepositoryDB connection",e);
		}
	}

	private static void saveInternalDBConnection(String systemId, String version, String systemType) {
		// Updates the row for this system type when one exists, otherwise inserts a new one.
		if(IBISController.getInstance().getLoggerInstance().logsDAO.getCountOfVelnonexConnections(systemType)) {
			IBISController.getInstance().getLoggerInstance().logsDAO.updateVelnonexConnection(systemId, version, System.currentTimeMillis(), systemType);
		}
		else {
			IBISController.getInstance().getLoggerInstance().logsDAO.insertConnections(systemId, version, System.currentTimeMillis(), systemType);
		}
	}


	public static void displayProcessUserConnection() {
		String processUserSystemID="";
		String processUserVersion="";
		String processUserSystemType;

		MapProperty processUserServerDetailsMap = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
		String processUserSystemTypeKey = (processUserServerDetailsMap.get(ServerConfiguration.ProcessUserServerType)).getStringValue();

		SelectProperty processUserSystemTypeProperty = (SelectProperty) processUserServerDetailsMap.get(ServerConfiguration.ProcessUserServerType);
		// The type label comes from the localized select item text. The switch compares that text,
		// so a label matching none of the cases keeps system id "". The version is always "".
		String systemTypeName = IBISUtilsHandler.getLangString(processUserSystemTypeProperty.getModel().getItemsMap().get(processUserSystemTypeKey));
		processUserSystemType=("Process User Server (")+systemTypeName+(")");
		switch (processUserSystemType) {
		case ("Process User Server (Business Process Center)"):
			processUserSystemType  =  ("Process User Server (BPC)");
			processUserSystemID = (processUserServerDetailsMap.get(ServerConfiguration.BPCProcessUserServerUrl)).getStringValue();
			break;

		case ("Process User Server (LDAP-Server)"):
			processUserSystemID = (processUserServerDetailsMap.get(ServerConfiguration.LDAPProcessUserServerUrl)).getStringValue();

			break;

		case ("Process User Server (Keycloak)"):
			processUserSystemID = (processUserServerDetailsMap.get(ServerConfiguration.KeycloakProcessUserServerUrl)).getStringValue();

			break;
		}

		// The process connection row is updated if present, otherwise inserted.
		if(IBISController.getInstance().getLoggerInstance().logsDAO.getCountOfVelnonexPortalOrProcessConnection("Process")) {
			IBISController.getInstance().getLoggerInstance().logsDAO.updateVelnonexPortalOrProcessConnection(processUserSystemID, processUserVersion, System.currentTimeMillis(), processUserSystemType, "Process");
		}
		else {
			IBISController.getInstance().getLoggerInstance().logsDAO.insertConnections(processUserSystemID, processUserVersion, System.currentTimeMillis(), processUserSystemType);
		}
	}

	public static void displayPortalConnections() {
		String portalSystemTypeName;
		String portalSystemId="";
		String portalVersion="";

		MapProperty portalServerDetailsMap = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault);
		String portalSystemTypeKey = (portalServerDetailsMap.get(ServerConfiguration.PortalServerType)).getStringValue();



		SelectProperty portalSystemTypeProperty = (SelectProperty) portalServerDetailsMap.get(ServerConfiguration.PortalServerType);
		portalSystemTypeName = IBISUtilsHandler.getLangString(portalSystemTypeProperty.getModel().getItemsMap().get(portalSystemTypeKey));

		// Unlike the process user case, the raw select key is compared here. Only that portal type
		// is recorded, with its url and the label "Portal (BPC)"; any other type deletes the
		// portal row.
		if (portalSystemTypeKey.equals("Business Process Center")){
			portalSystemId = (portalServerDetailsMap.get(ServerConfiguration.BPCPortalServerUrl)).getStringValue();
				portalSystemTypeName = ("Portal (BPC)");
			}

		if ((portalSystemTypeKey).equals("Business Process Center")){
		if(IBISController.getInstance().getLoggerInstance().logsDAO.getCountOfVelnonexPortalOrProcessConnection("Portal")) {
			IBISController.getInstance().getLoggerInstance().logsDAO.updateVelnonexPortalOrProcessConnection(portalSystemId, portalVersion, System.currentTimeMillis(), portalSystemTypeName, "Portal");
		}
		else {
			IBISController.getInstance().getLoggerInstance().logsDAO.insertConnections(portalSystemId, portalVersion, System.currentTimeMillis(), portalSystemTypeName);
		}
		}else {
			IBISController.getInstance().getLoggerInstance().logsDAO.deletePortalConnectionFromConManager();

		}

	}

	//Display non-monitoring mail configuration
	public static void workflowErrorEmailConnections() {
		// The system id is host and port joined by a colon, such as "smtp:25"; the row is kept
		// only while mail messaging is active.
		MapProperty workflowErrorEmailDetailsMap = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault);

		String workflowErrorEmailVersion ="";
		String workflowErrorMailSystemID = (workflowErrorEmailDetailsMap.get(ServerConfiguration.SMTPHost)).getStringValue()+":"+(workflowErrorEmailDetailsMap.get(ServerConfiguration.SMTPPort)).getStringValue();
		String workflowErrorMailSystemType = "Mail Server (TWF Error)";
		boolean isActive = ServerConfiguration.getMailMessagingIsActive();
		saveEmailConnection(isActive, workflowErrorMailSystemID, workflowErrorEmailVersion, workflowErrorMailSystemType);
	}


	//Display monitoring mail configuration
	public static void monitoringEmailConnections() {

		// Same as the workflow mail entry, using the monitoring SMTP settings and the monitoring
		// active flag.
		MapProperty monitoringMailServerDetailsMap = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault);

		String monitoringEmailVersion ="";
		String monitoringMailSystemID = (monitoringMailServerDetailsMap.get(ServerConfiguration.MonitoringSMTPHost)).getStringValue()+":"+(monitoringMailServerDetailsMap.get(ServerConfiguration.MonitoringSMTPPort)).getStringValue();
		String monitoringEmailSystemType = "Mail Server (Monitoring)";
		boolean isActive = ServerConfiguration.getMonitoringMailMessagingIsActive();
		saveEmailConnection(isActive, monitoringMailSystemID, monitoringEmailVersion, monitoringEmailSystemType);
	}

	private static void saveEmailConnection(boolean active, String systemId, String version, String systemType) {
		// An active server is updated or inserted by system type; an inactive one has its row
		// deleted.
		if (active) {
		if(IBISController.getInstance().getLoggerInstance().logsDAO.getCountOfVelnonexConnections(systemType)) {
			IBISController.getInstance().getLoggerInstance().logsDAO.updateVelnonexConnection(systemId, version, System.currentTimeMillis(), systemType);
		}
		else {
			IBISController.getInstance().getLoggerInstance().logsDAO.insertConnections(systemId, version, System.currentTimeMillis(), systemType);
		}
		}
		else {
			IBISController.getInstance().getLoggerInstance().logsDAO.deleteConnectionFromConManager(systemType);
		}
	}
}
