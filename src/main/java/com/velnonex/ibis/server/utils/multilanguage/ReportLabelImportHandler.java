/*
 * Imports translated report labels from an uploaded spreadsheet into stored report configurations,
 * then writes an XML summary of the labels it could not apply. handleFileUpload passes a finished
 * upload's stream to importLabels. importLabels groups the parsed labels by report key and fetches
 * the matching reports. It rewrites their translatable texts through updateLabelsInReport and
 * updateLabelText, then uploads each changed format and its module descriptor to the owning user
 * or group area. Each applied label is removed from a control map, and whatever remains goes into
 * a summary file in the temp directory's LableReport folder. getImportReport later reads that file
 * back and deletes it.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import com.velnonex.ibis.configuration.module.DefaultModulesWriter;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReportLabelImportHandler implements MultipartUploadHandler{

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportLabelImportHandler.class);

	@Override
	public void handleFileUpload(String suParentUserName, String user, final MultipartTransferManager.MultipartUpload upload, String fileName ) throws VelnonexException {
		Tracer.debug("import super user: " + suParentUserName + " user: " + user + "   file name: " + fileName);
		// Returns without importing while the upload is unfinished, so only a complete stream ever
		// reaches the spreadsheet parser.
		if(!upload.isFinished()){
			return;
		}
		try{
			importLabels(upload.getInputStream(), suParentUserName, user, fileName);
		}catch(Throwable t){
			Tracer.log(t);
			throw new VelnonexException("IError", t);
		}
	
	}
	/**
	 * suParentUserName - used for module import
	 * @param importXLS
	 * @param suParentUserName
	 * @param user
	 * @throws VelnonexException 
	 */
	private void importLabels(InputStream importXLS, String suParentUserName, String user, String reportFileName) throws VelnonexException{

	  LabelExportImportHandler handler = new LabelExportImportHandler();
	  List<LabelDefinition> labels = handler.importLabelsFromExcel(importXLS);
	  Tracer.debug("importLabels() got import label count : " + labels.size());
	  //full list of labels to be imported
	  TreeMap<String, LabelDefinition> labelImportControlMap = new TreeMap<String, LabelDefinition>();
	  //hash report->list of report lables 
	  HashMap<String, List<LabelDefinition>> reportLabels = new HashMap<String, List<LabelDefinition>>();
	  for (int i = 0; i < labels.size(); i++) {
		  LabelDefinition label = labels.get(i);
		  String objKey = label.getObjectKey();
		  // The control key joins object key, component type, "@@@" and owner, e.g. report
		  // "Sales", type "Title", owner "user:u1" gives "SalesTitle@@@user:u1". updateLabelText
		  // builds the same form, which is what lets applied labels be removed later. Two labels
		  // with equal keys keep only the later one here, though both stay in the per-report list.
		  labelImportControlMap.put(objKey + label.getComponentType() + "@@@" + label.getOwner(), label );
		  // Labels are grouped by object key, which is the report ID that updateLabelsInReport
		  // looks them up by.
		  List<LabelDefinition> labeList = reportLabels.get(objKey);
		  if(labeList != null){
			  labeList.add(label);
		  }else{
			  labeList = new ArrayList<LabelDefinition>();
			  labeList.add(label);
			  reportLabels.put(objKey, labeList);
		  }	
	  }
	  int lablesToImport =   labelImportControlMap.size();
	  // Report keys are joined with a trailing "@@@", e.g. keys A and B give "A@@@B@@@" in HashMap
	  // iteration order, and are used as the filter for the export list query.
	  String Ids = "";
	  Iterator it = reportLabels.keySet().iterator();
	  while(it.hasNext()){
		  Ids += it.next() + "@@@";
	  }
	  
		  Vector vk = IBISController.getInstance().getObjectList(null, user, Ids, "reports_label_export_list");
		  Tracer.debug("user: " + user + " report count: " + vk.size());
		  //list holds pairs of report name and report configuration
		  for(int i=0; i < vk.size(); i++,i++){
    		  
			  // The modified flag and owner are reset for each report, so an upload depends only
			  // on that report's own labels.
			  boolean wfModified = false;
    		  String wfOwner = "";
    		  String  moduleName = (String)vk.get(i);
        	  Tracer.debug("import module name: " + moduleName);
        	  // The format XML at the odd index is parsed into properties and wrapped in a
        	  // ReportConfig.
        	  ByteArrayInputStream bos = new ByteArrayInputStream(((String)vk.get(i + 1)).getBytes()); 
    		  ModulePropertyHandler rHandler = new ModulePropertyHandler();
    		  rHandler.read(bos);
    		  ReportConfig config = new ReportConfig(rHandler);
        	  
    		  if(config != null){
    		      // The ID must be set before updateLabelsInReport, which finds the report's
    		      // labels through getID().
    		      config.setID(moduleName);
        		  List<String> usedLables = updateLabelsInReport(config, reportLabels);
        		  Tracer.debug("usedLabel: " + usedLables);
        		  // The owner is taken from the first label of this report's group as soon as any
        		  // label matched, whether or not its text actually changed.
        		  if(usedLables.size() > 0 && wfModified == false){
        			  wfModified = true;
        			  wfOwner = getCurrentOwner(reportLabels.get(moduleName));
        		  }
        		  Tracer.debug("control map: " + labelImportControlMap);
        		  // Removing matched keys marks those labels as applied; only keys left in the map
        		  // end up in the summary.
        		  for(int x=0; x< usedLables.size(); x++){
        			  labelImportControlMap.remove(usedLables.get(x));
        		  }
        		  try{
        			  ModulePropertyHandler newHandler = new ModulePropertyHandler();
        		      // The updated configuration is stored into a fresh handler, and its saved
        		      // string becomes the uploaded format file.
        		      config.store(newHandler);
    				  ModuleData module = createModuleData(config, user);
                      Tracer.debug("report " + moduleName + " modified: " + wfModified + "  owner: " +wfOwner); 
        			  if (wfModified) {
                          // An owner like "user:…" goes to the user_module and user_format areas,
                          // while "group:sales" goes to "user_module_group_sales" and
                          // "user_format_group_sales". Any other owner, including the empty string
                          // from getCurrentOwner, uploads nothing even though its labels were
                          // counted as used.
                          if (wfOwner.startsWith("user:"))
                          {
        				      IBISController.getInstance().uploadFile(suParentUserName, user, null, null, "module.xml", "user_module", 
        						  DefaultModulesWriter.getModuleAsXml(module, "Report Generator"));
        				      IBISController.getInstance().uploadFile(suParentUserName, user,  null, null, moduleName + ".xml", "user_format", 
               		            newHandler.saveToString().getBytes(ServerConfiguration.getServerEncoding()));
                          }

                          if (wfOwner.startsWith("group:"))
                          {
                              IBISController.getInstance().uploadFile(suParentUserName, user, null, null, "module.xml", "user_module_group_" + wfOwner.substring("group:".length()),
                                  DefaultModulesWriter.getModuleAsXml(module, "Report Generator"));
                              IBISController.getInstance().uploadFile(suParentUserName, user,  null, null, moduleName + ".xml", "user_format_group_" + wfOwner.substring("group:".length()),
                                  newHandler.saveToString().getBytes("UTF-8"));
                          }

        			  }
        		  }catch(Exception e){
        			  // Any storing or upload failure ends the whole import with an exception, so
        			  // no summary file is written for this call.
        			  throw new VelnonexException("User report can not be modified by text import: ", e);
        		  }
    		   if(Tracer.isDebugEnabled()){
    			   Tracer.debug("importLabels() merge report: " + moduleName + " used  lables: " + usedLables.size());
    		   }
    		  }else{
    			  Tracer.debug("importLabels() can not init report");
    		  }
    	  }
        
	   int lablesNotImported =  labelImportControlMap.size();
	   Tracer.debug("Total lables to import " + lablesToImport + " not imported lables count " + lablesNotImported );
	   Tracer.debug("Not merged lables: "  + labelImportControlMap.keySet());
	   Document importReports = DocumentHelper.createDocument(DocumentHelper.createElement("importReports"));
	   if(labelImportControlMap.size() > 0){
		   //collect wf names
		   TreeSet wfs = new TreeSet<String>();
		   Iterator it1 = labelImportControlMap.keySet().iterator();
		   while(it1.hasNext()){
			   LabelDefinition ld = labelImportControlMap.get(it1.next());
			   String objKey = ld.getObjectKey();
			   wfs.add(objKey);
		   }
		   Iterator its = wfs.iterator();
		   while(its.hasNext()){
			   String wf = (String) its.next(); 
			   int counter = 0;
			   //<importReport report="wf"><unchanged_labels count="xy">
			   Element importReportE = DocumentHelper.createElement("importReport");
			   importReportE.addAttribute("report", wf);
			   Element unchanged_labelsE = DocumentHelper.createElement("unchanged_labels");
			   importReportE.add(unchanged_labelsE);
			   Iterator itt = labelImportControlMap.keySet().iterator(); 
               while(itt.hasNext()){
            	String key = (String) itt.next();  
            	// Keys are matched to a report by prefix, since each control key begins with its
            	// object key.
            	if(key.startsWith(wf)){
            		counter++;
              	  LabelDefinition ld = labelImportControlMap.get(key);
              	    Element labelE = DocumentHelper.createElement("label");
              	    // Each label element carries the full control key, type and owner included,
              	    // not the label text.
              	    labelE.setText(key);
              	    unchanged_labelsE.add(labelE);
             }
           }
              // The count attribute equals the number of label children added for this report,
              // e.g. two leftover keys give count="2".
              unchanged_labelsE.addAttribute("count", "" + counter);
              importReports.getRootElement().add(importReportE);
		   }  
		       
	   }
	   
	   // The same folder is used by getImportReport, and both create it when missing.
	   String reportDir = IBISController.getIBISTempDirectory() + File.separator + "LableReport";
	   if(!new File(reportDir).exists()){
		  new File(reportDir).mkdirs(); 
	   }
	   File reportFile;
	   try {
		    // The uploaded file name becomes the summary's file name, and a name resolving outside
		    // the folder aborts the import.
		    reportFile = getReportFile(reportDir, reportFileName);
	   }catch (IOException e) {
			throw new VelnonexException("Invalid label import report file name: " + reportFileName, e);
	   }
	   try {
		    // A file that cannot be opened is only logged, so the import itself still completes
		    // without error.
		    XmlUtil.documentToOutputStream(importReports, new FileOutputStream(reportFile));
	   }catch (FileNotFoundException e) {
			Tracer.error("Can not write Lable import report file", e);
	   } 
	}
	
	/**
	 * Resolves a name inside the report folder by comparing canonical paths, e.g. "../x" resolves
	 * to the parent directory and raises IOException. Appending the separator to the base keeps a
	 * sibling such as "LableReportX" from passing the prefix test.
	 */
	private File getReportFile(String reportDir, String name) throws IOException {
		File dir = new File(reportDir);
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Report file outside of report directory: " + name);
		}
		return file;
	}

	/**
	 * Returns the owner of the first label in the list.
	 * @param labels
	 * @return current owner 
	 */
	private String getCurrentOwner(List<LabelDefinition> labels){
		//owner in ld has the format: user:<user>    or   group:<group>
		String owner = "";
		// A null or empty list throws inside the try; the exception is caught, and "" is returned,
		// which matches neither owner prefix in importLabels.
		LabelDefinition ld = null;
		try{
					ld =  labels.get(0);
					owner = ld.getOwner();
					
		}catch(Exception e){
			Tracer.debug("getCurrentOwner() can not get owner: ", e);
		}
		return owner;
	}
	
	/**
	 * Applies the report's labels to its fixed texts by component type: Name, Description, Title,
	 * DataTitle, GroupTitle, TableFooter for table reports only, and "Series.<default text>" for
	 * each series. It returns the control keys of every label that matched a non-null text, and an
	 * empty list when the report has no labels.
	 */
	private List<String> updateLabelsInReport(ReportConfig reportConfig, HashMap<String, List<LabelDefinition>> reportLabels){
		List<String> usedLables = new ArrayList<String>();
		String reportId = reportConfig.getID();
		List<LabelDefinition> labelsList = reportLabels.get(reportId);
		if(labelsList != null){
		    Tracer.debug("updateLablesInReport() found labels for report: "  + reportId + "   count: " + labelsList.size());
		    //GENERAL (header)
		    TranslatableText tText = reportConfig.getTranslatableName();
		    LabelDefinition ld = getLableByType(labelsList, "Name");
		    updateLabelText(usedLables, tText, ld);
		    
		    tText = reportConfig.getTranslatableDescription();
		    ld = getLableByType(labelsList, "Description");
		    updateLabelText(usedLables, tText, ld);
		    
		    tText = reportConfig.getTranslatableTitle();
		    ld = getLableByType(labelsList, "Title");
		    updateLabelText(usedLables, tText, ld);
		    
		    tText = reportConfig.getTranslatableDataTitle();
		    ld = getLableByType(labelsList, "DataTitle");
		    updateLabelText(usedLables, tText, ld);
		    
		    tText = reportConfig.getTranslatableGroupTitle();
		    ld = getLableByType(labelsList, "GroupTitle");
		    updateLabelText(usedLables, tText, ld);
		    
		    //footer
		    if(reportConfig.getMajorType().equals(ReportConfig.ReportMajorType.TABLE)){
		        tText = reportConfig.getTableStyle().getTranslatableTableFooterDescription();
		        ld = getLableByType(labelsList, "TableFooter");
		        updateLabelText(usedLables, tText, ld);
		    }
		    
		    //series 
		    Vector<ShowValueElement> series = reportConfig.getDataConfig().getShowValueElements();
		    for(int i = 0; i < series.size(); i++){
                ShowValueElement showValueElement = series.elementAt(i);
                tText = showValueElement.getTranslatableViewName();
                // The series label type is built from the view name's current default text, e.g.
                // "Series.Revenue". Once an import replaces that text, later spreadsheets must use
                // the new name to match.
                ld = getLableByType(labelsList, "Series."  + tText.getDefaultLanguageText());
                updateLabelText(usedLables, tText, ld);
		    }
		}else{
			Tracer.debug("updateLablesInReport() Can not find labels for report: " + reportId);
		}
	    return usedLables;
	}

	/**
	 * method updates all translations in one LabelDefinition
	 * @param usedLables
	 * @param tText
	 * @param label
	 */
	private void updateLabelText(List<String> usedLables, TranslatableText tText, LabelDefinition label) {

		  // When the text or the label is missing, nothing is changed and nothing is recorded as
		  // used.
		  if(tText != null && label != null){
			 
			  if(Tracer.isDebugEnabled()){
				  Tracer.debug("updateLabelText() report Id " + label.getObjectKey() + ";   type " + label.getComponentType());
			  }
			  // A: get new default value from label definition ;
			  // update default value label ;
			  // update translation if any;
			  String newValue = label.getDefaultLabelValue().getNewValue();
			  //check if new value is defined
			  if(newValue != null && !newValue.equals("")){
				  Tracer.debug("set New label: " + label.getDefaultLabelValue().getNewValue());
				  tText.setDefaultLanguageText(label.getDefaultLabelValue().getNewValue());
			  }else{
				  Tracer.debug("New " + label.getComponentType() + " label for module: " + label.getObjectKey() + " not defined");
			  }
			  // B: to all translations
			  Set langSet = tText.getExistingLanguages();
			  TreeSet upatedLocales = new TreeSet<String>();
	    	  Iterator it = langSet.iterator();
	    	  while(it.hasNext()){
	    		  String locale = (String) it.next();
                  LabelValue val = label.getLabelValue(locale);
                  if(val != null){
                      newValue = val.getNewValue();
                      if(newValue != null && !newValue.equals("")){
	                      tText.setAdditionalLanguageText(locale, newValue);
	                      if(Tracer.isDebugEnabled()){
	                          Tracer.debug("Set New " + label.getComponentType() + " label : " + newValue + " language " + locale);
	                      }
                      }else{
                    	  if(Tracer.isDebugEnabled()){
	                    	  Tracer.debug("New " + label.getComponentType() + " label for module: " + label.getObjectKey() + " language " + locale  + "not defined");
                    	  } 
                      }
                      upatedLocales.add(locale);
                  }
	    	   } 
	    	  
	    	  // C: add new translations:
	    	  if(!upatedLocales.containsAll(label.getLableValues().keySet())){
	    		 Iterator it1 = label.getLableValues().keySet().iterator(); 
	    		 while(it1.hasNext()){
	    			 String locale = (String)it1.next();
	    			 LabelValue val = label.getLabelValue(locale);
	                  if(val != null){
                      newValue = val.getNewValue();
                      if(newValue != null && !newValue.equals("") && !upatedLocales.contains(locale)){
	                  tText.setAdditionalLanguageText(locale, newValue);
	                  Tracer.debug("New " + label.getComponentType() + " label added for module: " + label.getObjectKey() + " language " + locale );
	                    }
	                  }
	    		 }
	    	  } 
	    	  			 
		   // The label is recorded as used even when none of its values changed any text.
		   usedLables.add(label.getObjectKey() + label.getComponentType() + "@@@" + label.getOwner());
		 }
	}

	/**
	 * Returns the first label whose component type equals the given type, skipping null entries,
	 * or null when none matches.
	 */
	private LabelDefinition getLableByType(List<LabelDefinition> lables,
			String type) {
		LabelDefinition def = null;
		for(int j =0; j < lables.size(); j++){
			LabelDefinition candidate = lables.get(j);
			if(candidate != null && candidate.getComponentType().equals(type)){
				def = candidate;
				break;
			}
		}
		return def;
	}
	
	/**
	 * Uses objectID as the summary file's name inside the report folder, so each summary can be
	 * fetched once; the file is deleted after reading. On any failure an empty importReports
	 * document is returned instead.
	 */
	public String getImportReport(String objectID){
		Tracer.debug("getImportReport() " + objectID);
		String report = "";
		String reportDir = IBISController.getIBISTempDirectory() + File.separator + "LableReport";
		if(!new File(reportDir).exists()){
			  new File(reportDir).mkdirs(); 
		   }
		File reportFile = null;
		   try {
			   reportFile = getReportFile(reportDir, objectID);
			   report = IBISFileHandler.readFileAsStringSystem(reportFile.getPath());
			   boolean isDeleted = reportFile.delete();
			   if(!isDeleted)
			   {
				   Tracer.error("Unable to delete reportFile : " + reportFile);
			   }
		   }catch (Exception e) {
					Tracer.error("Can not read Lable import report file:" + objectID, e);
                    // return empty report
					Document importReports = DocumentHelper.createDocument(DocumentHelper.createElement("importReports"));
					report = importReports.asXML();
		   }
	   return report;
	}
	
	/**
	 * Builds a Report Generator module descriptor named after the report ID, typed "report" and
	 * checked out to the importing user; importLabels uploads it as module.xml.
	 */
	public ModuleData createModuleData(ReportConfig config, String user){
		 Tracer.debug("createModuleData: ");
  	     ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler();
     	 modulePropertyHandler.setProperty("module_name", config.getID());
    	 modulePropertyHandler.setProperty("module_plugin_group", "Utilities");
    	 modulePropertyHandler.setProperty("module_plugin_name", "Report Generator");
    	 modulePropertyHandler.setProperty("module_input_message_type", "xml");
    	 modulePropertyHandler.setProperty("module_output_message_type", "xml");
    	 modulePropertyHandler.setProperty("module_comment", "");
    	 ModuleData module = new ModuleData(modulePropertyHandler);
    	 module.setType("report");
    	 module.setCheckinComment("report label import");
    	 module.setCheckoutUser(user);
    	 return module;
	}
}
