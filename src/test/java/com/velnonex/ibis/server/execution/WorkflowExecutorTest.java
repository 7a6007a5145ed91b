/*
 * Deploys a set of global modules and workflows into the model data facade once, builds a workflow
 * engine from them and runs each workflow through IBISCore.executeWorkflow. Each test checks the
 * message a run returns or what its File Connector logs appended. deploy must run before any test,
 * because run looks workflows up in the engine deploy registers, and restore puts back the engine
 * that was there before. The tests share static state: run records the last result, output and
 * variable handler, and the synchronous flag decides how the next run starts. Runs that stop at a
 * wait or a multiplexer are resumed by calling processModuleTimeout directly with what they
 * stored.
 */
package com.velnonex.ibis.server.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISCronJobEngine;
import com.velnonex.ibis.server.IBISPluginExecutorManager;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.utils.WorkflowDataReader;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflows of each control run by the workflow executor as IBISCore.executeWorkflow starts it,
 * behind the licence check: the server parts come from BehindLicenceCheck, the modules and
 * workflows are deployed to the model data facade and the workflow engine is built from it.
 */
class WorkflowExecutorTest {

  /**
   * The server root. Module logs, the JSON schema and the workflows' user directory all lie under
   * it.
   */
  private static Path root;

  @BeforeAll
  static void deploy() throws Exception {
    // log and workflow resolve paths against root, so root is set before anything is deployed.
    root = BehindLicenceCheck.start();
    // the demultiplexer routes <o><t>A</t></o> to Mark A, <t>B</t> to Mark B, anything else to the default
    module("Demux", "Demultiplexer", "MarkA(2)@@@DeMuxInput", "/o/t@@@=@@@A", "MarkB(3)@@@DeMuxInput", "/o/t@@@=@@@B",
        "DefaultOutput", "MarkC(4)");
    // Each mark adds its own tag before </o>, so the tags in a result show which modules the
    // message passed and in what order.
    mark("MarkA", "a");
    mark("MarkB", "b");
    mark("MarkC", "c");
    // Module 1 connects to 2, 3 and 4, the ids that Demux's conditions name: MarkA(2), MarkB(3)
    // and the default MarkC(4).
    workflow("DemuxFlow", wfModule("Demultiplexer", "Demux", 1, "2", "3", "4") + wfModule("Data Stream Modifier", "MarkA", 2)
        + wfModule("Data Stream Modifier", "MarkB", 3) + wfModule("Data Stream Modifier", "MarkC", 4));
    // the same with a condition that names Mark A without its id
    module("DemuxNoId", "Demultiplexer", "MarkA()@@@DeMuxInput", "/o/t@@@=@@@A", "DefaultOutput", "MarkC(4)");
    // Only outputs 2 and 4 exist here, so the MarkA() condition has to be matched to module 2 by
    // name alone.
    workflow("DemuxNoIdFlow", wfModule("Demultiplexer", "DemuxNoId", 1, "2", "4") + wfModule("Data Stream Modifier", "MarkA", 2)
        + wfModule("Data Stream Modifier", "MarkC", 4));

    // the splitter gives each <item> of the list to Split Log on its own
    module("Splitter", "Splitter", "SplitLog(2)@@@XMLSplitting", "/list/item");
    // Appends to SplitLog.log, so both items of one message accumulate there.
    log("SplitLog");
    workflow("SplitFlow", wfModule("Splitter", "Splitter", 1, "2") + wfModule("File Connector", "SplitLog", 2));

    // Fork hands its message to two branches, the multiplexer joins them under <all>
    mark("Start", "s");
    // Start and Fork only add <s/> and <f/>, so each branch's copy shows that it passed both
    // before Mark A or Mark B.
    mark("Fork", "f");
    // RootXMLEnvelopeName gives the element that wraps the joined inputs, <all> in the expected
    // result.
    module("Mux", "Multiplexer", "RootXMLEnvelopeName", "all");
    // Fork (5) connects to both 2 and 3, which meet again at the multiplexer 4. The multiplexer
    // has no output, so what it joins is the run's result.
    workflow("MuxFlow", wfModule("Data Stream Modifier", "Start", 1, "5") + wfModule("Data Stream Modifier", "Fork", 5, "2", "3")
        + wfModule("Data Stream Modifier", "MarkA", 2, "4")
        + wfModule("Data Stream Modifier", "MarkB", 3, "4") + wfModule("Multiplexer", "Mux", 4));

    // the throw's error branch marks the message with <h/>
    module("Throw", "Throw", "FaultName", "Bad", "FaultText", "broken");
    mark("MarkH", "h");
    // ERROR_TO gives module 2 a technicalError connection to Mark H (3); the throw has no normal
    // successor.
    workflow("ThrowFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Throw", "Throw", 2, ERROR_TO + "3\"/>")
        + wfModule("Data Stream Modifier", "MarkH", 3));

    // scope 10 holds Mark A and ends in 11; the throw after it is caught by Compensate All, which runs the
    // scope's compensation branch (Mark C, logged) and then goes on to Mark H
    module("CompensateAll", "Compensate");
    mark("MarkC", "c");
    // CompLog receives the compensation branches' messages; the tests read and clear it after each
    // run.
    log("CompLog");
    // Scope 10 is named Scope10 by frame. Its plain connection enters Mark A, and its compensation
    // connection leads to Mark C (5) and on to CompLog (7), off the main path 1, 10, 11, 3, 4, 6.
    workflow("ScopeFlow", wfModule("Data Stream Modifier", "Start", 1, "10") + frame("Scope", 10, "11", null, "<Connection moduleOutId=\"2\"/>"
        + "<Connection moduleOutId=\"5\" type=\"compensation\" scopeChildId=\"12\"/>")
        + wfModule("Data Stream Modifier", "MarkA", 2, "11", "<ParentModule moduleId=\"10\"/>") + frame("endLoop", 11, null, null,
            "<Connection moduleOutId=\"3\"/>")
        + wfModule("Throw", "Throw", 3, ERROR_TO + "4\"/>") + wfModule("Compensate", "CompensateAll", 4, "6")
        + wfModule("Data Stream Modifier", "MarkC", 5, "7") + wfModule("Data Stream Modifier", "MarkH", 6)
        + wfModule("File Connector", "CompLog", 7));
    // a throw in scope 20 without an error branch of its own is caught by the scope's handler (Catch All)
    workflow("ScopeCatchFlow", wfModule("Data Stream Modifier", "Start", 1, "20") + frame("Scope", 20, "21",
        "<Properties><Property name=\"error@@@CatchAll\">MarkH(3)</Property></Properties>", "<Connection moduleOutId=\"2\"/>"
            + "<Connection moduleOutId=\"3\" type=\"fault\" scopeChildId=\"22\"/>")
        + wfModule("Throw", "Throw", 2, "21", "<ParentModule moduleId=\"20\"/>") + frame("endLoop", 21, null, null, "")
        + wfModule("Data Stream Modifier", "MarkH", 3));

    // Check validates the workflow variable count (xs:int)
    module("Check", "Validate");
    // Check's properties in the workflow list count under Variables, written by an
    // IBISPropertyHandler and embedded below.
    ListProperty checked = new ListProperty("Variables");
    checked.addProperty(new StringProperty("count", "count"));
    IBISPropertyHandler checkProperties = new IBISPropertyHandler();
    checkProperties.setProperty(checked);
    // The handler's XML declaration is cut so its properties can sit inside the WorkflowModule
    // element. The Variables element declares count as xs:int, which the test's third run breaks
    // with "seven".
    workflow("ValidateFlow", "<Variables xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><Variable name=\"count\" type=\"xs:int\"/></Variables>"
        + wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Validate", "Check", 2,
            new String(checkProperties.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("<\\?xml[^>]*\\?>", "").trim()));

    // Pause waits an hour, then Mark H and Wait Log get the message
    module("Pause", "Wait", "ForUnit", "HOUR", "ForInterval", "1");
    // An XPath wait whose expression '' selects nothing, so no time can be taken from it.
    module("BadPause", "Wait", "WaitMode", "XPath", "XPath", "''");
    // WaitLog gets a message only once the wait is resumed.
    log("WaitLog");
    // Pause is the second module of the list, the index the wait test uses to find it.
    workflow("WaitFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Wait", "Pause", 2, "3")
        + wfModule("Data Stream Modifier", "MarkH", 3, "4") + wfModule("File Connector", "WaitLog", 4));
    // The same chain as WaitFlow but through BadPause, with no log after it.
    workflow("BadWaitFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Wait", "BadPause", 2, "3")
        + wfModule("Data Stream Modifier", "MarkH", 3));

    // Call runs the workflow Callee (Mark C) from its module 1 and hands its answer to Mark H
    module("Call", "Workflow Connector", "WorkflowName", "Callee", "ModuleNameAndId", "MarkC(1)", "SynchronousMode", "true");
    // Names a workflow that is never deployed.
    module("BadCall", "Workflow Connector", "WorkflowName", "NoSuchFlow", "ModuleNameAndId", "MarkC(1)", "SynchronousMode", "true");
    // Callee's module 1 is the MarkC(1) that Call's ModuleNameAndId points at.
    workflow("Callee", wfModule("Data Stream Modifier", "MarkC", 1));
    workflow("CallerFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Workflow Connector", "Call", 2, "3")
        + wfModule("Data Stream Modifier", "MarkH", 3));
    workflow("BadCallerFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Workflow Connector", "BadCall", 2, "3")
        + wfModule("Data Stream Modifier", "MarkH", 3));

    // Task would make an information task for the role bpcadmin, and the workflow go on to Mark H
    module("Task", "Task Generator", "Action", "Task", "ProcessRole", "bpcadmin", "Timeout", "3600");
    // Mark H (3) after the task generator is reached only if the plugin runs.
    workflow("TaskFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Task Generator", "Task", 2, "3")
        + wfModule("Data Stream Modifier", "MarkH", 3));

    // Answer would reply to the caller, and Mark H and Reply Log run afterwards in a run of their own
    module("Answer", "Reply");
    log("ReplyLog");
    // Mark H and Reply Log follow the reply; an empty ReplyLog afterwards shows that the run never
    // got past module 2.
    workflow("ReplyFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("Reply", "Answer", 2, "3")
        + wfModule("Data Stream Modifier", "MarkH", 3, "4") + wfModule("File Connector", "ReplyLog", 4));

    // Json Check validates against {"n": integer}; what fails goes, as the validator's result, to Json Errors
    Path schema = root.resolve("n.schema.json");
    // The schema accepts any object whose n, if present, is an integer: {"n":1} passes and
    // {"n":"x"} fails.
    Files.writeString(schema, "{\"type\":\"object\",\"properties\":{\"n\":{\"type\":\"integer\"}}}");
    // The validator loads the schema from its file: URI. JSONError2ErrorBranch set to true sends
    // failures down the technicalError connection instead of ending the run with an error.
    module("JsonCheck", "JSON Validator", "JSONSchemaExternalLocationURI", schema.toUri().toString(), "JSONError2ErrorBranch", "true");
    log("JsonErrors");
    // On the normal path nothing follows module 2, so a valid message is the run's output
    // unchanged.
    workflow("JsonFlow", wfModule("Data Stream Modifier", "Start", 1, "2") + wfModule("JSON Validator", "JsonCheck", 2, ERROR_TO + "3\"/>")
        + wfModule("File Connector", "JsonErrors", 3));

    // Set Who assigns /order/customer to the variable who, which Hello prints
    module("SetWho", "Assign");
    // Only the parameter who matters to the stylesheet; with text output the run's result is a
    // plain string.
    module("Hello", "XSLT Converter", "xslt.stylesheet", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\"/><xsl:param name=\"who\"/><xsl:template match=\"/\">Hello <xsl:value-of select=\"$who\"/></xsl:template>"
        + "</xsl:stylesheet>");
    // Assign copies what /order/customer selects in the input message into who, the variable
    // declared just before the modules.
    workflow("AssignFlow", "<Variables xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><Variable name=\"who\" type=\"xs:string\"/></Variables>"
        + wfModule("Assign", "SetWho", 1, "2", "<Assignments><copy><from useInputDataStream=\"true\"><query>/order/customer</query></from>"
            + "<to variable=\"who\"/></copy></Assignments>")
        + wfModule("XSLT Converter", "Hello", 2));

    // scopes 10 (Mark A) and 20 (Mark B) end well; the throw after them is caught by a Compensate Scope naming
    // one of them, whose compensation branch (Mark C for 10, Mark D for 20) is logged, and then goes on to Mark H
    module("CompensateOne", "Compensate Scope");
    // Mark D is scope 20's compensation, so a <d/> in CompLog shows that this scope, and not scope
    // 10, was compensated.
    mark("MarkD", "d");
    // One workflow per scope name: Scope20 is the name frame gives scope 20, while NoSuchScope
    // matches no module.
    for (String scopeName : new String[] { "Scope20", "NoSuchScope" }) {
      // Scopes 10 and 20 run in turn and both end before the throw at 4. Their compensation
      // branches, Mark C (7) and Mark D (9), both end at CompLog (8).
      workflow("CompensateScopeFlow" + scopeName, wfModule("Data Stream Modifier", "Start", 1, "10")
          + frame("Scope", 10, "11", null, "<Connection moduleOutId=\"2\"/><Connection moduleOutId=\"7\" type=\"compensation\" scopeChildId=\"12\"/>")
          + wfModule("Data Stream Modifier", "MarkA", 2, "11", "<ParentModule moduleId=\"10\"/>")
          + frame("endLoop", 11, null, null, "<Connection moduleOutId=\"20\"/>")
          + frame("Scope", 20, "21", null, "<Connection moduleOutId=\"3\"/><Connection moduleOutId=\"9\" type=\"compensation\" scopeChildId=\"22\"/>")
          + wfModule("Data Stream Modifier", "MarkB", 3, "21", "<ParentModule moduleId=\"20\"/>")
          + frame("endLoop", 21, null, null, "<Connection moduleOutId=\"4\"/>")
          + wfModule("Throw", "Throw", 4, ERROR_TO + "5\"/>") + wfModule("Compensate Scope", "CompensateOne", 5, "6", wfProperties("ScopeName", scopeName))
          + wfModule("Data Stream Modifier", "MarkH", 6) + wfModule("Data Stream Modifier", "MarkC", 7, "8")
          + wfModule("File Connector", "CompLog", 8) + wfModule("Data Stream Modifier", "MarkD", 9, "8"));
    }

    // the demultiplexer sends each message one way only; the multiplexer waits a minute for the other input (neither is
    // mandatory) and correlates Mark B's messages by /o/id
    log("MuxLog");
    // Reuses Demux, so only one of Mark A and Mark B fires per message, and X goes to Mark C,
    // which leads nowhere. The wfProperties keys address the multiplexer's inputs by name and id.
    workflow("ExclusiveMuxFlow", wfModule("Demultiplexer", "Demux", 1, "2", "3", "4") + wfModule("Data Stream Modifier", "MarkA", 2, "5")
        + wfModule("Data Stream Modifier", "MarkB", 3, "5") + wfModule("Data Stream Modifier", "MarkC", 4)
        + wfModule("Multiplexer", "Mux", 5, "6", wfProperties("MarkA(2)_Mandatory", "false", "MarkA(2)_Timeout", "60", "MarkB(3)_Mandatory",
            "false", "MarkB(3)_Timeout", "60", "MarkB(3)_InputXMLTreeNodeName", "/o/id"))
        + wfModule("File Connector", "MuxLog", 6));

    // The engine is built only after every workflow above is stored, so it holds all of them.
    ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
    // Kept so that restore can put back the engine that was registered before.
    formerWorkflowEngine = registry.getWorkflowEngine();
    // the timeouts' engine, as IBISController.startScheduler registers it
    if (registry.getCronJobEngine() == null) {
      // Wait and Multiplexer register their timeouts in this engine, and the tests ask it for due
      // times and stop them.
      registry.setCronJobEngine(new IBISCronJobEngine());
    }
    registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
    // the scheduler's thread table, as IBISMultiScheduler sets it (the runs here are in the test's own thread)
    IBISSchedulerThread.setThreads(new ConcurrentHashMap<>());
    // Created only when absent, so a manager that is already registered is reused.
    if (registry.getPluginExecutorManager() == null) {
      registry.setPluginExecutorManager(new IBISPluginExecutorManager());
    }
  }

  /**
   * Stays null if no engine was registered before deploy, and restore then sets null back.
   */
  private static IBISWorkflowEngine formerWorkflowEngine;

  /** the parts as the other tests of this JVM had them */
  @AfterAll
  static void restore() {
    ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
    // Workflows deployed here are looked up no further once the former engine is back.
    registry.setWorkflowEngine(formerWorkflowEngine);
    registry.destroyCronJobEngine();
  }

  @Test
  void demultiplexerRoutesByCondition() throws Exception {
    assertEquals("<o><t>A</t><a/></o>", run("DemuxFlow", "<o><t>A</t></o>"));
    assertEquals("<o><t>B</t><b/></o>", run("DemuxFlow", "<o><t>B</t></o>"));
    // <t>X</t> matches neither condition, so the default output Mark C adds <c/>.
    assertEquals("<o><t>X</t><c/></o>", run("DemuxFlow", "<o><t>X</t></o>"));
  }

  @Test
  void demultiplexerConditionWithoutModuleIdRoutesByCondition() throws Exception {
    assertEquals("<o><t>A</t><a/></o>", run("DemuxNoIdFlow", "<o><t>A</t></o>"));
    // With no id in the condition, A still reaches module 2 and X the default.
    assertEquals("<o><t>X</t><c/></o>", run("DemuxNoIdFlow", "<o><t>X</t></o>"));
  }

  @Test
  void errorOutputGoesToTheErrorBranch() throws Exception {
    assertEquals("{\"n\":1}", run("JsonFlow", "{\"n\":1}"));
    // Nothing went down the error branch, so the log file does not exist and reads as "".
    assertEquals("", readLog("JsonErrors"));
    // An invalid message ends the normal path, so the output is empty and JsonErrors receives the
    // validator's result instead.
    assertEquals("", run("JsonFlow", "{\"n\":\"x\"}"));
    // the validator's result document (its error output), not the message
    String errors = readLog("JsonErrors");
    assertTrue(errors.startsWith("<") && errors.contains("{\"n\":\"x\"}"), errors);
  }

  @Test
  void splitterGivesEachItemOnItsOwn() throws Exception {
    // Each item reaches Split Log separately and is appended, so the log reads the items back to
    // back, without the list element.
    run("SplitFlow", "<list><item>1</item><item>2</item></list>");
    assertEquals("<item>1</item><item>2</item>", readLog("SplitLog"));
    // Input that is not XML makes the run an error result, whose message run prefixes with ERROR.
    assertTrue(run("SplitFlow", "no xml").matches("ERROR .*Splitter\\(1\\).*The input message is not XML.*"));
  }

  @Test
  void multiplexerJoinsTheBranches() throws Exception {
    // Each branch's copy keeps its own tag, <a/> only under marka and <b/> only under markb,
    // inside the <all> envelope.
    assertEquals("<all><marka><o>1<s/><f/><a/></o></marka><markb><o>1<s/><f/><b/></o></markb></all>", xml(run("MuxFlow", "<o>1</o>")));
    // the timeout the first branch's message registered is gone with the second's
    long due = IBISController.getInstance().getCronJobInstance().getNextStart("Mux", lastResult.getProcessID(), "4", "");
    // The due time must be under a minute ahead, so no hour-scale timeout of Mux (4) for this
    // process is left.
    assertTrue(due < System.currentTimeMillis() + 60_000L, "due " + due);
  }

  @Test
  void throwIsCaughtByItsErrorBranch() throws Exception {
    // The error branch gets the message as Start left it, with Mark H's tag added.
    assertEquals("<o>1<s/><h/></o>", run("ThrowFlow", "<o>1</o>"));
    // lastVariables is the handler this run used; the throw left its fault name there under
    // ISErrorKey.
    assertEquals("Bad", lastVariables().getProperty("ISErrorKey"));
    // A second message ends the same way, so the first run left nothing behind that changes the
    // next.
    assertEquals("<o>2<s/><h/></o>", run("ThrowFlow", "<o>2</o>"));
  }

  @Test
  void scopeIsCompensatedAndCatchesItsErrors() throws Exception {
    assertEquals("<o>1<s/><a/><h/></o>", run("ScopeFlow", "<o>1</o>"));
    // The compensation branch saw the message with Mark A's tag but without Mark H's, and added
    // <c/>.
    assertEquals("<o>1<s/><a/><c/></o>", readLog("CompLog"));
    // The second run compensates again; readLog emptied CompLog, so this check sees only this
    // run's entry.
    assertEquals("<o>2<s/><a/><h/></o>", run("ScopeFlow", "<o>2</o>"));
    assertEquals("<o>2<s/><a/><c/></o>", readLog("CompLog"));
    // The throw at module 2 never reaches endLoop 21; the scope's fault connection takes the
    // message to Mark H.
    assertEquals("<o>3<s/><h/></o>", run("ScopeCatchFlow", "<o>3</o>"));
  }

  @Test
  void validateChecksTheVariables() throws Exception {
    // variables is the handler the previous run used; setting count on it and passing it makes
    // count this run's variable.
    variables.setProperty("count", "5");
    assertEquals("<o>1<s/></o>", run("ValidateFlow", "<o>1</o>", variables));
    variables.setProperty("count", "7");
    assertEquals("<o>2<s/></o>", run("ValidateFlow", "<o>2</o>", variables));
    variables.setProperty("count", "seven");
    // "seven" is not an xs:int, so Check fails, and the error message starts with the modules
    // passed up to Check(2).
    assertTrue(run("ValidateFlow", "<o>3</o>", variables).startsWith("ERROR @Start@Check(2)"), lastOutput);
  }

  @Test
  void waitStopsTheRunUntilItsTimeout() throws Exception {
    WorkflowData workflow = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData("WaitFlow");
    // get(1) is Pause, the second module of WaitFlow.
    WorkflowModuleData pause = workflow.getModuleList().get(1);
    for (String message : new String[] { "<o>1</o>", "<o>2</o>" }) {
      // started as the scheduler starts a run (not synchronously), as a workflow that waits is
      synchronous = false;
      // The run stops at the wait, so it returns nothing; synchronous is set back at once so that
      // later runs are synchronous.
      assertEquals("", run("WaitFlow", message));
      synchronous = true;
      // The process id keys the wait's stored files and its timeout.
      String pid = lastResult.getProcessID();
      // the message waits in the work directory under its timeout key, and the timeout for that key is due in an hour
      String timeoutKey = null;
      for (String path : IBISCore.getAACExecutionDataFacade().getWaitStreamKeysNonPersistedByKeyMatch("*")) {
        // Stored paths carry the module in lower case with its id, then the process id. The .wfsp
        // file beside each holds the variables, so it is skipped; the last matching path wins.
        if (path.contains("/pause(2)@" + pid + "@") && !path.endsWith(".wfsp")) {
          timeoutKey = new File(path).getName();
        }
      }
      // The stored message's full key is the workflow's work directory plus the timeout key; key +
      // ".wfsp" names its variables.
      String key = workflow.getWorkDirectory() + File.separator + timeoutKey;
      long due = IBISController.getInstance().getCronJobInstance().getNextStart("Pause", pid, "2", timeoutKey);
      // One hour is 3 600 000 ms; a minute's leeway absorbs the time the run itself took.
      assertTrue(Math.abs(due - System.currentTimeMillis() - 3600_000L) < 60_000L, "due " + due);
      // the timeout resumes the run at the wait, with the message and variables kept there (TimeoutTask.run)
      IBISController.getInstance().getCronJobInstance().stopTimeOut(pid);
      IBISController.getInstance().processModuleTimeout(workflow, pause, pid, pid,
          new InputStream[] { IBISCore.getAACExecutionDataFacade().getWaitInputStream(key) },
          IBISCore.getAACExecutionDataFacade().getWaitVariables(key + ".wfsp"), timeoutKey, new ProcessingData());
      // Resumed after the wait, the message passes Mark H and is logged with Start's <s/> and then
      // Mark H's <h/>.
      assertEquals(message.replace("</o>", "<s/><h/></o>"), readLog("WaitLog"));
    }
    // a wait whose XPath gives no time ends the run
    assertTrue(run("BadWaitFlow", "<o>3</o>").contains("BadPause(2): {http://docs.oasis-open.org/wsbpel/2.0/process/executable}invalidExpressionValue : The XPath expression '' returned an empty result."), lastOutput);
  }

  /** A wait's timeout is stopped by its module, module id, process id and timeout key, as a callback's is. */
  @Test
  void timeoutIsStoppedByItsKey() throws Exception {
    // Run asynchronously, so the message stops at the wait and registers its hour-long timeout.
    synchronous = false;
    assertEquals("", run("WaitFlow", "<o>4</o>"));
    synchronous = true;
    String pid = lastResult.getProcessID();
    String timeoutKey = null;
    // The same lookup as in the wait test: the path of pause(2) for this process that is not a
    // .wfsp file.
    for (String path : IBISCore.getAACExecutionDataFacade().getWaitStreamKeysNonPersistedByKeyMatch("*")) {
      if (path.contains("/pause(2)@" + pid + "@") && !path.endsWith(".wfsp")) {
        timeoutKey = new File(path).getName();
      }
    }
    IBISCronJobEngine cron = IBISController.getInstance().getCronJobInstance();
    // Before the stop, the timeout is more than a minute away.
    assertTrue(cron.getNextStart("Pause", pid, "2", timeoutKey) > System.currentTimeMillis() + 60_000L);
    // The argument order here is module, module id, process id, timeout key, unlike getNextStart's
    // module, process id, module id, timeout key.
    cron.stopTimeOut("Pause", "2", pid, timeoutKey);
    long due = cron.getNextStart("Pause", pid, "2", timeoutKey);
    // After the stop, getNextStart no longer reports a time an hour ahead.
    assertTrue(due < System.currentTimeMillis() + 60_000L, "due " + due);
  }

  /**
   * The connector finds the called workflow's module and asks the controller to run it there
   * (IBISController.convertMessage); that run starts the scheduler, whose logs DAO reads the licence
   * (IBISGenericLogsDAO.init), and IBISCore.processWorkflow checks the licence before it runs a workflow:
   * with no licence the call ends at the check. A workflow that does not exist ends before it.
   */
  @Test
  void workflowConnectorCallsAnotherWorkflow() throws Exception {
    for (String message : new String[] { "<o>1</o>", "<o>2</o>" }) {
      // The error text lists the modules passed, Start then Call(2), followed by the message from
      // Call; both messages end identically.
      assertEquals("ERROR @Start@Call(2): Logs DB access failed@@@Call(2): Logs DB access failed@End@", run("CallerFlow", message));
    }
    // NoSuchFlow is never deployed, so Call finds no module to start the called workflow at.
    assertTrue(run("BadCallerFlow", "<o>3</o>").contains("BadCall(2): The input connector is missing."), lastOutput);
  }

  /** Without a licence the plugin engine hides Task Generator and Reply: the run stops at them. */
  @Test
  void licensedPluginsStopWithoutLicence() throws Exception {
    TaskAccess tasks = ServerComponentRegistry.getInstance().getDataFacade().getTaskAccess();
    // The count with an empty filter list covers every task; it must not change, as the refused
    // generator creates nothing.
    long before = tasks.getTaskCount(new ArrayList<Filter>());
    assertTrue(run("TaskFlow", "<o>1</o>").matches("ERROR .*Task\\(2\\).*The licence does not cover plugin Task Generator.*"), lastOutput);
    assertEquals(before, tasks.getTaskCount(new ArrayList<Filter>()));
    assertTrue(run("ReplyFlow", "<o>2</o>").matches("ERROR .*Answer\\(2\\).*The licence does not cover plugin .*"), lastOutput);
    // Nothing after the refused Reply runs, so ReplyLog.log is never written and readLog gives "".
    assertEquals("", readLog("ReplyLog"));
  }

  @Test
  void assignMapsVariables() throws Exception {
    // who receives ACME, and the stylesheet's text output is the whole result of the run.
    assertEquals("Hello ACME", run("AssignFlow", "<order><customer>ACME</customer></order>"));
    // <order/> has no customer, so the copy fails with WS-BPEL's selectionFailure.
    assertTrue(run("AssignFlow", "<order/>").matches("ERROR .*SetWho\\(1\\).*selectionFailure.*"), lastOutput);
  }

  @Test
  void compensateScopeCompensatesTheNamedScope() throws Exception {
    // Only scope 20 is compensated, so Mark D runs and Mark C does not, and the main path goes on
    // to Mark H.
    assertEquals("<o>1<s/><a/><b/><h/></o>", run("CompensateScopeFlowScope20", "<o>1</o>"));
    assertEquals("<o>1<s/><a/><b/><d/></o>", readLog("CompLog"));
    // a scope name the workflow does not have: nothing is compensated
    assertEquals("<o>2<s/><a/><b/><h/></o>", run("CompensateScopeFlowNoSuchScope", "<o>2</o>"));
    assertEquals("", readLog("CompLog"));
  }

  @Test
  void multiplexerTimeoutMergesWhatCame() throws Exception {
    WorkflowData workflow = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData("ExclusiveMuxFlow");
    // get(4) is the multiplexer, the fifth module after Demux, Mark A, Mark B and Mark C.
    WorkflowModuleData mux = workflow.getModuleList().get(4);
    // Mark A's message waits for Mark B's, at most a minute
    assertEquals("", run("ExclusiveMuxFlow", "<o><t>A</t></o>"));
    String pid = lastResult.getProcessID();
    long due = IBISController.getInstance().getCronJobInstance().getNextStart("Mux", pid, "5", "");
    // Registered with a 60-second timeout, the due time must lie within 30 seconds of a minute
    // from now.
    assertTrue(Math.abs(due - System.currentTimeMillis() - 60_000L) < 30_000L, "due " + due);
    // the timeout runs the multiplexer on what came (TimeoutTask.run with an empty timeout key)
    IBISController.getInstance().getCronJobInstance().stopTimeOut(pid);
    // The timeout brings no message of its own, so the stream is empty and the multiplexer merges
    // only what was stored from Mark A.
    IBISController.getInstance().processModuleTimeout(workflow, mux, pid, pid, new InputStream[] { new ByteArrayInputStream(new byte[0]) },
        new IBISPropertyHandler(), "", new ProcessingData());
    // Only Mark A's message is wrapped, under marka, inside the <all> envelope.
    assertEquals("<all><marka><o><t>A</t><a/></o></marka></all>", readLog("MuxLog"));
    // Mark B's message lacks the node it is correlated by
    assertTrue(run("ExclusiveMuxFlow", "<o><t>B</t></o>").contains("The node /o/id was not found in the XML input."), lastOutput);
  }

  // ---- deployment and run, as the server does them

  /** a frame (scope, loop end) of a workflow */
  private static String frame(String type, int id, String endLoopId, String properties, String connections) {
    // ModuleName is the type followed by the id, so "Scope" and 20 give Scope20, the name
    // Compensate Scope looks for. EndLoopId ties a scope to the endLoop that closes it.
    return "<WorkflowModule moduleType=\"" + type + "\"><ModuleName>" + type + id + "</ModuleName><ModuleId>" + id + "</ModuleId>"
        + (endLoopId != null ? "<EndLoopId>" + endLoopId + "</EndLoopId>" : "") + (properties != null ? properties : "") + connections
        + "</WorkflowModule>";
  }

  /**
   * Completed with the target id and a closing quote and slash. The result starts with <, so
   * wfModule inserts it verbatim.
   */
  private static final String ERROR_TO = "<Connection type=\"technicalError\" moduleOutId=\"";

  /** a module's properties in its workflow, as the workbench saves them */
  private static String wfProperties(String... properties) throws Exception {
    IBISPropertyHandler handler = new IBISPropertyHandler();
    for (int i = 0; i < properties.length; i += 2) {
      handler.setProperty(properties[i], properties[i + 1]);
    }
    // The handler's XML declaration is cut so that its Properties element can be nested in a
    // WorkflowModule.
    return new String(handler.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("<\\?xml[^>]*\\?>", "").trim();
  }

  /** a File Connector that appends each message it gets to the file named after it */
  private static void log(String name) {
    // AppendData keeps every message the connector gets, which the splitter and compensation tests
    // rely on.
    module(name, "File Connector", "OutputConnector", "true", "AppendData", "true", "FileName",
        root.resolve(name + ".log").toString());
  }

  private static String readLog(String name) throws Exception {
    // Deleting after reading means each check sees only what arrived since the last readLog of
    // that name; a missing file, as when nothing was logged, reads as "".
    Path file = root.resolve(name + ".log");
    String text = Files.exists(file) ? Files.readString(file) : "";
    Files.deleteIfExists(file);
    return xml(text);
  }

  /** the XML without its declarations and line breaks */
  private static String xml(String text) {
    // For example, a declaration, a line break and <o/> become just <o/>, so several appended
    // documents compare as one string.
    return text.replaceAll("<\\?xml[^>]*\\?>", "").replaceAll("\\r?\\n", "");
  }

  /**
   * Replaced at every run by the handler that run used, so lastVariables and the validate test see
   * the last run's variables.
   */
  private static IBISPropertyHandler variables = new IBISPropertyHandler();

  private static IBISPropertyHandler lastVariables() {
    return variables;
  }

  private static ModelDataFacade model() {
    return IBISCore.getAACModelDataFacade();
  }

  /** writes to the model data facade, again after a while when H2 times out on a lock the facade's last write still holds */
  private static void store(Runnable write) {
    // Up to 20 attempts, with 19 pauses of 250 ms, 4.75 s in all. The 20th failure, or an
    // interrupted pause, rethrows the write's own exception.
    for (int attempt = 1;; attempt++) {
      try {
        write.run();
        return;
      } catch (RuntimeException e) {
        if (attempt == 20) {
          throw e;
        }
        try {
          Thread.sleep(250);
        } catch (InterruptedException interrupted) {
          throw e;
        }
      }
    }
  }

  private static void module(String name, String plugin, String... properties) {
    // The module is stored before its properties, which are then saved under its name object.
    GlobalModuleData module = new GlobalModuleData(name, plugin);
    module.setUser("root");
    store(() -> model().setModuleData(module));
    // properties alternate name and value: element 0 is a name, element 1 its value, and so on.
    IBISPropertyHandler handler = new IBISPropertyHandler();
    for (int i = 0; i < properties.length; i += 2) {
      handler.setProperty(properties[i], properties[i + 1]);
    }
    store(() -> model().setModuleProperties(module.getModuleNameObject(), handler));
  }

  /** a Data Stream Modifier that puts <tag/> before the closing </o> */
  private static void mark(String name, String tag) {
    // For example, mark("MarkA", "a") replaces the bytes of </o> with those of <a/></o>, turning
    // <o>1</o> into <o>1<a/></o>.
    module(name, "Data Stream Modifier", "ByteHexCleaner", hex("</o>"), "ReplaceByteHex", hex("<" + tag + "/></o>"));
  }

  private static String hex(String text) {
    StringBuilder hex = new StringBuilder();
    // For example, "</o>" gives "0x3C 0x2F 0x6F 0x3E": one upper-case hex pair per UTF-8 byte,
    // with spaces between.
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      hex.append(hex.length() == 0 ? "" : " ").append(String.format("0x%02X", b));
    }
    return hex.toString();
  }

  private static String wfModule(String type, String name, int id, String... outIds) {
    // run starts at getModuleList().get(0), so the first wfModule of each workflow is its start
    // module.
    StringBuilder xml = new StringBuilder("<WorkflowModule moduleType=\"" + type + "\"><ModuleName>" + name + "</ModuleName><ModuleId>" + id
        + "</ModuleId>");
    for (String outId : outIds) {
      // A plain id becomes a connection. Anything starting with < (an error connection,
      // ParentModule, Properties, Assignments) is inserted as it is.
      xml.append(outId.startsWith("<") ? outId : "<Connection moduleOutId=\"" + outId + "\"/>");
    }
    return xml.append("</WorkflowModule>").toString();
  }

  private static void workflow(String name, String modules) throws Exception {
    // Every workflow belongs to root, the user that run executes as.
    String xml = "<Workflow><WorkflowName>" + name + "</WorkflowName><UserOrUserGroupName>root</UserOrUserGroupName>" + modules
        + "</Workflow>";
    org.w3c.dom.Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    // Reads the element as a workflow of root, with root's user directory under the server root,
    // into the group Tests.
    WorkflowData workflow = new WorkflowDataReader("root", root.resolve("users").resolve("root").toString(), null)
        .parseWorkflowElement(element, "Tests");
    store(() -> model().setWorkflowData(workflow));
  }

  /**
   * Set by every run; tests take the process id from it to find timeouts and stored waits.
   */
  private static WorkflowExecutionResult lastResult;

  /**
   * Either the run's output or, for an error result, ERROR and the exception's message; tests also
   * use it as the assertion message.
   */
  private static String lastOutput;

  /**
   * Read by run at every call; false makes the next run asynchronous.
   */
  private static boolean synchronous = true;

  private static String run(String workflowName, String message) throws Exception {
    // Each plain run gets fresh, empty variables.
    return run(workflowName, message, new IBISPropertyHandler());
  }

  /** runs the workflow from its module 1 on the message and returns what it gives */
  private static String run(String workflowName, String message, IBISPropertyHandler runVariables) throws Exception {
    // Looked up in the engine that deploy registered, not in the model facade.
    WorkflowData workflow = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    variables = runVariables;
    // The first module of the list is the start module. The run executes as root with the
    // synchronous flag and the given variables, and its output goes into out.
    lastResult = ServerComponentRegistry.getInstance().getIBISCore().executeWorkflow(false,
        new InputStream[] { new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)) }, out, null, "", "root", workflowName,
        workflow.getModuleList().get(0), null, false, synchronous, variables, false, "", null);
    // An error result carries the exception instead of output; its message is prefixed with ERROR
    // so that tests can match it.
    if (lastResult instanceof WorkflowExecutionErrorResult) {
      lastOutput = "ERROR " + ((WorkflowExecutionErrorResult) lastResult).getException().getMessage();
    } else {
      lastOutput = out.toString(StandardCharsets.UTF_8);
    }
    return lastOutput;
  }
}
