/*
 * Uploads a file for server-side import while a WorkerDialog that cannot be cancelled is shown,
 * then routes the outcome into report display. importServer runs doImportOnServer on a
 * SwingWorker, using the file from getAffectedReportFile and the type from getFileType; it fetches
 * and processes server events in finally and passes the returned object to showReport.
 * startUploadThreadWithWorkerDialog shows the dialog around an UploadWorkerThread and rethrows any
 * exception that thread recorded. doImportOnServer then sorts that exception into a report it
 * returns or an error it shows right away.
 */
package com.velnonex.ibis.configuration.wizards.imports;

import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.wizards.AbstractShowReportWizard;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.Dimension;
import java.io.File;

public abstract class AbstractImportServerWizard extends AbstractShowReportWizard {
	
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractImportServerWizard.class);
	
	/**
	 * These constants supply the size that getWizardSize returns.
	 */
	public static final int DEFAULT_WIDTH = 525;
    public static final int DEFAULT_HEIGHT = 500;
    
    public AbstractImportServerWizard() {
    	super(WizardMode.NEW);
    }
    
    
    
    /**
     * fileToImport must be non-null. A report-flagged VelnonexException is returned so it can be
     * shown as a report. Any other failure is shown as an error right away and null is returned.
     */
    protected Object doImportOnServer(File fileToImport, String fileType) {
    	// The thread is created here, outside the try, and handed to the WorkerDialog below, so a
    	// null file throws before any error handling in this method.
    	WorkerUtil.UploadWorkerThread workerThread = new WorkerUtil.UploadWorkerThread(fileToImport.getName(), fileType, fileToImport);
		try {
			// while thread is importing the file the gui won't
			// be interactive
			startUploadThreadWithWorkerDialog(fileToImport.getName(), workerThread);
		} catch(Exception e) {
			// A VelnonexException that is not a report is logged only at debug level and then
			// shown as an error, the same as any other exception.
			if(e instanceof VelnonexException) {
				if(WizardProtocol.isReport((VelnonexException)e)) {
					// return it to show the report
					return e;
				}
				if(Tracer.isDebugEnabled()) Tracer.debug("Could not import diagram.", e);
				IBISMessage.getInstance().showErrorByKey("InternalErrorImport", e);
			}
			else {
				IBISMessage.getInstance().showErrorByKey("InternalErrorImport", e);
			}
		}
		// Null is returned both on success and after an error has already been shown, so the
		// result cannot tell these two cases apart.
		return null;
    }
    
    protected void startUploadThreadWithWorkerDialog(String fileName, IBISWorkerThread thread)
		throws Exception {
		WorkerDialog progressDialog = new WorkerDialog(
				BasePanel.myIBISConfigurationSuite.getParentFrame(), thread);
	
		progressDialog.setWorkerName(BasePanel.getLangString("Import.File", 
				new String[] {fileName}) + "...");
		progressDialog.setWorkerInfo(null);
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(false);

		progressDialog.show(this);

		// This is checked only after show returns; the throw is how an exception recorded by the
		// worker thread reaches doImportOnServer.
		if (thread.exceptionOccured()) {
			throw thread.getException();
		}
    }
    
    protected abstract String getFileType();

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getWizardSize() {
        return new Dimension(AbstractImportServerWizard.DEFAULT_WIDTH, AbstractImportServerWizard.DEFAULT_HEIGHT);
    }
    
    /**
     * imports the file to the server if wanted
     */
    public void importServer() {
        new SwingWorker(true) {
            @Override
            public Object construct() {
                try {
                    // If getAffectedReportFile is null, doImportOnServer throws before its own
                    // try; that exception is caught here and returned as the result.
                    return doImportOnServer(getAffectedReportFile(),
                                getFileType());
                } catch (Exception e) {
                    return e;
                } finally {
                    // Server events are fetched and processed here even when the import failed.
                    IBISEventWorkerThread.getInstance()
                            .getEventsImmediately();
                    IBISEventWorkerThread.getInstance()
                            .processServerEventsSynchronously();
                }
            }

            @Override
            public void finished() {
                showReport(get());
            }
        }.start();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isContentChanged() {
        return false;
    }

}
