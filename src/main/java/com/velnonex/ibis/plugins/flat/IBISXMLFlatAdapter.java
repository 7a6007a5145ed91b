package com.velnonex.ibis.plugins.flat;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.edi.XMLEDIHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter to convert a XML document to a delimited ASCII text file.
 */
public class IBISXMLFlatAdapter implements I_IBISPluginInterface
{
	/** Resource and Sink satellites for logging */
	private static final IBISTracer TRACER = IBISTracer
			.getTracer(IBISXMLFlatAdapter.class);

	/**
	 * Implements the processing steps. The XML input message is converted
	 * into a flat file using the properties at property position 0, the rule
	 * stream at position 2 and the optional XML schema stream at position 4.
	 * 
	 * @param inputMessage
	 *            InputStream[] Array of input streams. Only the first array
	 *            element will be processed.
	 * 
	 * @param propertyMessage
	 *            InputStream[] Array of property streams. In this case it is
	 *            the properties, the rules and the optional schema.
	 * 
	 * @param outputMessage
	 *            OutputStream[] Output. Only the first array element will be
	 *            filled.
	 * 
	 * @param propertyOutputMessages
	 *            OutputStream[] Not used.
	 * 
	 * @throws VelnonexException
	 */
	public void execute(InputStream[] inputMessage,
			InputStream[] propertyMessage, OutputStream[] outputMessage,
			OutputStream[] propertyOutputMessages) throws VelnonexException
	{
		TRACER.log("IBISXMLFlatAdapter.execute");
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

		try
		{
			// read the XML document from the input stream; a parse failure
			// is reported as an unparsable input document
			XMLEDIHandler handler = null;
			try
			{
				handler = new XMLEDIHandler(inputMessage[0], outputMessage);
			}
			catch (Exception e)
			{
				// Every exception from the constructor is mapped to this one key; the original
				// exception is neither logged nor attached.
				throw new VelnonexException("CannotParseInputFlatXMLDocument");
			}

			// Unlike the Flat-XML adapter, no characterEncoding property is read; the handler is
			// built without an encoding argument.
			IBISPropertyHandler pHandler = new IBISPropertyHandler(
					propertyMessage[0]);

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

			// Index 2 must hold the rule stream; index 4 is optional. An array shorter than five
			// elements fails here with an index exception, reported as InternalPluginError.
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
			handler.writeFlatfile();
			// Close the output sink.
			outputMessage[0].flush();
			// Reached only when writeFlatfile() returns normally; failures skip the flush and
			// close.
			outputMessage[0].close();
		}
		catch (VelnonexException iex)
		{
			// Kept ahead of the other catches so VelnonexExceptions pass through unchanged.
			TRACER.log(iex);
			throw iex;
		}
		catch (NullPointerException nullPointerException)
		{
			// Caught before Exception so a null pointer gets its own key instead of
			// InternalPluginError; the stack trace is logged.
			TRACER.error("IBISXMLFlatAdapter execute() Null pointer :\n",
					nullPointerException);
			throw new VelnonexException("InternalErrorXMLFlatAdapter");
		}
		catch (Exception ex)
		{
			TRACER.log("XMLFlat Adapter error:" + ex.getMessage());
			throw new VelnonexException("InternalPluginError", ex,
					"XMLFlat Adapter");
		}
		catch (Throwable t)
		{
			// This branch does not log. OutOfMemoryError gets a fixed key; other errors carry
			// their message, or toString() when it is null.
			if (t instanceof OutOfMemoryError)
			{
				throw new VelnonexException("OutOfMemoryError");
			}
			else if (t.getMessage() != null)
			{
				throw new VelnonexException("IErrorIncludingMessage", t
						.getMessage());
			}
			else
			{
				throw new VelnonexException("IErrorIncludingMessage", t
						.toString());
			}
		}
	}
}
