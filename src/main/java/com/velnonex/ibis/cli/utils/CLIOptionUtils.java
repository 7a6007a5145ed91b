/*
 * Static helpers for command lines: one rejects options that a command does not allow, the other
 * splits a raw line into an argument array the way a shell does.
 */
package com.velnonex.ibis.cli.utils;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * Helpers for the command line options of the CLI commands.
 */
public final class CLIOptionUtils {

	/**
	 * Private so the final helper class is never instantiated.
	 */
	private CLIOptionUtils() {
	}

	/**
	 * @throws VelnonexException naming the first of the given options that is set on the line
	 */
	public static void abortOnInvalidOptions(CommandLine line, String... invalidOptions) throws VelnonexException {
		// Options are checked in the given order, so only the first one that is set gets reported;
		// with no options given, the method returns without error.
		for (String option : invalidOptions) {
			if (line.hasOption(option)) {
				throw new VelnonexException("Option --" + option + " can not be used here");
			}
		}
	}

	/**
	 * Splits a command line into its arguments like a shell: blanks separate arguments, single or
	 * double quotes group text with blanks into one argument (the quotes are dropped). For
	 * example <code>add -n "a b" 'c'</code> gives [add, -n, a b, c].
	 *
	 * @throws VelnonexException if a quote is not closed
	 */
	public static String[] translateCommandline(String line) throws VelnonexException {
		List<String> args = new ArrayList<>();
		// A null line yields an empty array rather than an error.
		if (line == null) {
			return new String[0];
		}
		StringBuilder current = new StringBuilder();
		// Tracks whether an argument has begun, so an empty quoted pair such as "" still yields an
		// empty argument, while runs of blanks yield none.
		boolean inArgument = false;
		char quote = 0;
		for (char c : line.toCharArray()) {
			// Inside quotes, every character is kept literally, blanks and the other quote kind
			// included, until the same quote character closes the group. Text touching a quote
			// joins the same argument: a"b c"d gives the single argument ab cd.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				inArgument = true;
			} else if (Character.isWhitespace(c)) {
				if (inArgument) {
					args.add(current.toString());
					current.setLength(0);
					inArgument = false;
				}
			} else {
				current.append(c);
				inArgument = true;
			}
		}
		// A quote still open at the end of the line, as in 'abc, aborts the whole split.
		if (quote != 0) {
			throw new VelnonexException("Unbalanced quotes in " + line);
		}
		// Flushes the last argument, which has no trailing blank to end it.
		if (inArgument) {
			args.add(current.toString());
		}
		return args.toArray(new String[0]);
	}
}
