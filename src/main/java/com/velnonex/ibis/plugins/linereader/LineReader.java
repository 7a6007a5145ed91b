/*
 * Copies a window of lines from the first input stream to the first output stream and records
 * where that window ended. execute reads its settings from the first property stream, skips
 * lr.startIndex lines, then writes up to lr.blockSize lines (all lines when it is -1) joined by
 * one separator, with none after the last. The separator is the configured lr.lineBreak, or, when
 * preserving is on and none is configured, the first break found in the input. That separator's
 * name, the lines read and the end index go into the second property stream, which is saved to the
 * second property output. The two module-variable methods declare those same three outputs.
 */
package com.velnonex.ibis.plugins.linereader;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a text file line by line.
 */
public class LineReader implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LineReader.class);

	/**
	 * The three separator arrays; nl always holds one of these exact instances, because execute
	 * later maps it back to a name by identity.
	 */
	private static final char[] CRLF = new char[] { '\r', '\n' };
	private static final char[] LF = new char[] { '\n' };
	private static final char[] CR = new char[] { '\r' };

	/**
	 * Property keys read from the module configuration; LineReaderPanel writes the same keys.
	 */
	static final class Options {
		static final String ENCODING = "lr.Encoding";
		static final String START_INDEX = "lr.startIndex";
		static final String BLOCK_SIZE = "lr.blockSize";
		static final String LINEBREAK_PRESERVE = "lr.lineBreakPreserve";
		static final String LINEBREAK = "lr.lineBreak";
	}

	/**
	 * Fallback values and spinner bounds; LineReaderPanel uses the MIN/MAX pairs as its spinner
	 * ranges, and a MIN_BLOCK_SIZE of -1 is the value execute treats as read all.
	 */
	static final class Defaults {
		static final String ENCODING = "ISO-8859-1";
		static final int MIN_START_INDEX = 0;
		static final int DEFAULT_START_INDEX = 0;
		static final int MAX_START_INDEX = 999999;

		static final int MIN_BLOCK_SIZE = -1;
		static final int DEFAULT_BLOCK_SIZE = 50;
		static final int MAX_BLOCK_SIZE = 999999;
	}

	/**
	 * Names of the variables written to the second property stream; LINEBREAK shares the option
	 * key, so the resolved separator is stored under the name it is configured by.
	 */
	static final class WFVars {
		static final String LINES_READ = "lr.linesRead";
		static final String CURRENT_INDEX = "lr.currentIndex";
		static final String LINEBREAK = Options.LINEBREAK;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
	 */
	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
			throws VelnonexException {

		Tracer.log("LineReader.execute");

		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			// Index 0 holds the module configuration; index 1 holds state properties that are
			// updated and saved to propertyOutputMessages[1].
			IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
			IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);

			String encoding = ph.getProperty(Options.ENCODING, Defaults.ENCODING);
			int startIndex = ph.getIntProperty(Options.START_INDEX, Defaults.DEFAULT_START_INDEX);
			int blockSize = ph.getIntProperty(Options.BLOCK_SIZE, Defaults.DEFAULT_BLOCK_SIZE);
			boolean preserveNewLine = ph.getBoolProperty(Options.LINEBREAK_PRESERVE);
			// CRLF stays in place when neither a lineBreak value nor detection picks another
			// separator.
			char[] nl = LineReader.CRLF;
			String lineBreak = ph.getProperty(Options.LINEBREAK);

			Tracer.debug("Start index: " + startIndex + " block size: " + blockSize);
			Tracer.debug("Preserve newline: " + preserveNewLine);

			InputStream is = inputMessages[0];

			// A configured lineBreak takes precedence over preserve, so detection runs only when
			// no lr.lineBreak is set; any value other than CR or LF, CRLF included, resolves to
			// CRLF.
			if (lineBreak != null) {
				if ("CR".equals(lineBreak)) {
					nl = LineReader.CR;
				} else if ("LF".equals(lineBreak)) {
					nl = LineReader.LF;
				} else {
					nl = LineReader.CRLF;
				}
			} else if (preserveNewLine) {
				/*
				 * To be able to preserve the new line behaviour we have to
				 * fetch the line separator ourselves. This is done by reading
				 * the first line separator sequence from the input stream (i.e.:
				 * we stop as soon as we have the first one). The data read is
				 * then merged back to the original input stream to not confuse the
				 * reader.
				 */
				boolean isOpen = true;
				FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
				// Reads single raw bytes before any decoding and compares them with the CR and LF
				// codes; every consumed byte is kept in buffer, and if the stream ends before any
				// break, nl keeps CRLF.
				while (isOpen) {
					int c;

					c = is.read();
					if (c == -1) {
						isOpen = false;
						break;
					}
					buffer.write(c);

					if ('\n' == (char) c) { // \n
						nl = LF;
						isOpen = false;
					} else if ('\r' == (char) c) { // \r or \r\n
						// One byte of look-ahead tells CRLF from a lone CR; that byte is kept
						// unless it is end of stream, e.g. bytes a, CR, b give CR with buffer a,
						// CR, b.
						c = is.read();
						if ('\n' == (char) c) { // \r\n
							nl = CRLF;
							buffer.write(c);
						} else {
							nl = CR;
							if (c != -1) {
								buffer.write(c);
							}
						}
						isOpen = false;
					}
				}
				is = new MergedInputStream(buffer.toByteArray(), is);
			}

			// Reading from the merged stream means the bytes consumed by detection are decoded
			// again as the start of the first line.
			reader = new BufferedReader(new InputStreamReader(is, encoding));
			writer = new BufferedWriter(new OutputStreamWriter(outputMessages[0], encoding));

			// checking start index parameter
			if (startIndex < 0) {
				startIndex = 0;
			}

			// Skipping starting number of lines
			for (int i = 0, linesToSkip = startIndex; i < linesToSkip; i++) {
				// Once the input is exhausted readLine returns null, so a start index past the end
				// leaves nothing to read.
				reader.readLine();
			}

			// Reading lines in block, or all lines if the block size is -1
			int i = 0;
			boolean firstRow = true;
			// Only -1 means read all; for any other value blockSize is the loop bound, so 0 or
			// another negative reads nothing. A separator goes before every line but the first, so
			// lines a and b with LF give a, LF, b and no trailing break.
			if (blockSize != -1) {
				for (int linesToRead = blockSize; i < linesToRead; i++) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					if (!firstRow) {
						writer.write(nl);
					}
					writer.write(line);
					firstRow = false;
				}
			} else {
				String line;
				while ((line = reader.readLine()) != null) {
					i++;
					if (!firstRow) {
						writer.write(nl);
					}
					writer.write(line);
					firstRow = false;
				}
			}

			// Identity comparison on the arrays; it picks the right name because nl is only ever
			// assigned one of the three constants.
			if (nl.equals(CR)) {
				lineBreak = "CR";
			} else if (nl.equals(LF)) {
				lineBreak = "LF";
			} else {
				lineBreak = "CRLF";
			}

			sph.setProperty(WFVars.LINEBREAK, lineBreak);
			sph.setProperty(WFVars.LINES_READ, i);
			// Start index plus lines actually read, e.g. start 100 and block 50 on a 120-line file
			// skip 100 and read 20, storing linesRead 20 and currentIndex 120.
			sph.setProperty(WFVars.CURRENT_INDEX, i + startIndex);
			Tracer.debug("Current index: " + (i + startIndex) + " Lines read: " + i);

			// The output is flushed before the state is saved, so a write failure reaches the
			// catch block before sph is saved.
			writer.flush();

			// writing sph
			sph.save(propertyOutputMessages[1]);

		} catch (Exception ex) {
			// Any failure, including a missing array element, is logged and rethrown wrapped under
			// the LineReaderError key.
			Tracer.log(ex);
			throw new VelnonexException("LineReaderError", ex);
		} finally {

			// cleanup
			try {
				// Close errors are swallowed, so one failing close neither skips the other nor
				// replaces an exception from the try block.
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
				// intentionally left empty
			}
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch (Exception ex) {
				// intentionally left empty
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariables(com.velnonex.ibis.utils.IBISPropertyHandler)
	 */
	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		// Declares the three variables execute writes; the two counters are typed as xsd int and
		// lineBreak is given no type.
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
		varDefs.add(new IBISModuleVariableInfo(WFVars.LINEBREAK));
		varDefs.add(new IBISModuleVariableInfo(WFVars.LINES_READ, XsdConstants.QNAME_XSD_INT));
		varDefs.add(new IBISModuleVariableInfo(WFVars.CURRENT_INDEX, XsdConstants.QNAME_XSD_INT));
		return varDefs;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariableNames()
	 */
	@Override
	public Set<String> getModuleVariableNames() {
		// The same three names that getModuleVariables declares, as a set.
		Set<String> varNames = new HashSet<String>();
		varNames.add(WFVars.LINEBREAK);
		varNames.add(WFVars.LINES_READ);
		varNames.add(WFVars.CURRENT_INDEX);
		return varNames;
	}

	/**
	 * Dummy Inputstream to provide the line break sequence
	 * and the rest of the original input stream.
	 * Used to perform the line break detection.
	 */
	private class MergedInputStream extends InputStream {
		/**
		 * buf holds the bytes consumed during detection and cnt is the next position in it; once
		 * cnt reaches buf.length, reads go straight to is.
		 */
		private InputStream is;
		private byte[] buf;
		private int cnt;

		public MergedInputStream(byte[] buf, InputStream is) {
			this.cnt = 0;
			this.buf = buf;
			this.is = is;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			if (this.cnt < this.buf.length) {
				// Masks to 0..255, as InputStream.read requires, so a byte such as 0xFF is not
				// taken for -1, end of stream; InputStream's bulk reads call this method once per
				// byte.
				return this.buf[this.cnt++] & 0xFF;
			} else {
				return this.is.read();
			}
		}


	}
}
