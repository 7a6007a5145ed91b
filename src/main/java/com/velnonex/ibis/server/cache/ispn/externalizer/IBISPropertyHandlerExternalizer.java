/*
 * Writes IBISPropertyHandler values as XML with writeAsXml and reads them back with the
 * IBISPropertyHandler stream constructor. The same ID, 345, covers three registered classes.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * marshalls any IBISPropertyHandler to XML
 * and unmarshalls via the IBISPropertyHandler(InputStream) constructor
 * 
 *
 */
public class IBISPropertyHandlerExternalizer implements ValueExternalizer<IBISPropertyHandler>
{

  public Set<Class<?>> getTypeClasses()
  {
    // ISPNCacheValueExternalizer looks externalizers up by exact value class, so each concrete
    // handler class that should use this externalizer must be listed here.
    return new HashSet<Class<?>>(Arrays.asList(IBISPropertyHandler.class, IBISPluginPropertyHandler.class,
        ModulePropertyHandler.class));
  }

  public Integer getId()
  {
    return 345;
  }

  @Override
  public void writeObject(DataOutputStream output, IBISPropertyHandler object) throws IOException
  {
    object.writeAsXml(output);
  }

  @Override
  public IBISPropertyHandler readObject(DataInputStream input) throws IOException
  {
    // Reading always builds a plain IBISPropertyHandler, whichever of the three classes was
    // written.
    return new IBISPropertyHandler(input);
  }

}
