/*
 * Stores ClientSubscriptionInfo cache values as JAXB XML through JAXBUtil. getTypeClasses and
 * getId let ISPNCacheValueExternalizer dispatch to this class by exact value class when writing
 * and by ID 347 when reading. Both directions turn JAXB failures into IOExceptions that keep the
 * original cause.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.ClientSubscriptionInfo;
import com.velnonex.ibis.utils.JAXBUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * marshlls/unmarshalls ClientSubscriptionInfo objects using JAXB
 * 
 *
 */
public class ClientSubscriptionInfoExternalizer implements ValueExternalizer<ClientSubscriptionInfo>
{

  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(ClientSubscriptionInfo.class);
  }

  public Integer getId()
  {
    // The ID must stay unique among registered externalizers and at least 128, or
    // ISPNCacheValueExternalizer rejects it at construction.
    return 347;
  }

  @Override
  public void writeObject(DataOutputStream output, ClientSubscriptionInfo object) throws IOException
  {
    try
    {
      JAXBUtil.marshal(object, output);
    }
    catch (JAXBException e)
    {
      // The JAXBException is kept as the cause, so callers only handle IOException.
      throw new IOException("error marshalling object", e);
    }
  }

  @Override
  public ClientSubscriptionInfo readObject(DataInputStream input) throws IOException
  {
    try
    {
      return JAXBUtil.unmarshal(input, ClientSubscriptionInfo.class);
    }
    catch (JAXBException e)
    {
      throw new IOException("error unmarshalling object", e);
    }
  }

}
