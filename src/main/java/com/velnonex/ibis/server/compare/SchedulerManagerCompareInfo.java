/*
 * Compares Scheduler Manager data between this server and a remote one by putting both sides into
 * one XML document. doFetchAndCompare reads the local data through CompareHelper, requests the
 * remote data at the base URL plus the compare area, and passes both to prepareCompareResponse.
 * That method writes a root element named after this class with SourceData holding the local text
 * and TargetData holding the remote text. IOException and XMLStreamException are rethrown as an
 * "Invalid data" VelnonexException without logging. Every other exception is logged and wrapped
 * with a Scheduler Manager message.
 */
package com.velnonex.ibis.server.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.restlet.data.Method;

public class SchedulerManagerCompareInfo extends AbstractCompareInfo {
	static final IBISTracer TRACER = IBISTracer
			.getTracer(SchedulerManagerCompareInfo.class);

	@Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		try {
			// Local data is read before the remote call, so a failure here skips the network
			// request.
			CompareHelper compareHelper = new CompareHelper();
			String sourceSchedulerManagerData = compareHelper
					.getSchedulerManagerData();
			RemoteConnectionData connectionData = createConnectionData();
			IBISRESTClient client = new IBISRESTClient();
			CompareResponseData targetSchedulerManagerData = client
					.callRemoteProcessEngine(connectionData);
			return prepareCompareResponse(sourceSchedulerManagerData,
					targetSchedulerManagerData);
		} catch (IOException | XMLStreamException ex) {
			throw new VelnonexException("Invalid data", ex);
		} catch (Exception ex) {
			TRACER.error(
					"Error while getting the data for Scheduler Manager compare",
					ex);
			throw new VelnonexException(
					"Error while getting the data for Scheduler Manager compare",
					ex);
		}
	}

	private CompareResponse prepareCompareResponse(
			String sourceSchedulerManagerData,
			CompareResponseData targetSchedulerManagerData)
			throws XMLStreamException {
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory
				.createXMLStreamWriter(writer);
		xmlWriter.writeStartDocument("UTF-8",
				"1.0");
		xmlWriter.writeStartElement(SchedulerManagerCompareInfo.class
				.getSimpleName());
		xmlWriter.writeStartElement("SourceData");
		// Both sides are written with writeCharacters, so any markup in the data is escaped rather
		// than nested.
		xmlWriter.writeCharacters(sourceSchedulerManagerData);
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("TargetData");
		xmlWriter.writeCharacters(targetSchedulerManagerData.getResponseData());
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndDocument();
		// Flushing before writer.toString() ensures buffered output is in the string.
		xmlWriter.flush();
		xmlWriter.close();

		CompareResponse responseObject = new CompareResponse();
		responseObject.setResponseBody(writer.toString());
		// set the response type ie. area of system where compare has done.
		responseObject.setResponseType(getCompareArea());
		return responseObject;
	}

	private RemoteConnectionData createConnectionData() {
		RemoteConnectionData connectionData = new RemoteConnectionData();
		// The compare area is both the path segment and the response type. For example, if
		// getCompareArea() returned "scheduler", the request goes to getUrl() + "/scheduler" and
		// the response is typed "scheduler".
		connectionData.setUrl(getUrl() + "/" + getCompareArea());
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
