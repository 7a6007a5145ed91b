/*
 * Implements the "ps" command-line command, which reports the server's queue manager entries
 * either as a single count or as a table. The count path (-c) picks one state by option
 * precedence. It then asks the server for one or two monitor replies of two numbers each, and
 * picks or adds those numbers, with -f turning workflow and tag filters into the object name sent.
 * The table path first sends a setColumns request document describing columns and filters, and
 * reads the row count and a result id from the reply. It then sends a getData request for that id
 * and fills a CLITable model from the returned row elements. The request's column list and the
 * local table model are built separately, and both use the same server-version check for the node
 * column, so their column order must stay in step.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;
import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.cli.cmds.process.filterexpression.ProcessExportFilterExprParseOperation;
import com.velnonex.ibis.cli.cmds.ps.PSColumnIndex;
import com.velnonex.ibis.cli.cmds.ps.PSValueFormatter;
import com.velnonex.ibis.cli.utils.CLITable;
import com.velnonex.ibis.cli.utils.CLITableColumn;
import com.velnonex.ibis.cli.utils.CLITableModel;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultDocument;

/**
 * Keeps no instance fields, so each execute call works only from the parsed CommandLine and the
 * session.
 */
public class PSCommand
  implements Command
{
  /**
   * Short option names; RequestDocumentBuilder reads several of them back from the CommandLine to
   * decide which filters and columns go into the request.
   */
  public static final String OPTION_SHOW_ALL_ENTRIES = "a";
  public static final String OPTION_SHOW_ERROR_WORKFLOWS = "e";
  public static final String OPTION_SHOW_QUEUED_WORKFLOWS = "q";
  public static final String OPTION_SHOW_WAITING_WORKFLOWS = "w";
  public static final String OPTION_LIMIT_OUTPUT = "l";
  public static final String OPTION_SHOW_NUMBER_OF_ENTRIES = "c";
  public static final String OPTION_USE_CSV_FORMAT = "csv";
  public static final String OPTION_SHOW_USER_DEFINED_COLUMNS = "u";
  public static final String OPTION_FILTER_SHORT = "f";
  private static final String NAME_COLUMN = "Column";
  /**
   * State names used in the option help texts; addFilterColumn writes the same words as literal
   * Filter texts.
   */
  private static final String STATE_WAITING = "Waiting";
  private static final String STATE_QUEUED = "Queued";
  private static final String STATE_ERROR = "Error";
  private static final String STATE_PROCESSING = "Processing";


  private static final String COMMAND_NAME = "ps";
  private static final String OPTION_FILTER_LONG = "filter";
  private static final String OPTION_FILTER_ARGNAME = "expression";
  private static final int USER_DEFINED_COLUMN_WIDTH_IN_CHARS = 15;
  private static final int MAX_USER_DEFINED_COLUMN_INDEX = 5;

  public String getName() {
    return COMMAND_NAME;
  }

  /**
   * Builds a new Options set on every call. -l takes a required argument and has no long form, -u
   * takes an optional argument and -f a required one, and -csv is registered as a three-letter
   * short option.
   */
  public Options getOptions() {
    Options opts = new Options();
    opts.addOption(OPTION_SHOW_ALL_ENTRIES, "all", false, "Shows all entries.");
    opts.addOption(OPTION_SHOW_ERROR_WORKFLOWS, "error", false, "Shows only processes in state '" + STATE_ERROR + "'.");
    opts.addOption(OPTION_SHOW_QUEUED_WORKFLOWS, "queued", false, "Shows only processes in state '" + STATE_QUEUED + "'.");
    opts.addOption(OPTION_SHOW_WAITING_WORKFLOWS, "waiting", false, "Shows only processes in state '" + STATE_WAITING + "'.");
    opts.addOption(OPTION_SHOW_NUMBER_OF_ENTRIES, "count", false, "Shows only the number of matching processes.");
    opts.addOption(OPTION_LIMIT_OUTPUT, true, "Limits output to X rows.");
    opts.addOption(OPTION_USE_CSV_FORMAT, false, "Use CSV output format instead of a table");
    opts.addOption(getOptionForUserDefinedColumns());
    opts.addOption(getOptionForFilterExpression());
    return opts;
  }

  /**
   * The -f argument is later read through getOptionalArgument, which prefers the -u value when
   * both options are given.
   */
  private static Option getOptionForFilterExpression() {
    Option filterOption = new Option(String.valueOf(OPTION_FILTER_SHORT), OPTION_FILTER_LONG, true, "Defines a filter condition for show only process running states.");
    filterOption.setArgName(OPTION_FILTER_ARGNAME);
    return filterOption;
  }

  private Option getOptionForUserDefinedColumns() {
    // OptionBuilder keeps its settings in static state until create builds the option and resets
    // them, so these calls must stay together and end with create.
    OptionBuilder.withArgName("index");
    OptionBuilder.hasOptionalArg();
    OptionBuilder.withDescription("Show specified user defined column(s) as well. Leave blank to show all. Possible indices: 1..5");
    return OptionBuilder.create(OPTION_SHOW_USER_DEFINED_COLUMNS);
  }

  public String getDescription() {
    return "Report a snapshot of the current queuemanager entries.";
  }

  public String getUsage() {
    return "[OPTIONS] shows list of processes being in a certain state in the Process Engine.";
  }

  /**
   * Checks -c first, so a count request never reads -l or -csv and returns only one number;
   * otherwise the table path runs with the parsed limit.
   */
  public CommandResult execute(Session session, CommandLine line)
  {
    try {
      if (line.hasOption(OPTION_SHOW_NUMBER_OF_ENTRIES)) {
        long entryCount = getEntryCountFromServer(session, line);
        return new CommandResult("OK", String.valueOf(entryCount));
      }
      // -1 remains when -l is absent; getAmount treats it, like 0, as no limit.
      int limit = -1;
      if (line.hasOption(OPTION_LIMIT_OUTPUT)) {
        try {
          limit = Integer.parseInt(line.getOptionValue(OPTION_LIMIT_OUTPUT));
          // Negative limits are rejected through the VelnonexException handler below, while 0 passes
          // this check.
          if (limit < 0)
          {
            throw new VelnonexException("Value for limit is too small!");
          }
        } catch (NumberFormatException e) {
          // A non-numeric value such as "ten" returns an ILLEGAL_ARGUMENT result directly instead
          // of going through the exception handler.
          return new CommandResult("ILLEGAL_ARGUMENT", "Argument is not a positive integer!");
        }

      }

      return getEntriesFromServerLogTable(session, line, limit);
    }
    catch (VelnonexException e)
    {
      // Any VelnonexException from validation, parsing or the server calls below becomes an error
      // result here; other runtime exceptions pass through.
      return new CommandResult(e);
    }
  }

  /**
   * Picks exactly one state when several options are set, in the order error, all, queued,
   * waiting, with processing as the default; for example "-q -e" counts errors. addFilterColumn
   * applies the same order on the table path.
   */
  private long getEntryCountFromServer(Session session, CommandLine line)
    throws VelnonexException {
    if (line.hasOption(OPTION_SHOW_ERROR_WORKFLOWS)) {
      return getErrorWorkflows(session,line);
    }
    if (line.hasOption(OPTION_SHOW_ALL_ENTRIES))
      return getSumAmountOfAllEntries(session,line);
    if (line.hasOption(OPTION_SHOW_QUEUED_WORKFLOWS)) {
      return getQueuedWorkflows(session,line);
    }
    if (line.hasOption(OPTION_SHOW_WAITING_WORKFLOWS)) {
      return getWaitingWorkflows(session,line);
    }
    return getProcessingWorkflows(session,line);
  }

  /**
   * Makes two server requests, one per monitor object type, and adds all four numbers; the -f
   * expression is parsed again for each request.
   */
  long getSumAmountOfAllEntries(Session session, CommandLine line)
    throws VelnonexException
  {
    MonitorValue queuedProcessedValue = getQueuedProcessingWorkflows(session,line);
    MonitorValue errorWaitingValue = getErrorWaitingWorkflows(session,line);
    return calculateSumOfAllEntries(queuedProcessedValue, errorWaitingValue);
  }

  /**
   * Example: a queued/processing reply of "3 7" and an error/waiting reply of "1 4" give 3 + 7 + 1
   * + 4 = 15.
   */
  private long calculateSumOfAllEntries(MonitorValue queuedProcessedValue, MonitorValue errorWaitingValue) {
    return queuedProcessedValue.getToken1() + queuedProcessedValue.getToken2() + 
      errorWaitingValue.getToken1() + 
      errorWaitingValue.getToken2();
  }

  /**
   * In the getQueuedProcessingSize reply the first number is the queued count and the second the
   * processing count.
   */
  private long getProcessingWorkflows(Session session, CommandLine line)
    throws VelnonexException {
    MonitorValue value = getQueuedProcessingWorkflows(session,line);
    return value.getToken2();
  }

  /**
   * The getErrorsWaitingSize reply carries errors first and waiting second, so waiting is token 2.
   */
  private long getWaitingWorkflows(Session session, CommandLine line)
    throws VelnonexException {
    MonitorValue value = getErrorWaitingWorkflows(session,line);
    return value.getToken2();
  }

   private String getObjectName(CommandLine line) throws VelnonexException {
    String objectName = "";
    if ((line != null) && (line.hasOption("f"))) {
      String filterExpression = getOptionalArgument(line);
      try {
        validateFilterExpressionOption(filterExpression);
      } catch (WrongUsageException e) {
        throw new VelnonexException(e.getErrorKey(), "ps " + e.getUsage());
      }
      ProcessExportFilterExprParseOperation processExportFilterExprParseOperation = new ProcessExportFilterExprParseOperation(); RuntimeDataListFilter runtimeDataListFilter = processExportFilterExprParseOperation.parseFilterExprInput(filterExpression);

      for (RuntimeDataValueFilter runtimeDataValueFilter : runtimeDataListFilter.getListRuntimeDataValueFilter())
        if (("workflow".equalsIgnoreCase(runtimeDataValueFilter.getName().trim())) || ("tag".equalsIgnoreCase(runtimeDataValueFilter.getName().trim())))
        {
          objectName = objectName.trim() + runtimeDataValueFilter.getName().trim() + "/" + runtimeDataValueFilter.getValues() + "@@";
        }
        else
        {
        
          throw new VelnonexException("DefaultSyntax.Error.InvalidColumnDefinition");
        }
    }
    return objectName;
  }

  private long getQueuedWorkflows(Session session, CommandLine line)
    throws VelnonexException {
    MonitorValue value = getQueuedProcessingWorkflows(session,line);
    return value.getToken1();
  }

  private long getErrorWorkflows(Session session, CommandLine line)
    throws VelnonexException {
    MonitorValue value = getErrorWaitingWorkflows(session,line);
    return value.getToken1();
  }

  /**
   * Both monitor requests go through getObjectName, so with -f they send the same filter-derived
   * object name.
   */
  private MonitorValue getQueuedProcessingWorkflows(Session session, CommandLine line) throws VelnonexException
  {
    String objectType = "getQueuedProcessingSize";
    String objectName = getObjectName(line);
    return getMonitorValue(session, objectName, objectType);
  }

  private MonitorValue getErrorWaitingWorkflows(Session session, CommandLine line) throws VelnonexException {
    String objectType = "getErrorsWaitingSize";
    String objectName = getObjectName(line);
    return getMonitorValue(session, objectName, objectType);
  }

  /**
   * The reply must hold at least two numbers separated by single spaces: "3 7" gives token1 3 and
   * token2 7. Further parts are ignored and fewer than two fail. A double space, as in "3  7",
   * yields an empty second part, which fails the number parse.
   */
  private MonitorValue getMonitorValue(Session session, String objectName, String objectType) throws VelnonexException {
    String response = getObjectFromServer(session, objectName,objectType);
    String[] split = response.split(" ");
    if ((split == null) || (split.length < 2)) {
      throw new VelnonexException("Missing monitoring value from server!");
    }
    long token1 = getLongValue(split[0]);
    long token2 = getLongValue(split[1]);
    MonitorValue value = new MonitorValue();
    value.setToken1(token1);
    value.setToken2(token2);
    return value;
  }

  /**
   * Wraps the NumberFormatException as cause, so the bad token stays visible in the
   * VelnonexException.
   */
  private long getLongValue(String token)
    throws VelnonexException
  {
    try {
      return Long.parseLong(token);
    } catch (NumberFormatException e) {
      throw new VelnonexException("Token is not a number!", e);
    }
  }

  /**
   * All server traffic goes through this one call; the object name slot carries either a filter
   * object name or a request XML string, and the object type selects the server operation.
   */
  String getObjectFromServer(Session session, String objectName, String objectType)
    throws VelnonexException
  {
    return session.getIBISClient().getObject(session.getUser(), objectName, objectType);
  }

  /**
   * The request document travels as its XML text with type queueLog, and the reply text is parsed
   * back into a dom4j document.
   */
  private Document getQueueLogFromServer(Session session, Document doc) throws VelnonexException {
    String response = getObjectFromServer(session, doc.asXML(), "queueLog");
    return XmlUtil.getDocument(new StringReader(response));
  }

  /**
   * Makes two round trips: the setColumns reply gives the matching row count in the root's size
   * attribute plus a result id, and the getData request then fetches rows for that id. The -u or
   * -f argument is classified first. Text containing "=", "AND", "in" or "inFile" (case-sensitive
   * substrings, so "main" also matches) is a filter expression. Empty or all-digit text selects
   * user-defined column indices. Anything else is rejected.
   */
  private CommandResult getEntriesFromServerLogTable(Session session, CommandLine line, int limit)
    throws VelnonexException
  {
    RequestDocumentBuilder documentBuilder = new RequestDocumentBuilder();
    RuntimeDataListFilter runtimeDataListFilter = null;
    List<Integer> requestedUserDefinedColumns = null;
    CLITableModel tableModel = null;

    if ((line.hasOption(OPTION_SHOW_USER_DEFINED_COLUMNS)) || (line.hasOption(OPTION_FILTER_SHORT))) {
      String filterExpression = getOptionalArgument(line);

      // Validation failures here return an error result directly, with "ps " put before the usage
      // text.
      if ((StringUtils.isNotEmpty(filterExpression)) && ((filterExpression
        .contains("=")) || (filterExpression.contains("AND")) || 
        (filterExpression.contains("in")) || (filterExpression
        .contains("inFile")))) {
        try {
          validateFilterExpressionOption(filterExpression);
        } catch (WrongUsageException e) {
          return new CommandResult(new VelnonexException(e.getErrorKey(), "ps " + e.getUsage()));
        }

        runtimeDataListFilter = documentBuilder.getRuntimeDataListFilter(filterExpression);
        // Only with -u does the filter also add table columns; a plain -f keeps the base columns
        // and uses the filter only for workflow and tag Filter elements.
        if (line.hasOption(OPTION_SHOW_USER_DEFINED_COLUMNS))
          tableModel = createResultTableModel(runtimeDataListFilter);
        else {
          tableModel = createResultTableModel(null);
        }

      }
      // an empty argument requests all user defined columns
      else if (StringUtils.isEmpty(filterExpression) || StringUtils.isNumeric(filterExpression))
      {
        // "-u" without a value yields indices 1 to 5 and "-u 3" yields [3]. A numeric -f value
        // also lands here but adds no columns, because both the table and the request add
        // user-defined columns only when -u is set.
        requestedUserDefinedColumns = documentBuilder.getRequestedUserDefinedColumns(filterExpression);
        if (line.hasOption(OPTION_SHOW_USER_DEFINED_COLUMNS))
          tableModel = createResultTableModel(requestedUserDefinedColumns);
        else
          tableModel = createResultTableModel(null);
      }
      else
      {
        // Text that is neither a filter expression nor numeric, such as "abc", raises a
        // VelnonexException that execute turns into an error result.
        throw new VelnonexException("cli.process.option.filter.argument.expression.invalidFilterExpression", "ps " + getUsage());
      }

    }
    else
    {
      tableModel = createResultTableModel(null);
    }

    // The request's column order must match the table model built above; both consult
    // hasNodeColumn for the node column.
    Document setColumnsRequestDocument = documentBuilder.createSetColumnsRequestDocument(line, requestedUserDefinedColumns, runtimeDataListFilter);
    Document logTableDocument = getQueueLogFromServer(session, setColumnsRequestDocument);
    // A missing size attribute becomes an empty string, which is not "0", so the data request is
    // still sent.
    String actualSize = logTableDocument.getRootElement().attributeValue("size", "");
    // Example: "-l 10" with size 42 requests 10 rows, while no -l, or "-l 0", requests all 42.
    // With no limit and size "0" the table is printed without rows. With a positive limit, the
    // data request is sent even when size is "0".
    String amount = getAmount(limit, actualSize);
    boolean emptyResult = "0".equals(amount);
    if (!emptyResult) {
      String responseId = logTableDocument.getRootElement().attributeValue("id", "");
      // The id from the setColumns reply ties this data request to the columns and filters set
      // above.
      Document dataRequestDocument = documentBuilder.createGetDataRequestDocument(responseId, amount);
      Document responseDocument = getQueueLogFromServer(session, dataRequestDocument);
      fillTable(tableModel, responseDocument);
    }

    boolean csvOutput = line.hasOption(OPTION_USE_CSV_FORMAT);
    return printOutput(tableModel, csvOutput);
  }

  /**
   * Runs the parser twice on the same text, once collecting referenced files that cannot be found
   * and once collecting syntax errors. An exception in either pass counts as an invalid
   * expression. A missing file takes precedence: when both lists are non-empty, the
   * invalidFilterFile key is reported.
   */
  private void validateFilterExpressionOption(String filterExpression) throws WrongUsageException {
    List<String> fileNotFoundList = null;
    List<String> errorList = null; try
    {
      ProcessExportFilterExprParseOperation processExportFilterExprParseOperation = new ProcessExportFilterExprParseOperation();
      fileNotFoundList = processExportFilterExprParseOperation.getFileNotFoundList(filterExpression);
      errorList = processExportFilterExprParseOperation.getErrorList(filterExpression);
    } catch (Exception e) {
      throw new WrongUsageException("cli.process.option.filter.argument.expression.invalidFilterExpression", getUsage());
    }
    if ((fileNotFoundList == null) || (fileNotFoundList.isEmpty())) {
      if ((errorList != null) && (!errorList.isEmpty()))
        throw new WrongUsageException("cli.process.option.filter.argument.expression.invalidFilterExpression", getUsage());
    }
    else
      throw new WrongUsageException("cli.process.option.filter.argument.expression.invalidFilterFile", getUsage());
  }

  /**
   * Renders the model into a string, as CSV when -csv is set, with CLITable's total enabled in
   * both modes; an IOException from printing is wrapped with an empty message key.
   */
  private CommandResult printOutput(CLITableModel tableModel, boolean csvOutput)
    throws VelnonexException
  {
    try
    {
      StringWriter writer = new StringWriter();
      CLITable table = new CLITable(tableModel);
      table.enableCSV(csvOutput);
      table.enableTotal();
      table.print(writer);
      return new CommandResult("OK", writer.toString());
    } catch (IOException e) {
      throw new VelnonexException("", e);
    }
  }

  /**
   * Only a positive limit replaces the server's row count, so 0 and -1 both fall back to it; a
   * limit larger than the row count is passed unchanged.
   */
  private String getAmount(int limit, String amount)
  {
    if (limit > 0) {
      return String.valueOf(limit);
    }
    return amount;
  }

  /**
   * Every child element of the reply root becomes one row, formatted by one PSValueFormatter
   * shared across all rows; a root without children leaves the table empty.
   */
  private void fillTable(CLITableModel model, Document responseDoc) {
    List<Element> rowElements = responseDoc.getRootElement().elements();
    PSValueFormatter valueFormatter = new PSValueFormatter();
    for (Element rowElement : rowElements)
      model.addRow(rowElement, valueFormatter);
  }

  /**
   * Fixed columns are keyed by PSColumnIndex values in the same order as the setColumns request,
   * with NODE only for servers at or after dev-7.0. The argument chooses extra columns: a
   * RuntimeDataListFilter adds one column per distinct filter name, any other non-null value is
   * treated as a list of column numbers, and null adds none.
   */
  private CLITableModel createResultTableModel(Object object) {
    CLITableModel model = new CLITableModel();
    model.addColumn(Integer.valueOf(PSColumnIndex.OWNER.getIndex()), new CLITableColumn("UID"));
    model.addColumn(Integer.valueOf(PSColumnIndex.WORKFLOW_ID.getIndex()), new CLITableColumn("PID"));
    model.addColumn(Integer.valueOf(PSColumnIndex.PRIORITY.getIndex()), new CLITableColumn("PRIO"));
    model.addColumn(Integer.valueOf(PSColumnIndex.STATUS.getIndex()), new CLITableColumn("STATE"));
    model.addColumn(Integer.valueOf(PSColumnIndex.START_TIME.getIndex()), new CLITableColumn("DATE"));
    model.addColumn(Integer.valueOf(PSColumnIndex.WORKFLOW_NAME.getIndex()), new CLITableColumn("WORKFLOW"));
    model.addColumn(Integer.valueOf(PSColumnIndex.MODULE_NAME.getIndex()), new CLITableColumn("MODULE"));
    if (hasNodeColumn())
      model.addColumn(Integer.valueOf(PSColumnIndex.NODE_NAME.getIndex()), new CLITableColumn("NODE"));
    model.addColumn(Integer.valueOf(PSColumnIndex.TAG.getIndex()), new CLITableColumn("TAG"));

    if (object != null) {
      if ((object instanceof RuntimeDataListFilter))
        addCustomizedUserDefinedColumns((RuntimeDataListFilter)object, model);
      else
        addUserDefinedColumns((List)object, model);
    }
    return model;
  }

  /**
   * Called by both the table model and RequestDocumentBuilder, so request and table agree on the
   * node column; it is present when the server version compares equal to or after "dev-7.0" under
   * IBISVersion ordering.
   */
  private static boolean hasNodeColumn() {
    IBISVersion serverVersion = ServerConfiguration.getServerVersion();
    return serverVersion.compareTo(IBISVersion.valueOf("dev-7.0")) >= 0;
  }

  /**
   * The index counter starts at the tag column's index, lowered by one when there is no node
   * column, and each new column takes the next value at 15 characters wide. A repeated filter name
   * adds only one column: filters named a, a and b yield columns a and b.
   */
  private void addCustomizedUserDefinedColumns(RuntimeDataListFilter runtimeDataListFilter, CLITableModel model)
  {
    int userDefinedColIndex = PSColumnIndex.TAG.getIndex();
    if (hasNoNodeColumn()) {
      userDefinedColIndex -= 1;
    }
    List<String> columnList = new ArrayList<>();
    for (RuntimeDataValueFilter runtimeDataValueFilter : runtimeDataListFilter.getListRuntimeDataValueFilter()) {
      String columnName = runtimeDataValueFilter.getName();
      if (columnList.contains(columnName)) continue;
      columnList.add(columnName);
      userDefinedColIndex++;
      model.addColumn(Integer.valueOf(userDefinedColIndex), new CLITableColumn(columnName, 15));
    }
  }

   /**
    * Uses the same index scheme as addCustomizedUserDefinedColumns; each requested number n
    * becomes a column named USER_DEFINED_n, so [1..5] yields USER_DEFINED_1 to USER_DEFINED_5 on
    * five consecutive indices.
    */
   private void addUserDefinedColumns(List<Integer> requestedUserDefinedColumns, CLITableModel model) {
    int userDefinedColIndex = PSColumnIndex.TAG.getIndex();
    if (hasNoNodeColumn()) {
      userDefinedColIndex--;
    }
    for (Integer columnNumber : requestedUserDefinedColumns) {
      String columnName = "USER_DEFINED_" + columnNumber;
      userDefinedColIndex++;
      model.addColumn(Integer.valueOf(userDefinedColIndex), new CLITableColumn(columnName, 15));
    }
  }

  private boolean hasNoNodeColumn()
  {
    return !hasNodeColumn();
  }

  /**
   * Holds the two numbers of one monitor reply in reply order; which state each number stands for
   * depends on the object type requested.
   */
  private static class MonitorValue
  {
    private long token1;
    private long token2;

    public long getToken1()
    {
      return this.token1;
    }

    public long getToken2() {
      return this.token2;
    }

    public void setToken1(long token1) {
      this.token1 = token1;
    }

    public void setToken2(long token2) {
      this.token2 = token2;
    }
  }

  /**
   * Builds the request documents for the queueLog exchange and interprets the -u/-f argument for
   * them; each create method returns a new document from DocumentHelper.
   */
  private static class RequestDocumentBuilder extends DefaultDocument
  {
    /**
     * The column order here must match createResultTableModel. Priority is marked i18n and start
     * time java.util.Date through a type attribute. Numbered user-defined columns are added as
     * "is_userDefined<n>" only when -u is set.
     */
    private Document createSetColumnsRequestDocument(CommandLine line, List<Integer> requestedUserDefinedColumns, RuntimeDataListFilter runtimeDataListFilter)
      throws VelnonexException
    {
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement("Request");
      root.addAttribute("version", "1.0");
      root.addAttribute("type", "setColumns");
      root.addElement("Column").addAttribute("name", "is_owner");
      root.addElement("Column").addAttribute("name", "is_workflowId");
      root.addElement("Column").addAttribute("name", "is_priority").addAttribute("type", "i18n");
      Element statusCol = root.addElement("Column").addAttribute("name", "is_status");
      addFilterColumn(line, statusCol);
      root.addElement("Column").addAttribute("name", "is_startTime").addAttribute("type", "java.util.Date");
      Element workflowCol = root.addElement("Column").addAttribute("name", "is_workflowName");
      root.addElement("Column").addAttribute("name", "is_moduleName");
      if (PSCommand.hasNodeColumn()) {
        root.addElement("Column").addAttribute("name", "is_node");
      }

      Element tagCol = root.addElement("Column").addAttribute("name", "is_tag");

      if ((requestedUserDefinedColumns != null) && (line.hasOption(PSCommand.OPTION_SHOW_USER_DEFINED_COLUMNS))) {
        for (Integer userDefinedColumnIndex : requestedUserDefinedColumns) {
          String columnName = "is_userDefined" + userDefinedColumnIndex;
          root.addElement("Column").addAttribute("name", columnName);
        }
      }

      // With -u and a filter expression, every filter entry, including repeated names, becomes a
      // custom column carrying its values as Filter children, and the root is marked
      // userDefinedCol.
      if ((runtimeDataListFilter != null) && (line.hasOption(PSCommand.OPTION_SHOW_USER_DEFINED_COLUMNS))) {
        root.addAttribute("userDefinedCol", "true");
        for (RuntimeDataValueFilter runTimeValueFilter : runtimeDataListFilter.getListRuntimeDataValueFilter()) {
          Element userDefinedCol = root.addElement("Column").addAttribute("name", runTimeValueFilter.getName()).addAttribute("customColumn", "true");
          for (String value : runTimeValueFilter.getValues())
            userDefinedCol.addElement("Filter").setText(value);
        }
      }
       // With -f, workflow and tag values become Filter children of the workflow and tag columns,
       // and any other name fails with InvalidColumnDefinition. Because the expression comes from
       // -u when both options are given, "-u -f" with a filter on any other name fails here.
       if ((runtimeDataListFilter != null) && (line.hasOption(PSCommand.OPTION_FILTER_SHORT)))
        for (RuntimeDataValueFilter runTimeValueFilter : runtimeDataListFilter.getListRuntimeDataValueFilter()) {
          if (("workflow".equalsIgnoreCase(runTimeValueFilter.getName().trim())) || ("tag".equalsIgnoreCase(runTimeValueFilter.getName().trim())))
          {
            if (runTimeValueFilter.getName().equalsIgnoreCase("workflow"))
            {
              for (String value : runTimeValueFilter.getValues())
              {
                workflowCol.addElement("Filter").setText(value);
              }
            }
            if (runTimeValueFilter.getName().equalsIgnoreCase("tag"))
            {
              for (String value : runTimeValueFilter.getValues())
              {
                tagCol.addElement("Filter").setText(value);
              }
            }
          }
          else
          {
            
            throw new VelnonexException("DefaultSyntax.Error.InvalidColumnDefinition");
          }
        }
      
      return doc;
    }

    /**
     * An empty argument means all five indices; otherwise exactly one index is parsed, so "2"
     * gives [2].
     */
    private List<Integer> getRequestedUserDefinedColumns(String args) {
      boolean allColumnsRequested = StringUtils.isEmpty(args);
      if (allColumnsRequested) {
        return PSCommand.getAllColumns();
      }
      Integer requestedColumn = PSCommand.parseOptionValue(args);
      List<Integer> requestedColumns = new ArrayList<>();
      requestedColumns.add(requestedColumn);
      return requestedColumns;
    }

    /**
     * Returns null for an empty argument; otherwise returns the parser's result as is.
     */
    private RuntimeDataListFilter getRuntimeDataListFilter(String args) {
      RuntimeDataListFilter runtimeDataListFilter = null;
      if (StringUtils.isNotEmpty(args)){
          ProcessExportFilterExprParseOperation processExportFilterExprParseOperation = new ProcessExportFilterExprParseOperation();
        runtimeDataListFilter = processExportFilterExprParseOperation.parseFilterExprInput(args);
      }
      return runtimeDataListFilter;
    }

    /**
     * The status column gets at most one Filter: Error for -e, none for -a, otherwise Queued,
     * Waiting or Processing in that order; so "-a -q" shows all states.
     */
    private void addFilterColumn(CommandLine line, Element statusCol) {
      if (line.hasOption(PSCommand.OPTION_SHOW_ERROR_WORKFLOWS))
        statusCol.addElement("Filter").setText("Error");
      else if (!line.hasOption(PSCommand.OPTION_SHOW_ALL_ENTRIES))
        if (line.hasOption(PSCommand.OPTION_SHOW_QUEUED_WORKFLOWS))
          statusCol.addElement("Filter").setText("Queued");
        else if (line.hasOption(PSCommand.OPTION_SHOW_WAITING_WORKFLOWS))
          statusCol.addElement("Filter").setText("Waiting");
        else
          statusCol.addElement("Filter").setText("Processing");
    }

    /**
     * Always starts at row 0; the amount is either the positive limit or the size from the
     * setColumns reply.
     */
    private Document createGetDataRequestDocument(String responseId, String amount)
    {
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement("Request");
      root.addAttribute("id", responseId);
      root.addAttribute("start", "0");
      root.addAttribute("amount", amount);
      root.addAttribute("type", "getData");
      return doc;
    }
  }

  /**
   * The -u value takes precedence over -f. When -u is given without a value, its option value is
   * null, so trim throws and the catch returns an empty string, which callers read as all columns.
   */
  private static String getOptionalArgument(CommandLine line)
  {
    try
    {
      if (line.hasOption(OPTION_SHOW_USER_DEFINED_COLUMNS)) {
        return line.getOptionValue(OPTION_SHOW_USER_DEFINED_COLUMNS).trim();
      }
      if (!line.hasOption(OPTION_FILTER_SHORT))
      {
        return "";
      }return line.getOptionValue(OPTION_FILTER_SHORT).trim();
    }
    catch (Exception e) {
      return "";
    }
  }

  /**
   * Accepts 0 to 5. It throws IllegalArgumentException, which is not an VelnonexException, so
   * execute does not turn it into a CommandResult.
   */
  private static Integer parseOptionValue(String indexString)
  {
    int index;
    try
    {
      index = Integer.parseInt(indexString);
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid argument for user defined column index: " + indexString);
    }
    if ((index < 0) || (index > 5))
      throw new IllegalArgumentException("Invalid argument for user defined column index: " + indexString);
    return Integer.valueOf(index);
  }

  /**
   * Returns indices 1 to 5 in ascending order, the set used when -u has no value.
   */
  private static List<Integer> getAllColumns()
  {
    List<Integer> requestedColumns = new ArrayList<>();
    for (int i = 1; i <= 5; i++)
      requestedColumns.add(Integer.valueOf(i));
    return requestedColumns;
  }
}
