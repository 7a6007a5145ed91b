/*
 * Copies a data stream into a named file and returns a file-based wrapper for that file, or pipes
 * a stream's content to any output stream.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class DataStreamUtil {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DataStreamUtil.class);


  public static DataStreamWrapper createFileBasedCopy(DataStreamWrapper dataStream, String newDataStreamFileName) throws VelnonexException {
    // A file-based source is copied file to file, without reading it through its input stream.
    if (dataStream instanceof DataStreamWrapperImpl.FileBasedDataStreamWrapper) {
      DataStreamWrapperImpl.FileBasedDataStreamWrapper fbDataStream = (DataStreamWrapperImpl.FileBasedDataStreamWrapper) dataStream;
      IBISFileHandler.copyFile(fbDataStream.getFileName(), newDataStreamFileName);
    }
    else {
      FileOutputStream fileOutputStream;
      // A file that cannot be created or opened is rethrown as an VelnonexException before any data
      // is read.
      try {
        fileOutputStream = new FileOutputStream(newDataStreamFileName);
      }
      catch (Exception ex) {
        Tracer.error("writeToFile: file not found: '" + newDataStreamFileName + "'" , ex);
        throw new VelnonexException("createCopy() file not found: '" + newDataStreamFileName + "'" , ex);
      }
      writeToOutputStream(dataStream, fileOutputStream);
    }
    // Returned for both branches, so the result is always file-based whatever the input was.
    return DataStreamWrapper.DataStreamWrapperFactory.createFileBasedInstance(newDataStreamFileName);
  }


  /**
   * Any exception from reading or writing is traced and then wrapped in a VelnonexException.
   */
  public static void writeToOutputStream(DataStreamWrapper dataStream, OutputStream outputStream) throws VelnonexException {
    try {
      IBISPluginStreamUtils.readStream(dataStream.getInputStream(), outputStream);
    }
    catch (Exception ex) {
      Tracer.error("writeToOutputStream", ex);
      throw new VelnonexException("error writing to outputStream", ex);
    }
    finally {
      // Closed in every case, including on failure, so the caller must not write to the stream
      // afterwards.
      IOUtils.closeQuietly(outputStream);
    }
  }

}
