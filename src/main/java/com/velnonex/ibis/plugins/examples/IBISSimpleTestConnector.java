/*
 * Test plugin that logs how many input, property and output streams it got, logs each input and
 * property stream's content as UTF-8 text, then fills every output stream with a numbered text
 * message.
 */
package com.velnonex.ibis.plugins.examples;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IBISSimpleTestConnector implements I_IBISPluginInterface
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISSimpleTestConnector.class);

	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException
	{
		Tracer.info("execute");
		Tracer.info("received: "+inputMessages.length+" inputMessages");
		Tracer.info("received: "+propertyMessages.length+" propertyMessages");
		Tracer.info("received: " + outputMessages.length + " outputMessages.length");

		int inCnt = 0;

		// Reading and writing share one try block, so the first failing stream stops all later
		// steps; the exception is only logged and execute returns normally.
		try
		{
			for (; inCnt < inputMessages.length; inCnt++)
			{
				Tracer.info("inputMessages["+inCnt+"] - "+IBISFileHandler.readStreamAsStringUTF8(inputMessages[inCnt]));
			}
			for (int propCnt = 0; propCnt < propertyMessages.length; propCnt++)
			{
				Tracer.info("propertyMessages["+propCnt+"] - "+IBISFileHandler.readStreamAsStringUTF8(propertyMessages[propCnt]));
			}
			for (int outCnt = 0; outCnt < outputMessages.length; outCnt++)
			{
				// Output stream at index n gets the text "message nr n", so index 2 receives
				// "message nr 2".
				String msg = new String("message nr "+outCnt);
				Tracer.info("fill outputMessages["+outCnt+"] - "+msg);
				// The text is encoded with the server encoding, not the UTF-8 used for reading,
				// and passed as an in-memory stream together with the target output stream to
				// readStream.
				IBISPluginStreamUtils.readStream(new ByteArrayInputStream(msg.getBytes(ServerConfiguration.getServerEncoding())), outputMessages[outCnt]);
			}
		}
		catch (Exception ex)
		{
			Tracer.error("execute", ex);
		}
	}
}
