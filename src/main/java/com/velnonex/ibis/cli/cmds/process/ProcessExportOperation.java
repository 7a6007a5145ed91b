/*
 * Provides the CLI operation that asks the runtime-data service to export process data into a zip
 * archive. validate() must run before execute(). It takes exactly one file-name argument, appends
 * ".zip" when that is missing, rejects using both filter options at once, and checks whichever
 * filter was given. execute() builds the request from the command line and sends it through the
 * SOAP client taken from the session. The filter is either a PID set read from a comma-separated
 * file or a parsed filter expression. The server's reply is formatted as cluster, node, file path
 * and operation id. Exceptions while building the request, and VelnonexException from the export
 * call, are returned as a CommandResult instead of being thrown.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataPIDListFilter;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.cli.cmds.process.filterexpression.ProcessExportFilterExprParseOperation;
import com.velnonex.ibis.client.RuntimeDataSoapClient;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class ProcessExportOperation extends AbstractProcessOperation
{
  protected static final String OPERATION_NAME = "export";

  protected static final String ARGUMENT_FILENAME = "(absolutePath | filename)";
  protected static final String OPTION_FILTER_EXPRESSION_LONG = "filterExpression";
  protected static final char OPTION_FILTER_EXPRESSION_SHORT = 'f';
  protected static final String OPTION_FILTER_EXPRESSION_ARGNAME = "expression";
  protected static final String OPTION_EXLUDE_MODEL_DATA_LONG = "excludeModel";
  protected static final char OPTION_EXLUDE_MODEL_DATA_SHORT = 'm';
  
  /**
   * Compared against the lower-cased file name, so an upper-case ".ZIP" also counts as present.
   */
  public static final String EXPORT_FILE_NAME_EXTENSION = ".zip";
  public static final String FILTER_EXPRESSION_EQUALITY_CHARACTER = "=";
  /**
   * Used as the long name of an option that has no short form, and as the key when reading that
   * option's value.
   */
  public final static String FILTER_PROCESS_ID_FILENAME = "filterProcessIds";
  /**
   * Set only in validate(); until then it is null, and getRequestData would pass null as the
   * export file name.
   */
  private String fileName;
  private final String[] operationArgs;
  private final CommandLine line;

  public ProcessExportOperation(String[] operationArgs, CommandLine line)
  {
    this.operationArgs = operationArgs;
    this.line = line;

  }

  /**
   * Registers three options. The rule that the filter expression and the PID file exclude each
   * other is enforced in validate(), not here.
   */
  public static SortedOptions getOptions()
  {
    SortedOptions options = new SortedOptions();
    options.addOption(createExcludeModelDataOption());
    options.addOption(createFilterExpressionOption());
    options.addOption(createFilterProcessIDFileOption());
    return options;
  }

  /**
   * Passing null as the short name makes this a long-only option (--filterProcessIds) that
   * requires a value.
   */
  private static Option createFilterProcessIDFileOption()
  {
    Option filterOption = new Option(
        null,
        FILTER_PROCESS_ID_FILENAME,
        true,
        "Defines a path to a file containing a list of PIDs to export.");
    filterOption.setArgName(ARGUMENT_FILENAME);
    return filterOption;
  }

  private static Option createExcludeModelDataOption()
  {
    return new Option(
        String.valueOf(OPTION_EXLUDE_MODEL_DATA_SHORT),
        OPTION_EXLUDE_MODEL_DATA_LONG,
        false,
        "Do not export model data like diagrams and modules.");
  }

  private static Option createFilterExpressionOption()
  {
    Option filterOption = new Option(
        String.valueOf(OPTION_FILTER_EXPRESSION_SHORT),
        OPTION_FILTER_EXPRESSION_LONG,
        true,
        "Defines a filter condition for process data being exported.");
    filterOption.setArgName(OPTION_FILTER_EXPRESSION_ARGNAME);
    return filterOption;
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
    // The name is trimmed before the extension check, so " out " becomes "out.zip", while
    // "Data.ZIP" is kept unchanged.
    fileName = operationArgs[0].trim();
    fileName = addFileNameExtensionIfNotExists(fileName);

    // Rejected before either filter is checked, so giving both options never reaches file or
    // expression validation.
    if(line.hasOption(OPTION_FILTER_EXPRESSION_LONG) && line.hasOption(FILTER_PROCESS_ID_FILENAME))
    {
      throw new WrongUsageException("cli.process.option.filter.mutually.exclusive.", getUsage());
    }

    if(line.hasOption(FILTER_PROCESS_ID_FILENAME))
    {
      // Checks only that the path is set and readable; the file's contents are parsed later,
      // during execute().
      validateFilterProcessIDFile(line);
    }

    if(line.hasOption(OPTION_FILTER_EXPRESSION_LONG))
    {
      validateFilterExpressionOption(line);
    }
  }

  @Override
  public CommandResult execute(Session session)
  {
    RuntimeDataExportRequestData requestData;
    RuntimeDataSoapClient client;

    try
    {
      // Building the request happens inside this try, so a malformed PID file or a failing
      // expression parse becomes an error result.
      requestData = getRequestData(line);
      client = getRuntimeDataClient(session);
    }
    catch(Exception ex)
    {
      return new CommandResult(ex);
    }

    RuntimeDataExportResponseData responseData;
    try
    {
      responseData = client.export(requestData);
    }
    catch(VelnonexException e)
    {
      return new CommandResult(e);
    }

    String returnMessage = createReturnMessage(responseData);
    return new CommandResult("OK", returnMessage);
  }

  private RuntimeDataExportRequestData getRequestData(CommandLine line) throws FileNotFoundException, VelnonexException
  {
    RuntimeDataFilter filter = createRuntimeDataFilter(line);
    // Looked up by the short name 'm'; commons-cli matches it whether the user typed -m or
    // --excludeModel.
    boolean isExcludeModelData = line.hasOption(OPTION_EXLUDE_MODEL_DATA_SHORT);

    return new RuntimeDataExportRequestData(filter, fileName, isExcludeModelData);
  }

  private RuntimeDataFilter createRuntimeDataFilter(CommandLine line) throws FileNotFoundException, VelnonexException
  {
    RuntimeDataFilter filter = null;
    // The PID file takes priority. Without it, the expression branch runs even if -f was not
    // given; in that case an empty string is handed to the parser, and the resulting filter
    // depends on that parser.
    if(line.hasOption(FILTER_PROCESS_ID_FILENAME))
    {
      filter = new RuntimeDataPIDListFilter(readPidsFromFile(new File(line.getOptionValue(FILTER_PROCESS_ID_FILENAME))));
    }
    else
    {
      String filterExpression = getFilterExpression(line);
      ProcessExportFilterExprParseOperation processExportFilterExprParseOperation = new ProcessExportFilterExprParseOperation();
      RuntimeDataListFilter runtimeDataListFilter = processExportFilterExprParseOperation.parseFilterExprInput(filterExpression);
      filter = runtimeDataListFilter;
    }
    return filter;
  }

  private String getFilterExpression(CommandLine line)
  {
    // trim() cannot fail here because the helper replaces a missing value with an empty string.
    return getNeverNullOptionArgument(line, OPTION_FILTER_EXPRESSION_LONG).trim();
  }

  private String getNeverNullOptionArgument(CommandLine line, String optionName)
  {
    String optionArgument = line.getOptionValue(optionName);
    if(optionArgument == null)
    {
      optionArgument = "";
    }
    return optionArgument;
  }

  private String addFileNameExtensionIfNotExists(String fileName)
  {
    String result = fileName;
    // Example: "backup" does not end with ".zip" and becomes "backup.zip"; "Backup.Zip"
    // lower-cases to "backup.zip" and is left as typed.
    if(!result.toLowerCase().endsWith(EXPORT_FILE_NAME_EXTENSION))
    {
      result += EXPORT_FILE_NAME_EXTENSION;
    }
    return result;
  }

  /**
   * Runs the parser twice on the same expression, once for referenced files that could not be
   * found and once for other errors. Any exception from either call becomes an invalid-expression
   * usage error.
   */
  private void validateFilterExpressionOption(CommandLine line) throws WrongUsageException
  {
    List<String> fileNotFoundList = null;
    List<String> errorList = null;
    String filterExpression = getFilterExpression(line);
    try
    {
      ProcessExportFilterExprParseOperation processExportFilterExprParseOperation = new ProcessExportFilterExprParseOperation();
      fileNotFoundList = processExportFilterExprParseOperation.getFileNotFoundList(filterExpression);
      errorList = processExportFilterExprParseOperation.getErrorList(filterExpression);
    }
    catch(Exception e)
    {
      throw new WrongUsageException("cli.process.option.filter.argument.expression.invalidFilterExpression", getUsage());
    }

    // The missing-file list is checked first, so an expression that both names a missing file and
    // has other errors reports the file problem.
    if(fileNotFoundList != null && !fileNotFoundList.isEmpty())
    {
      throw new WrongUsageException("cli.process.option.filter.argument.expression.invalidFilterFile", getUsage());
    }

    if(errorList != null && !errorList.isEmpty())
    {
      throw new WrongUsageException("cli.process.option.filter.argument.expression.invalidFilterExpression", getUsage());
    }
  }

  private void validateFilterProcessIDFile(CommandLine line) throws WrongUsageException
  {
    String argument = line.getOptionValue(FILTER_PROCESS_ID_FILENAME);
    if(StringUtil.isNotSet(argument))
    {
      throw new WrongUsageException("cli.process.option.export.argument.expression.invalidPIDFile", getUsage());
    }
    File processIDFile = new File(argument);
    if(!processIDFile.canRead())
    {
      throw new WrongUsageException("cli.process.option.export.argument.expression.PIDFileNonReadable", getUsage());
    }
  }

  @SuppressWarnings("resource")
  private Set<Long> readPidsFromFile(File pidFile) throws FileNotFoundException, VelnonexException
  {
    Set<Long> listOfPossiblePIDs = new HashSet<>();
    String processId = null;
    try
    {
      // Only ',' is a delimiter, so line breaks must sit next to commas. "12, 7,12\n" yields {12,
      // 7}, with the duplicate collapsed by the set. "1\n2" or ",," produces a token that fails
      // Long.parseLong.
      Scanner scanner = new Scanner(pidFile).useDelimiter(",");
      while(scanner.hasNext())
      {
        processId = scanner.next().trim();
        listOfPossiblePIDs.add(Long.parseLong(processId));
      }
      return listOfPossiblePIDs;
    }
    catch(NumberFormatException ex)
    {
      // processId still holds the last token read, which is the one that failed to parse, and it
      // is passed as the message argument.
      throw new VelnonexException("cli.process.option.export.argument.PIDFileMissformed", processId);
    }
    catch(FileNotFoundException ex)
    {
      throw new VelnonexException("cli.process.option.export.argument.expression.invalidPIDFile", getUsage());
    }
  }

  /**
   * Builds a multi-line text from the response; operationId must be non-null, since toString() is
   * called on it.
   */
  private String createReturnMessage(RuntimeDataExportResponseData responseData)
  {
    final UUID operationId = responseData.getOperationId();
    final String clusterName = responseData.getClusterName();
    final String nodeName = responseData.getNodeName();
    final String exportFilePath = responseData.getExportFilePath();

    //@formatter:off
    return "Runtime data export was successful! The export file is located at"
        + "\n" + "cluster: " + clusterName
        + "\n" + "node: " + nodeName
        + "\n" + "file path: " + exportFilePath
        + "\n" + "Operation ID is: " + operationId.toString();
    //@formatter:on
  }

  /**
   * Yields "export (absolutePath | filename) [--excludeModel] [--filterExpression <expression> |
   * --filterProcessIds <(absolutePath | filename)>]".
   */
  public static String getUsage()
  {
    return OPERATION_NAME + " " + ARGUMENT_FILENAME + " [--" + OPTION_EXLUDE_MODEL_DATA_LONG + "] [--" + OPTION_FILTER_EXPRESSION_LONG + " <" + OPTION_FILTER_EXPRESSION_ARGNAME + "> | --" + FILTER_PROCESS_ID_FILENAME
        + " <" + ARGUMENT_FILENAME + ">]";
  }
}
