/*
 * Sends one message over an HTTP connection. It reads a block of MIME-style header lines from the
 * first input stream and copies each one onto the request. It then adds a Date header and copies
 * the same stream, from where header parsing left it, into the request body. The HTTP status is
 * stored in the output properties as "httpstatus.response". If the status cannot be read, the
 * error is either rethrown or, under the RosettaNet send flags, only logged. The connection test
 * is the AS2 connector's static test.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.plugins.as.AS2Connector_impl;
import com.velnonex.ibis.plugins.http.HTTPConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class RosettaNetHTTPConnector extends HTTPConnector {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetHTTPConnector.class);

	@Override
	protected void save(InputStream[] inputMessages, OutputStream[] outputMessages, URLConnection urlConnection,
			boolean base64) throws MessagingException, IOException, VelnonexException {
		// Only inputMessages[0] is used; the other input streams, outputMessages and base64 play
		// no part in this method.
		Tracer.debug("save");
		//obtain provided property.
		boolean sendRosettaNetMessage = propertyHandler.getBoolProperty("SendRosettaNetMessage");
		
		// obtain provided property from connector module. 
		boolean sendRosettaNetConnectorMessage = propertyHandler.getBoolProperty("SendRosettaNetConnectorMessage");
		boolean isRnInputConnector = propertyHandler.getBoolProperty("isInputConnector");

		int httpResponseCode = 200;
        //get the RosettaNet headers
		Tracer.debug("Using RosettaNet connector features for sending the message");
		// InternetHeaders reads header lines up to the first blank line. If a header name repeats,
		// setRequestProperty replaces the earlier value, so the last one wins.
		InternetHeaders headers = new InternetHeaders(inputMessages[0]);
		Enumeration<Header> en = headers.getAllHeaders();
		Header header;
		while (en.hasMoreElements()) {
			header = en.nextElement();
			urlConnection.setRequestProperty(header.getName(), header.getValue());
		}
		// Locale.US keeps the day and month names in English whatever the platform default locale
		// is.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z",Locale.US);
		urlConnection.setRequestProperty("Date", dateFormatter.format(new Date()));
		// All request properties must be set before this point, because URLConnection rejects
		// setRequestProperty once it is connected.
		OutputStream os = urlConnection.getOutputStream();
		//directly send the message only 
		IBISPluginStreamUtils.readStream(
				new BufferedInputStream(inputMessages[0]),
				new BufferedOutputStream(os));
		// Closing the stream ends the request body before the response is read.
		os.close();
		
		boolean exceptionOccured = false;
		try {
			// This is where the exchange is completed. The catch below also covers a connection
			// that is not an HttpURLConnection.
			httpResponseCode = ((HttpURLConnection) urlConnection).getResponseCode();
			outputPropertyHandler.setProperty("httpstatus.response",httpResponseCode);
		} catch (Exception ex) {
			Tracer.log(ex);
			// The error is ignored when SendRosettaNetMessage is true, or when
			// SendRosettaNetConnectorMessage is true on an output connector. For example,
			// connector flag true with isInputConnector true leads to a rethrow.
			if (sendRosettaNetMessage || (sendRosettaNetConnectorMessage && !isRnInputConnector)) {
				exceptionOccured = true;
				Tracer.debug("Verbindungaufbau durch Gegenstelle abgelehnt. Da RosettaNet Connector wird der Fehler ignoriert (retry)");
			} else {
				// Only the message text is kept in the rethrown exception; the original exception
				// is logged just above.
				throw new VelnonexException(ex.getMessage());
			}
		}

		// The response message is only queried when the status code was obtained without error.
		if (Tracer.isDebugEnabled() && !exceptionOccured) {
			Tracer.debug("RosettaNet response code = "
					+ httpResponseCode
					+ " --- response message = "
					+ ((HttpURLConnection) urlConnection).getResponseMessage());
		}
	}

	/**
	 * The handler passed in is handed on unchanged to the AS2 connector's static test.
	 */
	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		//test looks the same. 
		AS2Connector_impl.testConnection(propertyHandler);		
	}
}
