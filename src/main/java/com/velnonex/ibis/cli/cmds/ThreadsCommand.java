/*
 * Lets only the "root" session user read or set the scheduler thread count held by
 * `ServerConfiguration`. The operation name comes from the first positional argument and is
 * matched against the option-name constants. A set operation then reads its value from the second
 * argument, and the server must be restarted before the new count takes effect.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ThreadsCommand implements Command {

  public final static String OPT_SET_THREADS = "setNumberOfWorkflowThreads";
  public final static String OPT_SHOW_THREADS = "showNumberOfWorkflowThreads";
  /**
   * Separates the two usage forms in the usage string with " |" and a line break.
   */
  private static final String USAGE_DELIMITER = " |\n ";

  @Override
  public String getName() {
    return "threads";
  }

  @Override
  public String getUsage() {
    StringBuilder sb = new StringBuilder();
    String delimiter = USAGE_DELIMITER;
    sb.append(" " + OPT_SET_THREADS + " <number> ");
    sb.append(delimiter);
    sb.append(" " + OPT_SHOW_THREADS);
    return sb.toString();
  }

  @Override
  public String getDescription() {
    return "Command set number of workflow threads on the server.";
  }

  @Override
  public Options getOptions() {
    Options opts = new Options();
    opts.addOption(null, OPT_SET_THREADS, true, "Set number of workflow threads");
    opts.addOption(null, OPT_SHOW_THREADS, false, "Show number of workflow threads");
    return opts;
  }

  @Override
  public CommandResult execute(Session session, CommandLine line) {
    // Non-root users get an error result before any argument is read.
    if (!isRootUser(session)) {
      return new CommandResult("ERROR", "Only root user can use this command.");
    }
    CommandResult res = null;
    try {
      CommandUtils.debugLineOptions( line.getOptions() );
      // The operation is taken from the positional arguments, not from the parsed option values.
      String[] args = line.getArgs();
      if (args.length < 1) {
        throw new VelnonexException("cli.common.command.missing", getUsage());
      }
      // With args ["setNumberOfWorkflowThreads", "8"], `operationArgs` is ["8"]. With a single
      // argument it is empty, which the set case reports as a missing argument.
      String[] operationArgs = Arrays.copyOfRange(args, 1, args.length);
      String operation = args[0];
      switch (operation) {
        case OPT_SET_THREADS:
          if (operationArgs.length == 0) {
            throw new WrongUsageException("cli.common.argument.missing", getUsage());
          }
          String value = operationArgs[0];
          int threadCount;
          // A non-numeric or out-of-int-range value such as "eight" becomes an error with the
          // usage text.
          try {
            threadCount = Integer.parseInt(value);
          } catch (Exception e) {
            throw new VelnonexException("Invalid argument value, please use integer greater than 0", getUsage());
          }
          // The count is stored at once, but the result message tells the user that every server
          // in the cluster must restart first.
          ServerConfiguration.setSchedulerThreadsCount(threadCount);
          res = new CommandResult("OK", "Number of workflow threads are set to " + threadCount 
              + ".\nWARNING! A server restart (all servers in the cluster) is required for this setting to take effect.");
          break;
        case OPT_SHOW_THREADS:
          res = new CommandResult("OK", "Number of workflow threads: "
              + ServerConfiguration.getSchedulerThreadsCount());
          break;
        default:
          // Any first argument other than the two operation names, including a misspelling, ends
          // up here.
          throw new VelnonexException("cli.common.command.unknown", getUsage());
      }
    } catch (Exception ex) {
      res = new CommandResult(ex);
    }
    return res;
  }

  private boolean isRootUser(Session session) {
    return "root".equals(session.getUser());
  }

}
