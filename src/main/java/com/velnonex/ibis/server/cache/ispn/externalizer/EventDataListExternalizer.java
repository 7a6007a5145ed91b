/*
 * Hands EventDataList serialization to EventDataList. writeTo produces the bytes and the static
 * createFromXMLInputStream parses them back, so both must keep one shared format.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.EventDataList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * serializes EventDataList objects to XML and from XML
 * 
 *
 */
public class EventDataListExternalizer implements ValueExternalizer<EventDataList>
{

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(EventDataList.class);
  }

  @Override
  public Integer getId()
  {
    return 360;
  }

  @Override
  public void writeObject(DataOutputStream output, EventDataList object) throws IOException
  {
    object.writeTo(output);
  }

  @Override
  public EventDataList readObject(DataInputStream input) throws IOException
  {
    // Parsing is done by EventDataList, so this method adds no framing or version handling of its
    // own.
    return EventDataList.createFromXMLInputStream(input);
  }

}
