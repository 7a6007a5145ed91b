/*
 * Contract for a portal adapter, which also carries the version and entity-cache members of
 * ExternalSystem. Implementations are set up from a SystemConfiguration and keep an initialised
 * state that callers can query and clear through isInitialized and resetInitialization. Once set
 * up, an adapter exposes portal credentials, deploys and undeploys portlet archives, describes
 * archives, reports capabilities, backs up and restores entities through archive files, and
 * applies a server configuration tree.
 */
package com.velnonex.ibis.external.systems;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerPortalTreeNode;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public interface PortalAccessInterface extends ExternalSystem {

    public void initPortalAccess(SystemConfiguration sc);

    public void resetInitialization();

    public boolean isInitialized();

    public SystemConfiguration getPortalAccessSystemConfiguration();

    public void testPortalAccessConnection() throws VelnonexExternalException;

    public String getPortalURL();

    public String getPortalLogin();

    public String getPortalPassword();

    public String getPortalUnencryptedPassword();

    /**
     * Deployment takes the raw archive bytes and the descriptions of all archives, and its
     * parameter map holds string lists. The undeploy method instead maps to single strings, so the
     * two parameter maps cannot be passed to each other.
     */
    public void deployPortlet(byte[] portletArchiveBytes, String fileName, HashMap<String, List<String>> portalParams,
            PortletArchiveDescription[] allArchives) throws VelnonexExternalException;

    public void undeployPortletArchivesCached(String[] fileName, HashMap<String, String> portalParams) throws VelnonexExternalException;

    public PortletArchiveDescription[] describeDeployedArchives() throws VelnonexExternalException;

    public PortletArchiveDescription describeNewDeploymentArchive() throws VelnonexExternalException;

    public PortalCapabilities getPortalCapabilities() throws VelnonexExternalException;

    public List<PortalBackupEntity> listBackupEntities() throws VelnonexExternalException;

    /**
     * The File returned here has the same type as the archive that listRestoreEntities and
     * restoreEntities read. This lets a backup be listed and restored later.
     */
    public File backupEntities(List<PortalBackupEntity> backupEntities, List<PortalRestoreEntity> previouslyCreatedBackup)
            throws VelnonexExternalException;

    public List<PortalRestoreEntity> listRestoreEntities(File backupArchive) throws VelnonexExternalException;

    public List<PortalRestoreEntity> restoreEntities(File backupArchive, List<PortalRestoreEntity> entitiesToRestore)
            throws VelnonexExternalException;

    /**
     * Unlike most methods in this contract, it declares no checked exception, so implementations
     * cannot signal failure through the external exception type here.
     */
    public void applyPortalServerConfigurationTree(ServerPortalTreeNode root, MapProperty properties,
            List<IBISProperty> availableFeatureToggles);

}
