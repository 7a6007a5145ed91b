/*
 * Converts between CSV text and XML in both directions, driven by a format description that is
 * either a property list or an older XML form containing an IBISCsvXmlAdapter element. Each
 * conversion first loads that description into the instance fields: names, delimiters, qualifier,
 * encoding, flags and the ordered column list in myFields. The parsing and writing code then reads
 * those fields. CSV to XML joins lines with unbalanced text qualifiers into one record, splits
 * each record into fields, unescapes doubled qualifiers and builds a dom4j tree with one segment
 * element per record. XML to CSV treats each child of the root as a record and writes the
 * configured columns in order, optionally padded to fixed widths.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.parsers.DOMParser;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

public class IBISCSVParser
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCSVParser.class);
	
	/**
	 * Field name that enables NEW_CATALOG marking: when a configured column has this name, each
	 * record also gets a NEW_CATALOG element.
	 */
	public static final String CATALOG_GROUP_ID = "CATALOG_GROUP_ID";

	/**
	 * Keys read from the property form of the format description; the older XML form reads
	 * elements of the same names, except that it has no FixedLengthColumns element.
	 */
	public static final String ADAPTER_NAME = "AdapterName";

	public static final String SEGMENT_NAME = "SegmentName";

	public static final String FIELD_DELIMITER = "FieldDelimiter";

	public static final String CHARACTER_ENCODING = "CharacterEncoding";

	public static final String TEXT_QUALIFIER = "TextQualifier";

	public static final String RECORD_DELIMITER = "RecordDelimiter";

	public static final String FIELD_NAMES_EXIST = "FieldNamesExist";

	public static final String IGNORE_TOO_MANY_FIELDS = "IgnoreTooManyFields";

	public static final String IGNORE_MISSING_FIELDS = "IgnoreMissingFields";

	public static final String RECORD_DELIMITER_END = "RecordDelimiterEnd";
	
	public static final String FIXED_LENGTH_COLUMNS = "FixedLengthColumns";

	/** output buffer */
	private BufferedWriter writer;

	/** Memory optimized reading and output generations */
	@SuppressWarnings("unused")
	private final boolean myMemoryOptimized = false;

	/**
	 * Placeholder stored in myFields for an escaped column; CSV to XML consumes that column's
	 * field without writing an element, while XML to CSV looks it up under this name like any
	 * other column.
	 */
	private static final String ESCAPE_ROW = "ESCAPE";

	/** Each UTF-8 byte order mark is the character zero-width no-break space U+FEFF */
	public final static String UTF8_BOM = "\uFEFF";

	public static final String UTF8 = "UTF-8";

	/**
	 * Root element name; spaces are stripped from it before CSV to XML output.
	 */
	String myAdapterName = "";

	String mySegmentName = "";

	/**
	 * May be several characters long; all split arithmetic uses its length rather than assuming
	 * one character.
	 */
	String myFieldDelimiter = "";

	/**
	 * When empty, countMatches finds no qualifiers, so the joining, parity and unescaping steps
	 * leave text unchanged.
	 */
	String myTextQualifier = "";

	/**
	 * Written between records in XML to CSV output; CSV input is split into records by readLine
	 * instead.
	 */
	String myRecordDelimiter = "";

	/**
	 * Kept as raw text; a header line is assumed whenever it contains "true" in any case.
	 */
	String myLeadingFieldNames = "";

	// ISO-8859-1 is the default encoding
	String myCharacterEncoding = "ISO-8859-1"; //$NON-NLS-1$

	/**
	 * Once the configuration switches these on, nothing switches them off again.
	 */
	boolean myAdapterIgnoreTooManyFields;

	boolean myAdapterIgnoreMissingFields;

	/**
	 * Column names in CSV order; the configuration readers only append, so a name's position is
	 * its column index.
	 */
	final Vector myFields = new Vector();

	boolean myCatalogIdFound;
	
	/**
	 * Defaults to true, which the XML configuration form keeps when its element is absent; the
	 * property form always overwrites it, with false unless the value is true.
	 */
	boolean myRecordDelimiterEnd = true;
	
	/**
	 * Only the property form sets this; when on, XML to CSV pads each column to its widest value.
	 */
	boolean myFixedLengthColumns;

	/**
	 * End position of the last quoted field found by getCompleteField, or the record's last index
	 * when no closing qualifier-delimiter pair followed; the split loop reads it right after each
	 * call and resets it per record.
	 */
	private int updatedIndex = 0;

	/**
	 * Delegates with callFreeMemory true, so memory is freed at the start, every 2000 records and
	 * at the end, unless explicit GC is disabled.
	 */
	public void convertCsvToXml(final InputStream inputMessageStream,
			final InputStream csvFormatDescriptionStream,
			final OutputStream outputStream) throws VelnonexException {
		this.convertCsvToXml(inputMessageStream,csvFormatDescriptionStream,outputStream,true);
	}

	/**
	 * 
	 * @param inputMessageStream
	 * @param csvFormatDescriptionStream
	 * @param outputStream
	 * @param callFreeMemory - whether memory is freed explicitly during the conversion
	 * @throws VelnonexException
	 */
	public void convertCsvToXml(final InputStream inputMessageStream,
			final InputStream csvFormatDescriptionStream,
			final OutputStream outputStream, final boolean callFreeMemory) throws VelnonexException {
		Tracer.log("IBISCSVParser.convertCsvToXml -> callFreeMemory = "+callFreeMemory); //$NON-NLS-1$
		// A recorded key is not thrown at once: the finally block closes the output first, and a
		// set key also stops the generic catch from wrapping a later exception.
		String errorKey = null;
		String errorParam = null;
		try {			
			
			// Read XMLCSVParser/ParserConfiguration for CSV to XML
			readXMLCSVParserStructure(csvFormatDescriptionStream);
			int textQualifierLength = myTextQualifier.length();
			StringBuffer xmlString = new StringBuffer("<?xml version=\"1.0\" encoding=\""+this.myCharacterEncoding+"\"?>\n");
			
			// remove all spaces from the adapter name
			while(myAdapterName.indexOf(" ")!=-1){
				int index = myAdapterName.indexOf(" ");
				String tmpString = myAdapterName.substring(0,index);
				tmpString = tmpString +  myAdapterName.substring(index+1,myAdapterName.length());
				myAdapterName = tmpString;
				if(Tracer.isDebugEnabled()) Tracer.debug("New myAdapterName = "+myAdapterName); //$NON-NLS-1$
			}
			xmlString.append("<" + myAdapterName + ">"); //$NON-NLS-1$ //$NON-NLS-2$


			Document document = null;
			Element root = null;
			Element segment = null;
			
			document = DocumentHelper.createDocument();
			// The root element uses the adapter name after space removal, since an XML element
			// name cannot contain a space.
			root = document.addElement( myAdapterName );
			
			// An unknown encoding name fails here with UnsupportedEncodingException, which the
			// catch turns into the UnsupportedCharacterEncoding key.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputMessageStream,this.myCharacterEncoding));
			String line = null;

			// Counts non-empty records plus the skipped header; serves as the error parameter and
			// drives the 2000-record memory interval.
			int lineCnt = 0;
			Hashtable allCatalogs = new Hashtable();
			String firstTextQualifier = "";
			String fieldSearchQualifier = ""; //$NON-NLS-1$
			String nextTextQualifier = ""; //$NON-NLS-1$
			boolean ignoreFirstLine = false;
			
			Tracer.debug("Memory before document creation");
			if (callFreeMemory && !ServerConfiguration.getDisableExplicitGC()) {
				IBISUtilsHandler.freeMemory(0L);
			}
			while ((line = reader.readLine()) != null) {
					boolean errorFound = false;
					// The mark is stripped from every line that starts with it, not only the
					// first, and only when the configured encoding is UTF-8.
					if (this.myCharacterEncoding.equalsIgnoreCase(UTF8)) {
						if (line.startsWith(UTF8_BOM)) {
							line = line.substring(1);
						}
					}
					
					// Only the very first physical line is treated as a header, even if it is
					// empty, because lineCnt is still zero then.
					if (lineCnt == 0 && myLeadingFieldNames.toLowerCase().indexOf("true") != -1) { //$NON-NLS-1$
						// ignore first line
						ignoreFirstLine = true;
					}					
					
					// Joining happens before the header and empty-line checks, so a header
					// spanning several lines is skipped as a whole.
					line = this.getCompleteRecordSpreadOverMultipleLines(line, reader );
					
					if (!ignoreFirstLine) {
						// Empty records produce no segment and do not advance lineCnt.
						if (line.length() > 0) {
							lineCnt++;
	
							if (document != null) {
								segment = root.addElement(mySegmentName);
							} else {
								xmlString.append("<" + mySegmentName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
							}
	
							int oldIndex = 0;

							int cnt = 0;
							// If the record opens with the qualifier, the first search looks for
							// qualifier plus delimiter, the end of that quoted field; otherwise it
							// looks for the bare delimiter.
							firstTextQualifier = line.substring(0, myTextQualifier.length());
							fieldSearchQualifier = myFieldDelimiter;
							if (firstTextQualifier.equals(myTextQualifier))
								fieldSearchQualifier = myTextQualifier + myFieldDelimiter;
	
							updatedIndex = 0;
							// The loop ends when no further token follows oldIndex. The extra
							// clause handles a quoted field whose opening qualifier is directly
							// followed by the delimiter: the token then matches at oldIndex
							// itself, so the search restarts one character later. For ",a",b the
							// match at 0 is passed over and the one at 3 ends the field, whose
							// text is ,a.
							for (int index = 0; (index = line.indexOf(
									fieldSearchQualifier, oldIndex)) != -1
									&& (index != oldIndex || textQualifierLength <= 0 || ! fieldSearchQualifier.equals(myTextQualifier + myFieldDelimiter) || (index = line.indexOf(
									fieldSearchQualifier, oldIndex + 1)) != -1);) {

								boolean textQualifierExists = true;
								String tmp;
								// A token as long as the bare delimiter means the current field is
								// unquoted; this also holds when the qualifier is empty.
								if (fieldSearchQualifier.length() == myFieldDelimiter.length())
									textQualifierExists = false;
								if (textQualifierExists) {
									// Text between the opening qualifier and the found pair. If
									// that pair was an escaped qualifier, getCompleteField extends
									// the text: for "a"",b",c the first match gives a", the
									// extension gives a"",b, and unescaping yields a",b.
									String field = line.substring(oldIndex + myTextQualifier.length(), index);
									tmp = this.getCompleteField(line, field, index, fieldSearchQualifier);
		
									tmp = this.handleEscapedEmbeddedQuotes(tmp);
									// The last index means no closing pair followed, so the field
									// runs to the record's end. Breaking without advancing
									// oldIndex or cnt lets the last-field code strip both
									// qualifiers and store it under the pending name.
									if (updatedIndex==(line.length()-1)) {
										break;
									}
									index=updatedIndex;
								} else {
									tmp = line.substring(oldIndex, index);
									this.checkForLineSeparator(tmp);
								}
								// For a quoted field this skips the closing qualifier as well as
								// the delimiter.
								oldIndex = index + fieldSearchQualifier.length();
	
								nextTextQualifier = "";
								// special case when the rest of the line is shorter than the field delimiter
								if (oldIndex + myFieldDelimiter.length() < line.length()) {
									// Peeks at the start of the next field to choose its search
									// token; an unquoted next field resets nextTextQualifier,
									// which the last-field check relies on.
									nextTextQualifier = line.substring(oldIndex, oldIndex
											+ myTextQualifier.length());
									if (nextTextQualifier.equals(myTextQualifier)) {
										fieldSearchQualifier = myTextQualifier + myFieldDelimiter;
									} else {
										fieldSearchQualifier = myFieldDelimiter;
										nextTextQualifier = "";
									}
								}
								else
									fieldSearchQualifier = myFieldDelimiter;
								// check if there are too many fields
								if (myFields.size() < cnt + 1) {
									// Here cnt has reached the number of configured names. Without
									// the ignore flag, the key is recorded and the elementAt call
									// below fails past the end of myFields. The generic catch
									// keeps that key, so the conversion ends with
									// InvalidCSVFormatTooManyFields and nothing is written. With
									// the flag, the rest of the record is dropped.
									Tracer.log("TooManyFields: Wrong line = " + line); //$NON-NLS-1$
									if (!this.myAdapterIgnoreTooManyFields) {
										errorKey = "InvalidCSVFormatTooManyFields"; //$NON-NLS-1$
										errorParam = String.valueOf(lineCnt);
									} else {
										// this break skips the remaining fields of the line
										Tracer.log("break in case of TooManyFields"); //$NON-NLS-1$
										errorFound = true;
										break;
									}
								}
								// The column position advances even for escaped columns, so an
								// escaped column consumes its field without producing output.
								String fieldName = (String) myFields.elementAt(cnt++);
	
								// if nothing was escaped add the field to the
								// XML-Tree otherwise do nothing
								if (fieldName.equals(ESCAPE_ROW)) {
									continue;
								}
	
								if (document != null) {
									segment.addElement(fieldName).addText(tmp);
								} else {
									xmlString.append("<" + fieldName + ">" + convertSpecialXMLCharacters(tmp) + "</" + fieldName + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								}
	
								if (myCatalogIdFound) {
									if (fieldName.equals("CATALOG_GROUP_ID")) { //$NON-NLS-1$
										// allCatalogs remembers every CATALOG_GROUP_ID value seen
										// in the whole input, so the first record with a value
										// gets 1 and later records with it get 0.
										if (allCatalogs.get(tmp) == null) {
											if (document != null) {
												segment.addElement("NEW_CATALOG").addText("1"); //$NON-NLS-1$ //$NON-NLS-2$
											} else {
												xmlString.append("<NEW_CATALOG>1</NEW_CATALOG>\n"); //$NON-NLS-1$
											}
											allCatalogs.put(tmp, Integer.valueOf(0));
										} else {
											if (document != null) {
												segment.addElement("NEW_CATALOG").addText("0"); //$NON-NLS-1$ //$NON-NLS-2$
											} else {
												xmlString.append("<NEW_CATALOG>0</NEW_CATALOG>\n"); //$NON-NLS-1$
											}
										}
									}
								}
	
							}
							
							// Reached after the ignoring break, and also when the loop used every
							// configured name while a last field is still pending: with two
							// columns, a,b,c fills both in the loop and leaves c without a name.
							if (myFields.size() == cnt) {
								Tracer.log("TooManyFields: Wrong line = " + line); //$NON-NLS-1$
								if (!this.myAdapterIgnoreTooManyFields) {
									errorKey = "InvalidCSVFormatTooManyFields"; //$NON-NLS-1$
									errorParam = String.valueOf(lineCnt);
								} else {
									Tracer.log("break in case of TooManyFields"); //$NON-NLS-1$
									errorFound = true;
								}
							}
							
							// the last field is handled below, so cnt has to be size - 1; otherwise fields are missing
							if (!errorFound && errorKey == null && cnt != myFields.size() - 1) {
								// With three columns, a,b leaves cnt at 1 instead of 2; if
								// ignored, b is still written under the second name and the third
								// element is simply absent.
								Tracer.warn("MissingFields: Wrong line = " + line); //$NON-NLS-1$
								if (!this.myAdapterIgnoreMissingFields) {
									errorKey = "InvalidCSVFormatMissingFields"; //$NON-NLS-1$
									errorParam = String.valueOf(lineCnt);
								}
							}
							
							// Leaving the read loop still writes the tree built so far, including
							// this record's partial segment, before the key is thrown after the
							// finally block.
							if (errorKey != null) {
								break;
							}
							
							// nextTextQualifier holds the qualifier when the final field opens
							// with one, so this test requires room for it.
							if (!errorFound && oldIndex + nextTextQualifier.length() <= line.length()) {
								// add the last field of the line
								String lastText;
								boolean textQualifierExists = true;
								if (fieldSearchQualifier.length() == myFieldDelimiter.length())
									textQualifierExists = false;
								if (textQualifierExists) {
									// Assumes the record ends with the closing qualifier and
									// strips one qualifier length from each end.
									lastText = line.substring(oldIndex + myTextQualifier.length(), line.length()
											- myTextQualifier.length());
									
									lastText = this.handleEscapedEmbeddedQuotes(lastText);
								}
								else {
									// Taken as it is, so a record ending in the delimiter yields
									// an empty last element.
									lastText = line.substring(oldIndex);
									this.checkForLineSeparator(lastText);
								}
	
								if (document != null) {
									segment.addElement((String) myFields.elementAt(cnt)).addText(lastText);
								} else {
									xmlString.append("<" + myFields.elementAt(cnt) + ">" + convertSpecialXMLCharacters(lastText) + "</"
											+ myFields.elementAt(cnt) + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								}
							}
	
							if (document == null) {
								xmlString.append("</" + mySegmentName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
					else {
						ignoreFirstLine = false;
						lineCnt++;
					}


					// after 2000 lines free memory
					if (callFreeMemory && !ServerConfiguration.getDisableExplicitGC() &&
						lineCnt % 2000 == 0) {
						// Evaluated on every pass, including empty lines, so the same multiple of
						// 2000 can trigger it more than once.
						IBISUtilsHandler.freeMemory(0L);
					}
			} // EoW

			if (document == null) {
				xmlString.append("</" + myAdapterName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (document != null) {
				// Setting the encoding makes the XML declaration name the configured charset;
				// addByteOrderMark runs before the document is written, so any mark it emits
				// precedes the declaration.
				OutputFormat outFormat = XmlUtil.createOriginalFormatISO88591();
				outFormat.setEncoding(this.myCharacterEncoding);
				
				XMLWriter writer = new XMLWriter(outputStream, outFormat);
				IBISUtilsHandler.addByteOrderMark(myCharacterEncoding, outputStream);
				writer.write(document);
				writer.flush();
			} else {
				outputStream.write(xmlString.toString().getBytes(this.myCharacterEncoding));
				outputStream.flush();
			}

			Tracer.debug("Memory after document creation");
			if (callFreeMemory && !ServerConfiguration.getDisableExplicitGC()) {
				IBISUtilsHandler.freeMemory(0L);
			}

		} catch (IllegalArgumentException ex) {
			// Comes from checkForLineSeparator and handleEscapedEmbeddedQuotes, for unquoted
			// fields holding a line separator or qualifier and for quoted fields with unpaired
			// qualifiers.
			Tracer.error("Output XML cannot be created. " +ex); //$NON-NLS-1$
			errorKey = "CSVXMLAdapterIllegalArgumentFound"; //$NON-NLS-1$
			errorParam = ex.getMessage();
		} catch( StackOverflowError ex ) {
			// Deep recursion ends here: for a record that keeps joining across very many lines, or
			// in getCompleteField when a field still has an odd qualifier count at the line end,
			// where each further call appends nothing.
			Tracer.error("Text Qualifiers appearing in the field. " +ex); //$NON-NLS-1$
			errorKey = "CSVXMLAdapterTextQualifierClashingWithField"; //$NON-NLS-1$
			errorParam = ex.getMessage();
		} catch (Exception e) {
			Tracer.log("Exception in IBISCSVParser.convertCsvToXml ignored " + e.getMessage()); //$NON-NLS-1$
			Tracer.log(e);
			// A key recorded earlier in the loop, such as too many fields, survives the exception
			// that followed it; only exceptions with no key recorded are wrapped.
			if (e instanceof UnsupportedEncodingException) {
				errorKey = "UnsupportedCharacterEncoding"; //$NON-NLS-1$
				errorParam = this.myCharacterEncoding;
			} else if (errorKey == null) {
				throw new VelnonexException("", e); //$NON-NLS-1$
			}
		} finally {
			// Closes the caller's stream on success and failure alike.
			IBISPluginStreamUtils.close(outputStream);
		}
		if (errorKey != null) {
			throw new VelnonexException(errorKey, errorParam);
		}
	}

	/**
	 * The platform line separator can only be present if getCompleteRecordSpreadOverMultipleLines
	 * joined lines, so an unquoted field holding it, or holding the qualifier, is rejected with
	 * IllegalArgumentException.
	 */
	private void checkForLineSeparator(String field) throws IllegalArgumentException {
		if (field.contains(System.lineSeparator())) {
			throw new IllegalArgumentException("Invalid input");
		}
		if (StringUtil.isSet(this.myTextQualifier) &&  field.contains(this.myTextQualifier)) {
			throw new IllegalArgumentException("Invalid input");
		}
	}

	/**
	 * An odd qualifier count means a quoted field is still open, so the next line is appended with
	 * System.lineSeparator and the check repeats. For example, "a,b followed by c",d joins into
	 * one record with two qualifiers. Doubled escaped qualifiers add two and keep the parity. At
	 * end of input the open record is returned unchanged, and each appended line costs one
	 * recursion level.
	 */
	private String getCompleteRecordSpreadOverMultipleLines(String line, BufferedReader reader) throws IOException {
		int quotes = StringUtils.countMatches(line, this.myTextQualifier);

		if ((quotes == 0) ||(quotes % 2 == 0)) {
			return line;
		}

		// an odd number of text qualifiers means the record continues on the next line
		String nextline = reader.readLine();
		if (nextline != null) {
			line = line + System.lineSeparator() + nextline;
			return this.getCompleteRecordSpreadOverMultipleLines(line, reader );
		}

		return line;
	}

	/**
	 * An odd qualifier count means the found qualifier-delimiter pair was inside the field. The
	 * search then moves to the next pair, appends the text up to it (including the pair just
	 * passed) and checks again. If no pair follows, the field runs to the record's last index.
	 */
	private String getCompleteField(String line, String field, int index, String fieldSearchQualifier) {
		int quotes = StringUtils.countMatches(field, this.myTextQualifier);
		if (quotes != 0 && quotes % 2 != 0) {

			int oldIndex = index;
			index = line.indexOf(fieldSearchQualifier, index + myTextQualifier.length());
			if (index == -1) {
				// takes the rest of the line in case of an end of line 
				this.updatedIndex = index = line.length() - 1;
			} else {
				this.updatedIndex = index;
			}
			field +=  line.substring(oldIndex, index);
			return this.getCompleteField(line, field, index, fieldSearchQualifier);
		}
		this.updatedIndex = index;
		return field;
	}



	/**
	 * Converts the given xml document to the defined csv format
	 * @param inputMessageStream the xml adapter
	 * @param csvFormatDescriptionStream the csv descriptor
	 * @param outputStream the outputstream of the converted document
	 * @throws VelnonexException
	 */
	public void convertXmlToCsv(final InputStream inputMessageStream,
			final InputStream csvFormatDescriptionStream,
			final OutputStream outputStream) throws VelnonexException {
		Tracer.log("IBISCSVParser.convertXmlToCsv"); //$NON-NLS-1$
		boolean callFreeMemory = true;
		
		try {
			readXMLCSVParserStructure(csvFormatDescriptionStream);
			Tracer.debug("myAdapterName = " + this.myAdapterName + " --- mySegmentName = " + this.mySegmentName + " --- myLeadingFieldNames = " + this.myLeadingFieldNames
					+ " --- myRecordDelimiter = " + this.myRecordDelimiter
					+ " --- myRecordDelimiterEnd = " + this.myRecordDelimiterEnd
					+ " --- myFieldDelimiter = " + this.myFieldDelimiter + " --- myTextQualifier = " + this.myTextQualifier + " --- myCharacterEncoding = "
					+ this.myCharacterEncoding + " --- myCatalogIdFound = " + this.myCatalogIdFound); //$NON-NLS-1$ //$NON-NLS-2$
			
			//check for BOM
			Map.Entry<Document, ByteOrderMark> documentAndBOM = XmlUtil.getDocumentAndBOM(inputMessageStream);
			
			// A null document leaves the output with at most the signature; writeBOMSignature
			// copies the input's byte order mark to the output when one was found.
			Document inputDocument = documentAndBOM.getKey();
			this.writer =	new BufferedWriter(new OutputStreamWriter(outputStream, this.myCharacterEncoding));
			this.writeBOMSignature(this.writer, documentAndBOM.getValue());
			
			if (inputDocument != null) {			

				// Escaped columns appear here as ESCAPE_ROW and are looked up under that name.
				String[] fieldNames = (String[]) this.myFields.toArray(new String[this.myFields.size()]);

				// Every direct child of the root counts as a record, whatever its name; the
				// configured segment name is not checked.
				Element rootNode = inputDocument.getRootElement();


				// initialize our node list here!
				List list = rootNode.elements();
				int[] maxColumnLength = null;
				if (this.myFixedLengthColumns) {
					// Each width starts at the header name length when a header is written, then
					// grows to the longest text of the first matching element in any record: name
					// ID with values 7 and 1234 gives 4.
					maxColumnLength = new int[fieldNames.length];
					// get header making spaces counted
					if ( this.myLeadingFieldNames.toLowerCase().indexOf("true") != -1 ) { //$NON-NLS-1$
						for (int x = 0; x < fieldNames.length; x++) {
							maxColumnLength[x] = fieldNames[x].length();
						}
					}
					
					// get max length of column
					for (Iterator iterator = list.iterator(); iterator.hasNext();) {
						Element node = (Element) iterator.next();

						List nodeElements = node.elements();
						for (int x = 0; x < fieldNames.length; x++) {
							for (int y = 0, numberOfNodeElements = nodeElements.size(); y < numberOfNodeElements; y++) {
								Element nodeElement = (Element) nodeElements.get(y);
								if (!nodeElement.getName().equals(fieldNames[x]))
									continue;

								String fieldValue = nodeElement.getText();
								
								if (fieldValue != null && fieldValue.length() > maxColumnLength[x]) {
									maxColumnLength[x] = fieldValue.length();
								}
								break;
							}
						}
					}
				}

				// do we have to write the field names ?
				if ( this.myLeadingFieldNames.toLowerCase().indexOf("true") != -1 ) { //$NON-NLS-1$
					// Header names are wrapped in the qualifier like values and always end with
					// the record delimiter.
					StringBuffer firstLine = new StringBuffer();
					for (int x = 0; x < fieldNames.length; x++) {
						String fieldName = fieldNames[x];
						if (x > 0) {
							firstLine.append(this.myFieldDelimiter);
						}
						firstLine.append(this.myTextQualifier).append(this.myFixedLengthColumns ? StringUtil.fulfill(fieldName == null ? "" : fieldName, ' ', maxColumnLength[x]) : fieldName).append(this.myTextQualifier); //$NON-NLS-1$
					}
					firstLine.append(this.myRecordDelimiter);
					this.writer.write(firstLine.toString());
				}
				
				if(Tracer.isDebugEnabled()) Tracer.debug("... after rootNode.getChildNodes() ..."); //$NON-NLS-1$
				// freeMemory
				if (callFreeMemory && !ServerConfiguration.getDisableExplicitGC()) {
					IBISUtilsHandler.freeMemory(0L);
				}	
	
				if(Tracer.isDebugEnabled()) Tracer.debug(list.size() + " segments found ..."); //$NON-NLS-1$

				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					StringBuffer strings = new StringBuffer();

					Element node = (Element) iterator.next();						
					
					List nodeElements = node.elements();

					// Marks elements already used in this record, so repeated element names fill
					// successive columns of the same name: two PHONE columns take the first and
					// second PHONE elements.
					BitSet usedNodes = new BitSet();
					// write values in correct order
					for (int x = 0; x < fieldNames.length; x++) {
						String fieldName = fieldNames[x];

						// A column with no matching element is written as an empty value between
						// qualifiers.
						String fieldValue = ""; //$NON-NLS-1$
						for (int y = 0, numberOfNodeElements = nodeElements.size(); y < numberOfNodeElements; y++) {
							if (usedNodes.get(y)) {
								continue;
							}
							
							Element nodeElement = (Element) nodeElements.get(y);
							if (nodeElement.getName().equals(fieldName)) {
								// either CDATA or textNode
								if (nodeElement.getText() != null) {
									fieldValue = nodeElement.getText();
									usedNodes.set(y);
									break;
								}
									
							}
						}

						if (x > 0) {
							strings.append(this.myFieldDelimiter);
						}
						strings.append(this.myTextQualifier).append(this.myFixedLengthColumns ? StringUtil.fulfill(fieldValue == null ? "" : fieldValue, ' ', maxColumnLength[x]) : fieldValue).append(this.myTextQualifier); //$NON-NLS-1$
					}

					// After the last record the delimiter is added only when RecordDelimiterEnd is
					// set.
					if (iterator.hasNext()) {
						strings.append(this.myRecordDelimiter);
					} else if (this.myRecordDelimiterEnd) {
						strings.append(this.myRecordDelimiter);
					}
										
					this.writer.write(strings.toString());
				}				
			}
			// Closing flushes the buffered text and also closes the caller's output stream.
			this.writer.close();
			if(Tracer.isDebugEnabled()) Tracer.debug("... after writer.close() ..."); //$NON-NLS-1$
			//freeMemory
			if (callFreeMemory && !ServerConfiguration.getDisableExplicitGC()) {
				IBISUtilsHandler.freeMemory(0L);
			}
		} catch( VelnonexException ex ) {
			throw ex;
		} catch (Exception e) {
			// Any other exception is logged and wrapped with an empty key.
			Tracer.log(e);
			throw new VelnonexException( "",e ); //$NON-NLS-1$
		}
	}

	/**
	 * The BOM bytes are decoded in their own charset and then written through the writer. The
	 * writer encodes them again with the configured encoding, when that encoding can represent them.
	 */
	private void writeBOMSignature(BufferedWriter writer, ByteOrderMark bom) throws IOException {
		if (Tracer.isDebugEnabled()) Tracer.debug("writeBOMSignature(...)"); //$NON-NLS-1$
		if (bom != null) {
			Tracer.debug("Write BOM signature for charset: " + bom.getCharsetName()); //$NON-NLS-1$
			String signature = new String(bom.getBytes(), bom.getCharsetName());
			// An encoding that cannot represent the mark, such as ISO-8859-1 for U+FEFF, gets no
			// signature rather than a replacement character.
			if (Charset.forName(this.myCharacterEncoding).newEncoder().canEncode(signature)) {
				writer.write(signature);
			}
		}
	}


	private void readXMLCSVParserStructure(
			final InputStream inputStream) 
	{

		// Buffering lets the description be read twice, first as properties and, if that yields
		// nothing, as XML; a copy failure is only logged and leaves whatever bytes were copied.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			IBISFileHandler.saveFile(inputStream, baos);
		} catch (Exception e) {
			Tracer.log("Exception in readXMLCSVParserStructure ignored "
					+ e.getMessage());	//$NON-NLS-1$
			Tracer.log(e);
		}
		IBISPropertyHandler ph = new IBISPropertyHandler(
				new ByteArrayInputStream(baos.toByteArray()));

		// A description with no property entries is taken to be the older XML form.
		if (ph.size() == 0) {
			checkConfigurationCompatibility(
					new ByteArrayInputStream(baos.toByteArray()));
		} else {
			readXMLCSVConfiguration(ph);
		}
	}

	private void readXMLCSVConfiguration(IBISPropertyHandler ph) {
		if(Tracer.isDebugEnabled()) Tracer.debug("readXMLCSVConfiguration(...)"); //$NON-NLS-1$

		// Each setting overrides the current value only when its key is present; delimiters go
		// through createEscapedChars, while the qualifier and encoding are used verbatim.
		if (ph.getProperty(ADAPTER_NAME) != null) {
			this.myAdapterName = ph.getProperty(ADAPTER_NAME);
		}
		if (ph.getProperty(SEGMENT_NAME) != null) {
			this.mySegmentName = ph.getProperty(SEGMENT_NAME);
		}
		if (ph.getProperty(FIELD_DELIMITER) != null) {
			this.myFieldDelimiter = IBISUtilsHandler.createEscapedChars(ph.getProperty(FIELD_DELIMITER));
		}
		if (ph.getProperty(CHARACTER_ENCODING) != null) {
			this.myCharacterEncoding = ph.getProperty(CHARACTER_ENCODING);
		}
		Tracer.debug("Character encoding: " + this.myCharacterEncoding); //$NON-NLS-1$
		if (ph.getProperty(TEXT_QUALIFIER) != null) {
			this.myTextQualifier = ph.getProperty(TEXT_QUALIFIER);
		}
		if (ph.getProperty(RECORD_DELIMITER) != null) {
			this.myRecordDelimiter = IBISUtilsHandler.createEscapedChars(ph.getProperty(RECORD_DELIMITER));
		}
		if (ph.getProperty(FIELD_NAMES_EXIST) != null) {
			this.myLeadingFieldNames = ph.getProperty(FIELD_NAMES_EXIST);
		}
		// Only the text true, in any case, switches these flags on.
		if (ph.getProperty(IGNORE_TOO_MANY_FIELDS) != null
				&& "true".equalsIgnoreCase(ph.getProperty(IGNORE_TOO_MANY_FIELDS)) ) { //$NON-NLS-1$
			this.myAdapterIgnoreTooManyFields = true;
		}
		if (ph.getProperty(IGNORE_MISSING_FIELDS) != null
				&& "true".equalsIgnoreCase(ph.getProperty(IGNORE_MISSING_FIELDS)) ) { //$NON-NLS-1$
			this.myAdapterIgnoreMissingFields = true;
		}
		
		// Unlike the flags above, these two are always assigned, and are false when the key is
		// missing.
		this.myRecordDelimiterEnd = (ph.getProperty(RECORD_DELIMITER_END) != null && ph.getProperty(RECORD_DELIMITER_END).equalsIgnoreCase("true"));
		
		this.myFixedLengthColumns = (ph.getProperty(FIXED_LENGTH_COLUMNS) != null && ph.getProperty(FIXED_LENGTH_COLUMNS).equalsIgnoreCase("true"));
		
		// Reads field.0.name, field.1.name and so on until the first missing index, so a gap ends
		// the list: with field.0, field.1 and field.3, only two columns are read.
		for(int cnt=0;; cnt++) {
			String fieldName = ph.getProperty("field." + cnt + ".name");
			if(Tracer.isDebugEnabled()) Tracer.debug(cnt + ".) fieldName=" + fieldName); //$NON-NLS-1$
			if(fieldName == null) {
				break;
			}

			// escaped fields are added as ESCAPE placeholders,
			// so they are skipped when the XML output tree is filled
			String escape = ph.getProperty("field." + cnt +".escape");
			if (escape != null && "true".equalsIgnoreCase(escape))
			{
				this.myFields.addElement(ESCAPE_ROW);
			} else {
				this.myFields.addElement(fieldName);
			}
			if(fieldName != null && CATALOG_GROUP_ID.equals(fieldName)) {
				this.myCatalogIdFound = true;
			}
		}			
	}


	/**
	 * A parse failure is logged and leaves all settings as they were, so conversion proceeds with
	 * them.
	 */
	private void checkConfigurationCompatibility(final InputStream inputStream) {
		if (Tracer.isDebugEnabled()) Tracer.debug("readXMLCSVConfiguration(...)"); //$NON-NLS-1$
		DOMParser parser = new DOMParser();

		try {
			// do not resolve external entities or load external DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			Tracer.debug("try to parse"); //$NON-NLS-1$
			parser.parse(new InputSource(inputStream));
		} catch (Exception e) {
			Tracer
					.log("Exception in ModuleEditorPanel.openAdapter --> " + e.getMessage());	//$NON-NLS-1$
			Tracer.log(e);
			return;
		}
		org.w3c.dom.Document document = parser.getDocument();

		readXMLCSVOldParserStructure(document.getDocumentElement());
	}


	/**
	 * Searches depth-first for an IBISCsvXmlAdapter element and reads its direct children;
	 * non-element nodes are ignored, and the children of an adapter element are not searched
	 * further. Several adapter elements are each applied in document order, with later values
	 * overriding and their fields appended.
	 */
	private void readXMLCSVOldParserStructure(final org.w3c.dom.Node node) {
		org.w3c.dom.NodeList list;
		switch (node.getNodeType()) {
		case org.w3c.dom.Node.ELEMENT_NODE:
			list = node.getChildNodes();

			if ("IBISCsvXmlAdapter".equals(node.getNodeName())) { //$NON-NLS-1$
				org.w3c.dom.Node tmpNode;
				for (int i = 0; i < list.getLength(); i++) {
					tmpNode = list.item(i);
					// Each value comes from the element's first child node; only the boolean
					// settings are trimmed.
					if ("AdapterName".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myAdapterName = tmpNode.getFirstChild().getNodeValue();
					}
					if ("SegmentName".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.mySegmentName = tmpNode.getFirstChild().getNodeValue();
					}
					if ("FieldDelimiter".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myFieldDelimiter = IBISUtilsHandler.createEscapedChars(tmpNode.getFirstChild().getNodeValue());
					}
					if ("CharacterEncoding".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myCharacterEncoding = tmpNode.getFirstChild().getNodeValue();
					}
					if ("TextQualifier".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myTextQualifier = tmpNode.getFirstChild().getNodeValue();
					}
					if ("RecordDelimiter".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myRecordDelimiter = tmpNode.getFirstChild().getNodeValue();
						this.myRecordDelimiter = IBISUtilsHandler.createEscapedChars(this.myRecordDelimiter);
					}
					if ("FieldNamesExist".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myLeadingFieldNames = tmpNode.getFirstChild().getNodeValue();
					}
					// Only true, after trimming and lowercasing, enables these flags; any other
					// text leaves them unchanged.
					if ("IgnoreTooManyFields".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null //$NON-NLS-1$
							&& "true".equals(tmpNode.getFirstChild().getNodeValue().trim().toLowerCase())) { //$NON-NLS-1$
						this.myAdapterIgnoreTooManyFields = true;
					}
					if ("IgnoreMissingFields".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null //$NON-NLS-1$
							&& "true".equals(tmpNode.getFirstChild().getNodeValue().trim().toLowerCase())) { //$NON-NLS-1$
						this.myAdapterIgnoreMissingFields = true;
					}
					
					// Assigned only when the element exists, so an absent element keeps the
					// current value, which is true on a new instance.
					if ("RecordDelimiterEnd".equals(tmpNode.getNodeName()) && tmpNode.getFirstChild() != null) { //$NON-NLS-1$
						this.myRecordDelimiterEnd = tmpNode.getFirstChild().getNodeValue().trim().toLowerCase().equals("true");
					}
					
					if ("FieldList".equals(tmpNode.getNodeName())) { //$NON-NLS-1$
						org.w3c.dom.NodeList tmpList = tmpNode.getChildNodes();
						for (int k = 0; k < tmpList.getLength(); k++) {
							org.w3c.dom.Node fieldNode = tmpList.item(k);
							if ("Field".equals(fieldNode.getNodeName())) { //$NON-NLS-1$
								org.w3c.dom.Element tmpEl = (org.w3c.dom.Element) fieldNode;
								org.w3c.dom.Text textNode = (org.w3c.dom.Text) fieldNode.getFirstChild();
								String fieldName = null;
								if (textNode != null) {
									fieldName = textNode.getNodeValue();
								}
								// Unlike the property form, a field without text does not end the
								// list; it keeps its position as an ESCAPE placeholder.
								if (fieldName != null
										&& !"true".equals(tmpEl.getAttribute("escape"))) { //$NON-NLS-1$ //$NON-NLS-2$
									this.myFields.addElement(fieldName);
								} else {
									// escaped or empty fields are kept as ESCAPE placeholders
									this.myFields.addElement(ESCAPE_ROW);
								}
								if(fieldName != null && CATALOG_GROUP_ID.equals(fieldName)) {
									this.myCatalogIdFound = true;
								}
							}
						}
					}
				}
			} else {
				if (list != null) {
					for (int i = 0; i < list.getLength(); i++) {
						readXMLCSVOldParserStructure(list.item(i));
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Escapes the five XML special characters; null gives an empty string.
	 */
	private static String convertSpecialXMLCharacters(String text) {
		StringBuffer buffer = new StringBuffer();
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '&') {
					buffer.append("&amp;"); //$NON-NLS-1$
				} else if (text.charAt(i) == '>') {
					buffer.append("&gt;"); //$NON-NLS-1$
				} else if (text.charAt(i) == '<') {
					buffer.append("&lt;"); //$NON-NLS-1$
				} else if (text.charAt(i) == '"') {
					buffer.append("&quot;"); //$NON-NLS-1$
				} else if (text.charAt(i) == '\'') {
					buffer.append("&apos;"); //$NON-NLS-1$
				} else {
					buffer.append(text.charAt(i));
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Checks that every qualifier in a quoted field's content is half of a doubled pair, then
	 * collapses each pair. a""b becomes a"b, while a"b and a"""b both throw; in the latter,
	 * non-overlapping counting finds only one pair among three qualifiers.
	 */
	private String handleEscapedEmbeddedQuotes(String field) throws IllegalArgumentException  {
		int escapedQualifierCount = StringUtils.countMatches(field, this.myTextQualifier + this.myTextQualifier);
		int qualifierCount = StringUtils.countMatches(field, this.myTextQualifier);

		if (qualifierCount == 0 && escapedQualifierCount == 0) {
			return field;
		}

		// every qualifier inside the field has to be part of an escaped (doubled) qualifier
		if ((escapedQualifierCount == 0) || (qualifierCount - 2*escapedQualifierCount != 0)) {
			throw new IllegalArgumentException("Invalid input");
		}

		return field.replaceAll(this.myTextQualifier + this.myTextQualifier, this.myTextQualifier);
	}


}
