/*
 * Shows a business process diagram (BPD) read-only and, in watch mode, colours its modules from
 * live test events of the technical workflows it links to. When a workflow is shown, its BPD is
 * converted into the draw model. The BPD's workflow links are then walked, recursing into nested
 * BPDs, to collect every watched technical workflow and a map from technical watch-point
 * transitions to draw element ids. Activating watch mode subscribes to test events and tells the
 * server about each collected workflow. Incoming events are matched against the map, and the found
 * elements get a process status and are scrolled into view.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDContextMenuViewTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDTooltipTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.TestEventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BPDView extends BPDBaseDrawSurface implements I_EventBasePanel, I_SupportsHelp {

  private static final IBISTracer TRACER = IBISTracer.getTracer(BPDView.class);

  /**
   * The five tools are installed on this surface in installTools, uninstalled in uninstallTools
   * and nulled only after that, so they must stay non-null until the destructor.
   */
  private Tool tooltipTool = new BPDTooltipTool();
  private Tool selectionTool = new SelectionTool();
  private Tool contextMenuTool = new BPDContextMenuViewTool();
  private Tool zoomTool = new ZoomTool();
  private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();

  /**
   * Distinct identifiers of the technical workflows with watch points that this diagram reaches,
   * directly or through nested BPDs. An empty list makes setWatchMode skip the server calls.
   */
  private final ArrayList<WorkflowIdentifier> myLinkedTechnicalWorkflows = new ArrayList<WorkflowIdentifier>();
  /**
   * Maps a key built by createTwfLinksToBPDKey to the draw element ids of this diagram that stand
   * for that technical transition. Each list holds no duplicates. It is rebuilt whenever linked
   * workflows are explored.
   */
  private final Hashtable<String, ArrayList<String>> twfLinksToBPDModules = new Hashtable<String, ArrayList<String>>();
  /**
   * Non-null exactly while watch mode is on; isWatchModeActive reads only this field.
   */
  private WorkflowIdentifier myWatchTestWorkflowIdentifier = null;
  private final CurrentTestRunningPoints myCurrentTestRunningPoints = new CurrentTestRunningPoints();
  /**
   * Process id whose events are currently shown. It is null between runs, so the next matching
   * event starts a new run and adopts its id.
   */
  private String myCurrentProcessId = null;
  /**
   * Module that was running at the previous event. It is removed from the running points once
   * another module reports.
   */
  private String myLastRunningModuleId = null;
  /**
   * Holds the time returned by the paint throttle and is passed back to it on the next event.
   */
  private long myLastRunningTime = 0;
  /**
   * One-shot flag. showWorkflow reads it to keep watch mode across a diagram change and then
   * always resets it to false.
   */
  protected boolean keepWatchModeActive = false;
  /**
   * Names of nested BPDs already walked for the current draw element. It stops handleBPD from
   * recursing into the same BPD twice.
   */
  ArrayList<String> myTmpProcessedWFLinks = new ArrayList<String>();

  /**
   * The draw model and selection model are set before the tools are installed. The two observer
   * subjects registered here are unregistered again in destructor.
   */
  public BPDView() {
    super();
    this.setModel(new DefaultDrawModel());
    this.setSelectionModel(new DefaultSelectionModel());
    installTools();
    ObservationManager.register("DEACTIVATE_WATCHMODE", this);
    ObservationManager.register("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
  }

  @Override
  public void destructor() {
    if (TRACER.isDebugEnabled())
      TRACER.debug("destructor()");
    // Tools are uninstalled before their fields are nulled in cleanToolsReferences. Nulling first
    // would make uninstallTools fail with a NullPointerException.
    super.destructor();
    uninstallTools();
    ObservationManager.unregister("DEACTIVATE_WATCHMODE", this);
    ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
    cleanToolsReferences();
  }

  @Override
  public String getHelpIdentifier() {
    return "Designer.BPD.View";
  }

  protected void installTools() {
    tooltipTool.install(this);
    selectionTool.install(this);
    contextMenuTool.install(this);
    zoomTool.install(this);
    mouseWheelScrollerTool.install(this);
  }

  protected void uninstallTools() {
    tooltipTool.uninstall(this);
    selectionTool.uninstall(this);
    contextMenuTool.uninstall(this);
    zoomTool.uninstall(this);
    mouseWheelScrollerTool.uninstall(this);
  }

  private void cleanToolsReferences() {
    tooltipTool = null;
    selectionTool = null;
    contextMenuTool = null;
    zoomTool = null;
    mouseWheelScrollerTool = null;
  }

  @Override
  public void showWorkflow(WorkflowTreeNode workflowTreeNode, Rectangle scrollTo) {
    super.showWorkflow(workflowTreeNode, scrollTo);
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_CLEAR");
    WorkflowIdentifier currentWorkflowIdentifier = getCurrentWorkflowIdentifier();
    if (getCurrentWorkflowTreeNode() == null) {
      setModel(new DefaultDrawModel());
    } else {
      I_Workflow newWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
      // Converts the selected BPD into draw elements; the meaning of the two boolean flags is
      // defined by the converter.
      DrawModel newDrawModel = BPDToDrawModelConverter.convert(newWorkflow, true, true);
      setModel(newDrawModel);
    }

    QueueManagerProcessInformations.getInstance().updateProcessInformationsForDiagram(currentWorkflowIdentifier);
    // Watch mode ends on any diagram change unless keepWatchModeActive(true) was called
    // beforehand. The flag is cleared right after, so it covers a single call.
    if (isWatchModeActive() && !keepWatchModeActive) {
      deactivateWatchMode();
    }
    keepWatchModeActive = false;
    exploreLinkedTechnicalWorkflows(currentWorkflowIdentifier);
    ObservationManager.notifySync("DrawSurfaceHasNewWorkflow", this);
    repaintDrawSurface();
    resetScrollPane(scrollTo);
    updateStatusPanel();
    refreshBirdView();
    updateCommentView();
  }

  @Override
  public void updateStatusPanel() {
    if (TRACER.isDebugEnabled())
      TRACER.debug("updateStatusPanel()");
    WorkflowStatus status = new WorkflowStatus();

    if (isWorkflowInDisplay()) {
      I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
      status.setWorkflowName(currentWorkflow.getType());
      status.setWorkflowVersion(currentWorkflow.getVersion());
      status.setWorkflowTagname(currentWorkflow.getTag());
      status.setWorkflowMode(isWatchModeActive() ? WorkflowMode.WATCH_TEST : WorkflowMode.VIEW);
    }
    ObservationManager.notifySync("workflow_status_panel_update_property", status);
  }

  public boolean existLinkedTechnicalWorkflows() {
    return !myLinkedTechnicalWorkflows.isEmpty();
  }

  /**
   * Checks all BPD links.
   * <p>
   * The links to BPD workflow will be checked recursively to get all technical workflow links.
   * </p>
   * <p>
   * A technical workflow without any WatchPoints will be ignored.
   * </p>
   */
  public void exploreLinkedTechnicalWorkflows(WorkflowIdentifier currentWorkflowIdentifier) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("exploreLinkedTechnicalWorkflows(currentWorkflowIdentifier=" + currentWorkflowIdentifier + ")");
    // Both results are rebuilt from scratch, so links from a previously shown diagram do not
    // survive.
    twfLinksToBPDModules.clear();
    myLinkedTechnicalWorkflows.clear();
    // All BPDs with the current tag are fetched once. handleBPD then looks nested BPDs up in this
    // collection by name instead of querying the tree per link.
    Collection<I_Workflow> allServerBPDs =
                    getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[] {"bpd"},
                                    currentWorkflowIdentifier.getWorkflowTag());
    for (DrawElement drawElement : drawModel.getDrawElements()) {
      if (!(drawElement.getDrawElementValue() instanceof BPDDrawElementValue)) {
        continue;
      }
      BPDDrawElementValue drawElementValue = ((BPDDrawElementValue) drawElement.getDrawElementValue());
      if (drawElementValue == null) {
        continue;
      }
      WorkflowLinkDataContainer workflowLinkDataContainer = drawElementValue.getWorkflowLinkDataContainer();
      if (workflowLinkDataContainer.hasWorkflowLinks()) {
        String drawElementId = drawElementValue.getId();
        // The visited set restarts for each draw element. A nested BPD reached from two elements
        // is therefore walked twice, once mapping its watch points to each element id.
        myTmpProcessedWFLinks = new ArrayList<String>();
        for (WorkflowLinkData workflowLinkData : workflowLinkDataContainer.getWorkflowLinkDataIterator()) {
          String linkedWorkflowName = workflowLinkData.getWorkflowName();
          // At this level only links typed technical are taken as technical, and technical links
          // without watch points are dropped. Every other link is followed as a BPD.
          if (workflowLinkData.isWorkflowType("technical")) {
            if (workflowLinkData.containsWatchPoints()) {
              WorkflowIdentifier linkedTechnicalWorkflowIdentifier = createLinkedWorkflowIdentifier(linkedWorkflowName,
                              currentWorkflowIdentifier);
              if (!myLinkedTechnicalWorkflows.contains(linkedTechnicalWorkflowIdentifier)) {
                myLinkedTechnicalWorkflows.add(linkedTechnicalWorkflowIdentifier);
              }
              // Each watch point's module pair becomes a key that points back to this top-level
              // draw element. Events from the technical workflow then light up the element in this
              // diagram.
              for (WorkflowLinkDataWatchPoint watchPoint : workflowLinkData.getWatchPoints()) {
                addTwfLinksToBPD(linkedTechnicalWorkflowIdentifier, watchPoint.getModuleIdFrom(),
                                watchPoint.getModuleIdTo(), drawElementId);
              }
            }
          } else {
            handleBPD(allServerBPDs, linkedWorkflowName, drawElementId, currentWorkflowIdentifier);
          }
        }
      }
    }

    if (TRACER.isDebugEnabled()) {
      TRACER.debug("+++++ Watchable technical workflows:");
      for (WorkflowIdentifier linkedTechnicalWorkflowIdentifier : myLinkedTechnicalWorkflows) {
        TRACER.debug("-------:" + linkedTechnicalWorkflowIdentifier);
      }
      TRACER.debug("+++++ technical workflow links to bpd modules:");
      Enumeration<String> keys = twfLinksToBPDModules.keys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        TRACER.debug("-------: [key=" + key + ", value=" + twfLinksToBPDModules.get(key) + "]");
      }
    }
  }

  /**
   * Searches allServerBPDs for the first workflow whose name matches bpdName ignoring case; the
   * break stops after that one. An unknown name adds nothing. Every technical watch point found
   * below it, however deep, is mapped to the drawElementId of the top-level element.
   */
  private void handleBPD(Collection<I_Workflow> allServerBPDs, String bpdName, String drawElementId,
                  WorkflowIdentifier currentWorkflowIdentifier) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("handleBPD(allServerBPDs=..., bpdName=" + bpdName + ", drawElementId=" + drawElementId
                      + ", currentWorkflowIdentifier=" + currentWorkflowIdentifier + ")");
    for (I_Workflow bpd : allServerBPDs) {
      String currentDiagramName = bpd.getName();
      if (!bpdName.equalsIgnoreCase(currentDiagramName)) {
        continue;
      }
      for (I_WorkflowModule module : bpd.getModules(ModuleSelectorFactory.onlyModulesWithWorkflowLinks())) {
        for (I_WorkflowLink workflowLink : module.getWorkflowLinks()) {
          String linkedWorkflowName = workflowLink.getWorkflowName();
          // In nested BPDs the test is reversed: links typed bpd are recursed into and any other
          // type is handled as a technical workflow.
          if (workflowLink.getWorkflowType().equalsIgnoreCase("bpd")) {
            if (!myTmpProcessedWFLinks.contains(linkedWorkflowName)) {
              myTmpProcessedWFLinks.add(linkedWorkflowName);
              handleBPD(allServerBPDs, linkedWorkflowName, drawElementId, currentWorkflowIdentifier);
            }
          } else {
            if (workflowLink.hasWatchPoints()) {
              WorkflowIdentifier linkedWorkflowIdentifier = createLinkedWorkflowIdentifier(linkedWorkflowName,
                              currentWorkflowIdentifier);
              if (!myLinkedTechnicalWorkflows.contains(linkedWorkflowIdentifier)) {
                myLinkedTechnicalWorkflows.add(linkedWorkflowIdentifier);
              }
              for (I_WorkflowWatchPoint watchPoint : workflowLink.getWatchPoints()) {
                String from = watchPoint.getFrom();
                String to = watchPoint.getTo();
                // A watch point missing an end addresses no module and is skipped.
                if (from == null || to == null) {
                  continue;
                }
                // Watch point ends come as strings here. A non-numeric value throws
                // NumberFormatException, which is not caught in this class.
                addTwfLinksToBPD(linkedWorkflowIdentifier, Integer.parseInt(from), Integer.parseInt(to), drawElementId);
              }
            }
          }
        }
      }
      break;
    }
  }

  /**
   * Prefers the linked workflow under the current diagram's tag and falls back to an untagged
   * identifier. Example: with current tag T1 and linked name W, the result is (W, T1) if the
   * server tree holds W tagged T1, otherwise (W, null). If the current identifier has no tag set,
   * the result is always (W, null).
   */
  private static WorkflowIdentifier createLinkedWorkflowIdentifier(String workflowName,
                  WorkflowIdentifier currentWorkflowIdentifier) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("createLinkedWorkflowIdentifier(workflowName=" + workflowName + ", currentWorkflowIdentifier="
                      + currentWorkflowIdentifier + ")");
    WorkflowIdentifier workflowIdentifier;
    if (StringUtil.isSet(currentWorkflowIdentifier.getWorkflowTag())) {
      workflowIdentifier = new WorkflowIdentifier(workflowName, currentWorkflowIdentifier.getWorkflowTag());
      I_Workflow taggedWorkflow = getWorkflowPanel().getServerWorkflowTree().getWorkflow(workflowIdentifier);
      if (taggedWorkflow == null) {
        workflowIdentifier = new WorkflowIdentifier(workflowName, null);
      }
    } else {
      workflowIdentifier = new WorkflowIdentifier(workflowName, null);
    }
    return workflowIdentifier;
  }

  /**
   * Appends bpdModuleId to the list for the transition key, creating the list on first use and
   * ignoring repeated ids.
   */
  private void addTwfLinksToBPD(WorkflowIdentifier technicalWorkflowIdentifier, int fromModuleId, int toModuleId,
                  String bpdModuleId) {
    String key = createTwfLinksToBPDKey(technicalWorkflowIdentifier, fromModuleId, toModuleId);
    if (twfLinksToBPDModules.containsKey(key)) {
      ArrayList<String> values = twfLinksToBPDModules.get(key);
      if (!values.contains(bpdModuleId)) {
        values.add(bpdModuleId);
      }
    } else {
      ArrayList<String> values = new ArrayList<String>();
      values.add(bpdModuleId);
      twfLinksToBPDModules.put(key, values);
    }
  }

  private static String createTwfLinksToBPDKey(WorkflowIdentifier technicalWorkflowIdentifier, int fromModuleId,
                  int toModuleId) {
    // Key format, for example: if getId(false) yields A, module 3 to module 7 gives A@@@3@@@7.
    // receiveEvent must rebuild the same key from event module ids for a lookup to succeed.
    return technicalWorkflowIdentifier.getId(false) + "@@@" + fromModuleId + "@@@" + toModuleId;
  }

  public boolean isWatchModeActive() {
    return myWatchTestWorkflowIdentifier != null;
  }

  /**
   * The active tagged workflow is shown first; then test events are subscribed. The watch
   * identifier is set before setWatchMode, so the status panel it updates already reports
   * WATCH_TEST.
   */
  public void activateWatchMode() {
    if (TRACER.isDebugEnabled())
      TRACER.debug("activateWatchMode()");
    showActiveTaggedWorkflow();
    IBISEventWorkerThread.getInstance().subscribe(this, "TestEvent", 5000L);
    myWatchTestWorkflowIdentifier = getCurrentWorkflowIdentifier();
    setWatchMode(true);
  }

  public void deactivateWatchMode() {
    if (TRACER.isDebugEnabled())
      TRACER.debug("deactivateWatchMode()");
    // Dropping the subscription and the identifier first ends event handling and makes
    // isWatchModeActive false before setWatchMode refreshes the status panel.
    IBISEventWorkerThread.getInstance().unsubscribe();
    myWatchTestWorkflowIdentifier = null;
    setWatchMode(false);
  }

  private void setWatchMode(boolean activate) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("setWatchMode(activate=" + activate + ")");
    // Menus and toolbar are rebuilt only when the panel is on screen. Status, cleared process
    // information and repaint happen either way.
    if (isShowing()) {
      myIBISConfigurationSuite.setMenuAndToolBar(getWorkflowPanel().getClass().getName());
    }
    updateStatusPanel();
    QueueManagerProcessInformations.getInstance().clearProcessInformations();
    repaintDrawSurface();
    // Without linked technical workflows only the local state changes; the server is not told
    // about the mode.
    if (!existLinkedTechnicalWorkflows()) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("Could not activate or deactivate the watch mode without linked technical workflows!");
      return;
    }

    // One modifyObject call per linked workflow, sending the current user and client UID. Any
    // exception is only logged, so a failure part way leaves the later workflows without the call.
    try {
      String objectType = activate ? "ActivateWatchTestMode" : "DeactivateWatchTestMode";
      I_IBISClientInterface client = IBISClient.getInstance();
      for (WorkflowIdentifier watchWorkflowIdentifier : myLinkedTechnicalWorkflows) {
        client.modifyObject(CurrentUser.getName(), watchWorkflowIdentifier.getWorkflowName(), objectType,
                        CurrentUser.getClientUID(), "");
      }
    } catch (Exception ex) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("Exception in setWatchMode ignored ...", ex);
    }
  }

  public void keepWatchModeActive(boolean flag) {
    keepWatchModeActive = flag;
  }

  /**
   * Sets the ProcessInformations (status) of involved BPD modules.
   * 
   * @param technicalWorkflowIdentifier the running technical workflow
   * @param fromModuleId the module id from the WatchPoint
   * @param toModuleId the module id to the WatchPoint
   * @param processStatus the process status
   */
  private void setProcessInformations(WorkflowIdentifier technicalWorkflowIdentifier, int fromModuleId, int toModuleId,
                  ProcessStatus processStatus) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("****** setProcessInformations(technicalWorkflowIdentifier=" + technicalWorkflowIdentifier
                      + ", fromModuleId=" + fromModuleId + ", toModuleId=" + toModuleId + ", status=" + processStatus
                      + ")");
    // The key is built the same way as in addTwfLinksToBPD. Transitions that were never mapped, or
    // map to an empty list, are ignored.
    String key = createTwfLinksToBPDKey(technicalWorkflowIdentifier, fromModuleId, toModuleId);
    if (!twfLinksToBPDModules.containsKey(key)) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("****** Could not set the process information for the key:" + key
                        + " (no existing link from a bpd to the technical workflow modules)");
      return;
    }
    ArrayList<String> bpdModuleIDs = twfLinksToBPDModules.get(key);
    if (bpdModuleIDs == null || bpdModuleIDs.isEmpty()) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("****** Could not find any BPD module ids for the key:" + key);
      return;
    }
    QueueManagerProcessInformations queueManagerProcessInformations = QueueManagerProcessInformations.getInstance();
    // Every mapped element gets the status and is scrolled to in turn, so the last id in the list
    // ends up in view. A single repaint follows the loop.
    for (String drawElementId : bpdModuleIDs) {
      queueManagerProcessInformations.setProcessInformations(drawElementId, processStatus);
      DrawElement currentDrawElement = getModel().getDrawElementById(drawElementId);
      if (currentDrawElement != null) {
        scrollToDrawElement(currentDrawElement);
      }
    }
    repaintDrawSurface();
  }

  @Override
  public void receiveEventList(Vector<EventData> eventList) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("receiveEventList(...)");
    // Events are handled one by one in list order, since each can change the current process id
    // and running module.
    for (int i = 0; i < eventList.size(); i++) {
      receiveEvent(eventList.elementAt(i));
    }
  }

  private void receiveEvent(EventData eventData) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("receiveEvent(...)");
    if (eventData instanceof TestEventData) {
      TestEventData event = (TestEventData) eventData;
      WorkflowIdentifier workflowIdentifier = new WorkflowIdentifier(event.getWorkflowName(), event.getTagName());
      if (TRACER.isDebugEnabled())
        TRACER.debug("receiveEvent(...) myCurrentProcessId=" + myCurrentProcessId + ", receivedProcessId="
                        + event.getProcessId() + ", workflowIdentifier=" + workflowIdentifier);
      // Events from workflows outside the linked set are dropped. The identifier includes the
      // event's tag, so a tag mismatch also drops the event.
      if (!myLinkedTechnicalWorkflows.contains(workflowIdentifier)) {
        if (TRACER.isDebugEnabled())
          TRACER.debug("No test is running ... return");
        return;
      }
      // The first matching event after a finished run claims the run. Old statuses and running
      // points are cleared before it is handled.
      if (myCurrentProcessId == null) {
        if (TRACER.isDebugEnabled())
          TRACER.debug("Start watch test mode for new workflow ...");
        myCurrentProcessId = event.getProcessId();
        QueueManagerProcessInformations.getInstance().clearProcessInformations();
        myCurrentTestRunningPoints.reset();
      }
      if (event.isSameProcessId(myCurrentProcessId)) {
        if (TRACER.isDebugEnabled())
          TRACER.debug(
                          "receiveEvent(...) " + event + " ---> myLastRunningModuleId=" + myLastRunningModuleId);

        if (!myCurrentTestRunningPoints.isRunning()) {
          myCurrentTestRunningPoints.start();
        }
        // Only events without a watch point change the display; events for the same process that
        // carry a watch point are skipped.
        if (!event.hasWatchPoint()) {
          // When a different module reports, the previously running module is removed from the
          // running points before the new one is added.
          if (!event.getRunningModuleId().equalsIgnoreCase(myLastRunningModuleId)) {
            myCurrentTestRunningPoints.remove(myLastRunningModuleId);
          }
          myCurrentTestRunningPoints.add(event.getRunningModuleId(),
                          ProcessStatus.getProcessStatus(event.getModuleTestState()));
          // The last running module is forgotten when the state is not Processing or Running and a
          // previous module is set, where a previous id of 0 counts as none.
          if (!event.isModuleTestState("Processing", "Running")
                          && !event.getPreviousRunningModuleId().equalsIgnoreCase("0")) {
            myLastRunningModuleId = null;
          } else {
            myLastRunningModuleId = event.getRunningModuleId();
          }
          try {
            // The previous module is taken as the transition's start and the running module as its
            // end. For example, previous 3 and running 7 look up the key for 3 to 7. FINISHED and
            // unknown states leave the colours as they are. A non-numeric id is logged and the
            // event's remaining steps still run.
            ProcessStatus processStatus = ProcessStatus.getProcessStatus(event.getModuleTestState());
            if (processStatus != null && processStatus != ProcessStatus.FINISHED) {
              setProcessInformations(workflowIdentifier,
                              Integer.parseInt(event.getPreviousRunningModuleId()),
                              Integer.parseInt(event.getRunningModuleId()), processStatus);
            }
          } catch (Exception ex) {
            TRACER.error("Exception ignored in setProcessInformations...", ex);
          }
          // A finished workflow test stops the running points and releases the process id, so the
          // next event can start a new run.
          if (event.isWorkflowTestState("Finished")) {
            myCurrentTestRunningPoints.stopped();
            myCurrentProcessId = null;
            if (TRACER.isDebugEnabled())
              TRACER.debug("WF watch test finished");
          }
          repaintDrawSurface();
          // The throttle returns the time that is kept for the next event, which spaces out the
          // painting of consecutive points.
          myLastRunningTime = DrawPanelTechnicalWorkflowTestBase.waitALittleBitForNextPointPainting(myLastRunningTime);
        }
      } else {
        if (TRACER.isDebugEnabled())
          TRACER.debug("Event for another processId received");
      }
    } else {
      if (TRACER.isDebugEnabled())
        TRACER.debug("Unknown event received");
    }
  }

  @Override
  public void eventOccurred(String subject, Object object) {
    if (TRACER.isDebugEnabled())
      TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
    // DEACTIVATE_WATCHMODE has an effect here only while watch mode is on. Every subject,
    // including SERVER_DRAW_MODEL_IS_INVALID_EVENT, is still passed on to the superclass.
    if ("DEACTIVATE_WATCHMODE".equals(subject) && isWatchModeActive()) {
      deactivateWatchMode();
    }
    super.eventOccurred(subject, object);

  }

}
