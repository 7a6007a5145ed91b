/*
 * Writes strings to the wrapped stream as UTF-8 bytes. An IOException is dropped, so the caller
 * gets no failure signal, and the stream is never flushed or closed here.
 */
package com.velnonex.ibis.benchmark.report.output;

import java.io.IOException;
import java.io.OutputStream;

public class ReportWriter
{

  private final OutputStream stream;

  public ReportWriter(final OutputStream stream)
  {
    this.stream = stream;
  }

  public void write(final String s)
  {
    try
    {
      stream.write(s.getBytes("UTF-8")); //$NON-NLS-1$
    }
    catch (final IOException e)
    {
      // do nothing
    }
  }
}
