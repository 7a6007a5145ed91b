/*
 * Declares the variables a task-generating module exposes and keeps its repository links in step.
 * getReferencesInModuleProperties lists business rules, XSLT locations and repository paths
 * embedded in stylesheets held in the module properties. migrateReferencesInModuleProperties
 * rewrites those same properties when repository paths or UUIDs change. Both walk the same
 * property keys in the same order, so a key added to one should be added to the other. The
 * variable names and the variable definitions are two separate hard-coded lists that must stay in
 * step.
 */
package com.velnonex.ibis.plugins.taskgenerator;

import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.inubitis.ISConnector;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

public class TaskGenerator extends ISConnector implements I_IBIS_ModuleVariablesInfoProvider, 
															I_IBIS_RepositoryReferenceInModuleFinder {
	private static final IBISTracer Tracer = IBISTracer.getTracer(TaskGenerator.class);
	
	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariableNames()
	 */
	@Override
	public Set<String> getModuleVariableNames() {
		// A HashSet gives no order; the five names here must match the five definitions built in
		// getModuleVariables.
		Set<String> varNames = new HashSet<>();
		
		varNames.add("ISAjaxGroup");
		varNames.add("ISPortalUser");
		varNames.add("ISPortalTenant");
		varNames.add("ISTaskListUser");
		
		varNames.add("DelegatedTo");
		
		return varNames;
	}
	
	
	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider#getModuleVariables(com.velnonex.ibis.utils.IBISPropertyHandler)
	 */
	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		List<IBISModuleVariableInfo> varDefs = new ArrayList<>();
		
		varDefs.add(new IBISModuleVariableInfo("ISAjaxGroup"));
		varDefs.add(new IBISModuleVariableInfo("ISPortalUser"));
		varDefs.add(new IBISModuleVariableInfo("ISPortalTenant"));
		varDefs.add(new IBISModuleVariableInfo("ISTaskListUser"));
		
		// Only DelegatedTo carries a type, an any-element QName; the other four use the
		// single-argument constructor.
		varDefs.add(new IBISModuleVariableInfo("DelegatedTo", XsdConstants.QNAME_IS_ANYELEMENT));
		
		return varDefs;
	}
	
	
	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder#containsReferencesInModuleProperties(com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder.Filter)
	 */
	@Override
	public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
		// Answers true for every filter, leaving all filtering to the checks inside
		// getReferencesInModuleProperties.
		return true;
	}
	
	
	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder#getReferencesInModuleProperties(com.velnonex.ibis.utils.IBISPropertyHandler, 
	 * 														com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo, 
	 * 														com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder.Filter)
	 */
	@Override
	public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(IBISPropertyHandler moduleProperties, 
																		ModuleLocationInfo moduleLocationInfo, RepositoryReferenceFinder.Filter filter) {
		List<RepositoryReferenceInModuleInfo> resultList = new ArrayList<>();
		
		// The two rule UUID properties are inspected only when the filter accepts business rules
		// or nested inspection; the XSLT and stylesheet checks below run whatever type the filter
		// asks for.
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE)) {
			String delegationRuleUUID = moduleProperties.getProperty("TaskDelegationRuleID");
			
			// StringUtil.isSet skips a missing or empty ID, and the UUID itself must also pass the
			// filter before an entry is added.
			if (StringUtil.isSet(delegationRuleUUID) && filter.isUUIDMatchOrShouldInspectNested(delegationRuleUUID)) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, moduleLocationInfo);
				result.setRepositoryObjectUUID(delegationRuleUUID);
				result.setUsageDescriptionLangKey("RuleUsage.TaskDelegation");
				resultList.add(result);
			}
			
			String deliveryRuleUUID = moduleProperties.getProperty("TaskDeliveryRuleID");
			
			if (StringUtil.isSet(deliveryRuleUUID) && filter.isUUIDMatchOrShouldInspectNested(deliveryRuleUUID)) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, moduleLocationInfo);
				result.setRepositoryObjectUUID(deliveryRuleUUID);
				result.setUsageDescriptionLangKey("RuleUsage.TaskDelivery");
				resultList.add(result);
			}
		}
		
		// Only a StringProperty value is checked; a property of any other type, or an absent one,
		// adds nothing.
		IBISProperty xsltSourceProperty = moduleProperties.get("xslt.source");
		if (xsltSourceProperty instanceof StringProperty) {
			String xsltSource = xsltSourceProperty.getStringValue();
			// Only values starting with the repository URL prefix count; the stored path is the
			// repository file path taken from that URL, and the entry type stays UNSPECIFIED.
			if (StringUtil.isSet(xsltSource) && xsltSource.startsWith("inubitrepository:/")) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.UNSPECIFIED, moduleLocationInfo);
				result.setRepositoryObjectPath(RepositoryUtils.getRepositoryFilePath(xsltSource));
				resultList.add(result);
			}
		}
		
		IBISProperty xsltTargetProperty = moduleProperties.get("xslt.target");
		if (xsltTargetProperty instanceof StringProperty) {
			String xsltTarget = xsltTargetProperty.getStringValue();
			if (StringUtil.isSet(xsltTarget) && xsltTarget.startsWith("inubitrepository:/")) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.UNSPECIFIED, moduleLocationInfo);
				result.setRepositoryObjectPath(RepositoryUtils.getRepositoryFilePath(xsltTarget));
				resultList.add(result);
			}
		}
		
		String sourceStylesheet = moduleProperties.getProperty("xsl.input");
		if (StringUtil.isSet(sourceStylesheet)) {
			// Every repository path found inside the stylesheet text becomes its own XSL entry;
			// because the result is a Set, a path that appears twice in one stylesheet is listed
			// once.
			Set<String> pathsInsideXSL = FinderUtil.getPathsFromRepositoryURLsInsideFormXSL(new StringReader(sourceStylesheet), null);
			for (String containedRepositoryPath : pathsInsideXSL) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSL, moduleLocationInfo);
				result.setRepositoryObjectPath(containedRepositoryPath);
				resultList.add(result);
			}
		}
		
		String targetStylesheet = moduleProperties.getProperty("xsl.output");
		if (StringUtil.isSet(targetStylesheet)) {
			// Same scan as for xsl.input; a path used in both stylesheets is listed once for each.
			Set<String> pathsInsideXSL = FinderUtil.getPathsFromRepositoryURLsInsideFormXSL(new StringReader(targetStylesheet), null); 
			for (String containedRepositoryPath : pathsInsideXSL) {
				RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSL, moduleLocationInfo);
				result.setRepositoryObjectPath(containedRepositoryPath);
				resultList.add(result);
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * @see com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder#migrateReferencesInModuleProperties(com.velnonex.ibis.utils.IBISPropertyHandler, 
	 * 														java.util.Map, java.util.Map)
	 */
	@Override
	public boolean migrateReferencesInModuleProperties(IBISPropertyHandler moduleProperties, 
										Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
		// Collects a flag from up to six properties; the method returns true if any one of them
		// was rewritten.
		boolean changed = false;
		
		// With an empty UUID map, neither rule property can change, so both lookups are skipped.
		if (! changedUUIDsMap.isEmpty()) {
			String delegationRuleUUID = moduleProperties.getProperty("TaskDelegationRuleID");
			if (StringUtil.isSet(delegationRuleUUID) && changedUUIDsMap.containsKey(delegationRuleUUID)) {
				// For example, TaskDelegationRuleID "a" with changedUUIDsMap {a → b} is set to
				// "b"; an ID that is not a key in the map is left as it is.
				moduleProperties.setProperty("TaskDelegationRuleID", changedUUIDsMap.get(delegationRuleUUID));
				Tracer.debug("migrateReferencesInModuleProperties()"
						+ " migrated references inside 'TaskDelegationRuleID' property");
				changed = true;
			}
			
			String deliveryRuleUUID = moduleProperties.getProperty("TaskDeliveryRuleID");
			if (StringUtil.isSet(deliveryRuleUUID) && changedUUIDsMap.containsKey(deliveryRuleUUID)) {
				moduleProperties.setProperty("TaskDeliveryRuleID", changedUUIDsMap.get(deliveryRuleUUID));
				Tracer.debug("migrateReferencesInModuleProperties()"
						+ " migrated references inside 'TaskDeliveryRuleID' property");
				changed = true;
			}
			
		}
		
		IBISProperty xsltSourceProperty = moduleProperties.get("xslt.source");
		if (xsltSourceProperty instanceof StringProperty) {
			String xsltSource = xsltSourceProperty.getStringValue();
			if (StringUtil.isSet(xsltSource) && xsltSource.startsWith("inubitrepository:/")) {
				// A null return means no entry in changedPathsMap applies to this URI, so the
				// property is left untouched and the flag stays unchanged.
				String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(xsltSource, changedPathsMap);
				if (newLocationURI != null) {
					// The new URI is set on the property object returned by get, with no
					// setProperty call, unlike the stylesheet branches below.
					xsltSourceProperty.setValue(newLocationURI);
					Tracer.debug("migrateReferencesInModuleProperties()"
							+ " migrated references inside 'xslt.source' property");
					changed = true;
				}
			}
		}
		
		IBISProperty xsltTargetProperty = moduleProperties.get("xslt.target");
		if (xsltTargetProperty instanceof StringProperty) {
			String xsltTarget = xsltTargetProperty.getStringValue();
			if (StringUtil.isSet(xsltTarget) && xsltTarget.startsWith("inubitrepository:/")) {
				String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(xsltTarget, changedPathsMap);
				if (newLocationURI != null) {
					xsltTargetProperty.setValue(newLocationURI);
					Tracer.debug("migrateReferencesInModuleProperties()"
							+ " migrated references inside 'xslt.target' property");
					changed = true;
				}
			}
		}
		
		String sourceStylesheet = moduleProperties.getProperty("xsl.input");
		if (StringUtil.isSet(sourceStylesheet)) {
			Document stylesheetDoc = null;
			try {
				// A stylesheet that fails to parse is only logged at debug level; stylesheetDoc
				// stays null, the property keeps its old text and no exception leaves this method.
				stylesheetDoc = XmlUtil.getDocument(new StringReader(sourceStylesheet));
			} catch (VelnonexException e) {
				Tracer.debug("migrateReferencesInModuleProperties()"
						+ " error parsing source stylesheet content: " + e.getMessage());
			}
			// The migration edits the parsed document and reports whether it changed anything; an
			// unchanged document is not written back.
			if (stylesheetDoc != null && FinderUtil.migrateReferencesInsideFormXSL(stylesheetDoc, changedPathsMap)) {
				XMLDocumentProperty newStylesheetProperty = new XMLDocumentProperty("xsl.input");
				newStylesheetProperty.setValue(stylesheetDoc);
				// The old text value is replaced by a new XMLDocumentProperty holding the edited
				// document, so after migration the key holds a document property rather than the
				// original string.
				moduleProperties.setProperty(newStylesheetProperty);
				
				Tracer.debug("migrateReferencesInModuleProperties()"
						+ " migrated references inside source stylesheet");
				changed = true;
			}
		}
		
		String targetStylesheet = moduleProperties.getProperty("xsl.output");
		if (StringUtil.isSet(targetStylesheet)) {
			Document stylesheetDoc = null;
			try {
				stylesheetDoc = XmlUtil.getDocument(new StringReader(targetStylesheet));
			} catch (VelnonexException e) {
				Tracer.debug("migrateReferencesInModuleProperties()"
						+ " error parsing target stylesheet content: " + e.getMessage());
			}
			// Same parse, migrate and replace sequence as for xsl.input, applied to xsl.output.
			if (stylesheetDoc != null && FinderUtil.migrateReferencesInsideFormXSL(stylesheetDoc, changedPathsMap)) {
				XMLDocumentProperty newStylesheetProperty = new XMLDocumentProperty("xsl.output");
				newStylesheetProperty.setValue(stylesheetDoc);
				moduleProperties.setProperty(newStylesheetProperty);
				
				Tracer.debug("migrateReferencesInModuleProperties()"
						+ " migrated references inside target stylesheet");
				changed = true;
			}
		}
		
		return changed;
	}
}
