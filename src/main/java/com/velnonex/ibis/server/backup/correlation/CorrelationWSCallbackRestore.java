/*
 * Restores a workflow's correlation sets and web service callback data from the correlation
 * directory of a backup archive into the execution data facade. restoreAll lists the directory and
 * chooses a handler for each file by its name or suffix: correlation sets, stored SOAP requests,
 * request errors, receiver variables and before-callback variables. Each callback handler derives
 * its storage key from the file's last four path elements, prefixed with the user name for
 * non-admin users. It then either copies the file's bytes into a facade stream or loads it as
 * properties.
 */
package com.velnonex.ibis.server.backup.correlation;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CorrelationWSCallbackRestore {

  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  private final ExecutionDataFacade edf;

  public CorrelationWSCallbackRestore(ExecutionContext execCtx) {
    this.edf = execCtx.getDataFacade().getExecutionDataFacade();
  }

  public void restoreAll(IBISUserEntity userEntity, File wfDataDir) throws IOException, VelnonexException {
    // Uses the literal "correlation", which matches CORRELATION_DIR_NAME, the name the backup
    // classes write under.
    File correlationDir = new File(wfDataDir, "correlation");
    Path correlationPath = correlationDir.toPath();
    // A missing directory means the workflow had no callback data, so the method returns without
    // error.
    if (!correlationDir.exists()) {
      Tracer.debug("No webservice callback data in directory=" + correlationDir.getAbsolutePath());
      return;
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Reading correlation data from directory=" + correlationDir.getAbsolutePath());
      }
    }

    // The directory stream returns entries in no fixed order, so the correlation-set file may be
    // handled before or after the callback files. Try-with-resources closes the stream even if a
    // handler throws.
    try (DirectoryStream<Path> correlationDirStream = Files.newDirectoryStream(correlationPath) ) {
      int counter = 0;
      for (Path filePathInCorrelationDir : correlationDirStream) {
        counter++;
        // Logs progress only on every hundredth entry, to keep large directories from flooding the
        // debug log.
        if (Tracer.isDebugEnabled() && (counter % 100) == 0) {
          Tracer.debug("Reading correlation data. counter=" + counter);
        }
        String fileName = filePathInCorrelationDir.getFileName().toString();
        // Files whose names match none of the branches are ignored.
        if (fileName.equals(CorrelationFileConstants.CORRELATION_SETS_FILE_NAME)) {
          restoreCorrelationSets(filePathInCorrelationDir);
        } else if (fileName.endsWith("@soapRequest.xml")) {
          restoreWSCallbackRequest(userEntity, filePathInCorrelationDir);
        } else if (fileName.endsWith("@request.error")) {
          restoreWSCallbackError(userEntity, filePathInCorrelationDir);
        } else if (fileName.endsWith("@receiver.wfsp")) {
          restoreWSReceiverVariables(userEntity, filePathInCorrelationDir);
        } else if (fileName.endsWith("@beforeCallback.wfsp")) {
          restoreWSBeforeCallbackVariables(userEntity, filePathInCorrelationDir);
        }
      }
    }
  }

  /**
   * Does the same as CorrelationSetRestore61 for each entry, but for a file in the newer directory
   * layout: map properties are stored and any other entry is logged and skipped.
   */
  private void restoreCorrelationSets(Path filePath) throws VelnonexException {

    List<IBISProperty> correlationSets = new CorrelationSetReader().read(filePath.toFile());
    for (IBISProperty correlationSet : correlationSets) {
      if (correlationSet instanceof MapProperty) {
        edf.setCorrelationSetInstances((MapProperty) correlationSet);
      } else {
        Tracer.warn("Invalid correlation set=" + correlationSet.toString());
      }
    }
  }

  void restoreWSBeforeCallbackVariables(IBISUserEntity userEntity, Path filePath) throws IOException {
    String key = getKeyForCallbackRelatedFile(userEntity, filePath);
    IBISPropertyHandler ph = new IBISPropertyHandler();
    ph.read(filePath.toFile());
    edf.setVariablesBeforeWSCallback(key, ph);
  }

  String getKeyForCallbackRelatedFile(IBISUserEntity userEntity, Path filePathInCorrelationDir) {
    int nameCount = filePathInCorrelationDir.getNameCount();
    // the key is built from the last 4 path elements, starting with the workflow directory
    String pathStartingWithWorkflowDir = filePathInCorrelationDir.subpath(nameCount - 4, nameCount).toString();
    if (IBISUserEngine.isAdminGroup(userEntity)) {
      return pathStartingWithWorkflowDir;
    }
    // add user prefix for non-admin users
    return userEntity.getUserName() + File.separator + pathStartingWithWorkflowDir;
  }

  void restoreWSReceiverVariables(IBISUserEntity userEntity, Path filePath) throws IOException {
    String key = getKeyForCallbackRelatedFile(userEntity, filePath);
    IBISPropertyHandler ph = new IBISPropertyHandler();
    ph.read(filePath.toFile());
    edf.setWSCallbackVariables(key, ph);
  }

  void restoreWSCallbackError(IBISUserEntity userEntity, Path filePath) throws IOException {
    String key = getKeyForCallbackRelatedFile(userEntity, filePath);
    // Both streams are closed by try-with-resources, and the facade's output stream is closed
    // after the copy.
    try (FileInputStream fis = new FileInputStream(filePath.toFile()); OutputStream os = edf.getErrorOutputStream(key)) {
      IOUtils.copy(fis, os);
    }
  }

  void restoreWSCallbackRequest(IBISUserEntity userEntity, Path filePath) throws IOException {
    String key = getKeyForCallbackRelatedFile(userEntity, filePath);
    try (FileInputStream fis = new FileInputStream(filePath.toFile()); OutputStream os = edf.getOutputStreamForWSCallbackRequest(key)) {
      IOUtils.copy(fis, os);
    }
  }
}
