/*
 * Converts between CSV and XML in one plugin call, steered by csv.* properties read from the first
 * property stream. In the csv2xml direction, CSV rows are parsed by one of three paths, chosen by
 * the delimiter and string marker lengths, and fed to the nested CSVXMLWriter. That writer must be
 * built first, optionally given a header, written row by row, and closed to finish the XML
 * document. In the xml2csv direction, a streaming pass over Row and Cell elements drives a
 * CSVWriter. UTF-8 CSV input is first buffered whole so a leading byte order mark can be stripped,
 * using an instance flag shared by the three private helpers.
 */
package com.velnonex.ibis.plugins.csv;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.csv.CSVFormat;
import com.velnonex.ibis.utils.csv.CSVReader;
import com.velnonex.ibis.utils.csv.CSVWriter;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * This plugin allows transforming CSV to xml and vice versa.
 *
 * The configuration properties are:
 *
 * csv.Type = csv2xml/xml2csv
 *
 * csv.Encoding = CSV Encoding (default: ISO-8859-1)
 *
 * csv.Delimiter = CSV Delimiter (default: ;)
 *
 * csv.StringMarker = Character to give string boundaries (default: ")
 *
 * csv.Trim = Trim cell content
 *
 * csv.ColumnNames = Use first row as column names
 *
 */
public class CSVAdapter implements I_IBISPluginInterface
{
	private static final IBISTracer Tracer = IBISTracer.getTracer( CSVAdapter.class );

	/**
	 * Converts between CSV and XML using only the first stream of each array; any failure is
	 * rethrown as VelnonexException "CSVAdapterError".
	 */
	public void execute(InputStream[] inputStreams,
	                    InputStream[] propertyStreams,
	                    OutputStream[] outputStreams,
	                    OutputStream[] propertyOutputStreams)
		throws VelnonexException
	{
		Tracer.debug("CSVAdapter.execute");
		try
		{
			IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(
				propertyStreams[0]);

			String csvEncoding = ph.getProperty("csv.Encoding", "ISO-8859-1"); 
			String segmentDelimiter = ph.getProperty("csv.Delimiter", ";");
			String stringMarker = ph.getProperty("csv.StringMarker","\"");
			// csv.ColumnNames affects both directions: it goes into the format through
			// setHeaderAvailable, and in csv2xml it also decides whether the first parsed row
			// becomes the Cell name attributes.
			boolean useColumnNames = ph.getBoolProperty("csv.ColumnNames");

			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("CSV Encoding: " + csvEncoding);
				Tracer.debug("Segment delimiter: '" + segmentDelimiter + "'");
				Tracer.debug("String marker: '" + stringMarker + "'");
			}

			CSVFormat csvFormat = new CSVFormat();
			csvFormat.setSegmentDelimiter(segmentDelimiter);
			csvFormat.setStringMarker(stringMarker);
			csvFormat.setHeaderAvailable(useColumnNames);
			// One CSVFormat serves every path below: its line separator becomes the Super CSV
			// end-of-line symbols, and the same object is handed to CSVReader and CSVWriter.
			csvFormat.setLineSeparator("\r\n");

			// Only a csv.Type that this check matches takes the csv2xml branch; any other value
			// runs the xml2csv conversion in the else branch.
			if (ph.isProperty("csv.Type", "csv2xml"))
			{
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("Type: csv2xml");
				}
				boolean trimValues = ph.getBoolProperty("csv.Trim");

				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("Trim: " + trimValues);
				}

				CSVAdapter.CSVXMLWriter writer =
					new CSVAdapter.CSVXMLWriter(outputStreams[0], trimValues);
				InputStream inputStream;
				// BOM stripping applies only when the encoding is named UTF-8, ignoring case;
				// other encodings read the stream as it is.
				if(csvEncoding.equalsIgnoreCase("UTF-8")){
					inputStream = removeBOMCharactersFromStream(inputStreams[0]);
				}else{
					inputStream = inputStreams[0];
				}
				// With an empty delimiter there is nothing to split on, so only the first line is
				// read and written as a single-cell row; later lines are never read.
				if (csvFormat.getSegmentDelimiter().length() == 0)
				{
					BufferedReader reader =
						new BufferedReader(new InputStreamReader(
							inputStream, csvEncoding));

					String first = reader.readLine();
					writer.write(new String[]{first});

					IBISPluginStreamUtils.close(reader);
				}
				else if ((csvFormat.getStringMarker().length() == 1)
				&& (csvFormat.getSegmentDelimiter().length() == 1))
				{
					// Super CSV takes a single quote char and a single delimiter char, so this
					// path is reached only when both settings are exactly one character long;
					// longer values fall through to CSVReader below.
					Tracer.debug("Using new parser...");

					CsvPreference p
						= new CsvPreference.Builder(
							csvFormat.getStringMarker().charAt(0),
							csvFormat.getSegmentDelimiter().charAt(0),
							csvFormat.getLineSeparator()).ignoreEmptyLines(false).build();

					CsvListReader reader = new CsvListReader(
						new InputStreamReader(inputStream, csvEncoding), p);

					// The header row is consumed before the loop so that it never also appears as
					// a data Row.
					if (useColumnNames)
					{
						List<String> tokens = reader.read();
						writer.setHeader(tokens.toArray(new String[tokens.size()]));
					}

					List<String> tokens;
					while ((tokens = reader.read()) != null)
					{
						// With ignoreEmptyLines(false), an empty input line arrives as a
						// one-element list holding null; it is written as an empty Row so that the
						// XML keeps one Row per line.
						if (tokens != null 
							&& tokens.size() == 1
								&& tokens.get(0) == null)
						{
							writer.write(new String[0]);
						}
						else
						{
							// Super CSV returns null for empty columns, so for the line a;;b the
							// middle null becomes "" and CSVXMLWriter gets three cells with text.
							Collections.replaceAll(tokens, null, "");
							writer.write(tokens.toArray(new String[tokens.size()]));
						}
					}	
					reader.close();
				}
				else
				{
					Tracer.debug("Using old tokenizer...");

					CSVReader csvReader = new CSVReader(
						new InputStreamReader(
							inputStream, csvEncoding),
						csvFormat);

					if (useColumnNames)
					{
						writer.setHeader(csvReader.getHeader());
					}
					String[] line;
					while ((line = csvReader.readLine()) != null)
					{
						writer.write(line);
					}

					IBISPluginStreamUtils.close(csvReader);
				}
				// Closing the writer ends the CSV root element and the document; without it the
				// XML stays unterminated.
				IBISPluginStreamUtils.close(writer);
			}
			else
			{
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("Type: xml2csv");
				}

				IBISXMLStreamReader parser =
					new IBISXMLStreamReader(inputStreams[0]);

				CSVWriter writer =
					new CSVWriter(
						new OutputStreamWriter(outputStreams[0],csvEncoding),
						csvFormat);

				int event;
				// currentElement tracks which element's text is being read, and currentValue holds
				// the last text seen in the current Cell, which END_ELEMENT uses to spot an empty
				// cell.
				String currentElement = null;
				String currentValue = "";
				for (event = parser.next();
						event != XMLStreamConstants.END_DOCUMENT;
							event = parser.next())
				{
					switch(event)
					{
						case (XMLStreamConstants.START_ELEMENT):
						{
							currentElement = parser.getLocalName();
							if ("Cell".equals(currentElement))
							{
								// The reset lets an empty Cell that follows a filled one still be
								// detected as empty at its end.
								currentValue = "";
							}
							break;
						}
						// Text counts only while inside an open Cell.
						case (XMLStreamConstants.CHARACTERS):
						{
							if ("Cell".equals(currentElement))
							{
								currentValue = parser.getText();
								writer.writeElement(currentValue);
							}
							break;
						}
						case (XMLStreamConstants.END_ELEMENT):
						{
							// For <Row><Cell>a</Cell><Cell/></Row>, the first Cell's text writes
							// a; the second Cell has no text, so currentValue stays "" and one
							// empty field is written here; the Row end then writes a newline.
							currentElement = parser.getLocalName();
							if ("Row".equals(currentElement))
							{
								writer.writeNewline();
							}
							else if ("Cell".equals(currentElement)
										&& "".equals(currentValue))
							{
								writer.writeElement(currentValue);
							}
							// Clearing it makes the CHARACTERS case ignore whitespace between a
							// closing Cell and the next element.
							currentElement = null;
							break;
						}
						default:
							break;
					}
				}
				writer.close();
			}

		}
		catch (Exception ex)
		{
			Tracer.debug(ex);
			throw new VelnonexException("CSVAdapterError", ex);
		}
	}

	/**
	 * Writes rows as CSV/Row/Cell elements in UTF-8 whatever csv.Encoding says. The constructor
	 * opens the document and the root element, so close must be called once after the last write.
	 */
	public static class CSVXMLWriter implements Closeable
	{
		private String[] header;
		private XMLStreamWriter xmlWriter;
		private boolean trimValues;

		public CSVXMLWriter(OutputStream os, boolean trimValues)
			throws IOException, XMLStreamException
		{
			this.trimValues = trimValues;
			xmlWriter =
				new IBISXMLStreamWriter(new OutputStreamWriter(os, "UTF-8"));
			xmlWriter.writeStartDocument("UTF-8", "1.0");
			xmlWriter.writeStartElement("CSV");
		}

		/**
		 * The header names only the rows written after it is set, so it has to come before the
		 * first write.
		 */
		public void setHeader(String[] header)
		{
			this.header = header;
		}

		public void write(String[] row)
			throws XMLStreamException
		{
			xmlWriter.writeStartElement("Row");
			int size = row.length;
			for (int i = 0; i < size; i++)
			{
				xmlWriter.writeStartElement("Cell");
				// Cells beyond the header's length get no name attribute: with the header {"id"}
				// and the row {"1","x"}, only the first Cell is named.
				if (header != null && header.length > i)
				{
					xmlWriter.writeAttribute("name", header[i]);
				}
				if(this.trimValues)
				{
					// With csv.Trim set, the value "  a " is written as "a"; without it the value
					// is written unchanged, surrounding spaces included.
					xmlWriter.writeCharacters(row[i].trim());
				}
				else
				{
					xmlWriter.writeCharacters(row[i]);
				}
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
		}

		public void close()
			throws IOException
		{
			Tracer.debug("CSVXMLWriter.close");
			try
			{
				// Ends the root CSV element opened in the constructor before ending the document;
				// XMLStreamException is rethrown as IOException to fit the Closeable signature.
				xmlWriter.writeEndElement();
				xmlWriter.writeEndDocument();
				xmlWriter.flush();
				xmlWriter.close();
			}
			catch(XMLStreamException ex)
			{
				throw new IOException(ex);
			}
		}


	}
	/**
	 * Set by removeBOMFromString and reset before each scan; removeBOMCharactersFromStream reads
	 * it to choose between the original bytes and the rebuilt text.
	 */
	private boolean isBOMExists = false;

	private InputStream removeBOMCharactersFromStream(InputStream stream) throws IOException{
		
		// available() only sizes the buffers; IOUtils.copy then reads the whole stream into memory
		// whatever it returns.
		int byteCountOnInputStream = stream.available();
		ByteArrayOutputStream backupOfOriginalStream = new ByteArrayOutputStream(byteCountOnInputStream);
		ByteArrayOutputStream streamContainerFromOriginalStream = new ByteArrayOutputStream(byteCountOnInputStream);
		StringBuilder stringToRemoveBOM = new StringBuilder();

		BufferedReader originalInputStream;
		IOUtils.copy(stream, backupOfOriginalStream);
		
		stream = new ByteArrayInputStream(backupOfOriginalStream.toByteArray());
		originalInputStream = new BufferedReader(new InputStreamReader(stream, "UTF8"));
		isBOMExists=false;
		String composeWithBomContent = removeBOMFromBuffer(stringToRemoveBOM, originalInputStream); //remove BOM characters
		// Without a BOM, the buffered original bytes are returned, so line endings and whitespace
		// stay untouched.
		if(!isBOMExists){//if BOM does not exists, return back existing stream content as input stream
			return new ByteArrayInputStream(backupOfOriginalStream.toByteArray());
		}
		
		// When a BOM was found, the input is rebuilt from the joined lines, so \r\n line ends
		// become \n and leading and trailing whitespace of the whole input is dropped.
		streamContainerFromOriginalStream.write(composeWithBomContent.getBytes("UTF-8"));
		streamContainerFromOriginalStream.flush();
		return new ByteArrayInputStream(streamContainerFromOriginalStream.toByteArray());
	}

	private String removeBOMFromBuffer(StringBuilder messageStringBuilder, BufferedReader soapMessageContentReader)throws IOException {
			
			String lineContent="";
			while ((lineContent=soapMessageContentReader.readLine()) != null) {
				lineContent = removeBOMFromString(lineContent);
				messageStringBuilder.append(lineContent).append("\n");
			}
			// StringBuilder.toString never returns null, so the result is always the trimmed text.
			return (messageStringBuilder.toString()!=null)?messageStringBuilder.toString().trim():messageStringBuilder.toString();
	}
	
	private String removeBOMFromString(String lineString){
		// Every line is checked, so a U+FEFF at the start of any line, not only the first, is
		// removed and sets the flag.
		if (lineString.startsWith("\uFEFF")) {
			isBOMExists=true;
			lineString = lineString.substring(1);
		}
		return lineString;
	}
	
	
}
