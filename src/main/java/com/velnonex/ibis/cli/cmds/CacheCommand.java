/*
 * Implements the "cachemode" command, which switches the console into cache mode. It pushes the
 * cache command mode from the session's mode factory onto the session's mode stack.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class CacheCommand implements Command {

    @Override
    public String getName() {
        return "cachemode";
    }

    @Override
    public String getUsage() {
        return "";
    }

    @Override
    public String getDescription() {
        return "Switches CLI to cache mode.";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        try {
            // Pushing keeps the current mode beneath the new one on the stack; running the command
            // twice pushes two entries.
            session.getCommandModeStack().push(session.getCommandModeFactory().getCacheCommandMode());
            return new CommandResult("OK", "Changed into 'CACHE' mode. Use 'quit' to leave mode.");
        } catch (Exception ex) {
            return new CommandResult(ex);
        }
    }
}
