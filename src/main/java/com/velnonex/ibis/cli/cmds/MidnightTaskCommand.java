/*
 * Implements triggerMidnightTask, a CLI command with no options or arguments that asks the server
 * to run its midnight task. The request is sent as a deleteObject call for the session user with a
 * null object ID and "deleteObsoleteDataMidnightTask" as the type, and any exception is turned
 * into an error result instead of being thrown.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class MidnightTaskCommand implements Command
{

    @Override
    public String getName()
    {
        return ("triggerMidnightTask");
    }

    @Override
    public String getUsage()
    {
        return "";
    }

    @Override
    public String getDescription()
    {
        return "Starts Midnight Task";
    }

    @Override
    public Options getOptions()
    {
        return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line)
    {
        CommandResult res;
        try {
            session.getIBISClient().deleteObject(session.getUser(), null,
                "deleteObsoleteDataMidnightTask");
            res = new CommandResult("OK");
        }
        catch (Exception ex) {
            res = new CommandResult(ex);
        }
        return res;
    }
}
