/*
 * Provides the configuration facade used while a node starts up, attaching only the server
 * configuration, node alias and secret key caches. getLicense reads the local license file and
 * falls back to the license already held or to the inherited cached license. Every other
 * overridden operation throws UnsupportedOperationException, with a message saying the cache is
 * not initialized. The one exception is isExternalLibDirectorySynchronized, which answers false
 * instead of throwing.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.licensing.LicenseDateException;
import com.velnonex.ibis.licensing.LicenseFileNotFoundException;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Covers the configuration cache for startup auxiliary purpose.
 */
public class StartupConfigurationDataCacheFacade extends ConfigurationDataCacheFacade {

    private final Logger logger = LoggerFactory.getLogger(StartupConfigurationDataCacheFacade.class);

    /**
     * Shared message for every stub below, so a caller that sees it knows it invoked an operation
     * this startup facade does not serve.
     */
    private static final String DO_NOTHING_CACHE_IS_NOT_INITIALIZED = "do nothing, cache is not initialized";

    /**
     * Only three caches are obtained through getCacheAndAddToCachesList, and they are assigned to
     * fields inherited from ConfigurationDataCacheFacade; no other cache is set up by this
     * constructor.
     */
    public StartupConfigurationDataCacheFacade(CacheManager cacheManager) {
        super(cacheManager);
        serverConfigurationCache = getCacheAndAddToCachesList(CacheConfigurations.SERVER_CONFIGURATION);
        nodeAliasCache =  getCacheAndAddToCachesList(CacheConfigurations.NODE_ALIAS);
        secretKeyDataCache = getCacheAndAddToCachesList(CacheConfigurations.SECRETKEY_DATA);
    }

    /**
     * Resolves the license in a fixed order under licenseLock. A readable, in-date license.xml
     * wins and replaces the cached license. Otherwise a license already held is returned.
     * Otherwise, and only when the file is absent, the parent's cached license is tried. Example:
     * the file is present but out of date and no license is held yet, so the LicenseDateException
     * is rethrown without consulting the cluster cache.
     */
    @Override
    public VelnonexLicense getLicense() throws VelnonexException {
        VelnonexLicense license;
        try {
            // The lock is taken inside the outer try, so the finally block releases it on every
            // exit, including the early returns.
            licenseLock.lock();
            String licenseFileName = "license.xml";
            boolean isMissingLicenseXmlFile = false;
            Exception licenseXmlEx;
            try {
                // first check for valid license.xml
                var tmpLicense = readLicenseFile(licenseFileName);
                // On success the file's license data is written to the cache through putLicense,
                // and the returned value becomes the held license. Later calls whose file read
                // fails can then still return it.
                this.license = this.putLicense(tmpLicense.getLicenseData()); //update cache
                // The file is renamed only after the cache update succeeded, so a failure in
                // putLicense leaves license.xml in place for the next attempt.
                ConfigurationDataFileUtil.renameLicenseFile();
                licenseLastReadTime = 0;
                return this.license;
            } catch (LicenseDateException ex) {
                logger.warn("Local license file is out of date, check file '{}'.", licenseFileName);
                licenseXmlEx = ex;
            } catch (LicenseFileNotFoundException ex) {
                logger.info("Local license file not found, trying license from cluster cache...");
                licenseXmlEx = ex;
                isMissingLicenseXmlFile = true;
            } catch (VelnonexException ex) {
                logger.warn("Local license file is invalid, check file '{}'.", licenseFileName);
                licenseXmlEx = ex;
            }

            // consider already existing License
            if (this.license != null) {
                // A license held from an earlier call takes precedence over a broken or expired
                // file, whose problem has then only been logged as a warning.
                return this.license;
            }

            // if no license file is available, we can fall back to the cached license
            if (!isMissingLicenseXmlFile) {
                // An invalid or out-of-date file reaches the caller here, without the cached
                // license being looked at.
                throw licenseXmlEx;
            }

            try {
                // Now try to read the cached license version!
                this.license = super.getLicense();
                // Both the field and the local are set; the local is what the method returns once
                // the outer try ends normally.
                license = this.license;
            } catch (VelnonexException ex) {
                // if the cached license is not available either, throw the license.xml exception
                throw licenseXmlEx;
            }
        } catch (Throwable t) {
            // Every failure is logged here, including the rethrown license.xml exception.
            // VelnonexException passes through unchanged; any other Throwable, Errors included, is
            // wrapped in a RuntimeException.
            logger.error("Error getting license", t);
            if (t instanceof VelnonexException) {
                throw (VelnonexException) t;
            }
            throw new RuntimeException(t);
        } finally {
            licenseLock.unlock();
        }
        // Reached only through the successful cache fallback, because every other path returns or
        // throws inside the try.
        return license;
    }

    @Override
    public void synchronizeExternalLibDirectory() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public boolean isExternalLibDirectorySynchronized() {
        // Unlike the other stubs this answers instead of throwing, so a caller that only asks
        // about the directory sees false during startup.
        return false;
    }

    @Override
    public long getNextProcessId() {
        // No process or sequence ids can be issued from this facade; every id request fails with
        // the unchecked exception.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public IBISProperty getProcessIdMaxRange() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setProcessIdMaxRange(IBISProperty nextProcessId) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public long getNextSequenceId() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void uploadLibExtJar(String fileName, byte[] fileContent) throws IOException {
        // The declared IOException is never thrown here. The failure is unchecked, so catch blocks
        // for IOException around jar uploads and reads will not see it.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public InputStream getLibExtJarInputStream(String fileName) throws IOException {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void removeLibExtJar(String fileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public boolean existsLibExtJar(String fileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Set<String> getLibExtJarFileNames() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void uploadLibSystemJar(String fileName, byte[] fileContent) throws IOException {
        // System jar operations fail the same way as the external ones, for reads as well as
        // writes.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public InputStream getLibSystemJarInputStream(String fileName) throws IOException {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void removeLibSystemJar(String fileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public boolean existsLibSystemJar(String fileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Set<String> getLibSystemJarFileNames() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Collection<PluginData> getPluginDataList() {
        // Plugin reads throw instead of returning an empty collection or null, so a caller cannot
        // take the failure to mean that no plugins exist.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public PluginData getPluginData(String pluginName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void removePlugin(String pluginName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setPlugin(PluginData pluginData) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Set<String> getProcessProfileNames() {
        // Process, tool, application and user profile operations below all throw, including the
        // plain reads.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Collection<Profile> getProcessProfiles() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Profile getProcessProfile(String profileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setProcessProfile(Profile profile) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void removeProcessRight(String profileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void clearProcessProfiles() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public String getToolProfiles() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setToolProfiles(String toolProfilesContent) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public String getApplicationProfile(String profileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public List<String> getApplicationProfileNames() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void removeApplicationProfile(String profileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Collection<Profile> getUserProfiles() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Set<String> getUserProfileNames() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public Profile getUserProfile(String profileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setUserProfile(Profile profile) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void removeUserProfile(String profileName) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void clearUserProfiles() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void serializeProfiles() throws VelnonexException {
        // The method declares VelnonexException, but the failure here is the unchecked
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setProfiles(Collection<Profile> profiles) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public String getIBISDeployXMLString() {
        // Reads and writes of the deployment, partner management, system diagram and application
        // profile XML strings all throw during startup.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public String getPartnermanagementConfigXMLString() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public String getSystemDiagramConfigXMLString() {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setIBISDeployXMLString(String xmlString) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setPartnermanagementConfigXMLString(String xmlString) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setSystemDiagramConfigXMLString(String xmlString) {
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }

    @Override
    public void setApplicationProfileConfigXMLString(String applicationProfileName, String xmlString) {
        // This setter fails like the other XML setters, whatever profile name is passed.
        throw new UnsupportedOperationException(DO_NOTHING_CACHE_IS_NOT_INITIALIZED);
    }
}
