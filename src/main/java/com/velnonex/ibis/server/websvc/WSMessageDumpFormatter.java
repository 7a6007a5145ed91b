package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.Fiber;
import com.sun.xml.ws.client.ResponseContext;
import com.sun.xml.ws.server.EndpointMessageContextImpl;
import com.sun.xml.ws.transport.http.WSHTTPConnection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.handler.MessageContext;

/**
 * Adds additional information about remote endpoints to logging lines.
 */
public class WSMessageDumpFormatter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WSMessageDumpFormatter.class);

	/** Logger name for logging incoming SOAP messages + SOAP response messages */ 
	public static final String LOGGERNAME_WEBSERVICE = "webservice";

	/** Logger name for logging incoming SOAP messages (only) */
	public static final String LOGGERNAME_WEBSERVICE_LISTENER = "webservice.listener";
	
	/** Additional logger for logging outgoing SOAP request messages + SOAP response messages */
	public static final String LOGGERNAME_WEBSERVICE_CALLER= "webservice.caller";

	/** Replacement for the user name and password of a UsernameToken */
	private static final String USER_TOKEN_REMOVED_MESSAGE = "<!-- Removed from logging -->";

	/**
	 * Used both to write the output and to find the end of the first line in record messages.
	 */
	private String lineSeparator = System.getProperty("line.separator");

	/**
	 * Output is "<ID> [endpoint info] Request message:" or "Response message:", then the headers,
	 * then the record text without its first line. Loggers other than listener and caller get no
	 * bracketed part.
	 */
	public String getEnhancedLogString(final LogRecord record) {
		final StringBuilder sb = new StringBuilder();

		//add unique ID for the [thread+context+request+response] combination
		sb.append(getRequestResponseID());
		sb.append(" ");

		//add endpoint info
		final boolean isRequestMessage = isRequest(record);
		if (LOGGERNAME_WEBSERVICE_LISTENER.equals(record.getLoggerName())) {
			sb.append("[WebService listener");
			final String localEndpointInfo = getLocalEndpointInfo();
			if (StringUtil.isSet(localEndpointInfo)) {
				sb.append(" ");
				sb.append(localEndpointInfo);
			}
			sb.append("] ");
		} else if (LOGGERNAME_WEBSERVICE_CALLER.equals(record.getLoggerName())) {
			sb.append("[WebService call");
			final String remoteEndpointInfo = getRemoteEndpointInfo();
			if (StringUtil.isSet(remoteEndpointInfo)) {
				sb.append(" to ");
				sb.append(remoteEndpointInfo);
			}
			sb.append("] ");
		}
		
		//add own headline ("Request message" / "Response message") instead of the original first line:
		sb.append(isRequestMessage ? "Request message" : "Response message");
		sb.append(":");
		sb.append(lineSeparator);

		final Map<String, List<String>> headers = getHTTPHeaders(isRequestMessage);
		appendHeaderValuesToBuffer(sb, headers);
		
		//if there's an issue with the message (e.g., HTML instead of SOAP), then this will
		//be indicated in the returned String
		String contentType = getSingleRequestHeaderValue(headers, "Content-type");
		sb.append(getRawWSMessage(record, contentType));

		return sb.toString();
	}

	/**
	 * Returns the HTTP headers attached to the message in
	 * the Packet that is handled. Returns an empty map if the headers are
	 * not available (e.g. in the case of an exception).
	 * @param isRequestMessage is this for the request message (true) or response (false)?
	 * @return Map (might be empty or <code>null</code>)
	 */
	private Map<String, List<String>> getHTTPHeaders(final boolean isRequestMessage) {
		// Falls back to an empty map when there is no packet. The context lookups below may still
		// yield null, which both header helpers check.
		Map<String, List<String>> headers = Collections.emptyMap();

		final Packet packet = getCurrentPacket();
		if (packet != null) {
			// A WSHTTPConnection delegate marks a packet received by this server, and only its
			// request headers are read. For other packets only response headers are read. Response
			// headers of received requests and request headers of outgoing calls are therefore
			// never returned.
			if (packet.webServiceContextDelegate instanceof WSHTTPConnection) {
				//this is a packet that was received by IBIS (i.e. was sent by someone else):
				if (isRequestMessage) {
					//get header of incoming/received request
					final MessageContext messageContext = new EndpointMessageContextImpl(packet);
					headers = (Map<String, List<String>>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
				}
			} else if (!isRequestMessage) {
				//get header of outgoing/returned request
				final ResponseContext responseContext = new ResponseContext(packet);
				headers = (Map<String, List<String>>) responseContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
			}
		} //else: no headers available
		return headers;
	}
	
	private static String getSingleRequestHeaderValue(final Map<String, List<String>> headers, final String key) {
		String value = null;
		if (headers == null) {
			return value;
		}
		final List<String> valueList = headers.get(key);
		if (valueList != null && !valueList.isEmpty()) {
			value = valueList.get(0);
		}
		return value;
	}

	private void appendHeaderValuesToBuffer(final StringBuilder buffer, final Map<String, List<String>> headers) {
		if (headers == null) {
			return;
		}
		//add status line
		final List<String> nullHeaderValues = headers.get(null);
		if (nullHeaderValues != null && !nullHeaderValues.isEmpty()) {
			buffer.append(nullHeaderValues.get(0)) 
			.append(lineSeparator);
		}
		
		//add headers
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getValue().isEmpty()) {
				buffer.append(header.getValue())
				.append(lineSeparator);
			} else if (header.getKey() != null){
				//add header name + values
				for (String value : header.getValue()) {
					buffer
					.append(header.getKey())
					.append(": ")
					.append(value)
					.append(lineSeparator);
				}
			}
		}
	}

	private Packet getCurrentPacket() {
		Packet packet = null;
		try {
			// Any failure is traced at debug level and reported as no packet. Every caller handles
			// null, so logging continues without packet details.
			packet = Fiber.current().getPacket();
		} catch (final Exception e) {
			Tracer.debug("error getting packet", e);
		}
		return packet;
	}

	private String getRawWSMessage(final LogRecord record, final String contentType) {
		// An HTML body is replaced by the marker and never logged.
		if (contentType != null && contentType.contains("text/html")) {
			return "[Error: invalid message]";
		}
		
		//remove first line and return the rest only:
		//(example first line "Request message received from ...:")
		int index = record.getMessage().indexOf(lineSeparator);
		if (index == -1) {
			//no additional information
			return "";
		}
		
		String messageToReturn = record.getMessage().substring(index+lineSeparator.length());

		// now clean up the message:
		final String clientTransportExceptionString = "com.sun.xml.ws.client.ClientTransportException: ";
		// Keeps the text after the class name up to and including the first line end. For example,
		// "...ClientTransportException: HTTP 404" plus a line end becomes "[Error: HTTP 404" plus
		// a line end and "]". If there is no line end, the text keeps its class name.
		if (messageToReturn.startsWith(clientTransportExceptionString)) {
			//if message starts with an ClientTransportException then remove the
			//exception NAME and show only the message
			index = messageToReturn.indexOf(lineSeparator);

			if (index != -1) {
				messageToReturn = messageToReturn.substring(
						clientTransportExceptionString.length(), index+lineSeparator.length());
				messageToReturn = "[Error: "+ messageToReturn + "]";
			}
		} else if (messageToReturn.contains("wsse:UsernameToken")) {
			//if message contains wsse:UsernameToken then remove everything from <wsse:Username> to </wsse:Password>

			final int beginIndex = messageToReturn.lastIndexOf("<wsse:Username");
			final int endIndex = messageToReturn.indexOf("</wsse:Password>");

			if (beginIndex != -1 && endIndex >= beginIndex) {
				final String userNamePasswordString = messageToReturn.substring(beginIndex, 
						endIndex + "</wsse:Password>".length());

				messageToReturn = messageToReturn.replace(userNamePasswordString, 
						USER_TOKEN_REMOVED_MESSAGE);
			}
		}

		return messageToReturn;
	}

	/**
	 * Returns true if the message is an incoming request message, 
	 * otherwise (e.g. in the case or response messages) the typical
	 * first line of the log is not present.
	 * @param record
	 * @return
	 */
	private boolean isRequest(final LogRecord record) {
		// Only text starting "Request message received" counts as a request; everything else is
		// treated as a response.
		return record.getMessage().startsWith("Request message received");
	}

	private String getRemoteEndpointInfo() {
		final Packet currentPacket = getCurrentPacket();
		if (currentPacket != null && currentPacket.endpointAddress != null) {
			String endpointInfo;
			// Format is the endpoint address, followed by the quoted SOAPAction in parentheses
			// when one is set.
			if (StringUtil.isSet(currentPacket.soapAction)) {
				endpointInfo = currentPacket.endpointAddress.toString()+ " (SOAPAction: \""+currentPacket.soapAction+"\")";
			} else {
				endpointInfo = currentPacket.endpointAddress.toString();
			}
			return endpointInfo;
		}
		return "";
	}

	/**
	 * Returns a unique identifier that can be used to figure out if
	 * messages belong together (request+response on the same system)<br>
	 * <br>
	 * The ID is concatenated by the thread name and the hash code of either the
	 * webServiceContextDelegate or, if that is not set, the proxy. Between these
	 * components a "#" is used as a delimiter.
	 * @return
	 */
	private String getRequestResponseID() {
		// Example: thread "pool-1" with delegate hash 12345 gives "pool-1#12345". Without a packet
		// the ID is just the thread name.
		final StringBuilder builder = new StringBuilder();
		builder.append(Thread.currentThread().getName());
		final Packet currentPacket = getCurrentPacket();
		if (currentPacket != null) {
			if (currentPacket.webServiceContextDelegate != null) {
				builder.append("#").append(currentPacket.webServiceContextDelegate.hashCode());
			} else if (currentPacket.proxy != null) {
				builder.append("#").append(currentPacket.proxy.hashCode());
			}
		}
		return builder.toString();
	}

	private String getLocalEndpointInfo() {
		final Packet currentPacket = getCurrentPacket();
		if (currentPacket != null && currentPacket.webServiceContextDelegate instanceof WSHTTPConnection) {
			final MessageContext messageContext = new EndpointMessageContextImpl(currentPacket);
			final HttpServletRequest servletRequest = (HttpServletRequest) messageContext.get(MessageContext.SERVLET_REQUEST);
			return "/ibis/ws"+messageContext.get(MessageContext.PATH_INFO)+" invoked from "+servletRequest.getRemoteAddr();
		}
		return "";
	}
}
