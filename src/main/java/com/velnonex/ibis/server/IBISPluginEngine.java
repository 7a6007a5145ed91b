package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.certificatereader.IBISCertificateReader;
import com.velnonex.ibis.plugins.datastreamanalyzer.DataStreamAnalyzer;
import com.velnonex.ibis.plugins.edisign.EDISignatureGenerator;
import com.velnonex.ibis.plugins.json.JSONAdapter;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConnector;
import com.velnonex.ibis.plugins.udp.UDPConnector;
import com.velnonex.ibis.plugins.zugferd.ZUGFeRDPlugin;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class to handle the velnonex Server plugins, identified by unique
 * plugin name.
 * 
 * The PluginEngine pulls it's plugin data from a configuration/data facade.
 */
public class IBISPluginEngine {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPluginEngine.class);

    private final ConfigurationDataFacade dataFacade;

    /**
     * Key is the plugin name.
     * Value is set at startup or when plugin is registered.
     * Value is false whenever no valid license has been found for this plugin.
     */
    private final Map<String, Boolean> pluginsLicenseFoundMap = new HashMap<>();

    /**
     * Used for last-update timestamps written by updatePluginLastUpdateUser. DateTimeFormatter is
     * immutable, so one shared instance is enough.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private static final Set<String> VELNONEX_FIX_PLUGIN_NAMES;
    private static final Map<String, String> VELNONEX_PLUGIN_CLASSES;
    private static final Set<String> FREE_LICENSE_PLUGINS;
    private static final Set<PluginData> CUSTOM_LICENSE_PLUGINS;

    static {
        // velnonex fix plugins start
        Set<String> pluginNames = new HashSet<>();
        pluginNames.add("Designer");
        pluginNames.add("Module Editor");
        pluginNames.add("Report Generator");
        pluginNames.add("Tasklist");
        pluginNames.add("Monitoring");
        pluginNames.add("Resources");
        pluginNames.add("Configuration");
        pluginNames.add("Organigram Designer");
        pluginNames.add("System Diagram Designer");
        pluginNames.add("Resource Diagram Designer");
        pluginNames.add("BPD");
        pluginNames.add("Technical Workflows");
        pluginNames.add("Process Maps");
        pluginNames.add("User Manager");
        pluginNames.add("Repository");
        pluginNames.add("BPM Rules");
        pluginNames.add("Unit Tests");
        // velnonex fix plugins end
        VELNONEX_FIX_PLUGIN_NAMES = Collections.unmodifiableSet(pluginNames);

        // velnonex plugin name to plugin class start
        Map<String, String> pluginClassToPluginNameMap = new HashMap<>();
        // The key is the server class name and the value is the only plugin name allowed with that
        // class.
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.mail.MailConnector", "Mail Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.reflection.ReflectionConnector", "Java Reflection Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.sap.SapConnector", "SAP Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.ldap.IBISLDAPConnector", "LDAP Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.webservice.IBISWebServiceConnector", "Web Services Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.jca.JCAConnector", "JCA Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.x400se.X400SEConnector", "X.400 SE Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.db.DBConnector", "Database Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.jms.JMSConnector", "JMS Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.execution.ExecutionConnector", "Execution Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.taskgenerator.TaskGenerator", "Task Generator");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.rosettanet.RosettaNetConnector", "RosettaNet HTTPS Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.rest.RESTConnector", "REST Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.as4.AS4Connector", "AS4 Connector");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.jsconnector.JSConnectorServerPlugin", "JS Connector");
        pluginClassToPluginNameMap.put(IBISCertificateReader.class.getName(), "Certificate Reader");
        pluginClassToPluginNameMap.put(ZUGFeRDPlugin.class.getName(), "ZUGFeRD");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.smime.IBISSMIME", "SMIME");
        pluginClassToPluginNameMap.put(DataStreamAnalyzer.class.getName(), "Data Stream Analyzer");
        pluginClassToPluginNameMap.put(EDISignatureGenerator.class.getName(), "EDI Signature Utility");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapter", "EDI-XML Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.edi.IBISXMLEDIAdapter", "XML-EDI Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.xls.XMLXLSAdapter", "XML-XLS Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.xls.XLSXMLAdapter", "XLS-XML Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.flat.IBISXMLFlatAdapter", "XML-Flat Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.flat.IBISFlatXMLAdapter", "Flat-XML Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.mime.IBISMIMEXMLAdapter", "MIME-XML Adapter");
        pluginClassToPluginNameMap.put("com.velnonex.ibis.plugins.mime.IBISXMLMIMEAdapter", "XML-MIME Adapter");
        pluginClassToPluginNameMap.put(JSONAdapter.class.getName(), "JSON Adapter");
        pluginClassToPluginNameMap.put(RabbitMQConnector.class.getName(), "RabbitMQ Connector");
        pluginClassToPluginNameMap.put(UDPConnector.class.getName(), "UDP Connector");

        // velnonex plugin name to plugin class end
        VELNONEX_PLUGIN_CLASSES = Collections.unmodifiableMap(pluginClassToPluginNameMap);

        // plugins which do not need a license start
        Set<String> freeLicensePluginsSet = new HashSet<>();
        // Names must match exactly, with case. "Execution Connector", "Data Stream Analyzer",
        // "JSON Adapter", "UDP Connector" and "EDI Signature Utility" are also in the class map,
        // so they still have to carry their mapped names.
        freeLicensePluginsSet.add("XSLT Converter");
        freeLicensePluginsSet.add("FO Converter");
        freeLicensePluginsSet.add("Lookup Table");
        freeLicensePluginsSet.add("Complex Lookup Table");
        freeLicensePluginsSet.add("CSV-XML Adapter");
        freeLicensePluginsSet.add("XML-CSV Adapter");
        freeLicensePluginsSet.add("Backup Connector");
        freeLicensePluginsSet.add("File Connector");
        freeLicensePluginsSet.add("velnonex IS Connector");
        freeLicensePluginsSet.add("FTP Connector");
        freeLicensePluginsSet.add("HTTP Connector");
        freeLicensePluginsSet.add("Execution Connector");
        freeLicensePluginsSet.add("VR Execution Connector");
        freeLicensePluginsSet.add("Splitter");
        freeLicensePluginsSet.add("Joiner");
        freeLicensePluginsSet.add("Multiplexer");
        freeLicensePluginsSet.add("Demultiplexer");
        freeLicensePluginsSet.add("Workflow Connector");
        freeLicensePluginsSet.add("Report Data Collector");
        freeLicensePluginsSet.add("Throw");
        freeLicensePluginsSet.add("Rethrow");
        freeLicensePluginsSet.add("Compensate");
        freeLicensePluginsSet.add("Compensate Scope");
        freeLicensePluginsSet.add("Empty");
        freeLicensePluginsSet.add("Wait");
        freeLicensePluginsSet.add("Terminate");
        freeLicensePluginsSet.add("Exit");
        freeLicensePluginsSet.add("Assign");
        freeLicensePluginsSet.add("Validate");
        freeLicensePluginsSet.add("Compressor");
        freeLicensePluginsSet.add("Encoder");
        freeLicensePluginsSet.add("XML Formatter");
        freeLicensePluginsSet.add("XML Validator");
        freeLicensePluginsSet.add("JSON Validator");
        freeLicensePluginsSet.add("XML Enveloper");
        freeLicensePluginsSet.add("XML Diff");
        freeLicensePluginsSet.add("Report Generator");
        freeLicensePluginsSet.add("Workflow Starter");
        freeLicensePluginsSet.add("velnonex IS Configuration");
        freeLicensePluginsSet.add("Data Stream Modifier");
        freeLicensePluginsSet.add("Cryptographer");
        freeLicensePluginsSet.add("Line Reader");
        freeLicensePluginsSet.add("Data Stream Analyzer");
        freeLicensePluginsSet.add("JSON Adapter");
        freeLicensePluginsSet.add("Message Logger Utility");
        freeLicensePluginsSet.add("UDP Connector");
        freeLicensePluginsSet.add("TCP/IP Connector");
        freeLicensePluginsSet.add("EDI Signature Utility");
        freeLicensePluginsSet.add("Workflow Variable Bundler");
        freeLicensePluginsSet.add("XML Signer");
        freeLicensePluginsSet.add("JSON Formatter");

        // plugins which do not need a license end
        FREE_LICENSE_PLUGINS = Collections.unmodifiableSet(freeLicensePluginsSet);

        // Contains for each custom license protected plugin PluginData object with all required information
        Set<PluginData> customLicensePluginsSet = new HashSet<>();
        // as sample, create in code a standard custom license plugin of type Microsoft 365 connector

        // create custom plugin data object
        String pluginName = "Microsoft 365 Connector";
        String pluginGroup = "System Connector";
        String serverJavaClass = "de.virtimo.velnonex.plugins.m365.Microsoft365Plugin";
        String serverComment = "Microsoft 365 Connector Server class";
        String clientJavaClass = "de.virtimo.velnonex.plugins.m365.Microsoft365Client";
        String clientComment = "Microsoft 365 Connector Client class";
        String imageName = "icons/60x40/colored/microsoft_365_connector.svg";
        String pluginComment = "Register Microsoft 365 Connector plugin";
        String lastUpdateUser = "root";
        // The timestamp is taken once, when the class is loaded, with the same day.month.year
        // 24-hour pattern as dateTimeFormatter.
        String lastUpdateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());

        // Every custom license plugin must be added to customLicensePluginsSet before the set is
        // frozen below, because the set cannot be changed afterwards.
        PluginData ms365 = new PluginData(pluginName, pluginGroup, serverJavaClass, serverComment, clientJavaClass,
                        clientComment, imageName, pluginComment, lastUpdateUser, lastUpdateTime);
        // add final plugin data object to license plugin set
        customLicensePluginsSet.add(ms365);

        // create here your custom license plugin datas and set them into list like shown above

        CUSTOM_LICENSE_PLUGINS = Collections.unmodifiableSet(customLicensePluginsSet);
    }


    /**
     * Returns a list of PluginData objects which are referenced in this code.
     * 
     * @return a list of PluginData objects.
     */
    public static Set<PluginData> getCustomLicensePlugins() {
        return CUSTOM_LICENSE_PLUGINS;
    }


    /**
     * Checks if the given plugin is in the list of custom license protected plugins and if the license is valid.
     * 
     * @param pluginData
     *            PluginData object to be checked
     * @return true if valid license
     */
    public static boolean isCustomLicensePlugin(PluginData pluginData) {
        // for each plugin in list
        for (PluginData plugin : CUSTOM_LICENSE_PLUGINS) {
            if (pluginData != null && plugin.getPluginName().equals(pluginData.getPluginName())) {
                // check if license is valid
                return isLicenseOK(pluginData);
            }
        }
        return false;
    }


    /**
     * Construction already changes the data facade, because it removes plugins whose name does not
     * match their server class.
     */
    public IBISPluginEngine(ConfigurationDataFacade dataFacade) {
        this.dataFacade = dataFacade;
        removeInvalidPluginsFromMap();
    }

    /**
     * Rebuilds the license cache from scratch. Plugins whose name does not match their server
     * class are removed from the data facade, and every remaining plugin gets a cache entry.
     * Plugins without a license stay registered and are only hidden.
     */
    private void removeInvalidPluginsFromMap() {
        Tracer.debug("removeInvalidPlugins");
        pluginsLicenseFoundMap.clear();
        Set<String> pluginsWithInvalidClass = new HashSet<>();
        for (PluginData pluginData : dataFacade.getPluginDataList()) {
            if (!isValidPluginClassAndName(pluginData)) {
                Tracer.debug(
                                "Wrong plugin name " + pluginData.getPluginName() + " for server plugin class " + pluginData.getServerJavaClass());
                pluginsWithInvalidClass.add(pluginData.getPluginName());
            } else if (!checkLicense(pluginData)) {
                Tracer.debug("Missing license for plugin " + pluginData.getPluginName());
            }
        }
        // Removal is deferred until the loop ends, so the data facade is not modified while its
        // plugin list is being walked.
        for (String pluginName : pluginsWithInvalidClass) {
            dataFacade.removePlugin(pluginName);
        }
    }

    private boolean checkLicense(PluginData pluginData) {
        boolean licenseOK = isLicenseOK(pluginData);
        pluginsLicenseFoundMap.put(pluginData.getPluginName(), licenseOK);
        return licenseOK;
    }

    /**
     * Returns true for plugins which have a valid license.
     * 
     * @param pluginData
     * @return true for plugins which have a valid license
     */
    private boolean isPluginWithFoundLicense(PluginData pluginData) {
        // This is a lazy cache keyed by plugin name. A cached result is returned even if the
        // license situation has changed since, until the map is cleared or the entry is rewritten
        // by register, rename or delete.
        Boolean found = pluginsLicenseFoundMap.get(pluginData.getPluginName());
        if (found != null) {
            return found;
        }
        return checkLicense(pluginData);
    }

    /**
     * Removes all entries from the map of plugins with found license.
     */
    public void clearPluginsLicenseFoundMap() {
        // After clearing, each plugin is checked again the next time it is accessed.
        pluginsLicenseFoundMap.clear();
    }

    /**
     * Returns a list with the names of all registered plugins.
     * 
     * @return a list with all plugin names.
     */
    public Set<String> getPluginNames() {
        Set<String> pluginNames = new HashSet<>();
        // Only licensed plugins are listed. Looking them up fills the license cache for any plugin
        // not yet cached.
        for (PluginData pluginData : getPluginDataListIgnoreLicense()) {
            if (isPluginWithFoundLicense(pluginData)) {
                pluginNames.add(pluginData.getPluginName());
            }
        }
        return pluginNames;
    }

    private Collection<PluginData> getPluginDataListIgnoreLicense() {
        return this.dataFacade.getPluginDataList();
    }

    /**
     * Returns a list with all registrated plugins.
     * 
     * @return a list with all registrated plugins.
     */
    public Collection<PluginData> getPluginDataList() {
        // Filters a copy, so iterator.remove only drops entries from the returned list and never
        // from the data facade.
        List<PluginData> pluginDataList = new ArrayList<>(getPluginDataListIgnoreLicense());
        Iterator<PluginData> iterator = pluginDataList.iterator();
        while (iterator.hasNext()) {
            PluginData pluginData = iterator.next();
            if (!isPluginWithFoundLicense(pluginData)) {
                iterator.remove();
            }
        }
        return pluginDataList;
    }

    /**
     * Returns a list with all registrated plugins with invalid license.
     * 
     * @return a list with all registrated plugins with invalid license.
     */
    public Collection<PluginData> getHiddenPluginDataList() {
        // Holds exactly the facade entries that getPluginDataList leaves out.
        List<PluginData> noLicensePluginDataList = new ArrayList<>();
        for (PluginData pluginData : getPluginDataListIgnoreLicense()) {
            if (!isPluginWithFoundLicense(pluginData)) {
                noLicensePluginDataList.add(pluginData);
            }
        }
        return noLicensePluginDataList;
    }

    /**
     * Checks if the plugin with the given name exists.
     * 
     * @param pluginName
     *            the name of the plugin.
     * @return true if the plugin with the given name exists.
     */
    public boolean pluginExists(String pluginName) {
        return getPluginData(pluginName) != null;
    }

    /**
     * Return the plugin data for the given plugin name.
     * 
     * @param pluginName
     *            the name of the plugin.
     * @return the plugin data for the given plugin name, null if no plugin with given name has been found.
     */
    public PluginData getPluginData(String pluginName) {
        // Plugins without a license are reported as absent. Because of this, pluginExists,
        // getPluginGroup and getJavaServerClass all treat hidden plugins as missing.
        PluginData pluginData = this.dataFacade.getPluginData(pluginName);
        if (pluginData != null && !isPluginWithFoundLicense(pluginData)) {
            return null;
        }
        return pluginData;
    }


    /**
     * Return the plugin data for the given hidden plugin name.
     * 
     * @param pluginName
     *            the name of the plugin.
     * @return the plugin data for the given plugin name, null if no hidden plugin with given name has been found.
     */
    public PluginData getHiddenPluginData(String pluginName) {
        PluginData pluginData = this.dataFacade.getPluginData(pluginName);
        // This is the exact complement of getPluginData. It returns only plugins that exist and
        // fail the license check.
        if (pluginData != null && !isPluginWithFoundLicense(pluginData)) {
            return pluginData;
        }
        return null;
    }

    /**
     * Return the plugin group for the given plugin.
     * 
     * @param pluginName
     *            the name of the plugin.
     * @return the name of the plugin group, empty String if no plugin with given name was found.
     */
    public String getPluginGroup(String pluginName) {
        PluginData pData = this.getPluginData(pluginName);
        if (pData != null) {
            return pData.getPluginGroup();
        }
        return "";
    }


    /**
     * Return the plugin group for the given hidden plugin.
     * 
     * @param pluginName
     *            the name of the plugin.
     * @return the name of the plugin group, empty String if no plugin with given name was found.
     */
    public String getHiddenPluginGroup(String pluginName) {
        PluginData pData = this.getHiddenPluginData(pluginName);
        if (pData != null) {
            return pData.getPluginGroup();
        }
        return "";
    }


    /**
     * Return the plugin group for the given plugin.
     * 
     * @param pluginName
     *            the name of the plugin.
     * @param checkHiddenPlugins
     *            whether hidden plugins should be included.
     * @return the name of the plugin group, empty String if no plugin with given name was found.
     */
    public String getPluginGroup(String pluginName, boolean checkHiddenPlugins) {
        PluginData pData = this.getPluginData(pluginName);
        // Visible and hidden lookups exclude each other, so at most one of them returns a plugin.
        if (pData == null && checkHiddenPlugins) {
            pData = this.getHiddenPluginData(pluginName);
        }

        if (pData != null) {
            return pData.getPluginGroup();
        }
        return "";
    }

    /**
     * return the java class of the server plugin.
     * 
     * @param pluginName
     * @return the server java class, empty String if no plugin with given name was found.
     */
    public String getJavaServerClass(String pluginName) {
        PluginData pData = this.getPluginData(pluginName);
        if (pData != null) {
            return pData.getServerJavaClass();
        }
        return "";
    }


    /**
     * return the java class of the hidden server plugin.
     * 
     * @param pluginName
     * @return the server java class, empty String if no hidden plugin with given name was found.
     */
    public String getHiddenPluginJavaServerClass(String pluginName) {
        PluginData pData = this.getHiddenPluginData(pluginName);
        if (pData != null) {
            return pData.getServerJavaClass();
        }
        return "";
    }

    /**
     * Renames a plugin or a plugin group. It is seen as plugin group if the
     * objectType contains the string "group".
     * Otherwise it is seen as plugin
     * 
     * @param oldName
     *            name of the object
     * @param newName
     *            new name of the object
     * @param objectType
     *            type of the object
     * 
     * @throws VelnonexException
     *             if the plugin is not changeable.
     */
    public void renamePluginOrPluginGroup(String oldName, String newName, String objectType) throws VelnonexException {
        Tracer.log("renamePluginOrPluginGroup(oldName=" + oldName + ", newName=" + newName + ", objectType=" + objectType + ")");

        // The fixed-name check also applies to group renames, so a group whose name equals a fixed
        // plugin name cannot be renamed either.
        abortIfPluginIsUnchangeable(oldName);
        // The match is case-sensitive, so a type containing "Group" but not "group" is handled as
        // a plugin rename. objectType must not be null.
        if (objectType.contains("group")) {
            this.renamePluginGroup(oldName, newName);
        } else {
            // plugin
            renamePlugin(oldName, newName);
        }
    }

    private void renamePlugin(String oldName, String newName) {
        // Only licensed plugins are found, so renaming a hidden plugin does nothing and raises no
        // error.
        PluginData pluginData = this.getPluginData(oldName);
        if (pluginData != null) {
            // plugin found
            PluginData newPluginData = new PluginData(newName, pluginData.getPluginGroup(), pluginData);
            this.dataFacade.setPlugin(newPluginData);
            // The old cache entry is dropped and the new name is checked at once, because a
            // license result depends on the plugin name.
            pluginsLicenseFoundMap.remove(oldName);
            pluginsLicenseFoundMap.put(newName, isLicenseOK(newPluginData));
        }
    }

    private void renamePluginGroup(String oldName, String newName) {
        for (PluginData pluginDataInLoop : getPluginDataListIgnoreLicense()) {
            // Every plugin in the old group is moved, including hidden ones. The group name is
            // matched exactly, with case.
            if (pluginDataInLoop.getPluginGroup().equals(oldName)) {
                Tracer.debug("PluginGroup for plugin ---" + pluginDataInLoop.getPluginName() + "--- renamed");
                this.dataFacade
                                .setPlugin(new PluginData(pluginDataInLoop.getPluginName(), newName, pluginDataInLoop));
            }
        }
    }


    /**
     * Aborts if the plugin should not changeable.
     *
     * @param pluginName
     *            the name of the plugin to check
     * @throws VelnonexException
     *             if the plugin should not changed
     */
    private static void abortIfPluginIsUnchangeable(String pluginName) throws VelnonexException {
        if (VELNONEX_FIX_PLUGIN_NAMES.contains(pluginName)) {
            throw new VelnonexException("PluginUnchangable", pluginName);
        }
    }

    /**
     * The user's role, not the user, decides whether plugins may be managed.
     */
    private void abortIfUserIsNotPermittedToModifyPlugins(String userName) throws VelnonexException {
        IBISUserEntity user = IBISUserEngine.getInstance().getUser(userName);
        boolean hasRight = getProfileEngine().hasUseRightToManagePlugins(user.getRole());
        if (!hasRight) {
            throw new VelnonexException("InvalidPermissionsForPluginManagement");
        }
    }


    /**
     * Deletes the given plugin(s)
     *
     * @param suParentUserName
     *            parent of the su user who is ultimately responsible for this operation
     * @param uploadMessage
     *            Contains XML string with plugin data
     * @param userName
     *            user name of the requesting user
     *
     * @throws VelnonexException
     *             if the plugin can not delete
     */
    public void deletePlugins(String suParentUserName, String uploadMessage, String userName) throws VelnonexException {
        try {
            abortIfUserIsNotPermittedToModifyPlugins(userName);
            // This parse silently drops entries whose name does not match their class. The license
            // check below then applies to the entries that remain.
            Map<String, PluginData> pluginsToBeDeleted = getPluginsFromXmlMessage(uploadMessage);

            // Checks and deletion run per plugin. An exception on a later entry leaves earlier
            // entries already deleted, with their rights removed and audits written.
            for (PluginData pluginData : pluginsToBeDeleted.values()) {
                String pluginName = pluginData.getPluginName();
                // A hidden plugin counts as not found here, so plugins without a license cannot be
                // deleted through this method.
                abortIfPluginIsNotFound(pluginName);
                validatePluginClassNameAndLicense(pluginData);

                abortIfPluginIsUnchangeable(pluginName);
                // abort if plugin has is used in a module
                abortIfPluginIsUsedByModules(pluginName);

                AuditInfo auditInfo = deletePlugin(pluginName);
                publishEventAndWriteAudit(suParentUserName, userName, pluginName, auditInfo);
            }
        } catch (UnsupportedEncodingException e) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Exception in deletePlugins --> ", e);
            }
            throw new VelnonexException("", e);
        }
    }

    private void abortIfPluginIsNotFound(String pluginName) throws VelnonexException {
        if (!pluginExists(pluginName)) {
            throw new VelnonexException("PluginNotFoundError", pluginName);
        }
    }

    /**
     * Registers or updates the plugins of the given plugin list
     * 
     * @param suParentUserName
     *            parent of the su user who is ultimately responsible for this operation
     * @param uploadMessage
     *            the new plugin.xml information as xml string
     * @param userName
     *            the name of the performing user
     * 
     * @throws VelnonexException
     *             If something goes wrong
     */
    public void registerPlugins(String suParentUserName, String uploadMessage, String userName) throws VelnonexException {
        Tracer.log("updatePlugins(suParentUserName=" + suParentUserName + ", uploadMessage=" + uploadMessage + ", userName=" + userName + ")");
        try {
            abortIfUserIsNotPermittedToModifyPlugins(userName);
            // All entries are parsed and checked for name, class and license before any is stored,
            // so one invalid entry aborts the whole upload with nothing registered.
            Map<String, PluginData> updatePlugins = getPluginsFromXmlMessageWithValidation(uploadMessage);
            for (String pluginName : updatePlugins.keySet()) {
                // The fixed-name check runs inside the loop. A fixed name therefore aborts the
                // upload only after entries iterated before it have been stored and audited, and
                // the HashMap gives no defined order.
                abortIfPluginIsUnchangeable(pluginName);
                Tracer.debug("updatePlugins(): Found plugin = " + pluginName);
                AuditInfo auditInfo = registerPlugin(updatePlugins, pluginName);
                publishEventAndWriteAudit(suParentUserName, userName, pluginName, auditInfo);
            }
        } catch (Exception e) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Exception in updatePlugins --> ", e);
            }
            throw new VelnonexException("", e);
        }
    }


    /**
     * The existence check goes through the license filter, so a hidden plugin is left in place and
     * an empty AuditInfo is returned.
     */
    private AuditInfo deletePlugin(String pluginName) {
        AuditInfo auditInfo = new AuditInfo();
        if (pluginExists(pluginName)) {
            this.dataFacade.removePlugin(pluginName);
            pluginsLicenseFoundMap.remove(pluginName);
            Tracer.debug("Plugin ---" + pluginName + "--- deleted");
            // The system role right for the plugin is removed together with the plugin, and
            // registerPlugin grants it again on registration.
            getProfileEngine().removeSystemRoleRight(pluginName);
            auditInfo.setEventInformation("ObjectDeletion");
            auditInfo.setAuditLogActionString("AuditLogDeletePlugin");
        }
        return auditInfo;
    }

    private AuditInfo registerPlugin(Map<String, PluginData> updatePlugins, String pluginName) {
        AuditInfo auditInfo = new AuditInfo();
        Tracer.debug("Plugin ---" + pluginName + "--- inserted/updated");
        PluginData pData = updatePlugins.get(pluginName);
        // Decide if Plugin should be modified or created
        boolean isPluginCreate = !pluginExists(pluginName);

        this.dataFacade.setPlugin(pData);
        // The cache is refreshed right after storing, because the uploaded group or name may
        // change the license result.
        pluginsLicenseFoundMap.put(pData.getPluginName(), isLicenseOK(pData));
        // This also runs on updates, not only on creation.
        getProfileEngine().addSystemRoleRight(pluginName);

        if (isPluginCreate) {
            auditInfo.setEventInformation("ObjectCreation");
            auditInfo.setAuditLogActionString("AuditLogCreatePlugin");
        } else {
            auditInfo.setEventInformation("ObjectModification");
            auditInfo.setAuditLogActionString("AuditLogModifyPlugin");
        }
        return auditInfo;
    }


    private void publishEventAndWriteAudit(String suParentUserName, String userName, String pluginName,
                    AuditInfo auditInfo) {
        // The audit entry and the event use whatever AuditInfo carries. If deletePlugin found
        // nothing to delete, both are empty strings.
        IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditInfo.getAuditLogActionString(), pluginName, System.currentTimeMillis(), true, "",
                        userName, suParentUserName);
        EventData eventData = new EventData("PluginEvent", auditInfo.getEventInformation(), pluginName, "-1", userName,
                        null, ClientUID.undefinedClientUID());
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(eventData);
    }

    /**
     * Creates an XML String representation of all registered plugins
     * 
     * @param withHiddenPlugins
     *            Also plugins with no license will be returned.
     * 
     * @return The XML String representation of all the plugins
     */
    public String getPluginsAsXMLString(boolean withHiddenPlugins) {
        Tracer.log("getPluginsAsXMLString(withHiddenPlugins=" + withHiddenPlugins + ")");
        // With hidden plugins, the facade list is serialized unfiltered. Without them, only
        // licensed plugins are serialized.
        if (withHiddenPlugins) {
            return getPluginsAsXMLString(getPluginDataListIgnoreLicense());
        }
        return getPluginsAsXMLString(getPluginDataList());
    }


    /**
     * Reads a set of plugins from a String containing the stream contents. If a plugin name or class or license is not valid a VelnonexException is thrown.
     * 
     * @param uploadMessage
     *            XML String containing plugins. In same format as a plugin.xml file.
     * @return Map containing the read plugins, Key is the plugin name
     * @throws UnsupportedEncodingException
     *             In case of an unsupported encoding
     * @throws VelnonexException
     *             if at least one plugin has not a valid license, name or class.
     */
    private static Map<String, PluginData> getPluginsFromXmlMessageWithValidation(String uploadMessage)
                    throws UnsupportedEncodingException, VelnonexException {
        // The string is encoded with the server encoding before parsing. An unknown encoding name
        // surfaces as UnsupportedEncodingException.
        byte[] messageAsBytes = uploadMessage.getBytes(ServerConfiguration.getServerEncoding());
        ByteArrayInputStream inStream = new ByteArrayInputStream(messageAsBytes);
        return readPluginsXMLInputStreamWithValidation(inStream);
    }

    /**
     * Reads the plugins from a String containing the stream contents. Plugins with invalid name or class are not read.
     * 
     * @param uploadMessage
     *            XML String containing plugins. In same format as a plugin.xml file.
     * @return Map containing the read plugins, Key is the plugin name
     * @throws UnsupportedEncodingException
     *             In case of an unsupported encoding
     * @throws VelnonexException
     *             if an error occurs while reading plugins.
     */
    private static Map<String, PluginData> getPluginsFromXmlMessage(String uploadMessage)
                    throws UnsupportedEncodingException, VelnonexException {
        byte[] messageAsBytes = uploadMessage.getBytes(ServerConfiguration.getServerEncoding());
        ByteArrayInputStream inStream = new ByteArrayInputStream(messageAsBytes);
        // Entries with a mismatched name and class are dropped here without an error.
        return readPluginsXMLInputStream(inStream);
    }

    /**
     * Reads a set of plugins from a InputStream containing the stream contents. Plugins with invalid name or class are not read.
     * 
     * @param inStream
     *            Inputstream containing plugins. In same format as a plugin.xml file.
     * @return Map containing the read plugins, key is the plugin name, value the plugin object.
     * @throws VelnonexException
     *             if an error occurs while reading plugins.
     */
    public static Map<String, PluginData> readPluginsXMLInputStream(InputStream inStream) throws VelnonexException {
        // Public readers always filter out mismatched name and class pairs.
        return readPluginsXMLInputStream(inStream, true);
    }


    /**
     * Reads a set of plugins from a InputStream containing the stream contents. If the class name check is done,
     * plugins with invalid name or class are not read.
     * 
     * @param inStream
     *            Inputstream containing plugins. In same format as a plugin.xml file.
     * @param doClassNameCheck
     *            specifies whether the class name check should be done
     * @return Map containing the read plugins, key is the plugin name, value the plugin object.
     * @throws VelnonexException
     *             if an error occurs while reading plugins.
     */
    private static Map<String, PluginData> readPluginsXMLInputStream(InputStream inStream, boolean doClassNameCheck)
                    throws VelnonexException {
        Tracer.log("readPluginsXMLInputStream(...)");
        Document readDocument = XmlUtil.getDocument(inStream);
        Map<String, PluginData> pluginsMap = new HashMap<>();
        Element pluginElement;
        PluginData pluginData;
        // Only direct "Plugin" children of the root element are read. Other elements are ignored,
        // and an empty root yields an empty map.
        Iterator<Element> it = readDocument.getRootElement().elementIterator("Plugin");
        while (it.hasNext()) {
            pluginElement = it.next();
            pluginData = PluginData.createFromPluginXMLElement(pluginElement);
            if (!doClassNameCheck || isValidPluginClassAndName(pluginData)) {
                // Duplicate plugin names in one document overwrite each other, and the last
                // element read wins.
                pluginsMap.put(pluginData.getPluginName(), pluginData);
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("readPluginsXMLInputStream(): Found " + pluginsMap.size() + " valid plugins");
        }
        return pluginsMap;
    }

    /**
     * Reads a set of plugins from a InputStream containing the stream contents. If a plugin name or class or license is not valid a VelnonexException is thrown.
     * 
     * @param inStream
     *            Inputstream containing plugins. In same format as a plugin.xml file.
     * @return Map containing the read plugins, Key is the plugin name
     * @throws VelnonexException
     *             if an error occurs while reading plugins or a invalid plugin name, class or license has been found.
     */
    public static Map<String, PluginData> readPluginsXMLInputStreamWithValidation(InputStream inStream) throws VelnonexException {
        Tracer.log("readPluginFileWithValidation(...)");
        // Reads without the class filter so that a mismatched entry is not dropped silently. It
        // reaches the validation below and raises an exception.
        Map<String, PluginData> pluginsMap = readPluginsXMLInputStream(inStream, false);
        validatePluginsClassNameAndLicense(pluginsMap.values());
        return pluginsMap;
    }


    /**
     * Checks if each plugin inside the list has a valid class name and license. Throws a VelnonexException if an invalid plugin is found.
     * 
     * @param pluginDataList
     *            List to be checked
     * @throws VelnonexException
     *             if not every plugin from the list has a valid class name and license.
     */
    private static void validatePluginsClassNameAndLicense(Collection<PluginData> pluginDataList)
                    throws VelnonexException {
        for (PluginData pluginData : pluginDataList) {
            validatePluginClassNameAndLicense(pluginData);
        }
    }

    private static void validatePluginClassNameAndLicense(PluginData pluginData) throws VelnonexException {
        String pluginName = pluginData.getPluginName();
        if (!isValidPluginClassAndName(pluginData)) {
            Tracer.debug(
                            "Wrong plugin name " + pluginName + " for server plugin class " + pluginData.getServerJavaClass());
            // A name and class mismatch is reported before any license check.
            throw new VelnonexException("WrongLicenseServerPluginClass", pluginName, pluginData.getServerJavaClass());
        } else if (!isLicenseOK(pluginData)) {
            Tracer.debug("Missing license for plugin " + pluginName);
            throw new VelnonexException("WrongLicensePlugin", pluginName);
        }
    }

    /**
     * Only server classes listed in VELNONEX_PLUGIN_CLASSES are tied to one name; any other class
     * passes with any name. For example, the class mapped to "Database Connector" is rejected
     * under the name "My DB", while a class not in the map is accepted under any name.
     */
    private static boolean isValidPluginClassAndName(PluginData pluginData) {
        String onlyPossiblePluginName = VELNONEX_PLUGIN_CLASSES.get(pluginData.getServerJavaClass());
        boolean isCorrectPluginClassUsed = true;
        if (onlyPossiblePluginName != null && !onlyPossiblePluginName.equals(pluginData.getPluginName())) {
            isCorrectPluginClassUsed = false;
        }
        return isCorrectPluginClassUsed;
    }

    /**
     * Checks if the given plugin has a valid license.
     * 
     * @param pluginData
     *            PluginData Object to be checked.
     * @return true if the plugin has a valid license
     */
    private static boolean isLicenseOK(PluginData pluginData) {
        // The order matters. A plugin in the administration tools group is licensed without a
        // feature check unless its name is in the protected list. Free plugins come next, and
        // every other plugin depends on the controller's feature check for its name.
        if (isAdminToolGroup(pluginData.getPluginGroup()) && !isProtectedPlugin(pluginData.getPluginName())) {
            return true;
        }

        if (isFreePlugin(pluginData.getPluginName())) {
            return true;
        }

        return IBISController.checkIfFeatureAvailable(pluginData.getPluginName());
    }

    /**
     * Checks if the given plugin group is the group for administration tools.
     * 
     * @param pluginGroupName
     *            the group name
     * @return true if the plugin group is the administration tool group
     */
    public static boolean isAdminToolGroup(String pluginGroupName) {
        if (StringUtil.isNotSet(pluginGroupName)) {
            return false;
        }

        // The comparison ignores case, and an unset group name is never the administration group.
        return pluginGroupName.equalsIgnoreCase("Administration Tools");
    }

    /**
     * Check whether the given plugin group is a default plugin group
     * 
     * @param pluginGroupName
     *            Name of the plugin group
     * @return True if the group is a default plugin group
     */
    public static boolean isDefaultPluginGroup(String pluginGroupName) {
        // The comparison ignores case. These names are the built-in groups.
        return StringUtil.equalsIgnoreCase(pluginGroupName, "Administration Tools", "Utilities", "Data Converter",
                        "Format Adapter",
                        "Data Converter", "System Connector", "Workflow Controls");
    }

    /**
     * Checks if the given plugin needs no license.
     * 
     * @param pluginName
     *            the name of the plugin.
     * 
     * @return true if the plugin is free of license
     */
    public static boolean isFreePlugin(String pluginName) {
        // An unset name is never free. Otherwise the match is exact, so different casing of a free
        // name still needs a license.
        if (StringUtil.isNotSet(pluginName)) {
            return false;
        }
        return FREE_LICENSE_PLUGINS.contains(pluginName);
    }

    /**
     * Check if the given plugin is a protected plugin, which otherwise should be free.
     * 
     * @param pluginName
     *            Name of the plugin
     * @return True if the plugin will be treated as protected plugin ("not free")
     */
    public static boolean isProtectedPlugin(String pluginName) {
        // The comparison ignores case. These names keep needing a feature license even when
        // registered in the administration tools group.
        return StringUtil.equalsIgnoreCase(pluginName, "BPD", "BPM Rules", "Organigram Designer",
                        "Process Maps",
                        "Resource Diagram Designer", "System Diagram Designer", "Technical Workflows",
                        "Unit Tests");
    }


    private static void buildPluginXMLTree(Element rootNode, Collection<PluginData> pluginDataList) {
        for (PluginData pData : pluginDataList) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Found plugin = " + pData.getPluginName());
            }
            rootNode.add(pData.asXmlElement());
        }
    }

    /**
     * Creates a XML String representation of the given data.
     * 
     * @param pluginDataList
     *            the given plugin to represent as XML.
     * @return The XML String representation of the given data.
     */
    public static String getPluginsAsXMLString(Collection<PluginData> pluginDataList) {
        Document document = DocumentHelper.createDocument();
        // Produces an "IBISPlugin" root with one child per plugin, in the order of the given
        // collection. An empty collection gives a root with no children.
        Element rootNode = document.addElement("IBISPlugin").addAttribute("version", "1.0");
        buildPluginXMLTree(rootNode, pluginDataList);
        return XmlUtil.serializePretty(document);
    }

    /**
     * Writes the plugin.xml file
     * 
     * @param pluginXMLDir
     *            Directory to write the plugin.xml at
     * @param pluginDataList
     *            List of plugins
     */
    public static void writePluginsAsXMLFile(String pluginXMLDir, Collection<PluginData> pluginDataList) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writePluginsAsXMLFile(pluginXMLDir=" + pluginXMLDir + ")");
        }
        try {
            String pluginStringAsXML = getPluginsAsXMLString(pluginDataList);
            // The file is always named plugin.xml in the given directory and is written from the
            // serialized document.
            IBISFileHandler.writeStringToStreamUTF8(IOFactory.createIoConfig().openOutputStream(pluginXMLDir + File.separator + "plugin.xml"),
                            pluginStringAsXML);
        } catch (Exception ex) {
            Tracer.error("writePluginsAsXMLFileInternal", ex);
        }
    }

    /**
     * Aborts if the given plugin is used in modules.
     * 
     * @param pluginName
     *            the name of the plugin to check
     * @throws VelnonexException
     *             if something goes wrong.
     */
    public static void abortIfPluginIsUsedByModules(String pluginName) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("abortIfPluginIsUsedByModules(...)");
        }

        IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        String moduleExistsForPlugin = workflowEngine.checkIfModuleForPluginExists(pluginName);
        // A non-null result names a module that uses the plugin, and that module name goes into
        // the exception.
        if (moduleExistsForPlugin != null) {
            throw new VelnonexException("ModuleExistsForPlugin", pluginName, moduleExistsForPlugin);
        }
    }

    /**
     * Retrieves the <tt>IBISProfileEngine</tt> from the <tt>ServerComponentRegistry</tt>.
     * 
     * @return ProfileEngine
     */
    private IBISProfileEngine getProfileEngine() {
        return ServerComponentRegistry.getInstance().getProfileEngine();
    }

    /**
     * Sets the new user as last update user of all plugins last updated by the old user
     *
     * @param oldUser
     *            the old user name
     * @param newUser
     *            the new user name
     */
    public void updatePluginLastUpdateUser(String oldUser, String newUser) {
        // The time is taken once, so every plugin changed in one call gets the same update
        // timestamp.
        LocalDateTime now = LocalDateTime.now();
        for (PluginData pluginData : getPluginDataListIgnoreLicense()) {
            // oldUser must not be null. The match ignores case, and hidden plugins are updated as
            // well.
            if (oldUser.equalsIgnoreCase(pluginData.getLastUpdateUser())) {
                Tracer.debug("Last updated user for plugin ---" + pluginData.getPluginName() + "--- renamed");
                PluginData newPluginData = new PluginData(pluginData.getPluginName(), pluginData.getPluginGroup(),
                                pluginData.getServerJavaClass(),
                                pluginData.getServerComment(), pluginData.getClientJavaClass(),
                                pluginData.getClientComment(),
                                pluginData.getImageName(), pluginData.getPluginComment(), newUser,
                                dateTimeFormatter.format(now));
                // Name and group are unchanged, so the cached license result stays valid.
                this.dataFacade.setPlugin(newPluginData);
            }
        }
    }

    /**
     * Local helper class to store information mandatory for auditLog and publishing event.
     */
    private static class AuditInfo {

        private String eventInformation = "";
        private String auditLogActionString = "";


        public String getEventInformation() {
            return eventInformation;
        }


        public void setEventInformation(String eventInformation) {
            this.eventInformation = eventInformation;
        }


        public String getAuditLogActionString() {
            return auditLogActionString;
        }


        public void setAuditLogActionString(String auditLogActionString) {
            this.auditLogActionString = auditLogActionString;
        }
    }


}
