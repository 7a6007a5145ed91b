package com.velnonex.ibis.plugins.flat;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.edi.EDIXMLHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter to convert a delimited ASCII text file to an XML document.
 */
public class IBISFlatXMLAdapter implements I_IBISPluginInterface
{
	/** Resource and Sink satellites for logging */
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(IBISFlatXMLAdapter.class);

	/** character encoding */
	private String myCharacterEncoding = "UTF-8";

	/**
	 * Implements the processing steps. The flat input message is converted
	 * into an XML document using the properties at property position 0, the
	 * rule stream at position 2 and the optional XML schema stream at
	 * position 4.
	 * 
	 * @param inputMessage
	 *            InputStream[] Only the first element, a delimited text file,
	 *            is processed.
	 * @param propertyMessage
	 *            InputStream[] The properties, the rules and the optional
	 *            schema.
	 * @param outputMessage
	 *            OutputStream[] Output. An XML document.
	 * @param propertyOutputMessages
	 *            OutputStream[] Not used.
	 * @throws VelnonexException
	 */
	public void execute(InputStream[] inputMessage,
			InputStream[] propertyMessage, OutputStream[] outputMessage,
			OutputStream[] propertyOutputMessages) throws VelnonexException
	{
		// The rule stream is read from property index 2 and the optional schema from index 4. Only
		// an empty array is rejected before that, so a shorter array fails at those reads with an
		// index exception, which the Exception branch below reports as InternalPluginError.
		if (Tracer.isInfoEnabled())
		{
			Tracer.info("execute()");
		}
		String tags = null;

		// - Test for correct number of message streams.
		if (inputMessage == null)
		{
			throw new VelnonexException("Missing input messages.");
		}
		if (propertyMessage == null)
		{
			throw new VelnonexException("Missing property messages.");
		}
		if (outputMessage == null)
		{
			throw new VelnonexException("Missing output messages.");
		}
		// Exactly one input stream is accepted; extra streams are rejected, not ignored.
		if (inputMessage.length != 1)
		{
			throw new VelnonexException("Only one input message is possible.");
		}
		if (propertyMessage.length == 0)
		{
			throw new VelnonexException("Missing property messages.");
		}
		// Test for NULL pointers.
		if (inputMessage[0] == null)
		{
			throw new VelnonexException("Missing input message.");
		}
		if (propertyMessage[0] == null)
		{
			throw new VelnonexException("Missing property message.");
		}
		if (outputMessage[0] == null)
		{
			throw new VelnonexException("Missing output message.");
		}
		EDIXMLHandler handler = null;
		try
		{
			IBISPropertyHandler pHandler = new IBISPropertyHandler(
					propertyMessage[0]);
			// The encoding is chosen per call; a call without this property uses UTF-8.
			String characterEncoding = myCharacterEncoding;
			if (pHandler.getProperty("characterEncoding") != null)
			{
				characterEncoding = pHandler
						.getProperty("characterEncoding");
			}

			try
			{
				handler = new EDIXMLHandler(inputMessage[0],
						characterEncoding, outputMessage);
			}
			catch (UnsupportedEncodingException ex)
			{
				// Only an unknown encoding name gets its own error key, with the name as argument;
				// other constructor failures reach the outer catch blocks.
				throw new VelnonexException("UnsupportedCharacterEncoding",
						characterEncoding);
			}
			handler.setPropertiesHandler(pHandler);
			handler.setRulePath(pHandler
					.getProperty("rulePath"));

			// if the configuration is true, short XML tags are desired
			// otherwise, long tags are used
			if ((tags = pHandler
					.getProperty("shortXMLOutputTags")) != null)
			{
				// Any other value, compared ignoring case and surrounding blanks, leaves the tag
				// attribute unset and gives long tags; an absent property gives short tags.
				if (tags.trim().equalsIgnoreCase("true"))
				{
					handler.setXmlTagAttribute("id");
				}
			}
			else
			{
				// if not present, short XML tags are desired by default
				handler
						.setXmlTagAttribute("id");
			}

			if (propertyMessage[2] == null)
			{
				throw new VelnonexException("Missing rule stream");
			}
			Map map = new HashMap();
			// The rule stream is registered under the rule file name that the handler's model
			// reports.
			String name = handler.getModel().getRuleFileName();
			map.put(name, propertyMessage[2]);
			handler.setRuleStream(map);
			if (propertyMessage[4] != null)
			{
				handler.setXMLSchemaStream(propertyMessage[4]);
			}
			handler.handle();
			// Reached only when handle() returns normally; failures skip the flush and close.
			outputMessage[0].flush();
			outputMessage[0].close();
			handler = null;
			pHandler = null;
		}
		catch (VelnonexException iex)
		{
			// Kept ahead of the Exception catch so VelnonexExceptions are rethrown unchanged instead
			// of being wrapped as InternalPluginError.
			Tracer.error(iex);
			throw iex;
		}
		catch (Exception ex)
		{
			Tracer.error("FlatXML Adapter error:" + ex.getMessage());
			throw new VelnonexException("InternalPluginError", ex,
					"FlatXML Adapter");
		}
		catch (Throwable ex)
		{
			Tracer.error(ex);
			// OutOfMemoryError gets a fixed key without its message; other errors carry their
			// message, or toString() when the message is null.
			if (ex instanceof OutOfMemoryError)
			{
				throw new VelnonexException("OutOfMemoryError");
			}
			else if (ex.getMessage() != null)
			{
				throw new VelnonexException("IErrorIncludingMessage", ex
						.getMessage());
			}
			else
			{
				throw new VelnonexException("IErrorIncludingMessage", ex
						.toString());
			}
		}
	}
}
