package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ModelDataImporter {

	/**
	 * Looked up once per instance, so the registry must already hold the engine when this class is
	 * created. The static migration methods do not use it.
	 */
	private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

	private static final IBISTracer Tracer=IBISTracer.getTracer(ModelDataImporter.class);

	
	/**
	 * Converts old properties.xsl or input.xsl / output.xsl to properties.xml
	 * @param propertyFileDirName - file name of property file with path
	 * @see XmlUtil
	 */
	public static void migratePropertyHandlerForImport(String propertyFileDirName){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("migratePropertyHandlerForImport(propertyFileDirName="+propertyFileDirName);
		}
		
		// Takes the last ".xml" so any text after it is kept as a version suffix. A name without
		// ".xml" is not migrated at all.
		int indexXML = propertyFileDirName.lastIndexOf(".xml");
		
		if(indexXML==-1){
			return;
		}
		
		// Skip if the property file does not exist or is not a file
		if (!new File(propertyFileDirName).isFile() ){
			if(Tracer.isDebugEnabled()){
				Tracer.debug("migratePropertyHandlerForImport: property file '"+propertyFileDirName+"' does not exist / is not a file");
			}
			return;
		}
		
		String prefix = propertyFileDirName.substring(0, indexXML);
		// For "dir/Mod.xml3" the prefix is "dir/Mod" and the version is "3", so the files checked
		// are "dir/Mod.xsl3", "dir/Mod@@@input.xsl3" and "dir/Mod@@@output.xsl3". Without a suffix
		// the version is empty.
		String version = propertyFileDirName.substring(indexXML+4);
		
		String xslFileDirName = prefix+".xsl"+version;
		String taskInputXslFileDirName = prefix+"@@@input.xsl"+version;
		String taskOutputXslFileDirName = prefix+"@@@output.xsl"+version;
		
		//first look for existence of xsl files
		if(new File(xslFileDirName).exists()){
			// Each step opens and saves its own handler for the same path, so the steps run one
			// after another on the saved file.
			setPropertyHandlerForXSL(propertyFileDirName, xslFileDirName);
		}
		
		if(new File(taskInputXslFileDirName).exists()){
			setPropertyHandlerForXSL(propertyFileDirName, taskInputXslFileDirName, "xsl.input");
		}
		
		if(new File(taskOutputXslFileDirName).exists()){
			setPropertyHandlerForXSL(propertyFileDirName, taskOutputXslFileDirName, "xsl.output");
		}
		
		//Modify Type of moduleProperty "Password" to PasswordProperty
		IBISPropertyHandler moduleProperties = new IBISPropertyHandler(propertyFileDirName);
		boolean changedModulePropertyType = modifyModuleStringPropertyToPasswordProperty(moduleProperties);
		// The file is saved only when a property was actually converted.
		if(changedModulePropertyType) moduleProperties.save();
		
		// migrate the version dirs also
		migratePropertyHandlerForImportInVersionDir(propertyFileDirName) ;
	}
	/**
     * Modify Type of moduleProperty "Password" to PasswordProperty
	 * @param moduleProperties
	 * @return true if a property was changed
	 */
	private static boolean modifyModuleStringPropertyToPasswordProperty(
			IBISPropertyHandler moduleProperties) {
		boolean changedModulePropertyType = false;
		String passwordName = "Password";
		// Only a property named exactly "Password" that is not already a PasswordProperty is
		// converted. One with a null value is left as it is.
		for (IBISProperty ibisModuleProperty : moduleProperties.getPropertyArray()) {
			String modulePropertyName = ibisModuleProperty.getName();
			if (modulePropertyName.equals(passwordName) && !(ibisModuleProperty instanceof PasswordProperty)) {
				Object modulePropertyValue = ibisModuleProperty.getValue();
				if (null != modulePropertyValue) {
					ibisModuleProperty = new PasswordProperty(modulePropertyName,
							modulePropertyValue.toString());
					moduleProperties.setProperty(ibisModuleProperty);
					changedModulePropertyType = true;
				}
			}
		}
		return changedModulePropertyType;
	}

	/**
	 * Applies the same xsl and password migration to every versioned property file in the
	 * directory returned by getFilePathWithoutDotXmlOrXsl. If that is not a directory, nothing
	 * happens.
	 */
	private static  void migratePropertyHandlerForImportInVersionDir(String filePath)
	{
		Tracer.debug("Start: migratePropertyHandlerForImportInVersionDir method");
		String pathWithoutFileExtension = getFilePathWithoutDotXmlOrXsl(filePath);
		String moduleName = getFilePathWithoutDotXmlOrXsl
											(new File(filePath).getName());
		Tracer.debugf("migratePropertyHandlerForImportInVersionDir moduleName=%s",moduleName);
		String propertyFileName = moduleName+ ".xml";
		File versionDir = new File(pathWithoutFileExtension);
		if (versionDir.isDirectory()) {
		for (File propFiles : versionDir.listFiles(getFilenameStartsWithFilter(propertyFileName))) {
	            // The text after "<module>.xml" is the version, e.g. "Mod.xml7" gives "7". An
	            // exact "Mod.xml" gives an empty version and plain file names.
	            String version = propFiles.getName().substring(propertyFileName.length());
	            String pathSeparator = "/";
	            String xmlFilePath = pathWithoutFileExtension + pathSeparator + moduleName + ".xml" + version;
	            // Construct xsl path
	            String xslFilePath = pathWithoutFileExtension + pathSeparator + moduleName + ".xsl" + version;
	            // Construct input.xsl path
	            String taskInputXslFilePath = pathWithoutFileExtension + pathSeparator
	                    + moduleName + "@@@input.xsl" + version;
	            // Construct output.xsl path
	            String taskOutputXslFilePath = pathWithoutFileExtension + pathSeparator
	                    + moduleName + "@@@output.xsl" + version;
	              
	            if (new File(xslFilePath).exists()) {
	    			Tracer.debugf("migratePropertyHandlerForImportInVersionDir xmlFilePath=%s, " +
	    					"xslFilePath=%s ",xmlFilePath,xslFilePath);
	    			setPropertyHandlerForXSL(xmlFilePath, xslFilePath);
	    		}
	    		
             if (new File(taskInputXslFilePath).exists()) {
	    			Tracer.debugf("migratePropertyHandlerForImportInVersionDir xmlFilePath=%s, " +
	    					"taskInputXslFilePath=%s",xmlFilePath,taskInputXslFilePath);
	    			setPropertyHandlerForXSL(xmlFilePath, taskInputXslFilePath, "xsl.input");
	            }
	    		
              if (new File(taskOutputXslFilePath).exists()) {
	    			Tracer.debugf("migratePropertyHandlerForImportInVersionDir xmlFilePath=%s, " +
	    					"taskOutputXslFilePath=%s",xmlFilePath,taskOutputXslFilePath);
	    			setPropertyHandlerForXSL(xmlFilePath, taskOutputXslFilePath, "xsl.output");
	            }	    		
	    		//Modify Type of moduleProperty "Password" to PasswordProperty
	            IBISPropertyHandler moduleProperties = new IBISPropertyHandler(xmlFilePath);
	            boolean changedModulePropertyType = modifyModuleStringPropertyToPasswordProperty(moduleProperties);
	            if (changedModulePropertyType)
	                moduleProperties.save();
		}
		
		
		}
		Tracer.debug("End : migratePropertyHandlerForImportInVersionDir method  ");
	}
	/**
	 * Converts old properties.xsl to properties.xml
	 * @param propertyFileDirName - file name of property file with path
	 * @param xslFileDirName - file name of xsl file
	 * @see XmlUtil
	 */
	private static void setPropertyHandlerForXSL(String propertyFileDirName, String xslFileDirName){
		if(Tracer.isDebugEnabled()){
			Tracer.debug("migratePropertyHandlerForImport: try to migrate xsl to xml propertyHandler");
		}
		try {
			IBISPropertyHandler tmpPH = new IBISPropertyHandler(propertyFileDirName);
		
			// An existing stylesheet is never overwritten, so running the migration again changes
			// nothing. Any failure is logged at debug level only, and no save happens.
			if(tmpPH.get("xslt.stylesheet") == null){
				tmpPH.setProperty("xslt.stylesheet", XmlUtil.getDocument(xslFileDirName).asXML(), "XmlDocument");
				tmpPH.save();
				if(Tracer.isDebugEnabled()){
					Tracer.debug("migratePropertyHandlerForImport: xsl moved to xml propertyHandler");
				}
			}
		} catch (Exception ex) {
			if(Tracer.isDebugEnabled()){
				Tracer.debug("migratePropertyHandlerForImport: ignore errors ...", ex);
			}
		}
	}
	
	/**
	 * Converts old task xsl (input or output) to properties.xml
	 * @param propertyFileDirName - file name of property file with path
	 * @param taskXslFileDirName - file name of property xsl file (input or output) with path
	 * @param propertyName - property name to be inserted in property file
	 * @see XmlUtil
	 */
	private static void setPropertyHandlerForXSL(String propertyFileDirName, String taskXslFileDirName, String propertyName){
		Tracer.debug("migratePropertyHandlerForImport: try to migrate task input xsl to xml propertyHandler");
		try {
			IBISPropertyHandler tmpPH = new IBISPropertyHandler(propertyFileDirName);
		
			// Same rule as above for the named property. A document that could not be read gives a
			// warning and nothing is saved.
			if(tmpPH.get(propertyName) == null){
				org.dom4j.Document taskXslDoc = XmlUtil.getDocument(taskXslFileDirName);
				if(taskXslDoc!=null){
					tmpPH.setProperty(propertyName, taskXslDoc.asXML(), "XmlDocument");
					tmpPH.save();
					Tracer.debug("migratePropertyHandlerForImport: task xsl moved to xml propertyHandler");
				}
				else{
					Tracer.warnf("migratePropertyHandlerForImport: error parsing task xsl %s", taskXslFileDirName);
				}
				
			}
		} catch (Exception ex) {
			Tracer.debug("migratePropertyHandlerForImport: ignore errors ...", ex);
		}
	}


	/**
	 * Matching ignores case. Any other workflow type gives null, and a null type throws.
	 */
	private String getPluginNameForWorkflowType(WorkflowData workflowData) {
		String wfPluginName = workflowData.getWorkflowType();
		if (wfPluginName.equalsIgnoreCase("bpd")) {
			return "BPD";
		} else 	if (wfPluginName.equalsIgnoreCase("organigram")) {
			return "Organigram Designer";
		} else 	if (wfPluginName.equalsIgnoreCase("constraintsdiagram")) {
			return "Resource Diagram Designer";
		} else 	if (wfPluginName.equalsIgnoreCase("systemdiagram")) {
			return "System Diagram Designer";
		} else 	if (wfPluginName.equalsIgnoreCase("processmap")) {
			return "Process Maps";
		} else {
			return null;
		}
	}


	/**
	 * Precedence is activateAll, then deactivateAll, then isDeactivate. A deploy with none of the
	 * three leaves the property file untouched.
	 */
	protected void modifyIsActiveProperty(String propertyFileName, String tmpModuleName, boolean isDeactivate, 
			boolean isDeploy, boolean activateAll, boolean deactivateAll, boolean retainSourceStatus) {
		GlobalModuleData tmpGlobalSCModuleData = workflowEngine.getModuleData(tmpModuleName);
		if (isDeploy && !isDeactivate && !activateAll && !deactivateAll) {
			return;
		}
		Tracer.debug("5-Process module ... "+propertyFileName);
		IBISPropertyHandler tmpPH = new IBISPropertyHandler(propertyFileName);
		//Modules without an IsActive property are skipped.
		if (tmpPH.getProperty("IsActive") == null) {
			return;
		}		
		if (activateAll) {
			Tracer.debug("00-Activate module always");
			saveIsActiveProperty(tmpPH, true);	
			return;
		}
		else if (deactivateAll) {
			Tracer.debug("00-Deactivate module always");
			saveIsActiveProperty(tmpPH, false);	
			return;
		}
		else if (isDeactivate) {
			handleIsDeactivateFlag(tmpModuleName, isDeploy, retainSourceStatus, tmpGlobalSCModuleData, tmpPH);
		}
		
	}


	/**
	 * On deploy, retainSourceStatus keeps the imported value; otherwise the state of an existing
	 * module is copied. On import, a null module name forces false. When no existing module is
	 * found, the file is left unchanged in both cases.
	 */
	private void handleIsDeactivateFlag(String tmpModuleName,
			boolean isDeploy, boolean retainSourceStatus,
			GlobalModuleData tmpGlobalSCModuleData, IBISPropertyHandler tmpPH) {
		if (isDeploy) { //Deploy
			if (retainSourceStatus) {
				return;
			}
			else {
				Tracer.debug("00-Deactivate module always");
				// Saves only when the states differ, so an identical file is never rewritten.
				if (tmpGlobalSCModuleData != null && tmpGlobalSCModuleData.getIsActive() != tmpPH.getBoolProperty("IsActive")) {
					saveIsActiveProperty(tmpPH, tmpGlobalSCModuleData.getIsActive());						
				}
			}
		}	
		else {
			if (tmpModuleName == null) {
				Tracer.debug("tmpModuleName = null ... set IsActive to false");
				saveIsActiveProperty(tmpPH, false);							
				return;						
			}
			else if (tmpGlobalSCModuleData != null) { //an existing module is present
				Tracer.debug("7-Set active flag by using existing module");
				if (tmpGlobalSCModuleData.getIsActive() != tmpPH.getBoolProperty("IsActive")) {
					saveIsActiveProperty(tmpPH, tmpGlobalSCModuleData.getIsActive());						
				}
			}
		}
	}

	
	/**
	 * Every call writes the property file at once.
	 */
	private void saveIsActiveProperty(IBISPropertyHandler tmpPH, boolean state) {
		tmpPH.setProperty("IsActive", state);
		tmpPH.save();
	}

	
	/**
	 * A null tag name means no tagging. For every non-blank tag name, a report entry is added and
	 * a tag is created for all given workflows.
	 */
	private void tagImportWorkflows(String suParentUserName, ModelChangeContext context, String userOfWorkflows, Collection<String> importWorkflowNames, String importTagName, WizardProtocol importReport) {
		if(Tracer.isDebugEnabled()){
			// size() is called before the null check, so the collection must be non-null when
			// debug is on.
			Tracer.debug("tagImportWorkflows: importTagName="+importTagName+"; "+importWorkflowNames.size()+" workflows given");
		}
		if(importTagName == null){
			return;
		}
		
		// A failure stops tagging for all remaining tag names. It is logged and not rethrown.
		try{
			List<String> tagNames = getTagNames(importTagName);
			for (String tagName : tagNames) {
				if (StringUtil.isSet(tagName)) {
					// With isModule and isWorkflow false the null collections are never read, and
					// isTagReport true turns this into a tag entry whatever the other flags say.
					updateImportReport(tagName, null, importReport, false, false, false, false, false, false, false, 
							userOfWorkflows, null, null, null, null, false, false, false, false, false, true);
					Tracer.debug("Tagging multiple tagImportWorkflows: tagName="+tagName+"; "+importWorkflowNames.size()+" workflows given");
					TagCreator tagCreator = new TagCreator();
					tagCreator.createTag(context, suParentUserName, tagName, new ArrayList(importWorkflowNames), 
							new ArrayList(), null, true, null, null, false, false, userOfWorkflows, new Hashtable<String,String>());
				}
			}		
		}
		catch(Exception ex) {
			Tracer.error("tagImportWorkflows", ex);
		}
	}

	
	/**
	 * Same as tagImportWorkflows but for modules, and no report entry is written.
	 */
	private void tagImportModules(String suParentUserName, ModelChangeContext context, String userOfModules, Collection<String> importModuleNames, String importTagName) {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("tagImportModules: importTagName="+importTagName+"; "+importModuleNames.size()+" modules given");
		}
		if(importTagName == null){
			return;
		}
		try{
			List<String> tagNames = getTagNames(importTagName);
			for (String tagName : tagNames) {
				if(StringUtil.isSet(tagName)){
					Tracer.debug("Tagging multiple tagImportModules: tagName="+tagName+"; "+importModuleNames.size()+" modules given");
					TagCreator tagCreator = new TagCreator();
					tagCreator.createTag(context, suParentUserName, tagName, new ArrayList(), new ArrayList(importModuleNames), null, true, null, null, false, false, userOfModules, new Hashtable<String,String>());
				}				
			}
		}
		catch(Exception ex) {
			Tracer.error("tagImportModules", ex);
		}
	}

	
	/**
	 * Only System Connector plugin groups and Workflow Starter modules can need a rename. The
	 * answer is true when an imported workflow uses a module of the same name, ignoring case, and
	 * that workflow is not the module's existing technical workflow.
	 */
	private boolean checkIfModuleMustBeRenamed(
			GlobalModuleData globalModuleData,
			Collection<WorkflowData> workflowsToCheck) {
		String oldModuleName = globalModuleData.getModuleName();
		String pluginName = globalModuleData.getPluginName();
		String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);
		// getPluginGroup must not return null here, or this throws.
		if (pluginGroup.equals("System Connector") || pluginName.equalsIgnoreCase("Workflow Starter")) {
			// logic for existing technical workflows
			Vector<WorkflowData> tmpWFVector = workflowEngine.getAllTechnicalWorkflowsForModule(globalModuleData.getModuleName());
			if (!tmpWFVector.isEmpty()) {
				// Only the first technical workflow is compared, even if the module has several.
				WorkflowData oldWFData = tmpWFVector.elementAt(0);
				String oldWFName  = oldWFData.getWorkflowName();
				//hier checken, ob das Modul schon benutzt wird, 
				//aber nicht für den entsprechenden Workflow
				for (WorkflowData newWFData : workflowsToCheck) {
					for (WorkflowModuleData newModuleData : newWFData.getModuleList()) {
						if (newModuleData.getModuleName().equalsIgnoreCase(oldModuleName)) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("checkIfModuleMustBeRenamed: " + oldModuleName + " found in " + newWFData.getWorkflowName() );
							}
							if (!newWFData.getWorkflowNameObject().getName().equalsIgnoreCase(oldWFName)) {
								return true;
							}
						}
					}
				}
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkIfModuleMustBeRenamed: return=false");
		}
		return false;
	}

	
	private void updateImportReport(String objectName, String oldObjectName,
			WizardProtocol importReport, boolean isModule, boolean isWorkflow,boolean isUpdate, boolean isRename,
			boolean isPlugin, boolean isUser, boolean isUserGroup, String userName, String userGroupName,
			Collection<WorkflowData> importedWorkflows, Vector<String> alreadyProcessedIRWorkflows, Vector<String> alreadyProcessedIRModules, 
			boolean isProcessRole, boolean isUserRole, boolean isGlobalVariableCreate, boolean isGlobalVariableRename, boolean isGlobalVariableCaseDiff, 
			boolean isTagReport) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateImportReport(objectName="+objectName+", oldObjectName="+oldObjectName+", isModule="+isModule+", isWorkflow="+isWorkflow+", isUpdate="+isUpdate+
					", isRename="+isRename+", isPlugin="+isPlugin+", userName="+userName+", userGroupName="+userGroupName+")");
		}
		// Each module or workflow name is reported only once per import. The matching vector must
		// be non-null when its flag is set, and this call adds the name to it.
		if (isModule) {
			if (alreadyProcessedIRModules.contains(objectName)) {
				return;
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateImportReport: add moduleName="+objectName+" to alreadyProcessedIRModules");
				}
				alreadyProcessedIRModules.add(objectName);
			}
		}
		else if (isWorkflow) {
			if (alreadyProcessedIRWorkflows.contains(objectName)) {
				return;
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateImportReport: add workflowName="+objectName+" to alreadyProcessedIRWorkflows");
				}
				alreadyProcessedIRWorkflows.add(objectName);
			}
		}
		
		WizardProtocolResultElementPath elementPath = new WizardProtocolResultElementPath();
		WizardProtocolResult result;
		// Renames and missing plugin configs get level 2; every other entry gets level 3.
		if (isRename || isPlugin) {		
			result = new WizardProtocolResult(2);	
		}
		else {
			result = new WizardProtocolResult(3);	
		}
		
		// Only the first true flag in this chain picks the description. A module or diagram entry
		// is written only when none of the earlier flags is set.
		if (isUser) {	
			result.setDescription("ImportReport.User.Info.Created", new String[]{objectName});	
		}
		else if (isUserGroup) {	
			result.setDescription("ImportReport.UserGroup.Info.Created", new String[]{objectName});	
		}
		else if (isProcessRole) {	
			result.setDescription("ImportReport.ProcessRole.Info.Created", new String[]{objectName});	
		}
		else if (isUserRole) {	
			result.setDescription("ImportReport.UserRole.Info.Created", new String[]{objectName});	
		}
		else if (isPlugin) {	
			result.setDescription("ImportReport.Module.Warn.MissingPluginConfig", new String[]{objectName});	
		}
		else if (isGlobalVariableCreate) {	
			result.setDescription("ImportReport.GlobalVariable.Info.Created", new String[]{objectName});	
		}
		else if (isGlobalVariableRename) {	
			result.setDescription("ImportReport.GlobalVariable.Info.Rename", new String[]{oldObjectName, objectName});
		}
		else if (isGlobalVariableCaseDiff) {	
			result.setDescription("ImportReport.GlobalVariable.Info.DiffCase", new String[]{oldObjectName, objectName});
		}
		else if (isModule) {
			elementPath.setWorkflow(getWorkflowForModule(objectName, oldObjectName, importedWorkflows));
			elementPath.setModule(objectName);
			result.setAffectedElement(elementPath);	
			if (isRename) {
				result.setDescription("ImportReport.Module.Warn.Renamed", new String[]{oldObjectName, objectName});				
			}
			else if (isUpdate) {
				result.setDescription("ImportReport.Module.Info.Modified", new String[]{objectName});				
			}
			else {
				result.setDescription("ImportReport.Module.Info.Created", new String[]{objectName});					
			}
		}
		else {
			elementPath.setWorkflow(objectName);
			result.setAffectedElement(elementPath);	
			if (isRename) {
				result.setDescription("ImportReport.Diagram.Warn.Renamed", new String[]{oldObjectName, objectName});	
			}
			else if (isUpdate) {
				result.setDescription("ImportReport.Diagram.Info.Modified", new String[]{objectName});	
			}
			else if (objectName.startsWith("Untitled-BPMN")){ 
				result.setDescription("ImportReport.BPMN.Diagram.Info.Created", new String[]{objectName});	
			}
			else {
				result.setDescription("ImportReport.Diagram.Info.Created", new String[]{objectName});	
			}
		}
		
		// A user name wins over a group name; with neither, no user is set.
		if (userName != null) {
			result.setUser(userName);
		}
		else if (userGroupName != null) {
			result.setUser(userGroupName);
		}
		
		// Runs last so the tag description replaces any description set above and the entry has no
		// affected element.
		if (isTagReport) {
			elementPath.setWorkflow("");
			elementPath.setModule("");
			result.setAffectedElement(null);
			result.setDescription("ImportReport.Diagram.Tag", new String[]{objectName});	
		}		
		importReport.addResult(result);
	}

}
