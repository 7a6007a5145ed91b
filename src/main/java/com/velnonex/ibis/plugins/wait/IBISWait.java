/*
 * Passes the first input stream through to the first output stream unchanged, as a plugin
 * execution step. Only index 0 of the input and output arrays is used, and the property streams
 * are ignored.
 */
package com.velnonex.ibis.plugins.wait;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Forwards the incoming message unchanged to the output.
 *
 */
public class IBISWait implements I_IBISPluginInterface
{
  private static IBISTracer Tracer = IBISTracer.getTracer(IBISWait.class);

  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
                      OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException
  {
    Tracer.log("execute");

    try
    {
      // forward message
      IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
      outputMessages[0].close();
    }
    catch (Exception e)
    {
      // Any failure while copying or closing is only logged, so execute returns normally and the
      // caller never sees the exception.
      Tracer.error("Ignore exception in IBISWait.execute ", e);
    }
  }
}
