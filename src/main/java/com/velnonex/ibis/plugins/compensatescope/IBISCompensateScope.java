package com.velnonex.ibis.plugins.compensatescope;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * IBISCompensateScope
 * <p>
 * Server-side part of the Compensate Scope module; it only traces its execution.
 *
 */
public class IBISCompensateScope implements I_IBISPluginInterface
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCompensateScope.class);

  /**
   * Ignores all input and property streams and writes nothing to the outputs.
   */
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException
  {
    Tracer.log("execute");
  }
}
