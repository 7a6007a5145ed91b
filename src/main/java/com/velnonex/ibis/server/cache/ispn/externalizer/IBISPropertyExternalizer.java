/*
 * Writes any IBISProperty as UTF-8 XML through a StAX writer, and reads it back through
 * PropertyFactory. getTypeClasses registers every property class known to PropertyFactory, so each
 * concrete subtype is routed here by exact class lookup.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * marshalls any IBISProperty to XML
 * an unmarshalls via the PropertyFactory
 * 
 *
 */
public class IBISPropertyExternalizer implements ValueExternalizer<IBISProperty>
{

  public Set<Class<?>> getTypeClasses()
  {
    // The result is a new HashSet, so adding the base class does not touch the set returned by the
    // factory. Property types registered with PropertyFactory after this runs are not included.
    Set<Class<?>> res = new HashSet<Class<?>>(PropertyFactory.getInstance().getRegisteredTypeClasses());
    res.add(IBISProperty.class);
    return res;
  }

  public Integer getId()
  {
    return 350;
  }

  @Override
  public void writeObject(final DataOutputStream output, final IBISProperty object) throws IOException
  {
    // Set to false only when the property's own XML writing fails. It decides how the writer is
    // closed below.
    boolean writeSuccessful = true;
    IBISXMLStreamWriter writer = null;
    try
    {
      // The writer encodes characters to UTF-8 on top of the caller's stream.
      writer = new IBISXMLStreamWriter(new OutputStreamWriter(output, "UTF-8"));
      object.write(writer);
    }
    catch (XMLStreamException ex)
    {
      //output stream was not written completely
      writeSuccessful = false;
      throw new IOException(ex);
    }
    finally
    {
      // On success the close may throw, so a failure to finish the output is reported. After an
      // XMLStreamException the close is quiet, so the original exception is the one propagated.
      if (writeSuccessful)
      {
        StAXUtils.closeWriterThrowingIOEx(writer);
      }
      else
      {
        StAXUtils.closeWriterQuietly(writer);
      }
    }
  }

  @Override
  public IBISProperty readObject(DataInputStream input) throws IOException
  {
    // PropertyFactory decides from the XML which property type to create.
    return PropertyFactory.createProperty(input);
  }

}
