/*
 * Produces a downloadable spreadsheet of report labels for a multipart download. init parses the
 * info string into export languages and into report names with their owners. collectLabels then
 * fetches each report's module properties through IBISController and converts them via
 * LabelHelper. LabelExportImportHandler writes the result to a temp file, which is handed to the
 * download.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

/**
 * Handle export of Report Labels
 */
public class ReportLabelExportHandler implements MultipartDownloadHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportLabelExportHandler.class);
	
    private MultipartDownloadRequest _id = null;
    private String _info = null;

    /**
     * info is the @@@-separated token string parsed by init, and id supplies the requesting user
     * for the report lookup.
     */
    public ReportLabelExportHandler(MultipartDownloadRequest id, String info){
        this._id = id;
        this._info = info;
    }
    
    public void init(MultipartDownload dl) throws VelnonexException{
     
    	List<String> languages = new ArrayList<String>();
    	Map<String, String> reportIds  = new TreeMap<String, String>();
    	if(this._info!=null){
			// For 'addThisLanguages:de, fr,@@@report:Sales@@@u1' this yields languages [de, fr],
			// with each entry trimmed and blanks dropped, and reportIds {Sales=u1}. A report:
			// token takes the token after it as its value, which later becomes the owner of that
			// report's labels.
			String[] tokens = this._info.split("@@@");
			for(int i=0; i< tokens.length; i++){
				if(tokens[i].startsWith("addThisLanguages:")){
					String[] langs = tokens[i].substring("addThisLanguages:".length()).split(",");
					for(String language : langs){
						if(language.trim().length()>0){
							languages.add(language.trim());
						}
					}
				}
				if(tokens[i].startsWith("report:")){
					Tracer.debug("token: "+tokens[i]);
					String rName = tokens[i].substring("report:".length());
					Tracer.debug("token key: "+rName+"  value: "+tokens[i+1]);
					reportIds.put(rName, tokens[i+1]);
				}
			}
		}
       
		Tracer.debug("ReportLabelExportHandler - ids: "+reportIds);
		Tracer.debug("ReportLabelExportHandler - init languages :"+languages+" wfs: "+reportIds);
	    
		List<LabelDefinition> labelList = this.collectLabels(reportIds);
	    try{
	      // Every export uses its own file name in the IBIS temp directory, so concurrent exports
	      // do not share a file.
	      File exportFile = new File(IBISController.getIBISTempDirectory(), "currentReportLabelExport_" + UUID.randomUUID() + ".xls");
	      FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
	      LabelExportImportHandler handler = new LabelExportImportHandler();
	      handler.exportLabels2Excel(labelList, languages, fileOutputStream);
	      // Set export file for download
	      if(exportFile!=null){
	        Tracer.debug("DL File: "+exportFile.getAbsolutePath());
	        dl.setInputFile( exportFile );
	        dl.setSize( exportFile.length() );
	      }else{
	        Tracer.debug("DL File: no data");
	        dl.setInputStream(new ByteArrayInputStream(new byte[0]));
	        dl.setSize( 0L );
	      }
	    } catch( Exception e ) {
	      // Any failure during writing or opening the file reaches the caller as an
	      // VelnonexException.
	      throw new VelnonexException("Can not export labels ", e);
	    }
    } 
    

    public MultipartDownloadRequest getDownloadRequest() {
  	   return  this._id;
    }
    
    private List<LabelDefinition> collectLabels(Map<String, String> reportIds) throws VelnonexException{
    	List<LabelDefinition> labels = new ArrayList<LabelDefinition>();
    	
    	String Ids = "";
    	for(String s : reportIds.keySet()){
    		Ids+=s+"@@@";
    	}
    	Vector<String> vk = IBISController.getInstance().getObjectList(null, this.getDownloadRequest().getUser(),
				Ids, "reports_label_export_list");
        
        // entries come in pairs: report name, then its module properties
        for(int i = 0; i < vk.size(); i++){
            String moduleName = vk.get(i);
            String modulePropertiesString  = vk.get(++i);
            // getBytes uses the platform default charset, so the properties text is reparsed in
            // that encoding.
            ByteArrayInputStream bos = new ByteArrayInputStream(modulePropertiesString.getBytes());
           
			ModulePropertyHandler handler = new ModulePropertyHandler();
			handler.read(bos);
			ReportConfig config = new ReportConfig(handler);
			// The report name becomes the ID, and so the object key of every label of that report,
			// and it also selects the owner from reportIds; a name missing from the map gives a
			// null owner.
			config.setID(moduleName);
            labels.addAll(LabelHelper.createLabelsFromReportConfig(reportIds.get(moduleName), config));
        }
    	
    	return labels;
    }
    
}
