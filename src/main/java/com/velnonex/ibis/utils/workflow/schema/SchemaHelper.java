package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.plugins.webservice.WSConnectorDefinedEndpointProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.xml.CompiledSchemaHolder;
import com.velnonex.ibis.utils.xml.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Document;
import org.xml.sax.SAXException;

/**
 * Static helpers that gather the schemas visible to a workflow, compile them for validation, and
 * look up types and elements in them. Every lookup returns the first match in list order, so the
 * order in which the getAllSchemas variants add schemas decides which definition wins.
 */
public class SchemaHelper {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(SchemaHelper.class);

	/**
	 * An empty schema list yields a schema with no components instead of failing. A SAXException
	 * during compilation is rethrown as VelnonexException.
	 */
	public static CompiledSchemaHolder getCompiledSchema(WorkflowData workflowData) throws VelnonexException {
		List<SchemaWrapper> allSchemas = getAllSchemas(workflowData);
		if (allSchemas.isEmpty()) {
			return new CompiledSchemaHolder(getEmptyCompiledSchema());
		}
        List<XsdDocument> schemaDocuments = new ArrayList<XsdDocument>();
        for (SchemaWrapper schemaWrapper : allSchemas) {
        	schemaDocuments.addAll(schemaWrapper.getXsdDocuments());
        }
		try {
			// All documents of all wrappers are compiled together as one flat list, with the
			// workflow's XSD locator passed alongside.
			return Validator.compileW3CXMLSchemaFromXsdDocument(schemaDocuments, workflowData.getSchemas().getXsdLocator());
		} catch (SAXException e) {
			Tracer.debug("getCompiledSchema()", e);
			throw new VelnonexException("Error parsing schema(s): " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Same as the WorkflowData variant, but the caller supplies the list. workflow is only
	 * dereferenced when the list is non-empty.
	 */
	public static CompiledSchemaHolder getCompiledSchema(I_Workflow workflow, List<SchemaWrapper> allSchemas) throws VelnonexException {
		Tracer.debug("getCompiledSchema()");
		if (allSchemas.isEmpty()) {
			return new CompiledSchemaHolder(getEmptyCompiledSchema());
		}
        List<XsdDocument> schemaDocuments = new ArrayList<XsdDocument>();
        for (SchemaWrapper schemaWrapper : allSchemas) {
        	schemaDocuments.addAll(schemaWrapper.getXsdDocuments());
        }
		try {
			return Validator.compileW3CXMLSchemaFromXsdDocument(schemaDocuments, workflow.getSchemas().getXsdLocator());
		} catch (SAXException e) {
			Tracer.debug("getCompiledSchema()", e);
			throw new VelnonexException("Error parsing schema(s): " + e.getLocalizedMessage(), e);
		}
	}

	public static Schema getEmptyCompiledSchema() throws VelnonexException {
		SchemaFactory sFactory = XMLProcessorUtil.getSchemaFactory();
		try {
			// A no-argument newSchema() takes its grammar from location hints in the validated
			// document instead of from fixed components.
			return sFactory.newSchema();
		} catch (SAXException e) {
			throw new VelnonexException("Error creating empty schema", e);
		} 
	}
	
	/**
	 * Returns a list of all schema usable within a given workflow. That is workflowData.getSchemas(), workflowData.getWsdls() and the SystemSchemas 
	 * @param workflowData
	 * @return
	 */
	public static List<SchemaWrapper> getAllSchemas(WorkflowData workflowData){
		// Order here is workflow schemas, then system schemas, then WSDL schemas. WS-Connector
		// modules are not included.
		Tracer.debug("SchemaHelper.getAllSchemas()");
		List<SchemaWrapper> allSchemas = new ArrayList<SchemaWrapper>();
		WorkflowSchemas wfSchemas = workflowData.getSchemas();
		allSchemas.addAll(wfSchemas.getSchemas());
		allSchemas.addAll(SystemSchemas.getInstance().getSchemas());
		
		WorkflowWSDLs wsdls = workflowData.getWsdls();
		if (!wsdls.isEmpty()){
			for (WorkflowWSDL workflowWsdl : wsdls.getWorkflowWSDLs()) {
				allSchemas.add(new WSDLSchemas(workflowWsdl, workflowWsdl.getFileName(), true));
			}
		}
		return allSchemas;
	}
	
	/**
	 * 
	 * @param workflow
	 * @param localMode 'true' for checking the local module repository for WS-Connector modules, 'false' for checking only the (remote) server repository. 
	 * @return
	 */
	public static List<SchemaWrapper> getAllSchemas(I_Workflow workflow, boolean localMode){
		return getAllSchemas(workflow, null, localMode);
	}
	
	/**
	 * 
	 * @param workflow
	 * @param wfSchemas (optional) the 'WorkflowSchemas' from the given workflow. 
	 * 			If set to 'null' it will be asked from the workflow, but to reduce the workflow-related requests from the server the '
	 * 			schemas' can be given by the caller as an optional parameter.
	 * @param localMode 'true' for checking the local module repository for WS-Connector modules, 'false' for checking only the (remote) server repository.
	 * @return
	 */
	public static List<SchemaWrapper> getAllSchemas(I_Workflow workflow, WorkflowSchemas wfSchemas, boolean localMode){
		List<SchemaWrapper> allSchemas = new ArrayList<SchemaWrapper>();
		allSchemas.addAll(SystemSchemas.getInstance().getSchemas());
		
		
		if (wfSchemas != null) {
			allSchemas.addAll(wfSchemas.getSchemas());
		} else if (workflow != null) {
			allSchemas.addAll(workflow.getSchemas().getSchemas());
		}
		
		if (workflow != null) {
			WorkflowWSDLs wsdls = workflow.getWsdls();
			if (!wsdls.isEmpty()){
				for (WorkflowWSDL workflowWsdl : wsdls.getWorkflowWSDLs()) {
					allSchemas.add(new WSDLSchemas(workflowWsdl, workflowWsdl.getFileName(), true));
				}
			}
		
			List<String> moduleNames = WebServiceConnectorUtil.getWebServiceConnectorModuleNames(workflow);
			// The connector schemas come from a HashMap, so their order relative to each other is
			// unspecified.
			allSchemas.addAll(getWSConnectorWSDLSchemas(moduleNames, localMode).values());
		}
		
		return allSchemas;
	}
	
    
	/**
	 * Returns a list of all XsdDocuments contained in the given schemas, e.g. those of {@link #getAllSchemas(I_Workflow, boolean)}
	 * 
	 */
	public static List<XsdDocument> getAllXsdDocuments(List<SchemaWrapper> schemas) {
		List<XsdDocument> allXsdDocuments = new ArrayList<XsdDocument>();
		for (SchemaWrapper schemaWrapper : schemas) {
			for (XsdDocument xsdDoc : schemaWrapper.getXsdDocuments()) {
				allXsdDocuments.add(xsdDoc);
			}
		}
		return allXsdDocuments;
	}
	
	/**
	 * @param schemaWrapper
	 * @param targetNamespaceURI
	 * @param visitedSchemas
	 * @return a list of schemas contained in the XsdDocuments of the provided SchemaWrapper itself or the imported/included ones, 
	 * 			which have the provided targetNamespaceURI
	 */
	public static List<XsdDocument> getContainedSchemas(SchemaWrapper schemaWrapper, String targetNamespaceURI, Set<XsdDocument> visitedSchemas){
		List<XsdDocument> resultList = new ArrayList<XsdDocument>();
		for (XsdDocument xsdDoc : schemaWrapper.getXsdDocuments()) {
			addContainedSchemasToResultList(xsdDoc, targetNamespaceURI, resultList, visitedSchemas);
		}
		return resultList;
	}

	/**
	 * Recursively searches for contained schemas (using xs:import and xs:include statements) in the provided xsdDoc having the provided 'targetNamespaceURI'  
	 */
	private static void addContainedSchemasToResultList(XsdDocument xsdDoc, String targetNamespaceURI, List<XsdDocument> resultList, Set<XsdDocument> visitedSchemas) {
		// The document is marked before recursing, so cyclic imports or includes terminate.
		visitedSchemas.add(xsdDoc);
		if (xsdDoc.getTargetNamespaceURI().equals(targetNamespaceURI)) {
			resultList.add(xsdDoc);
		}
		try {
			for (XsdDocument importedXsdDoc : xsdDoc.getImportedSchemas().values()) {
				if (!visitedSchemas.contains(importedXsdDoc)) {
					addContainedSchemasToResultList(importedXsdDoc, targetNamespaceURI, resultList, visitedSchemas);
				}
			}
			for (XsdDocument includedXsdDoc : xsdDoc.getIncludedSchemas().values()) {
				if (!visitedSchemas.contains(includedXsdDoc)) {
					addContainedSchemasToResultList(includedXsdDoc, targetNamespaceURI, resultList, visitedSchemas);
				}
			}
		} catch (XsdException e) {
			Tracer.debug("Error processing contained schemas: " + e.getMessage());
		}
	}

	/**
	 * Creates a sample document for the given type.
	 * @param type
	 * @param isSchemaType
	 * @param workflow
	 * @param schemas
	 * @param localMode Parameter passed to SchemaHelper.getAllSchemas(), used when searching for the type in WS-Connector-Modules.
	 * @return
	 */
	public static Document createSampleDocForType(QName type, boolean isSchemaType, I_Workflow workflow, WorkflowSchemas schemas, boolean localMode){
		return createSampleDocForType(type, isSchemaType, workflow, schemas, localMode, null);
	}
	
	/**
	 * Creates a sample document for the given type.
	 * @param type
	 * @param isSchemaType
	 * @param workflow
	 * @param schemas
	 * @param localMode Parameter passed to SchemaHelper.getAllSchemas(), used when searching for the type in WS-Connector-Modules.
	 * @param suggestedNsPrefixes
	 * @return
	 */
	public static Document createSampleDocForType(QName type, boolean isSchemaType, I_Workflow workflow, WorkflowSchemas schemas, boolean localMode, Map<String, String> suggestedNsPrefixes){
		// A null schemas argument makes getAllSchemas fetch the workflow's own schemas.
		List<SchemaWrapper> allSchemas = getAllSchemas(workflow, schemas, localMode);
		
		if (type == null) {
			return null;
		}
		return createSampleDocForType(type, isSchemaType, allSchemas, suggestedNsPrefixes);
	}
	
	/**
	 * Iterates over the given schemas and tries to create a sample document based on the provided QName type. 
	 */
	public static Document createSampleDocForType(QName type, boolean isSchemaType, List<SchemaWrapper> allSchemas, Map<String, String> suggestedNsPrefixes){
		Document doc = null;
		if (type != null) {
			Tracer.debug("createSampleDocForType(): looking for type " + type);
			for (SchemaWrapper schemaWrapper : allSchemas) {
				for (XsdDocument schemaDoc : schemaWrapper.getXsdDocuments()) {
					Tracer.debug("createSampleDocForType():  looking in schema " + schemaDoc);
					doc = createSampleDocForType(type, isSchemaType, schemaDoc, suggestedNsPrefixes);
					if (doc != null) {
						break;
					}
				}
				if (doc != null) {
					break;
				}
			}
		}
		if (doc == null) {
			Tracer.debug("createSampleDocForType(): no matching type found in given schemas; document is null");
		}
		return doc;
	}

	/**
	 * If the provided xsdDoc contains the provided type, this method creates a sample document for it. Otherwise this method returns null.
	 * @param type
	 * @param isSchemaType A hint for the XsdDocument where to look for the type.
	 * @param schemaDoc
	 * @param suggestedNsPrefixes
	 * @return
	 */
	public static Document createSampleDocForType(QName type, boolean isSchemaType, XsdDocument schemaDoc, Map<String, String> suggestedNsPrefixes) {
		Document doc = null;
		if (type.getNamespaceURI().equals(schemaDoc.getTargetNamespaceURI())) {
			if (isSchemaType) {
				XsdComplexType complexType = (XsdComplexType) schemaDoc.getDefinedBits().getComplexTypes().get(type.getLocalPart());
				if (complexType != null) {
					doc = XsdHelper.createSampleDocForType(complexType, suggestedNsPrefixes);
				}
			} else {
				XsdElement element = (XsdElement) schemaDoc.getDefinedBits().getElements().get(type.getLocalPart());
				if (element != null) {
					doc = XsdHelper.createSampleDocForType(element, suggestedNsPrefixes);
				}
			}
		}
		return doc;
	}
	
	/**
	 * Built-in XSD types give null. One visited set is shared across all wrappers, so a document
	 * reachable from several of them is searched once, except for wrappers' own top-level
	 * documents.
	 */
	public static XsdType getXsdType(QName type, List<SchemaWrapper> schemas) {
		Tracer.debug("getXsdType: " + type);
		if (XsdHelper.isBuiltInType(type)) {
			return null;
		}
		
		Set<XsdDocument> visitedSchemas = new HashSet<XsdDocument>();
		for (SchemaWrapper schemaWrapper : schemas) {
			for (XsdDocument wfSchemaDoc : SchemaHelper.getContainedSchemas(schemaWrapper, type.getNamespaceURI(), visitedSchemas)) {
				XsdType xsdType = getXsdTypeFromXsdDocument(type, wfSchemaDoc);
				if (xsdType != null) {
					return xsdType;
				}
			}
		}
		return null;
	}

	/**
	 * Simple types are checked before complex types, so a simple type wins over a complex type of
	 * the same local name.
	 */
	private static XsdType getXsdTypeFromXsdDocument(QName type, XsdDocument wfSchemaDoc) {
		XsdType xsdType = (XsdType) wfSchemaDoc.getDefinedBits().getSimpleTypes().get(type.getLocalPart());
		if (xsdType == null) {
			xsdType = (XsdType)wfSchemaDoc.getDefinedBits().getComplexTypes().get(type.getLocalPart());
		}
		// The guard avoids building the XML definition string when debug output is off.
		if (xsdType != null && Tracer.isDebugEnabled()) {
			Tracer.debug("getXsdType: found " + (xsdType instanceof XsdSimpleTypeTopLevel ? "simple" : "complex") + " type " + xsdType.getName() + "(" + xsdType.getXmlDefinition() + ") in Schema " + wfSchemaDoc);
		}
		return xsdType;
	}
	
	/**
	 * Searches the given schemas (including imported/included ones) for a top-level element with the provided QName.
	 */
	public static XsdElement getXsdElement(QName type, List<SchemaWrapper> schemas) {
		Tracer.debug("getXsdElement: " + type);
		Set<XsdDocument> visitedSchemas = new HashSet<XsdDocument>();
		for (SchemaWrapper schemaWrapper : schemas) {
			for (XsdDocument wfSchemaDoc : SchemaHelper
					.getContainedSchemas(schemaWrapper, type.getNamespaceURI(), visitedSchemas)) {
				XsdElement element = (XsdElement) wfSchemaDoc.getDefinedBits().getElements().get(type.getLocalPart());
				if (element != null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getXsdElement: found type " + element.getName() + "(" + element.getXmlDefinition() + ") in Schema " + wfSchemaDoc);
					}
					return element;
				}
			}
		}
		return null;
	}	
	
	/**
	 * Modules without a property handler, or modules using a partner link, are left out. Map keys
	 * are module names, so duplicate names collapse into one entry.
	 */
	private static Map<String, WSDLSchemas> getWSConnectorWSDLSchemas(List<String> wsConnectorModuleNames, boolean localMode) {
		Map<String, WSDLSchemas> schemasMap = new HashMap<String, WSDLSchemas>();
		for (String moduleName : wsConnectorModuleNames) {
			WSDLSchemas schemas = getWsdlSchemas(moduleName, localMode);
			if (schemas != null) {
				schemasMap.put(moduleName, schemas);
			}
		}
		return schemasMap;
	}

	/**
	 * Based on the module name, this method returns a matching WSDLSchemas instance if a ModulePropertyHandler exists for the module
	 * and the module does not use a partner link. Otherwise this method returns null. 
	 */
	private static WSDLSchemas getWsdlSchemas(String wsConnectorModuleName, boolean localMode) {
		Tracer.debug("getWsdlSchemas: wsConnectorModuleName:" + wsConnectorModuleName + "; localMode: " + localMode);
		ModuleKey moduleKey = new ModuleKey(wsConnectorModuleName, "head");
		ModulePropertyHandler modulePropertyHandler = null;
		if (localMode) {
			modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(moduleKey);
		}
		if (modulePropertyHandler == null) {
			modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleKey);
		}
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWsdlSchemas: wsConnectorModuleName:" + wsConnectorModuleName +"; modulePropertyHandler:" + modulePropertyHandler);
		}
		WSDLSchemas wsdlSchemas = null;
		if (modulePropertyHandler != null && !WSConnectorPropertiesImpl.isUsePartnerLink(modulePropertyHandler)) {
			Tracer.debug("getWsdlSchemas: creating WSDLSchemas for connector " + wsConnectorModuleName);
			wsdlSchemas = new WSDLSchemas(new WSConnectorDefinedEndpointProperties(modulePropertyHandler),
					"WS-Connector " + wsConnectorModuleName, true);
		}
		return wsdlSchemas;
	}
	
	/**
	 * Null unless the schema uses a repository URL. Without a tag name the head version is
	 * returned. With a tag, the first version in comparator order carrying that tag is returned,
	 * with the tag set on its object. If no version carries the tag, the last version in sorted
	 * order is returned. Any exception, including an empty version list, is logged and yields
	 * null.
	 */
	public static RepositoryVersion getUsedRepositoryVersion(WorkflowSchema workflowSchema) {
		if (!workflowSchema.isUsingRepositoryURL()) {
			return null;
		}
		String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(workflowSchema.getLocation());
		String tagName = workflowSchema.getTagName();
		RepositoryVersion usageExample;
		try {
			RepositoryClient rc = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
					CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
			if (StringUtil.isNotSet(tagName)) {
				usageExample = rc.getObjectHeadVersion(repositoryFilePath);
			} else {
				List<RepositoryVersion> objectVersions = rc.getObjectVersions(repositoryFilePath);
				// Sorting makes the fallback (the last element) and the tag search order follow
				// RepositoryVersion.COMPARATOR.
				Collections.sort(objectVersions, RepositoryVersion.COMPARATOR);
				//check if the tag is set
				usageExample = objectVersions.get(objectVersions.size() - 1);
				for (RepositoryVersion repositoryVersion : objectVersions) {
					if (repositoryVersion.getTagNames().contains(tagName)) {
						repositoryVersion.getObject().setTagName(tagName);
						return repositoryVersion;
					}
				}
			}
		} catch (Exception e) {
			usageExample = null;
			Tracer.error("Error getting repository file " + repositoryFilePath
					+ " (ClientMode)", e);
		}
		return usageExample;
	}
}
