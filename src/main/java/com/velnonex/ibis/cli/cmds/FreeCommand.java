/*
 * Reports the JVM memory figures of the IBIS server, either as a used-memory percentage or as a
 * table of absolute values. Each report fetches the server's system info XML and reads the free,
 * max and total attributes of its /SystemInfo/Memory element into a MemoryStats. execute validates
 * the options and then chooses between the percentage path and the table path. The table path
 * either returns one line, or keeps writing a timestamped line to the session writer every
 * interval seconds until input shows up on the process's standard input.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.ISO8601TimeFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Displays amount of free and used memory within the VM.
 */
public class FreeCommand implements Command {

	public static final String OPT_OUTPUT_IN_MB = "m";
	public static final String OPT_OUTPUT_IN_KB = "k";
	public static final String OPT_INTERVAL = "i";
	public static final String OPT_OUTPUT_PERCENTAGE = "p";

	@Override
	public CommandResult execute(Session session, CommandLine line) {
		CommandResult result = null;

		try {
			// -1 marks one-shot output; any accepted interval is at least 1.
			int interval = -1;
			if (line.hasOption(OPT_INTERVAL)) {
				try {
					interval = Integer.parseInt(line.getOptionValue(OPT_INTERVAL));
					if (interval <= 0) {
						throw new IllegalArgumentException();
					}
				}
				catch (Exception ex) {
					// Catches both a non-numeric value and the explicit rejection of values at or
					// below zero.
					result = new CommandResult("ILLEGAL_ARGUMENT", "Argument must be integer greater than 0.");
					return result;
				}
			}

			if (line.hasOption(OPT_OUTPUT_PERCENTAGE)) {
				// -p prints a single number, so it can be combined with neither a unit option nor
				// -i.
				if (line.hasOption(OPT_OUTPUT_IN_KB) || line.hasOption(OPT_OUTPUT_IN_MB) || line.hasOption(OPT_INTERVAL)) {
					throw new IllegalArgumentException("Invalid combination of options");
				}
				result = getMemoryInPercentage(session);
			}
			else {
				result = getOutputInAbsoluteValues(session, line, interval);
			}
		}
		catch (Exception ex) {
			result = new CommandResult(ex);
		}

		return result;
	}

	/**
	 * Prints the memory table once, or repeatedly every interval seconds until a key is pressed.
	 */
	private CommandResult getOutputInAbsoluteValues(Session session, CommandLine line, int interval) throws Exception {
		CommandResult result;
		// The header labels are right-aligned to the same 12-character columns that
		// applyStringValue produces.
		StringBuilder buf = new StringBuilder("                total        used        free    buffered\r\n");

		if (interval != -1) {
		    // In repeated mode the header is written once and each line is streamed and flushed
		    // directly, so the returned result carries no text.
		    session.getWriter().write(buf.toString());
			while (!isKeyPressed()) {
			    session.getWriter().write(getMemoryLine(session, line, false));
			    session.getWriter().flush();
			    // Multiplying by a long keeps large intervals from overflowing int arithmetic.
			    Thread.sleep(interval * 1000L);
			}
			result = new CommandResult("OK");
		}
		else {
			buf.append(getMemoryLine(session, line, true));
			result = new CommandResult("OK", buf.toString());
		}
		return result;
	}

	private boolean isKeyPressed() throws IOException {
		// Checks the standard input of the local process, not anything read from the session.
		return System.in.available() != 0;
	}

	private CommandResult getMemoryInPercentage(Session session) throws VelnonexException, UnsupportedEncodingException {
		CommandResult result;
		MemoryStats memoryStats = getMemoryStats(session);
		// Used memory as a share of max, truncated. For example total 200, free 50 and max 400
		// give 100 * 150 / 400 = 37. A max of 0 throws ArithmeticException, which execute turns
		// into an error result.
		int percentage = (int) (100 * (memoryStats.getTotal() - memoryStats.getFree()) / memoryStats.getMax());
		result = new CommandResult("OK", String.valueOf(percentage));
		return result;
	}

	private MemoryStats getMemoryStats(Session session) throws VelnonexException, UnsupportedEncodingException {
		String serverSystemInfoString = session.getIBISClient().getObject(session.getUser(), "",
				"get_server_system_info");
		// The reply string is encoded with the server encoding before XML parsing, so the bytes
		// match what the parser is given.
		Document serverSystemInfo = XmlUtil.getDocument(serverSystemInfoString.getBytes(ServerConfiguration
				.getServerEncoding()));

		Element element = (Element) serverSystemInfo.selectSingleNode("/SystemInfo/Memory");
        return new MemoryStats(element);
	}

	private String getMemoryLine(Session session, CommandLine line, boolean firstLine) throws Exception {
		MemoryStats memoryStats = getMemoryStats(session);
        long free = memoryStats.getFree();
		long max = memoryStats.getMax();
		long total = memoryStats.getTotal();

		// -k and -m are checked here, after the stats have already been fetched.
		if (line.hasOption(OPT_OUTPUT_IN_KB) && line.hasOption(OPT_OUTPUT_IN_MB)) {
			throw new IllegalArgumentException("Invalid combination of options");
		}

		StringBuilder buf = new StringBuilder();
		if (line.hasOption(OPT_OUTPUT_IN_KB)) {
			// Each value is divided on its own before the columns are derived, so used and free
			// are computed from truncated figures.
			free = free / 1024;
			total = total / 1024;
			max = max / 1024;
		}
		else if (line.hasOption(OPT_OUTPUT_IN_MB)) {
			free = free / 1024 / 1024;
			total = total / 1024 / 1024;
			max = max / 1024 / 1024;
		}
		if (firstLine) {
			// The 9-character label lines up with the header. Streamed lines start with a
			// timestamp instead and end in CRLF.
			buf.append("Mem:     ");
		}
		else {
			buf.append(new ISO8601TimeFormat().format(new Date()));
		}
		// Columns are max, used (total minus free), free (max minus used) and buffered (the raw
		// free value). For example max 1000, total 600 and free 100 print 1000, 500, 500 and 100.
		applyStringValue(buf, max);
		applyStringValue(buf, total - free);
		applyStringValue(buf, max - total + free);
		applyStringValue(buf, free);
		if (!firstLine) {
			buf.append("\r\n");
		}
		return buf.toString();
	}

	private static void applyStringValue(StringBuilder buf, long val) {
		// Left-pads the value to 12 characters; a longer value gets no padding and widens its
		// column.
		int size = 12 - String.valueOf(val).length();
		for (int i = 0; i < size; i++) {
			buf.append(" ");
		}
		buf.append(val);
	}

	@Override
	public String getName() {
		return "free";
	}

	@Override
	public Options getOptions() {
		Options opts = new Options();
		opts.addOption(OPT_OUTPUT_IN_MB, false, "Print values in MB instead of bytes");
		opts.addOption(OPT_OUTPUT_IN_KB, false, "Print values in KB instead of bytes");
		// Only -i takes a value: the number of seconds between lines.
		opts.addOption(OPT_INTERVAL, true,
				"Print current memory stats repeatedly. Interval is specified with <arg> in seconds");
		opts.addOption(OPT_OUTPUT_PERCENTAGE, false,
				"Print amount of used memory in percent (instead of absolute values)");

		return opts;
	}

	@Override
	public String getDescription() {
		return "Displays amount of free and used VM memory.";
	}

	@Override
	public String getUsage() {
		return "[-" + OPT_OUTPUT_IN_KB + "] [-" + OPT_OUTPUT_IN_MB + "] [-" + OPT_INTERVAL + "] [-"
				+ OPT_OUTPUT_PERCENTAGE + "]";
	}

    private static class MemoryStats {
        private final long free;
        private final long max;
        private final long total;

        public MemoryStats(Element memoryElement) {
            // A missing attribute or non-numeric text makes Long.parseLong throw
            // NumberFormatException.
            this.free = Long.parseLong(memoryElement.attributeValue("free"));
            this.max = Long.parseLong(memoryElement.attributeValue("max"));
            this.total = Long.parseLong(memoryElement.attributeValue("total"));
        }

        public long getFree() {
            return this.free;
        }
        public long getMax() {
            return this.max;
        }
        public long getTotal() {
            return this.total;
        }
    }
}
