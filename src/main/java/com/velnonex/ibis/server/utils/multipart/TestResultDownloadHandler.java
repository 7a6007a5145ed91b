/*
 * Serves test watch-mode results of a workflow execution to a multipart download, choosing the
 * source by the requested name. Names that do not end in .wfsp are streamed directly from the
 * execution data facade with the size it reports. .wfsp names load a variables property set,
 * serialize it into memory and hand over that buffer with its byte count. Any failure is traced at
 * debug level and rethrown as "Unable to download".
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class TestResultDownloadHandler implements MultipartDownloadHandler{
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(TestResultDownloadHandler.class);
  
  private final String fileName;
  private final MultipartDownloadRequest id;
  
  public TestResultDownloadHandler(MultipartDownloadRequest id,String fileName) {
    this.fileName = fileName;
    this.id = id;
  }

  public MultipartDownloadRequest getDownloadRequest() {
    return this.id;
  }

  public void init(MultipartDownload dl) throws VelnonexException {
    try {
      Tracer.debug("init DL for: "+this.fileName);
      // For example "run1.log" is served as a raw stream, while "run1.wfsp" is served as
      // serialized variables.
      if (!this.fileName.endsWith(".wfsp")) {
        InputStream is;
        Tracer.debug("TestResultDownloadHandler --> request for stream!");
        is = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeInputStream(this.fileName);
        dl.setInputStream(is);
        dl.setSize(IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeStreamSize(this.fileName));
      } else {
        IBISPropertyHandler variables = null;
        Tracer.debug("TestResultDownloadHandler --> request for variables!");
        // For "x_vm.wfsp" the exact name is tried first; if that file is not found, every "_vm" is
        // removed and "x.wfsp" is loaded instead.
        if (this.fileName.contains("_vm")) {
          try {
            variables = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeVariables(this.fileName);
          }
          catch (FileNotFoundException e) {
            variables = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeVariables(this.fileName.replace("_vm", ""));
          }
        }
        else
          variables = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeVariables(this.fileName);
        // Serializing into memory first means the size is known before the stream is handed to the
        // download.
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        variables.save(baos);
        dl.setInputStream(baos.getInputStream());
        dl.setSize(baos.getSize());
      }
    } catch (Exception ex) {
      Tracer.debug(ex);
      throw new VelnonexException("Unable to download", ex);
    }    
  }

}
