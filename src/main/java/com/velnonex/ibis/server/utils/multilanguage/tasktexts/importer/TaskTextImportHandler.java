/*
 * Imports translated task module labels, either from an XML string or from an uploaded spreadsheet
 * stream. Both paths build an ImportData that holds the labels and the task modules. doImport then
 * runs one TaskTextImporter per module on a fixed thread pool and joins their string results into
 * a single report wrapped in importReports tags. That report is held in a static field shared by
 * all instances, and getImportReport returns whatever the last completed import left there.
 * Uploads are imported only once the multipart transfer has finished.
 */
package com.velnonex.ibis.server.utils.multilanguage.tasktexts.importer;

import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multilanguage.LabelDefinition;
import com.velnonex.ibis.server.utils.multilanguage.LabelExportImportHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskTextImportHandler  implements MultipartUploadHandler{

    static final IBISTracer Tracer = IBISTracer.getTracer(TaskTextImportHandler.class.getName() + " (LABELS)");

    /**
     * Static, so every handler instance reads and overwrites the same report; it stays null until
     * some doImport reaches its report step.
     */
    static String importReports = null;

    String auditLogUser = null;
    /**
     * Set only by the three-argument constructor; doImport passes only auditLogUser on to the
     * importers.
     */
    String auditLogSuParentUser = null;

    public TaskTextImportHandler(String auditLogUser) {
        Tracer.debug("");
        Tracer.debug("TaskTextImportHandler - auditLogUser:" + auditLogUser );
        this.auditLogUser = auditLogUser;
    }

    public TaskTextImportHandler(String suParentUserName, String current_toolset_user, String importTask) {
        Tracer.debug("");
        Tracer.debug("TaskTextImportHandler - "+importTask+" - auditLogUser:" + current_toolset_user );
        this.auditLogUser = current_toolset_user;
        this.auditLogSuParentUser = suParentUserName;
    }


    /**
     * Imports task module labels given as XML.
     * @param labelsAsXML the labels as XML
     * @param currentUserOrGroup the current user or group
     * @throws VelnonexException if the import fails
     */
    public void importLabels(String labelsAsXML,  String currentUserOrGroup) throws VelnonexException{
        try {
            if(Tracer.isDebugEnabled()) Tracer.debug("TaskTextImportHandler - importLabels:");

            LabelExportImportHandler converter       = new LabelExportImportHandler();

            //  import data from XML: labels (with keys) and task modules
            LabelExportImportHandler.ImportData iData   = converter.importLabelsFromXML(labelsAsXML, "TaskModules", "Module", currentUserOrGroup);

            doImport(iData);

        }
        catch (Exception e){
            Tracer.error("importLabels:", e);
            throw new VelnonexException("importLabels:", e);
        }
    }

    /**
     * Imports the labels into the task modules, one importer per module, and collects the import reports.
     * @param iData labels (with keys) and task modules
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private synchronized void doImport(LabelExportImportHandler.ImportData iData) throws InterruptedException, ExecutionException {
        if(Tracer.isDebugEnabled()) Tracer.debug("TaskTextImportHandler - import " + iData.labels.size() + " into "+iData.objects.size()+" taskModules:");
        long starttime = System.currentTimeMillis();

        // The pool is sized to the processor count, so with 8 cores and 20 modules, 8 importers
        // run at once and 12 wait in the queue.
        ExecutorService threadExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new NamedThreadFactory(TaskTextImportHandler.class));
        List<Future<String>> tasks = new ArrayList<Future<String>>();

        // iterate task modules and execute importer in thread
        for (String module: iData.objects.keySet()){
            // Each importer gets its module's value plus the whole ImportData, not only that
            // module's labels.
            tasks.add(threadExecutor.submit( new TaskTextImporter(module, iData.objects.get(module), auditLogUser, iData)));
        }

        // push all import reports in one String
        importReports ="<importReports>";
        try {
            for (Future<String> f: tasks) {
                // get blocks until that importer ends; if one throws, ExecutionException
                // propagates, the closing tag is never appended, and the finally still shuts the
                // pool down.
                importReports += f.get();
            }
            importReports += "</importReports>";
        } finally {
            if(Tracer.isDebugEnabled()) Tracer.debug("TaskTextImportHandler - shutdown");
            // shutdown accepts no new tasks but lets running and queued ones complete, so the pool
            // threads end afterwards.
            threadExecutor.shutdown();
        }

        long duration = System.currentTimeMillis() - starttime;
        // The measured time spans from pool creation to the last collected report.
        if(Tracer.isDebugEnabled()) Tracer.debug("TaskTextImportHandler - " + iData.labels.size() + " labels imported in "+iData.objects.size()+" task-modules in " + duration + "ms. " + ObjectsPerTimeFormatter.format(duration, iData.objects.size()));
    }

    private void importLabels(InputStream importXLS) throws VelnonexException
    {
        try
        {
            List<LabelDefinition> labels = new LabelExportImportHandler().importLabelsFromExcel(importXLS, ",");
            LabelExportImportHandler.ImportData iData = new LabelExportImportHandler.ImportData();
            for (LabelDefinition l: labels)
            {
                // When several labels share an object key, each later put replaces the owner
                // stored for that key, so each module is imported once.
                iData.objects.put(l.getObjectKey(), l.getOwner());
                iData.labels.put(l.getOldValuesKey(), l);
            }

            // Runs through the same synchronized doImport as the XML path, so imports on one
            // handler run one at a time.
            doImport (iData);
        }
        catch (Exception ex)
        {
            Tracer.error ("Error import task module labels.", ex);
            throw new VelnonexException ("Error import task module labels.", ex);
        }
    }

    public String getImportReport(String importID){
        if(Tracer.isDebugEnabled()) Tracer.debug("getImportReport importID:" + importID + "importReport:"+importReports);
        return importReports;
    }

	@Override
	public void handleFileUpload(String suParentUserName,
			String user,
			MultipartTransferManager.MultipartUpload upload,
			String fileName) throws VelnonexException {
		// The handler may be called before the transfer completes; it does nothing until the
		// upload is finished, so the import reads the complete stream.
		if (!upload.isFinished()){
			return;
		}
		try
		{
            importLabels(upload.getInputStream());
		}
		catch (Throwable t)
		{
			Tracer.log(t);
			throw new VelnonexException("IError", t);
		}
	}


}
