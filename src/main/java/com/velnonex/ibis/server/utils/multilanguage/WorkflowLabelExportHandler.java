/*
 * Builds a spreadsheet of workflow labels for download. init parses the info string into export
 * languages and a map from workflow name to item ID, honouring an optional switch-user group.
 * collectLabels reads the user's workflow list and walks IBISWorkflow, Workflows, WorkflowGroup
 * and Workflow elements, adding labels for each requested workflow through LabelHelper. The result
 * is exported to a uniquely named .xls file in the temp directory, which becomes the download's
 * input file and size.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowLabelExportHandler implements MultipartDownloadHandler
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowLabelExportHandler.class);

	/**
	 * The request supplies the downloading user, and _info carries the encoded export options
	 * parsed in init.
	 */
	private MultipartDownloadRequest _id = null;
	private String _info = null;

	public WorkflowLabelExportHandler(MultipartDownloadRequest id, String info)
	{
		_id = id;
		_info = info;
	}

	@Override
	public void init(MultipartDownload dl) throws VelnonexException {

      
      // get addThisLanguages:en,de
      List<String>languages = new ArrayList<String>();
      // WorkflowName->ItemId
      Map<String, String> workflowNames = new TreeMap<String, String>();
      String switchUserGroup = null;
      if (_info != null)
      {
    	  // The switch group must be extracted before the name is stripped, since stripping
    	  // removes it from _info.
    	  switchUserGroup = IBISController.getInstance().extractAndCheckSwitchUserGroup(dl.getDownloadRequest().getUser(), _info);
    	  _info = IBISController.getInstance().stripSwitchUserGroupFromObjectName(_info);
    	  
          // For example "addThisLanguages:en,de@@@diagram:Order@@@42" gives languages [en, de] and
          // workflowNames {Order → 42}; blank language entries are dropped.
          String[] tokens = _info.split("@@@");
          for(int i = 0; i < tokens.length; i++){
        	  if(tokens[i].startsWith("addThisLanguages:")){
        		  String[] langues = tokens[i].substring("addThisLanguages:".length()).split(",");
  	              for(String language: langues){
   	        		   if(!language.trim().isEmpty()){
   	        			   languages.add(language.trim());
   	        		   }
   	        	  }
        	 }
        	if(tokens[i].startsWith("diagram:")){
        		 String wfName = tokens[i].substring("diagram:".length());
        		 // The token after a "diagram:" token is its item ID, and i++ consumes it so it is
        		 // not parsed as an option.
        		 workflowNames.put(wfName, tokens[i + 1]);
        		     i++;
        	}
         }
      }
      Tracer.debug("WorkflowLabelExportHandler - init languages :" + languages + " wfs: " + workflowNames);
      List<LabelDefinition> labelList = collectLabels(workflowNames, switchUserGroup);
      try{
    	  // A random UUID in the name keeps concurrent exports from overwriting each other's
    	  // files.
    	  File exportFile = new File(IBISController.getIBISTempDirectory(),"currentLabelExport_" + UUID.randomUUID() + ".xls");
    	  FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
    	  LabelExportImportHandler handler = new LabelExportImportHandler();
    	  handler.exportLabels2Excel(labelList, languages, fileOutputStream);
    	  Tracer.debug("DL File: " + exportFile.getAbsolutePath());
    	  dl.setInputFile(exportFile);
    	  // The size is read from the file after the export, so the download reports the written
    	  // length.
    	  dl.setSize(exportFile.length());
      }catch(Exception e){
    	  Tracer.error(e);
    	  throw new VelnonexException("Can not export labels ", e);
      }
	}

    /**
     * @return the MultipartDownloadRequest
     */
	@Override
	public MultipartDownloadRequest getDownloadRequest()
	{
		return _id;
	}

	private List<LabelDefinition> collectLabels(Map workflowNames, String switchUserGroup) throws VelnonexException{
         List<LabelDefinition> labels = new ArrayList<LabelDefinition>();
         String objectName = "workflow_list";
         if (switchUserGroup != null)
         {
        	// With a switch group, the object name is encoded so the list is fetched for that
        	// group.
        	objectName = IBISController.encodeSwitchUserGroup(objectName,  switchUserGroup);
         }
         Vector vk = IBISController.getInstance().getObjectList(null, getDownloadRequest().getUser(), objectName, "workflow_list");
         for(Object aVk : vk){
        	 Document wf = null; 
     		 try{
     			 String wfXML = (String)aVk;
     			 // Entries that fail to parse are silently skipped, because wf stays null.
     			 wf = IBISFileHandler.parseXMLFile(new ByteArrayInputStream(wfXML.getBytes(ServerConfiguration.getServerEncoding())));
     		 }catch (Exception e) { }
        	  
     		 if(wf != null){	  
     			 Element _IBISWorkflow = wf.getDocumentElement();
     			 // Only documents whose root is IBISWorkflow are searched.
     			 if(_IBISWorkflow.getNodeName().equals("IBISWorkflow")){
     				 Element _Workflows = XmlW3CUtil.getElementByName(_IBISWorkflow , "Workflows");
     				 if(_Workflows != null){
     					 List<Element> _WorkflowGroups = XmlW3CUtil.getElementsByName(_Workflows, "WorkflowGroup");
     					 for(Element _WorkflowGroup : _WorkflowGroups){
               	  		   Element _wgn = XmlW3CUtil.getElementByName(_WorkflowGroup, "WorkflowGroupName");
               	  		   if(Tracer.isDebugEnabled()){
               	  			   Tracer.debug("collectLabels() workflow group: " + _wgn.getTextContent());
               	  		   }
               	  		   List<Element> _WorkflowL = XmlW3CUtil.getElementsByName(_WorkflowGroup, "Workflow");
               	  		   for(Element _Workflow: _WorkflowL){
               	  			  Element _wn = XmlW3CUtil.getElementByName(_Workflow, "WorkflowName");
               	  			  String _workflowName = _wn.getTextContent(); 
               	  			  // Workflow names that were not requested are ignored; the map value
               	  			  // is the item ID passed to LabelHelper.
               	  			  if(workflowNames.keySet().contains(_workflowName)){
               	  				  labels.addAll(LabelHelper.createLabelsFromBDWorkflowNode((String)workflowNames.get(_workflowName), _Workflow));
               	  				  if(Tracer.isDebugEnabled()){
               	  				      Tracer.debug("collectLabels() workflow name: " + _workflowName + " labels count sum: " + labels.size());
               	  				  }
               	  			   }
               	  		   }
               	  		}
     					 }
     				 }
     			 }
     		 }
     	return labels;
	}
	
	
}
