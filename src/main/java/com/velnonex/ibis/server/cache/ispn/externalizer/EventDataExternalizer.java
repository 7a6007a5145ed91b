/*
 * Hands EventData serialization to EventData. writeTo produces the bytes and EventData.Factory
 * parses them back from an XML input stream, so the two must agree on one format.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.EventData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * serializes EventData objects to XML and from XML
 * 
 *
 */
public class EventDataExternalizer implements ValueExternalizer<EventData>
{

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(EventData.class);
  }

  @Override
  public Integer getId()
  {
    return 359;
  }

  @Override
  public void writeObject(DataOutputStream output, EventData object) throws IOException
  {
    // Whatever writeTo emits must be readable by Factory.createFromXMLInputStream in readObject
    // below.
    object.writeTo(output);
  }

  @Override
  public EventData readObject(DataInputStream input) throws IOException
  {
    return EventData.Factory.createFromXMLInputStream(input);
  }

}
