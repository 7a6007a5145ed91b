package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class IBISWorkflowEngineHelper2 {

    static private final IBISTracer Tracer = IBISTracer
    .getTracer(IBISWorkflowEngineHelper2.class);
    
    private IBISWorkflowEngine myEngine;
    
    /**
     * Caches the workflow XML documents that were already looked up, keyed by file name, so that
     * the same file is not loaded again. Each cached document tracks whether it was changed, so
     * that the changed workflow XML documents can be saved at the end.
     */
    private static class RemoteSystemWorkflowXMLDocumentsContainer
    {
        private final Map<String,RemoteSystemWorkflowXMLDocument> docsByFileNameMap = new HashMap<String,RemoteSystemWorkflowXMLDocument>();
        
        /**
         * Returns null when the file does not exist. Such names are not cached, so a later call
         * checks the file again.
         */
        public RemoteSystemWorkflowXMLDocument getWorkflowXMLDocument(String workflowXMLFileName) 
        {
            RemoteSystemWorkflowXMLDocument workflowXMLDocument = docsByFileNameMap.get(workflowXMLFileName);
            if ( workflowXMLDocument == null )
            {
                // Not cached yet -> register the file if it exists; it is read on first access
                File workflowXMLFile = new File(workflowXMLFileName);
                if ( workflowXMLFile.exists() )
                {
                    workflowXMLDocument = new RemoteSystemWorkflowXMLDocument(workflowXMLFileName);
                    docsByFileNameMap.put(workflowXMLFileName, workflowXMLDocument);
                }
            }
            return workflowXMLDocument;
        }

        public Collection<RemoteSystemWorkflowXMLDocument> getAllWorkflowXMLDocuments() {
            // This is a live view of the map values, not a copy.
            return docsByFileNameMap.values();
        }
    }
    
    private static class RemoteSystemWorkflowXMLDocument
    {
        private Document workflowDocument;
        private final String workflowXMLFileName;
        private boolean documentChanged;
                
        private RemoteSystemWorkflowXMLDocument(String workflowXMLFileName) {
            this.workflowXMLFileName = workflowXMLFileName;
        }

        /**
         * Loaded on first access. If loading throws, the field stays null and the next call tries
         * again.
         */
        public Document getWorkflowDocument() throws VelnonexException {
            if ( workflowDocument == null )
            {
                workflowDocument = XmlUtil.getDocumentThrowing(workflowXMLFileName);
            }
            return workflowDocument;
        }
        
        public void setDocumentChanged(boolean documentChanged) {
            this.documentChanged = documentChanged;
        }
        
        /**
         * The flag is cleared after writing, so a second call does not write the file again.
         */
        public void saveDocumentIfNeeded()
        {
            if ( documentChanged )
            {
                writeWorkflowXML(workflowDocument, workflowXMLFileName);
                documentChanged = false;
            }
        }
    }
    
    /**
     * Merges the changed module properties of the current deployment operation (module properties
     * and WF-SP properties) into the module property files and workflow XML files of the remote systems
     * below the given working directory.
     */
    static void mergeChangedModulePropertiesBeforeDeploy(Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList,
            String workingDirectory) throws Exception {
        if (Tracer.isDebugEnabled())
            Tracer.debug("mergeChangedModulePropertiesBeforeDeploy(...)");
        // A null list means there is nothing to merge, and no file is touched.
        if(workflowDeployList==null) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("workflowDeployList is null, nothing to do ...");
        	return;
        }

        // Workflow XML files are cached here, so that the same workflow XML file is loaded only once.
        RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer = new RemoteSystemWorkflowXMLDocumentsContainer();
        
        // Iterate over source workflows
        Enumeration<String> wfKeys = workflowDeployList.keys();
        while (wfKeys.hasMoreElements()) {
            String workflowName = wfKeys.nextElement();
            if (Tracer.isDebugEnabled())
                Tracer.debug("Merge: workflowName=" + workflowName);
            // The nesting is workflow name -> module key -> property name -> remote system name ->
            // deployment data.
            Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> wfModuleDeployList = workflowDeployList
                    .get(workflowName);
            // Iterate over source modules
            Enumeration<String> moduleKeys = wfModuleDeployList.keys();
            while (moduleKeys.hasMoreElements()) {

                String moduleNameAndId = moduleKeys.nextElement();
                // Without "(...)" in the key the module id defaults to "0". For example,
                // "Mapper(12)" gives name "Mapper" and id "12", "Mapper" gives id "0", and
                // "Mapper(12" gives name "Mapper" and id "0".
                String moduleId = "0";
                String moduleName;
                int index = moduleNameAndId.lastIndexOf("(");
                // The key may hold the module name and the module id together
                // in the form "name(id)"; split them here.
                if (index!=-1){
                    moduleName = moduleNameAndId.substring(0,index);
                    int index2 = moduleNameAndId.lastIndexOf(")");
                    if(index2!=-1){
                        moduleId = moduleNameAndId.substring(index+1,index2);
                    }
                }else{
                    moduleName = moduleNameAndId;
                }
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Merge: moduleName=" + moduleName + ", moduleId=" + moduleId);
                Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList = wfModuleDeployList
                        .get(moduleNameAndId);
                // Iterate over changed module property source value
                Enumeration<String> propertyKeys = propertyDeployList.keys();
                while (propertyKeys.hasMoreElements()) {
                    String propertyName = propertyKeys.nextElement();
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Merge: propertyName=" + propertyName);
                    Hashtable<String, ModuleVariableDeploymentData> propertyValueList = propertyDeployList
                            .get(propertyName);
                    Enumeration<String> propertyValueKeys = propertyValueList.keys();
                    // Iterate over module property remote values
                    while (propertyValueKeys.hasMoreElements()) {
                        String remoteSystemName = propertyValueKeys.nextElement();
                        String remotePropertyValue = propertyValueList.get(remoteSystemName).getValue();
                        // This reserved remote system name stands for deployment together with
                        // import, and the files are taken from the "import" directory.
                        if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
                            // Special case for deployment & import -> use dir "import" in this case
                            remoteSystemName = "import";
                        }
                        if (Tracer.isDebugEnabled()){
                        	// avoid password cleartext trace messages!
                        	String propertyValueForTrace = remotePropertyValue;
                        	// Password values are masked only in the trace output; the value
                        	// written to files is not masked.
                        	if("Password".equalsIgnoreCase(propertyName)) {
                        		propertyValueForTrace = StringUtil.getPasswordFormatForTrace(remotePropertyValue);
                        	}
                            Tracer.debug("Merge: workflowName=" + workflowName + ", moduleName=" + moduleName
                                    + ", propertyName=" + propertyName + ", remoteSystemName=" + remoteSystemName
                                    + ", remotePropertyValue=" + propertyValueForTrace);
                        }
                        String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
                        // Check if changed property value has to be merged to module XML or is
                        // from a WF-SP, which is no module property
                        if (!propertyName.startsWith("wfsp@@@")) {
                            // Merge module property value -> Adapt module property value
                            // in module XML of remote system
                            String moduleFilePath = workingDirectory + File.separator + remoteSystemNameFileDir
                                    + File.separator + "module" + File.separator + moduleName.toLowerCase() + ".xml";
                            File moduleFile = new File(moduleFilePath);
                            if (moduleFile.exists()) {
                                IBISPropertyHandler remotePH = new IBISPropertyHandler(moduleFile);
                                // An existing property gets the new value; a property missing from
                                // the remote module file is added.
                                IBISProperty property = remotePH.get(propertyName);
                                if (property != null)
                                    property.setValue(remotePropertyValue);
                                else
                                    remotePH.setProperty(propertyName, remotePropertyValue);
                                // Each module property is saved right away, and the file is read
                                // again for the next property. This differs from workflow XML,
                                // which is cached and written once at the end.
                                remotePH.save();
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug("remotePropertyValue changed");
                            } else {
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug(moduleName.toLowerCase() + ".xml not found ???");
                            }

                        } else {
                            // Changed property value from a WF-SP -> adapt workflow XML with search and replace
                            // for correct variable mapping -> only for static values
                            String wfspName;
                            if (propertyName.startsWith("wfsp@@@"))
                                wfspName = propertyName.substring(7,propertyName.length());
                            else
                                wfspName = propertyName;
                            
                            // Module property for WF-SP is changed here. But this is no real module property.
                            // Use this only to search in workflow XML of remote system and change the static
                            // mappings to remote distribution system
                            if (Tracer.isDebugEnabled()) 
                                Tracer.debug("Merging for WF-SP ...");
                            // A WF-SP with a null value leaves the workflow XML mappings
                            // unchanged.
                            if ( remotePropertyValue!=null )
                                searchAndReplaceStaticValueVarMappingInRemoteWorkflow(remoteSystemNameFileDir, workingDirectory, 
                                        remoteWFDocsContainer, workflowName, moduleName, moduleId, wfspName, remotePropertyValue);
                        }
                        // Merge system diagram properties       
                        mergeSystemDiagramProperties(workingDirectory + File.separator + remoteSystemNameFileDir, 
                                workflowName, moduleName, moduleId, propertyName, remotePropertyValue, remoteWFDocsContainer);
                    }
                }
            }
        }
        
        // Finally save all changed workflow XML files
        for ( RemoteSystemWorkflowXMLDocument remoteSystemWorkflowXMLDocument : remoteWFDocsContainer.getAllWorkflowXMLDocuments() )
        {
            remoteSystemWorkflowXMLDocument.saveDocumentIfNeeded();
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void mergeSystemDiagramProperties(String remoteDirPath, String wName, 
            String deploymoduleName, String deploymentModuleId, 
            String propertyName,String remotePropertyValue, 
            RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer) throws VelnonexException {
        Document wfDocument = null;
        boolean updateDocument = false;
        //Merge data into workflow.xml
        String wfFileName = remoteDirPath+File.separator+"workflow"+File.separator+"workflow.xml";
        // The existence check is needed because the container returns null for a missing file.
        if(new File(wfFileName).exists()){
            wfDocument = remoteWFDocsContainer.getWorkflowXMLDocument(wfFileName).getWorkflowDocument();
            String xpath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow";
            List<? extends Node> wfList = wfDocument.createXPath(xpath).selectNodes(wfDocument);
            for(Node nWfList : wfList){
                String workflowName = ((Element)nWfList).element("WorkflowName").getText();
                String workflowType = ((Element)nWfList).attributeValue("workflowType");
                // Only the system diagram workflow with the deployed workflow's name is changed.
                // Other workflows in the same file are left as they are.
                if("systemdiagram".equals(workflowType) && wName.equals(workflowName)){
                    List<Element> wfModuleList = ((Element)nWfList).elements("WorkflowModule");
                    for (Element aWfModuleList : wfModuleList) {
                        Element moduleNode = aWfModuleList;
                        // A missing ModuleName counts as "", but a ModuleId element must be
                        // present.
                        String moduleName = moduleNode.element("ModuleName") != null ? 
                                moduleNode.element("ModuleName").getText() : "";
                        String moduleId = moduleNode.element("ModuleId").getText();
                        // Name and id must both match. For keys without "(id)", only modules with
                        // id "0" match.
                        if (deploymoduleName.equals(moduleName) && deploymentModuleId.equals(moduleId)) {
                            Element propertiesNode = moduleNode.element("Properties");
                            if (propertiesNode != null) {
                                Iterator<Element> propertiesNodeIterator = propertiesNode.elementIterator();
                                while (propertiesNodeIterator.hasNext()) {
                                    Element propertyNode = (Element)propertiesNodeIterator.next();
                                    if ("ResourceSettings".equals(propertyNode.attributeValue("name"))){
                                        //fetch the "ResourceSettings" properties and change its values
                                        Iterator<Element> resourceProperties = propertyNode.elementIterator();
                                        while(resourceProperties.hasNext()){
                                            Element resourceProperty = (Element) resourceProperties.next();
                                            if(resourceProperty!= null){
                                                // Every child of ResourceSettings must carry a name
                                                // attribute, otherwise this throws
                                                // NullPointerException.
                                                if(resourceProperty.attributeValue("name").equals(propertyName)){
                                                 // Check for password property to cipher password
                                                    if ("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
                                                        resourceProperty.setText(PropertyHelper.cipherPassword(remotePropertyValue));
                                                    } else {
                                                        resourceProperty.setText(remotePropertyValue);
                                                    }
                                                    updateDocument = true;
                                                }
                                            }
                                        }
                                    } else if("PartnerManagementSettings".equals(propertyNode.attributeValue("name"))){
                                        // fetch the "partnermanagementsettings" properties and change its value
                                        HashMap<String,String> referencableTWFsMap = new HashMap<String, String>();
                                        Iterator<Element> partnerManagementProperties = propertyNode.elementIterator();
                                        // The property name is expected to have four parts joined
                                        // by "@@@combined@@@": partner "id/name", TWF name, TWF
                                        // module id and resource property name. For example,
                                        // "7/PartnerA@@@combined@@@Order@@@combined@@@3@@@combined@@@Url"
                                        // gives id_name "7/PartnerA", source TWF
                                        // "Order@@@combined@@@3" and property "Url". A name with
                                        // fewer parts makes propertyArray[3] throw
                                        // ArrayIndexOutOfBoundsException.
                                        String[] propertyArray = propertyName.split("@@@combined@@@");
                                        String newPropertyName = propertyArray[3];
                                        String sourceReferencedTWFName = propertyArray[1]+"@@@combined@@@"+propertyArray[2];
                                        String id_name = propertyArray[0];
                                        while(partnerManagementProperties.hasNext()){
                                            Element partnerManagementProperty = (Element) partnerManagementProperties.next();
                                            if("ReferencableTWFs".equals(partnerManagementProperty.attributeValue("name"))){
                                                Iterator<Element> referencableTWFs = partnerManagementProperty.elementIterator();
                                                while(referencableTWFs.hasNext()){
                                                    Element referencableTWF = (Element) referencableTWFs.next();
                                                    String referencableTWFId = referencableTWF.attributeValue("id");
                                                    // The value has the same
                                                    // "name@@@combined@@@moduleId" form as
                                                    // sourceReferencedTWFName, so the two can be
                                                    // compared directly.
                                                    String referencableTWFName = referencableTWF.attributeValue("name")+"@@@combined@@@"+referencableTWF.attributeValue("moduleId");
                                                    referencableTWFsMap.put(referencableTWFId,referencableTWFName);
                                                }
                                            } else if("Partners".equals(partnerManagementProperty.attributeValue("name"))){
                                                Iterator<Element> partner = partnerManagementProperty.elementIterator();
                                                while(partner.hasNext()){
                                                    Element singlePartner = (Element) partner.next();
                                                    if("Partner".equals(singlePartner.attributeValue("name"))){
                                                        Iterator<Element> fields = singlePartner.elementIterator();
                                                        // These are reset for each Partner. The Fields entry
                                                        // must come before ReferencedTWFs within a Partner,
                                                        // or the id/name comparison sees "null/null".
                                                        String idNew = null;
                                                        String nameNew = null;
                                                        while(fields.hasNext()){
                                                            Element singleField = (Element) fields.next();
                                                            if("Fields".equals(singleField.attributeValue("name"))){
                                                                Iterator<Element> fieldValues = singleField.elementIterator();
                                                                while(fieldValues.hasNext()){
                                                                    Element fieldValue = (Element) fieldValues.next();
                                                                    if("Id".equals(fieldValue.attributeValue("name"))){
                                                                        idNew = fieldValue.getText();
                                                                        // After Id, the next field is read at once, so a
                                                                        // Name that directly follows Id is checked in the
                                                                        // same pass.
                                                                        fieldValue = (Element) fieldValues.next();
                                                                    }
                                                                    if("Name".equals(fieldValue.attributeValue("name"))){
                                                                        nameNew = fieldValue.getText();
                                                                    }                                                                
                                                                }
                                                            } else if("ReferencedTWFs".equals(singleField.attributeValue("name"))){
                                                                // Only the partner whose "Id/Name" equals the first
                                                                // part of the property name is changed.
                                                                if(id_name.equals(idNew+"/"+nameNew)){
                                                                    Iterator<Element> fieldValues = singleField.elementIterator();
                                                                    while(fieldValues.hasNext()){
                                                                        Element referencedTWF = (Element) fieldValues.next();
                                                                        if("ReferencedTWF".equals(referencedTWF.attributeValue("name"))){
                                                                            String referencedTWFNameRemote = referencableTWFsMap.get(referencedTWF.attributeValue("referencableTWFId"));
                                                                            if(sourceReferencedTWFName.equals(referencedTWFNameRemote)){
                                                                                Iterator<Element> properties = referencedTWF.elementIterator();
                                                                                while(properties.hasNext()){
                                                                                    Element protocolProperty = (Element) properties.next();
                                                                                    Iterator<Element> Property = protocolProperty.elementIterator();
                                                                                    while(Property.hasNext()){
                                                                                        Element resourceProperty = (Element) Property.next();
                                                                                        if(resourceProperty!= null){
                                                                                            if(resourceProperty.attributeValue("name").equals(newPropertyName)){
                                                                                                // Check for password property to cipher password
                                                                                                if ("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
                                                                                                    resourceProperty.setText(PropertyHelper.cipherPassword(remotePropertyValue));
                                                                                                } else {
                                                                                                    resourceProperty.setText(remotePropertyValue);
                                                                                                }
                                                                                                updateDocument = true;
                                                                                            }
                                                                                        }
                                                                                    }                                                                            
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }                                    
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The document is only marked here. It is written by the final save loop of the caller.
        if(updateDocument)
            remoteWFDocsContainer.getWorkflowXMLDocument(wfFileName).setDocumentChanged(true);
    }
    
    /**
     * createDirectory:
     * true - create and get the directory where the user specific deployment data is stored
     * false - get the root directory for the deployment data
     */
    private String getDeployWorkingDirectory(String userName,boolean createDirectory, String tempPath){
        
        String tempDeployPath = IBISController.getIBISTempDirectory()+File.separator+tempPath;
        String userDirName = IBISController.getIBISTempDirectory()+File.separator+tempPath + File.separator+userName;
        
    	if(createDirectory) {
    	    myEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), tempPath);
    		myEngine.createWorkingDirectory(tempDeployPath, userName);
    		myEngine.createWorkingDirectory(userDirName, "deploy");
    		return userDirName+File.separator+"deploy";
    	} else {
    	    return tempDeployPath;
    	}
    }
    
    /**
     * Search for the module entry in the workflow.xml file of the remote system and change the static mapping value
     * 
     * @param remoteSystemName              Directory name of the remote system
     * @param workingDirectory              Working Directory used to find the XML file
     * @param remoteWFDocsContainer         Cache of the loaded workflow XML documents
     * @param workflowName                  Name of the workflow using the module
     * @param moduleName                    Name of the module (to be deployed)
     * @param moduleId                      Id of the module instance in the workflow
     * @param varMappingTargetVariableName  Variable name
     * @param newStaticValue                New Variable Mapping static value
     * 
     * @throws Exception
     */
    private static void searchAndReplaceStaticValueVarMappingInRemoteWorkflow(String remoteSystemName, String workingDirectory, RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer, 
                   String workflowName, String moduleName, String moduleId, String varMappingTargetVariableName, String newStaticValue) throws Exception {
        if (Tracer.isDebugEnabled())
            Tracer.debug("searchAndReplaceStaticValueVarMappingInRemoteWorkflow(remoteSystemName=" + remoteSystemName + ", moduleName=" + moduleName
                    + ", moduleId=" + moduleId + " ...  , newStaticValue=" + newStaticValue + ")");
        
        String workflowXMLFileName = workingDirectory + File.separator + remoteSystemName + File.separator + "workflow"
                + File.separator + "workflow.xml";
        RemoteSystemWorkflowXMLDocument remoteWorkflowXMLDoc = remoteWFDocsContainer.getWorkflowXMLDocument(workflowXMLFileName);
        
        // A remote system without workflow.xml is skipped with a trace message and no error.
        if ( remoteWorkflowXMLDoc == null )
        {
            Tracer.debug("searchAndReplaceStaticValueVarMappingInRemoteWorkflow: workflow xml file not found: " + workflowXMLFileName);
            return;
        }
        
        boolean documentChanged = searchAndReplaceStaticValueVarMappingInWFDoc(remoteWorkflowXMLDoc.getWorkflowDocument(), workflowName, moduleName, moduleId, varMappingTargetVariableName, newStaticValue);
                
        // The document is marked for saving only when the helper reports that it changed
        // something.
        if ( documentChanged )
        {
            remoteWorkflowXMLDoc.setDocumentChanged(true);
        }
    }
}
