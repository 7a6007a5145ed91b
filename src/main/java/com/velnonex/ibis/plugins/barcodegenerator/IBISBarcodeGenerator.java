/*
 * Entry point that the plugin framework calls. Each execute call is passed unchanged to one
 * IBISBarcodeGenerator_impl, which the constructor creates once and this object then reuses for
 * every call.
 */
package com.velnonex.ibis.plugins.barcodegenerator;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISBarcodeGenerator implements I_IBISPluginInterface
{
  static IBISTracer Tracer = IBISTracer.getTracer(IBISBarcodeGenerator.class);
  private IBISBarcodeGenerator_impl impl = null;
  
  public IBISBarcodeGenerator()
  {
    super();
    
    // The impl keeps no instance fields, so sharing one instance across calls carries no state
    // between them.
    impl = new IBISBarcodeGenerator_impl();
  }

  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
      OutputStream[] propertyOutputMessages) throws VelnonexException
  {
    impl.execute(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
  }
}
