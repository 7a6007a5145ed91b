package com.velnonex.ibis.utils.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes csv lines element by element in a given {@link CSVFormat}. An element that holds the
 * segment delimiter, the string marker or a line break is enclosed in string markers, a marker in
 * it is doubled (the form {@link CSVTokenizer} reads).
 */
public class CSVWriter implements Closeable {

	private final Writer writer;
	private final CSVFormat format;
	private boolean lineStart = true;

	public CSVWriter( Writer writer, CSVFormat format ) {
		this.writer = writer;
		this.format = format;
	}

	public void writeElement( String value ) throws IOException {
		if (!lineStart) {
			writer.write(format.getSegmentDelimiter());
		}
		lineStart = false;
		String element = value == null ? "" : value;
		String marker = format.getStringMarker();
		if (!marker.isEmpty() && (element.contains(marker) || element.contains("\n") || element.contains("\r")
				|| (!format.getSegmentDelimiter().isEmpty() && element.contains(format.getSegmentDelimiter())))) {
			element = marker + element.replace(marker, marker + marker) + marker;
		}
		writer.write(element);
	}

	public void writeNewline() throws IOException {
		writer.write(format.getLineSeparator());
		lineStart = true;
	}

	@Override
	public void close() {
		try {
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
