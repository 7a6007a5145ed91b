/*
 * Finds and migrates repository references inside a workflow's data assignments. These are the
 * rule UUIDs of assignments sourced from a BPM rule, and the repository paths embedded in the
 * inline stylesheets of XSLT-sourced assignments. findReferences walks the assignment list once
 * and tags every result with the location info supplied by the creating finder. Rule UUIDs are
 * de-duplicated within a call, while XSL paths are not. migrateReferences rewrites rule UUIDs and
 * stylesheet paths directly on the assignment objects and reports whether any assignment changed.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * Finder of repository references within a list of data assignments.
 */
public class InsideDataAssignmentsFinder extends BaseRepositoryReferenceFinder {

	private static final IBISTracer Tracer = IBISTracer.getTracer(InsideDataAssignmentsFinder.class);
	
	// the assignments to examine
	private final I_Assignments assignments;
	// information on the workflow location (the method) this object was created from
	private final WorkflowLocationInfo workflowLocationInfo;
	
	/**
	 * Constructor.
	 * 
	 * @param finderContext
	 * @param assignments
	 * @param workflowLocationInfo
	 */
	public InsideDataAssignmentsFinder(
			FinderContext finderContext,
			I_Assignments assignments,
			WorkflowLocationInfo workflowLocationInfo) {
		
		super(finderContext);
		
		this.assignments = assignments;
		// The location info is shared with the creating finder, so results from here point to that
		// workflow module.
		this.workflowLocationInfo = workflowLocationInfo;
	}
	
	@Override
	public void findReferences(
			RepositoryReferenceFinder.Filter filter,
			List<RepositoryReferenceInfo> resultList) {
		
		// UUIDs of business rules already added to the result list
		Set<String> uuidsFound = null;
		
		for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
			
			if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE)
					&& assignment.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE) {
				
				// The cast relies on the from-type check above, which selects rule-sourced
				// assignments.
				String ruleUUID = ((FromBpmRule)assignment.getFrom()).getRuleUUID();
				if (filter.isUUIDMatchOrShouldInspectNested(ruleUUID)) {
					if (uuidsFound == null) {
						uuidsFound = new HashSet<String>();
					}
					
					// avoid duplicates in result list
					if (!uuidsFound.contains(ruleUUID)) {

						// Example: three assignments from rule U produce one result. The UUID is
						// recorded before addToResultListIfApplicable runs, so later occurrences
						// are skipped whether or not that call kept the result.
						RepositoryReferenceInWorkflowInfo result =
							new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE,
									  							  workflowLocationInfo);
						result.setRepositoryObjectUUID(ruleUUID);
						result.setUsageDescriptionLangKey("RuleUsage.DataAssignments");
						uuidsFound.add(ruleUUID);
						
						addToResultListIfApplicable(result, filter, resultList);
					}
				}
			}
			
			if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSL)
					&& assignment.getFromType() == I_SingleAssignment.From.Type.XSLT) {
				
				final String stylesheetContent = ((FromXslt)assignment.getFrom()).getStylesheetContent();
				
				if (StringUtil.isSet(stylesheetContent)) {

					// The stylesheet text is scanned for repository URLs. Each path found becomes
					// its own XSL reference, and the same path in two assignments gives two
					// results.
					final Set<String> pathsInsideXSL =
						FinderUtil.getPathsFromRepositoryURLsInsideXSL(new StringReader(stylesheetContent), 
								                                       null);
					
					for (String containedRepositoryPath : pathsInsideXSL) {
						RepositoryReferenceInWorkflowInfo refInfo =
							new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.XSL,
																  workflowLocationInfo);
						refInfo.setRepositoryObjectPath(containedRepositoryPath);
						
						addToResultListIfApplicable(refInfo, filter, resultList);
					}
				}
			}
		}
	}
	
	@Override
	public boolean migrateReferences(
			Map<String, String> changedPathsMap,
			Map<String, String> changedUUIDsMap) {

		// changed turns true as soon as any single assignment is rewritten.
		boolean changed = false;
		
		for (I_SingleAssignment assignment : assignments
				.getAssignmentList()) {

			// An empty UUID map skips the rule lookup entirely.
			if (!changedUUIDsMap.isEmpty()
					&& assignment.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE) {

				String ruleUUID = ((FromBpmRule) assignment.getFrom())
						.getRuleUUID();
				// A UUID missing from the map gives null, and that assignment keeps its rule.
				String newRuleUUID = changedUUIDsMap.get(ruleUUID);

				if (newRuleUUID != null) {
					((FromBpmRule) assignment.getFrom())
							.setRuleUUID(newRuleUUID);
					Tracer.debug("migrateReferences() migrated reference inside FromBpmRule assignment");
					changed = true;
				}
			}

			if (!changedPathsMap.isEmpty()
					&& assignment.getFromType() == I_SingleAssignment.From.Type.XSLT) {
				final String stylesheetContent = ((FromXslt) assignment
						.getFrom()).getStylesheetContent();

				if (StringUtil.isSet(stylesheetContent)) {

					// A stylesheet that fails to parse is traced at debug level and left
					// unchanged. Its assignment does not count as changed.
					Document stylesheetDoc = null;
					try {
						stylesheetDoc = XmlUtil.getDocument(new StringReader(
								stylesheetContent));
					} catch (VelnonexException e) {
						Tracer.debug("migrateReferences() error parsing stylesheetContent: "
								+ e.getMessage());
					}

					// The stylesheet text is replaced only when FinderUtil reports that it rewrote
					// at least one path. The whole document is then serialized back into the
					// assignment.
					if (stylesheetDoc != null
							&& FinderUtil.migrateReferencesInsideXSL(
									stylesheetDoc, changedPathsMap)) {

						((FromXslt) assignment.getFrom())
								.setStylesheetContent(XmlUtil
										.serialize(stylesheetDoc));
						Tracer.debug("migrateReferences() migrated reference inside FromXslt assignment");
						changed = true;
					}
				}
			}
		}

		// The caller learns whether any assignment object was modified and needs saving.
		return changed;
	}
}
