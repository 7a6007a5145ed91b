/*
 * Represents a rule instance that takes its definition from a master rule, found by UUID through a
 * LinkedRuleDataLoader. The master is loaded lazily and cached. It is loaded again when the loader
 * reports it stale or the UUID changes. When it can't be loaded, a shared empty master takes its
 * place, so callers never get null. Type, abstract, XPath, schema and organigram are read from the
 * master. The instance keeps its own variables, which are matched to the master's variable names
 * each time they are read.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;

public class SingleRuleInstanceData extends AbstractRuleData implements SingleRuleData {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(SingleRuleInstanceData.class);
	
	private static final String ELEMENT_NAME_MASTER_RULE_UUID = "masterRule";

	/**
	 * Fallback returned when no master can be loaded; one object serves every instance, and
	 * getVariables recognizes it by identity.
	 */
	private final static SingleRuleData EMPTY_MASTER_RULEDATA = new SingleRuleMasterData();
	
	private final RuleVariables variables;

	private String masterRuleUUID;

	/**
	 * Transient, so after deserialization it is null and the next getMasterRuleData call loads the
	 * master again.
	 */
	private transient SingleRuleData masterRuleData = null;
	
	private final LinkedRuleDataLoader ruleDataLoader;

	public SingleRuleInstanceData(final String masterRuleUUID, final LinkedRuleDataLoader ruleDataLoader) {
		this.masterRuleUUID = masterRuleUUID;
		this.ruleDataLoader = ruleDataLoader;
		this.variables = new RuleVariables();
	}

	public SingleRuleInstanceData(final Element ruleElement, final LinkedRuleDataLoader ruleDataLoader) {
		super(ruleElement);
		this.variables = new RuleVariables(ruleElement.element("variables"));
		this.masterRuleUUID = ruleElement.elementText(ELEMENT_NAME_MASTER_RULE_UUID);
		this.ruleDataLoader = ruleDataLoader;
	}
	
	/**
	 * Only the presence of the masterRule child decides, whatever its text; this is what tells
	 * instance XML from master XML.
	 */
	public static boolean isSingleRuleInstanceDataElement(final Element ruleElement) {
		return ruleElement.element(ELEMENT_NAME_MASTER_RULE_UUID) != null;
	}
	
	/**
	 * Instances cannot serve as masters, matching the check in loadMasterRuleData that drops a
	 * loaded instance.
	 */
	public static boolean isValidMasterRuleData(final RuleData ruleData) {
		return ruleData != null && !(ruleData instanceof SingleRuleInstanceData);
	}

	public void setMasterRuleUUID(final String masterRuleUUID) {
		this.masterRuleUUID = masterRuleUUID;
		// Clearing the cache makes the next getMasterRuleData call load the master for the new
		// UUID.
		this.masterRuleData = null;
	}

	public String getMasterRuleUUID() {
		return this.masterRuleUUID;
	}
	
	public boolean isMasterDataMissing() {
		// Calls the loader directly, bypassing and not updating the cache, so each call loads
		// again.
		return this.loadMasterRuleData() == null;
	}
	
	/**
	 * Copies the master's portal process roles and names the instance after the master plus a
	 * suffix. For example, master "Approve" gives "Approve_Instance" when the configuration suite
	 * isn't running; otherwise the suffix is the localized text.
	 */
	public void initDefaultsFromMaster() {
		this.setAllPortalProcessRoles(this.getMasterRuleData().getAllPortalProcessRoles());
		String defaultNameSuffix = "_Instance";
		if (IBISConfigurationSuite.isInstantiated()) {
			defaultNameSuffix = IBISConfigurationSuite.getLangString("Repository.businessRules.add.dialog.newRuleInstanceNameSuffix");
		}
		this.setName(this.getMasterRuleData().getName() + defaultNameSuffix);
	}

	@Override
	protected String getRootElementName() {
		return SingleRuleData.ROOT_ELEMENT_NAME;
	}

	/**
	 * Side effect: reconciles this instance's variables with the master's list on every call in
	 * which the master could be loaded.
	 */
	@Override
	public RuleVariables getVariables() {
		final RuleVariables masterVariables = this.getMasterRuleData().getVariables();
		// Skips syncing while the fallback is in use, so an unloadable master does not replace the
		// instance's variables with the fallback's list; the field is read after getMasterRuleData
		// has set it.
		if (this.masterRuleData != EMPTY_MASTER_RULEDATA && !this.isVariableListInSync(masterVariables)) {
			this.syncVariableList(masterVariables);
		}
		return this.variables;
	}
	
	/**
	 * In sync only when sizes match and every master variable name has an instance variable of
	 * that name; values are not compared.
	 */
	private boolean isVariableListInSync(final RuleVariables masterVariables) {
		if (masterVariables.size() != this.variables.size()) {
			return false;
		}
		for (final RuleVariable masterVar : masterVariables.getVariables()) {
			final RuleVariable correspondingInstanceVariable = this.variables.getVariable(masterVar.getName());
			if (correspondingInstanceVariable == null || !correspondingInstanceVariable.getName().equals(masterVar.getName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Rebuilds the list in the master's order. An instance variable with a matching name is kept
	 * with its current state, a master variable the instance lacks is added as a copy, and
	 * instance variables the master no longer has are dropped.
	 */
	private void syncVariableList(final RuleVariables masterVariables) {
		Tracer.debug("syncVariableList()");
		final List<RuleVariable> newRuleVariablesList = new ArrayList<RuleVariable>();
		for (final RuleVariable masterVar : masterVariables.getVariables()) {
			RuleVariable correspondingInstanceVariable = this.variables.getVariable(masterVar.getName());
			if (correspondingInstanceVariable == null) {
				correspondingInstanceVariable = masterVar.copy();
				newRuleVariablesList.add(correspondingInstanceVariable);
			} else {
				correspondingInstanceVariable.setName(masterVar.getName());
				newRuleVariablesList.add(correspondingInstanceVariable);
			}
		}
		this.variables.setVariables(newRuleVariablesList);
	}

	@Override
	public List<RuleVariable> getVariablesList() {
		return this.getVariables().getVariables(false);
	}

	@Override
	public List<RuleVariable> getVariablesList(final boolean omitVariableWrapperVars) {
		return this.getVariables().getVariables(omitVariableWrapperVars);
	}

	@Override
	public void setVariables(final List<RuleVariable> ruleVariables) {
		this.variables.setVariables(ruleVariables);
	}

	@Override
	public boolean isRuleSet() {
		return false;
	}

	@Override
	public boolean isSingleRule() {
		return true;
	}

	@Override
	public Document asDom4JDocument() {
		final Document dom4JDocument = super.asDom4JDocument();
		// Written even for a null UUID, as an empty element, so isSingleRuleInstanceDataElement
		// still recognizes the XML when it is read back.
		final Element masterRuleElement = dom4JDocument.getRootElement().addElement(ELEMENT_NAME_MASTER_RULE_UUID);
		if (this.masterRuleUUID != null) {
			masterRuleElement.setText(this.masterRuleUUID);
		}
		// Goes through getVariables, so the variables written out have been synced with the master
		// first.
		dom4JDocument.getRootElement().add(this.getVariables().asDom4JElement());
		return dom4JDocument;
	}
	
	public SingleRuleData getMasterRuleData() {
		// Loads when nothing is cached or the loader reports a reload is needed; once the fallback
		// is cached, only the loader's report triggers another attempt.
		if (this.masterRuleData == null || this.ruleDataLoader.isRuleDataReloadNeeded(this.masterRuleUUID)) {
			this.masterRuleData = this.loadMasterRuleData();
			if (this.masterRuleData == null) {
				this.masterRuleData = EMPTY_MASTER_RULEDATA;
			}
		}
		return this.masterRuleData;
	}
	
	/**
	 * Returns null for an unset UUID, a loader error (logged as a warning), no result, or a result
	 * that is itself an instance, so instances never chain.
	 */
	private SingleRuleData loadMasterRuleData() {
		if (StringUtil.isNotSet(this.masterRuleUUID)) {
			return null;
		}
		RuleData loadedRuleData = null;
		try {
			loadedRuleData = this.ruleDataLoader.loadRuleData(this.masterRuleUUID);
		} catch (final VelnonexException e) {
			Tracer.warn("error loading master rule data:" + e.getMessage());
		}
		if (loadedRuleData == null || loadedRuleData instanceof SingleRuleInstanceData) {
			return null;
		}
		return (SingleRuleData) loadedRuleData;
	}

	/**
	 * This and the getters below keep nothing of their own and read from the master, or from the
	 * empty fallback when it cannot be loaded.
	 */
	@Override
	public Type getRuleType() {
		return this.getMasterRuleData().getRuleType();
	}

	@Override
	public String getAbstract() {
		return this.getMasterRuleData().getAbstract();
	}
	
	@Override
	public TranslatableText getTranslatableAbstract() {
		return this.getMasterRuleData().getTranslatableAbstract();
	}
	
	@Override
	public String getXPath() {
		return this.getMasterRuleData().getXPath();
	}
	
	@Override
	public Map<String, String> getXPathNamespaces() {
		return this.getMasterRuleData().getXPathNamespaces();
	}
	
	@Override
	public String getXPathVersion() {
		return this.getMasterRuleData().getXPathVersion();
	}
	
	@Override
	public String getSchemaFilePath() {
		return this.getMasterRuleData().getSchemaFilePath();
	}
	
	@Override
	public QName getSchemaElementName() {
		return this.getMasterRuleData().getSchemaElementName();
	}

	@Override
	public WorkflowUID getOrganigramUID() {
		return this.getMasterRuleData().getOrganigramUID();
	}
}
