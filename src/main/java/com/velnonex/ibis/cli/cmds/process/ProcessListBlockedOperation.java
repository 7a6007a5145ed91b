/*
 * Lists the process ids that the runtime-data service reports as blocked for one operation id.
 * validate() must run first: it requires a single argument that parses as a UUID and allows no
 * options. execute() queries the service through the session's client. It then prints either a
 * fixed "none" message or the ids, one per line. Any exception during execute() becomes an error
 * result.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.client.RuntimeDataSoapClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Set;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

public class ProcessListBlockedOperation extends AbstractProcessOperation
{
  public static final String OPERATION_NAME = "listBlocked";

  private static final String ARGUMENT_OPERATION_ID = "operationId";

  private final String[] operationArgs;

  private final CommandLine line;

  /**
   * Null until validate() succeeds; execute() passes it to the client unchanged.
   */
  private UUID operationId;

  public ProcessListBlockedOperation(String[] operationArgs, CommandLine line)
  {
    this.operationArgs = operationArgs;
    this.line = line;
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

    String id = operationArgs[0].trim();
    if(StringUtils.isBlank(id))
    {
      throw new WrongUsageException("cli.common.argument.missing", getUsage());
    }

    try
    {
      // The argument must parse as a UUID. The parser's message is passed on as an
      // VelnonexException, not as a usage error.
      operationId = UUID.fromString(id);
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

  @Override
  public CommandResult execute(Session session)
  {
    CommandResult result;

    try
    {
      RuntimeDataSoapClient client = getRuntimeDataClient(session);
      Set<Long> pids = client.listBlockedProcesses(operationId);

      final String output;
      // An empty set gives the fixed message; this code does not handle a null return from the
      // client.
      if(pids.isEmpty())
      {
        output = "No processes blocked for this operation!";
      }
      else
      {
        // The ids are joined with the platform line separator, in the iteration order of the set
        // the client returned.
        output = "Processes currently blocked: \n" + StringUtils.join(pids, System.lineSeparator());
      }

      result = new CommandResult("OK", output);
    }
    catch(Exception e)
    {
      result = new CommandResult(e);
    }

    return result;
  }

  public static SortedOptions getOptions()
  {
    return SortedOptions.empty();
  }

  public static String getUsage()
  {
    // Yields "listBlocked operationId".
    return OPERATION_NAME + " " + ARGUMENT_OPERATION_ID;
  }
}
