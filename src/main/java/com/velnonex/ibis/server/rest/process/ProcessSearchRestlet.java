/*
 * Answers GET searches over process workflows and their modules, returning JSON hit counts grouped
 * by workflow type. The handler reads query parameters, fetches the workflows visible for the
 * requested user groups and diagram types from the workflow engine, and parses them. Each
 * workflow's name and comment, and each module's name, comment and metadata, are then matched
 * against the search text as a case-insensitive substring. One data model is built per matching
 * workflow, and matching modules are attached to it; results are keyed by workflow type and counts
 * are summed per type in the JSON. Metadata values are rendered differently for string, document,
 * link and other property kinds.
 */
package com.velnonex.ibis.server.rest.process;

import com.velnonex.ibis.portal.bpc.data.ProcessDocumentationSearchDataModel;
import com.velnonex.ibis.portal.portlets.utils.PortletHelper;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NStringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.util.Series;

/**
 * Restlet that serves the process documentation search; it keeps no per-request state in fields,
 * so one instance can handle concurrent requests.
 */
public class ProcessSearchRestlet extends AbstractVelnonexRestlet {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessSearchRestlet.class);
	/**
	 * JSON key under which setValueForMetadata stores each metadata entry's value.
	 */
	private static String value = "Value";
	
	/**
	 * Only GET produces a body, shaped as {"SearchText": text, "SearchResult": {type: {"Size": n,
	 * "Objects": [...]}}}; other methods leave the response untouched apart from the header
	 * series.
	 */
	@Override
	public void handle(Request request, Response response) {
		Tracer.debugf("handle: ProcessSearchRestlet");
		Method method = request.getMethod();
		// Ensures a header series exists in the response attributes, creating and storing one when
		// the request pipeline has not.
		Series<Header> responseHeaders = (Series<Header>) response.getAttributes().get("org.restlet.http.headers");
		
		if (responseHeaders == null) {
			responseHeaders = new Series<Header>(Header.class);
			response.getAttributes().put("org.restlet.http.headers", responseHeaders);
		}
		
		ProcessUserContext userContext = getUserContext(request);
		try {
			if (method.equals(org.restlet.data.Method.GET)) {
				// Parameter names are matched case-sensitively (second argument false); lang falls
				// back to "en" and the two filters fall back to null, which getInputParamAsList
				// turns into empty lists.
				String searchText = request.getResourceRef().getQueryAsForm().getFirstValue("searchText", false);
				String lang = request.getResourceRef().getQueryAsForm().getFirstValue("lang", false, "en");
				String diagramTypeString = request.getResourceRef().getQueryAsForm().getFirstValue("diagramType", false, null);
				String userGroupString = request.getResourceRef().getQueryAsForm().getFirstValue("userGroup", false, null);
				List<String> diagramType = getInputParamAsList(diagramTypeString);
				List<String> userGroup = getInputParamAsList(userGroupString);
				Map<String, List<ProcessDocumentationSearchDataModel>> searchResults = prepareSearch(request, searchText, lang, diagramType,
						userGroup, userContext);
				JSONObject responseInJson = new JSONObject();
				responseInJson.put("SearchText" , searchText);
				responseInJson.put("SearchResult", createJSONResponse(searchResults));
				response.setEntity(new JsonRepresentation(responseInJson));
			}

		} catch (VelnonexException e) {
			// Only VelnonexException is mapped to a 500 status.
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to prepare the search
	 * 
	 * @param searchText
	 * @param language
	 * @param userContext
	 * @return workflows
	 * @throws VelnonexException
	 */
	private Map<String, List<ProcessDocumentationSearchDataModel>> prepareSearch(Request request, String searchText, String language,
			List<String> diagramTypes, List<String> userGroup, ProcessUserContext userContext) throws VelnonexException {
		Tracer.debugf("prepareSearch: begin search for " + searchText);

		// User and tenant come from the request's user context and decide which workflows the
		// engine returns.
		String user = userContext.getUserName();
		String tenant = userContext.getTenantName();
		// Workflows are read before the empty-text check, so the engine lookup and any
		// VelnonexException it throws happen even when no search text is given.
		List<I_Workflow> workflows = getWorkflowsDisplayed(request, diagramTypes, userGroup, user, tenant);
		if (!StringUtil.isSet(searchText)) {
			return new HashMap<String, List<ProcessDocumentationSearchDataModel>>();
		}
		return searchAllWorkflows(searchText, language, workflows);
	}

	/**
	 * Searching in all workflows
	 * 
	 * @param searchText
	 * @param language
	 * @param workflows
	 * @return {@link Map}
	 */
	private Map<String, List<ProcessDocumentationSearchDataModel>> searchAllWorkflows(String searchText, String language,
			List<I_Workflow> workflows) {
		// Keyed by workflow type; each value holds one data model per workflow of that type that
		// had at least one hit.
		Map<String, List<ProcessDocumentationSearchDataModel>> searchResult = new HashMap<String, List<ProcessDocumentationSearchDataModel>>();
		boolean hasSearchTextInModule = false;
		for (I_Workflow workflow : workflows) {
			int searchCountInWorkflow = 0;
			boolean hasSearchTextInWorkflow = false;
			// Reset per workflow so a module hit in an earlier workflow does not carry over.
			hasSearchTextInModule  = false;
			Tracer.debugf("search in workflows : " + workflow.getName());
			// Takes the existing list for this type out of the map (or a new one); it is put back
			// below only if non-empty, so types without hits never appear.
			List<ProcessDocumentationSearchDataModel> tempResult = getDataModelListFromSearchResult(searchResult, workflow);
			ProcessDocumentationSearchDataModel dataModel = null;
			/**
			 * If there is a match in the name or comment of the workflow, add it to List
			 */
			if (isFoundInNameOrComment(searchText, language, workflow)) {
				hasSearchTextInWorkflow = true;
				searchCountInWorkflow++;
				// Creates the data model now so a workflow-level hit is reported even when no
				// module matches.
				dataModel = getDataModel(workflow, language, dataModel);
			}
			/**
			 * Look for matches in the modules of the workflows
			 */
			dataModel = searchInModules(searchText, language, workflow, dataModel);
			int moduleSearchCount = 0;
			if (null != dataModel) {
				// The model's count at this point is the module hit total set by searchInModules.
				// Example: a name hit (1) plus one module matching name and comment (2) and
				// another matching metadata (1) gives 1 + 3 = 4, stored below.
				moduleSearchCount = dataModel.getCount();
			}
			if (moduleSearchCount > 0) {
				hasSearchTextInModule = true;
				searchCountInWorkflow = searchCountInWorkflow + moduleSearchCount;
			}

			if ((hasSearchTextInWorkflow || hasSearchTextInModule) && null != dataModel){
				// Module lists are sorted by the module model's natural order before the workflow
				// is added.
				Collections.sort(dataModel.getModuleList());
				dataModel.setCount(searchCountInWorkflow);
				tempResult.add(dataModel);
			}
			if (!tempResult.isEmpty()) {
				searchResult.put(workflow.getType(), tempResult);
			}
		}
		return searchResult;
	}

	/**
	 * If there exist list with the key workflowType in the searchResult, then add it the existing list else create a new empty list for tempList
	 * 
	 * @param searchResult
	 * @param workflow
	 * @return List<ProcessDocumentationSearchDataModel>
	 */
	private List<ProcessDocumentationSearchDataModel> getDataModelListFromSearchResult(
			Map<String, List<ProcessDocumentationSearchDataModel>> searchResult, I_Workflow workflow) {
		List<ProcessDocumentationSearchDataModel> tempResult;
		// Removing the entry keeps ownership with the caller, which must re-put the list after
		// adding to it.
		if (searchResult.containsKey(workflow.getType())) {
			tempResult = searchResult.get(workflow.getType());
			searchResult.remove(workflow.getType());
		} else {
			tempResult = new ArrayList<ProcessDocumentationSearchDataModel>();
		}
		return tempResult;
	}

	/**
	 * Search in the modules of workflows
	 * 
	 * @param searchText
	 * @param language
	 * @param workflow
	 * @param dataModel
	 * @return
	 */
	private ProcessDocumentationSearchDataModel searchInModules(String searchText, String language, I_Workflow workflow,
			ProcessDocumentationSearchDataModel dataModel) {
		Tracer.debugf("searchInModules: search for " + searchText + "in the modules of workflow " + workflow.getName());
		// Each module can add up to three hits: one each for name, comment and metadata, counted
		// separately even when all three match.
		Collection<I_WorkflowModule> modules = workflow.getModules();
		int countFromModules = 0;
		for (I_WorkflowModule module : modules) {
			// Names and comments are compared in the requested language; comments are reduced to
			// plain text first so markup is not matched.
			String moduleName = module.getTranslatableName().getText(language);
			boolean hasSearchTextInModuleName = isFoundInNameOrComment(searchText, moduleName);
			String moduleComment = module.getTranslatableComment().getText(language);
			moduleComment = PortletHelper.asPlainText(moduleComment);
			boolean hasSearchTextInModuleComment = isFoundInNameOrComment(searchText, moduleComment);
			// Called before the property array is read, so anything it applies to the module's
			// metadata handler is included in both the search and the metadata JSON.
			MetadataManagerHelper.applyDefaultMetadata(workflow.getType() , module, module.getMetadata());
			IBISPropertyHandler metaProps = module.getMetadata();
			IBISProperty[] propArray = metaProps.getPropertyArray();
			boolean hasSearchtextInMetadata = searchInModuleMetadata(searchText, language, module, propArray);
			if (hasSearchtextInMetadata || hasSearchTextInModuleComment || hasSearchTextInModuleName) {
				dataModel = getDataModel(workflow, language, dataModel);
				// The module model is only built for matching modules; comment and metadata
				// details are filled in only for the fields that actually matched.
				ProcessDocumentationSearchDataModel.Module moduleModel = dataModel.createModule(module.getName());
				moduleModel.setModuleDisplayName(moduleName);
				moduleModel.setModuleType(module.getType());
				moduleModel.setModuleId(module.getId());
				// Module-specific properties are copied from the properties map as they are,
				// whether or not they matched.
				moduleModel.setProperties(module.getProperties().get("ModuleSpecific"));
				if (hasSearchTextInModuleComment) {
					moduleModel.setModuleComment(moduleComment);
					countFromModules++;
				}
				if (hasSearchTextInModuleName) {
					countFromModules++;
				}
				if (hasSearchtextInMetadata) {
					countFromModules++;
					moduleModel.setMetadata(createMetadataJSONArray(propArray, language));
				}
				// For modules of type "technical" (any case), the plugin name from the engine's
				// global module data is exposed as the technical module type when set.
				if (module.getType().equalsIgnoreCase("technical")) {
					GlobalModuleData moduleData = ServerComponentRegistry.getInstance().getWorkflowEngine()
							.getModuleData(module.getName());
					String technicalModuleType = moduleData.getPluginName();
					if (StringUtil.isSet(technicalModuleType)) {
						moduleModel.setTechnicalModuleType(technicalModuleType);
					}
				}
				dataModel.addToModuleList(moduleModel);
				// Sets the running total across all modules of this workflow so far, not this
				// module's own count, so the last call leaves the full module total.
				dataModel.setCount(countFromModules);
			}
		}
		return dataModel;
	}

	/**
	 * method to search in the metadata of modules
	 * 
	 * @param searchText
	 * @param language
	 * @param module
	 * @param propArray
	 * @return
	 */
	private boolean searchInModuleMetadata(String searchText, String language, I_WorkflowModule module,
			IBISProperty[] propArray) {
		Tracer.debugf("searchInModuleMetadata: search for " + searchText + "in Module" + module.getName());
		// Stops at the first property whose localized name or string value contains the text,
		// ignoring case; an empty array yields false.
		for (IBISProperty prop : propArray) {
			String propertyName = prop.getName(language);
			int index = propertyName.toLowerCase().indexOf(searchText.toLowerCase());
			if (index != -1) {
				return true;
			}
			// Value is rendered as text by getStringValueForMetadata, so documents are matched on
			// parameter plus optional name.
			String displayValue = getStringValueForMetadata(prop, language);
			index = displayValue.toLowerCase().indexOf(searchText.toLowerCase());
			if (index != -1) {
				return true;
			}
		}
		return false;
	}

	private boolean isFoundInNameOrComment(String searchText, String language, I_Workflow workflow) {
		boolean foundInNameOrComment = false;
		// Comment is checked first; the name lookup runs only when the comment does not match.
		if (isFoundInWorkflowComment(searchText, language, workflow) || isFoundInWorkflowName(workflow, searchText, language)) {
			foundInNameOrComment = true;
		}
		return foundInNameOrComment;
	}

	private boolean isFoundInWorkflowName(I_Workflow workflow, String searchText, String language) {
		boolean foundInWorkflowName = false;
		// Workflow name is taken in the requested language, and both sides are lower-cased before
		// the substring test.
		int index = workflow.getTranslatableName().getText(language).toLowerCase().indexOf(searchText.toLowerCase());
		if (index != -1) {
			foundInWorkflowName = true;
		}
		return foundInWorkflowName;
	}

	private boolean isFoundInWorkflowComment(String searchText, String language, I_Workflow workflow) {
		boolean foundInWorkflowComment = false;
		String workflowComment = workflow.getTranslatableComment().getText(language);
		// Plain-text conversion keeps markup in rich comments from producing matches.
		workflowComment = PortletHelper.asPlainText(workflowComment);
		int index = workflowComment.toLowerCase().indexOf(searchText.toLowerCase());
		if (index != -1) {
			foundInWorkflowComment = true;
		}
		return foundInWorkflowComment;
	}
	
	/**
	 * Overload used for module names and comments already resolved to text; a match anywhere in
	 * the string counts.
	 */
	private boolean isFoundInNameOrComment(String searchText, String nameOrComment) {
		boolean foundInWorkflowComment = false;
		int index = nameOrComment.toLowerCase().indexOf(searchText.toLowerCase());
		if (index != -1) {
			foundInWorkflowComment = true;
		}
		return foundInWorkflowComment;
	}

	private JSONObject createJSONResponse(Map<String, List<ProcessDocumentationSearchDataModel>> searchResult) {
		JSONObject searchResultInJson = new JSONObject();
		Iterator<String> parentkeyset = searchResult.keySet().iterator();
		while (parentkeyset.hasNext()) {
			// Size is the sum of hit counts of all workflows under this type, not the number of
			// workflows; for counts 4 and 2 it is 6.
			int size = 0;
			String diagramType = parentkeyset.next();
			JSONObject tempObject = new JSONObject();
			List<ProcessDocumentationSearchDataModel> tempList = searchResult.get(diagramType);
			size += tempList.stream().mapToInt(ProcessDocumentationSearchDataModel::getCount).sum();
			tempObject.put("Size", size);
			// Sorts by the data model's natural order before the list is stored under "Objects".
			Collections.sort(tempList);
			tempObject.put("Objects", tempList);
			searchResultInJson.put(diagramType, tempObject);
		}
		return searchResultInJson;
	}

	private JSONArray createMetadataJSONArray(IBISProperty[] propArray, String language) {
		JSONArray metadataJSON = new JSONArray();
		// One JSON entry per property, matched or not, with Name, Type (raw category) and Value.
		for (IBISProperty eachProp : propArray) {
			JSONObject eachMetadata = new JSONObject();
			eachMetadata.put("Name", eachProp.getName(language));
			eachMetadata.put("Type", eachProp.getRawCategory());
			setValueForMetadata(eachMetadata, eachProp, language);
			metadataJSON.put(eachMetadata);
		}
		return metadataJSON;
	}

	/**
	 *
	 * @param request
	 * @param user
	 * @return List<{@link I_Workflow}>
	 * @throws VelnonexException 
	 */
	private List<I_Workflow> getWorkflowsDisplayed(Request request, List<String> diagramTypes, List<String> userGroup,
			String user, String tenant) throws VelnonexException {
		Tracer.debugf("getDisplayedWorkflows: get workflows in the tree for userGroup:" + userGroup);
		List<I_Workflow> workflows = new ArrayList<>();
		List<String> workflowsStrings = new ArrayList<>();
		// The unfiltered portal list is used only when no diagram type is requested and either no
		// user group is given or any given group equals "admin" ignoring case; otherwise the
		// engine filters by groups and types.
		if ((userGroup.isEmpty() || userGroup.stream().anyMatch(group -> "admin".equalsIgnoreCase(group))) && diagramTypes.isEmpty()) {
			IBISController.getInstance().getWorkflowEngine().addWorkflowPortalObjectList(request, workflowsStrings,
					user, tenant);
		} else {
			IBISController.getInstance().getWorkflowEngine().addWorkflowPortalObjectListForUserGroup(request,
					workflowsStrings, user, tenant, userGroup, diagramTypes);
		}
		// The engine fills workflowsStrings with serialized workflow text; only the first entry is
		// parsed, so at least one entry is expected.
		for (I_Workflow workflow : new DefaultWorkflowsReader().read(new StringReader(workflowsStrings.get(0))).getWorkflows()) {
			workflows.add(workflow);
		}
		return workflows;
	}

	private ProcessDocumentationSearchDataModel getDataModel(I_Workflow workflow, String language,
			ProcessDocumentationSearchDataModel resultDataModel) {
		// Lazily builds the model once per workflow; later calls pass it in and get the same
		// instance back unchanged.
		if (null == resultDataModel) {
			WorkflowData workflowData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
					.getWorkflowData(new WorkflowName(workflow.getName()));
			String workflowGroup = workflowData.getWorkflowGroupName();
			String workflowGroupDisplayName = workflowGroup;
			// The group display name is translated only when a language is given and the workflow
			// has a group; otherwise the raw group name is shown.
			if (StringUtil.isSet(language) && workflowData.getWorkflowGroupName() != null) {
				workflowGroupDisplayName = getTranslatedWorkflowGroup(workflowData.getWorkflowGroupIdentifier(), language);
			}
			resultDataModel = new ProcessDocumentationSearchDataModel();
			resultDataModel.setWorkflowName(workflow.getName());
			resultDataModel.setWorkflowDisplayName(workflow.getTranslatableName().getText(language));
			resultDataModel.setWorkflowType(workflow.getType());
			resultDataModel.setComments(workflow.getTranslatableComment().getText(language));
			resultDataModel.setWorkflowGroup(workflowGroup);
			resultDataModel.setWorkflowGroupDisplayName(workflowGroupDisplayName);
		}
		return resultDataModel;
	}
	
	private List<String> getInputParamAsList(String typeString) {
		List<String> type = new ArrayList<String>();
		// Null, empty and "[]" become an empty list; otherwise values are split on commas without
		// trimming, so "a, b" gives "a" and " b". The split list is fixed-size.
		if (typeString != null && !typeString.equals("") && !typeString.equals("[]")) {
			type = Arrays.asList(typeString.split(","));
		}
		return type;
	}

	/**
	 * method to find the usergroup of passed user
	 *
	 * @param linkedWorkflowUser
	 * @return List<String> for userGroup
	 * @throws VelnonexException
	 */
	private List<String> getUserGroups(String linkedWorkflowUser) throws VelnonexException {
		// Additional groups come first and the primary user group is appended last.
		List<String> userGroups = new ArrayList<String>();
		IBISUserEntity userEn = new IBISInterfaceHandler().getUser(linkedWorkflowUser);
		if (!userEn.getAdditionalUserGroups().isEmpty()) {
			userGroups.addAll(userEn.getAdditionalUserGroups());
		}
		userGroups.add(userEn.getUserGroup());
		return userGroups;
	}

	/**
	 * method to add the Value element to the response json depending on the type of
	 * metadata.
	 *
	 * @param eachObject
	 * @param prop
	 * @param language
	 */
	private void setValueForMetadata(JSONObject eachObject, IBISProperty prop, String language) {
		// Localized strings use the requested language, documents become an object, links become
		// an object, and any other kind uses its plain string value.
		if (prop instanceof I18NStringProperty) {
			eachObject.put(value, ((I18NStringProperty) prop).getValue(language));
		} else if (prop instanceof ExternalDocumentProperty || prop instanceof I18NExternalDocumentProperty) {
			JSONObject object = getDocMetadataPropertyValue(prop, language);
			eachObject.put(value, object);
		} else if (prop instanceof LinkProperty) {
			try {
				JSONObject object = getLinkMetadataPropertyValue(prop, language);
				eachObject.put(value, object);
			} catch (VelnonexException ie) {
				// On failure only a debug line is logged and the entry keeps Name and Type but has
				// no Value key.
				Tracer.debugf("Failed to add Metadata Info to the response for Metadata " + prop.getName());
			}
		} else {
			eachObject.put(value, prop.getStringValue());
		}
	}

	/**
	 * method to add value element to response when value is Document URL
	 *
	 * @param prop
	 * @param language
	 * @return
	 */
	private JSONObject getDocMetadataPropertyValue(IBISProperty prop, String language) {
		JSONObject object = new JSONObject();
		ExternalDocument doc;
		String externalURL;
		// Localized documents fall back to the value for a null language when the requested
		// language has no parameter.
		if (prop instanceof I18NExternalDocumentProperty) {
			doc = ((I18NExternalDocumentProperty) prop).getValue(language);
			externalURL = doc.getParameter();
			if (externalURL == null || externalURL.isEmpty()) {
				doc = ((I18NExternalDocumentProperty) prop).getValue(null);
			}
			externalURL = doc.getParameter();
		} else {
			doc = (ExternalDocument) prop.getValue();
			externalURL = doc.getParameter();
		}
		// Without a parameter the returned object stays empty; otherwise OptionalName falls back
		// to the parameter when no optional name is set.
		if (externalURL != null && !externalURL.isEmpty()) {
			String anchorName = doc.getParameterOptionalName();
			if (StringUtil.isNotSet(anchorName)) {
				anchorName = externalURL;
			}
			object.put("ApplicationProfile", doc.getApplicationProfile());
			object.put("Parameter", externalURL);
			object.put("OptionalName", anchorName);
		}
		return object;
	}

	/**
	 * method to add value element for Link type metadata
	 *
	 * @param prop
	 * @param language
	 * @return
	 * @throws VelnonexException
	 */
	private JSONObject getLinkMetadataPropertyValue(IBISProperty prop, String language) throws VelnonexException {
		JSONObject object = new JSONObject();
		LinkToObject link = (LinkToObject) prop.getValue();
		String workflowName = link.getModelName();
		object.put("workflowName", workflowName);
		object.put("moduleName", link.getObjectName());
		// Only the link's workflow and module names are returned when the link has no workflow
		// name or no stored workflow data is found.
		if (StringUtil.isSet(workflowName)) {
			WorkflowData workflowData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
					.getWorkflowData(new WorkflowName(workflowName));
			if (workflowData != null) {
				String linkedWorkflowName = workflowData.getWorkflowNameObject().getName();
				// Uses the language-specific workflow name when one exists for this language, else
				// the base workflow name.
				if (StringUtil.isSet(language) && workflowData.getLanguageWorkflowNames() != null
						&& !workflowData.getLanguageWorkflowNames().isEmpty()
						&& workflowData.getLanguageWorkflowNames().containsKey(language)) {
					linkedWorkflowName = workflowData.getLanguageWorkflowNames().get(language);
				}
				object.put("workflowDisplayName", linkedWorkflowName);
				object.put("workflowType", workflowData.getWorkflowType());
				String groupName = workflowData.getWorkflowGroupName();
				// workflowGroupName keeps the raw group name, while workflowGroupDisplayName gets
				// the translated one, or null when there is no group.
				object.put("workflowGroupName", groupName);
				if (groupName != null) {
					groupName = getTranslatedWorkflowGroup(workflowData.getWorkflowGroupIdentifier(), language);
				}
				object.put("workflowGroupDisplayName", groupName);
				String workflowUser = workflowData.getUser();
				if (null != workflowUser) {
					// Lists the groups of the user stored on the linked workflow, via
					// getUserGroups.
					object.put("workflowUserGroup", getUserGroups(workflowUser));
				}
			}
		}
		return object;
	}
	
	private String getStringValueForMetadata(IBISProperty prop, String language) {
		String metadataValue = "";
		// Produces the text searched by searchInModuleMetadata, using the same document language
		// fallback as getDocMetadataPropertyValue.
		if (prop instanceof I18NStringProperty) {
			metadataValue = ((I18NStringProperty) prop).getValue(language);
		} else if (prop instanceof ExternalDocumentProperty || prop instanceof I18NExternalDocumentProperty) {
			ExternalDocument doc;
			if (prop instanceof I18NExternalDocumentProperty) {
				doc = ((I18NExternalDocumentProperty) prop).getValue(language);
				String externalURL = doc.getParameter();
				if (externalURL == null || externalURL.isEmpty()) {
					doc = ((I18NExternalDocumentProperty) prop).getValue(null);
				}
			} else {
				doc = (ExternalDocument) prop.getValue();
			}
			// Parameter and optional name are joined with a single space so either part can match.
			metadataValue = doc.getParameter() + " " + doc.getParameterOptionalName();
		} else {
			metadataValue = prop.getStringValue();
		}
		return metadataValue;
	}
	
	private String getTranslatedWorkflowGroup(String workflowGroupIdentifier, String language) {
		WorkflowGroupData linkedWorkflowGroup = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
				.getWorkflowGroup(workflowGroupIdentifier); 
		String workflowGroupDisplayName = linkedWorkflowGroup.getWorkflowGroupName();
		// Falls back to the group's base name when there is no translation map or no entry for the
		// language.
		if (linkedWorkflowGroup.getLanguageWorkflowGroupNames() != null && !linkedWorkflowGroup.getLanguageWorkflowGroupNames().isEmpty()
				&& linkedWorkflowGroup.getLanguageWorkflowGroupNames().containsKey(language)) {
			workflowGroupDisplayName = linkedWorkflowGroup.getLanguageWorkflowGroupNames().get(language);
		}
		return workflowGroupDisplayName;
	}
}
