package com.velnonex.ibis.cli.cmds.offline;

import com.velnonex.ibis.cli.CommandResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * This interface defines all methods which need to be implemented to support
 * offline mode commands.
 */
public interface OfflineCommand {

  /**
   * Executes an offline command with the given params.
   * 
   * @param line
   *          Parameters which should be used to handle this command
   * @return {@link CommandResult} How the command execution was handled. Can be
   *         null if invoked method itself writes to stdout for example
   * @throws Exception
   *           Is thrown if any error occur during command processing.
   */
  public CommandResult execute(CommandLine line) throws Exception;

  /**
   * @return The options object of this command which is used to parse any given
   *         parameter.
   */
  public Options getOptions();
}
