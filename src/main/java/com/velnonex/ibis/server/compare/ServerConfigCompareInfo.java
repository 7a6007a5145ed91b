/*
 * Fetches the remote server configuration over REST and returns the text it receives as the body
 * of a compare response, typed with the compare area. Connection settings come from the inherited
 * getters, and the request path is the compare area. Unlike the XML-based siblings, no envelope is
 * built and no local data is read. Any failure is logged and rethrown as a VelnonexException.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.data.Method;

public class ServerConfigCompareInfo extends AbstractCompareInfo {

	static final IBISTracer TRACER = IBISTracer
			.getTracer(ServerConfigCompareInfo.class);

	@Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		try {
			RemoteConnectionData connectionData = createConnectionData();
			IBISRESTClient client = new IBISRESTClient();
			CompareResponseData targetServerConfigData = client
					.callRemoteProcessEngine(connectionData);
			CompareResponse responseObject = new CompareResponse();
			// The body is the remote text as received, with no SourceData/TargetData wrapping.
			responseObject.setResponseBody(targetServerConfigData
					.getResponseData());
			// set the response type ie. area of system where compare has done.
			responseObject.setResponseType(getCompareArea());
			return responseObject;
		} catch (Exception ex) {
			TRACER.error(
					"Error while getting the data for Server configuration compare",
					ex);
			throw new VelnonexException(
					"Error while getting the data for Server configuration compare",
					ex);
		}
	}

	/**
	 * private helper method for creating remote connection data
	 * 
	 * @return connectionData
	 */
	private RemoteConnectionData createConnectionData() {
		RemoteConnectionData connectionData = new RemoteConnectionData();
		// The same getCompareArea() value is used for the path and for the response type set
		// above, so the two always match.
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
