/*
 * Validates an existing runtime-data export archive locally, without calling the runtime-data
 * service; the session passed to execute() is not used. validate() must run first: it accepts
 * exactly one non-blank path and no options, and stores the path. execute() requires the file to
 * be readable and runs a RuntimeExportValidator on it. It then turns the validator's response into
 * a one-line report, and returns VelnonexException failures as an error result.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportValidationResponseData;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.server.runtimedata.RuntimeExportValidator;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

public class ProcessExportValidationOperation extends AbstractProcessOperation
{
  protected static final String OPERATION_NAME = "validateExport";

  protected static final String ARGUMENT_FILENAME = "filepath";

  private String filePath;
  private final String[] operationArgs;
  private final CommandLine line;
  /**
   * Package-private and overwritten on each execute(); it keeps the last validator response after
   * the call.
   */
  RuntimeDataExportValidationResponseData responseData;

  public ProcessExportValidationOperation(String[] operationArgs, CommandLine line)
  {
    this.operationArgs = operationArgs;
    this.line = line;
  }

  @Override
  public CommandResult execute(Session session)
  {
    try
    {
      File archiveFile = new File(filePath);
      // A missing or unreadable file fails with an VelnonexException before the validator is built.
      if(!archiveFile.canRead())
      {
        throw new VelnonexException("RuntimeDataExportValidationError");
      }
      RuntimeExportValidator runtimeExportValidator = new RuntimeExportValidator(archiveFile);
      // Other exception types from the validator are not caught here and propagate out of
      // execute().
      responseData = runtimeExportValidator.validate();
    }
    catch(VelnonexException e)
    {
      return new CommandResult(e);
    }

    String returnMessage = createReturnMessage(responseData);
    return new CommandResult("OK", returnMessage);
  }

  /**
   * The source version is placed directly before "Validation Errors:" with no separator. When the
   * error text is not set, " No errors" is appended, giving for example "<version>Validation
   * Errors: No errors".
   */
  private String createReturnMessage(RuntimeDataExportValidationResponseData responseData)
  {

    String validationError = responseData.getRuntimeExportValidationErrors();
    String errors = StringUtil.isSet(validationError) ? validationError : " No errors";
    return responseData.getSourceVersion() + "Validation Errors:" + errors;
  }

  public static SortedOptions getOptions()
  {
    return new SortedOptions();
  }

  public static String getUsage()
  {
    return OPERATION_NAME + " " + ARGUMENT_FILENAME;
  }

  @Override
  public void validate() throws VelnonexException, WrongUsageException
  {
    if(operationArgs.length == 0)
    {
      throw new WrongUsageException("cli.common.argument.missing", getUsage());
    }

    if(operationArgs.length > 1)
    {
      throw new WrongUsageException("cli.common.argument.unknown", getUsage());
    }

    // Trimmed before the blank check, so an argument of only spaces is reported as missing.
    filePath = operationArgs[0].trim();

    if(StringUtils.isBlank(filePath))
    {
      throw new WrongUsageException("cli.common.argument.missing", getUsage());
    }
    // Any parsed option is refused, and the message names the long name of the first one.
    if(line.getOptions().length != 0)
    {
      throw new VelnonexException("cli.common.option.invalid", line.getOptions()[0].getLongOpt());
    }
  }
}
