/*
 * Stores IBISUserPasswordEntity values. The entity writes itself with writeTo. Reading parses the
 * whole stream into a dom4j document with XmlUtil and builds the entity from its root element.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.IBISUserPasswordEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Document;

public class IBISUserLoginExternalizer implements ValueExternalizer<IBISUserPasswordEntity>
{

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(IBISUserPasswordEntity.class);
  }

  @Override
  public Integer getId()
  {
    return 381;
  }

  @Override
  public void writeObject(DataOutputStream output, IBISUserPasswordEntity object) throws IOException
  {
    object.writeTo(output);
  }

  @Override
  public IBISUserPasswordEntity readObject(DataInputStream input) throws IOException
  {
    Document userPasswordDoc;
    try
    {
      // Parsing consumes the stream into a full document before any entity data is read.
      userPasswordDoc = XmlUtil.getDocument(input);
    }
    catch (VelnonexException e)
    {
      // Only the cause is passed on, so the VelnonexException's own message is not part of the
      // IOException.
      throw new IOException("error parsing plugin xml", e.getCause());
    }
    // The root element is expected to hold the complete entity written by writeTo.
    return IBISUserPasswordEntity.fromXMLStream(userPasswordDoc.getRootElement());
  }

}
