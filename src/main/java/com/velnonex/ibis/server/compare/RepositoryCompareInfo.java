/*
 * Fetches the remote repository user tree over REST and wraps it in an XML document that serves as
 * the body of a compare response. doFetchAndCompare builds connection settings with
 * createConnectionData, sends them through a new IBISRESTClient, and passes the returned text to
 * prepareRepositoryResponse. Any exception along the way is logged and rethrown as a
 * VelnonexException. No local repository data is read, so only the TargetData side of the envelope
 * is filled.
 */
package com.velnonex.ibis.server.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.restlet.data.Method;

public class RepositoryCompareInfo extends AbstractCompareInfo {

	
	static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryCompareInfo.class);

	
	@Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		try {
			IBISRESTClient client= new IBISRESTClient();
			CompareResponseData responseData = client
					.callRemoteProcessEngine(createConnectionData());
			return prepareRepositoryResponse(responseData.getResponseData());
		} catch (Exception ex) {
			TRACER.error("Error while getting the data for Repository compare",
					ex);
			throw new VelnonexException(
					"Error while getting the data for Repository compare", ex);
		}

	}

	private CompareResponse prepareRepositoryResponse(String responseData)
			throws XMLStreamException {
		CompareResponse repositoryResponse = new CompareResponse();

		StringWriter writer = new StringWriter();
		
		XMLOutputFactory outputFactory =
			    new WstxOutputFactory();
		XMLStreamWriter xmlWriter = 
			    outputFactory.createXMLStreamWriter(writer);
		
		// The prolog only declares UTF-8; the output goes into a StringWriter, so no bytes are
		// encoded at this point.
		xmlWriter.writeStartDocument("UTF-8", "1.0");

		xmlWriter.writeStartElement(RepositoryCompareInfo.class.getSimpleName());
		
		// SourceData is written empty. This keeps the same SourceData/TargetData shape that
		// SchedulerManagerCompareInfo fills on both sides.
		xmlWriter.writeStartElement("SourceData");
		xmlWriter.writeEndElement();
		
		xmlWriter.writeStartElement("TargetData");
		// writeCharacters escapes markup characters, so the remote text is stored as escaped
		// character data rather than as nested elements.
		xmlWriter.writeCharacters(responseData);
		xmlWriter.writeEndElement();
		
		xmlWriter.writeEndElement();
		xmlWriter.writeEndDocument();
		
		// Flushing before writer.toString() ensures buffered output is in the string.
		xmlWriter.flush();
		xmlWriter.close();
		
		repositoryResponse.setResponseBody(writer.toString());
		// set the response type ie. area of system where compare has done.
		repositoryResponse.setResponseType(getCompareArea());

		return repositoryResponse;
	}

	private RemoteConnectionData createConnectionData() {
		RemoteConnectionData connectionData = new RemoteConnectionData();
		// The path is the fixed suffix "/repository/usertree" appended to getUrl(), not the
		// compare area used for the response type.
		connectionData.setUrl(getUrl() + "/repository/usertree");
		connectionData.setMethod(Method.GET);
		connectionData.setUserName(getUsername());
		connectionData.setPassword(getPassword());
		connectionData.setServerAuth(isServerAuth());
		connectionData.setClientAuth(isClientAuth());
		connectionData.setTrustStore(getTrustStore());
		connectionData.setKeyStore(getKeyStore());
		connectionData.setKeyStorePassword(getKeyStorePassword());
		return connectionData;
	}

	

}
