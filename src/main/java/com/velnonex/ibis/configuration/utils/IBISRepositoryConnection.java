/*
 * Sends a global search to the server for one user and client: the search type, texts and areas
 * are written as a small XML request, passed through the client interface's getObject call, and
 * the reply is deserialized into a map of result lists. The connection holds only the client, user
 * and client id given at construction, and a shared static StAX factory supplies the XML writers.
 */
package com.velnonex.ibis.configuration.utils;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class IBISRepositoryConnection {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISRepositoryConnection.class);
	
    protected final I_IBISClientInterface ibisClient;
    private final String user;
    private final String clientUID;
    
    private static final XMLOutputFactory outputFactory = new WstxOutputFactory();
	
	public IBISRepositoryConnection(final I_IBISClientInterface client, final String user, final String clientUID) {
		this.ibisClient = client;
		this.user = user;
		this.clientUID = clientUID;
	}
	
    /**
	 * Start a search on a repository.
	 * @throws VelnonexException 
	 */
	public Map<String, List<GlobalSearchResult>> searchForRepository(String[] searchTexts, List<String> searchAreas, short searchType) throws VelnonexException {
		
		try {
			//XML-Structure:
			//SearchType
			//SearchTexts
			//SearchArea
			
			StringWriter writer = new StringWriter();
			XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
			xmlWriter.writeStartDocument("UTF-8", "1.0");
			xmlWriter.writeStartElement("GlobalSearch");
			
			//write SearchType
			xmlWriter.writeStartElement("SearchType");
			xmlWriter.writeCharacters(String.valueOf(searchType));
			xmlWriter.writeEndElement();
			
			//write SearchTexts
			xmlWriter.writeStartElement("SearchTexts");
			// searchTexts must not be null; each entry becomes its own SearchText child inside the
			// single SearchTexts wrapper.
			for (int i=0; i<searchTexts.length; i++) {
				xmlWriter.writeStartElement("SearchText");
				xmlWriter.writeCharacters(searchTexts[i]);
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			
			//write SearchArea
			for (int i=0; i<searchAreas.size(); i++) {
				// Areas are written directly under GlobalSearch with no wrapper, so areas
				// ["A","B"] give two sibling SearchArea elements after SearchTexts.
				xmlWriter.writeStartElement("SearchArea");
				xmlWriter.writeCharacters(searchAreas.get(i));
				xmlWriter.writeEndElement();
			}

			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();

			TRACER.debug(writer.toString());

			String res = getObjectFromServerForRepository(writer.toString());

			// Unchecked cast: the deserialized reply is returned as the result map without
			// checking its type.
			return (Map<String, List<GlobalSearchResult>>) XStreamUtil.getDeserializedObjectWithStaxDriver(res);
		}
		catch (Exception ex) {
			// Every failure, including the server call and deserialization, is rethrown wrapped in
			// one VelnonexException.
			throw new VelnonexException("Exception thrown while building the request for repository search", ex);
		}
	}
	
	private String getObjectFromServerForRepository(String objectType) throws VelnonexException {
		String usedAdditionalUserGroup = CurrentUser.getUsedAdditionalUserGroup();
		String switchUserGroup = "";
		if (usedAdditionalUserGroup != null) {
			// Example: group "G" makes the suffix "@@@SwitchUserGroupG"; with no group the suffix
			// stays empty.
			switchUserGroup = "@@@SwitchUserGroup" + usedAdditionalUserGroup;
		}

		// The request XML is the third argument; the second joins a fixed prefix, the client id
		// and the optional group suffix.
		return ibisClient.getObject(user, "RepoSearch###" + clientUID + switchUserGroup, objectType);
	}
}
