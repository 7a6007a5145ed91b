/*
 * Produces an export of a user's data as a file and publishes it, with its size and MD5, to a
 * multipart download. The constructor reads the export settings from a property-handler XML
 * string: name, includeRepository and tagName (default HEAD). init builds export parameters
 * through the overridable getExportDataParams and runs ExportModelDataCallable through
 * OnCoordinatorExecutor, together with the local cache node's name. It then turns the returned
 * path into a File, hashes it and sets MD5, size and file on the download. Subclasses change what
 * is exported by overriding getExportDataParams.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.importexport.ExportDataParams;
import com.velnonex.ibis.server.data.importexport.ExportUserDataParams;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.workflow.ExportModelDataCallable;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.MD5OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

public class UserExportDownloadHandler implements MultipartDownloadHandler {

  private static final IBISTracer Tracer = IBISTracer.getTracer(UserExportDownloadHandler.class);
  private final MultipartDownloadRequest id;
  private final boolean includeRepository;
  private final String fileName;
  private final String tagName;

  /**
   * The XML string is parsed once per setting; fileName ends up holding the name property, not the
   * raw string, and a missing tagName becomes "HEAD".
   */
  public UserExportDownloadHandler(MultipartDownloadRequest id, String propertyHandlerXmlAsString) {
    this.fileName = getFileName(propertyHandlerXmlAsString);
    this.id = id;
    this.includeRepository = isIncludeRepository(propertyHandlerXmlAsString);
    this.tagName = getTagName(propertyHandlerXmlAsString);
  }

  private String getFileName(String fileName) {
    IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(fileName));
    return ph.getProperty("name");
  }

  private boolean isIncludeRepository(String fileName) {
    IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(fileName));
    return ph.getBoolProperty("includeRepository");
  }

  private String getTagName(String fileName) {
    IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(fileName));
    return ph.getProperty("tagName", "HEAD");
  }

  public MultipartDownloadRequest getDownloadRequest() {
    return this.id;
  }

  @Override
  public void init(MultipartDownload download) throws VelnonexException {
    try {
      // The whole file is read once here to compute its MD5 before the download is given the file.
      File exportFile = getExportFile(id, fileName, includeRepository, tagName);
      String md5 = calculateMD5(exportFile);
      download.setMD5(md5);
      download.setSize(exportFile.length());
      download.setInputFile(exportFile);
    }
    catch (IOException e) {
      Tracer.warn("init()", e);
      // Wrapped with an empty message. Only IOException is caught here, so an VelnonexException from
      // the export propagates.
      throw new VelnonexException("", e);
    }
  }

  private File getExportFile(MultipartDownloadRequest id, String fileName, boolean includeRepository, String tagName) throws VelnonexException {
    ExportDataParams exportDataParams = getExportDataParams(id, fileName, includeRepository, tagName);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getExportFile: " + exportDataParams);
    }

    // The registry's data facade is cast to CacheBasedDataFacade to reach its cache manager; a
    // facade of another type throws ClassCastException, which init does not catch.
    NodeName localNode = ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().getNodeName();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getExportFile: exporting from node '" + localNode.getName() + "'");
    }
    // The callable receives both the export parameters and the local node name; its String result
    // is taken as the path of the produced export file.
    OnCoordinatorExecutor<String> onCoordinatorExecutor =
        new OnCoordinatorExecutor<String>(new ExportModelDataCallable(exportDataParams, localNode));
    String exportFilePath = onCoordinatorExecutor.execute();

    return new File(exportFilePath);
  }

  /**
   * Allows subclasses to create different {@link ExportDataParams} implementations
   */
  protected ExportDataParams getExportDataParams(MultipartDownloadRequest id,
                                                 String fileName,
                                                 boolean includeRepository,
                                                 String tagName) {
    // Only the user and client UID are read from the request; name, includeRepository and tagName
    // come from the values parsed in the constructor.
    ClientUID clientUID = ClientUID.stringToClientUID(id.getClientUID());
    ModelChangeContext context = new ModelChangeContext(id.getUser(), clientUID);
    return new ExportUserDataParams(context, fileName, includeRepository, tagName);
  }

  private String calculateMD5(File exportFile) throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Calculating MD5");
    }
    // try-with-resources closes the MD5 stream after getHash() has returned the digest of every
    // byte read from the file.
    try (MD5OutputStream mos = new MD5OutputStream()) {
      IBISPluginStreamUtils.readStream(new FileInputStream(exportFile), mos);
      return mos.getHash();
    }
  }

}
