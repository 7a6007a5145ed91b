/*
 * Server-connected test-mode drawing panel for technical workflows. It installs the interaction
 * tools and copy key bindings, and it listens through ObservationManager for process-information,
 * watch-mode deactivation and invalid-draw-model events. Showing a workflow applies the latest
 * queue-manager process information, decides whether watch mode survives the switch, prunes test
 * points that no longer match the model, and then refreshes the surface, status panel, bird view
 * and comments. Watch mode is active exactly while myWatchModeWorkflowIdentifier is non-null:
 * activateWatchMode sets it and notifies the server, and deactivateWatchMode clears it. destructor
 * undoes the constructor's registrations.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowMode;
import com.velnonex.ibis.configuration.workflowtool.WorkflowStatus;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestModePointsSingleTypeOfWorkflow;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntry;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFHoverTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFTestModeContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFTooltipTool;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DrawPanelTest extends DrawPanelTechnicalWorkflowTestBase implements I_SupportsHelp {

        private static IBISTracer Tracer = IBISTracer.getTracer(DrawPanelTest.class);

        /**
         * Each panel gets its own tool instances. They are installed in the constructor,
         * uninstalled in destructor and then nulled.
         */
        private Tool hoverTool = new TWFHoverTool();
        private Tool selectionTool = new TWFSelectionTool();
        private Tool contextMenuTool = new TWFTestModeContextMenuTool();
        private Tool zoomTool = new ZoomTool();
        private Tool tooltipTool = new TWFTooltipTool();
        private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
        private Tool serverSideClipBoardTool = new TWFClipboardTool();

        public DrawPanelTest() {
          setModel(new DefaultDrawModel());
          setSelectionModel(new DefaultSelectionModel());
          installTools();
          // These three subjects are dispatched to eventOccurred, and destructor unregisters the
          // same three.
          ObservationManager.register("PROCESSINFORMATIONS_DATA_ARRIVED_EVENT", this);
          ObservationManager.register("DEACTIVATE_WATCHMODE", this);
          ObservationManager.register("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
          registerForTestEventsDebugging();
        }

        @Override
        public void destructor() {
          Tracer.debug("destructor()");
          // Base cleanup runs first, then the tools are detached and the registrations removed.
          // Tool references are nulled only at the end, because uninstallTools still needs them.
          super.destructor();
          uninstallTools();
          ObservationManager.unregister("PROCESSINFORMATIONS_DATA_ARRIVED_EVENT", this);
          ObservationManager.unregister("DEACTIVATE_WATCHMODE", this);
          ObservationManager.unregister("SERVER_DRAW_MODEL_IS_INVALID_EVENT", this);
          cleanToolsReferences();
        }

        @Override
        public String getHelpIdentifier() {
          // The base class's help id is used when it is set; otherwise the generic TWF view id is
          // the fallback.
          String helpIdentifier = getHelpIdIdentifier();
          if (StringUtil.isNotSet(helpIdentifier)) {
            helpIdentifier = "Designer.TWF.View";
          }
          return helpIdentifier;
        }

        @Override
        public boolean isServerMode() {
          // Reports server mode, unlike DrawPanelTestImgGen, which returns false.
          return true;
        }

        private void installTools() {
          hoverTool.install(this);
          tooltipTool.install(this);
          selectionTool.install(this);
          contextMenuTool.install(this);
          zoomTool.install(this);
          mouseWheelScrollerTool.install(this);
          serverSideClipBoardTool.install(this);

          // Both the dedicated Copy key and Ctrl+C map to the "copy" action while focus is
          // anywhere inside this panel.
          InputMap map = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
          map.put(KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0, false), "copy");
          map.put(KeyStroke.getKeyStroke("control C"), "copy");
        }

        private void uninstallTools() {
          // Tools are detached in the same order they were installed.
          hoverTool.uninstall(this);
          tooltipTool.uninstall(this);
          selectionTool.uninstall(this);
          contextMenuTool.uninstall(this);
          zoomTool.uninstall(this);
          mouseWheelScrollerTool.uninstall(this);
          serverSideClipBoardTool.uninstall(this);

          InputMap map =getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
          map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0, false));
          map.remove(KeyStroke.getKeyStroke("control V"));
        }

        /**
         * Must run after uninstallTools, since every tool field is null afterwards.
         */
        private void cleanToolsReferences() {
          hoverTool = null;
          tooltipTool = null;
          selectionTool = null;
          contextMenuTool = null;
          zoomTool = null;
          mouseWheelScrollerTool = null;
          serverSideClipBoardTool = null;
        }

        @Override
        public void appendSpecificToolBarItems(final IBISJToolBar toolBar) {
          // In test mode the toolbar gets only the module info menu.
          addModuleInfoMenu(toolBar);
        }

        @Override
        public void updateToolBarActions() {
          // Nothing to do here.
        }

        @Override
        public void showWorkflow(WorkflowTreeNode workflowTreeNode, final Rectangle scrollTo) {
          super.showWorkflow(workflowTreeNode, scrollTo);
          // Process information that arrived earlier is merged into running points and test
          // results if it belongs to the workflow now shown.
          handleQueueManagerProcessInformation();
          // keepWatchModeActive is a one-shot flag. When it is set, watch mode is left untouched
          // for this switch and the flag is cleared. Otherwise an active watch mode is turned off
          // if the newly shown workflow has no test results.
          if (!keepWatchModeActive) {
            if (!myTestResultsContainer.existsTestResultForWorkflow(getCurrentWorkflowIdentifier())) {
              if (isWatchModeActive()) {
                deactivateWatchMode();
              }
            }
          } else {
            keepWatchModeActive = false;
          }
          // Test points are validated only when the workflow recorded at the previous call is the
          // one in display and it is the head version.
          if (isThisWorkflowInDisplay(myLastDisplayedWorkflowIdentifier)) {
            if (isWorkflowHeadVersion()) {
              // On workflow change validate test points in order to remove
              // the ones which are not required anymore.
              validateTestpoints();
            }
          }
          // Recorded after the comparison above, so the next call compares against this workflow.
          myLastDisplayedWorkflowIdentifier = getCurrentWorkflowIdentifier();
          // Test mode points are drawn only for head or tagged versions; any other version shows
          // none.
          if (isWorkflowHeadVersion() || (isTaggedWorkflow())) {
            myTestModePointsHandlerForDrawSurface.addTestModePoints();
          }
          repaintDrawSurface();
          resetScrollPane(scrollTo);
          updateStatusPanel();
          refreshBirdView();
          updateCommentView();
        }

        @Override
        public void updateStatusPanel() {
          Tracer.debug("updateStatusPanel()");
          // A status object is broadcast even when no workflow is shown; it is then left without
          // workflow data.
          WorkflowStatus workflowStatus = new WorkflowStatus();
          if (isWorkflowInDisplay()) {
            I_Workflow currentWorkflow = getCurrentWorkflowTreeNode().getWorkflow();
            workflowStatus.setWorkflowName(currentWorkflow.getType());
            workflowStatus.setWorkflowVersion(currentWorkflow.getVersion());
            workflowStatus.setWorkflowTagname(currentWorkflow.getTag());
            // The mode follows the watch state. The PID suffix is set only once a process id is
            // known, for example " (PID=42) ".
            workflowStatus.setWorkflowMode(isWatchModeActive() ? WorkflowMode.WATCH_TEST : WorkflowMode.TEST);
            workflowStatus.setWatchModeInfo(myCurrentProcessId != null ?  " (PID="+myCurrentProcessId+") " : null);
          }
          ObservationManager.notifySync("workflow_status_panel_update_property", workflowStatus);
        }

        protected void validateTestpoints() {
          // Start points are all-or-nothing: if any start point had to be removed, every start
          // point is dropped. Watch points and break points are only pruned one by one.
          if (validateTestpoints(myTestModePointsContainer.getStartPoints(getCurrentWorkflowIdentifier())) > 0) {
            // An invalid start point was found, so all start points are removed.
            myTestModePointsContainer.removeAllStartPoints();
          }
          validateTestpoints(myTestModePointsContainer.getWatchPoints(getCurrentWorkflowIdentifier()));
          validateTestpoints(myTestModePointsContainer.getBreakPoints(getCurrentWorkflowIdentifier()));
        }

        /**
         * Returns the number of removals, counting each removed target once and each wholly
         * removed source once. For example, one source dropped entirely plus two stale targets
         * elsewhere gives 3.
         */
        private int validateTestpoints(TestModePointsSingleTypeOfWorkflow points) {
          // This method checks if the source and target modules of all
          // points exist and if there is a connection between them.
          // Points that are no longer valid are removed.
          int pointsRemoved = 0;
          // Null or empty collections return 0 without touching the model.
          if ((points != null) && (!points.isEmpty())) {
            for (String sourceModuleId: points.getSourceModuleIDs()) {
              DrawElement source = getModel().getDrawElementById(sourceModuleId, true);
              // A source id of "-1" has no module behind it, yet its targets are still checked.
              // Any other id must resolve to an element in the model.
              if ((sourceModuleId.equals("-1"))
                  || (source != null)) {
                // Valid start point or valid breakpoint source found.
                // Search now for the target.
                ArrayList<String> targetModuleIDsToRemove = new ArrayList<String>();
                for (String targetModuleId: points.getTargetModuleIDs(sourceModuleId)) {
                  boolean bRemove = false;
                  // A target of "-1" stands for the module after the source. If the source exists
                  // and has connected modules, the first of them becomes the real target and the
                  // "-1" entry is queued for removal. For example, source 7 with target -1,
                  // connected to module 12, becomes point (7,12) and drops (7,-1). With no source
                  // element the "-1" target is kept.
                  if (targetModuleId.equals("-1")) {
                    if (source != null) {
                      List<DrawElement> connectedModules = getConnectedModulesWithSource(source);
                      if (connectedModules != null) {
                        // Replace the target ID by the ID of
                        // the next module in sequence.
                        DrawElement firstConnectedModule = connectedModules.get(0);
                        TechnicalWorkflowDrawElementValue connectedModuleValue = (TechnicalWorkflowDrawElementValue) firstConnectedModule.getDrawElementValue();
                        String newToKey = connectedModuleValue.getId();
                        points.addPoint(sourceModuleId, newToKey);
                        // Old point must be removed (after this for-loop
                        // because its not allowed to remove an element
                        // from a list while iterating this list.)
                        bRemove = true;
                      }
                    }
                  } else {
                    // A named target must exist in the model. With a real source, a connection
                    // line from source to target must also exist.
                    DrawElement target = getModel().getDrawElementById(targetModuleId, true);
                    if (target == null) {
                      // Remove invalid target.
                      bRemove = true;
                    } else if (source != null) {
                      // Valid source and valid target found
                      // => search the connection line between them.
                      if (getConnectionLine(source, target) == null) {
                        bRemove = true;
                      }
                    } else if (source == null) {
                      // Invalid source but valid target. If the target is still the first module
                      // in the connection sequence, the testpoint is still valid.
                      // Otherwise, the testpoint can be removed.
                      if (getConnectedModulesWithTarget(target) != null) {
                        bRemove = true;
                      }
                    }
                  }
                  if (bRemove) {
                    targetModuleIDsToRemove.add(targetModuleId);
                  }
                }
                // Removals are applied after the scan. Each removed point also loses its stored
                // test result.
                for (String targetModuleIdToDelete: targetModuleIDsToRemove) {
                  // Remove associated test results.
                  myTestResultsContainer.removeTestResultEntryFor(getCurrentWorkflowIdentifier(),
                                                                  sourceModuleId,
                                                                  targetModuleIdToDelete);
                  // Remove the whole testpoint.
                  points.removePoint(sourceModuleId, targetModuleIdToDelete);
                  pointsRemoved++;
                }
              } else {
                // Invalid source. Remove all associated testpoints.
                points.removePoints(sourceModuleId);
                // A source that is neither "-1" nor in the model loses all its targets, and this
                // counts as one removal however many targets it had.
                pointsRemoved++;
              }
            }
          }
          return pointsRemoved;
        }


        /**
         * Sets the one-shot flag that the next showWorkflow call consumes.
         */
        public void keepWatchModeActive(final boolean flag) {
          keepWatchModeActive = flag;
        }

        public boolean isWatchModeActive() {
          // Watch mode state is derived solely from whether a watched workflow identifier is held.
          return (myWatchModeWorkflowIdentifier != null);
        }

        public void activateWatchMode(final boolean watchOnlyNextProcess, final DrawElement drawElement, final IBISPropertyHandler watchModeConditions) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("activateWatchMode(" + "watchOnlyNextProcess=" + watchOnlyNextProcess +
                                            ", drawElement=" + drawElement + ", watchModeConditions=" + watchModeConditions + ")");
          }
          // Observers are told synchronously before any state changes.
          ObservationManager.notifySync("ActivatingWatchMode");
          // The active tagged workflow is shown first, so the identifier captured below refers to
          // it.
          showActiveTaggedWorkflow();
          IBISEventWorkerThread.getInstance().subscribe(this, "TestEvent", 5000L);
          myWatchModeWorkflowIdentifier = getCurrentWorkflowIdentifier();
          myWatchOnlyNextProcess = watchOnlyNextProcess;
          // The module name is added to the conditions before they are serialized, so it is part
          // of the data sent to the server.
          fillWatchModeConditions(drawElement, watchModeConditions);
          String dataXMLString = getDataXMLString(watchModeConditions);
          // An empty data string is sent when there are no conditions.
          activateWatchModeOnServer(true, myWatchModeWorkflowIdentifier, dataXMLString);
          // Test mode and the process-information singleton are reset so results from before
          // activation are not mixed in.
          resetTestMode(true);
          QueueManagerProcessInformations.getInstance().reset();
          // The following call makes a redraw of the menu and toolbar.
          myIBISConfigurationSuite.setMenuAndToolBar(getWorkflowPanel().getClass().getName());
          repaintDrawSurface();
        }

        private void fillWatchModeConditions(final DrawElement drawElement, final IBISPropertyHandler watchModeConditions) {
          // Does nothing when either argument is missing; otherwise it stores the element's
          // decorated module name under ModuleNameAndID.
          if ((drawElement == null) || (watchModeConditions == null)) {
            return;
          }
          String moduleNameAndId = ModulePropertiesHelper.getDecoratedModuleName(drawElement.getDrawElementValue());
          watchModeConditions.setProperty("ModuleNameAndID", moduleNameAndId);
        }

        private String getDataXMLString(final IBISPropertyHandler watchModeConditions) {
          // Null conditions become an empty data string.
          if (watchModeConditions == null) {
            return "";
          }
          return watchModeConditions.saveToString();
        }

        @Override
        public void deactivateWatchMode() {
          Tracer.debug("deactivateWatchMode()");
          // Event delivery stops first. The server is told with the identifier still set, and only
          // then is local watch state cleared.
          IBISEventWorkerThread.getInstance().unsubscribe();
          activateWatchModeOnServer(false, myWatchModeWorkflowIdentifier, "");
          myWatchModeWorkflowIdentifier = null;
          watchModeIsRunning = false;
          myCurrentProcessId = null;
          // The menu and toolbar are redrawn only while the panel is on screen; the status panel
          // and surface are always refreshed.
          if (isShowing()) {
            // The following call makes a redraw of the menu and toolbar.
            myIBISConfigurationSuite.setMenuAndToolBar(getWorkflowPanel().getClass().getName());
          }
          updateStatusPanel();
          repaintDrawSurface();
        }

        private static void activateWatchModeOnServer(final boolean activate, final WorkflowIdentifier workflowIdentifier, final String dataXMLString) {
          Tracer.debug("activateWatchModeOnServer(" + "activate=" + activate +
                                                   "workflowIdentifier=" + workflowIdentifier + ", dataXMLString=" + dataXMLString + ")");
          // Nothing is sent when no client instance exists. Any exception from the call is logged
          // at debug level and swallowed, so callers continue either way.
          I_IBISClientInterface client = IBISClient.getInstance();
          if (client != null) {
            try {
              // The object type alone distinguishes activation from deactivation; the same user,
              // workflow name and client UID are sent in both cases.
              String objectType = (activate ? "ActivateWatchTestMode" : "DeactivateWatchTestMode");
              client.modifyObject(CurrentUser.getName(), workflowIdentifier.getWorkflowName(), objectType,
                                  CurrentUser.getClientUID(), dataXMLString);
            } catch (Exception ex) {
              Tracer.debug("Exception in activateWatchModeOnServer(...) ignored ...", ex);
            }
          }
        }

        private void handleQueueManagerProcessInformation() {
          Tracer.debug("handleQueueManagerProcessInformation()");
          final QueueManagerProcessInformations currentProcessInformation = QueueManagerProcessInformations.getInstance();
          final WorkflowIdentifier processInfosWorkflowIdentifier = currentProcessInformation.getProcessWorkflowIdentifier();
          Tracer.debug("Process information workflow identifier:" + processInfosWorkflowIdentifier);
          // Applied only when the process information belongs to the workflow now in display.
          if ((processInfosWorkflowIdentifier != null) && (isThisWorkflowInDisplay(processInfosWorkflowIdentifier))) {
            // The integer module id is turned into the string form used as a point key.
            myCurrentTestRunningPoints.addRunningPoint(processInfosWorkflowIdentifier,
                                                       Integer.toString(currentProcessInformation.getProcessToModuleId()),
                                                       currentProcessInformation.getProcessStatus());
            // The stored result entry is the one handed on, so the drawn points match the
            // container.
            TestResultEntry testResultEntry = myTestResultsContainer.setTestResultEntry(currentProcessInformation);
            myTestModePointsHandlerForDrawSurface.createTestModePoints(testResultEntry);
          }
        }

        @Override
        public void eventOccurred(final String subject, final Object object) {
          Tracer.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
          // When process information arrives, ResettingTestMode is announced and test mode is
          // reset.
          if (subject.equals("PROCESSINFORMATIONS_DATA_ARRIVED_EVENT")) {
            ObservationManager.notifySync("ResettingTestMode");
            resetTestMode(true);
          }
          // A deactivate request acts only while watch mode is active, and test mode is reset
          // afterwards as well.
          if ("DEACTIVATE_WATCHMODE".equals(subject) && isWatchModeActive()) {
            deactivateWatchMode();
            resetTestMode(true);
          }
          // Every subject is also passed to the base class; the invalid-draw-model subject is
          // handled only there.
          super.eventOccurred(subject, object);
        }

        @Override
        public String getComponentName() {
          return "DrawPanelTest";
        }

      }
