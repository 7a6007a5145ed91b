package com.velnonex.ibis.utils.csv;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A small Tokenizer for easy access to segments in a
 * csv format line
 *
 */
public class CSVTokenizer implements Enumeration<String> {

	private final String line, segmentDelimiter, stringDelimiter;
	private int currentIndex;
	private boolean firstToken;

	/**
	 * Constructs the tokenizer for a string based on a given csv format
	 *
	 * @param line the csv line to parse
	 * @param format the format the line is following
	 */
	public CSVTokenizer( String line, CSVFormat format ) {
		this.line = line;
		this.segmentDelimiter = format.getSegmentDelimiter();
		this.stringDelimiter = format.getStringMarker();
		this.currentIndex = 0;
		this.firstToken = true;
	}

	@Override
	public boolean hasMoreElements() {
		// An empty line yields no tokens. A trailing delimiter yields a final empty token, so "a;"
		// gives "a" and "".
		return currentIndex < line.length();
	}


	@Override
	public String nextElement() throws NoSuchElementException, IllegalArgumentException {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}

		/* line cannot be split into elements, return the whole line */
		if ("".equals(segmentDelimiter)) {
			// With no delimiter the whole line is one token, quotes included.
			currentIndex = line.length();
			return line;
		}

		// The previous token stopped on its delimiter, so skip that delimiter before reading the
		// next token.
		if (!firstToken) {
			currentIndex += segmentDelimiter.length();
		} else {
			firstToken = false;
		}

		String token;
		if (!"".equals(stringDelimiter) && line.startsWith(stringDelimiter, currentIndex)) {
			String rec = line.substring(currentIndex + stringDelimiter.length());
			int end;
			token = "";

			while (true) {
				/* get end of the string */
				end = rec.indexOf(stringDelimiter);

				if (end < 0) {
					// A quoted segment without a closing marker is rejected.
					throw new IllegalArgumentException("Illegal format");
				}

				// A doubled marker is kept once in the token. Each doubled pair adds 1 to the
				// index here, and the rest is added at the close, e.g. "a""b" (6 chars) yields a"b
				// and advances by 1 + 3 + 2 = 6.
				if (rec.startsWith(stringDelimiter, end + 1)) {
					token += rec.substring(0, end + 1);
					rec = rec.substring(end + stringDelimiter.length() * 2);
					currentIndex++;
				} else {
					token += rec.substring(0 , end );
					currentIndex += token.length() + stringDelimiter.length() * 2;
					break;
				}
			}
		} else {
			int start = currentIndex;
			int end = line.indexOf(segmentDelimiter, currentIndex);
			if (end >= 0) {
				token = line.substring(start, end);
				currentIndex = end;
			} else {
				token = line.substring(start);
				currentIndex = line.length();
			}
		}

		return token;
	}

	/**
	 * Gives back the number of segments in this csv format
	 *
	 * @return the amount of segments
	 */
	public int countTokens() {
		int count = 0;
		// Tokenizes to the end and then restores the position, so enumeration is unaffected. It
		// throws the same IllegalArgumentException on an unclosed quoted segment.
		int preserve = currentIndex;
		boolean preserveStart = firstToken;

		while (hasMoreElements()) {
			nextElement();
			count++;
		}

		currentIndex = preserve;
		firstToken = preserveStart;

		return count;
	}

}
