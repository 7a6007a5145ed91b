/*
 * Writes the connection details of a compare target as XML child elements into an element that a
 * StAX writer already has open.
 */
package com.velnonex.ibis.configuration.compare.helper;

import com.velnonex.ibis.configuration.compare.CompareInputData;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CompareInputHelper
{
  
	/**
	 * Emits url, username and password, then an ssl element holding serverAuth, clientAuth,
	 * trustStore, keyStore and keyStorePassword, e.g.
	 * <url>…</url>…<ssl><serverAuth>true</serverAuth>…</ssl>. Every start is matched by an end, so
	 * the caller's open element is still the current one afterwards. The caller must start that
	 * element beforehand and close it itself.
	 */
	public void addServerDetails(XMLStreamWriter xmlWriter, CompareInputData compareInputData) throws XMLStreamException
	{
		xmlWriter.writeStartElement("url");
		xmlWriter.writeCharacters(compareInputData.getBaseUrl());
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("username");
		xmlWriter.writeCharacters(compareInputData.getUserName());
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("password");
		xmlWriter.writeCharacters(compareInputData.getPassword());
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("ssl"); 
		
		xmlWriter.writeStartElement("serverAuth");
		// The flags are written as the text "true" or "false".
		xmlWriter.writeCharacters(String.valueOf(compareInputData.isServerAuth()));
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("clientAuth");
		xmlWriter.writeCharacters(String.valueOf(compareInputData.isClientAuth()));
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("trustStore");
		xmlWriter.writeCharacters(compareInputData.getTrustStore());
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("keyStore");
		xmlWriter.writeCharacters(compareInputData.getKeyStore());
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("keyStorePassword");
		xmlWriter.writeCharacters(compareInputData.getKeyStorePassword());
		xmlWriter.writeEndElement();
		
		xmlWriter.writeEndElement();
	}
}
