/*
 * Restores configuration from an unpacked backup's conf directory into the data facade and reports
 * which file names it used. The constructor fails at once if conf is missing. readConfig then runs
 * its steps in a fixed order: server properties, password data, plugins, user and process
 * profiles, tool profiles, application profiles and EDI data. Each step adds a name to the shared
 * readConfigFiles set once its data is written. The RecoverySettings migration and restore flags
 * decide how plugins, profiles, server types and EDI data are handled.
 */
package com.velnonex.ibis.server.backup.config;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.edi.EdiMigrate;
import com.velnonex.ibis.server.backup.edi.EdiRestore;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.datafacade.cache.ConfigurationDataCacheFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISPasswordManagerUtils;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads all configuration files to the database
 *
 */
public class ConfigReader {

    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    /**
     * Key of the nested OAuth entry in the monitoring SMTP map; renameMonitoringSMTPProperties
     * moves it to the OAuthSMTPProperty name.
     */
    public static final String MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES = "MonitoringSMTPMonitoringErrorOAuthProperties";
    /**
     * Key of the nested OAuth entry in the error SMTP map; renameErrorSMTPProperties moves it to
     * the OAuthProperty name.
     */
    public static final String ERROR_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES = "ErrorSMTPErrorOAuthProperties";
    /**
     * Top-level property names. Their backed-up values are dropped during migration or restore
     * when the server type they hold is not offered by the current defaults.
     */
    public static final String PORTAL_SERVER = "PortalServer";
    public static final String PROCESS_USER_SERVER = "ProcessUserServer";

    private final File backupConfigDir;
    /**
     * Names of the files applied during the latest readConfig call. readConfig returns this same
     * set, so the next call clears what an earlier caller holds.
     */
    private final Set<String> readConfigFiles = new HashSet<>();
    private final RecoverySettings ctx;
    private final DataFacade dataFacade;

    public ConfigReader(RecoverySettings ctx, DataFacade dataFacade, File backupTmpDir) throws IOException {
        Tracer.info("start ConfigReader() ");
        this.ctx = ctx;
        this.dataFacade = dataFacade;
        // The backup's configuration lives in backupTmpDir/conf, and every read method resolves
        // its file against this directory.
        this.backupConfigDir = new File(backupTmpDir, ConfigFileConstants.CONFIG_DIR_NAME);

        // Only existence is checked here, not whether the path is a directory.
        if (!backupConfigDir.exists()) {
            String message = "Missing " + ConfigFileConstants.CONFIG_DIR_NAME + " directory=" + backupConfigDir.getAbsolutePath();
            Tracer.error(message);
            throw new IOException(message);
        }
        Tracer.info("exit ConfigReader()");
    }

    /**
     * A checked exception from plugins, profiles, tool profiles, application profiles or EDI data
     * stops the sequence. Server properties and password data are already written by then and stay
     * written.
     */
    public Set<String> readConfig() throws IOException, VelnonexException {
        Tracer.info("start readConfig()");
        // Clearing first keeps names from an earlier call out of this result.
        readConfigFiles.clear();
        readIbisConfig();
        readPasswordManagerDetails();

        // During migration the backup's plugin list is not applied, yet plugin.xml is still
        // reported as read.
        if (ctx.isDoMigration()) {
            readConfigFiles.add(ConfigFileConstants.PLUGIN_XML_FILE_NAME);
        } else {
            readPlugins();
        }

        // Unlike tool profiles, profile.xml is required: if it is missing, FileNotFoundException
        // leaves readConfig.
        readUserAndProcessProfiles();
        readToolProfiles();
        readApplicationProfiles();
        readEdiFiles();
        Tracer.info("exit readConfig()");
        return readConfigFiles;
    }

    /**
     * Uses EdiMigrate only when migrating from a source version older than IBIS_VERSION_70,
     * ignoring patch level; a restore, or a newer source, uses EdiRestore. Nothing is done when
     * the facade has no EDI part, and no name is added to the result here.
     */
    private void readEdiFiles() throws VelnonexException {
        Tracer.info("start readEdiFiles()");
        EDIDataFacade ediDataFacade = dataFacade.getEDIDataFacade();
        if (ediDataFacade != null) {
            if (ctx.isDoMigration() && ctx.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70)) {
                new EdiMigrate(ediDataFacade).migrate(backupConfigDir);
            } else {
                new EdiRestore(ediDataFacade).restore(backupConfigDir);
            }
        }
        Tracer.info("exit readEdiFiles()");
    }

    /**
     * A missing ibis_config.xml is only traced and adds nothing to the result.
     */
    protected void readIbisConfig() {
        Tracer.info("start readIbisConfig()");

        File ibisConfigXmlFile = new File(backupConfigDir, ConfigFileConstants.IBIS_CONFIG_XML_FILE_NAME);
        if (ibisConfigXmlFile.exists()) {
            IBISPropertyHandler ph = new IBISPropertyHandler();
            ph.read(ibisConfigXmlFile);
            // ServerLicense is removed before the write loop, so the backed-up license value is
            // not written to the configuration.
            ph.removeProperty("ServerLicense");

            // The server-type checks and SMTP renames must run before the loop below, because the
            // loop writes whatever remains in ph.
            readAndUpdatePortalServerDetails(ph);

            readAndUpdateProcessUserServerDetails(ph);

            renameErrorSMTPProperties(ph);
            renameMonitoringSMTPProperties(ph);

            // Properties are written one at a time. Nothing here removes stored properties that
            // the file lacks.
            for (IBISProperty prop : ph.getPropertyList()) {
                dataFacade.getConfigurationDataFacade().setProperty(prop);
            }
            readConfigFiles.add(ConfigFileConstants.IBIS_CONFIG_XML_FILE_NAME);
        }
        Tracer.info("exit readIbisConfig()");
    }

    /**
     * When migrating or restoring, a PortalServer entry whose type is not offered by the current
     * defaults is removed from ph, so the system keeps its current value. In any other mode the
     * backup value is kept.
     */
    protected void readAndUpdatePortalServerDetails(IBISPropertyHandler ph) {
        if ((ctx.isDoMigration() || ctx.isDoRestore()) && !isSupportedPortalServer(ph)) {
            ph.removeProperty(PORTAL_SERVER);
            Tracer.info("Maintaining existing configuration for PortalServer in system");
        }
    }

    /**
     * Same rule as readAndUpdatePortalServerDetails, applied to the ProcessUserServer entry.
     */
    protected void readAndUpdateProcessUserServerDetails(IBISPropertyHandler ph) {
        if ((ctx.isDoMigration() || ctx.isDoRestore()) && !isSupportedProcessUserServer(ph)) {
            ph.removeProperty(PROCESS_USER_SERVER);
            Tracer.info("Maintaining existing configuration for ProcessUserServer in system");
        }
    }

    /**
     * Checks the backup's PortalServerType display value against the select items of the default
     * portal configuration. For example, if the model offers A and B, a backup holding C returns
     * false, and so does a backup with no PortalServer entry.
     */
    private boolean isSupportedPortalServer(IBISPropertyHandler ph) {
        MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault).copy();
        SelectPropertyModel portalServerModel = ((SelectProperty) map.get(ServerConfiguration.PortalServerType)).getModel();
        // List.of rejects null elements, so every item in the model must be non-null.
        List<String> portalServerTypes = List.of(portalServerModel.getItems());

        if (null != ph.get(PORTAL_SERVER)) {
            MapProperty portalServerMap = (MapProperty) ph.get(PORTAL_SERVER).copy();
            String portalServerType = portalServerMap.getMapValue().get("PortalServerType").getDisplayValue();
            return portalServerTypes.contains(portalServerType);
        } else {
            Tracer.debug("PortalServer configuration not found in backup archive.");
            return false;
        }
    }

    /**
     * Same check as isSupportedPortalServer, but the type is read from the ProcessUserType entry
     * of the ProcessUserServer map.
     */
    private boolean isSupportedProcessUserServer(IBISPropertyHandler ph) {
        MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault).copy();
        SelectPropertyModel processServerModel = ((SelectProperty) map.get(ServerConfiguration.ProcessUserServerType)).getModel();
        List<String> processUserServerTypes = List.of(processServerModel.getItems());

        if (null != ph.get(PROCESS_USER_SERVER)) {
            MapProperty portalUserServerMap = (MapProperty) ph.get(PROCESS_USER_SERVER).copy();
            String processUserServerType = portalUserServerMap.getMapValue().get("ProcessUserType").getDisplayValue();
            return processUserServerTypes.contains(processUserServerType);
        } else {
            Tracer.debug("ProcessUserServer configuration not found in backup archive.");
            return false;
        }
    }

    /**
     * Changes ph in place. A non-map value, or a map without the old key, is left unchanged.
     */
    private void renameErrorSMTPProperties(IBISPropertyHandler ph) {
        IBISProperty errorSMTPProperties = ph.get(ServerConfiguration.SMTPPropertiesDefault.getName());

        if (errorSMTPProperties instanceof MapProperty) {
            MapProperty errorMapSMTPPropertiesMap = (MapProperty) errorSMTPProperties;
            IBISProperty smtpMonitoringErrorOAuthProperty = errorMapSMTPPropertiesMap.get(ERROR_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES);
            if (null != smtpMonitoringErrorOAuthProperty) {
                // The copy is made under the new name before the old entry is removed, so the
                // value survives the rename.
                IBISProperty newProp = smtpMonitoringErrorOAuthProperty.copy(ServerConfiguration.OAuthProperty.getName());
                errorMapSMTPPropertiesMap.removeProperty(ERROR_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES);
                errorMapSMTPPropertiesMap.setProperty(newProp);
            }
        }
    }

    /**
     * Runs two renames in order: the boolean OAuthSMTPProperty flag becomes MonitoringEmailOAuth,
     * and only then does the nested MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES entry take
     * the OAuthSMTPProperty name.
     */
    private void renameMonitoringSMTPProperties(IBISPropertyHandler ph) {
        IBISProperty monitoringSMTPProperties = ph.get(ServerConfiguration.MonitoringSMTPPropertiesDefault.getName());

        if (monitoringSMTPProperties instanceof MapProperty) {
            MapProperty monitoringSMTPPropertiesMap = (MapProperty) monitoringSMTPProperties;
            IBISProperty monitoringOAuthProperty = monitoringSMTPPropertiesMap.get(ServerConfiguration.OAuthSMTPProperty.getName());
            // Only a boolean under OAuthSMTPProperty starts the renames. Any other type under that
            // name leaves the whole map unchanged, the nested entry included.
            if (monitoringOAuthProperty instanceof BooleanProperty) {
                IBISProperty newProp = monitoringOAuthProperty.copy("MonitoringEmailOAuth");
                monitoringSMTPPropertiesMap.removeProperty(ServerConfiguration.OAuthSMTPProperty.getName());
                monitoringSMTPPropertiesMap.setProperty(newProp);

                IBISProperty smtpMonitoringErrorOAuthProperty = monitoringSMTPPropertiesMap.get(MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES);
                if (null != smtpMonitoringErrorOAuthProperty) {
                    // This runs after the boolean flag was removed, so the nested entry does not
                    // meet the old flag under the same name.
                    newProp = smtpMonitoringErrorOAuthProperty.copy(ServerConfiguration.OAuthSMTPProperty.getName());
                    monitoringSMTPPropertiesMap.removeProperty(MONITORING_SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES);
                    monitoringSMTPPropertiesMap.setProperty(newProp);
                }
            }
        }
    }

    /**
     * Stored password data is cleared only after the file has been parsed. Read or parse errors
     * are logged, not thrown, and leave the stored data as it was.
     */
    protected void readPasswordManagerDetails() {
        Tracer.info("start readPasswordManagerDetails()");
        File passwordManagerFile = new File(backupConfigDir, ConfigFileConstants.PASSWORD_MANAGER_XML_FILE_NAME);
        if (passwordManagerFile.exists()) {
            Tracer.info("");
            Tracer.info("Adding password manager details from " + ConfigFileConstants.PASSWORD_MANAGER_XML_FILE_NAME);
            // Try-with-resources closes the stream even when parsing throws.
            try (FileInputStream fis = new FileInputStream(passwordManagerFile)) {
                Collection<PasswordManagerData> passwordManagerDataList = IBISPasswordManagerUtils.readPasswordManagerLists(XmlUtil.getDocument(fis));
                dataFacade.getConfigurationDataFacade().clearPasswordData();
                for (PasswordManagerData pmData : passwordManagerDataList) {
                    dataFacade.getConfigurationDataFacade().setPasswordData(pmData);
                }
                readConfigFiles.add(ConfigFileConstants.PASSWORD_MANAGER_XML_FILE_NAME);
            } catch (IOException | VelnonexException ex) {
                Tracer.error("Error during reading of password manager details : " + ex.getMessage());
            }
        } else {
            Tracer.warn("Password manager details not found !!");
            // Reported as read even when the file is missing.
            readConfigFiles.add(ConfigFileConstants.PASSWORD_MANAGER_XML_FILE_NAME);
        }
        Tracer.info("exit readPasswordManagerDetails()");
    }

    /**
     * Adds only plugins whose names are not yet in the configuration cache. Cached plugins keep
     * their current data, and none are removed.
     */
    protected void readPlugins() throws FileNotFoundException, VelnonexException {
        Tracer.info("Start readPlugins()");
        FileInputStream fis = null;
        try {
            Collection<PluginData> pluginDataListFromCache = dataFacade.getConfigurationDataFacade().getPluginDataList();
            // Names go into a set first, so each backup plugin is checked by lookup. For example,
            // cache {A, B} and file {B, C} adds only C.
            Set<String> pluginNamesInCache = pluginDataListFromCache.stream().map(PluginData::getPluginName).collect(Collectors.toCollection(() -> new HashSet<>(pluginDataListFromCache.size())));

            File pluginsFile = new File(backupConfigDir, ConfigFileConstants.PLUGIN_XML_FILE_NAME);
            // A missing plugin.xml throws FileNotFoundException, which stops readConfig.
            fis = new FileInputStream(pluginsFile);
            Map<String, PluginData> pluginDataListFromBackupFile = IBISPluginEngine.readPluginsXMLInputStream(fis);

            for (PluginData pluginData : pluginDataListFromBackupFile.values()) {
                String pluginNameFromFile = pluginData.getPluginName();
                if (!pluginNamesInCache.contains(pluginNameFromFile)) {
                    Tracer.info("The plugin " + pluginNameFromFile + " will be added to the cache");
                    dataFacade.getConfigurationDataFacade().setPlugin(pluginData);
                }
            }
            readConfigFiles.add(ConfigFileConstants.PLUGIN_XML_FILE_NAME);
        } finally {
            // Runs whether opening, parsing or storing threw or not.
            IBISPluginStreamUtils.close(fis);
        }
        Tracer.info("exit readPlugins()");
    }

    protected void readUserAndProcessProfiles() throws FileNotFoundException, VelnonexException {
        Tracer.info("Start readUserAndProcessProfiles() ");
        FileInputStream fis = null;
        try {
            File profileFile = new File(backupConfigDir, ConfigFileConstants.PROFILE_XML_FILE_NAME);
            fis = new FileInputStream(profileFile);

            // Profiles are parsed even during migration, so a malformed profile.xml still fails
            // the call, but only a restore applies them.
            final List<Profile> profiles = AbstractProfileEngine.readProfiles(XmlUtil.getDocument(fis));

            if (!ctx.isDoMigration()) {
                // The cast requires the configuration facade to be the cache implementation; any
                // other implementation makes it throw ClassCastException.
                ConfigurationDataCacheFacade cdf = (ConfigurationDataCacheFacade) dataFacade.getConfigurationDataFacade();
                cdf.updateProfilesAfterPatching(profiles);
            }
            readConfigFiles.add(ConfigFileConstants.PROFILE_XML_FILE_NAME);
        } finally {
            IBISPluginStreamUtils.close(fis);
        }
        Tracer.info("exit readUserAndProcessProfiles()");
    }

    /**
     * The whole file is stored as one UTF-8 string without parsing. A missing file only logs a
     * warning and is left out of the result.
     */
    protected void readToolProfiles() throws IOException {
        Tracer.info("start readToolProfiles()");
        File profileXml = new File(backupConfigDir, ConfigFileConstants.TOOLS_PROFILE_FILE_NAME);
        if (profileXml.exists()) {
            String toolProfilesAsString = IBISFileHandler.readFileAsStringUTF8(profileXml);
            dataFacade.getConfigurationDataFacade().setToolProfiles(toolProfilesAsString);
            readConfigFiles.add(ConfigFileConstants.TOOLS_PROFILE_FILE_NAME);
        } else {
            Tracer.warn(ConfigFileConstants.TOOLS_PROFILE_FILE_NAME + " does not exist in backup");
        }
        Tracer.info("exit readToolProfiles()");
    }

    /**
     * Each accepted file in conf/app is stored as a string keyed by its bare file name, and that
     * name goes into the result. A missing path or a path that is not a directory is only traced.
     */
    protected void readApplicationProfiles() throws IOException {
        Tracer.info("start readApplicationProfiles()");
        File applicationProfilesDir = new File(backupConfigDir, ConfigFileConstants.APPLICATION_PROFILES_DIR_NAME);

        if (!applicationProfilesDir.exists()) {
            Tracer.warn("Application profiles directory does not exist in backup");
        } else {
            if (!applicationProfilesDir.isDirectory()) {
                Tracer.error("Application profiles directory is not a directory. Could not restore application profiles!");
            } else {
                // The filter rejects only names ending in .bak, so other entries, such as
                // subdirectories, are still passed on.
                for (File applicationProfile : applicationProfilesDir.listFiles(new BackupFilenameFilter())) {
                    String applicationProfileAsString = IBISFileHandler.readFileAsStringUTF8(applicationProfile);
                    String applicationProfileFileName = applicationProfile.getName();
                    dataFacade.getConfigurationDataFacade().setApplicationProfileConfigXMLString(applicationProfileFileName, applicationProfileAsString);
                    readConfigFiles.add(applicationProfileFileName);
                }
            }
        }
        Tracer.info("exit readApplicationProfiles()");
    }

    /**
     * The match is case-sensitive: x.xml.bak is skipped, while x.xml and x.xml.BAK are kept.
     */
    private static class BackupFilenameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return !name.endsWith(".bak");
        }

    }
}
