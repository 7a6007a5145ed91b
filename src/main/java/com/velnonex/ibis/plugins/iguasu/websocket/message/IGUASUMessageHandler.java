/*
 * Runnable created for each binary frame. It unpacks NiFi FlowFile v3 bytes into attributes and
 * content, then routes the result. A message carrying both hybrid.request and hybrid.response goes
 * to IGUASUResponseHandler, and one carrying only hybrid.request goes to IGUASURequestHandler. Any
 * other message, or a failure to unpack, gets a 400 error sent back on the same session. Each
 * handler is created per call, so no state is shared between frames except what those handlers
 * keep.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.message;

import com.velnonex.ibis.plugins.iguasu.handler.IGUASUErrorHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.nifi.util.FlowFileUnpackagerV3;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Handles the received message from a iGUASU server.
 *
 */
public class IGUASUMessageHandler implements Runnable {
	private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUMessageHandler.class);
	
	private final byte[] message;
	private final int offset;
	private final int length;
	private final Session session;
	private final String url;

	public IGUASUMessageHandler(byte[] message, int offset, int length,
			Session session, String url) {
		this.message = message;
		this.offset = offset;
		this.length = length;
		this.session = session;
		this.url = url;
	}

	@SuppressWarnings("resource")
	@Override
	public void run() {
		FlowFileUnpackagerV3 unpack = new FlowFileUnpackagerV3();
		// The map is initialised here so that, if unpacking throws first, the error reply still
		// receives a non-null map, which is then empty.
		Map<String, String> attributes = new HashMap<>();
		ByteBuffer buffer = ByteBuffer.wrap(message, offset, length);
		
		// ByteBuffer.wrap sets position to offset and remaining to length, while array() returns
		// the whole backing array. The stream therefore covers exactly the frame's slice; for
		// example, offset 4 and length 10 read bytes 4 to 13.
		try (ByteArrayInputStream in = new ByteArrayInputStream(buffer.array(), buffer.position(), buffer.remaining());
			 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// One FlowFile is read from the stream: its content is written to out and its
			// attributes are returned.
			attributes = unpack.unpackageFlowFile(in, out);
			processIGUASUMessage(out.toByteArray(), attributes, url);
		} catch (IOException ex) {
			TRACER.error("Failed to process received IGUASU message ", ex);
			new IGUASUErrorHandler().sendError(session, attributes,
					400, "The message sent does not follow Exampleco's Hybrid Cloud Protocol.Please report this error.");
		}
	}

	private void processIGUASUMessage(byte[] message,
			Map<String, String> attributes, String url) {

		if (new IGUASUAttributeValidator().isValidMessage(attributes)) {
			// The request id is checked first, then hybrid.response separates replies to this
			// side's requests from new requests.
			if (attributes.containsKey("hybrid.response")) {
				new IGUASUResponseHandler().processResponse(session, message, attributes);
			} else {
				new IGUASURequestHandler().processRequest(session, url, message, attributes);
			}
		} else {
			new IGUASUErrorHandler().sendError(session, attributes,
					400, "The message sent does not follow Exampleco's Hybrid Cloud Protocol.Please report this error.");
		}
	}

}
