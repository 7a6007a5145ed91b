/*
 * Defines the shared, optional --execMode option, which takes one argument named mode and is built
 * once in a static initializer.
 */
package com.velnonex.ibis.cli;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * IBIS CLI general options.
 */
public class GeneralOptions {

	public static final Option EXEC_MODE;

	static {
		// OptionBuilder keeps these settings in static state that create() consumes and resets, so
		// the calls must run in sequence with create() last.
		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("mode");
		OptionBuilder.withLongOpt(GeneralOptionNames.EXEC_MODE_C);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Executes interactive command in specific mode e.g. CACHE or default mode.");
		EXEC_MODE = OptionBuilder.create();
	}
}
