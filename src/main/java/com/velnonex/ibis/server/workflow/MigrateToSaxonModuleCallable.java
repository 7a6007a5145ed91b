/*
 * Migrates the stylesheet and transformer properties of modules to a fixed transformer setup and
 * saves them for one user or user group, running as a cluster lock task. call puts the workflow
 * engine into a field and runs migrateModule. migrateModule binds thread-local data to the user or
 * group name and resolves that entity. getModulesFromXML reads module names from the request XML
 * and looks each one up in the engine. migrateModule then rewrites each module's properties
 * through the model data facade, sets a fixed checkin comment, and saves all modules in one call
 * to the module updater without deleting others.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateToSaxonModuleCallable extends AbstractClusterLockCallable<Void> {

	private static final Logger LOGGER  = LoggerFactory.getLogger(MigrateToSaxonModuleCallable.class);
	
	private static final long serialVersionUID = 1L;

	private final String suParentUserName;

	private final ModelChangeContext context;
	
	private final String userOrGroupName;
	
	/**
	 * Request XML whose root children name the modules to migrate.
	 */
	private final String dataXMLAsString;
	
	private IBISWorkflowEngine workflowEngine;

	public MigrateToSaxonModuleCallable(String suParentUserName, String userOrGroupName, ModelChangeContext context, String dataXMLAsString) {

		super();

		this.suParentUserName = suParentUserName;
		this.userOrGroupName = userOrGroupName;
		this.context = context;
		this.dataXMLAsString = dataXMLAsString;

	}

	@Override
	public Void call() throws Exception {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("MigrateToSaxonModuleCallable.call:begin");
		}

		workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

		migrateModule(suParentUserName, context, dataXMLAsString);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("MigrateToSaxonModuleCallable.call:end");
		}
		
		// A Void result can only be null.
		return null;

	}

	private void migrateModule(String suParentUserName, ModelChangeContext context, String dataXMLAsString) throws VelnonexException {
		
		// Thread-local data for the user or group is set before the user lookup and the property
		// calls that follow it.
		IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(userOrGroupName, null));
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(userOrGroupName);

		List<GlobalModuleData> modulesToMigrate = getModulesFromXML(dataXMLAsString);

		Hashtable<String, GlobalModuleData> tmpModuleTable = new Hashtable<String, GlobalModuleData>();

		for (GlobalModuleData moduleData : modulesToMigrate) {
			LOGGER.debug("Workflow : " + moduleData.getModuleNameObject().getName());
			if(moduleData == null)
				continue;
			IBISPropertyHandler modulePropertyHandler = IBISCore.getAACModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
			// Only a set stylesheet value is converted; an unset one leaves the property as it is.
			String xsltStyleSheetValue = modulePropertyHandler.getProperty("xslt.stylesheet");
			if(StringUtil.isSet(xsltStyleSheetValue)) {
				String updatedXsltStyleSheetValue = XSLTPropertyConverter.getUpdatedXsltStyleSheetValue(xsltStyleSheetValue);
				// The converted text is stored back under the same key as an XML document
				// property.
				modulePropertyHandler.setProperty(new XMLDocumentProperty("xslt.stylesheet", updatedXsltStyleSheetValue));
			}
			IBISProperty xsltTransformer = modulePropertyHandler.get("xslt.transformer");
			// A missing transformer property is not added. A present one whose non-null value
			// differs from the fixed class name, ignoring case, is replaced.
			if(xsltTransformer != null) {
				String xsltTransformerValue = xsltTransformer.getStringValue();
				if((xsltTransformerValue != null) && !xsltTransformerValue.equalsIgnoreCase("com.saxonica.config.EnterpriseTransformerFactory")) {
					modulePropertyHandler.setProperty("xslt.transformer", "com.saxonica.config.EnterpriseTransformerFactory");
				}
			}
			// The changed properties are written back through the facade before the module is
			// queued for the save.
			IBISCore.getAACModelDataFacade().setModuleProperties(moduleData.getModuleNameObject(), modulePropertyHandler);
			moduleData.setCheckinComment("DefaultModuleUpdateCheckinComment@@@Migrated to Saxon 10@@@");
			// Keyed by the lower-cased name, so a module listed twice keeps only one entry.
			tmpModuleTable.put(moduleData.getModuleNameObject().getName().toLowerCase(), moduleData);
		}

		ModuleUpdater moduleUpdater = new ModuleUpdater();
		
		// One save covers every collected module; an empty list still calls the updater, with an
		// empty table.
		moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, tmpModuleTable, true, false, true, context, false, null, true);

	}

	/**
	 * getModulesFromXML
	 * @param dataXMLAsString 
	 *
	 * @return
	 */
	private List<GlobalModuleData> getModulesFromXML(String dataXMLAsString) throws VelnonexException {

		List<GlobalModuleData> modulesToMigrate = new ArrayList<GlobalModuleData>();
		
		ArrayList<String> sourceModuleGroups  = new ArrayList<String>();

		// Type, user and user group are read from the elements but only appear in the debug log.
		String sourceModuleType = "XSLT";
		String sourceUserOrUserGroupName = null;

		Element sourceXmlRootElement = XmlUtil.getDocument(new StringReader(dataXMLAsString)).getRootElement();

		if (sourceXmlRootElement != null) {

			List<Element> list = sourceXmlRootElement.elements();

			for (Element element : list) {

				Attribute folderAttribute = element.attribute("folder");

				Attribute typeAttribute = element.attribute("type");

				Attribute userAttribute = element.attribute("user");

				Attribute userGroupAttribute = element.attribute("userGroup");

				if (typeAttribute != null) {

					sourceModuleType = typeAttribute.getText();
					
				}

				if (userAttribute != null) {
					
					// These values carry over between elements. For example, user="a" on the first
					// element and userGroup="g" on the second leaves "a", because a user group is
					// only used while no user is set.
					sourceUserOrUserGroupName = userAttribute.getText();
					
				}

				if (StringUtil.isNotSet(sourceUserOrUserGroupName) && userGroupAttribute != null) {
					
					sourceUserOrUserGroupName = userGroupAttribute.getText();
					
				}

				String sourceModule = null;
				
				// Only elements named Module, in any case, that have a name attribute add modules;
				// names the engine does not know are skipped.
				if (element.getName().equalsIgnoreCase("Module")) {
					
					Attribute nameAttribute = element.attribute("name");
					
					if (nameAttribute != null) {
						
						sourceModule = nameAttribute.getText();
						
						GlobalModuleData ModuleData = workflowEngine.getModuleData(sourceModule);
						
						if(ModuleData != null) {
							modulesToMigrate.add(ModuleData);
						}
					}
					
				} else if (folderAttribute != null) {
					
					// Folder attributes of other elements are collected for the debug log only.
					sourceModuleGroups.add(folderAttribute.getText());
					
				}

				if (LOGGER.isDebugEnabled()) {
					
					LOGGER.debug("getModulesFromXML: sourceModule=" + sourceModule + ", sourceModuleGroup=" + sourceModuleGroups + ", sourceModuleType=" + sourceModuleType + ", sourceUserOrUserGroupName="
							+ sourceUserOrUserGroupName);
					
				}

			}

		} else {
			
			LOGGER.debug("getModulesFromXML: sourceObject.rootElement == null");
			
		}
		
		return modulesToMigrate;
		
	}

}
