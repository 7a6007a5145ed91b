/*
 * Receives AS4 messages over HTTP POST and hands them to the AS4 mediator, choosing asynchronous
 * or synchronous delivery from the last segment of the request URL. doPost rejects requests during
 * maintenance mode, requests whose declared length exceeds the AS4 memory limit, and requests
 * arriving while no AS4 listener is active. Requests that pass go to dispatch, which routes on the
 * Channel. Both delivery paths build an AS4Message from the request headers, a Camel method header
 * and the body. The async path answers 204 at once, while the sync path copies the gateway
 * receipt's status, content type and body into the response. GET is always answered with 405.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.plugins.as4.AS4ConnectorImpl;
import com.velnonex.ibis.plugins.as4.AS4Controller;
import com.velnonex.ibis.plugins.as4.listener.AS4Registry;
import com.velnonex.ibis.plugins.as4.mediator.AS4Mediator;
import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4Exception;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Servlet to receive messages according to AS4 (eDelivery)
 */
public class AS4Servlet extends HttpServlet {
	/**
	 * Message servlet mappings
	 */
	protected enum Channel {
		/**
		 * Matched case-insensitively against the final URL segment; UNDEFINED is also the fallback
		 * for anything else.
		 */
		ASYNC("async"), SYNC("sync"), UNDEFINED("undefined");

		private final String text;

		private Channel(final String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		/**
		 * parse a string to a Channel object
		 *
		 * @param text
		 * @return parsed Channel object OR UNDEFINED (is text is null or unparsable)
		 */
		public static Channel fromString(final String text) {
			// A null or unmatched text falls through to UNDEFINED rather than throwing, so
			// dispatch can answer 404.
			if (text != null) {
				for (Channel c : Channel.values()) {
					if (text.equalsIgnoreCase(c.text)) {
						return c;
					}
				}
			}

			return UNDEFINED;
		}
	}

	private final static IBISTracer Tracer = IBISTracer.getTracer(AS4Servlet.class);

	public static final String REQUEST_HEADER_CAMEL_HTTP_METHOD ="CamelHttpMethod";
	public static final String RESPONSE_HEADER_CAMEL_HTTP_RESPONSE_CODE ="CamelHttpResponseCode";


	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ServletUtils.send405(resp); //doGet not supported
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		//check for maintenance mode
		boolean isServerInMaintenanceMode = ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).booleanValue();
		// Maintenance mode is checked before anything else, so no body is read and no registry
		// lookup happens while it is on.
		if (isServerInMaintenanceMode) {
			ServletUtils.send503(resp);
			return;
		}

		Tracer.debugf("Receive message with content length %s", req.getContentLength());
		// getContentLength returns -1 when the length is unknown, so chunked requests pass this
		// check; compileAS4Message enforces the limit for them while reading.
		if (req.getContentLength() > AS4ConnectorImpl.getAS4MemoryLimit()) {
			Tracer.error("Received AS4 payload size exceeds configured memory limit. This message will be discarded");
			ServletUtils.send503(resp);
			return;
		}

		try {
			// only work, if any AS4 listener is active - otherwise return 404
			if (isAnyConnectorActive()) {
				dispatch(req, resp);
			} else {
				Tracer.debug("Received request but no AS4 Connector actually registered");
				ServletUtils.send404(resp); // sorry no AS4 listener active
			}
		} catch (VelnonexException e) {
			ServletUtils.send500(resp); // internal server error: no AS4 Receiver (AS4Controller) instance available
		}
	}

	private void dispatch(final HttpServletRequest req, final HttpServletResponse resp) {
		Channel channel = determineChannel(req);
		switch (channel) {
			case ASYNC:
				processAsynchronously(req, resp);
				break;
			case SYNC:
				processSynchronously(req, resp);
				break;
			default:
				Tracer.debug("Unknown url segment " + channel.getText());
				ServletUtils.send404(resp);
				break;
		}
	}

	/**
	 * retrieve the channel from the request URI - <br>
	 * expected url path -> .../AS4/(async|sync)
	 *
	 * @param req
	 * @return channel to execute the request - UNDEFINED if the channel couldn't be determined
	 */
	private Channel determineChannel(HttpServletRequest req) {
		final StringBuffer path = req.getRequestURL();
		// Takes everything after the last slash. For example, ".../AS4/sync" gives "sync" and
		// SYNC, while a trailing slash gives "" and therefore UNDEFINED.
		String methodIdentifier = path.substring(path.lastIndexOf("/") + 1, path.length());

		return Channel.fromString(methodIdentifier);
	}

	/**
	 * asynchronous delivery of message
	 * => return 204 immediately
	 *
	 * @param req
	 * @param resp
	 */
	private void processAsynchronously(final HttpServletRequest req, final HttpServletResponse resp) {
		try {
			AS4Message message = compileAS4Message(req);
			getAS4Mediator().forwardMessageToGatewayAsynchronously(message);
			// The 204 is sent only after the mediator call returns. Any failure in building or
			// forwarding the message is caught below and becomes a 500.
			ServletUtils.send204(resp); // OK => no content > asynchronous (=> so nothing return here) delivery
		} catch (Throwable t) {
			Tracer.error("processAsynchronously:", t);
			ServletUtils.send500(resp);
		}
	}

	/**
	 * synchronous delivery of message
	 *
	 * @param req
	 * @param resp
	 */
	private void processSynchronously(final HttpServletRequest req, final HttpServletResponse resp) {
		try {
			final AS4Message message 	= compileAS4Message(req);
			Tracer.debug("Forward message to AS4 gateway");
			// Blocks until the gateway produces a receipt, whose headers and body then become the
			// HTTP response.
			AS4Message receipt 			= getAS4Mediator().forwardAS4MessageToGateway(message);

			Tracer.debug("Got receipt from AS4 gateway");
			sendReceiptAsResponse(resp, receipt);
		}
		catch (Throwable t) {
			Tracer.error("processSynchronously:", t);
			ServletUtils.send500(resp);
		}
	}

	/**
	 * create AS4 message object out of request
	 *
	 * @param req
	 * @return AS4 message with the request body and the request and camel headers
	 * @throws IOException
	 */
	private AS4Message compileAS4Message(HttpServletRequest req) throws IOException {
		Map<String, String> requestHeaders  = mapRequestHeaders(req);

		Map<String, String> camelHeaders    = createCamelHeaders(req);

		// Camel headers are applied last, so a client header with the same name as CamelHttpMethod
		// is overwritten by the real HTTP method.
		requestHeaders.putAll(camelHeaders);

		InputStream body = req.getInputStream();
		// When the length is known, doPost has already checked it against the limit, so the stream
		// is passed through unbuffered.
		if (req.getContentLength() < 0) {
			// length unknown in advance: read at most one byte beyond the memory limit
			byte[] data = IOUtils.toByteArray(new BoundedInputStream(body, AS4ConnectorImpl.getAS4MemoryLimit() + 1));
			if (data.length > AS4ConnectorImpl.getAS4MemoryLimit()) {
				throw new IOException("Received AS4 payload size exceeds configured memory limit. This message will be discarded");
			}
			body = new ByteArrayInputStream(data);
		}

		return new AS4Message(body, requestHeaders);
	}

	/**
	 * Send the receipt as HTTP response
	 *
	 * @param resp
	 * @param receipt
	 * @throws IOException
	 */
	private void sendReceiptAsResponse(HttpServletResponse resp, AS4Message receipt)
	throws IOException {

		// Status and content type are set before the body is copied, because headers set after the
		// response is committed have no effect.
		setResponseHeader(resp, receipt);

		OutputStream outputStream = resp.getOutputStream();
		IOUtils.copy(receipt.getBody(), outputStream);
	}

	private void setResponseHeader(HttpServletResponse resp, AS4Message receipt) {
		String receiptResponseCode = receipt.getHeader(RESPONSE_HEADER_CAMEL_HTTP_RESPONSE_CODE);
		// A missing or non-numeric response code header makes parseInt throw. processSynchronously
		// catches this and sends 500, which works only because nothing has been written yet.
		resp.setStatus(Integer.parseInt(receiptResponseCode));

		String contentType = receipt.getHeader("Content-Type");
		if (contentType != null) {
			resp.setContentType(contentType);
		}
	}

	/**
	 * return AS4 registry instance
	 *
	 * @return
	 * @throws VelnonexException
	 */
	/* package private */ AS4Registry getAS4Registry() throws VelnonexException {
		return AS4Controller.getInstance().getRegistry();
	}

	/**
	 * return AS4 mediator instance
	 *
	 * @return
	 * @throws VelnonexException
	 */
	/* package private */ AS4Mediator getAS4Mediator() throws VelnonexException {
		return AS4Controller.getInstance().getMediator();
	}

	/**
	 * check if any AS4 connector is active
	 * @return
	 * @throws VelnonexException
	 */
	/* package private */ boolean isAnyConnectorActive() throws VelnonexException {
		try {
			// An AS4Exception from the registry is read as "no listener registered" and leads to a
			// 404, not a 500.
			return getAS4Registry().isAnyListenerActive();
		} catch (AS4Exception e) {
			// no listener registered
			return false;
		}
	}

	private Map<String, String> mapRequestHeaders(final HttpServletRequest req) {
		Map<String, String> header = new HashMap<String, String>();
		// getHeader returns only the first value of a header sent more than once, so later values
		// are lost in the map.
		for(Enumeration<?> enumeration = req.getHeaderNames(); enumeration.hasMoreElements();) {
			String key = (String)enumeration.nextElement();
			String value = req.getHeader(key);
			header.put(key, value);
		}

		//add current timestamp (or actually the time the message is received by Jentrata)
		header.put("JentrataMessageReceiveTimeStamp", (new Date()).toString());

		return header;
	}

	private Map<String, String> createCamelHeaders(final HttpServletRequest req) {
		Map<String, String> header = new HashMap<String, String>();
		header.put(REQUEST_HEADER_CAMEL_HTTP_METHOD, req.getMethod());
		return header;
	}

}
