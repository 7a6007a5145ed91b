/*
 * Serves GET requests for process workflows over REST, answering with either an XML workflow
 * listing or a PNG diagram image. handle prepares the response header series and passes GET calls
 * to handleGet, which reads the lang, diagramType and userGroup query parameters and splits the
 * remaining path into segments. handleAllRequests then chooses by segment count: a two-segment
 * path starting with "linked" goes to handlePathLevel2, four segments go to getDiagram, and any
 * other count goes to getWorkflowsForAllPathLevels. Rendering and listing are delegated to the
 * workflow engine reached through IBISController, and an empty result becomes a 204 status.
 */
package com.velnonex.ibis.server.rest.process;

import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.plugins.reportdatacollector.ProcessReferenceHelper;
import com.velnonex.ibis.portal.bpc.BPCPortalController;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

public class ProcessRestlet extends AbstractVelnonexRestlet implements WadlDescribable {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessRestlet.class);

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle:");
    try {
      Method method = request.getMethod();

      // The header series is read from the Restlet headers attribute and created there if absent,
      // so that handlePathLevel2 can add its X-XPosition and X-YPosition headers to the actual
      // response.
      Series<Header> responseHeaders = (Series<Header>) response.getAttributes().get("org.restlet.http.headers");
      if (responseHeaders == null) {
        responseHeaders = new Series<Header>(Header.class);
        response.getAttributes().put("org.restlet.http.headers", responseHeaders);
      }

      // Requests with any other method get no entity and keep whatever status the response already
      // has.
      if (method.equals(Method.GET)) {
        handleGet(request, response, responseHeaders);
      }
    } catch (VelnonexException ex) {
      Tracer.error(ex);
      showCustomErrorMessage(response, ex, Status.SERVER_ERROR_INTERNAL.getCode());
    }

  }

  private void handleGet(Request request, Response response, Series<Header> responseHeaders) throws
      VelnonexException {
    // lang defaults to "en"; diagramType and userGroup default to null, which getInputParamAsList
    // turns into empty lists.
    String lang = request.getResourceRef().getQueryAsForm().getFirstValue("lang", false, "en");
    String diagramType = request.getResourceRef().getQueryAsForm().getFirstValue("diagramType", false, null);
    String userGroup = request.getResourceRef().getQueryAsForm().getFirstValue("userGroup", false, null);

    List<String> i_diagramType = getInputParamAsList(diagramType);
    List<String> i_userGroup = getInputParamAsList(userGroup);

    // The path is the part of the resource reference after the root reference, split on '/' with
    // empty segments dropped, so "processes/Flow/Sales" becomes [processes, Flow, Sales] and a
    // doubled slash adds no segment.
    Reference ref = new Reference(request.getRootRef(), request.getResourceRef());
    Tracer.debug("handle: path = " + ref.getRemainingPart(true, false));
    StringTokenizer tokenizer = new StringTokenizer(ref.getRemainingPart(true, false), "/");
    String[] path = new String[tokenizer.countTokens()];
    for (int i = 0; i < path.length; i++) {
      path[i] = tokenizer.nextToken();
    }

    Tracer.debug("handle: paths = " + Arrays.toString(path));
    handleAllRequests(request, response, responseHeaders, path, lang, i_diagramType, i_userGroup);
  }

  private void handleAllRequests(Request request, Response response, Series<Header> responseHeaders, String[] path,
      String lang, List<String> i_diagramType, List<String> i_userGroup)
      throws VelnonexException {
    ProcessUserContext userContext = getUserContext(request);
    String user = userContext.getUserName();
    String tenant = userContext.getTenantName();

    boolean isProcessEngineUser = checkForProcessEngineUser(request);

    // A two-segment path whose first segment is not "linked" falls through to the listing branch,
    // where it is handled as a group listing.
    if ((path.length == 2) && path[0].equals("linked")) {
      handlePathLevel2(request, path, user, tenant, response, lang, responseHeaders);
    } else if (path.length == 4) {
      // Only the fourth segment is used, as the workflow name; the first three are not read.
      getDiagram(request, path[3], user, tenant, response, lang);
    } else {

      HashMap<String, String> paramMap = new HashMap<>();
      paramMap.put("user", user);
      paramMap.put("tenant", tenant);
      paramMap.put("lang", lang);
      // The full identifier, query string included, is handed to the engine as the url parameter.
      paramMap.put("url", request.getResourceRef().getIdentifier(true));

      String s = getWorkflowsForAllPathLevels(request, path, paramMap, i_diagramType, i_userGroup,
          isProcessEngineUser);
      // A null string means the engine returned no content or an error was logged and swallowed;
      // both are answered with 204.
      if (s != null) {
        response.setEntity(new StringRepresentation(s, MediaType.TEXT_XML, null, CharacterSet.UTF_8));
      } else {
        response.setStatus(Status.SUCCESS_NO_CONTENT);
      }
    }
  }

  private void getDiagram(Request request, String path, String user, String tenant, Response response, String lang)
      throws VelnonexException {
    Tracer.debug("handle: getDiagram, workflow name = " + path);
    List<String> workflowsStrings = new ArrayList<>();
    List<String> roleList = IBISController.getInstance().getWorkflowEngine().getPortalRoleList(tenant, user, request);
    List<String> workflowDataStrings = null;
    // The workflow name is lowercased before lookup; the linked-diagram table is built from the
    // same role list and this workflowData, which may be null.
    WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine()
        .getWfDataForWorkflow(roleList, path.toLowerCase());
    Hashtable<String,
        WorkflowData> linkedWorkflowTable = IBISController.getInstance().getWorkflowEngine()
        .getLinkedDiagramTableModel(roleList, workflowData);

    // workflowsStrings receives the serialized linked workflows; only its first element is read,
    // and only in the Business Process Center branch.
    IBISController.getInstance().getWorkflowEngine().getWorkflowInString(workflowsStrings, linkedWorkflowTable);
    if (workflowData != null) {
      workflowDataStrings = IBISController.getInstance().getWorkflowEngine().getWorkflowDataInString(workflowData);
    }
    byte[] b = null;
    //IMAGE TASK
    ProcessReferenceHelper processReferenceHelper = new ProcessReferenceHelper();
    // zoomValue defaults to 1; a non-numeric value makes Double.parseDouble throw
    // NumberFormatException, which handle does not catch.
    double zoomValue = Double.parseDouble(request.getResourceRef().getQueryAsForm().getFirstValue("zoomValue", false,
        "1"));
    if (workflowData != null) {
      // Only the first serialized string is parsed and only the first workflow it yields is
      // rendered; if it yields none, null reaches the image helper.
      Collection<I_Workflow> wfdatalist = new DefaultWorkflowsReader().read(new StringReader(workflowDataStrings.get(0))).getWorkflows();
      Optional<I_Workflow> workflow = wfdatalist.stream().findFirst();
      // For this portal type, the linked workflows are passed to the renderer as context;
      // otherwise the image is drawn from the workflow alone.
      if ("Business Process Center".equals(ServerConfiguration.getPortalServerType())) {
        Tracer.debug("Call is from BPC, getting all workflows");
        I_Workflows allOtherWorkflows = new DefaultWorkflows();
        Collection<I_Workflow> wfsll = new DefaultWorkflowsReader().read(new StringReader(workflowsStrings.get(0)))
            .getWorkflows();
        for (I_Workflow w : wfsll) {
          allOtherWorkflows.addFreeWorkflow(w);
        }
        // The same collection fills all three arguments of initServerWorkflows, and
        // BPCPortalController is initialised for the user before rendering and destroyed straight
        // after it.
        ServerWorkflows.getInstance().initServerWorkflows(allOtherWorkflows, allOtherWorkflows, allOtherWorkflows);
        BPCPortalController.getInstance().init(user);
        b = processReferenceHelper.getWorkflowImage(workflow.orElse(null), lang, allOtherWorkflows, true, zoomValue);
        BPCPortalController.destroyInstance();
      } else {
        b = processReferenceHelper.getWorkflowImage(workflow.orElse(null), lang, null, false, zoomValue);
      }
    }
    // No workflow data or a null image both lead to 204 instead of a PNG body.
    if (b != null) {
      response.setEntity(new InputRepresentation(new ByteArrayInputStream(b), MediaType.IMAGE_PNG, b.length));
    } else {
      response.setStatus(Status.SUCCESS_NO_CONTENT);
    }
    Tracer.debug("End of diagram generation::");
  }

  private void handlePathLevel2(Request request, String[] path, String user, String tenant, Response response,
      String lang, Series<Header> responseHeaders)
      throws VelnonexException {
    String link = IBISController.getInstance().getWorkflowEngine().getBPDObjectForTaskFormName(path[1]);
    Tracer.debug("handle: linked,  link = " + link);

    byte[] b = null;
    // A link without the "###" marker yields no image and therefore a 204 response.
    if (link.contains("###")) {
      // For a link such as "Order###step (M7)", workflowName is "Order" (text before the first
      // "###") and moduleId is "M7" (between the last '(' and the final character).
      String workflowName = link.substring(0, link.indexOf("###"));
      List<String> workflowsStrings = new ArrayList<>();
      IBISController.getInstance().getWorkflowEngine().addWorkflowPortalObjectList(request, workflowsStrings, user, tenant);
      // Only the first serialized string of the user's portal workflows is searched, for the first
      // workflow whose name matches exactly; no match leaves b null.
      for (I_Workflow workflow : new DefaultWorkflowsReader().read(new StringReader(workflowsStrings.get(0))).getWorkflows()) {
        if (workflow.getName().equals(workflowName)) {
          Tracer.debug("handle: found i_workflow = " + workflow.getName());
          String moduleId = link.substring(link.lastIndexOf('(') + 1, link.length() - 1);
          ProcessReferenceHelper processReferenceHelper = new ProcessReferenceHelper();
          // The helper returns the PNG bytes at index 0 and the x and y positions as Double values
          // at indexes 1 and 2, which are sent back as response headers.
          List<Object> imageData = processReferenceHelper.getWorkflowImage(workflow, lang, moduleId);
          b = (byte[]) imageData.get(0);
          Double x = (Double) imageData.get(1);
          Double y = (Double) imageData.get(2);
          responseHeaders.add("X-XPosition", x.toString());
          responseHeaders.add("X-YPosition", y.toString());
          break;
        }
      }
    }
    if (b != null) {
      response.setEntity(new InputRepresentation(new ByteArrayInputStream(b), MediaType.IMAGE_PNG, b.length));
    } else {
      response.setStatus(Status.SUCCESS_NO_CONTENT);
    }
  }

  /**
   * Splits a comma-separated parameter and trims around commas, so " a , b,c" gives [a, b, c]; an
   * unset value or "[]" gives an empty list.
   */
  private List<String> getInputParamAsList(String typeString) {
    List<String> type = new ArrayList<>();
    if (StringUtil.isSet(typeString) && !typeString.equals("[]")) {
      // A new ArrayList is returned rather than the fixed-size Arrays.asList view because
      // getWorkflowsForAllPathLevels appends path[1] to the diagram type list.
      type = new ArrayList<>(Arrays.asList(typeString.trim().split("\\s*,\\s*")));
    }
    return type;
  }

  /**
   * Maps the path depth to the engine's listing flags and returns the engine's XML document
   * serialized as UTF-8, or null when there is nothing to send.
   */
  private String getWorkflowsForAllPathLevels(Request request, String[] path, HashMap<String, String> paramMap,
      List<String> diagramTypes, List<String> userGroup, boolean isProcessEngineUser) {
    String user = paramMap.get("user");
    String tenant = paramMap.get("tenant");
    String lang = paramMap.get("lang");
    String url = paramMap.get("url");

    Tracer.debug("Start of getWorkflowsForAllPathLevels::");
    String s = null;
    ArrayList<I_Workflow> workflows = new ArrayList<>();
    HashSet<String> alreadyAdded = new HashSet<>();
    try {
      boolean isWorkflowType = false;
      boolean isWorkflowGrp = false;
      String wfGrpName = "";

      // One segment lists workflow types; two list groups of type path[1]; three list group
      // path[2] within type path[1]; any other count leaves both flags false and the group name
      // empty.
      if (path.length == 1) {
        Tracer.debug("getWorkflowsForAllPathLevels::Path level1");
        isWorkflowType = true;
      } else if (path.length == 2) {
        Tracer.debug("getWorkflowsForAllPathLevels::Path level2");
        isWorkflowGrp = true;
        diagramTypes.add(path[1]);
      } else if (path.length == 3) {
        Tracer.debug("getWorkflowsForAllPathLevels::Path level3");
        diagramTypes.add(path[1]);
        wfGrpName = path[2];
      }

      Document document = IBISController.getInstance().getWorkflowEngine()
          .getAllWorkflowsForPortalUser(request, user, tenant, userGroup, diagramTypes,
              wfGrpName, isWorkflowType, isWorkflowGrp, url, lang, isProcessEngineUser);
      // Serialization only happens for a non-null document with content, so an empty document also
      // ends as a 204.
      if (document != null && document.hasContent()) {
        s = XmlUtil.serializeUTF8(document);
      }

      Tracer.debug("getResponse: workflows.size() = " + workflows.size() + ", alreadyAdded = " + alreadyAdded);
    } catch (VelnonexException | UnsupportedEncodingException ex) {
      Tracer.error("getWorkflowsForAllPathLevels:", ex);
    }
    Tracer.debug("End of getWorkflowsForAllPathLevels:: s = " + s);
    return s;
  }

  @Override
  public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
    return getResourceInfo();
  }

  /**
   * Describes this resource to WADL under the identifier "Process"; the ApplicationInfo argument
   * is not used.
   */
  public ResourceInfo getResourceInfo() {
    ResourceInfo resourceInfo = new ResourceInfo();
    resourceInfo.setIdentifier("Process");
    return resourceInfo;
  }

}
