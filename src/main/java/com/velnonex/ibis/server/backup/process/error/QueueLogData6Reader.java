/*
 * Reads a text file as UTF-8 and returns its lines in file order, one list element per line, with
 * line terminators removed by BufferedReader. An empty file yields an empty list.
 */
package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.server.log.QueueLogData;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class QueueLogData6Reader {

  final private static IBISTracer Tracer = IBISTracer.getTracer(QueueLogData.class);

  public List<Object> read(File file) throws IOException {
    boolean debugEnabled = Tracer.isDebugEnabled();
    if (debugEnabled) {
      Tracer.debug( "parse: file = " + file );
    }
    // Every element is a String, although the list is typed as Object.
    List<Object> columnValues = new ArrayList<Object>();
    InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(streamReader);
      String nextValue;
      while ((nextValue = reader.readLine()) != null) {
        columnValues.add(nextValue);
      }
    } finally {
      // Closing the BufferedReader also closes the wrapped reader and file, and closeQuietly hides
      // errors from closing, so only errors from reading reach the caller.
      IOUtils.closeQuietly(reader);
    }
    if (debugEnabled) {
      Tracer.debug( "parse: after read lines" );
    }
    
    return columnValues;
  }

}
