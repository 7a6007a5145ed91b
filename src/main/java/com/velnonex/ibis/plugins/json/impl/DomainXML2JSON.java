/*
 * Converts an XML message read as UTF-8 into pretty-printed JSON written as UTF-8, using
 * org.json's mapping from XML to JSONObject. convert first peeks at one byte to reject empty
 * input, then parses the whole message into a JSONObject before writing anything, so a parse
 * failure leaves the output untouched.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.velnonex.ibis.plugins.json.InvalidXmlInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

class DomainXML2JSON extends JSONConverter {

	private final static int TOP_LEVEL_INDENT = 0;

	private final static int PRETTY_PRINT_INDENT = 4;

	@Override
	public void convert(InputStream inputStream, OutputStream outputStream) throws IOException {
		// One byte is read and pushed back so the parser still sees the full message; -1 means the
		// stream was empty.
		final PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
		final int firstByte = pushbackInputStream.read();
		if (firstByte == -1) {
			throw new InvalidXmlInputException("No input message found.");
		}
		pushbackInputStream.unread(firstByte);

		final JSONObject jsonObject = tryParseXmlAsJson(pushbackInputStream);

		// Closing this writer also closes the caller's output stream.
		try (final BufferedWriter outputStreamWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
			// Indents 4 spaces per level, starting from 0 for the top-level object.
			jsonObject.write(outputStreamWriter, PRETTY_PRINT_INDENT, TOP_LEVEL_INDENT);
			outputStreamWriter.flush();
		}
	}

	private JSONObject tryParseXmlAsJson(InputStream inputXml) throws IOException {
		try {
			// Closing this reader closes the given input stream, so the input is consumed and
			// closed by the time this returns.
			try (final BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputXml, StandardCharsets.UTF_8))) {
				return XML.toJSONObject(inputStreamReader);
			}
		} catch (JSONException e) {
			throw new InvalidXmlInputException("Cannot parse given XML message. Please note XML Schema to verify a valid input message!",
				e);
		}
	}
}
