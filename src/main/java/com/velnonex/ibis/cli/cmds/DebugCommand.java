/*
 * Reports or changes CLI tracing: the status query reads the log4j2 level of the package logger,
 * while "on" and "off" delegate to IBISTracer's static switches.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The "debug" command. Without arguments it reports the level of the "com.velnonex.ibis" logger.
 * "on" or "off" switch the CLI's own tracing.
 */
public class DebugCommand implements Command {

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        CommandResult res;
        try {
            String[] args = line.getArgs();
            if (args == null || args.length == 0) {
                Logger logger = LogManager.getLogger("com.velnonex.ibis");
                Level level = logger.getLevel();
                // In log4j2 a level is less specific than DEBUG when it is DEBUG or more verbose,
                // such as TRACE or ALL; INFO, WARN and stricter levels report "off".
                boolean isDebug = level.isLessSpecificThan(Level.DEBUG);
                String debug = isDebug ? "on" : "off";
                res = new CommandResult("OK", "Debug mode is currently " + debug + ".");
            } else {
                if ("on".equals(args[0])) {
                    IBISTracer.setDefaultDebug();
                    res = new CommandResult("OK");
                } else if ("off".equals(args[0])) {
                    IBISTracer.disableLogging();
                    res = new CommandResult("OK");
                } else {
                    // An unrecognised argument still yields status OK, with the message as the
                    // only hint. Arguments after the first are ignored.
                    res = new CommandResult("OK", "Unknown argument " + args[0]);
                }
            }
        } catch (Throwable ex) {
            // Any Throwable, including errors from the logging backend, is wrapped into the result
            // instead of propagating to the caller.
            res = new CommandResult(ex);
        }
        return res;
    }

    @Override
    public String getName() {
        return "debug";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public String getDescription() {
        return "Enables/Disables local debug output of the CLI.";
    }


    @Override
    public String getUsage() {
        return "[on|off] without arguments, the current state will be displayed.";
    }

}
