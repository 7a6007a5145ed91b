/*
 * Restores configuration from a backup's "conf" directory into the running system through the
 * ConfigurationDataFacade. startMigration runs four steps in a fixed order, and only when the
 * recovery settings ask for migration. The steps take plugins from plugin.xml, user and process
 * role profiles from profile.xml, server properties from ibis_config.xml, and password manager
 * entries from password_manager.xml. Server properties first pass a filter that drops or trims
 * non-migratable entries. They are then written with port values turned into string properties and
 * with some SMTP, LDAP and SNMP map entries renamed by prefix. Progress goes to the tracer and, as
 * HTML fragments, to a static report builder that every instance shares.
 */
package com.velnonex.ibis.server.backup.config;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.utils.IBISPasswordManagerUtils;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * All migration steps read files from the backup directory resolved at construction and write into
 * the facade taken from the DataFacade, so one instance serves one restore.
 */
public class ConfigMigrate {

	/**
	 * Prefix added to entry names of the monitoring SMTP map when they are merged from a backup.
	 */
	public static final String MONITORING_PROP = "Monitoring";
	/**
	 * Prefix added to entry names of the SMTP map when they are merged from a backup.
	 */
	public static final String ERROR_PROP = "Error";
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

	/**
	 * Special entry name in the monitoring SMTP map: it is renamed to the OAuth SMTP property name
	 * instead of getting the "Monitoring" prefix.
	 */
	public static final String SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES = "SMTPMonitoringErrorOAuthProperties";
	/**
	 * SMTP map entries whose names start with any of these strings keep their name instead of
	 * getting the "Error" prefix; the test is by prefix, so "HostName" is also kept.
	 */
	private static final String[] IGNORED_SMTP_PROPERTIES = {"SMTPErrorOAuthProperties", "Active", "Host"};

	/**
	 * Public and static, so report text from every instance accumulates in this one builder; the
	 * appended fragments are HTML.
	 */
	public static StringBuilder configMigrateReport = new StringBuilder();
	private final ConfigurationDataFacade cdf;
	private final File backupConfigDir;
	private final RecoverySettings recoverySettings;

	private static final String AS1_CONNECTOR = "AS1 Connector";
	private static final String BAAN_CONNECTOR = "Baan Connector";
	private static final String ICR_CONNECTOR = "ICR Connector";
	private static final String GAEB_XML_ADAPTER = "GAEB-XML Adapter";
	private static final String XML_GAEB_ADAPTER = "XML-GAEB Adapter";
	private static final String EXCHANGE_CONNECTOR = "Exchange Connector";
	private static final String ITA_CONNECTOR = "ITA Connector";
	private static final String MSMQ_CONNECTOR = "MSMQ Connector";
	private static final String JAAS_CONNECTOR = "Jaas Connector";
	private static final String OFTP_CONNECTOR = "OFTP Connector";
	private static final String OFTP2_CONNECTOR = "OFTP2 Connector";
	private static final String RFID_CONNECTOR = "RFID Connector";
	private static final String MONGODB_CONNECTOR = "MONGODB Connector";
	private static final String JAVA_REFLECTION_CONNECTOR = "Java Reflection Connector";
	private static final String VR_EXECUTION_CONNECTOR = "VR Execution Connector";
	private static final String WEBSERVICE_CONTROLS_INVOKE = "Invoke";
	private static final String WEBSERVICE_CONTROLS_ONMESSAGE = "OnMessage";
	private static final String WEBSERVICE_CONTROLS_RECEIVE = "Receive";
	private static final String SECRYPT_CONNECTOR = "Secrypt Connector";
	private static final String SELENIUM_CONNECTOR = "Selenium Connector";
	/**
	 * Plugin names that migratePlugins never restores from a backup and removes from the current
	 * system; getUnsupportedPlugins exposes the same list, and several of the constants are also
	 * used to strip matching role rights.
	 */
	private static final String[] UNSUPPORTED_LEGACY_PLUGINS = new String[] { AS1_CONNECTOR, BAAN_CONNECTOR,
			ICR_CONNECTOR, GAEB_XML_ADAPTER, XML_GAEB_ADAPTER, EXCHANGE_CONNECTOR, ITA_CONNECTOR, MSMQ_CONNECTOR,
			JAAS_CONNECTOR, OFTP_CONNECTOR, RFID_CONNECTOR, MONGODB_CONNECTOR, JAVA_REFLECTION_CONNECTOR,
			VR_EXECUTION_CONNECTOR, WEBSERVICE_CONTROLS_INVOKE, WEBSERVICE_CONTROLS_ONMESSAGE,
			WEBSERVICE_CONTROLS_RECEIVE, SECRYPT_CONNECTOR, SELENIUM_CONNECTOR, OFTP2_CONNECTOR,
			"Solution Center Connector", "Solution Center Logger",
			"X.400 Connector", "Business Object Connector", "MBI Connector", "Resource Planner", "Semantic Reasoner",
			"OVSD Connector", "Topcall Connector", "JavaScript", "BMEcat Mapping", "Tasklist" };

	/**
	 * Maps a top-level property name to the entries to drop from it; an empty array drops the
	 * whole property, a non-empty one keeps the map minus those entries.
	 */
	protected static final Map<String, String[]> NON_MIGRATABLE_CONFIG_PROPERTIES = createNonMigratableConfigProperties();

	private static Map<String, String[]> createNonMigratableConfigProperties() {
		// One shared empty array marks every name whose property is dropped completely.
		String[] ignoreSubProperties = new String[]{};
		HashMap<String, String[]> map = new HashMap<>();
		map.put("ServerLicense", ignoreSubProperties);
		map.put("ServerName", ignoreSubProperties);
		map.put("ServerID", ignoreSubProperties);
		map.put("TasksInDB", ignoreSubProperties);
		map.put("PITR", ignoreSubProperties);
		// Only this map is trimmed rather than dropped: a backup PortalDeployment with entries
		// Tasklists, MonitorPortlets and X migrates as a map holding only X.
		map.put("PortalDeployment", new String[]{"Tasklists", "MonitorPortlets"});
		map.put("PortalServer", ignoreSubProperties);
		map.put("ProcessUserServer", ignoreSubProperties);
		return map;
	}

	/**
	 * Resolves "<backupTmpDir>/conf" and fails early with an IOException if it is missing; the
	 * message goes into the report and the trace before the throw.
	 */
	public ConfigMigrate(RecoverySettings recoverySettings, DataFacade df, File backupTmpDir) throws IOException {
		this.recoverySettings = recoverySettings;
		this.cdf = df.getConfigurationDataFacade();

		this.backupConfigDir = new File(backupTmpDir, "conf");
		Tracer.info("recoverSystem: read config files in directory=" + this.backupConfigDir.getAbsolutePath());
		configMigrateReport.append("<p>RecoverSystem: Read config files in directory=" + this.backupConfigDir.getAbsolutePath() + "</p>");

		if (!backupConfigDir.exists()) {
			String message = "Missing conf directory=" + backupConfigDir.getAbsolutePath();
			configMigrateReport.append("<p>" +  message + "</p>");
			Tracer.error(message);
			throw new IOException(message);
		}
		// This success line is appended during construction, before startMigration has migrated
		// anything.
		configMigrateReport.append("<P>Config files migrated succesfully</p></br>");

	}

	/**
	 * Leaves all three fields null, so only code that touches none of them works on such an
	 * instance, such as getPropertiesToBeMigrated and the map filtering helpers.
	 */
	protected ConfigMigrate() {
		this.backupConfigDir = null;
		this.recoverySettings = null;
		this.cdf = null;
	}

	public void startMigration() {
		// When migration is off, nothing is read from the backup and nothing is written to the
		// facade.
		if (recoverySettings.isDoMigration()) {
			migratePlugins();
			migrateUserAndProcessProfiles();
			migrateIbisConfig();
			migratePasswordManagerDetails();
		}
	}

	private void migrateIbisConfig() {
		// merge properties that may be migrated
		Tracer.info("");
		Tracer.info("merge ibis_config.xml :");
		File oldFile = new File(backupConfigDir, "ibis_config.xml");
		// The whole backup ibis_config.xml is loaded into an array of properties by path.
		IBISProperty[] oldProperties = new IBISPropertyHandler(oldFile.getAbsolutePath()).getPropertyArray();

		// The result is a HashSet, so properties are written in hash order, not file order.
		Set<IBISProperty> propertiesToBeMigrated = getPropertiesToBeMigrated(oldProperties, NON_MIGRATABLE_CONFIG_PROPERTIES);

		for (IBISProperty property : propertiesToBeMigrated) {
			// Just replace the map property if the map property exists in cdf
			if (property instanceof MapProperty && cdf.existsProperty(property.getName())) {
				setValuesOfMapPropertyToExistingProperty((MapProperty) property);
			} else if(property instanceof IntegerProperty && isPortProperty(property.getName())) {
				// store port properties as string properties
				StringProperty portProperty = new StringProperty(property.getName(), property.getStringValue(),
						property.getDisplayName(), property.getShortDescription());
				portProperty.setValue(property.getStringValue());
				// The current entry is removed before the string-typed one is set under the same
				// name.
				cdf.removeProperty(property.getName());
				cdf.setProperty(portProperty);
			} else {
				cdf.setProperty(property);
			}
			// Runs for every migrated property, but only acts on the SMTP defaults map from a
			// pre-7.2 source, after that map has already been stored above.
			copySmtpProperties(property);
		}
	}

	/**
	 * Replaces all stored password manager data with the backup's entries; a missing file only
	 * logs a warning and leaves the stored data untouched.
	 */
	protected void migratePasswordManagerDetails() {
		File passwordManagerFile = new File(backupConfigDir, "password_manager.xml");

		if (passwordManagerFile.exists()) {
			Tracer.info("");
			Tracer.info("Adding password manager details from password_manager.xml");

			// try-with-resources closes the input stream whether parsing succeeds or fails.
			try (FileInputStream fis = new FileInputStream(passwordManagerFile);) {

				// Existing password data is replaced, not merged. It is cleared only after the file
				// has been parsed, so on IOException or VelnonexException the error is only logged
				// and the stored data stays as it was.
				Collection<PasswordManagerData> passwordManagerDataList = IBISPasswordManagerUtils
						.readPasswordManagerLists(XmlUtil.getDocument(fis));
				cdf.clearPasswordData();
				// If the file parses to an empty collection, the clear above leaves no password
				// data at all.
				for (PasswordManagerData pmData : passwordManagerDataList) {
					cdf.setPasswordData(pmData);
				}

			} catch (IOException | VelnonexException ex) {
				Tracer.error("Error occurred during password manager migration : " + ex.getMessage());
			}
		} else {
			Tracer.warn("Password manager details not found !!");
		}
	}

	/**
	 * For sources older than 7.2, the backup SMTP settings are also merged into the monitoring
	 * SMTP map. A fresh map named after the monitoring default receives the SMTP entries, and the
	 * merge then renames them, so "Port" ends up as "MonitoringPort".
	 */
	private void copySmtpProperties(IBISProperty property) {
		if (recoverySettings.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_72)
			&& property instanceof MapProperty && ServerConfiguration.SMTPPropertiesDefault.getName().equals(property.getName())) {
			Tracer.info("Copy the settings of SMTP properties to MONITOR SMTP properties when the source version is lower than velnonex 7.2");
			// Copy the settings of smtp properties to monitoring smtp properties
			MapProperty monitoringSMTPProperties = new MapProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault.getName());
			monitoringSMTPProperties.setProperties((MapProperty) property);
			setValuesOfMapPropertyToExistingProperty(monitoringSMTPProperties);
		}
	}

	/**
	 * Exact, case-sensitive match against six configured names; used both for top-level properties
	 * and for entry names inside the four special map properties.
	 */
	private boolean isPortProperty(String propertyName) {
		return ServerConfiguration.LDAPPort.getName().equals(propertyName) ||
			ServerConfiguration.SMTPPort.getName().equals(propertyName) ||
			ServerConfiguration.ProxyPort.getName().equals(propertyName) ||
			ServerConfiguration.HttpsProxyPort.getName().equals(propertyName) ||
			ServerConfiguration.MonitoringSMTPPort.getName().equals(propertyName) ||
			ServerConfiguration.SNMPPort.getName().equals(propertyName);
	}

	/**
	 * Merges a backup map into the stored map of the same name. If no MapProperty is stored under
	 * that name, the backup map is stored as it is, with no renaming and no port conversion.
	 */
	private void setValuesOfMapPropertyToExistingProperty(MapProperty mapPropertyFromBackup) {
		String snmpProp = "SNMP";
		IBISProperty propInCache = cdf.getProperty(mapPropertyFromBackup.getName());

		if (propInCache instanceof MapProperty) {
			// get existing map property and override its entries with the values of backup
			MapProperty mapPropInCache = (MapProperty) propInCache;
			// Backup entries overlay the stored ones; only for the LDAP, SMTP, monitoring SMTP and
			// SNMP maps are the overlaid entries then converted and renamed.
			mapPropInCache.setProperties(mapPropertyFromBackup);

			if (ServerConfiguration.LDAPPropertiesDefault.getName().equals(mapPropInCache.getName()) ||
				ServerConfiguration.SMTPPropertiesDefault.getName().equals(mapPropInCache.getName()) ||
				ServerConfiguration.MonitoringSMTPPropertiesDefault.getName().equals(mapPropInCache.getName()) ||
				ServerConfiguration.SNMPPropertiesDefault.getName().equals(mapPropInCache.getName())) {

				// Only names that came from the backup are processed, so entries that exist only
				// in the stored map keep their names.
				for (String propName : mapPropertyFromBackup.getPropertyNames()) {
					updateMapPropertiesFromBackup(mapPropertyFromBackup, snmpProp, mapPropInCache, propName);
				}
			}
			cdf.setProperty(mapPropInCache);

		} else {
			// backup has it, so take backup property
			cdf.setProperty(mapPropertyFromBackup);
		}
	}

	/**
	 * Handles one backup entry inside a stored map. A port entry is first turned into a string
	 * property, then the entry is renamed according to which of the four maps holds it.
	 */
	private void updateMapPropertiesFromBackup(MapProperty mapPropertyFromBackup, String snmpProp, MapProperty mapPropInCache, String propName) {
		// in case of port property -> change type to StringProperty
		if (isPortProperty(propName)) {
			IBISProperty property = mapPropertyFromBackup.get(propName);
			StringProperty portProperty = new StringProperty(property.getName(), property.getStringValue(),
					property.getDisplayName(), property.getShortDescription());
			portProperty.setValue(property.getStringValue());
			mapPropInCache.removeProperty(propName);
			mapPropInCache.setProperty(portProperty);
		}

		// LDAP maps rename exactly "Host" and "Port" to "LDAPHost" and "LDAPPort"; the copy keeps
		// the value and takes the new name.
		if (ServerConfiguration.LDAPPropertiesDefault.getName().equals(mapPropInCache.getName())) {
			if ("Host".equals(propName) || "Port".equals(propName)) {
				IBISProperty property = mapPropInCache.get(propName);
				IBISProperty newProp = property.copy("LDAP" + propName);
				mapPropInCache.removeProperty(propName);
				mapPropInCache.setProperty(newProp);
			}
		} else if (ServerConfiguration.SMTPPropertiesDefault.getName().equals(mapPropInCache.getName())) {
			renameErrorSMTPPropertiesFromBackup(propName, mapPropInCache);
		} else if (ServerConfiguration.MonitoringSMTPPropertiesDefault.getName().equals(mapPropInCache.getName())) {
			renameMonitoringSMTPPropertiesFromBackup(propName, mapPropInCache);
		} else if (ServerConfiguration.SNMPPropertiesDefault.getName().equals(mapPropInCache.getName())) {
			// prefix snmp property names with "SNMP"
			if (!propName.startsWith(snmpProp)) {
				IBISProperty property = mapPropInCache.get(propName);
				IBISProperty newProp = property.copy(snmpProp + propName);
				mapPropInCache.removeProperty(propName);
				mapPropInCache.setProperty(newProp);
			}
		}
	}

	/**
	 * SMTP entries get the "Error" prefix unless they already start with it or with an ignored
	 * prefix: "Port" becomes "ErrorPort", while "ErrorPort" and "Host" stay.
	 */
	private void renameErrorSMTPPropertiesFromBackup(String propName, MapProperty mapPropInCache) {
		if (!propName.startsWith(ERROR_PROP) && !StringUtil.startsWithOneOf(propName, IGNORED_SMTP_PROPERTIES)) {
			IBISProperty property = mapPropInCache.get(propName);
			IBISProperty newProp = property.copy(ERROR_PROP + propName);
			mapPropInCache.removeProperty(propName);
			mapPropInCache.setProperty(newProp);
		}
	}

	private void renameMonitoringSMTPPropertiesFromBackup(String propName, MapProperty mapPropInCache) {
		// The first branch catches every name that neither starts with "Monitoring" nor equals the
		// special OAuth entry, so "Host" becomes "MonitoringHost".
		if (!propName.startsWith(MONITORING_PROP) && !propName.equals(SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES)) {
			renameMonitoringSMTPProperty(propName, mapPropInCache, MONITORING_PROP + propName);
		} else if (propName.equals(ServerConfiguration.OAuthSMTPProperty.getName())) {
			renameMonitoringSMTPProperty(propName, mapPropInCache, "MonitoringEmailOAuth");
		} else if (propName.equals(SMTP_MONITORING_ERROR_O_AUTH_PROPERTIES)) {
			// The special monitoring OAuth entry takes the plain OAuth SMTP property name; other
			// names starting with "Monitoring" are left unchanged.
			renameMonitoringSMTPProperty(propName, mapPropInCache, ServerConfiguration.OAuthSMTPProperty.getName());
		}
	}

	/**
	 * Replaces an entry with a copy under a new name; the entry must exist, because the result of
	 * get is used directly, and removing it first makes the old name disappear.
	 */
	private void renameMonitoringSMTPProperty(String propName, MapProperty mapPropInCache, String newPropName) {
		IBISProperty property = mapPropInCache.get(propName);
		IBISProperty newProp = property.copy(newPropName);
		mapPropInCache.removeProperty(propName);
		mapPropInCache.setProperty(newProp);
	}

	/**
	 * Builds the set of backup properties to write. A property whose name is not in
	 * nonMigratableProperties passes unchanged. A listed non-map property is dropped, whatever its
	 * array holds. A listed map with an empty array is dropped, and one with a non-empty array is
	 * trimmed. So ServerName is dropped, while PortalDeployment is returned without Tasklists and
	 * MonitorPortlets.
	 */
	protected Set<IBISProperty> getPropertiesToBeMigrated(IBISProperty[] oldProperties, Map<String,
			String[]> nonMigratableProperties) {

		// A HashSet keeps only one of any properties that are equal under IBISProperty.equals.
		HashSet<IBISProperty> resultSet = new HashSet<>();

		for (IBISProperty oldMapProperty : oldProperties) {

			String oldPropertyName = oldMapProperty.getName();
			if (nonMigratableProperties.containsKey(oldPropertyName)) {

				if (oldMapProperty instanceof MapProperty) {
					MapProperty filteredMapProperty = inspectMapProperty(nonMigratableProperties, (MapProperty) oldMapProperty);
					if (filteredMapProperty != null) {
						resultSet.add(filteredMapProperty);
					}
				} else {
					// the property is nonMigratable
					Tracer.info("- ignored Property " + oldPropertyName);
				}
			} else {
				// not excluded property... reads from old and overrides the new
				resultSet.add(oldMapProperty);
			}
		}
		return resultSet;
	}

	/**
	 * Returns null to tell the caller to drop the whole map, and a trimmed copy otherwise.
	 */
	private MapProperty inspectMapProperty(Map<String, String[]> nonMigratableProperties, MapProperty oldMapProperty) {
		// get non migratable map entries
		String[] nonMigratableMapEntries = nonMigratableProperties.get(oldMapProperty.getName());
		List<String> nonMigratableEntryList = Arrays.asList(nonMigratableMapEntries);
		boolean mapHasNonMigrateableEntries = !nonMigratableEntryList.isEmpty();

		if (mapHasNonMigrateableEntries) {
			return filterMapProperty(oldMapProperty, nonMigratableEntryList);
		} else {
			// skip this map property
			Tracer.info("- ignored MapProperty " + oldMapProperty.getName());
			return null;
		}
	}

	/**
	 * Builds a new map with the old name that holds every old entry except the listed names; if
	 * all entries are listed, the result is an empty map that is still migrated.
	 */
	private MapProperty filterMapProperty(MapProperty oldMapProperty, List<String> nonMigratableEntryList) {
		String oldMapPropertyName = oldMapProperty.getName();
		Map<String, IBISProperty> oldMapEntries = oldMapProperty.getMapValue();
		MapProperty filteredMapProperty = new MapProperty(oldMapPropertyName);

		for (IBISProperty oldMapEntry : oldMapEntries.values()) {

			String oldMapEntryName = oldMapEntry.getName();
			// List.contains matches exact, case-sensitive entry names.
			if (nonMigratableEntryList.contains(oldMapEntryName)) {
				Tracer.info("- ignored Property " + oldMapEntryName + " of MapProperty " + oldMapPropertyName);
			} else {
				// reads values from old config and overrides the new
				IBISProperty value = oldMapEntries.get(oldMapEntryName);
				filteredMapProperty.setProperty(value);
			}
		}
		return filteredMapProperty;
	}

	/**
	 * Edits the parsed backup profile.xml in memory before using it, so later steps see the
	 * cleaned data. Deprecated Use rights are detached and renamed, then role names are changed,
	 * and only then are user roles merged and process roles added.
	 */
	private void migrateUserAndProcessProfiles() {
		Tracer.info("merge profiles");
		configMigrateReport.append("<b><h4>Merge Profiles</h4></b>");
		// The document is used without a null check, unlike readPluginFile.
		Document oldDocument = XmlUtil.getDocument(new File(backupConfigDir, "profile.xml"));

		// migrate user roles
		Tracer.info("- remove deprecated user roles");	
		configMigrateReport.append("<p>&nbsp;&nbsp -Remove deprecated user roles</p><br/>");
		// "//Use" covers Use elements in both user and process role profiles. selectNodes returns
		// a list built up front, so detaching inside the loop does not skip nodes.
		for (Node usenode : oldDocument.selectNodes("//Use")) {
			Element use = (Element) usenode;
			// The trimmed text is taken once, so every check below tests the original right name
			// even after an earlier check has detached the element.
			String trimmedName = use.getTextTrim();

			// remove OFTP2 roles
			if (trimmedName.equalsIgnoreCase("OFTP2 Connector")) {
				use.detach();
			}
			// remove deprecated Java Reflection and VR Execution roles
			if (trimmedName.equalsIgnoreCase("Java Reflection Connector")
					|| trimmedName.equalsIgnoreCase("VR Execution Connector")) {
				use.detach();
			}

			handleDeprecatedIn74(use, trimmedName);
			handleDeprecatedIn70(use, trimmedName);
			handleDeprecatedIn60(use, trimmedName);
			handleDeprecatedIn51(use, trimmedName);

			// rename business rules rights to BPM rules
			if (trimmedName.equals("Business Rules")) {
				// Only exact "Business Rules" becomes "BPM Rules"; the element keeps its place in
				// the profile.
				use.setText("BPM Rules");
			}
			if(trimmedName.equals("business_rules_manage_in_toolset")) {
				use.setText("bpm_rules_manage_in_toolset");
			}
		}

		// Role names are rewritten before the transfer, so a backup "Basic User" profile is looked
		// up and stored as "EAI Developer".
		for (Node oldnodeUserRoleName : oldDocument.selectNodes("/IBISProfile/Profile[ not(@type='processRole') ]/Name")) {
			updateUserRoleInOldDocument60((Element) oldnodeUserRoleName);
		}

		for (Node oldUserRoleProfile : oldDocument.selectNodes("/IBISProfile/Profile[ not(@type='processRole') ]")) {
			transferOldUserRoleRightsToNewDocument(oldUserRoleProfile);
		}

		Tracer.info("- Merge process roles to new system");
		// The report heading appears only when the backup has at least one process role.
		if(!oldDocument.selectNodes("/IBISProfile/Profile[ @type='processRole' ]").isEmpty()) {
			configMigrateReport.append("<b><h4>- Merge process roles to new system</h4></b>");
		}
		for (Node oldProcessRoleProfile : oldDocument.selectNodes("/IBISProfile/Profile[ @type='processRole' ]")) {
			// Each profile is expected to have a Name child; its trimmed text is the lookup key.
			String oldProcessRoleProfileName = ((Element) oldProcessRoleProfile.selectSingleNode("Name")).getTextTrim();
			Profile newProcessRoleProfile = cdf.getProcessProfile(oldProcessRoleProfileName);

			// Process roles are only added: a role that already exists keeps its current
			// definition and the backup version is ignored.
			if (newProcessRoleProfile == null) {
				Tracer.info("  - add process role '" + oldProcessRoleProfileName + "' to new system");
				oldProcessRoleProfile.detach();
				cdf.setProcessProfile(Profile.Factory.createFromElement((Element) oldProcessRoleProfile));
			} else {
				Tracer.info("  - process role '" + oldProcessRoleProfileName + "' already exists in new system. OK");
			}
		}
	}

	// replace or add all use-rights of a profile 
	private void transferOldUserRoleRightsToNewDocument(Node oldUserRoleProfile) {

		// transfer rights of old user role to new system, if the profile name exists..
		String oldUserRoleProfileName = ((Element) oldUserRoleProfile.selectSingleNode("Name")).getTextTrim();
		// For an existing user role, the result is the union of current and backup rights plus
		// derived create and delete rights. Current {a, b} and backup {b, c} give {a, b, c}. The
		// new profile keeps the current name and comment and gets the type "userRole". A role that
		// is missing is added whole from the backup element.
		Tracer.info("- transfer rights of old user role '" + oldUserRoleProfileName + "'");
		// The report line is written only when the old role has at least one Use right left after
		// the cleanup above.
		if(!oldUserRoleProfile.selectNodes("Use").isEmpty()) {
			configMigrateReport.append("<p><li>Transfer rights of old user role '" + oldUserRoleProfileName + "'</li></p>"); 
		}
		Profile newUserRoleProfile = cdf.getUserProfile(oldUserRoleProfileName);

		// when adding rights to the system, we have to create a complete new profile, including the rights from existing roles
		if (newUserRoleProfile != null) {
			// get the existing rights from the current profile of the system
			Set<String> userRights = new TreeSet<>(newUserRoleProfile.getUseRights());

			for (Node oldnodeUse : oldUserRoleProfile.selectNodes("Use")) {
				Element oldUse = (Element) oldnodeUse;

				// Tested against the current profile's rights, not the growing set, so repeated
				// backup rights all reach the set, where the TreeSet collapses them.
				if (!newUserRoleProfile.getUseRights().contains(oldUse.getTextTrim())) {
					Tracer.debug("  - right '" + oldUse.getTextTrim() + "' does not exist in new system. Adding right to new system in profile: " + oldUserRoleProfileName);
					oldUse.detach();
					userRights.add(oldUse.getTextTrim());
				} else {
					Tracer.debug("  - right '" + oldUse.getTextTrim() + "' already exist in new system for user role '" + oldUserRoleProfileName + "'. OK");
				}
			}
			// The create and delete rights are derived after the merge, so edit rights that came
			// only from the backup also count.
			includeCreateDeleteAccess(userRights);
			Profile newUserRoleProfileModified = new Profile(newUserRoleProfile.getName(), "userRole", newUserRoleProfile.getComment(), userRights);
			cdf.setUserProfile(newUserRoleProfileModified);
		} else {
			// new user role profile will be written to system 
			Tracer.info("  - add complete old user role profile '" + oldUserRoleProfileName + "' to new system");
			oldUserRoleProfile.detach();
			cdf.setUserProfile(Profile.Factory.createFromElement((Element) oldUserRoleProfile));
		}
	}

	/**
	 * Renames roles by exact, case-sensitive name: "Group Administrator" becomes "Project Lead",
	 * and "Advanced User" or "Basic User" becomes "EAI Developer". The second test re-reads the
	 * text, but "Project Lead" never matches it, so renames do not chain.
	 */
	private static void updateUserRoleInOldDocument60(Element oldnodeUserRoleName) {
		Element oldUserRoleName = oldnodeUserRoleName;
		if (oldUserRoleName.getTextTrim().equals("Group Administrator")) {
			Tracer.info("- change user role name '" + oldUserRoleName.getTextTrim()+ "' to 'Project Lead'");
			configMigrateReport.append("<p> <ul><li>&nbsp;&nbsp;&nbsp;- change user role name '" + oldUserRoleName.getTextTrim() + "' to 'Project Lead'</li></p>");
			oldUserRoleName.setText("Project Lead");
		}

		if (oldUserRoleName.getTextTrim().equals("Advanced User") || oldUserRoleName.getTextTrim().equals("Basic User")) {
			Tracer.info("- change user role name '" + oldUserRoleName.getTextTrim() + "' to 'EAI Developer'");
			configMigrateReport.append("<p><li>&nbsp;&nbsp;&nbsp;- change user role name '" + oldUserRoleName.getTextTrim() + "' to 'EAI Developer'<li></p>");
			oldUserRoleName.setText("EAI Developer");
		}
	}

	/**
	 * Detaches a Use element whose right name equals, ignoring case, one of the listed pre-5.1
	 * rights; other elements are left alone.
	 */
	private static void handleDeprecatedIn51(Element use, String trimmedName) {
		//remove deprecated Reasoner and Planner roles (version < 5.1)
		if (trimmedName.equalsIgnoreCase("Semantic Reasoner")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("OVSD Connector")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("BMEcat Mapping")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("Terminate")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("Resource Planner")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("Topcall Connector")) {
			use.detach();
		}
		//remove deprecated directory roles (version < 5.1)
		if (trimmedName.equalsIgnoreCase("edit_workflows_in_supergroupdirectory")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("edit_workflows_in_groupdirectory")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("publish_modules_to_supergroupdirectory")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("publish_modules_to_groupdirectory")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("publish_workflows_to_supergroupdirectory")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("publish_workflows_to_groupdirectory")) {
			use.detach();
		}
		if (trimmedName.equalsIgnoreCase("view_workflows_in_groupdirectory")) {
			use.detach();
		}
	}

	/**
	 * Detaches Use elements for the listed business directory rights and for the full business
	 * workflow tools profile, ignoring case.
	 */
	private static void handleDeprecatedIn60(Element use, String trimmedName) {
		if (trimmedName.equalsIgnoreCase("edit_business_in_userdirectory")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("edit_business_in_groupdirectory")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("edit_business_in_supergroupdirectory")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("view_business_in_userdirectory")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("view_business_in_groupdirectory")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("view_business_in_supergroupdirectory")) {
			use.detach();
		}

		if(trimmedName.equalsIgnoreCase("tools_profile_bwf_full")) {
			use.detach();
		}
	}

	/**
	 * Detaches Use elements for the four rights listed below, ignoring case.
	 */
	private static void handleDeprecatedIn70(Element use, String trimmedName) {
		// rights removed in 7.0
		if (trimmedName.equalsIgnoreCase("Solution Center Connector")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("Solution Center Logger")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("X.400 Connector")) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase("Business Object Connector")) {
			use.detach();
		}

	}

	/**
	 * Uses the same constants as the unsupported plugin list, so each plugin listed here loses its
	 * matching role right; Java Reflection, VR Execution and OFTP2 rights are removed by the
	 * caller instead.
	 */
	private static void handleDeprecatedIn74(Element use, String trimmedName) {
		if (trimmedName.equalsIgnoreCase(AS1_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(BAAN_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(ICR_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(GAEB_XML_ADAPTER)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(XML_GAEB_ADAPTER)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(EXCHANGE_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(ITA_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(MSMQ_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(JAAS_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(OFTP_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(RFID_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(MONGODB_CONNECTOR)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(WEBSERVICE_CONTROLS_INVOKE)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(WEBSERVICE_CONTROLS_ONMESSAGE)) {
			use.detach();
		}

		if (trimmedName.equalsIgnoreCase(WEBSERVICE_CONTROLS_RECEIVE)) {
			use.detach();
		}
	}

	/**
	 * Adds the create and delete rights for group and super group workflows and
	 * modules wherever the matching edit right exists, when migrating from a
	 * version before 7.4 to 7.4 or later.
	 *
	 * @param userRights
	 *            The use rights which where transferred
	 */
	private void includeCreateDeleteAccess(Set<String> userRights) {
		// Applies only when migrating across 7.4, ignoring patch level: source 7.3.5 with target
		// 7.4.0 qualifies, while source 7.4.1 does not.
		if (recoverySettings.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IBISVersion.valueOf("7.4")) &&
				recoverySettings.getTargetIbisVersion().isGreaterOrEqualIgnoringPatchLevel(IBISVersion.valueOf("7.4"))) {
			// For each workflow type, holding the group or super group edit right grants the
			// matching create and delete rights.
			for (String diagramType : I_Workflow.ALL_TYPES) {
				if (userRights.contains(AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingGroupWorkflow(diagramType))) {
					userRights.add(AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingGroupWorkflow(diagramType));
					userRights.add(AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeletingGroupWorkflow(diagramType));
				}
				if (userRights.contains(AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingSuperGroupWorkflow(diagramType))) {
					userRights.add(AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingSuperGroupWorkflow(diagramType));
					userRights.add(AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeletingSuperGroupWorkflow(diagramType));
				}
			}
			// Module rights use fixed key strings; edit again implies create and delete, per
			// directory level.
			if (userRights.contains("edit_modules_in_groupdirectory")) {
				userRights.add("create_modules_in_groupdirectory");
				userRights.add("delete_modules_in_groupdirectory");
			}
			if (userRights.contains("edit_modules_in_supergroupdirectory")) {
				userRights.add("create_modules_in_supergroupdirectory");
				userRights.add("delete_modules_in_supergroupdirectory");
			}
		}
	}

	/**
	 * Maps each Plugin element's Name text to the element. When getDocument returns null, the map
	 * is empty and no plugins are restored. A later Plugin with the same name replaces an earlier
	 * one.
	 */
	private HashMap<String, Element> readPluginFile(File file) {
		HashMap<String, Element> pluginsMap = new HashMap<>();
		Document readDocument = XmlUtil.getDocument(file);

		if (readDocument != null) {
			@SuppressWarnings("unchecked")
			Iterator<Element> it = readDocument.getRootElement().elementIterator("Plugin");
			while (it.hasNext()) {
				Element plugin = it.next();
				// The untrimmed Name text is the key, so it must match current plugin names and
				// the unsupported list exactly.
				String pluginName = plugin.element("Name").getText();
				pluginsMap.put(pluginName, plugin);
			}
		}
		return pluginsMap;
	}

	/**
	 * Restores backup plugins that the current system lacks. Plugins already present keep their
	 * current definition, and unsupported legacy plugins are neither restored nor kept in the
	 * system.
	 */
	private void migratePlugins() {
		// merge properties
		Tracer.info("");
		Tracer.info("merge plugin files");
		File pluginFileFromBackup = new File(backupConfigDir, "plugin.xml");
		HashMap<String, Element> pluginsMapOld = readPluginFile(pluginFileFromBackup);

		// remove existing plugins during migration, thus that they will not override
		for (PluginData plugin : cdf.getPluginDataList()) {
			pluginsMapOld.remove(plugin.getPluginName());
		}
		// The report heading depends on whether the current system has any plugins, not on what
		// the backup holds.
		if(!cdf.getPluginDataList().isEmpty()) {
			configMigrateReport.append("</br><h4><b>Merge plugin files</b></h4>");
		}
		// remove unsupported plugins in order not to migrate them from backup once again
		for (String pluginName : UNSUPPORTED_LEGACY_PLUGINS) {
			pluginsMapOld.remove(pluginName);
		}

		// remove unsupported plugins from the system
		removeUnsupportedPlugins(cdf);

		// Finally add old plugins to the system
		for (Map.Entry<String, Element> pluginEntry : pluginsMapOld.entrySet()) {
			// Each remaining backup element becomes plugin data and is stored in the facade.
			PluginData pluginToRestore = PluginData.createFromPluginXMLElement(pluginEntry.getValue());

			Tracer.info(" Plugin" + pluginToRestore.getPluginName() + " is restored to new system");
			configMigrateReport.append("</p>Plugin" + pluginToRestore.getPluginName() + " is restored to new system</p>");
			cdf.setPlugin(pluginToRestore);
		}
	}

	/**
	 * Removes the unsupported legacy plugins from the configuration.
	 * 
	 * @param cdf the configuration data facade to work with
	 */
	private void removeUnsupportedPlugins(ConfigurationDataFacade cdf) {
		// removePlugin is called for every listed name, whether or not that plugin is installed.
		for (String pluginName : UNSUPPORTED_LEGACY_PLUGINS) {
			cdf.removePlugin(pluginName);
			Tracer.debug("Removed unsupported plugin " + pluginName);
		}
		configMigrateReport.append("<p>&nbsp;&nbsp;Removed unsupported plugins from configuration data facade</p>");
	}

	/**
	 * Returns a fixed-size list backed by the constant array; add and remove throw
	 * UnsupportedOperationException.
	 */
	public static List<String> getUnsupportedPlugins() {
		return Arrays.asList(UNSUPPORTED_LEGACY_PLUGINS);
	}
}
