/*
 * Serves downloads of file type "license". Three fixed names are built from the configuration data
 * facade: the license data, and the system diagram and partner management config strings encoded
 * as UTF-8. Any other name is read from the IBIS configuration directory. resolveInDirectory makes
 * sure the resolved file still lies inside that directory before it is read.
 */
package com.velnonex.ibis.server.data.license;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.services.defaults.DefaultUploadDownloadUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;

public class LicenseDownloadRequestHandler extends AbstractDownloadServiceRequestHandler {

    public static final String DOWNLOAD_LICENSE = "license";

    private static final String[] DOWNLOAD_SERVICES = {DOWNLOAD_LICENSE};

    public LicenseDownloadRequestHandler(DownloadServiceRequest request) throws VelnonexException {
      super(request);
    }

    @Override
    public boolean canHandleRequest() {
      // Only the exact type "license" is accepted, so handleDownload's else branch is reached only
      // if the type changes between the two calls.
      return StringUtil.isOneOf(getRequest().getFileType(), DOWNLOAD_SERVICES);
    }

    @Override
    public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
      String fileName = getRequest().getRawFileName();
      String fileType = getRequest().getFileType();
      if (DOWNLOAD_LICENSE.equals(fileType)) {
        // The fixed names are matched against the raw file name, while the fallback below resolves
        // getFileName(), so the two lookups may use different values.
        if("license.xml".equals(fileName)){
          byte[] content =
              ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getLicense()
                  .getLicenseData();
          return new UploadDownloadServiceResponse(content);
        } else if ("systemdiagram_config.xml".equals(fileName)){
            String systemDiagramConfigXMLString = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getSystemDiagramConfigXMLString();
            // Encoded as UTF-8 explicitly, so the bytes sent do not depend on the server's default
            // charset.
            byte[] content = StringUtil.getBytesUTF8(systemDiagramConfigXMLString);
            return new UploadDownloadServiceResponse(content);
        } else if("partnermanagement_config.xml".equals(fileName)){
            String partnerManagementConfigXMLString = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPartnermanagementConfigXMLString();
            byte[] content = StringUtil.getBytesUTF8(partnerManagementConfigXMLString);
            return new UploadDownloadServiceResponse(content);
        } else {
          File exportDirectory = new File(IBISController.getIBISConfDirectory());
          // A name such as "../other/x.xml" canonicalizes outside the conf directory and is
          // rejected before any read.
          File fileToRead = resolveInDirectory(exportDirectory, getRequest().getFileName());
          byte[] content = DefaultUploadDownloadUtil.getFileContent(fileToRead);
          return new UploadDownloadServiceResponse(content);
        }
      } else {
        throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
      }
    }

    /**
     * Same canonical-path containment check as in LibraryUploadUtil; Path.startsWith compares
     * whole path elements, not string prefixes.
     */
    private static File resolveInDirectory(File directory, String fileName) throws VelnonexException {
      try {
        File baseDir = directory.getCanonicalFile();
        File file = new File(baseDir, fileName).getCanonicalFile();
        if (!file.toPath().startsWith(baseDir.toPath())) {
          throw new VelnonexException("Invalid file name [" + fileName + "]!");
        }
        return file;
      } catch (IOException e) {
        throw new VelnonexException("IError", e);
      }
    }

}
