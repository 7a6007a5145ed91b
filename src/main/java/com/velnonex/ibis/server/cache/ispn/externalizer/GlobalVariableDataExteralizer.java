/*
 * Stores GlobalVariableDefinition values as XML. On write, the definition builds a DOM element
 * inside a fresh Xerces document, and XmlW3CUtil serializes that element to the stream. On read, a
 * new empty definition fills itself from the XML stream. The element built by writeToElement and
 * the parser in fromXMLStream must therefore agree on one format.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GlobalVariableDataExteralizer implements ValueExternalizer<GlobalVariableDefinition>
{

  /**
   * Used only for the debug message written before each serialization.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(GlobalVariableDataExteralizer.class);

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(GlobalVariableDefinition.class);
  }

  @Override
  public Integer getId()
  {
    return 380;
  }

  @Override
  public void writeObject(DataOutputStream outputStream, GlobalVariableDefinition globalVariableDefinition)
      throws IOException
  {
    writeWorkflowDataToStream(globalVariableDefinition, outputStream);
  }

  /**
   * Write the global variable which shall be marshalled to the outputStream.
   *
   * @param globalVariable The global variable that shall be marshalled.
   * @param outputStream The stream the global variable shall be written to.
   * @throws IOException If an error occurs during the marshalling process.
   */
  private void writeWorkflowDataToStream(GlobalVariableDefinition globalVariable, DataOutputStream outputStream)
      throws IOException
  {
    // The check avoids building the message string when debug logging is off.
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("\"-----CACHE----- writeTo: GlobalVariable=\"" + globalVariable);
    }
    // The document only acts as an owner and factory for the element created by writeToElement. It
    // is never written as a whole; only the returned element is streamed.
    Document document = new DocumentImpl();
    Element workflowElement = globalVariable.writeToElement(document);
    try
    {
      XmlW3CUtil.convertToOutputStream(workflowElement, outputStream, true);
    }
    catch (TransformerException e)
    {
      // A transformer failure is reported to callers as an IOException.
      throw new IOException("Error writing workflow xml to output stream");
    }
  }

  @Override
  public GlobalVariableDefinition readObject(DataInputStream inputStream) throws IOException
  {
    // Reading creates an empty definition and lets fromXMLStream populate it from the stream.
    GlobalVariableDefinition gvData = new GlobalVariableDefinition();
    gvData.fromXMLStream(inputStream);
    return gvData;
  }
}
