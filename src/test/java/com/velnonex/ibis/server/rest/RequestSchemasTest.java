/*
 * Tests REST routes, called as root through BehindLicenceCheck.rest. It covers log requests and
 * task list filters checked against their schemas, the portal's base filter, the stand-alone task
 * list page, and partner changes on a communication cloud. The one-time setup registers the
 * workflow engine, model change facade and cron job engine only when no engine exists yet, so it
 * works on a registry another class already filled. It then saves a system diagram whose cloud
 * module has id 7 and an empty partner list, and the partner test edits that diagram.
 */
package com.velnonex.ibis.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISCronJobEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.task.Name;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;
import com.velnonex.ibis.server.workflow.ModelChangeContext;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;

/** The routes that check a request body against a schema of their own, and the stand-alone task list page. */
class RequestSchemasTest {

  /**
   * A Partner map with Id and Name fields. The two %s take the id and then the name, for example
   * "p1" and "Anna Ltd".
   */
  private static final String PARTNER = "<Property name=\"Partner\" type=\"Map\"><Property name=\"Fields\" type=\"Map\">"
      + "<Property name=\"Id\" type=\"String\">%s</Property><Property name=\"Name\" type=\"String\">%s</Property></Property></Property>";

  /** the workflow engine as IBISController.startScheduler registers it, and a system diagram with a communication cloud */
  @BeforeAll
  static void startBehindTheLicenceCheck() throws Exception {
    BehindLicenceCheck.start();
    ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
    // Registering only when no engine exists avoids replacing components set up earlier in the
    // same JVM.
    if (registry.getWorkflowEngine() == null) {
      registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
      registry.setModelChangeFacade(new ModelChangeFacade());
      registry.setCronJobEngine(new IBISCronJobEngine());
    }
    // The diagram RequestSchemasTest holds a single sdCommunicationCloud module, whose ModuleId 7
    // is the SdCommunicationCloudId that the partner requests send.
    String systemDiagram = "<IBISWorkflow version=\"5.3\"><Workflows><WorkflowGroup><WorkflowGroupName>Partners</WorkflowGroupName>"
        + "<Workflow workflowType=\"systemdiagram\"><WorkflowName>RequestSchemasTest</WorkflowName><UserOrUserGroupName>root</UserOrUserGroupName>"
        + "<WorkflowGroupName>Partners</WorkflowGroupName><WorkflowModule moduleType=\"sdCommunicationCloud\"><ModuleId>7</ModuleId>"
        + "<ModuleName>Cloud</ModuleName><Properties version=\"4.0\"><Property name=\"PartnerManagementSettings\" type=\"Map\">"
        + "<Property name=\"Partners\" type=\"List\"/></Property></Properties></WorkflowModule></Workflow></WorkflowGroup></Workflows></IBISWorkflow>";
    // as the client saves a diagram it edits ("Edit_Workflow": the diagram's listeners, jobs and keys are left alone)
    registry.getModelChangeFacade().updateWorkflows("root", "root", systemDiagram.getBytes(StandardCharsets.UTF_8), false, true, false,
        new ModelChangeContext("root"), false, "Edit_Workflow", false);
  }

  /**
   * Posts the body as XML with root's credentials.
   */
  private static Response post(String path, String body) {
    return BehindLicenceCheck.rest(Method.POST, path, "root", BehindLicenceCheck.ROOT_PASSWORD, new StringRepresentation(body, MediaType.APPLICATION_XML));
  }

  private static void assertRefused(Response response, String message) {
    // A refusal means status 400 and a reason that contains the expected text. The reason is shown
    // on failure.
    assertEquals(Status.CLIENT_ERROR_BAD_REQUEST.getCode(), response.getStatus().getCode());
    assertTrue(reason(response).contains(message), reason(response));
  }

  private static String reason(Response response) {
    // Takes the message of the status's throwable if there is one, otherwise the status
    // description, so the checks match either source.
    return response.getStatus().getThrowable() != null ? response.getStatus().getThrowable().getMessage() : response.getStatus().getDescription();
  }

  @Test
  void aLogRequestIsCheckedAgainstTheSchemaOfItsLog() {
    // SOUNDS_LIKE is expected to fail the audit log's request schema.
    assertRefused(post("/log/auditLog", "<logRequest><filtering><field>user</field><comparison>SOUNDS_LIKE</comparison></filtering></logRequest>"),
        "not valid with respect to the request schema");
    // An empty body is refused with a "must be set" message.
    assertRefused(post("/log/systemLog", ""), "must be set");
    // a valid request passes the schema and goes on to the logs database, whose DAO stops at the missing licence
    Response valid = post("/log/queueLog", "<logRequest><startIndex>0</startIndex><noOfItems>10</noOfItems><lang>en</lang>"
        + "<filtering><field>status</field><value>1</value><comparison>EQUAL</comparison></filtering><sorting><field>time</field><order>DESCENDING</order></sorting></logRequest>");
    // Status 500 with NoLicenseFile in the reason shows the request got past the schema check.
    assertEquals(Status.SERVER_ERROR_INTERNAL.getCode(), valid.getStatus().getCode(), valid.getStatus().toString());
    assertTrue(reason(valid).contains("NoLicenseFile"), reason(valid));
  }

  @Test
  void theTaskListFilterAnswersTheTasksItSelects() {
    // Two LIKE filters on the name, joined by OR and sorted by name ascending, asking for five
    // tasks from the start.
    Response tasks = post("/task/tasksfilter", "<TasklistRequest><Lang>en</Lang><Start>0</Start><Count>5</Count><Filtering><FilterGroup>"
        + "<FilterOperation>OR</FilterOperation><FilterField><Field>name</Field><Value>Order</Value><Comparison>LIKE</Comparison></FilterField>"
        + "<FilterField><Field>name</Field><Value>Invoice</Value><Comparison>LIKE</Comparison></FilterField></FilterGroup></Filtering>"
        + "<Sorting><SortField><Field>NAME</Field><Order>ASCENDING</Order></SortField></Sorting></TasklistRequest>");
    // An accepted filter answers 200 with a Tasklist element in the body.
    assertEquals(Status.SUCCESS_OK, tasks.getStatus());
    assertTrue(tasks.getEntityAsText().contains("<Tasklist"), tasks.getEntityAsText());
    // A non-numeric Start fails the schema.
    assertRefused(post("/task/tasksfilter", "<TasklistRequest><Start>first</Start></TasklistRequest>"), "not valid with respect to the request schema");
  }

  /** the portal's base filters, sent as the body of /task/baseFilterTasks, select the tasks of the list */
  @Test
  void theBaseFilterOfThePortalSelectsTheTasks() {
    // Stores two tasks whose English names differ, so the filter below can keep one and drop the
    // other.
    for (String name : new String[] {"Order 17", "Invoice 17"}) {
      Task task = new Task();
      task.setName(new Name("en", name));
      ServerComponentRegistry.getInstance().getDataFacade().getTaskAccess().setTask(task);
    }
    // The body names Order 17, and lang=en matches the language of the stored names, so only that
    // task should come back.
    Response tasks = post("/task/baseFilterTasks?lang=en", "[{Name=Order 17}]");
    assertEquals(Status.SUCCESS_OK, tasks.getStatus());
    String list = tasks.getEntityAsText();
    assertTrue(list.contains("Order 17") && !list.contains("Invoice 17"), list);
  }

  @Test
  void theStandAloneTaskListIsAPageThatLoadsTheTasks() {
    // includecss=false asks for the page without its style sheet.
    Response page = BehindLicenceCheck.rest(Method.GET, "/task/tasklist?includecss=false", "root", BehindLicenceCheck.ROOT_PASSWORD, null);
    assertEquals(Status.SUCCESS_OK, page.getStatus());
    String html = page.getEntityAsText();
    // The page must load its tasks from /rest/task/tasks with an empty actionUrl and contain no
    // style element.
    assertTrue(html.contains("\"/rest/task/tasks\"") && html.contains("actionUrl=\"\""), html);
    assertFalse(html.contains("<style"), html);
  }

  @Test
  void partnersOfACommunicationCloudAreSetAndDeleted() {
    // The operation names the diagram and cloud 7. %s takes the partner operation element.
    String operation = "<Operation><SystemDiagramName>RequestSchemasTest</SystemDiagramName><SdCommunicationCloudId>7</SdCommunicationCloudId>%s</Operation>";
    // First adds two partners, p1 and p2.
    assertEquals(Status.SUCCESS_OK.getCode(), post("/partnermanagement/data", String.format(operation, "<NewPartnerAndSettingsList>"
        + String.format(PARTNER, "p1", "Anna Ltd") + String.format(PARTNER, "p2", "Ben AG") + "</NewPartnerAndSettingsList>")).getStatus().getCode());
    // Then deletes p1, sent in the same partner form it was added in.
    assertEquals(Status.SUCCESS_OK.getCode(), post("/partnermanagement/data",
        String.format(operation, "<DeleteOnePartner>" + String.format(PARTNER, "p1", "Anna Ltd") + "</DeleteOnePartner>")).getStatus().getCode());
    // The cloud is the diagram's only module, so index 0 is its property document, which should
    // now hold only Ben AG.
    String partners = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData("RequestSchemasTest").getModuleList().get(0)
        .getWFModulePropertyHandler().getDocument().asXML();
    assertTrue(partners.contains("Ben AG") && !partners.contains("Anna Ltd"), partners);

    // DeleteAllPartners with the value "yes" fails the schema.
    assertRefused(post("/partnermanagement/data", String.format(operation, "<DeleteAllPartners>yes</DeleteAllPartners>")),
        "not valid with respect to the request schema");
    // Without a cloud id the request is answered 417, Expectation Failed, not 400.
    Response noCloud = post("/partnermanagement/data", "<Operation><SystemDiagramName>RequestSchemasTest</SystemDiagramName></Operation>");
    assertEquals(Status.CLIENT_ERROR_EXPECTATION_FAILED.getCode(), noCloud.getStatus().getCode());
  }
}
