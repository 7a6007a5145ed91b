package com.velnonex.ibis.plugins.csv;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISCSVParser;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This allows transforming XML file into an CSV file.
 * We call this class a XML2CSV Adapter.
 */
public class IBISXMLCSVAdapter 
implements I_IBISPluginInterface
{
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISXMLCSVAdapter.class);

	/**
	 * Create a new object of this class.
	 */
	public IBISXMLCSVAdapter()
	{
		super();
	}

	/**
	 * Process the InputStream and create a CSV output from the XML content.
	 *
	 * @param inputStreams      IN  - the given XML content as a stream
	 * @param propertyStreams   IN  - the given configuration properties as a stream
	 * @param outputStreams     OUT - should contain the CSV converted from the XML
	 * @param propertyOutputStreams   OUT - stream of the output properties
	 */
	public void execute(InputStream[] inputStreams, InputStream[] propertyStreams, OutputStream[] outputStreams, OutputStream[] propertyOutputStreams)
	throws VelnonexException
	{
		// Same checks as the CSV-to-XML adapter, but converts XML to CSV.
		Tracer.log("IBISXMLCSVAdapter.execute");
		// The input array must be non-empty and its first entry non-null.
		if (inputStreams == null || inputStreams.length == 0 || inputStreams[0] == null)
		{
			throw new VelnonexException("MissingInputMessage");
		}
		if (propertyStreams == null || propertyStreams.length == 0 || propertyStreams[0] == null)
		{
			throw new VelnonexException("MissingPropertyMessage");
		}
		if (outputStreams == null || outputStreams.length == 0 || outputStreams[0] == null)
		{
			throw new VelnonexException("MissingOutputMessage");
		}
		// Runs after the null checks, so this rejects only arrays with more than one input.
		if(inputStreams.length!=1){
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}
		IBISCSVParser csvParser = new IBISCSVParser();
		// Only the first property and output stream are passed on; propertyOutputStreams is never
		// used.
		csvParser.convertXmlToCsv(inputStreams[0],propertyStreams[0],outputStreams[0]);
	}
}
