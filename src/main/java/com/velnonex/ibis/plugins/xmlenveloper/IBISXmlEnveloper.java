/*
 * Wraps the first input stream in an XML document that has a single element, named by the
 * configured tag. The input is written either as one CDATA section or as escaped character data.
 * Settings come from the first property stream, and the first output stream receives the result.
 * The property keys here are the ones that XmlEnveloperPanel writes. Any failure is rethrown as an
 * InternalPluginError that names the plugin.
 */
package com.velnonex.ibis.plugins.xmlenveloper;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

/**
 * Enveloper-Plugin for IBIS-Server
 * 
 */
public class IBISXmlEnveloper implements I_IBISPluginInterface
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlEnveloper.class);

  /** property settings for the xml-envelope **/
  public static final String OPTION_ENCODING = "XmlEnveloperEncoding";
  /**
   * Charset used to decode the input. It is separate from OPTION_ENCODING, which sets the charset
   * of the output document.
   */
  public static final String OPTION_SOURCEENCODING = "XmlEnveloperSourceEncoding";
  public static final String OPTION_TAG = "XmlEnveloperTag";
  public static final String OPTION_CDATA = "XmlEnveloperUseCDATA";

  /** defaults **/
  public static final String DEFAULT_TAG = "DATA";

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException
  {

    Tracer.debug("IBISXmlEnveloper.execute");

    // Settings are read only from the first property stream, so that stream is required even
    // though every string setting has a default.
    if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null)
    {
      throw new VelnonexException("MissingPropertyMessage");
    }

    if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
    {
      throw new VelnonexException("MissingOutputMessage");
    }

    try
    {
      // get Properties
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
      String tag = propertyHandler.getProperty(IBISXmlEnveloper.OPTION_TAG, IBISXmlEnveloper.DEFAULT_TAG);  
      // Falls back to ISO-8859-1 when the property is absent. The source encoding below does the
      // same.
      String encoding = propertyHandler.getProperty(IBISXmlEnveloper.OPTION_ENCODING, "ISO-8859-1");      
      String sourceEncoding = propertyHandler.getProperty(IBISXmlEnveloper.OPTION_SOURCEENCODING, "ISO-8859-1");
      boolean useCdata = propertyHandler.getBoolProperty(IBISXmlEnveloper.OPTION_CDATA);

      // The writer's charset is the same one declared in writeStartDocument, so the declared
      // encoding matches the bytes written.
      Writer writer = new OutputStreamWriter(outputMessages[0], encoding);
      IBISXMLStreamWriter out = new IBISXMLStreamWriter(writer, 0, false, false);
      // generate xml-envelope tag
      out.writeStartDocument(encoding, "1.0");
      
      out.writeStartElement(tag);      
      if (useCdata)
      {
        //read inputStream to String
        String res = IBISUtilsHandler.readStream(inputMessages[0]).toString(sourceEncoding);
        out.writeCData(res);
      }
      else
      {
        // The non-CDATA path hands a decoded reader to the writer instead of a prebuilt string.
        InputStreamReader source = new InputStreamReader(inputMessages[0], sourceEncoding);
        out.writeCharacters(source);
      }      
      out.writeEndElement();
      out.writeEndDocument();
      out.flush();
      out.close();
    }
    catch (XMLStreamException e)
    {
      // Reports a stream-writing failure under the InvalidCharaters key. The exception passed on
      // as the cause is this new one, not e.
      VelnonexException xe = new VelnonexException("InvalidCharaters");
      Tracer.error(xe);
      throw new VelnonexException("InternalPluginError", xe, "XML Enveloper");
    }
    catch (Exception e)
    {
      Tracer.error(e);
      throw new VelnonexException("InternalPluginError", e, "XML Enveloper");
    }
  }
}
