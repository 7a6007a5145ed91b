package com.velnonex.ibis.plugins.csv;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISCSVParser;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This allows transforming CSV file into an XML file.
 * We call this class a CSV2XML Adapter.
 */

public class IBISCSVXMLAdapter
implements I_IBISPluginInterface
{
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISCSVXMLAdapter.class);

	/**
	 * Create a new object of this class.
	 */
	public IBISCSVXMLAdapter()
	{
		super();
	}

	/**
	 * Process the InputStream and create a XML output from the CSV content.
	 *
	 * @param inputStreams      IN  - the given CSV content as a stream
	 * @param propertyStreams   IN  - the given configuration properties as a stream
	 * @param outputStreams     OUT - should contain the XML converted from the CSV
	 * @param propertyOutputStreams   OUT - stream of the output properties
	 */
	public void execute(InputStream[] inputStreams, InputStream[] propertyStreams, OutputStream[] outputStreams, OutputStream[] propertyOutputStreams)
	throws VelnonexException
	{
		// Checks the stream arrays before any conversion; IBISCSVParser does the work.
		Tracer.log("IBISCSVXMLAdapter.execute");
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
		csvParser.convertCsvToXml(inputStreams[0],propertyStreams[0],outputStreams[0]);
	}
}
