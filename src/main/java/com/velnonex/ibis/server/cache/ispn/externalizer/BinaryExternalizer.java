/*
 * Stores Binary cache values as JAXB XML through JAXBUtil. Any JAXB failure in either direction
 * becomes an IOException, so callers only handle one checked exception type.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.datafacade.binarystore.Binary;
import com.velnonex.ibis.utils.JAXBUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.xml.bind.JAXBException;

public class BinaryExternalizer implements ValueExternalizer<Binary>
{

  @Override
  public Integer getId()
  {
    // ID 368 is written in front of each payload and used to find this reader again.
    // ISPNCacheValueExternalizer requires it to be unique and at least 128.
    return 368;
  }

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(Binary.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, Binary object) throws IOException
  {
    try
    {
      JAXBUtil.marshal(object, outputStream);
    }
    catch (JAXBException ex)
    {
      // The JAXBException is kept as the cause, so the real marshalling error stays visible.
      throw new IOException("error marshalling object", ex);
    }
  }

  @Override
  public Binary readObject(DataInputStream inputStream) throws IOException
  {
    try
    {
      return JAXBUtil.unmarshal(inputStream, Binary.class);
    }
    catch (JAXBException ex)
    {
      throw new IOException("error unmarshalling object", ex);
    }
  }

}
