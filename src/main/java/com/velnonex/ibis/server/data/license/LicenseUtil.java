/*
 * Installs a new license. The bytes are parsed and validated first; then, for remote deployments
 * only, the current license is saved to license.xml.bak in the configuration directory. After that
 * the new bytes are stored in the configuration data facade, and every cluster node is asked to
 * reinitialize its engines. Steps run in that order, so the backup holds the previous license and
 * the nodes reload only once the new one is stored.
 */
package com.velnonex.ibis.server.data.license;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.licensing.VelnonexLicenseReader;
import com.velnonex.ibis.licensing.VelnonexLicenseRuntimeValidator;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnClusterExecutor;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class LicenseUtil {

  private static final IBISTracer Tracer = IBISTracer.getTracer(LicenseUtil.class);
  /**
   * Name of the backup file, created in the IBIS configuration directory.
   */
  public static final String LICENSE_XML_BAK = "license.xml.bak";

  public static void uploadAndValidateLicense(byte[] licenseContent, boolean remoteDeploy) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("uploadAndValidateLicense()");
    }

    VelnonexLicenseReader licenseReader = new VelnonexLicenseReader();

    // Parses the original bytes; the same unmodified array is later stored by putLicense.
    VelnonexLicense license =
        licenseReader.readLicense(new FastByteArrayInputStream(licenseContent));

    VelnonexLicenseRuntimeValidator licenseValidator = new VelnonexLicenseRuntimeValidator();
    // Both the runtime validator and license.validate() run before anything is stored; if either
    // throws, the stored license and the backup file are left unchanged.
    licenseValidator.validateLicense(license);
    license.validate();

    // The backup has to run before putLicense, because it reads the license currently stored.
    if(remoteDeploy){
      createLicenseBackupAfterRemoteDeployment();
    }

    ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
        .putLicense(licenseContent);

    // Runs only after putLicense, so each node reinitializes from the newly stored license.
    reinitializeEnginesOnAllNodes();

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("License uploaded successfully");
    }
  }

  /**
   * writes the currently stored license to license.xml.bak in the configuration directory
   * before the new license is stored
   */
  private static void createLicenseBackupAfterRemoteDeployment() throws VelnonexException {
    Tracer.debug("createLicenseBackupAfterRemoteDeployment:");
    File targetSystemLicenseXmlBackupFile = new File(IBISController.getIBISConfDirectory(), LICENSE_XML_BAK);
    VelnonexLicense existingLicenseForBackup;
    try {
      existingLicenseForBackup = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getLicense();
      // The bytes become a String and back using the platform default charset for both steps.
      String licenseData = new String(existingLicenseForBackup.getLicenseData());
      Files.write(Paths.get(targetSystemLicenseXmlBackupFile.getPath()), licenseData.getBytes());
    } catch (IOException e) {
      // An IOException is only logged and printed; the caller goes on and stores the new license
      // without a backup.
      Tracer.error("Exception occurred while creating the license backup file  " + e.getMessage());
      e.printStackTrace();
    }
    Tracer.debug("License file backup path : " + targetSystemLicenseXmlBackupFile.getAbsolutePath());
  }


  private static void reinitializeEnginesOnAllNodes() {
    Tracer.debug("reinitializeEnginesOnAllNodes:");
    CacheCallable<Void> callable = new ReinitializeEnginesCallable();
    // The cast requires the data facade to be a CacheBasedDataFacade; any other facade type makes
    // this throw ClassCastException.
    OnClusterExecutor<Void> onClusterExecutor =
        new OnClusterExecutor<Void>(callable, ((CacheBasedDataFacade) ServerComponentRegistry.getInstance()
            .getDataFacade()).getCacheManager());
    // Runs ReinitializeEnginesCallable through the cluster executor; the string is the message
    // used if waiting for the nodes fails.
    onClusterExecutor.executeEverywhereIgnoreErrors(
        "Exception while waiting for reinitialization on all nodes after license update");
    Tracer.debug("reinitializeEnginesOnAllNodes:end");
  }

  private static class ReinitializeEnginesCallable implements CacheCallable<Void>{

    @Override
    public Void call(CacheManager cm) throws Exception {
      Tracer.info("Reinitialize node with new license.");
      // The concurrent portal user limit is reset before the engines restart on each node.
      ServerComponentRegistry.getInstance().getTaskGenerator().reinitializeMaxConcurrentPortalUser();
      IBISController.getInstance().reinitializeEngines();
      return null;
    }
  }

}
