/*
 * Implements the CLI "trace" command. It reports or switches server tracing, sets the configured
 * trace level, changes or resets temporary log levels through the cluster client, or downloads the
 * trace log to a local file. execute runs exactly one action per call, checking options in the
 * fixed order download, reset, level, then package/nodelevel. Only when none of these options is
 * present does it fall back to the plain on/off argument. Level and on/off changes are written as
 * server configuration properties, while temporary levels and reset go through the session's
 * cluster client.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Level;

/**
 * implementation of tracer command. Can be used
 * to activate the tracing on a server
 *
 */
public class TraceCommand implements Command {

    /**
     * Server-side name of the file requested by downloadTrace, sent together with the "tracelog"
     * type.
     */
    private static final String TRACE_FILE = "trace.log";
    private static final String FLAG_ON = "on";
    private static final String FLAG_OFF="off";
    private static final String DOWNLOAD_C = "d";
    /**
     * Takes the target path as its argument; when present, this option wins over every other
     * option in execute.
     */
    private static final Option DOWNLOAD = OptionBuilder
    .hasArg(true)
    .withArgName("file")
    .withLongOpt("download")
    .isRequired(false)
    .withDescription("Download trace log and store to file.")
    .create(DOWNLOAD_C);
    private static final String PACKAGE_C = "p";
    private static final Option PACKAGE = OptionBuilder
    .hasArg(true)
    .withArgName("package")
    .withLongOpt("package")
    .isRequired(false)
    .withDescription("Class or package name for temporary log level change")
    .create(PACKAGE_C);
    private static final String LEVEL_C = "l";
    private static final Option LEVEL = OptionBuilder
    .hasArg(true)
    .withArgName("level")
    .withLongOpt("level")
    .isRequired(false)
    .withDescription("Change log level for the process engine. " +
    		"In case of cluster mode, the level will be changed on all nodes.")
    .create(LEVEL_C);
    /**
     * The short name has two characters, so on the command line it is written as -nl.
     */
    private static final String TEMPORARY_LEVEL_C = "nl";
    private static final Option TEMPORARY_LEVEL = OptionBuilder
    .hasArg(true)
    .withArgName("level")
    .withLongOpt("nodelevel")
    .isRequired(false)
    .withDescription("Temporarily change log level on the connected node. " +
    		"If package option is specified, the log level will only be applied to this " +
    		"package and its child packages. " +
    		"Possible levels are ALL|TRACE|DEBUG|WARN|INFO|ERROR")
    .create(TEMPORARY_LEVEL_C);
    private static final String RESET_C = "r";
    /**
     * Declared without hasArg, so -r is a plain flag and carries no value.
     */
    private static final Option RESET = OptionBuilder
    .withLongOpt("reset")
    .isRequired(false)
    .withDescription("Resets all temporary log levels")
    .create(RESET_C);

   public TraceCommand(){
	 super();
   }

	@Override
	public CommandResult execute(Session session, CommandLine line) {
	    CommandResult res = null;
        try {
            // The else-if chain does not merge combined options: "-r -l debug" only resets
            // temporary levels, and the -l value is ignored.
            if( line.hasOption(DOWNLOAD_C) ){
                res = downloadTrace(session, line);
            }else if( line.hasOption(RESET_C)){
                res = resetTemporaryLogLevel(session);
            }else if( line.hasOption(LEVEL_C)){
                res = setTracingLevel(line);
            }else if( line.hasOption(PACKAGE_C) || line.hasOption(TEMPORARY_LEVEL_C)){
                res = changeTemporaryLogLevel(session, line);
            }else {
    			// With no options, zero arguments shows the current state; otherwise the arguments
    			// are read as on/off.
    			if( line.getArgList().isEmpty() ){
    				res = getTracingState();
    			}else{
    				res = setTracingActive(line.getArgs());
    			}
    		}
        } catch (Throwable ex) {
            // Catching Throwable turns any failure, including I/O and runtime errors, into an
            // error result instead of letting it propagate to the caller.
            res = new CommandResult( ex );
        }
        return res;
    }

    private CommandResult changeTemporaryLogLevel(Session session, CommandLine line) throws VelnonexException {
        // Default target used when -p is absent, so a bare -nl applies to this package.
        String packageName = "com.velnonex.ibis";
        if (line.hasOption(PACKAGE_C)){
            packageName = line.getOptionValue(PACKAGE_C);
        }
        // Reaching here with -p but without -nl means no level was given, so the call fails before
        // contacting the cluster.
        if (!line.hasOption(TEMPORARY_LEVEL_C)){
            throw new VelnonexException("Missing log level.");
        }
        // Level.toLevel falls back to DEBUG for text it does not recognise, so a misspelt level
        // becomes DEBUG rather than an error.
        Level newLevel = Level.toLevel(line.getOptionValue(TEMPORARY_LEVEL_C));
        ClusterClient client = session.getClusterClient();
        client.changeTemporaryLogLevel(packageName, newLevel);
        return new CommandResult("OK");
    }

	/**
     * sets the state of the tracing
     * @param arg
     * @throws VelnonexException
     */
    private CommandResult setTracingActive(String[] arg) throws VelnonexException{
    	CommandResult res;
    	// Only the first argument is examined and any further ones are ignored; execute calls this
    	// only when the argument list is non-empty.
    	String argument = arg[0];
    	switch (argument) {
        case FLAG_ON:
            res = setTracingState(true);
            break;
        case FLAG_OFF:
            res = setTracingState(false);
            break;
        default:
            // An unrecognised word still yields an "OK" result; the message text is the only sign
            // it was not applied.
            res = new CommandResult("OK", "Unknown argument " + argument);
            break;
        }
    	return res;
    }

    /**
     * sets the flag if tracing is active
     *
     * @param activate
     *
     * @throws VelnonexException
     */
    private CommandResult setTracingState(boolean activate) throws VelnonexException {
        IBISProperty prop = ServerConfiguration.TracingIsActive.copy();
        prop.setValue(activate);
        ServerConfiguration.setProperty(prop);
        return new CommandResult("OK");
    }

    private CommandResult setTracingLevel(CommandLine line) throws VelnonexException {
        Level newLevel = Level.toLevel(line.getOptionValue(LEVEL_C));
        IBISProperty prop = ServerConfiguration.TracingLevel.copy();
        // The level is stored in lower case: "-l warn" and "-l WARN" both store "warn", while the
        // reply shows the name WARN.
        prop.setValue(newLevel.toString().toLowerCase());
        ServerConfiguration.setProperty(prop);
        return new CommandResult("OK", "Successfully changed level to " + newLevel.toString());
    }

    private CommandResult getTracingState() {
    	String trace = (ServerConfiguration.getTracingIsActive() ? "on" : "off");
    	return new CommandResult("OK", "Trace is currently "+trace+".");
	}

    private CommandResult resetTemporaryLogLevel(Session session) throws VelnonexException {
		session.getClusterClient().resetTemporaryLogLevel();
		return new CommandResult("OK");
	}

    /**
     * downloads the tracefile of the server and stores it to the given location
     * @param session
     * @param line
     * @return
     * @throws VelnonexException
     * @throws IOException
     */
    private CommandResult downloadTrace(Session session, CommandLine line) throws VelnonexException, IOException {
        String fileName = line.getOptionValue(DOWNLOAD_C);
        // Opening the stream creates or truncates the target file before the download starts;
        // try-with-resources closes it even when downloadFile throws.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            session.getIBISClient().downloadFile(
                    session.getUser(), TRACE_FILE, "tracelog", fos);
            fos.flush();
        }
        // The size is read only after the stream has been closed, so it reflects everything
        // written.
        File outputFile = new File(fileName);
        BigDecimal mb = getFileSizeInMegaByte(outputFile);
        StringBuilder buf = new StringBuilder("Trace data")
                .append(" (").append(mb.toString()).append(" MB) stored to: ");
        buf.append(outputFile.getAbsolutePath());
        return new CommandResult("OK", buf.toString());
    }

    /**
     * @param outputFile
     * @return the given file size in megabyte
     */
    private BigDecimal getFileSizeInMegaByte(File outputFile) {
        // Divides the byte count by 1,048,576 and rounds to two significant digits: 1,572,864
        // bytes gives 1.5, 3,000,000 bytes gives 2.9, and 500 bytes gives 0.00048.
        return new BigDecimal(outputFile.length()).divide(new BigDecimal(1024*1024), new MathContext(2));
    }

    @Override
    public String getName() {
        return "trace";
    }

    @Override
    public Options getOptions() {
    	// Options not registered here cannot be parsed for this command, so execute would never
    	// see them.
    	SortedOptions opts = new SortedOptions();
    	opts.addOption(DOWNLOAD);
        opts.addOption(RESET);
        opts.addOption(PACKAGE);
        opts.addOption(LEVEL);
        opts.addOption(TEMPORARY_LEVEL);
        return opts;
    }

    @Override
    public String getDescription() {
        return "Configures the tracing settings of the Process Engine.";
    }

    @Override
    public String getUsage() {
        return "either [on|off] or [OPTIONS]. Without any arguments or options, the current state will be displayed.";
    }
}
