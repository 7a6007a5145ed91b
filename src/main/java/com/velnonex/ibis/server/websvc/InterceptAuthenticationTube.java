/*
 * Server-side JAX-WS filter tube that checks each incoming request before it reaches the next
 * tube. The Authorization HTTP header is read from the packet's request headers and handed to the
 * endpoint's checkAuthorization. On failure the tube sets an HTTP status on the packet and throws,
 * so the next tube never sees the request. The endpoint's AuthFailureUse401Status property chooses
 * between 401 with a basic WWW-Authenticate challenge and the default of 500. Other callbacks pass
 * through, and copy wraps a cloned tubeline around the same endpoint.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.NextAction;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.api.pipe.TubeCloner;
import com.sun.xml.ws.api.pipe.helper.AbstractFilterTubeImpl;
import com.sun.xml.ws.api.pipe.helper.AbstractTubeImpl;
import com.sun.xml.ws.rx.RxRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.ws.handler.MessageContext;

/**
 * 
 *
 * {@link InterceptAuthenticationTube} authenticates a requester of a web service
 *
 *
 */
public class InterceptAuthenticationTube extends AbstractFilterTubeImpl{

	private final WebServiceEndpoint myEndpoint;
	
	
	InterceptAuthenticationTube(Tube nextTube, WebServiceEndpoint theEndpoint) {
		super(nextTube);
		myEndpoint = theEndpoint;
	}

	@Override
	public NextAction processRequest(Packet request) {
		if (!isAuthenticated(request)){
			returnErrorCodeAndThrowException(request);
		}
		return next.processRequest(request);
	}
	
	private boolean isAuthenticated(Packet request){
		String authString = getAuthString(request);
		return myEndpoint.checkAuthorization(authString);
	}
	
	private String getAuthString(Packet request){
		Map<String, Object> requestMap = request.asMapIncludingInvocationProperties();
		// With no property map, the header lookup is skipped and null is handed to
		// checkAuthorization, which then decides the outcome.
		if (requestMap == null){
			return null;
		}
		Object headerObject = requestMap.get(MessageContext.HTTP_REQUEST_HEADERS);
		return WebServiceConnectorUtil.getSingleHttpHeaderValue((Map<String, List<String>>) headerObject, "Authorization");
	}
	

	@Override
	public NextAction processResponse(Packet response) {
		return next.processResponse(response);
	}
	
	/**
	 * This always ends by throwing, so processRequest never reaches the next tube after a failed
	 * check. The status and headers are written into the map of the packet passed in, which is the
	 * request packet.
	 */
	private void returnErrorCodeAndThrowException(Packet response){
		if (myEndpoint.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("AuthFailureUse401Status", false)){
			response.asMap().put("javax.xml.ws.http.response.code",  401);
			final Map<String, List<String>> responseHeaders = Collections.singletonMap("WWW-Authenticate", Collections.singletonList("Basic realm=\"Secured web service\""));
			response.asMap().put(MessageContext.HTTP_RESPONSE_HEADERS, responseHeaders);
			throw new RxRuntimeException("401");
		} else {
			response.asMap().put("javax.xml.ws.http.response.code",  500);
			throw new RxRuntimeException("500");
		}
	}

	@Override
	public NextAction processException(Throwable t) {
		return next.processException(t);
	}

	@Override
	public void preDestroy() {
		next.preDestroy();
	}

	@Override
	public AbstractTubeImpl copy(TubeCloner cloner) {
		AbstractTubeImpl clone = (AbstractTubeImpl)next.copy(cloner);
		return new InterceptAuthenticationTube(clone, myEndpoint);
	}

}
