/*
 * Reads a table backup stored as XML inside a ZIP archive, one row per call. The constructor runs
 * init, which opens the first ZIP entry, creates a streaming event reader over it and consumes the
 * column header up to the closing Columns element. readRow then continues on the same event reader
 * and collects the text of each C element inside the next R element. The header must be read
 * before any row, because the event reader is shared and only moves forward. The rows field counts
 * the rows completed so far and is reported by getRowCount.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.ctc.wstx.evt.CompactStartElement;
import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * Reads table rows from a zipped XML table backup file.
 */
public class ZippedXmlDataReader extends AbstractReader {
	
	private static final String COLUMNS_ELEMENT_NAME = "Columns";
	private static final String COLUMN_ELEMENT_NAME = "Column";
	private static final String COLUMN_TYPE_ATTRIBUTE_NAME = "type";
	private static final String R_ELEMENT_NAME = "R";
	private static final String C_ELEMENT_NAME = "C";
	

	private XMLEventReader xmlEventReader;
	private TableDefinition tableDefinition;
	/**
	 * Incremented only when an R end tag is reached, so a row cut short by an exception is not
	 * counted.
	 */
	long rows;
	
	
	public ZippedXmlDataReader(File tableBackupFile, IBISTracer Tracer) throws VelnonexException {
		super(tableBackupFile, Tracer);
		init();
	}

	protected void init() throws VelnonexException {
		try {
			// The close shield keeps the inherited inputStream open when the ZIP or buffered
			// streams are closed, and the buffer is 1024 * 1024 bytes. Only the first entry
			// returned by getNextEntry is parsed; any later entries are never read.
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new CloseShieldInputStream(inputStream), 1024 * 1024));
			ZipEntry entry = zip.getNextEntry();
			Tracer.debug("ZippedXmlDataReader: found entry " + entry.getName());
			xmlEventReader = createXmlReader(zip);
			// Consumes events up to the end of Columns, which leaves xmlEventReader positioned at
			// the row data that readRow reads next.
			tableDefinition = initTableDefinition(xmlEventReader);
		} catch (IOException e) {
			// Both failure paths call close before wrapping the exception, so a reader whose
			// construction failed holds no open stream.
			close();
			throw new VelnonexException("Failed to initialize zip reader for XML log database file " + tableBackupFile.getAbsolutePath(), e);
		} catch (XMLStreamException e) {
			close();
			throw new VelnonexException("Failed to read columns header from XML log database file " + tableBackupFile.getAbsolutePath(), e);
		}
	}

	private XMLEventReader createXmlReader(InputStream is) throws XMLStreamException {
		WstxInputFactory fac = new WstxInputFactory();
		fac.configureForSpeed();
		return fac.createXMLEventReader(is);
	}

	private TableDefinition initTableDefinition(XMLEventReader xmlEventReader) throws XMLStreamException {
		return new TableDefinition(getTableName(), readTableColumns(xmlEventReader));
	}

	private boolean isRStartElement(XMLEvent evt) {
		return evt.isStartElement() && ((CompactStartElement)evt).getName().getLocalPart().equals(R_ELEMENT_NAME);
	}

	private boolean isREndElement(XMLEvent evt) {
		// The instanceof check comes before the EndElement cast, so only end events that implement
		// EndElement are cast.
		return evt.isEndElement() && evt instanceof EndElement && ((EndElement) evt).getName().getLocalPart().equals(R_ELEMENT_NAME);
	}

	private boolean isCStartElement(XMLEvent evt) {
		return evt.isStartElement() && ((CompactStartElement)evt).getName().getLocalPart().equals(C_ELEMENT_NAME);
	}

	private boolean isCEndElement(XMLEvent evt) {
		return evt.isEndElement() && evt instanceof EndElement && ((EndElement) evt).getName().getLocalPart().equals(C_ELEMENT_NAME);
	}

	private boolean isColumnDefStartElement(XMLEvent evt) {
		return evt.isStartElement() && ((CompactStartElement)evt).getName().getLocalPart().equals(COLUMN_ELEMENT_NAME);
	}

	private boolean isColumnsDefEndElement(XMLEvent evt) {
		// Unlike its sibling checks, this one also accepts null and returns false for it.
		return evt != null && evt.isEndElement() && evt instanceof EndElement && ((EndElement) evt).getName().getLocalPart().equals(COLUMNS_ELEMENT_NAME);
	}

	@Override
	public List<Object> readRow() throws VelnonexException {
		// Stays null when no R start element remains, which tells the caller that the data is
		// exhausted.
		List<Object> rowColumnValues = null;
		try {
			XMLEvent evt;
			// Events before the next R start are skipped. For example, in <R><C>a</C><C>b</C></R>,
			// the call returns ["a","b"] and rows goes from 0 to 1.
			while (xmlEventReader.hasNext() && (evt = xmlEventReader.nextEvent()) != null) {
				if (isRStartElement(evt)) {
					rowColumnValues = new ArrayList<Object>();
					while (xmlEventReader.hasNext() && (evt = xmlEventReader.nextEvent()) != null) {
						if (isCStartElement(evt)) {
							// Starting from an empty string means an empty <C></C> adds "" to the
							// row. Every value is kept as a String, whatever type its column
							// declares.
							String colValue = "";
								while (xmlEventReader.hasNext() && (evt = xmlEventReader.nextEvent()) != null) {
									if (evt.isCharacters()) {
										// The text of one element can arrive as several Characters
										// events, so the pieces are joined in order.
										colValue += ((Characters) evt).getData();
									} else if (isCEndElement(evt)) {
										rowColumnValues.add(colValue);
										break;
									} else {
										throw new VelnonexException("Unknown XML node in XML log archive " + evt.toString());
									}
								}
						} else if (isREndElement(evt)) {
							rows++;
								break;
						} else {
							// Inside an R, any event other than a C start or an R end throws. This
							// includes whitespace text between elements.
							throw new VelnonexException("Unknown XML node in XML log archive " + evt.toString());
						}
					}
					// Leaves the outer loop after one R, so each call returns at most one row.
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new VelnonexException("Failed to read XML log archive file " + tableBackupFile.getAbsolutePath(), e);
		}

		return rowColumnValues;
	}
	
	
	@Override
	public TableDefinition getTableDefinition() {
		return tableDefinition;
	}

	
	@Override
	public long getRowCount() {
		return rows;
	}

	protected List<TableColumn> readTableColumns(XMLEventReader reader) throws XMLStreamException {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		XMLEvent evt;
		// Events before the first Column start, such as the root and Columns start elements, fall
		// through both branches and are skipped.
		while ((evt = reader.nextEvent()) != null) {
			if (isColumnDefStartElement(evt)) {
				String colName = "";
				
				// The type attribute is parsed with Integer.parseInt, so a non-numeric value
				// throws NumberFormatException.
				String colType = ((CompactStartElement)evt).getAttributeByName(new QName(COLUMN_TYPE_ATTRIBUTE_NAME)).getValue();
				while ((evt = reader.nextEvent()) != null) {
					if (evt.isCharacters()) {
						// The name is taken from the characters before the first end element of
						// the Column. A Column with no text keeps the name "".
						colName = ((Characters) evt).getData();
					} else if (evt.isEndElement()) {
						break;
					}
				}
				columns.add(new TableColumn(colName, Integer.parseInt(colType)));
			} else if (isColumnsDefEndElement(evt)) {
				break;
			}
		}
		return columns;
	}

}
