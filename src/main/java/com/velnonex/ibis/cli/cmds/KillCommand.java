/*
 * Stops running workflow processes named by id on the command line. execute turns the arguments
 * into a set of distinct ids and hands them to killProcess, which sends one stopProcessById
 * request per id through the session's client, as the session user. Any failure, from missing
 * arguments to a rejected id, comes back as an error result instead of a thrown exception.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class KillCommand implements Command {

  private static final String NAME = "kill";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getUsage() {
    return "<process id>[ <process id>]";
  }

  @Override
  public String getDescription() {
    return "Kills an executing workflow process";
  }

  @Override
  public Options getOptions() {
    return new Options();
  }

  @Override
  public CommandResult execute(Session session, CommandLine line) {
    CommandResult result = null;
    try {
      CommandUtils.debugLineOptions(line.getOptions());
      if (line.getArgs().length > 0) {
        // The set drops repeated ids, so "kill 7 7" sends one request; requests follow HashSet
        // iteration order, not the argument order.
        Set<String> processIds = new HashSet<>(Arrays.asList(line.getArgs()));
        killProcess(session, processIds);
      } else {
        throw new VelnonexException("Missing process id. " + getUsage());
      }
      // Reached only when killProcess returned normally, that is, no request failed.
      result = new CommandResult("OK");
    } catch (Exception ex) {
      result = new CommandResult(ex);
    }
    return result;
  }

  private void killProcess(Session session, Set<String> processIds) throws VelnonexException {
    // Failures are collected instead of thrown at once so that each remaining id is still
    // attempted; the message then lists every failed id with its error, one CRLF-terminated line
    // each.
    Map<String, VelnonexException> failes = new HashMap<>(0);
    for (String processId : processIds) {
      try {
        session.getIBISClient().modifyObject(session.getUser(), processId, "stopProcessById", "", "");
      } catch (VelnonexException ex) {
        failes.put(processId, ex);
      }
    }
    if (!failes.isEmpty()) {
      StringBuilder sb = new StringBuilder("Kill processes failed:\r\n");
      for (Map.Entry<String, VelnonexException> entry : failes.entrySet()) {
        sb.append(entry.getKey())
            .append(": ")
            .append(entry.getValue().getFormattedMessageForLog())
            .append("\r\n");
      }
      throw new VelnonexException(sb.toString());
    }
  }

}
