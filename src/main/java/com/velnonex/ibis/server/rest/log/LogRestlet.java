/*
 * Serves log queries over REST. handle first works out the user and rejects query strings that
 * contain an encoded ampersand. A GET request is read from query parameters, while a POST request
 * carries an XML body that is checked against a schema for the named log; both fill the same
 * instance fields. getLogs then makes three calls to the logs DAO: one for the column description,
 * one that sends that description back with filter and sort attributes, and one for a page of
 * rows. setResponse renames the rows and cells and writes the result as JSON or XML. Because all
 * request data lives in instance fields, handle is synchronized and resets the builders on every
 * call.
 */
package com.velnonex.ibis.server.rest.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONObject;
import org.json.XML;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.xml.sax.InputSource;

public class LogRestlet extends AbstractVelnonexRestlet {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(LogRestlet.class);
  /**
   * Appended to the logName path attribute to name the schema resource, e.g. logName processLog
   * gives processLog_filter_request.xsd.
   */
  private static final String SCHEMA_FILE_EXT = "_filter_request.xsd";
  private static final String LOG_REQUEST = "logRequest";
  private static final String LOG_NAME = "logName";
  private static final String START_INDEX = "startIndex";
  private static final String NO_OF_ITEMS = "noOfItems";
  private static final String LOG_TYPE = "logType";
  private static final String GET_DATA = "getData";
  private static final String LOG_TABLE = "logTable";
  private static final String PROCESS_LOG = "processLog";
  private static final String DESCRIPTION = "description";
  private static final String OPERATION = "operation";
  private static final String AUDIT_LOG = "auditLog";
  private static final String MONITOR = "Monitor";
  private static final String KEY_MANAGER_LOG = "keyManagerLog";
  
  public static final String EXCEPTION_OCCURRED = "Exception occurred : ";

  /**
   * The fields from here down hold the state of one request. The handlers write them and getLogs
   * and its helpers read them, so concurrent calls would overwrite each other without the
   * synchronized handle.
   */
  private Method method = null;
  private String logName = null;
  private String startIndex = null;
  private String noOfItems = null;
  private String logType = null;
  private String logNameToPass = null;
  /**
   * Holds comma-separated entries of the form field:value:comparison:min:max; sortFields holds
   * entries of the form field:order.
   */
  private StringBuilder filters = null;
  private StringBuilder sortFields = null;
  private String user = null;
  
  /**
   * For processLog the DAO log name becomes this prefix plus logTable, and its column names are
   * then used without the is_ prefix.
   */
  private static final String ALL_TABLES = "alltables";
  private static final String DURATION = "duration";
  private String lang = null;
  
  @Override
  public synchronized void handle(Request request, Response response) {
    Tracer.debug("handle()");

    try {
      
      // New builders for every request, because both handlers only append; a reused builder would
      // carry the previous request's filters into this query.
      this.filters = new StringBuilder();
      this.sortFields = new StringBuilder();

      this.method = request.getMethod();

      // A Basic-auth identifier takes precedence over a "user" header.
      if (request.getChallengeResponse() != null) {
        this.user = request.getChallengeResponse().getIdentifier();
      } else if (request.getHeaders().getFirst("user") != null) {
        this.user = request.getHeaders().getFirst("user").getValue();
      }

      // The substring drops as many leading characters as the prefix literal has, so this relies
      // on isVelnonexUser having accepted the name.
      if (StringUtil.isSet(this.user) && isVelnonexUser(this.user)) {
        this.user = this.user.substring("__velnonex_IS_".length());
      }

      // The check is only on the raw query text containing the literal "&amp;"; such requests get
      // 400 before any method handling.
      if (!validateRequestContainsAmpersandParam(request)) {
        response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        response.setEntity("Invalid request param! contains Ampersand(&amp;)", MediaType.APPLICATION_JSON);
        return;
      }

      if (Method.OPTIONS.equals(this.method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return;
      }

      if (Method.GET.equals(this.method)) {
        handleGetMethod(request, response);
        return;
      } else if (Method.POST.equals(this.method)) {
        //we must ensure a not-nil parameter
        Representation body = request.getEntity();
        // Buffered so that isBodyEmpty can peek one byte and reset, which leaves the stream whole
        // for parsing.
        InputStream stream = new BufferedInputStream(body.getStream());
        if (isBodyEmpty(stream)) {
          response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
              new RuntimeException("The http message body must be set!"));
          return;
        }
        
        Document document = getDocument(stream);

        // The body is parsed before validation, and validation picks its schema from the logName
        // path segment.
        boolean isValid = validate(request, document);

        if (isValid) {
          handlePostMethod(request, response, document);
          return;
        } else {
          response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
              new RuntimeException("The http message body is not valid with respect to the request schema!"));
          return;
        }
      }
    } catch (Exception e) {
      // A VelnonexException that wraps an IllegalArgumentException becomes a 500 carrying the
      // nested class name and message; every other exception goes to handleException.
      Tracer.error(e);
      if (e instanceof VelnonexException
          && ((VelnonexException) e).getNestedException() instanceof IllegalArgumentException)
        handleArgumentException(response, (VelnonexException) e);
      else
        handleException(e, response);
    }

    return;
  }

  
  private void handlePostMethod(final Request request,
      final Response response, Document document) throws VelnonexException {
    
    // Extracting the elements from the body and form the string to be sent to the dao.
    this.logName = (String) request.getAttributes().get(LOG_NAME);
    // The XPaths are relative to the logRequest root, e.g. logRequest/startIndex.
    this.startIndex = getBodyParamValue(document, LOG_REQUEST + "/" + START_INDEX);
    this.lang = getBodyParamValue(document, LOG_REQUEST + "/lang");
    // Defaults are startIndex 0 and logType getData; noOfItems stays null, so getLogs then asks
    // for the full size reported by the server.
    if(this.startIndex == null)
      this.startIndex = "0";
    this.noOfItems = getBodyParamValue(document, LOG_REQUEST + "/" + NO_OF_ITEMS);
    this.logType = getBodyParamValue(document, LOG_REQUEST + "/" + LOG_TYPE);
    if(this.logType == null)
      this.logType = GET_DATA;
    
    String logTable = getBodyParamValue(document, LOG_REQUEST + "/" + LOG_TABLE);
    
    if(this.logName.equals(PROCESS_LOG)){
      this.logNameToPass = ALL_TABLES + logTable;
    }
    else{
      this.logNameToPass = this.logName;
    }
    
    // Each filtering element becomes one entry. A missing child appends the text "null", e.g.
    // field status with value OK and no other children gives "status:OK:null:null:null", and
    // getFilterCompare treats a "null" comparison as EQUAL.
    List<Node> filteringNodes =
        document.selectNodes(LOG_REQUEST + "/filtering");
    if (!filteringNodes.isEmpty()) {
      for(Node filterNode : filteringNodes){
        
        // Extract all the params for a filter
        this.filters.append(getBodyParamValue(document, filterNode.getUniquePath() + "/field"));
        this.filters.append(":");
        this.filters.append(getBodyParamValue(document, filterNode.getUniquePath() + "/value"));
        this.filters.append(":");
        this.filters.append(getBodyParamValue(document, filterNode.getUniquePath() + "/comparison"));
        this.filters.append(":");
        this.filters.append(getBodyParamValue(document, filterNode.getUniquePath() + "/min"));
        this.filters.append(":");
        this.filters.append(getBodyParamValue(document, filterNode.getUniquePath() + "/max"));
        this.filters.append(",");
      }
      // remove the last comma
      this.filters.delete(filters.length()-1, filters.length());
    }
    
    List<Node> sortNodes =
        document.selectNodes(LOG_REQUEST + "/sorting");

    if (!sortNodes.isEmpty()) {
      for(Node sortNode : sortNodes){
        this.sortFields.append(getBodyParamValue(document, sortNode.getUniquePath() + "/field"));
        this.sortFields.append(":");
        this.sortFields.append(getBodyParamValue(document, sortNode.getUniquePath() + "/order"));
        this.sortFields.append(",");
      }
      this.sortFields.delete(sortFields.length()-1, sortFields.length());
    }
    
    Document resultResponseDocument = getLogs();
    setResponse(request, response, resultResponseDocument);
  }


  private void handleGetMethod(final Request request,
      final Response response) throws VelnonexException {
    
    // Extracting the query parameters and form the string to be sent to the dao.
    this.logName = (String) request.getAttributes().get(LOG_NAME);
    // GET takes filtering and sorting as ready-made strings, in the same formats that the POST
    // path builds from elements.
    this.startIndex = getParameterValue(request, START_INDEX);
    this.lang = getParameterValue(request, "lang");
    if(this.startIndex == null)
      this.startIndex = "0";
    this.noOfItems = getParameterValue(request, NO_OF_ITEMS);
    this.logType = getParameterValue(request, LOG_TYPE);
    if(this.logType == null)
      this.logType = GET_DATA;
    
    String logTable = getParameterValue(request, LOG_TABLE);
    
    if(this.logName.equals(PROCESS_LOG)){
      this.logNameToPass = ALL_TABLES + logTable;
    }
    else{
      this.logNameToPass = this.logName;
    }
    
    String requestParam = getParameterValue(request, "filtering");
    if(requestParam != null){
      this.filters.append(requestParam);
    }

    requestParam = getParameterValue(request, "sorting");
    if(requestParam != null){
      this.sortFields.append(requestParam);
    }
    
    Document resultResponseDocument = getLogs();
    setResponse(request, response, resultResponseDocument);
  }
  
  private void setResponse(final Request request, final Response response, final Document resultResponseDocument) {
    String xmlResponse = resultResponseDocument.asXML();
    // format is case-insensitive and defaults to json; any other value gets a 400 with a JSON
    // error body.
    String format = Optional.ofNullable(getParameterValue(request, "format")).map(String::toLowerCase).orElse("json");
    if (format.equals("json")) {
      JSONObject jsonObj = XML.toJSONObject(xmlResponse);
      response.setEntity(jsonObj.toString(), MediaType.APPLICATION_JSON);
      response.setStatus(Status.SUCCESS_OK);
    } else if (format.equals("xml")) {
      response.setEntity(xmlResponse, MediaType.APPLICATION_XML);
      response.setStatus(Status.SUCCESS_OK);
    } else {
      Status status = Status.CLIENT_ERROR_BAD_REQUEST;
      String message = "Value for parameter 'format' must be one of: json or xml.";
      // Produces, for example, {"errorCode":400,"errorString":"Value for parameter 'format' must
      // be one of: json or xml."}.
      String errorMessage = String.format("{\"errorCode\":%d,\"errorString\":\"%s\"}", status.getCode(), message);
      response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
      response.setStatus(status);
    }
  }

  private void handleArgumentException(Response response,
      VelnonexException e) {
    response.setStatus(Status.SERVER_ERROR_INTERNAL, e.getNestedException().getClass().getName() +
        " " + e.getNestedException().getMessage());
  }
  
  /**
   * This function is used to validate the http request body against the schema
   * defined in the resources dir
   */
  private boolean validate(Request request, Document document) {

    OutputStream outputStream = new FastByteArrayOutputStream();
    // Also sets logName from the path, and the schema name is derived from it.
    this.logName = (String) request.getAttributes().get(LOG_NAME);
    String schemaFile = this.logName + SCHEMA_FILE_EXT;

    // get the input stream to the schema in the resources
    // the class here is LogRestlet, to find the resources
    // the class must be in the same root here com/velnonex/ibis/server/rest/log
    InputStream schemaAsStream = LogRestlet.class.getResourceAsStream(schemaFile);
    InputSource schemaSource = new InputSource(schemaAsStream);
    try {
      return Validator.validate(document, outputStream, schemaSource);

    } catch (VelnonexException e) {
      // A validation failure reported as an exception is logged and treated as an invalid body, so
      // the caller answers 400.
      Tracer.error(EXCEPTION_OCCURRED + e.getMessage());
    }
    return false;
  }
  
  private boolean validateRequestContainsAmpersandParam(Request request) {
    String queryParam = request.getResourceRef().getQuery();
    if (queryParam != null && queryParam.contains("&amp;"))
      return false;
    else 
      return true;
  }

  private String getBodyParamValue(Document document, String paramPath){
    Node node = document.selectSingleNode(paramPath);
    // Returns null for a missing element; the callers supply defaults where they need them.
    return  (node == null) ? null : node.getStringValue();
  } 
    
  private Document getLogs() throws VelnonexException {
    // The first call sends an empty request and gets back the column description of the log. Its
    // root is renamed to a setColumns Request, and its Column children are then given filter and
    // sort attributes.
    String tableEntry = IBISController.getInstance().getLoggerInstance().logsDAO
        .getLogResponse("", this.logNameToPass, user);
    Document tableEntryDocument = XmlUtil.parseTextAsDocument(tableEntry);
    Element fieldsRequest = Objects.requireNonNull(tableEntryDocument).getRootElement();
    fieldsRequest.setName("Request");
    fieldsRequest.addAttribute("type", "setColumns");
    fieldsRequest.addAttribute("toolset_id", "-1");

    if (this.filters != null && !this.filters.toString().isEmpty()) {
      getFilterValues(fieldsRequest);
    }

    if (this.sortFields != null && !this.sortFields.toString().isEmpty()) {
      getSortValues(fieldsRequest);
    }
    
    // The second call sends the edited column description. The root of the reply carries the id
    // and size attributes used below.
    String fieldsFromServer = IBISController.getInstance().getLoggerInstance().logsDAO
        .getLogResponse(tableEntryDocument.asXML(), this.logNameToPass, user);
    Document fieldsFromServerDocument = XmlUtil.parseTextAsDocument(fieldsFromServer);
    
    Document request2Doc = DocumentHelper.createDocument();
    Element finalRequest = DocumentHelper.createElement("Request"); 
    String logType1 = this.logType;
    finalRequest.addAttribute("type", logType1);
    finalRequest.addAttribute("start", this.startIndex);
    
    Element responseRootElement = Objects.requireNonNull(fieldsFromServerDocument).getRootElement();
    finalRequest.addAttribute("id", responseRootElement.attribute("id").getValue());
    
    // When noOfItems is absent, amount is the total size, so every row from start onward is
    // requested.
    String noOfRows = (this.noOfItems == null) ? responseRootElement.attribute("size").getValue() : this.noOfItems;
    finalRequest.addAttribute("amount", noOfRows);
    
    request2Doc.setRootElement(finalRequest);
    // The third call fetches the rows, named by the id, type, start and amount attributes.
    String resultResponse = IBISController.getInstance().getLoggerInstance().logsDAO
        .getLogResponse(request2Doc.asXML(), this.logNameToPass, user);
    Document resultResponseDocument = XmlUtil.parseTextAsDocument(resultResponse);
    
    Element rootElement = Objects.requireNonNull(resultResponseDocument).getRootElement();
    // The root is renamed to the path logName, not to logNameToPass, and its id is replaced by
    // count, total and success attributes.
    rootElement.setName(logName);
    
    rootElement.remove(rootElement.attribute("id"));
    int rowCount = traverseAndFillTableData(fieldsFromServerDocument, resultResponseDocument);
    rootElement.addAttribute("count", Integer.toString(rowCount));
    rootElement.addAttribute("total", responseRootElement.attribute("size").getValue());
    rootElement.addAttribute("success", "true");
    return resultResponseDocument;
  }
  
  /**
   * Maps cells to column names by position: the nth C in a row takes the name of the nth Column
   * with "is_" removed, e.g. is_startTime becomes startTime. Rows are renamed row and given an
   * index that starts at 1, and the row count is returned.
   */
  private int traverseAndFillTableData(final Document fieldsFromServerDocument,
      final Document resultResponseDocument) {
    int rowCount=0;
    int count;
    for(Node node : resultResponseDocument.getRootElement().elements("R")){
      count =1;
      node.setName("row");
      for(Node node1 : node.selectNodes("./C")){
        // XPath positions start at 1, which is why count is reset to 1 for each row.
        String name = fieldsFromServerDocument.selectSingleNode("Response/Column["+count+"]/@name").getStringValue().replace("is_", "");
        // Cells are translated only for the auditLog operation column and the keyManagerLog
        // description column, and only when lang is set.
        if ((AUDIT_LOG.equals(this.logNameToPass) && OPERATION.equals(name) && StringUtil.isSet(this.lang)) ||
            (KEY_MANAGER_LOG.equals(this.logNameToPass) && DESCRIPTION.equals(name) && StringUtil.isSet(this.lang))) {
          getTranslatedFromOriginalString(node1);
        }
        
        // The computed column expression is exposed as duration; the sort and filter helpers map
        // duration back to "(is_endTime)-(is_startTime)".
        if(name.equals("(endTime)-(startTime)"))
          name = DURATION;
        
        node1.setName(name);
        count++;
      }
      rowCount++;
      ((Element) node).addAttribute("index", Integer.toString(rowCount));
    }
    return rowCount;
  }

  /**
   * sortLevel follows the order of the request, so the first entry sorts first. For example,
   * "time:DESCENDING,user:ASCENDING" gives is_time sort DESC at level 1 and is_user sort ASC at
   * level 2.
   */
  private void getSortValues(Element fieldsRequest) {
    String order;
    int sortIndex =1;

    for(String sort : this.sortFields.toString().split(",")){
      // Each entry needs a colon; without one, index 1 throws ArrayIndexOutOfBoundsException.
      String sortField = sort.split(":")[0];
      String sortOrder = sort.split(":")[1];
      if(sortOrder.equals("ASCENDING")){
        order = "ASC";
      }else if(sortOrder.equals("DESCENDING")){
        order="DESC";
      }else{
        // any other order is passed on unchanged
        order=sortOrder;
      }

      String sortFieldName;
      
      if(sortField.equals(DURATION)){
        sortFieldName = "(is_endTime)-(is_startTime)";
      }
      else if(!this.logNameToPass.startsWith(ALL_TABLES))
        sortFieldName= "is_" + sortField;
      else
        sortFieldName = sortField;

      // The name must match a Column exactly, because findColumn returns null otherwise.
      Element sortElement = findColumn(fieldsRequest, sortFieldName);

      sortElement.addAttribute("sort", order);
      sortElement.addAttribute("sortLevel", Integer.toString(sortIndex));
      sortIndex++;
    }
  }

  private void getFilterValues(Element fieldsRequest) {
    for(String filter : this.filters.toString().split(",")){
      String filterField = filter.split(":")[0];
      String filterValue = filter.split(":")[1];
      String filterFieldName;
      if(filterField.equals(DURATION)){
        filterFieldName = "(is_endTime)-(is_startTime)";
      }
      else if(!this.logNameToPass.startsWith(ALL_TABLES)) {
        filterFieldName = "is_" + filterField;
        // For translated columns, the user's translated text is turned back into the stored value
        // before it is used as a filter.
        filterValue = getKeyFromTranslatedString(filterField, filterValue);
      }
      else
        filterFieldName = filterField;

      Element filterElement = findColumn(fieldsRequest, filterFieldName);

      if (Method.GET.equals(this.method) || Method.POST.equals(this.method)) {
        getFilterCompare(filter, filterValue, filterElement);
      }
    }
  }

  /**
   * Linear search on the exact name attribute; returns null when no Column matches.
   */
  private Element findColumn(Element fieldsRequest, String columnName) {
    for (Element column : fieldsRequest.elements("Column")) {
      if (columnName.equals(column.attributeValue("name"))) {
        return column;
      }
    }
    return null;
  }

  /**
   * Only auditLog operation and keyManagerLog description with lang set are mapped back to their
   * stored values. In every other case, and when the DAO call fails, the value is returned
   * unchanged.
   */
  private String getKeyFromTranslatedString(final String filterField, String filterValue) {
    if (AUDIT_LOG.equals(this.logNameToPass) && OPERATION.equals(filterField) && StringUtil.isSet(this.lang)) {
      Map<String, String> operationKeyValue = new HashMap<String, String>();
      try {
        ArrayList<String> dataList =
            IBISController.getInstance().getLoggerInstance().logsDAO.getDistinctOperationsAuditLog();
        filterValue = getOriginalFromTranslatedString(filterValue, operationKeyValue, dataList);
      } catch (VelnonexException e) {
        Tracer.error(EXCEPTION_OCCURRED + e.getMessage());
      }
    } else if (KEY_MANAGER_LOG.equals(this.logNameToPass) && DESCRIPTION.equals(filterField) && StringUtil.isSet(this.lang)) {
      Map<String, String> operationKeyValue = new HashMap<String, String>();
      try {
        ArrayList<String> dataList =
            IBISController.getInstance().getLoggerInstance().logsDAO.getDistinctPropertyDescKeyLog();
        filterValue = getOriginalFromTranslatedString(filterValue, operationKeyValue, dataList);
      } catch (VelnonexException e) {
        Tracer.error(EXCEPTION_OCCURRED + e.getMessage());
      }
    }
    return filterValue;
  }

  private String getOriginalFromTranslatedString(String filterValue,
      Map<String, String> operationKeyValue, ArrayList<String> dataList) {
    for (String dataValue : dataList) {
      // Builds a map from translated text to stored value under the key Monitor plus the stored
      // value. If two stored values translate alike, the later one wins, and a value with no match
      // passes through unchanged.
      String translatedText = IBISUtilsHandler.getStringForLanguage(MONITOR + dataValue, this.lang);
      operationKeyValue.put(translatedText, dataValue);
    }
    if (StringUtil.isSet(operationKeyValue.get(filterValue)))
      filterValue = operationKeyValue.get(filterValue);
    return filterValue;
  }
  
  private void getTranslatedFromOriginalString(Node node1) {
    String translatedText = IBISUtilsHandler.getStringForLanguage(MONITOR + node1.getStringValue(), this.lang);
    // The cell keeps its stored text when no translation is found.
    if (StringUtil.isSet(translatedText))
      node1.setText(translatedText);
  }

  /**
   * The comparison is the third field of the entry. null, "null" or EQUAL adds a Filter child
   * whose text is the value; lastDay, last7Days, last30Days and Retry go into a defined attribute
   * instead. For example, "size:x:BETWEEN:10:20" sets min 10 and max 20. Unknown comparisons add
   * nothing.
   */
  private void getFilterCompare(String filter, String filterValue,
      Element filterElement) {
    String comparison=null;

    if(filter.split(":").length > 2)
      comparison = filter.split(":")[2];

    if(comparison == null || comparison.equals("null") || comparison.equals("EQUAL")){
      Element filter1 = filterElement.addElement("Filter");
      if(filterValue.equals("lastDay") || filterValue.equals("last7Days") || 
          filterValue.equals("last30Days") || filterValue.equals("Retry"))
        filter1.addAttribute("defined", filterValue);
      else
        filter1.addText(filterValue);
    }else{
      if(comparison.equals("LIKE")){
        // LIKE sets an existing like attribute, so the server's Column must already carry one.
        filterElement.attribute("like").setValue(filterValue);
      }else if(comparison.equals("BETWEEN")){
        String min = filter.split(":")[3];
        String max = filter.split(":")[4];
        filterElement.addAttribute("min",min);
        filterElement.addAttribute("max",max);
      }else if(comparison.equals("LESSER")){
        filterElement.addAttribute("max", filterValue);
      }else if(comparison.equals("GREATER")){
        filterElement.addAttribute("min", filterValue);
      }else if(comparison.equals("LT") || comparison.equals("GT")){
        if(comparison.equals("LT"))
          filterElement.addAttribute("lt", filterValue);
        else if(comparison.equals("GT"))
          filterElement.addAttribute("gt", filterValue);
      }
    }
  }
  
  /**
   * Check whether input stream is empty
   */
  private boolean isBodyEmpty(InputStream stream) throws IOException {
    // A one-byte mark is enough because only a single byte is read before reset.
    stream.mark(1);
    try {
      if (stream.read() == -1) {
        return true;
      } else {
        stream.reset();
        return false;
      }
    } catch (IOException e) {
      // A failed read counts as an empty body, so the caller answers 400.
      return true;
    } finally {
      // Runs on every path and returns the stream to the mark, so the byte peeked here is always
      // read again by the parser.
      stream.reset();
    }
  }

}
