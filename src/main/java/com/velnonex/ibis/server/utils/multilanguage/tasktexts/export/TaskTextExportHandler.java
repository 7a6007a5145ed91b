/*
 * Exports the label definitions of a set of task modules, held as module name to owner, either as
 * an Excel file for a multipart download or as an XML document. The info-string constructor parses
 * modules and extra languages and, when a download request is given, builds the export file at
 * once; init later hashes that file and hands it to the download. getLabelDefinitions runs one
 * TaskLabelResolver per module on a fixed thread pool and merges the results, and getUsedLanguages
 * and both export methods build on it. The info-string constructor holds a class-wide lock, so
 * such exports run one at a time across all instances.
 */
package com.velnonex.ibis.server.utils.multilanguage.tasktexts.export;

import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.utils.multilanguage.LabelDefinition;
import com.velnonex.ibis.server.utils.multilanguage.LabelExportImportHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.io.MD5OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.Document;

/**
 * Exports the label definitions of task modules
 * to an excel sheet or to xml.
 */
public class TaskTextExportHandler implements MultipartDownloadHandler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TaskTextExportHandler.class.getName() + " (LABELS)");
    /**
     * Class-wide lock, so two handlers built from info strings never parse and export at the same
     * time; init uses the instance lock instead.
     */
    private static final Object synchronizer = new Object();
    /**
     * Maps module name to owner name. The map constructor keeps the caller's map object itself, so
     * later changes by the caller are seen here.
     */
    private Map<String, String> modules = new HashMap<String, String>();
    /**
     * The info-string constructor overwrites this, but its first debug line runs before the
     * assignment and still prints this initial value.
     */
    private String auditLogUser="nobody until now() :-)";
    /**
     * Sorted and free of duplicates; exporters receive it as a list in this sorted order.
     */
    private final java.util.TreeSet<String> languagesToAdd = new TreeSet<String>();
    /**
     * Stays null when no download request was given or when writing the file failed, and init
     * needs it to be set.
     */
    private File exportFile=null;
    private MultipartDownloadRequest downloadId;

    /**
     * @param modules the modules to set
     */
    public TaskTextExportHandler(String auditLogUser, Map<String, String> modules) {
        // Builds no file and sets no download request; languagesToAdd stays empty.
        this.auditLogUser = auditLogUser;
        this.modules = modules;
    }


    /**
     * Reads the modules and languages to add from the info string and,
     * if a download request is given, exports the labels to an excel sheet.
     */
    public TaskTextExportHandler(String currentUser, MultipartDownloadRequest multipartDownloadID, String infoString) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TaskTextExportHandler - processorCount:"+ Runtime.getRuntime().availableProcessors() +  " auditLogUser:"+auditLogUser);
        }
        // Any exception, including a malformed info string, is only logged, leaving a handler that
        // may lack modules or an export file.
        try {
            synchronized (synchronizer) {
                auditLogUser = currentUser;
                initResources(infoString);
                if (multipartDownloadID != null) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("TaskTextExportHandler Export Constructor - downloadID:"+multipartDownloadID.toString());
                    }
                    downloadId = multipartDownloadID;
                    exportFile = exportLabels();
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("TaskTextExportHandler Export Constructor DONE.");
                }
            }
        } catch (Exception e) {
            Tracer.error(e);
        }
    }

    private void initResources(String infoString) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TaskTextExportHandler - initResources infoString:" + infoString );
        }
        // Tokens are separated by @@@. For example, "module:Orders@@@admin@@@addThisLanguages:de,
        // fr" yields modules {Orders=admin} and languages {de, fr}: the module token takes the
        // following token as its owner, and the language list is split on commas and trimmed.
        String[] tokens = infoString.split("@@@");
        int langangeCount=0;
        for (int i = 0; i < tokens.length; i++) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("TaskTextExportHandler - initResources - handle " + i + ". token:" + tokens[i]);
            }
            if (tokens[i].startsWith("addThisLanguages:")) {
                for(String language:tokens[i].substring("addThisLanguages:".length()).split(",")){
                    if(!language.trim().isEmpty()){
                        // Counts every non-blank entry, duplicates included, so it can exceed the
                        // set size; it is used only for logging.
                        langangeCount ++;
                        languagesToAdd.add(language.trim());
                    }
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("TaskTextExportHandler - initResources - found " + langangeCount + " languagesToAdd:"+languagesToAdd.toString());
                }
            }
            if (tokens[i].startsWith("module:")) {
                String modul = tokens[i].substring("module:".length());
                // The pre-increment consumes the owner token so the loop does not read it as a
                // command; a module token in last place has no owner and throws
                // ArrayIndexOutOfBoundsException.
                modules.put(modul, tokens[++i]);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("TaskTextExportHandler - initResources - found module " + modul+" of owner: "+tokens[i]);
                }
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TaskTextExportHandler - initResources DONE. - modules:" + modules+" " +langangeCount +" languagesToAdd:"+languagesToAdd.toString());
        }
    }

    /*
     * Gets all languages used by all relevant labels/tooltips/alerts/heading
     * of all modules.
     */
    public List<String> getUsedLanguages() {

    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("TaskTextExportHandler - determine used languages of ("+modules.size()+") modules:"+modules);
        }
        long startTime = System.currentTimeMillis();
        TreeSet<String> usedLanguagesOfAllModules = new TreeSet<String>();
        for (LabelDefinition label : getLabelDefinitions()) {
            usedLanguagesOfAllModules.addAll(label.getLableValues().keySet());
        }        
        long duration = (System.currentTimeMillis() - startTime);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TaskTextExportHandler - " + usedLanguagesOfAllModules.size() + " ("+usedLanguagesOfAllModules + ") languages detected in " + modules.keySet().size() + " task-modules in " + duration + "ms. " + ObjectsPerTimeFormatter.format(duration, modules.keySet().size()));
        }
        // The empty language key is removed only after logging, so the logged count may include
        // it. Keys {"", de, en} return [de, en].
        usedLanguagesOfAllModules.remove("");
        return new ArrayList<String>(usedLanguagesOfAllModules);
    }

     /**
      * A new pool of one thread per available processor is created per call. With 8 processors and
      * 20 modules, at most 8 resolvers run at once.
      */
     public List<LabelDefinition> getLabelDefinitions() {
        long startTime = System.currentTimeMillis();
        List<LabelDefinition> allLabels = new ArrayList<LabelDefinition>();
        ExecutorService threadExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new NamedThreadFactory(TaskTextExportHandler.class));
        try{

             // resolve the labels of all modules in parallel
             List<Future<Set<LabelDefinition>>> tasks = new ArrayList<Future<Set<LabelDefinition>>>();
             for (Map.Entry<String, String> entry : modules.entrySet()) {
                 Future<Set<LabelDefinition>> future = threadExecutor.submit(new TaskLabelResolver(entry.getKey(), entry.getValue(),auditLogUser));
                 tasks.add(future);
             }
            for (Future<Set<LabelDefinition>> future : tasks) {
                // Results are read in submission order and get() blocks until that module is done.
                // The list can hold equal definitions from different modules.
                allLabels.addAll(future.get());
            }
            long duration = (System.currentTimeMillis() - startTime);
	         if (Tracer.isDebugEnabled()) {
	            Tracer.debug("TaskTextExportHandler - " + allLabels.size() + " labels exported of " + modules.keySet().size() + " task-modules in " + duration + "ms. " + ObjectsPerTimeFormatter.format(duration, modules.keySet().size()));
	         }
        }catch (InterruptedException | ExecutionException e) 
        {
        	 // An interrupt or a failed resolver ends the merge, and the labels of the futures
        	 // already read are still returned.
        	 Tracer.error("getUsedLanguages", e);        	
        }
        finally {
            // shutdown() lets tasks that were already submitted finish but accepts no new ones, so
            // the pool threads end once the remaining resolvers complete.
            threadExecutor.shutdown();
        }
        return allLabels;
    }
    
    
	/**
	 * Writes to a file name of its own in the server temp directory, so concurrent exports do not
	 * share a file. Returns null after an IOException.
	 */
	private File exportLabels() throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TaskTextExportHandler.exportLabels");
		}

		List<LabelDefinition> allLabels = getLabelDefinitions();
		LabelExportImportHandler excelConverter = new LabelExportImportHandler();
		// open file output stream for excel sheet - on servers temp directory
		exportFile = new File(IBISController.getIBISTempDirectory(), "currentLabelExport_" + UUID.randomUUID() + ".xls");
		try (FileOutputStream fileOutputStream = new FileOutputStream(
				exportFile);) 
		{
			// export label defs to excel
			List<String> languagesToAddAsList = new ArrayList<String>(languagesToAdd);
			excelConverter.exportLabels2Excel(allLabels, languagesToAddAsList, fileOutputStream, ",");
			// Returning inside the try-with-resources closes the stream before the caller receives
			// the file.
			return exportFile;
		} catch (IOException e) { 
	       	Tracer.error("getUsedLanguages", e);
        }       
        return null;
	}

    
	/**
	 * Builds the document in memory, writes no file and does not touch the download request.
	 */
	public Document exportLabels2XML() throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TaskTextExportHandler.exportLabels");
		}

		List<LabelDefinition> allLabels = getLabelDefinitions();		
		List<String> languagesToAddAsList = new ArrayList<String>(languagesToAdd);
		LabelExportImportHandler labelDefinitionsConverter = new LabelExportImportHandler();		
		// export label defs to xml (plugin config compatible)
		return labelDefinitionsConverter.exportLabels2ConfigurationPluginBasedXML(allLabels, languagesToAddAsList, "TaskModules", "Module");
	}

    /**
     * Requires exportFile from a successful export. The MD5 is taken over the complete file before
     * size and file are handed to the download. Any failure is rethrown as an VelnonexException with
     * an empty message.
     */
    @Override
    public synchronized void init(MultipartDownload dl) throws VelnonexException {
        try (MD5OutputStream mos = new MD5OutputStream()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Calculating MD5");
            }
            IBISPluginStreamUtils.readStream(new FileInputStream(exportFile), mos);
            // Closed explicitly so the stream is finished before getHash is read; the
            // try-with-resources then closes it a second time.
            mos.close();
            dl.setMD5(mos.getHash());
            dl.setSize(exportFile.length());
            dl.setInputFile(exportFile);
        } catch (Exception ex) {
            Tracer.log(ex);
            throw new VelnonexException("", ex);
        }
    }

    /**
     * Null for the map constructor or when no request was passed.
     */
    @Override
    public synchronized MultipartDownloadRequest getDownloadRequest() {
        return downloadId;
    }
}
