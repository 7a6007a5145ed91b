/*
 * Asks the runtime-data service to resume the processes associated with one operation id.
 * validate() must run first: it requires a single argument that parses as a UUID and allows no
 * options. execute() calls resumeProcesses through the session's client. It reports success, or an
 * "ERROR" result built from the operation id and the exception message.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.client.RuntimeDataSoapClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

public class ProcessResumeOperation extends AbstractProcessOperation
{
  protected static final String OPERATION_NAME = "resume";

  protected static final String ARGUMENT_OPERATION_ID = "operationId";

  private final String[] operationArgs;
  private final CommandLine line;
  /**
   * Null until validate() succeeds; execute() passes it to the client unchanged.
   */
  private UUID operationId;

  public ProcessResumeOperation(String[] operationArgs, CommandLine line)
  {
    this.operationArgs = operationArgs;
    this.line = line;
  }

  public static SortedOptions getOptions()
  {
    return SortedOptions.empty();
  }

  @Override
  public void validate() throws WrongUsageException, VelnonexException
  {
    if(operationArgs.length == 0)
    {
      throw new WrongUsageException("cli.common.argument.missing", getUsage());
    }

    if(operationArgs.length > 1)
    {
      throw new WrongUsageException("cli.common.argument.unknown", getUsage());
    }

    String idArgument = operationArgs[0].trim();
    if(StringUtils.isBlank(idArgument))
    {
      throw new WrongUsageException("cli.common.argument.missing", getUsage());
    }

    try
    {
      // The argument must parse as a UUID. The parser's message becomes an VelnonexException, not a
      // usage error.
      operationId = UUID.fromString(idArgument);
    }
    catch(IllegalArgumentException e)
    {
      throw new VelnonexException(e.getMessage());
    }

    // Checked after the UUID parse, so a malformed id is reported before any unexpected option.
    if(line.getOptions().length != 0)
    {
      throw new VelnonexException("cli.common.option.invalid", line.getOptions()[0].getLongOpt());
    }
  }

  public static String getUsage()
  {
    return OPERATION_NAME + " " + ARGUMENT_OPERATION_ID;
  }

  @Override
  public CommandResult execute(Session session)
  {
    // Called outside the try, so only VelnonexException from resumeProcesses is turned into a result
    // here.
    RuntimeDataSoapClient client = getRuntimeDataClient(session);
    CommandResult result;

    try
    {
      client.resumeProcesses(operationId);

      // Success is reported only when resumeProcesses returns without throwing; no count of
      // resumed processes is shown.
      result = new CommandResult("OK", "Resume of processes successful");
    }
    catch(VelnonexException e)
    {
      //@formatter:off
      result = new CommandResult("ERROR",
          "Failed to resume processes associated with operation ID " +
              operationId
              + e.getMessage());
      //@formatter:on
    }

    return result;
  }
}
