/*
 * Finds and rewrites the repository references stored inside a BPM rule: the contained rule UUIDs
 * of a rule set, the master rule UUID of a rule instance, and the schema file path of a single
 * rule master. createInstance loads the rule from one of two sources and returns null when loading
 * is impossible. The first source is the raw node content of an IBISNodeDataWrapper; otherwise
 * BpmRuleAccess loads it for the context's tag. findReferences and migrateReferences both dispatch
 * on the same order of rule kinds: rule set, then instance data, then master data. Migration edits
 * the loaded rule data in place and, when something changed, serializes the whole rule back into
 * the data wrapper as new file content.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.LinkedRuleDataLoader;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleInstanceData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleMasterData;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link RepositoryReferenceFinder} for searching
 * repository references of types UUID and path inside BPM rules.
 * 
 * @see RepositoryReferenceInfo
 */
public class InsideBpmRuleFinder extends BaseInsideRepositoryObjectFinder {

	private static final IBISTracer Tracer = IBISTracer.getTracer(InsideBpmRuleFinder.class);
	
	
	/**
	 * Factory method.
	 * 
	 * Can return NULL if the repository object is not a rule or the BPM rule cannot be loaded!
	 * 
	 * @param finderContext
	 * @param repositoryObject
	 * @param dataWrapper
	 * @return
	 */
	public static InsideBpmRuleFinder createInstance(FinderContext finderContext,
			                                         RepositoryObject repositoryObject,
			                                         RepositoryDataWrapper dataWrapper) {
		// Non-rule objects yield null rather than an exception, so callers must check the returned
		// finder.
		if (!(repositoryObject instanceof RepositoryRule)) {
			Tracer.warn("createInsideBusinessRuleFinder() cannot create Finder: given repositoryObject is not a RepositoryRule");
			return null;
		}
		
		BpmRule bpmRule = null;
		try {
			
			// A node wrapper already holds the file content, so the rule is parsed from that
			// content. Any other wrapper loads the rule through BpmRuleAccess using the context's
			// tag name.
			if (dataWrapper instanceof IBISNodeDataWrapper) {
				IBISNode ibisNode = ((IBISNodeDataWrapper)dataWrapper).getIBISNode();
				// if no User object is available we must assume the rule
				// is not open in the designer for editing, otherwise it would be opened
				// by the current user
				String userName = null;
				bpmRule = BpmRule.Factory.newInstance(
						(RepositoryRule) repositoryObject, 
						finderContext.getTagName(),
						userName,
						loadRuleData(ibisNode));
				
			} else {
				bpmRule =
					BpmRuleAccess.getInstance().get(repositoryObject,
													finderContext.getTagName());
			}

		} catch (VelnonexException e) {
			
			// A load failure is traced only at debug level. bpmRule stays null, so the factory
			// returns null below.
			Tracer.debug("createInsideBusinessRuleFinder() error loading BPM rule: " + e.getMessage());
		}
		
		if (bpmRule == null) {
			return null;
		}
		
		return new InsideBpmRuleFinder(finderContext,
											   bpmRule, 
											   dataWrapper);	
	}
	
	/**
	 * Parses the node's content stream into RuleData. The linked-rule loader is built with null
	 * tag and user. Its loadRuleData returns null and it never asks for a reload, so linked rules
	 * are not resolved while parsing.
	 */
	private static RuleData loadRuleData(IBISNode ibisNode) throws VelnonexException {
		String tagName = null;
		String userName = null;
		
		LinkedRuleDataLoader ruleDataLoader = new BpmRule.LinkedRuleDataLoaderImpl(tagName, userName) {
			private static final long serialVersionUID = 1L;

			@Override
			public RuleData loadRuleData(String ruleUUID) throws VelnonexException {
				return null;
			}

			@Override
			public boolean isRuleDataReloadNeeded(String ruleUUID) {
				return false;
			}
			
		};
		
		RuleData ruleData;

		// Every exception, including XML parse errors, is wrapped in VelnonexException so
		// createInstance handles all of them in one catch.
		try {
            ruleData =
            	RuleData.Factory.newInstance(XmlUtil.getDocument(ibisNode.getIBISContentStream()),
            			                     ruleDataLoader);
		} catch (Exception e) {
			// Wrapping every failure lets createInstance handle it in its single VelnonexException
			// catch and return null.
			throw new VelnonexException("Error reading bpmRule", e);
		}

		return ruleData;
	}
	
	
	/**
	 * This is the loaded rule that findReferences reads and that migrateReferences modifies in
	 * place before writing it back.
	 */
	private final BpmRule bpmRule;
	
	
	/**
	 * Constructor.
	 * 
	 * @param finderContext
	 * @param bpmRule
	 * @param dataWrapper
	 */
	public InsideBpmRuleFinder(
			FinderContext finderContext,
			BpmRule bpmRule,
			RepositoryDataWrapper dataWrapper) {
		
		// The repository object is taken from the rule itself. BUSINESS_RULE is the reference type
		// of this rule as a container.
		super(finderContext,
			  bpmRule.getRepositoryObject(),
			  dataWrapper,
			  RepositoryReferenceInfo.Type.BUSINESS_RULE);
		
		this.bpmRule = bpmRule;
	}

	@Override
	public void findReferences(
			Filter filter,
			List<RepositoryReferenceInfo> resultList) {

		// A rule set yields one BUSINESS_RULE reference per contained UUID. The UUIDs come from a
		// Set, so each appears at most once.
		if (bpmRule.isRuleSet()) {
			RuleSetData ruleSetData = (RuleSetData) bpmRule.getRuleData();
			
			Set<String> containedRuleUUIDs = ruleSetData.getContainedRuleUUIDs();
			for (String containedRuleUUID : containedRuleUUIDs) {
				RepositoryReferenceInfo containedRuleRefInfo =
							createRepositoryReferenceInfoWithUUID(containedRuleUUID,
																  RepositoryReferenceInfo.Type.BUSINESS_RULE);
				addToResultListIfApplicable(containedRuleRefInfo, filter, resultList);
			}			
			
		} else if (bpmRule.getRuleData() instanceof SingleRuleInstanceData) {
			SingleRuleInstanceData singleRuleInstanceData = (SingleRuleInstanceData) bpmRule.getRuleData();
			
			// A rule instance yields one reference, to its master rule's UUID.
			RepositoryReferenceInfo masterRuleRefInfo =
				createRepositoryReferenceInfoWithUUID(singleRuleInstanceData.getMasterRuleUUID(),
													  RepositoryReferenceInfo.Type.BUSINESS_RULE);
			addToResultListIfApplicable(masterRuleRefInfo, filter, resultList);
			
		} else if (bpmRule.getRuleData() instanceof SingleRuleMasterData) {
			SingleRuleMasterData singleRuleMasterData = (SingleRuleMasterData) bpmRule.getRuleData();
			
			// A master rule yields an XSD reference only when a schema path is set. Otherwise it
			// contributes nothing.
			if (StringUtil.isSet(singleRuleMasterData.getSchemaFilePath())) {
				RepositoryReferenceInfo schemaRefInfo =
					createRepositoryReferenceInfoWithPath(singleRuleMasterData.getSchemaFilePath(),
														  RepositoryReferenceInfo.Type.XSD);
				addToResultListIfApplicable(schemaRefInfo, filter, resultList);
			}
			
		}
	}

	@Override
	public boolean migrateReferences(Map<String, String> changedPathsMap,
			                         Map<String, String> changedUUIDsMap) {
		// changed ends true only if some mapping was applied and the rule was then written back
		// without error.
		boolean changed = false;
		
		if (bpmRule.isRuleSet()) {
			boolean containedRuleUUIDsChanged = false;
			
			RuleSetData ruleSetData = (RuleSetData) bpmRule.getRuleData();
			
			Set<String> containedRuleUUIDs = ruleSetData.getContainedRuleUUIDs();
			// Mapped UUIDs are replaced and unmapped ones kept, in the set's iteration order.
			// Example: contained {A, B} with map {A→A2} gives [A2, B], and
			// containedRuleUUIDsChanged becomes true.
			List<String> newUUIDsList = new ArrayList<String>(containedRuleUUIDs.size());
			for (String containedRuleUUID : containedRuleUUIDs) {
				if (changedUUIDsMap.containsKey(containedRuleUUID)) {
					newUUIDsList.add(changedUUIDsMap.get(containedRuleUUID));
					Tracer.debug("migrateReferences() migrated UUID in list of contained rules in rule "
												+ getRepositoryObject().getPath());
					containedRuleUUIDsChanged = true;
				} else {
					newUUIDsList.add(containedRuleUUID);
				}
			}
			
			// The list is stored only when at least one UUID was mapped. An untouched rule set is
			// left as it is.
			if (containedRuleUUIDsChanged) {
				ruleSetData.setContainedRuleUUIDs(newUUIDsList);
				changed = true;
			}
			
		} else if (bpmRule.getRuleData() instanceof SingleRuleInstanceData) {
			SingleRuleInstanceData singleRuleInstanceData = (SingleRuleInstanceData) bpmRule.getRuleData();
			
			// Example: master UUID M with map {M→M2} sets the master to M2. An unset master or an
			// unmapped UUID changes nothing.
			if (StringUtil.isSet(singleRuleInstanceData.getMasterRuleUUID())
					&& changedUUIDsMap.containsKey(singleRuleInstanceData.getMasterRuleUUID())) {
				
				singleRuleInstanceData.setMasterRuleUUID(changedUUIDsMap.get(singleRuleInstanceData.getMasterRuleUUID()));
				changed = true;
				Tracer.debug("migrateReferences() migrated master rule UUID in rule instance "
											+ getRepositoryObject().getPath());
			}
			
		} else if (bpmRule.getRuleData() instanceof SingleRuleMasterData) {
			SingleRuleMasterData singleRuleMasterData = (SingleRuleMasterData) bpmRule.getRuleData();

			// The schema path is replaced only when it is set and appears as a key in
			// changedPathsMap.
			if (StringUtil.isSet(singleRuleMasterData.getSchemaFilePath())
					&& changedPathsMap.containsKey(singleRuleMasterData.getSchemaFilePath())) {

				singleRuleMasterData.setSchemaFilePath(changedPathsMap
						.get(singleRuleMasterData.getSchemaFilePath()));
				changed = true;
				Tracer.debug("migrateReferences() migrated schema file path in rule "
											+ getRepositoryObject().getPath());
			}
		}
		
		// The changed rule is serialized into the data wrapper. A write failure is traced,
		// and the method then returns false.
		if (changed) {
			try {
				
				// write the changed rule back as repository file content
				getRepositoryDataWrapper().setRepositoryFileInputStream(
						             XmlUtil.documentToInputStream(bpmRule.asDom4JDocument()));
				
			} catch (VelnonexException e) {
				Tracer.warn("migrateReferences() error setting RepositoryFileInputStream: " + e.getMessage());
				// Resetting the flag tells the caller that nothing was stored, although the
				// in-memory rule data already holds the new values.
				changed = false;
			}
		}
		
		return changed;
	}
	
}
