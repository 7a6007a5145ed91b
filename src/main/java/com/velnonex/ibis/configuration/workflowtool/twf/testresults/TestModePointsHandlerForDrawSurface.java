/*
 * Places and removes test-mode point markers on the workflow drawing held by the test panel's
 * DrawModel. Markers come from two sources: stored start and break points, given as source/target
 * module ID pairs, and generated result entries, given as from/to module IDs where a "@@@Begin"
 * name is redirected to a container's child. Each pair is mapped to the connection line between
 * two modules, or to one module when only one ID resolves. The single-connection and result-entry
 * paths first call existsAlreadyTestModePoint, which scans the model for a marker of given types
 * on the same element, so they don't stack markers. Every removal goes through
 * removeTestModePoint, and the bulk removals choose their markers through a
 * TestModePointsProcessor callback.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;

public class TestModePointsHandlerForDrawSurface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(TestModePointsHandlerForDrawSurface.class);
	
	/**
	 * Supplies the draw model, the stored-point and result containers, connection line lookup and
	 * the currently shown workflow; the handler keeps no other state.
	 */
	private final DrawPanelTechnicalWorkflowTestBase testPanel;
	
	
	public TestModePointsHandlerForDrawSurface(final DrawPanelTechnicalWorkflowTestBase testPanel) {
		super();
		
		this.testPanel = testPanel;
	}
	
	
	/**
	 * Adds a type 0 marker with no duplicate check and returns it so the caller can keep or remove
	 * it.
	 */
	public TestModePointDrawElement addStartPoint(final DrawElement drawElement) {
		final TestModePointDrawElement testModePointDrawElement = new TestModePointDrawElement(drawElement, 0);
		
		testPanel.getModel().add(testModePointDrawElement);

		return testModePointDrawElement;
	}
	
	/**
	 * Same as addStartPoint but with type 1, again with no duplicate check.
	 */
	public TestModePointDrawElement addBreakPoint(final DrawElement drawElement) {
		final TestModePointDrawElement testModePointDrawElement = new TestModePointDrawElement(drawElement, 1);
		
		testPanel.getModel().add(testModePointDrawElement);

		return testModePointDrawElement;
	}

	/**
	 * Rebuilds the markers for the workflow on display: stored type 0 points, then stored type 1
	 * points, then each generated entry. The order matters because createTestModePoints skips a
	 * connection line that already has a type 0 or 1 marker, so stored points take precedence over
	 * generated type 3 markers on the same line.
	 */
	public void addTestModePoints() {
		final WorkflowIdentifier currentWorkflowIdentifier = testPanel.getCurrentWorkflowIdentifier();

		
		//from stored
		final TestModePointsSingleTypeOfWorkflow startPoints = testPanel.getTestPointsContainer().getStartPoints(currentWorkflowIdentifier);
		addTestModePoints(startPoints, 0);

		final TestModePointsSingleTypeOfWorkflow breakPoints = testPanel.getTestPointsContainer().getBreakPoints(currentWorkflowIdentifier);
		addTestModePoints(breakPoints, 1);

		//from generated
		final ArrayList<TestResultEntries> workflowsTestResultsEntries = testPanel.getTestResultsContainer().getTestResultEntries(currentWorkflowIdentifier);
		// No result entries for this workflow comes back as null, and then only the stored points
		// are drawn.
		if (workflowsTestResultsEntries != null) {
			for (TestResultEntries testResultEntries : workflowsTestResultsEntries) {
				for (TestResultEntry testResultEntry : testResultEntries) {
					createTestModePoints(testResultEntry);
				}
			}
		}
	}


	/**
	 * For each stored pair, resolves both IDs (flag true) and picks the anchor: only the target
	 * found puts the marker on the target module; both found puts it on their connection line, or
	 * nowhere if there is none; only the source found puts it on the source; neither found adds
	 * nothing. Example: pair ("A","B") with both modules connected gives one marker on the line
	 * A→B. This path does no duplicate check.
	 */
	private void addTestModePoints(final TestModePointsSingleTypeOfWorkflow points, final int testModePointType) {
		if ((points == null) || points.isEmpty()) {
			return;
		}

		final DrawModel drawModel = testPanel.getModel();
		for (String sourceModuleId : points.getSourceModuleIDs()) {
			final DrawElement sourceModule = drawModel.getDrawElementById(sourceModuleId, true);

			for (String targetModuleId : points.getTargetModuleIDs(sourceModuleId)) {
				final DrawElement targetModule = drawModel.getDrawElementById(targetModuleId, true);

				if ((sourceModule == null) && (targetModule != null)) {
					//-> point on targetModule
					drawModel.add(new TestModePointDrawElement(targetModule, testModePointType));
					continue;
				}

				if ((sourceModule != null) && (targetModule != null)) {
					final ConnectionLine connectionLine = testPanel.getConnectionLine(sourceModule, targetModule);

					if (connectionLine != null) {
						//on connection
						drawModel.add(new TestModePointDrawElement(connectionLine, testModePointType));
					}
					continue;
				}

				if ((sourceModule != null) && (targetModule == null)) {
					//-> point on sourceModule
					drawModel.add(new TestModePointDrawElement(sourceModule, testModePointType));
				}
			}
		}
	}


	/**
	 * Start point on connection line
	 * 
	 * @param newSourceId Id of the source module of the connection line
	 * @param newTargetId Id of the target module of the connection line
	 */
	protected void addStartPointInConnectionLine(String newSourceId, String newTargetId) {
		final DrawModel drawModel = testPanel.getModel();
		final DrawElement sourceModule = drawModel.getDrawElementById(newSourceId, true);
		final DrawElement targetModule = drawModel.getDrawElementById(newTargetId, true);

		final ConnectionLine connectionLine = testPanel.getConnectionLine(sourceModule, targetModule);
		if (connectionLine != null) {
			// Skipped when the line already has a type 0, 3 or 1 marker, so a start point is never
			// added over a break point or a generated marker.
			if (!existsAlreadyTestModePoint(connectionLine, new int[] {0, 3, 1})) {
				drawModel.add(new TestModePointDrawElement(connectionLine, 0));
			}
		}
	}
	
	/**
	 * Mirrors addStartPointInConnectionLine with type 1; it checks the same types, so an existing
	 * start point on the line blocks a break point.
	 */
	protected void addBreakPointInConnectionLine(String newSourceId, String newTargetId) {
		final DrawModel drawModel = testPanel.getModel();
		final DrawElement sourceModule = drawModel.getDrawElementById(newSourceId, true);
		final DrawElement targetModule = drawModel.getDrawElementById(newTargetId, true);

		final ConnectionLine connectionLine = testPanel.getConnectionLine(sourceModule, targetModule);
		if (connectionLine != null) {
			if (!existsAlreadyTestModePoint(connectionLine, new int[] {0, 3, 1})) {
				drawModel.add(new TestModePointDrawElement(connectionLine, 1));
			}
		}
	}
	

	/**
	 * Turns one result entry into at most one marker, since the three branches at the end exclude
	 * each other: only from resolved, both resolved and different, or both resolved and identical.
	 */
	public void createTestModePoints(final TestResultEntry testResultEntry) {
		if (testResultEntry == null) {
			return;
		}

		// An entry for which StringUtil.isSet reports a result message produces no marker.
		if (StringUtil.isSet(testResultEntry.getResultMessage())) {
			return;
		}

		if (!testPanel.isThisWorkflowInDisplay(testResultEntry.getWorkflowIdentifier())) {
			//skipping entry, cause it's workflow is not displayed
			Tracer.debug("createTestModePoints: skipping given entry; corresponding workflow '" + testResultEntry.getWorkflowIdentifier() + "' is currently not being displayed");
			return;
		}

		// Looked up without the boolean flag that the stored-point paths pass.
		DrawElement fromDrawElement = testPanel.getModel().getDrawElementById(testResultEntry.getFromModuleId());
		DrawElement toDrawElement   = testPanel.getModel().getDrawElementById(testResultEntry.getToModuleId());

		//if the from module name denotes the begin of the EL draw element,
		//then use its inbound child as from element
		if ((fromDrawElement instanceof ELDrawElement) &&
						((((ELDrawElement)fromDrawElement).getWorkflowModuleIdentifier() + "@@@Begin").equals(testResultEntry.getFromModuleName()))) {
			// Example: for an EL element whose workflow module identifier is "Sub", a from-module
			// name of "Sub@@@Begin" moves the marker onto its inbound child; if that child is null
			// the entry is then handled as unresolved.
			fromDrawElement = ((ELDrawElement)fromDrawElement).getInboundChild();
		}

		//same for to element
		if ((toDrawElement instanceof ELDrawElement) &&
						((((ELDrawElement)toDrawElement).getWorkflowModuleIdentifier() + "@@@Begin").equals(testResultEntry.getToModuleName()))) {
			toDrawElement = ((ELDrawElement)toDrawElement).getInboundChild();
		}

		// if the from module name denotes the begin of the PartnerManagement, then use its child as from element
		if (fromDrawElement instanceof PartnerManagement &&
						"PartnerManagement@@@Begin".equals(testResultEntry.getFromModuleName())) {
			// Unlike the EL and TransactionScope cases, the name compared here is fixed rather
			// than built from the element, and the redirect goes to getChild.
			fromDrawElement = ((PartnerManagement) fromDrawElement).getChild();
		}

		// same for to element
		if (toDrawElement instanceof PartnerManagement &&
						"PartnerManagement@@@Begin".equals(testResultEntry.getToModuleName())) {
			toDrawElement = ((PartnerManagement) toDrawElement).getChild();
		}
		if (fromDrawElement instanceof TransactionScope &&
						"TransactionScope@@@Begin".equals(testResultEntry.getFromModuleName())) {
			fromDrawElement = ((TransactionScope) fromDrawElement).getInboundChild();
		}

		// same for to element
		if (toDrawElement instanceof TransactionScope &&
						"TransactionScope@@@Begin".equals(testResultEntry.getToModuleName())) {
			toDrawElement = ((TransactionScope) toDrawElement).getInboundChild();
		}

		//last message point?
		if ((fromDrawElement != null) && (toDrawElement == null)) {
			// Adds type 2 on the from element unless it already has a type 0 or 2 marker and
			// unless the panel reports a start point for the from module ID.
			if (!existsAlreadyTestModePoint(fromDrawElement, new int[] {0, 2})) {
				if (!testPanel.existsStartPoint(null, testResultEntry.getFromModuleId())) {
					testPanel.getModel().add(new TestModePointDrawElement(fromDrawElement, 2));
				}
			}
		}

		// Two different elements: type 3 goes on their connection line, unless the line already
		// has a type 0, 3 or 1 marker; without a line nothing is added.
		if ((fromDrawElement != null) && (toDrawElement != null) && (fromDrawElement != toDrawElement)) {
			final ConnectionLine connectionLine = testPanel.getConnectionLine(fromDrawElement, toDrawElement);
			if (connectionLine != null) {
				if (!existsAlreadyTestModePoint(connectionLine, new int[] {0, 3, 1})) {
					testPanel.getModel().add(new TestModePointDrawElement(connectionLine, 3));
				}
			}
		}

		// from and to are the same element, for example after both names redirect to one child, so
		// type 3 goes on the element itself; this check omits type 0.
		if ((fromDrawElement != null) && (toDrawElement != null) && (fromDrawElement == toDrawElement)) {
			if (!existsAlreadyTestModePoint(fromDrawElement, new int[] {3, 1})) {
				testPanel.getModel().add(new TestModePointDrawElement(fromDrawElement, 3));
			}
		}
	}


	/**
	 * Check if the draw element has already a certain test mode point
	 *
	 * @param drawElement    Draw element to check test mode point
	 * @param testModePointTypes Test mode points types to check
	 * @return Has it the certain test mode point type?
	 */
	public boolean existsAlreadyTestModePoint(final DrawElement drawElement, final int[] testModePointTypes) {
		// Scans every marker in the model and compares its parent by identity, not equals; it
		// returns true on the first listed type that matches, and an empty type array always gives
		// false.
		for (TestModePointDrawElement testModePointDrawElement : testPanel.getModel().getDrawElementsByClass(TestModePointDrawElement.class)) {
			if (testModePointDrawElement.getParent() == drawElement) {
				for (int testModePointType : testModePointTypes) {
					if (testModePointType == testModePointDrawElement.getType()) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	
	public void removeExistingTestModePoint(final ConnectionLine connectionLine) {
		// AnchoredChildren looks up the marker anchored on the line; a null result is ignored by
		// removeTestModePoint.
		removeTestModePoint(AnchoredChildren.getTestModePoint(connectionLine));
	}
	
	public void removeTestModePoint(final TestModePointDrawElement testModePointDrawElement) {
		if (testModePointDrawElement != null) {
			// Detaches the marker from AnchoredChildren before removing it from the model; a null
			// argument does nothing.
			AnchoredChildren.removeTestModePoint(testModePointDrawElement);
			testPanel.getModel().remove(testModePointDrawElement);
		}
	}
	
	
	/**
	 * Keeps only the markers isBreakPoint reports; stored start points and all generated markers
	 * are removed.
	 */
	public void removeAllTestModePointsExceptBreakPoints() {
		processAllTestModePoints(new TestModePointsProcessor() {
			public void process(TestModePointDrawElement testModePointDrawElement) {
				if (!testModePointDrawElement.isBreakPoint()) {
					removeTestModePoint(testModePointDrawElement);
				}
			}
		});
	}
	
	/**
	 * Removes only the markers reporting isWatchPoint or isInputWatchPoint; every other type
	 * stays.
	 */
	public void removeAllWatchTestModePoints() {
		processAllTestModePoints(new TestModePointsProcessor() {
			public void process(TestModePointDrawElement testModePointDrawElement) {
				if (testModePointDrawElement.isWatchPoint() || testModePointDrawElement.isInputWatchPoint()) {
					removeTestModePoint(testModePointDrawElement);
				}
			}
		});
	}
	
	public void removeAll() {
		processAllTestModePoints(new TestModePointsProcessor() {
			public void process(TestModePointDrawElement testModePointDrawElement) {
				removeTestModePoint(testModePointDrawElement);
			}
		});
	}
	
	
	private void processAllTestModePoints(final TestModePointsProcessor processor) {
		// A null model or processor makes the whole pass a no-op.
		if ((testPanel.getModel() != null) && (processor != null)) {
			for (TestModePointDrawElement testModePoint : testPanel.getModel().getDrawElementsByClass(TestModePointDrawElement.class)) {
				processor.process(testModePoint);
			}
		}
	}
	
}
