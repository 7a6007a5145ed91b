/*
 * A buffered writer that flushes after each write(String) and writeLine call, so CLI text reaches
 * the stream at once; writeLine ends lines with CRLF.
 */
package com.velnonex.ibis.cli.utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes with immediate flushing
 * 
 */
public class CliOutputWriter extends BufferedWriter {

	public CliOutputWriter(OutputStream out) {
		super(new OutputStreamWriter(out));
	}

	@Override
	public void write(String text) throws IOException {
		super.write(text);
		super.flush();
	}

	public void writeLine(String line) throws IOException {
		super.write(line + "\r\n");
		super.flush();
	}


}
