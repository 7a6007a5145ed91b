/*
 * Holds the start, watch and break points chosen in the test-mode workflow designer and applies
 * them to workflows before a test run. Each point is stored per workflow identifier as a source
 * module id and target module id pair, in one of three separate stores. setIn clears every
 * workflow's old debug flags, re-marks transitions only in workflows that still have points, and
 * groups all workflows by group name and type. The editing methods delegate to the stores, and
 * connectionLineReassigned moves points when a designer line is rewired. Break points can carry a
 * condition text and namespace map, keyed by the same id pair.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TestModePointsContainer {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TestModePointsContainer.class);

	/**
	 * The three stores are independent, so one source/target pair can be a start, watch and break
	 * point at the same time.
	 */
	private final TestModePointsSingleTypeOfWorkflows startPoints = new TestModePointsSingleTypeOfWorkflows();
	private final TestModePointsSingleTypeOfWorkflows watchPoints = new TestModePointsSingleTypeOfWorkflows();
	private final TestModePointsSingleTypeOfWorkflows breakPoints = new TestModePointsSingleTypeOfWorkflows();

	/**
	 * True only when none of the three stores holds a point for any workflow.
	 */
	public boolean isEmpty() {
		return startPoints.isEmpty() && watchPoints.isEmpty() && breakPoints.isEmpty();
	}

	/**
	 * this method sets the test mode points in all workflows that are used for
	 * testing and collects all given workflows into workflow groups
	 * @param processingWorkflows the workflows which are used by the processing engine
	 */
	public I_Workflows setIn(Collection<I_Workflow> processingWorkflows) throws VelnonexException {
		Tracer.debug("setIn(processingWorkflows=...)");

		I_Workflows resultWorkflows = new DefaultWorkflows();

		// A null collection gives an empty result instead of an exception.
		if(processingWorkflows == null){
			return resultWorkflows;
		}

		// Computed once before the loop, so points changed while setIn runs do not affect this
		// pass.
		ArrayList<WorkflowIdentifier> workflowIdentifiers = getIdentifiersOfUsedWorkflows();

		for (final I_Workflow workflow : processingWorkflows) {
			// Old debug points are removed from every workflow, so points deleted in the container
			// do not survive from an earlier run. Only workflows that have points get them added.
			removePoints(workflow);
			if(workflowIdentifiers.contains(workflow.getWorkflowIdentifier())){
				// If addPoints throws for a missing start transition, setIn stops, and workflows
				// handled earlier in the loop are already cleared and re-marked.
				addPoints(workflow);
			}

			// A workflow without a group is filed under the empty group name, together with the
			// other ungrouped workflows of its type.
			String groupName = workflow.getGroup() == null ? "" : workflow.getGroup().getName();
			I_WorkflowGroup workflowGroup = resultWorkflows.addWorkflowGroup(groupName, workflow.getType());
			workflowGroup.addWorkflow(workflow);
		}

		return resultWorkflows;
	}

	/**
	 * This method returns the identifiers of all workflows that have start,
	 * watch or break points.
	 * @return the list of identifiers of workflows that are used at this moment
	 */
	public ArrayList<WorkflowIdentifier> getIdentifiersOfUsedWorkflows() {
		Tracer.debug("getIdentifiersOfUsedWorkflows()");

		ArrayList<WorkflowIdentifier> result = new ArrayList<WorkflowIdentifier>();

		// Identifiers are gathered in the order start, watch, break, and only the first occurrence
		// is kept. For example, start {A}, watch {A, B} and break {C} give [A, B, C].
		ArrayList<WorkflowIdentifier> workflowIdentifiers = startPoints.getIdentifiersOfUsedWorkflows();
		aggregateWorkflowIdentifiers(result, workflowIdentifiers);

		workflowIdentifiers = watchPoints.getIdentifiersOfUsedWorkflows();
		aggregateWorkflowIdentifiers(result, workflowIdentifiers);

		workflowIdentifiers = breakPoints.getIdentifiersOfUsedWorkflows();
		aggregateWorkflowIdentifiers(result, workflowIdentifiers);

		return result;
	}

	/**
	 * This method aggregates all workflow identifiers without having duplicate
	 * entries in the result list.
	 * @param result the list where all workflow identifiers are aggregated
	 * @param workflowIdentifiers the aggregated workflow identifiers to add
	 *            without having duplicates
	 */
	private static void aggregateWorkflowIdentifiers(ArrayList<WorkflowIdentifier> result,
			ArrayList<WorkflowIdentifier> workflowIdentifiers) {
		Tracer.debug("aggregateWorkflowIdentifiers(result=" + result + ", workflowIdentifiers=" + workflowIdentifiers
				+ ")");

		// Duplicate detection uses WorkflowIdentifier equality through List.contains, so each
		// check is a linear scan of the list built so far.
		for (WorkflowIdentifier workflowIdentifier : workflowIdentifiers) {
			if (!result.contains(workflowIdentifier)) {
				result.add(workflowIdentifier);
			}
		}
	}

	/**
	 * this preprocessing step is sure that there is no breakpoints,watchpoints
	 * and startpoints set in the workflow
	 * @param workflow the workflow to clear
	 */
	public void removePoints(I_Workflow workflow) {
		// Clears all three kinds of debug flag, whether or not the container has points for this
		// workflow.
		Tracer.debug("removePoints(workflow=" + workflow + ")");

		workflow.removeDebugStartPoints();
		workflow.removeDebugWatchPoints();
		workflow.removeDebugBreakPoints();
	}

	/**
	 * this is a preprocessing step to guarantee that the workflow is ready for
	 * the processing engine it will throw an Velnonex Exception if a start point
	 * transition cannot be found
	 * @param workflow the workflow that needs the startmarker transitions
	 */
	public void addPoints(I_Workflow workflow) throws VelnonexException {
		Tracer.debug("addPoints(workflow=" + workflow + ")");

		WorkflowIdentifier workflowIdentifier = workflow.getWorkflowIdentifier();

		// getWorkflowPoints can return null for a workflow with no points of that kind, and each
		// add method checks for that. Start points run first, and their exception aborts before
		// watch and break points are set.
		addStartPoints(startPoints.getWorkflowPoints(workflowIdentifier), workflow);
		addWatchPoints(watchPoints.getWorkflowPoints(workflowIdentifier), workflow);
		addBreakPoints(breakPoints.getWorkflowPoints(workflowIdentifier), workflow);
	}

	private static void addStartPoints(TestModePointsSingleTypeOfWorkflow startPoints, I_Workflow workflow)
			throws VelnonexException {
		Tracer.debug("addStartPoints(startPoints=" + startPoints + ", workflow=" + workflow + ")");

		// Start points are strict: a missing transition between two existing modules throws. The
		// case of an unresolved source module is handled by creating a transition.
		if( startPoints != null && !startPoints.isEmpty() ) {
			for (String sourceModuleId : startPoints.getSourceModuleIDs()) {
				I_WorkflowModule sourceModule = workflow.getModuleById(sourceModuleId);
				for (String targetModuleId : startPoints.getTargetModuleIDs(sourceModuleId)) {
					I_WorkflowModule targetModule = workflow.getModuleById(targetModuleId);
					// When the source id resolves to no module, a new transition with a null name
					// and null source is added that leads into the target, and it is marked as the
					// start point.
					if (sourceModule == null) {
						I_WorkflowTransition workflowTransition = workflow.addTransition(null, sourceModule, targetModule);
						workflowTransition.setDebugStartPoint(true);
					} else {
						// Only the first transition between the two modules is marked, even if
						// several connect them.
						I_WorkflowTransition workflowTransition = workflow.getFirstTransition(sourceModule, targetModule);
						if (workflowTransition != null) {
							workflowTransition.setDebugStartPoint(true);
						} else {
							throw new VelnonexException("Could not find the transition between the module " + sourceModuleId + " and " + targetModuleId + ".");
						}
					}
				}
			}
		}
	}

	private static void addWatchPoints(TestModePointsSingleTypeOfWorkflow watchPoints, I_Workflow workflow) {
		Tracer.debug("addWatchPoints(watchPoints=" + watchPoints + ", workflow=" + workflow + ")");

		// Watch points are lenient: an unknown source, an unknown target or a missing transition
		// is logged as an error and skipped, and no exception is thrown.
		if( watchPoints != null && !watchPoints.isEmpty() ) {
			for (String sourceModuleId : watchPoints.getSourceModuleIDs()) {
				I_WorkflowModule sourceModule = workflow.getModuleById(sourceModuleId);
				if (sourceModule == null) {
					Tracer.error("Could not find the source module with the id:" + sourceModuleId);
					// Skips all targets of this source, because without a source module no
					// transition can be found.
					continue;
				}

				for (String targetModuleId : watchPoints.getTargetModuleIDs(sourceModuleId)) {
					I_WorkflowModule targetModule = workflow.getModuleById(targetModuleId);

					if (targetModule == null) {
						Tracer.error("Could not find the target module with the id:" + targetModuleId);
						continue;
					}

					I_WorkflowTransition workflowTransition = workflow.getFirstTransition(sourceModule, targetModule);
					if (workflowTransition != null) {
						workflowTransition.setDebugWatchPoint(true);
					} else {
						Tracer.error("Could not found a transition from the module:" + sourceModule + " to the module:" + targetModule);
					}
				}
			}
		}
	}

	private static void addBreakPoints(TestModePointsSingleTypeOfWorkflow breakPoints, I_Workflow workflow) throws VelnonexException {
		Tracer.debug("addBreakPoints(breakPoints=" + breakPoints + ", workflow=" + workflow + ")");

		// Break points can attach to a module without a target. Their conditions are looked up by
		// source id and target id, and "-1" stands for the target when none exists.
		if( breakPoints != null && !breakPoints.isEmpty() ) {
			for (String sourceModuleId : breakPoints.getSourceModuleIDs()) {
				I_WorkflowModule sourceModule = workflow.getModuleById(sourceModuleId);

				for (String targetModuleId : breakPoints.getTargetModuleIDs(sourceModuleId)) {
					I_WorkflowModule targetModule = workflow.getModuleById(targetModuleId);
					// An unresolved target module produces a new transition from the source with
					// no target. Its condition is stored under the target "-1", as
					// setBreakPointCondition records it for a point whose parent is not a
					// connection line.
					if( targetModule == null ) {
						I_WorkflowTransition workflowTransition = workflow.addTransition(null, sourceModule, null);
						IBISPropertyHandler conditionHandler = breakPoints.getCondition(sourceModuleId, "-1");
						setTransitionDebugBreakPoint(workflowTransition, conditionHandler);
					} else {
						I_WorkflowTransition workflowTransition = workflow.getFirstTransition(sourceModule, targetModule);
						if (workflowTransition != null) {
							IBISPropertyHandler conditionHandler = breakPoints.getCondition(sourceModuleId, targetModuleId);
							setTransitionDebugBreakPoint(workflowTransition, conditionHandler);
						} else {
							// A missing transition between two existing modules is only logged,
							// unlike start points, which throw.
							Tracer.error("Could not find the transition between " + sourceModule + " and " + targetModule + ".");
						}
					}
				}
			}
		}
	}

	/**
	 * With no condition handler, the break point is set with an empty condition and an empty
	 * namespace map.
	 */
	private static void setTransitionDebugBreakPoint(I_WorkflowTransition transition, IBISPropertyHandler conditionHandler) {
		String condition = getConditionFromPropertyHandler(conditionHandler);
		Map<String,String> namespaces = getNamespaceMap(conditionHandler);
		transition.setDebugBreakPoint(true, condition, namespaces);
	}

	private static String getConditionFromPropertyHandler(IBISPropertyHandler conditionHandler) {
		if( conditionHandler != null ) {
			// The condition text is read from a fixed property key and defaults to the empty
			// string when that property is absent.
			return conditionHandler.getProperty("WatchModeConditions@@@DeMuxInput", "");
		}
		return "";
	}

	private static Map<String, String> getNamespaceMap(IBISPropertyHandler conditionHandler) {
		if( conditionHandler != null ) {
			IBISProperty nsMapProp = conditionHandler.get("namespacesMap");
			// The instanceof test also rejects a null or missing property, so anything other than
			// a MapProperty gives an empty map.
			if( nsMapProp instanceof MapProperty ) {
				return ((MapProperty)nsMapProp).toMap();
			}
		}
		return new HashMap<String, String>(0);
	}

	public void connectionLineReassigned(WorkflowIdentifier workflowIdentifier, String oldSourceId, String oldTargetId, String newSourceId, String newTargetId, DrawSurface drawSurface) {
		Tracer.debug("connectionLineReassigned(workflowIdentifier=" + workflowIdentifier + ", oldSourceId=" + oldSourceId + ", oldTargetId=" + oldTargetId + ", newSourceId=" + newSourceId + ", newTargetId=" + newTargetId + ", drawSurface=" + drawSurface + ")");

		// For each kind holding a point on the old pair, the point is moved to the new pair. Only
		// start and break points are also re-drawn on the new line, so drawSurface must then be a
		// DrawPanelTechnicalWorkflowTestBase, or the cast fails.
		if( startPoints.existsPoint(workflowIdentifier, oldSourceId, oldTargetId)) {
			connectionLineReassigned(startPoints, workflowIdentifier, oldSourceId, oldTargetId, newSourceId, newTargetId);
			((DrawPanelTechnicalWorkflowTestBase) drawSurface).getMyTestModePointsHandlerForDrawSurface().addStartPointInConnectionLine(newSourceId, newTargetId);
		}
		// Watch points are moved in the store without any draw-surface update.
		if (watchPoints.existsPoint(workflowIdentifier, oldSourceId, oldTargetId)) {
			connectionLineReassigned(watchPoints, workflowIdentifier, oldSourceId, oldTargetId, newSourceId, newTargetId);
		}
		if (breakPoints.existsPoint(workflowIdentifier, oldSourceId, oldTargetId)) {
			connectionLineReassigned(breakPoints, workflowIdentifier, oldSourceId, oldTargetId, newSourceId, newTargetId);
			((DrawPanelTechnicalWorkflowTestBase) drawSurface).getMyTestModePointsHandlerForDrawSurface().addBreakPointInConnectionLine(newSourceId, newTargetId);
		}
	}

	private static void connectionLineReassigned(TestModePointsSingleTypeOfWorkflows points, WorkflowIdentifier workflowIdentifier, String oldSourceId, String oldTargetId, String newSourceId, String newTargetId) {
		// Removing before adding means a reassignment onto the same pair leaves exactly one point
		// there.
		points.removePoint(workflowIdentifier, oldSourceId, oldTargetId);
		points.addPoint(workflowIdentifier, newSourceId, newTargetId);
	}

	public void removeAll() {
		startPoints.removeAll();
		watchPoints.removeAll();
		breakPoints.removeAll();
	}

	//>> Start points handling

	public boolean checkIfStartPointsSet(WorkflowIdentifier workflowIdentifier) {
		// Null and empty both count as no start point for this workflow.
		TestModePointsSingleTypeOfWorkflow points = startPoints.getWorkflowPoints(workflowIdentifier);
		return points != null && !points.isEmpty();
	}

	public TestModePointsSingleTypeOfWorkflow getStartPoints(WorkflowIdentifier workflowIdentifier) {
		return startPoints.getWorkflowPoints(workflowIdentifier);
	}

	public boolean existsStartPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		return startPoints.existsPoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void setStartPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		// Clearing first keeps at most one start point across all workflows. For example, a start
		// point set on workflow W1 and then on W2 leaves only the one on W2.
		startPoints.removeAll();
		startPoints.addPoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void removeStartPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		// Removing a pair that has no point leaves the store unchanged as far as this class is
		// concerned.
		startPoints.removePoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void removeAllStartPoints() {
		startPoints.removeAll();
	}

	//>> Watch points handling

	public TestModePointsSingleTypeOfWorkflow getWatchPoints(WorkflowIdentifier workflowIdentifier) {
		return watchPoints.getWorkflowPoints(workflowIdentifier);
	}

	public boolean existsWatchPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		return watchPoints.existsPoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void addWatchPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		// Unlike setStartPoint, this does not clear earlier points, so any number of watch points
		// can exist.
		watchPoints.addPoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void removeWatchPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		watchPoints.removePoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void removeAllWatchPoints() {
		watchPoints.removeAll();
	}

	//>> Break points handling

	public TestModePointsSingleTypeOfWorkflow getBreakPoints(WorkflowIdentifier workflowIdentifier) {
		return breakPoints.getWorkflowPoints(workflowIdentifier);
	}

	public boolean existsBreakPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		return breakPoints.existsPoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void addBreakPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		// Break points accumulate like watch points. Their conditions are attached separately
		// through setBreakPointCondition.
		breakPoints.addPoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void removeBreakPoint(WorkflowIdentifier workflowIdentifier, String fromModuleId, String toModuleId) {
		breakPoints.removePoint(workflowIdentifier, fromModuleId, toModuleId);
	}

	public void removeAllBreakPoints() {
		breakPoints.removeAll();
	}

	public IBISPropertyHandler getBreakPointCondition(WorkflowIdentifier workflowIdentifier, TestModePointDrawElement testModePointDrawElement) {
		DrawElement testModePointParent = testModePointDrawElement.getParent();
		// A point drawn on a connection line is keyed by the ids of the line's two ends. Any other
		// parent is treated as a module and keyed by its id with the target "-1". The parent must
		// be non-null, because its value is read in the else branch.
		if (testModePointParent instanceof ConnectionLine connectionLine ) {
			DrawElementValue sourceValue = connectionLine.getSource().getDrawElementValue();
			DrawElementValue targetValue = connectionLine.getTarget().getDrawElementValue();
			return breakPoints.getCondition(workflowIdentifier, sourceValue.getId(), targetValue.getId());
		} else {
			DrawElementValue parentValue = testModePointParent.getDrawElementValue();
			return breakPoints.getCondition(workflowIdentifier, parentValue.getId(), "-1");
		}
	}

	public void setBreakPointCondition(WorkflowIdentifier workflowIdentifier, TestModePointDrawElement testModePointDrawElement, IBISPropertyHandler conditionHandler) {
		// A null or empty handler is ignored, so any condition stored earlier for that point stays
		// in place.
		if( conditionHandler != null && !conditionHandler.isEmpty() ) {
			DrawElement testModePointParent = testModePointDrawElement.getParent();
			if (testModePointParent instanceof ConnectionLine connectionLine ) {
				DrawElementValue sourceValue = connectionLine.getSource().getDrawElementValue();
				DrawElementValue targetValue = connectionLine.getTarget().getDrawElementValue();
				breakPoints.setCondition(workflowIdentifier, sourceValue.getId(), targetValue.getId(), conditionHandler);
			} else {
				DrawElementValue parentValue = testModePointParent.getDrawElementValue();
				breakPoints.setCondition(workflowIdentifier, parentValue.getId(), "-1", conditionHandler);
			}
		} else {
			// The isDebugEnabled check avoids the tracing call when debug output is off.
			if( Tracer.isDebugEnabled() ) {
				Tracer.debug( "No breakpoint condition set. Ignore." );
			}
		}
	}

}
