/*
 * Sets up the run environment of the offline tools and writes their summary.
 * configureDefaultTracing and configureDefaultReporting name their files with the same
 * second-resolution timestamp, the Tracer and the static report buffer collect output during a
 * run, and showFinishInfo writes the summary to both. Tracing and console changes edit the live
 * Log4j configuration of the current context and take effect only through its updateLoggers call
 * at the end.
 */
package com.velnonex.ibis.server.migration;

import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.utils.CountingLog4jAppender;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Shared helpers of the offline tools (migration, backup, restore): log files, report file,
 * console output, temporary directories and the version of an ibis root or unpacked archive.
 */
public class MigrationUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MigrationUtil.class);

	/** HTML lines for the migration report. */
	public static final StringBuilder migrationUtilReport = new StringBuilder();

	/**
	 * Name by which the console appender added here is recognised, so repeated calls add it only
	 * once.
	 */
	private static final String CONSOLE_APPENDER = "MigrationConsole";
	private static final String FILE_PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

	/**
	 * Reads the version of an unpacked backup archive from its archive.properties; any other
	 * directory (an ibis root) has the version of this installation.
	 */
	public IBISVersionMigration getIBISVersion(File dir) throws IOException {
		File archiveInfo = new File(dir, "archive.properties");
		// An archive.properties without sourceVersion is treated like a plain ibis root and falls
		// through to the installed version.
		if (archiveInfo.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(archiveInfo)) {
				properties.load(in);
			}
			String sourceVersion = properties.getProperty("sourceVersion");
			if (sourceVersion != null) {
				return new IBISVersionMigration(sourceVersion);
			}
		}
		return new IBISVersionMigration(IBISVersion.getActualVersion().toString());
	}

	/**
	 * Logs INFO and above to &lt;prefix&gt;_&lt;time&gt;.log and everything to
	 * &lt;prefix&gt;_&lt;time&gt;_debug.log in logDir, writes messages to the console and counts
	 * warnings and errors with errorCounter (may be null).
	 *
	 * @return the paths of the log file and of the debug log file
	 */
	public static String[] configureDefaultTracing(String logDir, String prefix, CountingLog4jAppender errorCounter) throws IOException {
		File dir = new File(logDir);
		FileUtils.forceMkdir(dir);
		// Both log files share one timestamped base, so two runs with the same prefix in the same
		// second write to the same files.
		String base = new File(dir, prefix + "_" + timestamp()).getCanonicalPath();
		String[] logFiles = {base + ".log", base + "_debug.log"};

		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();
		Appender info = fileAppender(config, prefix + "Log", logFiles[0]);
		Appender debug = fileAppender(config, prefix + "DebugLog", logFiles[1]);
		LoggerConfig root = config.getRootLogger();
		// A non-additive logger keeps its events from the root, so it needs the file appenders
		// itself; the root is handled below.
		for (LoggerConfig loggerConfig : config.getLoggers().values()) {
			// additive loggers reach the root's appenders anyway
			if (loggerConfig != root && !loggerConfig.isAdditive()) {
				addAppenders(loggerConfig, info, debug);
			}
		}
		addAppenders(root, info, debug);
		// Opens the root to every level so the debug file can receive all events; the INFO
		// threshold on the other file keeps the plain log shorter.
		root.setLevel(Level.ALL);
		if (errorCounter != null && !root.getAppenders().containsKey(errorCounter.getName())) {
			// Gets only WARN and above, so it counts warnings and errors; the name check avoids a
			// second registration.
			root.addAppender(errorCounter, Level.WARN, null);
		}
		if (!root.getAppenders().containsKey(CONSOLE_APPENDER)) { // IBISTracer's console passes errors only
			// The range filter accepts from WARN down to INFO (Log4j intLevel 300 to 400) and
			// denies the rest, so ERROR and DEBUG never reach this console; the layout prints the
			// bare message.
			ConsoleAppender console = ConsoleAppender.newBuilder().setName(CONSOLE_APPENDER)
					.setFilter(LevelRangeFilter.createFilter(Level.WARN, Level.INFO, Filter.Result.ACCEPT, Filter.Result.DENY))
					.setLayout(PatternLayout.newBuilder().withPattern("%m%n").withConfiguration(config).build())
					.setConfiguration(config).build();
			// The builder returns an unstarted appender; it is started before loggers are attached
			// to it.
			console.start();
			config.addAppender(console);
			root.addAppender(console, Level.INFO, null);
		}
		// Without this the loggers keep the configuration they had before the appenders were
		// added.
		context.updateLoggers();
		return logFiles;
	}

	private static void addAppenders(LoggerConfig loggerConfig, Appender info, Appender debug) {
		loggerConfig.addAppender(info, Level.INFO, null);
		loggerConfig.addAppender(debug, Level.ALL, null);
	}

	private static Appender fileAppender(Configuration config, String name, String fileName) {
		FileAppender appender = FileAppender.newBuilder().setName(name).withFileName(fileName)
				.setLayout(PatternLayout.newBuilder().withPattern(FILE_PATTERN).withConfiguration(config).build())
				.setConfiguration(config).build();
		appender.start();
		config.addAppender(appender);
		return appender;
	}

	/**
	 * @return the new HTML report file &lt;prefix&gt;_&lt;time&gt;.html in reportDir
	 */
	public static File configureDefaultReporting(String reportDir, String prefix) throws IOException {
		File dir = new File(reportDir);
		FileUtils.forceMkdir(dir);
		File report = new File(dir, prefix + "_" + timestamp() + ".html").getCanonicalFile();
		// Writing an empty string creates the file, or empties it if it already exists, so the run
		// starts from an empty report.
		FileUtils.writeStringToFile(report, "", "UTF-8");
		return report;
	}

	private static String timestamp() {
		// A new formatter on each call, as SimpleDateFormat is not thread-safe; the pattern gives
		// second resolution, date then time, joined by an underscore.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	/**
	 * Replaces every console appender by one whose pattern ends each message with a line break or
	 * not, e.g. off for a prompt the answer is typed behind.
	 */
	public static void setConsoleAppendersNewLine(boolean newLine) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();
		List<LoggerConfig> loggerConfigs = new ArrayList<>(config.getLoggers().values());
		// The root is added explicitly, so its console appenders are replaced too.
		loggerConfigs.add(config.getRootLogger());
		Map<Appender, Appender> replacements = new HashMap<>();
		for (LoggerConfig loggerConfig : loggerConfigs) {
			// Iterates over a copy, since the loop removes from and adds to this logger's appender
			// map.
			for (Appender appender : new ArrayList<>(loggerConfig.getAppenders().values())) {
				if (appender instanceof ConsoleAppender && appender.getLayout() instanceof PatternLayout) {
					// Keyed by the old appender, so one appender shared by several loggers gets a
					// single replacement.
					Appender replacement = replacements.computeIfAbsent(appender, old -> consoleAppender(config, (ConsoleAppender) old, newLine));
					loggerConfig.removeAppender(appender.getName());
					// Same name as the removed one; null level and filter mean no extra threshold
					// on this reference.
					loggerConfig.addAppender(replacement, null, null);
				}
			}
		}
		// The old appenders are stopped only after every logger has been switched to its
		// replacement.
		replacements.keySet().forEach(Appender::stop);
		context.updateLoggers();
	}

	private static Appender consoleAppender(Configuration config, ConsoleAppender old, boolean newLine) {
		String pattern = ((PatternLayout) old.getLayout()).getConversionPattern();
		// Strips one trailing line break so the pattern can be rebuilt either way: %m%n becomes %m
		// when newLine is false and stays %m%n when true; a pattern without %n gains one when
		// true.
		if (pattern.endsWith("%n")) {
			pattern = pattern.substring(0, pattern.length() - 2);
		}
		// Keeps the old name, target and filter, so only the line ending changes.
		ConsoleAppender console = ConsoleAppender.newBuilder().setName(old.getName()).setTarget(old.getTarget()).setFilter(old.getFilter())
				.setLayout(PatternLayout.newBuilder().withPattern(newLine ? pattern + "%n" : pattern).withConfiguration(config).build())
				.setConfiguration(config).build();
		console.start();
		return console;
	}

	/**
	 * Deletes the backup temporary directory &lt;ibisRoot&gt;/ibis_data/backup/tmp with all its
	 * content and creates it empty again.
	 *
	 * @param report whether the clean up is written to the log and the report
	 */
	public static void cleanUpTempDirs(File ibisRoot, boolean report) throws IOException {
		File tmpDir = IBISBackup.getBackupTmpDir(ibisRoot);
		FileUtils.deleteDirectory(tmpDir);
		IBISBackup.getBackupTmpDir(ibisRoot);
		if (report) {
			Tracer.info(" - cleaned up temporary directory " + tmpDir.getCanonicalPath());
			migrationUtilReport.append("<p>Cleaned up temporary directory ").append(tmpDir.getCanonicalPath()).append("</p>");
		}
	}

	/**
	 * Prints the summary of a tool run: its time, warnings, errors, log files and report file.
	 */
	public static void showFinishInfo(long seconds, int warnings, int errors, String[] logFiles, String reportFile) {
		Tracer.info("");
		// E.g. 3725 seconds give 1:02:05; hours are not wrapped, so 90000 seconds print as
		// 25:00:00.
		Tracer.info(String.format("Finished in %d:%02d:%02d with %d warning(s) and %d error(s).",
				seconds / 3600, (seconds / 60) % 60, seconds % 60, warnings, errors));
		// Null log files or a null report file are simply left out of the summary.
		if (logFiles != null) {
			for (String logFile : logFiles) {
				Tracer.info("Logfile: " + logFile);
			}
		}
		if (reportFile != null) {
			Tracer.info("Report File: " + reportFile);
		}
		// The report line omits the run time that the log line shows.
		migrationUtilReport.append("<p>Finished with ").append(warnings).append(" warning(s) and ").append(errors).append(" error(s).</p>");
	}
}
