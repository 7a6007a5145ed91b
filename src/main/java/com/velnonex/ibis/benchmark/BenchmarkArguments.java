/*
 * Defines the benchmark client's command-line options on top of Apache Commons CLI. Constructing
 * BenchmarkArguments registers every option the client accepts. Each option comes from its own
 * private factory method, which sets the short and/or long name, whether a value follows, the help
 * description and the placeholder shown for the value. The public string constants hold those
 * names, so code reading a parsed command line can use the same strings the options were
 * registered under. A static helper separately builds an Options set holding only the
 * configuration-file option, so a parser can be given that one option apart from the full set.
 */
package com.velnonex.ibis.benchmark;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Arguments definitions for command line.
 * 
 * To add a new command line argument add a private instance
 * creating a {@link Option} and add it to the constructor with {@link #addOption(Option)}.
 */
public class BenchmarkArguments extends Options
{
	// ARGUMENT FLAGS
	public static final String ARGUMENT_BENCHMARK = "b";
	public static final String ARGUMENT_BENCHMARK_LONG = "benchmark";
	public static final String ARGUMENT_CONFIGURATION_FILE = "c";
	public static final String ARGUMENT_HELP = "h";
	public static final String ARGUMENT_PRINT_NOREF_LONG = "noref";
	public static final String ARGUMENT_SERVER_PORT = "p";
	public static final String ARGUMENT_SERVER_PORT_LONG = "port";
	public static final String ARGUMENT_PRINT_REPORT = "pr";
	public static final String ARGUMENT_REPORT_FILE = "r";
	public static final String ARGUMENT_RUN_COUNT = "rc";
	public static final String ARGUMENT_RUN_COUNT_LONG = "runCount";
	public static final String ARGUMENT_RUNTIME = "rt";
	public static final String ARGUMENT_RUNTIME_LONG = "runtime";
	public static final String ARGUMENT_SERVER = "s";
	public static final String ARGUMENT_SERVER_LONG = "server";
	public static final String ARGUMENT_THREAD = "t";
	public static final String ARGUMENT_THREAD_LONG = "thread";
	public static final String ARGUMENT_TIMEOUT_LONG = "timeout";
	
	/**
	 * The factories that use the names from here down pass them as the long name with a null short
	 * name, so each is given only in its long form, e.g. --printAllErrors.
	 */
	public static final String ARGUMENT_PRINT_ALL_ERRORS_LONG = "printAllErrors";
	public static final String ARGUMENT_CONTINUE_ON_ERROR_LONG = "continueOnError";
	public static final String ARGUMENT_TIMEOUT_BETWEEN_CALLS_LONG = "callTimeout";
	public static final String ARGUMENT_WARMUP_COUNT_LONG = "warmUpCount";
	public static final String ARGUMENT_SCORE_OUTPUT_FILE_LONG = "scoreOutputFile";
	public static final String ARGUMENT_REPORT_ENTRY_COUNT_LONG = "reportEntryCount";
	public static final String ARGUMENT_TEST_GROUP_LONG = "testGroup";
	public static final String ARGUMENT_MIM_ALLOWED_SYSTEMLOG_PERCENT_LONG = "minAllowedSystemLogPercent";
	public static final String ARGUMENT_EXTERNAL_INTERFACE_USER_LONG = "externalInterfaceUser";
	public static final String ARGUMENT_EXTERNAL_INTERFACE_PASSWORD_LONG = "externalInterfacePassword";
	public static final String ARGUMENT_CLI_USER_LONG = "cliUser";
	public static final String ARGUMENT_CLI_PASSWORD_LONG = "cliPassword";
	public static final String ARGUMENT_COMMENT_LONG = "comment";
	public static final String ARGUMENT_REPORT_OUTPUT_PATH_LONG = "reportOutputPath";
	public static final String ARGUMENT_TEST_DATA_PATH = "testDataPath";
	public static final String ARGUMENT_PATH_PAST_BUILD_REPORTS = "reports";
	public static final String ARGUMENT_OUTPUT_XML = "buildindexes";
	public static final String ARGUMENT_UPDATE_BASELINE = "updateBaseline";

	/**
	 * This is not a flag name but the value placeholder shown in help for the reports,
	 * buildindexes and updateBaseline options.
	 */
	public static final String DIRECTORY_PATH = "DirectoryPath";

	private static Option createHelpOption()
	{
		// Registered as -h or --help with no value, so it is only ever present or absent.
		return new Option(ARGUMENT_HELP, "help", false, "Display this help");
	}
	
	/**
	 * Builds a new Options holding just the -c option; each call makes its own Option instance, so
	 * this set shares no Option object with a BenchmarkArguments instance.
	 */
	public static Options createConfigurationFileOptions()
	{
		Options ops = new Options();
		ops.addOption(createConfigurationFileOption());
		return ops;
	}

	private static Option createConfigurationFileOption()
	{
		String description = "Path and file name of the configuration file "
				+ "(default: <velnonex-installdir>/benchmark/benchmark.properties)";
		// The three-argument constructor sets only the short name "c"; there is no long form, so
		// the file path can only be given as -c followed by the path.
		Option result = new Option(ARGUMENT_CONFIGURATION_FILE, /* hasArg */true,
		/* description */description);
		result.setArgName("file");
		return result;
	}

	/**
	 * Options keeps each registered option keyed by its name, so two factories returning the same
	 * name would leave only the later one; every name added here must stay distinct.
	 */
	public BenchmarkArguments()
	{
		addOption(createBenchmarkNameOption());
		addOption(createConfigurationFileOption());
		addOption(createHelpOption());
		addOption(createPrintNoReference());
		addOption(createPortNumberOption());
		addOption(createDisplayReportFileOption());
		addOption(createReportFileOption());
		addOption(createRunCountOption());
		addOption(createReportEntryCountOption());
		addOption(createRuntimeOption());
		addOption(createServerNameOption());
		addOption(createThreadOption());
		addOption(createTimeoutOption());
		addOption(createTimeoutBetweenCallsOption());
		addOption(createWarmUpOption());
		addOption(createScoreOutputFileOption());
		addOption(createPrintAllErrors());
		addOption(createContinueOnError());
		addOption(createTestGroupOption());
		addOption(createCliUserOption());
		addOption(createCliPasswordOption());
		addOption(createExternalInterfaceUserOption());
		addOption(createExternalInterfacePasswordOption());
		addOption(createMinimumAllowedLogsCountInPercentOption());
		addOption(createComment());
		addOption(createReportOutputPath());
		addOption(createXmlsPath());
		addOption(createIndexDifference());
		addOption(createUpdateBaseline());
	}

	private Option createTestGroupOption()
	{
		String description = "Benchmark test group, useful for generating test group reports.";

		// The null short name makes this a long-only option, given as --testGroup followed by one
		// value.
		Option result = new Option(null, ARGUMENT_TEST_GROUP_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}


	private Option createBenchmarkNameOption()
	{
		String description = "Benchmark name to be executed "
				+ "(must be set in configuration file, see option -c below)";
		// Both -b and --benchmark resolve to this single option, so either spelling yields the
		// same value.
		Option result = new Option(ARGUMENT_BENCHMARK,  ARGUMENT_BENCHMARK_LONG, true, description);
		result.setArgName("name");
		return result;
	}
	
	private Option createPrintNoReference()
	{
		String description = "Do not compare result with referenced server.";

		return new Option(null, ARGUMENT_PRINT_NOREF_LONG, /* hasArg */false,
				/* description */"Do not compare result with referenced server.");
	}

	private Option createPrintAllErrors()
	{
		String description = "Print all errors occurred during test to report.";

		return new Option(null, ARGUMENT_PRINT_ALL_ERRORS_LONG, /* hasArg */false,
				/* description */"Print all errors occurred during test to report.");
	}

	private Option createContinueOnError()
	{
		String description = "Continue testing when error occurs.";
		
		return new Option(null, ARGUMENT_CONTINUE_ON_ERROR_LONG, /* hasArg */false,
						/* description */"Continue testing when error occurs.");
	}
	
	private Option createPortNumberOption()
	{
		// The example is built from the constant, giving "(e.g.: -p 8000)", so renaming
		// ARGUMENT_SERVER_PORT updates the help text too.
		String description = "Port number of the machine on which the process engine runs "
				+ "(e.g.: -" + ARGUMENT_SERVER_PORT + " 8000)";

		Option result = new Option(ARGUMENT_SERVER_PORT, ARGUMENT_SERVER_PORT_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("number");
		return result;
	}

	private Option createDisplayReportFileOption()
	{
		String description = "Display selected report file "
				+ "(default: <velnonex-installdir>/benchmark/benchmarkReport.xml)";
		// "pr" is a two-letter short name, written -pr; Commons CLI allows short names longer than
		// one character.
		Option result = new Option(ARGUMENT_PRINT_REPORT, /* hasArg */true, description);
		result.setArgName("file");
		return result;
	}

	private Option createReportFileOption()
	{
		String description = "Path and file name of an existing report file to be updated.";

		Option result = new Option(ARGUMENT_REPORT_FILE, /* hasArg */true,
		/* description */description);
		result.setArgName("file");
		return result;
	}

	private Option createRunCountOption()
	{
		// With ARGUMENT_RUN_COUNT = "rc", the help text reads "(e.g.: -rc 1000)"; the option is
		// reachable as -rc or --runCount.
		String description = "Maximum number of calls of benchmark tests "
				+ "(e.g.: -" + ARGUMENT_RUN_COUNT + " 1000)";
		Option result = new Option(ARGUMENT_RUN_COUNT, ARGUMENT_RUN_COUNT_LONG, true, description);
		result.setArgName("number");
		return result;
	}
	
	private Option createReportEntryCountOption()
	{
		// The example uses the long name after a single dash, so the help text reads "(e.g.:
		// -reportEntryCount 100)".
		String description = "Maximum number of entries stored in report file "
				+ "(e.g.: -" + ARGUMENT_REPORT_ENTRY_COUNT_LONG + " 100)";
		Option result = new Option(null, ARGUMENT_REPORT_ENTRY_COUNT_LONG, true, description);
		result.setArgName("number");
		return result;
	}
	
	private Option createRuntimeOption()
	{
		// Traces to "(e.g.: -rt 10)"; the value is described as minutes, but parsing here keeps it
		// as a raw string.
		String description = "Maximum duration of the benchmark tests in minutes "
				+ "(e.g.: -" + ARGUMENT_RUNTIME + " 10)";
		Option result = new Option(ARGUMENT_RUNTIME, ARGUMENT_RUNTIME_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("number");
		return result;
	}

	private Option createServerNameOption()
	{
		String description = "IP address or DNS name of the machine on which the process engine runs "
				+ "(e.g.: -" + ARGUMENT_SERVER_LONG + " localhost)";

		Option result = new Option(ARGUMENT_SERVER, ARGUMENT_SERVER_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("IP|DNS");
		return result;
	}

	private Option createThreadOption()
	{
		// The help text shows both forms this option takes, a single count ("-t 10") or several
		// counts ("-t 1 5 10"); the latter is only possible because of hasArgs below.
		String description = "Number of threads to run in parallel "
				+ "(e.g: -" + ARGUMENT_THREAD + " 10) or a thread group (e.g.: "
				+ "-" + ARGUMENT_THREAD + " 1 5 10)";
		// OptionBuilder's methods are static and store their settings in shared static state. The
		// chain is written through the returned instance, which is why each step suppresses the
		// static-access warning. All steps up to create() configure that one shared builder, so no
		// other OptionBuilder use may run between them.
		@SuppressWarnings("static-access")
		OptionBuilder builder = OptionBuilder.withArgName("number");
		@SuppressWarnings("static-access")
		OptionBuilder builder2 = builder.withLongOpt(ARGUMENT_THREAD_LONG);
		@SuppressWarnings("static-access")
		OptionBuilder builder3 = builder2.hasArgs();
		@SuppressWarnings("static-access")
		OptionBuilder builder4 = builder3.withDescription(description);

		// create() applies the short name "t" alongside the long name set above, builds the Option
		// and resets the shared builder state for the next use.
		return builder4.create(ARGUMENT_THREAD);
	}
	
	private Option createTimeoutOption()
	{
		// Traces to "(e.g. -timeout 1000 to wait one second)"; the option has no short form, so
		// only the long name selects it.
		String description = "Connection timeout in milliseconds "
				+ "(e.g. -" + ARGUMENT_TIMEOUT_LONG + " 1000 to wait one second)";

		Option result = new Option(null, ARGUMENT_TIMEOUT_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("number");
		return result;
	}	
	
	private Option createTimeoutBetweenCallsOption()
	{
		String description = "Timeout between calls in milliseconds "
				+ "(e.g. -" + ARGUMENT_TIMEOUT_BETWEEN_CALLS_LONG + " 1000 to wait one second)";

		Option result = new Option(null, ARGUMENT_TIMEOUT_BETWEEN_CALLS_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("number");
		return result;
	}
	
	/**
	 * Number of call for scenario warm up. If 0, warm up will not be used
	 * @return the warm up count option
	 */
	private Option createWarmUpOption()
	{
		String description = "Number of call for scenario warm up. If 0, warm up will not be used";

		// Long-only, taking one value, with "number" as the help placeholder.
		Option result = new Option(null, ARGUMENT_WARMUP_COUNT_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("number");
		return result;
	}
	
	private Option createScoreOutputFileOption()
	{
		String description = "Write score information to given file.";

		Option result = new Option(null, ARGUMENT_SCORE_OUTPUT_FILE_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("file");
		return result;
	}
	
	private Option createCliUserOption()
	{
		// The description states a switch from HTTP to CLI communication when both user and
		// password are set; this method only registers the option, and that switch is made by
		// whatever reads it.
		String description = "User name for CLI communication. By default Benchmark uses HTTP communication for" +
		" server state calls. But if CLI user and password is set it will use CLI communication.";

		Option result = new Option(null, ARGUMENT_CLI_USER_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}
	
	private Option createCliPasswordOption()
	{
		String description = "User password for CLI communication.";

		// Paired with --cliUser; each is a separate long-only option with one value, so either can
		// be given without the other.
		Option result = new Option(null, ARGUMENT_CLI_PASSWORD_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}
	
	private Option createExternalInterfaceUserOption()
	{
		String description = "User name for external interface communication.";

		// Long-only option taking the external interface user name as its single value; its
		// password is the separate --externalInterfacePassword option.
		Option result = new Option(null, ARGUMENT_EXTERNAL_INTERFACE_USER_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}
	
	private Option createMinimumAllowedLogsCountInPercentOption()
	{
		String description = "Minimum allowed Systemlog count in percent. " +
				"Benchmark client compares request count with the SystemLog entries in Server, " +
				"if request count is lower as entries in SystemLog, this means some request are lost.";

		// Registered under the long name minAllowedSystemLogPercent; the value is kept as a
		// string, and no range check on the percentage happens here.
		Option result = new Option(null, ARGUMENT_MIM_ALLOWED_SYSTEMLOG_PERCENT_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}
	
	private Option createExternalInterfacePasswordOption()
	{
		String description = "User password for external interface communication.";

		Option result = new Option(null, ARGUMENT_EXTERNAL_INTERFACE_PASSWORD_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}
	
	private Option createComment()
	{
		String description = "Benchmark test comment.";

		// Long-only option whose single value is free text attached to the benchmark run.
		Option result = new Option(null, ARGUMENT_COMMENT_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("name");
		return result;
	}
	
	private Option createReportOutputPath()
	{
		String description = "Benchmark report output path.";

		Option result = new Option(null, ARGUMENT_REPORT_OUTPUT_PATH_LONG, /* hasArg */true,
		/* description */description);
		result.setArgName("file");
		return result;
	}
	
	
	private Option createXmlsPath()
	{
		String description = "Benchmark report option to give path to all intermediate xmls directory to get prevoius build report.";

		// Takes one value, a directory of earlier report XMLs, shown in help as DirectoryPath
		// through the shared placeholder constant.
		Option result = new Option(null, ARGUMENT_PATH_PAST_BUILD_REPORTS, /* hasArg */true,
		/* description */description);
		result.setArgName(DIRECTORY_PATH);
		return result;
	}
	
	private Option createIndexDifference()
	{
		String description = "Benchmark report to output.xml directory to check difference in index values with baseline as well as last build";

		// The long name is "buildindexes", taken from ARGUMENT_OUTPUT_XML, so the constant's name
		// and its string differ; the option takes one directory value.
		Option result = new Option(null,ARGUMENT_OUTPUT_XML , /* hasArg */true,
		/* description */description);
		result.setArgName(DIRECTORY_PATH);
		return result;
	}
	
	private Option createUpdateBaseline()
	{
		String description = "This command takes existing benchmark report xml and update with benchmark baseline and generates new report";

		// Long-only option that takes one directory value and shares the DirectoryPath placeholder
		// with the two options above.
		Option result = new Option(null,ARGUMENT_UPDATE_BASELINE , /* hasArg */true,
		/* description */description);
		result.setArgName(DIRECTORY_PATH);
		return result;
	}

}
