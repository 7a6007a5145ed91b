/*
 * Works out which organigram entities a user may hand a task to, and hands the task to entities
 * chosen from that set. The allowed targets come from BPM rules. Each rule's XPath runs against an
 * organigram document built by an XSLT, either from the user's own person node or from the whole
 * organigram. Each match becomes an entity element holding a name and an absolute XPath path. The
 * resulting Entities document is stored in workflow variables, and delegateToUnits later resolves
 * those paths again in a freshly built organigram and passes the nodes to the task generator. Both
 * entry points first set the module's user as the current thread's user.
 */
package com.velnonex.ibis.server.rules;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.diagrams.organigram.OrganigramConverter;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.InternalXsltConverter;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.restlet.Request;

/**
 * This class provides methods to get all allowed targets for a task delegation.
 * 
 *
 */
public class TaskDelegation {
	
	/**
	 * Shared by all instances; used for log and debug output and for error messages just before
	 * exceptions are thrown.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(TaskDelegation.class);
	
	/**
	 * Attribute names written on each RuleSet element and entity element of the result document.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	
	/** path prefix of the organigram model */
	public static final String MODEL = "/Model/";
	
	/** node name of orgPerson node */
	public static final String ORG_PERSON = "orgPerson";
	/** node name of orgSubstitutePerson node */
	public static final String ORG_SUBSTITUTE_PERSON = "orgSubstitutePerson";
	/** node name of orgUnit node */
	public static final String ORG_UNIT = "orgUnit";
	/** attribute name of the path of an orgUnit */
	public static final String PATH = "path";
	/** node name for organigram node in condition-object-file */
	public static final String ORGANIGRAM = "organigram";
	/** node name for entities node in condition-object-file */
	public static final String ENTITIES = "Entities";
	/** attribute names of the delegation rule set in the task element */
	public static final String RULE_SET_DELEGATE_ATTRIBUTE = "delegateRuleSet";
	/**
	 * Holds the UUID of the delegation rule; getAllowedDelegateTargetUnits reads it from the task
	 * element and needs it, while a set name without an ID is rejected.
	 */
	public static final String RULE_SET_DELEGATE_ID_ATTRIBUTE = "delegateRuleSetId";
	/** show rules? */
	public static final String SHOW_RULES = "showRules";
	/** name of the module property for RuleSetDelegation */
	public static final String PROPERTY_DELEGATE_TO_RULESETS = "DelegationShowRuleSets";
	
	/**
	 * Of these legacy module property names, this class reads only the two delivery ones, and only
	 * so it can refuse them with an error naming the replacement property.
	 */
	public static final String OLD_PROPERTY_DELIVERY_RULESET_ORGANIGRAM = "RuleSetOrganigram";
	public static final String OLD_PROPERTY_DELIVERY_RULESET = "RuleSet";
	public static final String OLD_PROPERTY_DELIVERY_RULESETS = "RuleSets";
	public static final String OLD_PROPERTY_DELEGATION_RULESET_ORGANIGRAM = "RuleSetOrganigramDelegate";
	public static final String OLD_PROPERTY_DELEGATION_RULESET = "RuleSetDelegate";
	
	/**
	 * The module properties read by getTaskDeliveryRules: one rule ID, and a list whose entry
	 * names are rule IDs.
	 */
	public static final String PROPERTY_TASK_DELIVERY_RULE_ID = "TaskDeliveryRuleID";
	public static final String PROPERTY_TASK_DELIVERY_RULE_IDS = "TaskDeliveryRuleIDs";
	public static final String PROPERTY_TASK_DELEGATION_RULE_ID = "TaskDelegationRuleID";
	
	/**
	 * Built on the first getOrganigram call and then reused by every instance, so the stylesheet
	 * resource is read once.
	 */
	private static InternalXsltConverter __organigramToSimpleConverter;
	
	public TaskDelegation(){
		
	}
	
	/**
	 * Looks the module's property handler up by form instance through the task generator;
	 * getAllowedDelegateTargetUnits and delegateToUnits both read ISModuleName from it.
	 */
	private IBISPropertyHandler getModuleProperties(String id) throws VelnonexException{
		return ServerComponentRegistry.getInstance().getTaskGenerator().getPropertyHandlerForModule(id);
	}
	
	/**
	 * May return null, so callers check the result before reading ISTagName from it.
	 */
	private IBISPropertyHandler getWFVariables(String id){
		return ServerComponentRegistry.getInstance().getTaskGenerator().getWFVariablesForTaskModule(id);
	}
	
	/**
	 * Returns the valid delegation targets for the given user and the given module instance. Targets are
	 * calculated using the organigram of the delegation rule. If no organigram can be found or no organigram
	 * is set in the delegation rule, this method returns an empty document with "Entities" root. If the
	 * request is not null, the role list of the user is taken from the request, otherwise all roles of the
	 * user are used, e.g. for a delegation by rule. 
	 * 
	 * @param request the request.
	 * @param user the user name.
	 * @param formInstance the form instance PID.
	 * @param tenant the tenant to get the role list for, if role restriction is enabled.
	 * @return a document representing entities.
	 * @throws VelnonexException if an error occurs.
	 */
	public Document getAllowedDelegateTargetUnits(Request request, String user, String formInstance, String tenant) throws VelnonexException {
		// The log text joins "form" and the form instance with no separator.
		Tracer.log("getAllowedDelegateTargetUnits() user: " + user + "; form" + formInstance);
		// find the organigram data via the delegation rule
		WorkflowData organigramData = null;
		IBISPropertyHandler variables = null;
		List<BpmRule> rules = new ArrayList<BpmRule>();
		
		// The module name leads to the module's data, and its owner becomes the current thread's
		// user before the task element and the rules are read.
		IBISPropertyHandler properties = getModuleProperties(formInstance);
		String moduleName = properties.getProperty("ISModuleName");
		String moduleUser = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName).getUser();
		IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(moduleUser);
		Element task = ServerComponentRegistry.getInstance().getTaskGenerator().getTaskAsElement(formInstance);
		// get rule ID from task element
		String delegateRuleSetID = task.attributeValue(RULE_SET_DELEGATE_ID_ATTRIBUTE);
		if (StringUtil.isSet(delegateRuleSetID)) {
			// get tag
			String tagName = null;
			variables = getWFVariables(formInstance);
			if (variables != null) {
				// The tag picks the rule version; getOrganigramData turns "head" into null.
				tagName = variables.getProperty("ISTagName");
			}
			Tracer.debug("getAllowedDelegateTargetUnits(): Getting rule '"+delegateRuleSetID+"'" + (tagName != null ? "; using tag '"+tagName+"'" : ""));

			// The rules list is filled here and reused below for computing the targets, so the
			// rule is fetched only once.
			organigramData = getOrganigramData(organigramData, rules, delegateRuleSetID, tagName);
		}
		else {
			noTaskDelegationRuleIdGiven(task);
		}
		Document result;
		// organigramData stays null when there is no rule ID or the rule names no organigram UID.
		if (organigramData != null){
			// compute restrictDelegationToRole stuff
			result = getResultDocument(request, user, tenant, organigramData, task);
			// return if restricted.
			if (result != null) {
				return result;
			}
			// get the organigram as document
			Document organigram = getOrganigram(null, organigramData.getWorkflowName());
			if (variables == null) {
				variables = getWFVariables(formInstance);
			}
			// The DelegationShowRuleSets flag defaults to false and only ends up as the showRules
			// attribute of the result root.
			result = getRuleSetTargets(user, variables, properties.getBoolProperty(PROPERTY_DELEGATE_TO_RULESETS, false), rules, organigramData.getWorkflowName(), organigram);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(" getAllowedDelegateTargetUnits() ruleSetTargets: " + result.asXML());
			}
			// Stores the computed targets as the ISTaskDelegationTargets workflow variable, so
			// they are available later in the workflow.
			XMLDocumentProperty entities = new XMLDocumentProperty("ISTaskDelegationTargets", result);
			variables.setProperty(entities);
		}
		else {
			// This bare root has no organigram attribute, so delegateToUnits treats its (absent)
			// children as direct targets.
			result = DocumentHelper.createDocument(DocumentHelper.createElement(ENTITIES));
		}
		return result;		
	}

	/**
	 * Throws only when a rule name is set without an ID; when neither is set, the caller goes on
	 * with no organigram and returns empty Entities.
	 */
	private void noTaskDelegationRuleIdGiven(Element task) throws VelnonexException {
		// a rule name without rule ID is not supported
		String delegateRuleSet = task.attributeValue(RULE_SET_DELEGATE_ATTRIBUTE);		
		if (StringUtil.isSet(delegateRuleSet)) {
			Tracer.error("getAllowedDelegateTargetUnits(): Delegation rule name set ('" + delegateRuleSet + "') but no ID given. This is probably a task xml from an older (<5.2) iS version (?)");
			throw new VelnonexException("TaskDelegation.NoTaskDelegationRuleIdGiven");
		}
	}

	/**
	 * Returns null either when the task has no restrictDelegationToRole attribute or when the user
	 * holds that role.
	 */
	private Document getResultDocument(Request request, String user,
			String tenant, WorkflowData organigramData, Element task)
			throws VelnonexException {
		// task delegation restricted to a certain role
		Document result;
		String restrictDelegationToRole = task.attributeValue("restrictDelegationToRole");
		if(StringUtil.isSet(restrictDelegationToRole)){
			// The role test is an exact, case-sensitive List.contains match against the role names
			// returned for the tenant.
			boolean isInRole = isInRole(request, user, tenant, restrictDelegationToRole);
			if (!isInRole) {
				// just return an empty organigram name
				result = DocumentHelper.createDocument();
				result.addElement(ENTITIES).addAttribute(ORGANIGRAM, organigramData.getWorkflowName());
				return result;
			}
		}
		return null;
	}

	private boolean isInRole(Request request, String user, String tenant,
			String restrictDelegationToRole) throws VelnonexException {
		try {
			List<String> roleList = getRoleList(request, user, tenant);
			// Failures from the process user system are converted into VelnonexException so that
			// callers need to handle only one type.
			return roleList.contains(restrictDelegationToRole);
		} catch (VelnonexExternalException e) {
			throw PortalUtil.convertToVelnonexException(e);
		}
	}

	private List<String> getRoleList(Request request, String user, String tenant)
			throws VelnonexExternalException, VelnonexException {
		List<String> roleList;
		// With a request the role list comes from the request context; without one, as in
		// delegation by rule, all roles of the user are fetched.
		if(request != null) {
			roleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getProcessUserRole(request, user);
		}
		else {
			roleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(user);
		}
		return roleList;
	}

	/**
	 * The passed organigramData comes back unchanged, null from the current caller, when the rule
	 * has no organigram UID.
	 */
	private WorkflowData getOrganigramData(WorkflowData organigramData, List<BpmRule> rules, String delegateRuleSetID, String tagName)
			throws VelnonexException {
		try {
			// A tag of "head", in any case, is passed as null, which selects the head version
			// instead of a tagged one.
			BpmRule bpmRule = BpmRuleAccess.getInstance().get(delegateRuleSetID, "head".equalsIgnoreCase(tagName) ? null : tagName);
			rules.add(bpmRule);
			// rules.get(0) is the rule just added only when the list was empty on entry, as it is
			// from getAllowedDelegateTargetUnits.
			if (!rules.isEmpty() && rules.get(0).getOrganigramUID() != null){
				organigramData = IBISController.getInstance().getWorkflowEngine().getWorkflowDataByUID(rules.get(0).getOrganigramUID().toString());
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getAllowedDelegateTargetUnits(): Got BPM rule data via UUID: " + rules);
			}
		} catch (VelnonexException e) {
			Tracer.error("getAllowedDelegateTargetUnits(): Can not find delegation rule with id " + delegateRuleSetID);
			// Any lookup failure, including one raised after the rule was found, is reported as
			// rule-not-found with the ID.
			throw new VelnonexException("TaskDelegation.TaskDelegationRuleNotFound", e, delegateRuleSetID);
		}
		return organigramData;
	}
	
	/**
	 * Collects the delivery rules named by the module properties; it returns an empty list when no
	 * rule ID property is present, and an error aborts the whole list.
	 */
	public List<BpmRule> getTaskDeliveryRules(String user, IBISPropertyHandler moduleProperties, String tagName) throws VelnonexException {
		Tracer.log("getTaskDeliveryRules() user: " + user);
		
		List<BpmRule> rules = new ArrayList<BpmRule>();
		
		// rule IDs list as given by taskDeliveryRuleIDs
		if (!moduleProperties.containsProperty(PROPERTY_TASK_DELIVERY_RULE_ID) && !moduleProperties.containsProperty(PROPERTY_TASK_DELIVERY_RULE_IDS)) {

			String oldTaskDeliveryRuleSet = moduleProperties.getProperty(OLD_PROPERTY_DELIVERY_RULESET);
			if (StringUtil.isSet(oldTaskDeliveryRuleSet)) {
				Tracer.debug("getTaskDeliveryRules(): old '"+OLD_PROPERTY_DELIVERY_RULESET+"' property found - this is not supported any more. Value: " + oldTaskDeliveryRuleSet + "; ModuleProperties: " + moduleProperties);
				throw new VelnonexException("TaskDelegation.OldTaskDeliveryRuleSetPropertyFound", OLD_PROPERTY_DELIVERY_RULESET, PROPERTY_TASK_DELIVERY_RULE_ID);
			}
		
			IBISProperty oldTaskDeliveryRuleSetsProperty = moduleProperties.get(OLD_PROPERTY_DELIVERY_RULESETS);
			// An old RuleSets property counts only when it is a non-empty ListProperty; an empty
			// one is ignored.
			if ((oldTaskDeliveryRuleSetsProperty instanceof ListProperty) && !((ListProperty)oldTaskDeliveryRuleSetsProperty).isEmpty()) {
				Tracer.debug("getTaskDeliveryRules(): old '" + OLD_PROPERTY_DELIVERY_RULESETS + "' property found - this is not supported any more. Value: " + oldTaskDeliveryRuleSetsProperty + "; ModuleProperties: " + moduleProperties);
				throw new VelnonexException("TaskDelegation.OldTaskDeliveryRuleSetPropertyFound", OLD_PROPERTY_DELIVERY_RULESETS, PROPERTY_TASK_DELIVERY_RULE_IDS);
			}
		
		}
		else {
		
			List<String> ruleIDs = new ArrayList<String>();
		
			// The single ID comes first and the list entries follow in list order, which is also
			// the order of RuleSet elements in getRuleSetTargets output; duplicates are not
			// removed.
			String singleRuleID = moduleProperties.getProperty(PROPERTY_TASK_DELIVERY_RULE_ID);
			if (StringUtil.isSet(singleRuleID)) {
				ruleIDs.add(singleRuleID);
			}
		
			// The cast fails if this property has some other type; each list entry's name, not its
			// value, is taken as the rule ID.
			ListProperty ruleIDsProperty = (ListProperty)moduleProperties.get(PROPERTY_TASK_DELIVERY_RULE_IDS);
			if (ruleIDsProperty != null) {
				for (IBISProperty ruleIDProperty : ruleIDsProperty.getListValue()) {
					ruleIDs.add(ruleIDProperty.getName());
				}
			}
		
			for (String ruleID : ruleIDs) {
				Tracer.debug("getTaskDeliveryRules(): Getting rule '"+ruleID+"'" + (tagName != null ? "; using tag '"+tagName+"'" : ""));
				try {
					// Same "head"-to-null tag rule as in getOrganigramData.
					BpmRule bpmRule = BpmRuleAccess.getInstance().get(ruleID, "head".equalsIgnoreCase(tagName) ? null : tagName);
					rules.add(bpmRule);
				} catch (VelnonexException e) {
					Tracer.error("getTaskDeliveryRules() Can not find delivery rule with id " + ruleID);
					throw new VelnonexException("TaskDelegation.TaskDeliveryRuleNotFound", e, ruleID);
				}
			}
		
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getTaskDeliveryRules(): Got BPM rules via UUIDs: " + rules);
			}
			
		}
		
		return rules;
		
	}
	
	/**
	 * Returns the valid targets for the given user and the given rules, calculated on the given organigram
	 * document. If there are no rules or no organigram document, null is returned.
	 * 
	 * @param user the user name.
	 * @return a document representing entities.
	 * @throws VelnonexException if an error occurs.
	 */
	public Document getTargetUnitsForTask(String user, String organigramName, Document organigramDocument, List<BpmRule> rules, IBISPropertyHandler moduleProperties, IBISPropertyHandler variables) throws VelnonexException {
		Tracer.log("getTargetUnitsForTask() user: " + user);
		
		Document result = null;
		
		// With no rules or no organigram the variables are left untouched and null is returned, so
		// callers must check for null.
		if (!rules.isEmpty() && organigramDocument != null) {

			result = getRuleSetTargets(user, variables, moduleProperties.getBoolProperty(PROPERTY_DELEGATE_TO_RULESETS, false), rules, organigramName, organigramDocument);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(" getTargetUnitsForTask() ruleSetTargets: " + result.asXML());
			}
			// Stored under ISTaskTargets, apart from the ISTaskDelegationTargets variable that
			// delegation writes.
			XMLDocumentProperty entities = new XMLDocumentProperty("ISTaskTargets", result);
			variables.setProperty(entities);
			
		}
		
		return result;
		
	}
	
	/**
	 * Returns the rule set targets for the given user using the List of ruleSets and the given organigram
	 * document. The ruleSetTargets are returned as a document with "Entities" as root element.
	 * 
	 * @param user the user to get the target units of.
	 * @param showOnlyRuleSets Boolean written as showRules attribute of the result root
	 * @param rules the rule sets to use.
	 * @param ruleSetOrganigramName the name of the organigram to get the ruleSets from.
	 * @param organigram the organigram as document.
	 * @return an entities document containing the rule set targets.
	 * @throws VelnonexException if a rule can not be evaluated or does not yield elements.
	 */
	private Document getRuleSetTargets(String user, IBISPropertyHandler variables, Boolean showOnlyRuleSets, List<BpmRule> rules, String ruleSetOrganigramName, Document organigram) throws VelnonexException {
		// Sets ISUserName before any rule runs, so rule XPaths can refer to the user through the
		// variables passed to the wrapper.
		setISUserName(user, variables);
		
		Element resultRoot = DocumentHelper.createElement(ENTITIES);
		resultRoot.addAttribute(ORGANIGRAM, ruleSetOrganigramName);
		resultRoot.addAttribute(SHOW_RULES, showOnlyRuleSets.toString());
		// Each rule adds one RuleSet element, even when it matches nothing; the same entity may
		// appear under several rule sets.
		for (BpmRule bpmRule : rules){
			// entities who match the rule for the current user or anyone (if no specific user given)
			Node ruleBase;
			if (user != null){
				// use the person node of the given user as rule base
				ruleBase = organigram.selectSingleNode("//" + ORG_PERSON + "[@" + NAME + "=" + toXPathLiteral(user) + "]"); 
				if (ruleBase == null){
					// user not found in organigram? just match on the whole organigram then
					// TODO: throw exception if user could not be found? Who knows who might try to manipulate
					// the result. 
					ruleBase = organigram;
					Tracer.log("User " + user + " does not exist in " + organigram.getRootElement().attributeValue(NAME) + "!");
				}
			}
			else {
				ruleBase = organigram;
			}
			Element ruleSetElement = resultRoot.addElement("RuleSet");
			// set the ID instead of the ruleSetName, which can be change at any time
			ruleSetElement.addAttribute(ID, bpmRule.getRepositoryObject().getUUID());
			ruleSetElement.addAttribute(NAME, bpmRule.getRuleData().getName());
			ruleSetElement.addAttribute(DESCRIPTION, bpmRule.getActualAbstract());
			XPathWrapper ruleXPathWrapper = bpmRule.getActualXPathWrapper();
			// The wrapper comes from the rule, and it is given the rule base and the variables
			// again on every call before it is evaluated.
			ruleXPathWrapper.setDocument(ruleBase);
			// add additional variables from variables to xPathWrapper.
			ruleXPathWrapper.addVariableValues(variables);
			XPathResult xPathResult;
			try {
				// Any evaluation failure is rethrown carrying only the rule name; the original
				// exception is not chained.
				xPathResult = new XPathResult(ruleXPathWrapper);
			}
			catch (Exception e) {
				// don't know anything except that, therefore plain exception
				throw new VelnonexException("TaskDelegation.ErrorExecutingXPath", bpmRule.getRuleData().getName());
			}
			List<XPathResult> resultObjects = xPathResult.getListValuesAsResultObjects();
			for (XPathResult resultItem : resultObjects){
				// Only element results are accepted; one text, number or attribute result aborts
				// the whole computation.
				if (resultItem.isElement()) {
					ruleSetElement.add(buildEntityElement(resultItem.getElementValue()));
				}
				else {
					// TODO: iterate over list somehow and allow all approaches! single text values
					// are useful as well...
					throw new VelnonexException("TaskDelegation.XPathResultNotNodeOrNodeList", bpmRule.getRuleData().getName());
				}
			}
		}
		return DocumentHelper.createDocument(resultRoot);
	}

	/**
	 * Returns the given value as XPath string literal, quoted so that the value can not end the literal.
	 * 
	 * @param value the value to quote.
	 * @return the XPath expression yielding the value.
	 */
	private static String toXPathLiteral(String value) {
		// Example: Ann gives 'Ann'; O'Brien has an apostrophe but no double quote, so it gives
		// "O'Brien".
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// With both kinds of quote, apostrophes are split out as separate string parts: a'b"c
		// gives concat('a',"'",'b"c'), which XPath evaluates back to a'b"c.
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * A null user leaves any earlier ISUserName in the variables unchanged.
	 */
	private void setISUserName(String user, IBISPropertyHandler variables) {
		// set user (if available) into variables in order to use it in rules.
		if (user != null) {
			variables.setProperty("ISUserName", user);
		}
	}
	
	/**
	 * Transforms the given element into an entity element, i.e. an element with name and path as
	 * attributes. 
	 * 
	 * @param orgUnit the element to build the entity element for.
	 * @return the entity element.
	 */
	private Element buildEntityElement(Element orgUnit){
		// The entity keeps the matched element's name, for example orgUnit or orgPerson, so
		// delegateToUnits gets targets of the same kinds.
		Element entity = DocumentHelper.createElement(orgUnit.getName());
		entity.addAttribute(NAME, orgUnit.attributeValue(NAME));
		// build path
		Stack<Element> stack = new Stack<Element>();
		// Walks up to the document's root element, whose parent is null, pushing each element so
		// that popping gives the order from root to leaf.
		do {
			stack.add(orgUnit);
			orgUnit = orgUnit.getParent();
		} while (orgUnit!=null);
			
		StringBuilder path = new StringBuilder();
		while (!stack.isEmpty()){
			Element e = stack.pop();
			String elementName = e.getName();
			path.append("/").append(elementName);
			// Linked elements take no name predicate. Others are matched by name: person Ann in
			// unit Sales under root R gives
			// /R[@name='R']/orgUnit[@name='Sales']/orgPerson[@name='Ann'] (other tags kept as they
			// are). A missing name becomes the text 'null' through String.valueOf.
			if (!elementName.equals("Linked")){
				path.append("[@").append(NAME).append("=").append(toXPathLiteral(String.valueOf(e.attributeValue(NAME)))).append("]");
			}
		}
		entity.addAttribute(PATH, path.toString());
		return entity;
	}
	
	/**
	 * Looks the organigram up by name and throws rather than returning null, so callers can use
	 * the result directly.
	 */
	public WorkflowData getOrganigramData(String organigramName) throws VelnonexException{
		WorkflowData data = IBISController.getInstance().getWorkflowEngine().getWorkflowData(organigramName);
		if (data == null){
			throw new VelnonexException("OrganigramDoesNotExist", organigramName);
		}
		return data;
	}
	
	/**
	 * Returns the organigram, identified by the name of the workflowData instance organigramName, as an
	 * xml document.
	 * 
	 * @param user the user name; if null, the user of the organigram is used.
	 * @param organigramName the name of the workflowData instance giving the organigram data. 
	 * @return the converted organigram as xml document.
	 * @throws VelnonexException if something goes wrong while converting the organigram.
	 */
	public Document getOrganigram(String user, String organigramName) throws VelnonexException{
		Tracer.log("getOrganigram() user: " + user + "  organigramName: " + organigramName);
		if (user == null) {
			// Uses the organigram's owner when no user is given, which decides which organigrams
			// getAllOrganigramsForUserOrUserGroup returns.
			user = IBISController.getInstance().getWorkflowEngine().getWorkflowData(organigramName).getUser();
		}
		// get all organigrams
		Document isDiagrams = IBISController.getInstance().getWorkflowEngine().getAllOrganigramsForUserOrUserGroup(user);
		if (__organigramToSimpleConverter == null){
			__organigramToSimpleConverter = new InternalXsltConverter(OrganigramConverter.class.getResourceAsStream("DiagramToSimple.xsl"));
		}
		ISFastProperties workflowSystemProperties = new ISFastProperties();
		workflowSystemProperties.setProperty("workflowName", organigramName);
		// The stylesheet receives workflowName as a parameter and turns all of the user's diagrams
		// into the simple document for that one organigram, which rule XPaths and entity paths are
		// evaluated against.
		Document organigram = __organigramToSimpleConverter.convertAsDocument(isDiagrams, workflowSystemProperties);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getOrganigram() organigram: " + organigram.asXML());
		}
		return organigram;
	}
	
	/**
	 * Returns the IBISPropertyHandler containing all properties seen in the given workflowData
	 * instance.
	 * 
	 * @param workflowData the workflow data instance to extract the properties from.
	 * @return an IBISPropertyHandler instance containing the properties.
	 */
	public IBISPropertyHandler getOrganigramProperties(WorkflowData workflowData){
		return workflowData.getWFPropertyHandler();
	}
	
	/**
	 * Returns a list of person and substitute person nodes in the given unit of the organigram. If the
	 * given unit does not exist in the given organigram, an exception is thrown.
	 * 
	 * @param organigram the organigram as an xml document.
	 * @param unit the path of the delegation unit below the model root.
	 * @return a list of nodes contained in the unit.
	 * @throws VelnonexException if the unit does not exist in the given organigram.
	 */
	public List<? extends Node> getAllPersonsInUnit(Document organigram, String unit) throws VelnonexException{
		// The path is appended to /Model/ as it stands, so it has to be a relative path below the
		// Model element.
		unit = MODEL + unit;
		Element parent = (Element) organigram.selectSingleNode(unit);
		if (parent == null){
			throw new VelnonexException("UnitDoesNotExist", unit, organigram.getRootElement().attributeValue(NAME));
		}
		// Returns every orgPerson and orgSubstitutePerson at any depth below the unit; a unit with
		// no persons gives an empty list.
		return parent.selectNodes(".//" + ORG_PERSON + " | .//" + ORG_SUBSTITUTE_PERSON);
	}
	
	/**
	 * Delegates the task represented by the given formInstance to a number of units.
	 * 
	 * @param formInstance the form instance to be delegated.
	 * @param entities the delegation units. If the root has an attribute named "organigram" holding the name
	 * of the organigram, the units are looked up by their path in that organigram; otherwise the child
	 * elements of the root are the targets. 
	 * @return the number of targets the task will be delegated to.
	 * @throws VelnonexException if the organigram or at least one of the units, given in entities, does not
	 * exist.
	 */
	@SuppressWarnings("unchecked")
	public int delegateToUnits(String formInstance, Document entities) throws VelnonexException{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("delegateToUnits() entities: " + entities.asXML());
		}
		// The entities XML is written both as debug output and to the regular log.
		Tracer.log("delegateToUnits() entities: " + entities.asXML());
		IBISPropertyHandler properties = getModuleProperties(formInstance);
		String module = properties.getProperty("ISModuleName");
		String moduleUser = IBISController.getInstance().getWorkflowEngine().getModuleData(module).getUser();
		IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(moduleUser);
		// When true, the organigram branch below expands each unit into all persons it contains.
		boolean instanceForEachUser = properties.getBoolProperty("taskForEachUser");
		Element root = entities.getRootElement();
		String info = root.attributeValue("info");
		String user = root.attributeValue("user");
		String unitType = root.attributeValue("unitType");
		if (unitType != null){
			// Lower-cased before delegation so that unit type values are compared in one case.
			unitType = unitType.toLowerCase();
		}
		String unitName = root.attributeValue("unitName");
		Tracer.log("delegateToUnits() user: " + user + "  form: " + formInstance + "  unit: " + unitName + "  type: " + unitType + "  info: " + info);
		// without organigram the child elements are the targets
		if (entities.getRootElement().attribute(ORGANIGRAM) == null){
			List<Element> orgs = entities.getRootElement().elements();
			ServerComponentRegistry.getInstance().getTaskGenerator().doTaskDelegation(user, formInstance, unitName, unitType, orgs, info);
			return orgs.size();
		}
		else {
			// TODO: more-than-one-task for each user is not tested
			String organigramName = entities.getRootElement().attributeValue(ORGANIGRAM);
			// The organigram is rebuilt with its owner as the user, so the paths are resolved
			// against current data rather than the data the targets were computed from.
			Document organigram = getOrganigram(getOrganigramData(organigramName).getUser(), organigramName);
			ArrayList<Element> targetUnits = new ArrayList<Element>();
			for (Iterator it = entities.getRootElement().elementIterator(); it.hasNext();){
				Element entity = (Element) it.next();
				if (instanceForEachUser){
					// The person lookup adds /Model/ in front of the entity path, while the branch
					// below evaluates the path exactly as given.
					targetUnits.addAll((List<Element>) getAllPersonsInUnit(organigram, entity.attributeValue(PATH)));
				}
				else {
					Element unit = (Element) organigram.selectSingleNode(entity.attributeValue(PATH));
					if (unit == null){
						// One path that does not resolve aborts the whole delegation before the
						// task generator is called.
						throw new VelnonexException("UnitDoesNotExist", entity.attributeValue(PATH), organigram.getRootElement().attributeValue(NAME));
					}
					targetUnits.add(unit);
				}
			}
			// The count returned is the number of resolved nodes, which may differ from the number
			// of entities when units are expanded into persons.
			ServerComponentRegistry.getInstance().getTaskGenerator().doTaskDelegation(user, formInstance, unitName, unitType, targetUnits, info);
			return targetUnits.size();
		}
	}
	
	/**
	 * Delegates to every allowed target in one step: it computes the targets, flattens them, and
	 * then goes through the normal unit delegation.
	 */
	public int delegateToAll(Request request, String user, String unit, String type, String formInstance, String tenant) throws VelnonexException {
		Tracer.log("delegateToAll() user: " + user + "  form: " + formInstance + "  unit: " + unit + "  type: " + type);
		// When a role restriction applies, this is an Entities root with an organigram attribute
		// and no children, so delegateToUnits builds the organigram but delegates to zero units.
		Document ruleSets = getAllowedDelegateTargetUnits(request, user, formInstance, tenant);
		// detach all children of all RuleSets
		Element root = ruleSets.getRootElement();
		// The list is read before the loop starts, so detaching RuleSet elements and re-adding
		// their children to the root does not disturb the iteration.
		List<Element> ruleSetsList = root.elements("RuleSet");
		for (Element ruleSet : ruleSetsList) {
			List<Element> orgs = ruleSet.elements();
			for (Element org : orgs) {
				root.add(org.detach());
			}
			ruleSet.detach();
		}
		// These root attributes carry the delegation parameters that delegateToUnits reads, with
		// info set to an empty string.
		root.addAttribute("user", user);
		root.addAttribute("info","");
		root.addAttribute("unitName",unit);
		root.addAttribute("unitType",type);
		Tracer.log("delegateToAll() TASKDELEGATIONTEST: " + ruleSets.asXML());
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("delegateToAll() ruleSets: " + ruleSets.asXML());
		}
		// The organigram attribute written by getRuleSetTargets sends delegateToUnits into the
		// path-resolving branch, so each flattened entity's path must match the current
		// organigram.
		return delegateToUnits(formInstance, ruleSets);
	}
	
}
