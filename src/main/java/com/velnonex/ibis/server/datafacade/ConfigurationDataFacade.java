/*
 * Declares the server's configuration store: properties, id counters, the license, two sets of
 * uploaded jars, plugins, process and user profiles, application profiles, deploy XML strings,
 * cluster node state and password data. Most content moves as strings, byte arrays or streams
 * keyed by a name, id or alias. AbstractConfigurationDataFacade builds setProfiles from the clear
 * and set methods of both profile kinds, so those four methods decide what a bulk profile load
 * does.
 */
package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ConfigurationDataFacade {
   //ibis properties
   IBISProperty getProperty(String key);

   /**
    * A property is written as a whole IBISProperty, while reads, existence checks and removal use
    * only its key.
    */
   void setProperty(IBISProperty property);

   boolean existsProperty(String key);

   void removeProperty(String key);

   IBISPropertyHandler getAllProperties();

   void addPropertyChangeListener(final PropertyChangeListener listener);

   void removePropertyChangeListener(PropertyChangeListener listener);

   long getNextProcessId();

   /**
    * The process id range limit is itself an IBISProperty, read and replaced as one object, apart
    * from the counters getNextProcessId and getNextSequenceId.
    */
   IBISProperty getProcessIdMaxRange();

   void setProcessIdMaxRange(IBISProperty property);

   long getNextSequenceId();

   //license
   VelnonexLicense putLicense(byte[] data) throws VelnonexException;

   /**
    * Reading the license, as an object or as a raw stream, can fail with VelnonexException, as
    * storing raw bytes through putLicense can.
    */
   VelnonexLicense getLicense() throws VelnonexException;

   InputStream getLicenseInputStream() throws VelnonexException;

   long getLicenseUpdateTimestamp();

   //libexts
   void uploadLibExtJar(String fileName, byte[] data) throws IOException;

   /**
    * Jars are uploaded as whole byte arrays but read back as streams; only upload and read declare
    * IOException.
    */
   InputStream getLibExtJarInputStream(String fileName) throws IOException;

   void removeLibExtJar(String fileName);

   boolean existsLibExtJar(String fileName);

   Set<String> getLibExtJarFileNames();

   //libsystem
   void uploadLibSystemJar(String fileName, byte[] data) throws IOException;

   /**
    * Mirrors the lib-ext jar methods one for one, for a separate set of file names.
    */
   InputStream getLibSystemJarInputStream(String fileName) throws IOException;

   void removeLibSystemJar(String fileName);

   boolean existsLibSystemJar(String fileName);

   Set<String> getLibSystemJarFileNames();

   //plugins
   Collection<PluginData> getPluginDataList();

   PluginData getPluginData(String pluginClass);

   void removePlugin(String name);

   void setPlugin(PluginData plugin);

   //admin (process) rights

   Set<String> getProcessProfileNames();

   Collection<Profile> getProcessProfiles();

   Profile getProcessProfile(String name);

   /**
    * setProfiles in AbstractConfigurationDataFacade calls this, after clearProcessProfiles, for
    * each profile whose isProcessProfile is true; the rest go to setUserProfile.
    */
   void setProcessProfile(Profile processProfile);

   void removeProcessRight(String name);

   void clearProcessProfiles();

   //user (tool) rights

   Collection<Profile> getUserProfiles();

   Set<String> getUserProfileNames();

   Profile getUserProfile(String name);

   void setUserProfile(Profile userProfile);

   void removeUserProfile(String name);

   void clearUserProfiles();

   void serializeProfiles() throws VelnonexException;

   void setProfiles(Collection<Profile> profiles);

   String getToolProfiles();

   void setToolProfiles(String toolProfiles);

   //application profiles

   String getApplicationProfile(String id);

   List<String> getApplicationProfileNames();

   /**
    * Application profiles are keyed by id and held as XML strings; getApplicationProfileNames
    * lists them as a List rather than a Set.
    */
   void setApplicationProfileConfigXMLString(String id, String config);

   void removeApplicationProfile(String id);

   //deploy configurations

   String getIBISDeployXMLString();

   String getPartnermanagementConfigXMLString();

   String getSystemDiagramConfigXMLString();

   void setIBISDeployXMLString(String ibisDeployXMLString);

   void setPartnermanagementConfigXMLString(String partnermanagementConfig);

   void setSystemDiagramConfigXMLString(String systemDiagramConfig);

   //cluster-related

   boolean isCoordinator();

   NodeName getNodeName();

   NodeInformation getNodeInformation();

   String getConnectionConfiguration();

   void setConnectionConfiguration(String connectionConfiguration);

   CacheKey getConnectionConfigurationLockKey();

   Cache<String> getConfigurationXmlStringsCache();

   boolean isClusterMode();

   void clear();

   // Password management
   Collection<PasswordManagerData> getPasswordManagerList();

   PasswordManagerData getPasswordDataFromAlias(String alias);

   /**
    * Three lookups by alias: the first returns the data itself, this one and the last wrap the
    * result in an Optional and take one credential type or a list of them.
    */
   Optional<PasswordManagerData> getPasswordDataFromAlias(String alias, CredentialType type);

   void setPasswordData(PasswordManagerData passwordData);

   void removePasswordData(List<String> aliases);

   void clearPasswordData();

   void enableMaintenanceModeAndLogCause(String errorMessage, String reason);

   String getNodeAlias(String node);

   void setNodeAlias(String nodeAlias);

   String getSecretKeyData(String secretKeyData);

   void setSecretKeyData(String secretKeyData, String secretKeyData1);

   String getNodeReady(String node);

   /**
    * Node readiness is stored as a string per node name, not as a boolean.
    */
   void setNodeReady(String node, String ready);

   Optional<PasswordManagerData> getPasswordDataFromAlias(String alias, List<CredentialType> credentialTypes);
}
