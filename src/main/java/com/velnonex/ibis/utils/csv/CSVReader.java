package com.velnonex.ibis.utils.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads csv lines in a given {@link CSVFormat} and splits them with the {@link CSVTokenizer}.
 */
public class CSVReader implements Closeable {

	private final BufferedReader reader;
	private final CSVFormat format;

	public CSVReader( Reader reader, CSVFormat format ) {
		this.reader = new BufferedReader(reader);
		this.format = format;
	}

	/**
	 * @return the column names of the first line if the format has a header, else null; must be
	 *         called before the first {@link #readLine()}
	 */
	public String[] getHeader() throws IOException {
		return format.isHeaderAvailable() ? readLine() : null;
	}

	/**
	 * @return the segments of the next line, or null at the end of the input
	 */
	public String[] readLine() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		List<String> segments = new ArrayList<>();
		CSVTokenizer tokenizer = new CSVTokenizer(line, format);
		while (tokenizer.hasMoreElements()) {
			segments.add(tokenizer.nextElement());
		}
		return segments.toArray(new String[0]);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
