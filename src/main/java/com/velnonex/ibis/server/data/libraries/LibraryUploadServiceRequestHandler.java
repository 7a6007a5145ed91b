/*
 * Routes library uploads by the request's file type. Plugin and driver JARs are stored through a
 * LibrariesImpl built for the requesting user. Remote-connector JARs and IBIS JARs are passed as
 * raw bytes to LibraryUploadUtil. A driver upload is first scanned for a class whose name ends in
 * "Driver.class". If a JAR on this server's class path already provides that class, the upload is
 * refused. Each consumer reads the uploaded bytes from its own new stream, so the scan never uses
 * up the data that is stored afterwards.
 */
package com.velnonex.ibis.server.data.libraries;

import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.comm.ibissoap.UserContext;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.libraries.Libraries;
import com.velnonex.ibis.server.libraries.LibrariesImpl;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class LibraryUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {

  private static final String UPLOAD_REMOTE_CONNECTOR_JARS = "saveRemoteConnectorJars";
  private static final String UPLOAD_IBIS_JAR = "saveIbisJarIbisToolsJar";

  /**
   * File types this handler accepts, matched by DispatcherUtils in canHandleRequest; the order
   * does not matter, but each entry needs a branch in handleUpload or it ends in the "Unsupported
   * request" exception.
   */
  static final String[] UPLOAD_SERVICES = {LibraryType.DRIVER.getIbisResourceName(),
      LibraryType.PLUGIN.getIbisResourceName(), UPLOAD_REMOTE_CONNECTOR_JARS,
      UPLOAD_IBIS_JAR};

  public LibraryUploadServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
    super(request);
  }

  @Override
  public boolean canHandleRequest() {
    return DispatcherUtils.canHandleByFileType(getRequest(), UPLOAD_SERVICES);
  }

  @Override
  public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
    String fileName = getRequest().getRawFileName();
    String fileType = getRequest().getFileType();
    String userName = getRequest().getUserName();

    if (fileType.equals(LibraryType.PLUGIN.getIbisResourceName())) {
      Libraries libraries =  createLibrariesImpl();

      libraries.uploadLibrary(fileName, LibraryType.PLUGIN,
          getUploadDataAsStream(uploadMessageContent));
    } else if (fileType.equals(LibraryType.DRIVER.getIbisResourceName())) {
      // An empty driverClass means no matching entry was found, so no class-path lookup is done.
      String driverClass = "";
      boolean jarFound = false;

      // This stream is used only by the scan below; the upload further down opens a fresh stream
      // over the same bytes.
      InputStream uploadDataStream = getUploadDataAsStream(uploadMessageContent);

      JarInputStream test = null;
      try {
        test = new JarInputStream(uploadDataStream);
        JarEntry temp = null;
        // look for the first *Driver.class entry and check whether it is already on the class path
        while (true) {
          // A null entry means the end of the JAR was reached without a match, so the loop falls
          // through to the break with driverClass still empty.
          temp = test.getNextJarEntry();

          if (null != temp) {
            if (!temp.getName().endsWith("Driver.class")) {
              continue;
            }
            // This is the entry path, e.g. "com/a/db/Driver.class", which getResource takes as a
            // resource name directly.
            driverClass = temp.getName();
          }

          if (StringUtil.isSet(driverClass)) {
            ClassLoader classLoader = LibraryUploadServiceRequestHandler.class.getClassLoader();
            // If no loaded JAR holds this resource, getResource returns null and the resulting
            // exception lands in the catch, leaving jarFound false.
            String path = classLoader.getResource(driverClass).getPath();
            // Cuts the file path out of a jar URL path, e.g.
            // "file:/opt/lib%20x/d.jar!/com/a/db/Driver.class" gives "/opt/lib%20x/d.jar" (from
            // the first ':' to the '!').
            String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
            // Turns URL escapes back into characters, so "/opt/lib%20x/d.jar" becomes "/opt/lib
            // x/d.jar" and File.exists sees the real name.
            jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");

            File jarFile = new File(jarFilePath);
            jarFound = jarFile.exists();
          }
          // Reached on the first matching entry or at the end of the stream, so at most one driver
          // class is checked.
          break;
        }
      } catch (Exception e) {
        // ignored: the upload continues without the duplicate check
      } finally {
        if (null != test) {
          try {
            test.close();
          } catch (Exception e) {
          }
        }
      }
      if (jarFound) {
        // Thrown after the finally block has closed the scan stream, so nothing is stored.
        throw new VelnonexException("UploadDriverExists", fileName);
      }

      Libraries libraries =  createLibrariesImpl();
      libraries.uploadLibrary(fileName, LibraryType.DRIVER,
          getUploadDataAsStream(uploadMessageContent));
    } else if (fileType.equals(UPLOAD_REMOTE_CONNECTOR_JARS)) {
      LibraryUploadUtil.uploadRemoteConnectorJAR(fileName, uploadMessageContent, userName);
    } else if (fileType.equals(UPLOAD_IBIS_JAR)) {
      LibraryUploadUtil.uploadIbisJAR(fileName, uploadMessageContent);
    } else {
      // Any type not covered above ends here, even if canHandleRequest accepted it.
      throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
    }
  }
  private InputStream getUploadDataAsStream(byte[] uploadMessageContent) {
    return new FastByteArrayInputStream(uploadMessageContent);
  }

  /**
   * Every call builds a new instance that is bound to the current request's user through
   * createUserContext.
   */
  private LibrariesImpl createLibrariesImpl() throws VelnonexException {
    IBISProfileEngine profileEngine = ServerComponentRegistry.getInstance().getProfileEngine();
    ConfigurationDataFacade configurationDataFacade =
        ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
    return new LibrariesImpl(configurationDataFacade, createUserContext(), profileEngine);
  }

  /**
   * getUserWithCheck is expected to reject an unknown user name; the SU parent name from the
   * request is passed along as is.
   */
  protected UserContext createUserContext() throws VelnonexException {
    IBISUserEntity user = IBISUserEngine.getInstance().getUserWithCheck(getRequest().getUserName());
    return new UserContext(user, getRequest().getSUParentUserName());
  }
}
