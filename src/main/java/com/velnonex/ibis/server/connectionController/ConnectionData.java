/*
 * Holds what is known about one remote connection: its URL, type, version, ping interval, time of
 * last ping and an XML element describing it. The element is kept both as a dom4j tree and as its
 * XML text, and only the text survives Java serialization. getElement rebuilds the tree from that
 * text when needed. writeTo and read turn the object into a small connectionData XML document with
 * one child per field and back again. isAfterPing uses the two ping values to tell whether the
 * connection has gone silent.
 */
package com.velnonex.ibis.server.connectionController;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Internal data structure
 * 
 * 
 */
public class ConnectionData implements Serializable
{

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer( ConnectionData.class );
	
	private static final String ELEMENTNAME_CONNECTIONDATA = "connectionData";
	private static final String ELEMENTNAME_REMOTEURL = "remoteUrl";
    private static final String ELEMENTNAME_TYPE = "type";
    private static final String ELEMENTNAME_VERSION = "version";
    private static final String ELEMENTNAME_ELEMENTSTRING = "elementString";
    private static final String ELEMENTNAME_PINGTIME = "pingTime";
    private static final String ELEMENTNAME_LASTPING = "lastPing";

	String remoteUrl;
	String version;
	String type;
	long pingTime;
	long lastPing;
	/**
	 * Transient, so Java serialization skips it; after deserialization it is null until getElement
	 * parses elementString.
	 */
	transient Element element;
    /**
     * Serialized text of element; this is the only form of the element that writeTo stores and
     * read gets back.
     */
    String elementString;
	
	/**
	 * Stores the element's asXML() text alongside the parsed element, so element must not be null
	 * here; lastPing starts at the current time.
	 */
	public ConnectionData(String remoteUrl, String version, long pingTime, Element element, String type)
	{
		if (Tracer.isDebugEnabled())
		{
			IBISConnectionController.Tracer.debug("ConnectionData: constructor, remoteUrl  = " + remoteUrl
					     + ", pingTime  = " + pingTime + ", element = " + element + ", version  = " + version
					     + ", type = " + type);
		}

		this.remoteUrl = remoteUrl;
		this.pingTime = pingTime;
		this.element = element;
        this.elementString = element.asXML();
		this.version = version;
		this.type = type;
		setLastPing();
	}
	
  /**
   * Takes only the XML text; element stays null until getElement or parseElementString fills it
   * in.
   */
  public ConnectionData(String remoteUrl, String version, long pingTime, String elementString, String type)
  {
    if (Tracer.isDebugEnabled())
    {
      IBISConnectionController.Tracer.debug("ConnectionData: constructor, remoteUrl  = " + remoteUrl
                                            + ", pingTime  = " + pingTime + ", element = " + element + ", version  = " + version
                                            + ", type = " + type);
    }

    this.remoteUrl = remoteUrl;
    this.pingTime = pingTime;
    this.elementString = elementString;
    this.version = version;
    this.type = type;
    setLastPing();
  }
  
  /**
   * Used by read to build element eagerly, so malformed text fails there rather than later in
   * getElement.
   */
  private void parseElementString(String s) throws VelnonexException
  {
    element = XmlUtil.getDocument( s.getBytes() ).getRootElement();
  }
	

	/**
	 * True once three ping intervals have passed without a ping: with lastPing 1000 and pingTime
	 * 10000, time 31000 gives false and 31001 gives true.
	 */
	public boolean isAfterPing(long time)
	{
		return lastPing + 3 * pingTime < time;
	}
	
	public String getRemoteUrl()
	{
		return remoteUrl;
	}
	
	/**
	 * Stamps the current wall-clock time in milliseconds; both constructors call it, so a new
	 * object counts as just pinged.
	 */
	public void setLastPing()
	{
		lastPing = System.currentTimeMillis();
	}
	
	/**
	 * Lets read restore the stored time after the constructor has already set lastPing to now.
	 */
	private void setLastPing(long l)
	{
		lastPing = l;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * A null type is replaced on first call and kept: URLs containing "IBISSoapServlet" become
	 * "velnonex IS", any other becomes "Remote Connector". writeTo reads the field directly, so it
	 * writes null if getType was never called on a null type.
	 */
	public String getType()
	{
		if (type == null)
		{
		    if (remoteUrl.indexOf("IBISSoapServlet") != -1)
		    {
		        type = "velnonex IS";
		    } else
		    {
		        type = "Remote Connector";
		    }
		}
		return type;
	}
	
	/**
	 * Parses elementString lazily, which covers objects whose transient element was dropped by
	 * serialization and objects built from the string constructor.
	 */
	public Element getElement()
	{
	  if(element == null)
	  {
	    element = XmlUtil.parseTextAsElement(elementString);
	  }
	  
		return element;
	}

	@Override
	public String toString()
	{
		return remoteUrl;
	}

	public void setVersion(String v)
	{
		IBISConnectionController.Tracer.debug("setVersion: version = " + v);
		version = v;
	}

	/**
	 * Builds a W3C DOM with the Xerces DocumentImpl: a connectionData root marked version 1.0 and
	 * six text children in the order remoteUrl, type, version, elementString, pingTime, lastPing.
	 * The element XML goes in as text content, not as child nodes. A TransformerException while
	 * writing is rethrown as IOException.
	 */
	public void writeTo(OutputStream output) throws IOException
	{
		Document connectionDataDoc = new DocumentImpl();
		org.w3c.dom.Element connectionDataElement = connectionDataDoc
				.createElement(ELEMENTNAME_CONNECTIONDATA);
		connectionDataElement.setAttribute("version", "1.0");
		connectionDataDoc.appendChild(connectionDataElement);
		org.w3c.dom.Element remoteUrlElement = XmlW3CUtil.addElement(
				connectionDataElement, ELEMENTNAME_REMOTEURL);
		org.w3c.dom.Element typeElement = XmlW3CUtil.addElement(
				connectionDataElement, ELEMENTNAME_TYPE);
		org.w3c.dom.Element versionElement = XmlW3CUtil.addElement(
                connectionDataElement, ELEMENTNAME_VERSION );
		org.w3c.dom.Element elementStringElement = XmlW3CUtil.addElement(
                connectionDataElement, ELEMENTNAME_ELEMENTSTRING );
		org.w3c.dom.Element pingTimeElement = XmlW3CUtil.addElement(
                connectionDataElement, ELEMENTNAME_PINGTIME );
		org.w3c.dom.Element lastPingElement = XmlW3CUtil.addElement(
                connectionDataElement, ELEMENTNAME_LASTPING );

		

		remoteUrlElement.setTextContent(remoteUrl);
		typeElement.setTextContent(type);
		versionElement.setTextContent(version);
		elementStringElement.setTextContent(elementString);
		pingTimeElement.setTextContent(Long.toString( pingTime ));
		lastPingElement.setTextContent(Long.toString( lastPing ));
		
		try
		{
			XmlW3CUtil.convertToOutputStream(connectionDataDoc, output);
		}
		catch (TransformerException e)
		{
			throw new IOException(
					"Error writing to OutputStream", e);
		}
	}
	
	/**
	 * Inverse of writeTo: parse errors and a wrong root element become IOException, while pingTime
	 * and lastPing go through Long.parseLong, whose NumberFormatException is not wrapped.
	 */
	public static ConnectionData read(InputStream input) throws IOException
	{
		if (Tracer.isDebugEnabled())
        {
            Tracer.debug("VersionData.read()");
        }

		Document connectionDataDocument;
		try
		{
			connectionDataDocument = XmlW3CUtil.getDocument(input);
		}
		catch (SAXException e)
		{
			throw new IOException("Error parsing inputStream", e);
		}
		org.w3c.dom.Element connectionDataElement = connectionDataDocument.getDocumentElement();
		if (!ELEMENTNAME_CONNECTIONDATA.equals(connectionDataElement.getNodeName()))
		{
			throw new IOException("Unmarshaling the connection data: wrong root element found!");
		}
        String remoteUrl = XmlW3CUtil.getElementTextByName(connectionDataElement, 
                ELEMENTNAME_REMOTEURL);
        String type = XmlW3CUtil.getElementTextByName(connectionDataElement,
                ELEMENTNAME_TYPE);
        String version = XmlW3CUtil.getElementTextByName(connectionDataElement,
                ELEMENTNAME_VERSION);
        String elementString = XmlW3CUtil.getElementTextByName(connectionDataElement,
                ELEMENTNAME_ELEMENTSTRING);
        long pingTime = Long.parseLong(XmlW3CUtil.getElementTextByName(connectionDataElement,
                ELEMENTNAME_PINGTIME));
        long lastPing = Long.parseLong(XmlW3CUtil.getElementTextByName(connectionDataElement,
                ELEMENTNAME_LASTPING));

		// The constructor stamps lastPing with the current time, so the stored value must be set
		// afterwards to survive the round trip.
		ConnectionData connectionData = new ConnectionData(remoteUrl, version, pingTime, elementString, type);
		connectionData.setLastPing(lastPing);
		try
        {
            // Parses eagerly so a bad elementString is reported here as IOException instead of
            // leaving element null for getElement to parse later.
            connectionData.parseElementString( elementString );
        } catch (VelnonexException e)
        {
            Tracer.error("Cannot parse element string to document", e);
            throw new IOException(e);
        }
		return connectionData;
	}
	
}
