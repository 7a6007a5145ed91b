/*
 * Shows the server's trace log in a file viewer tab. Each reload runs a worker thread behind a
 * WorkerDialog, which downloads the server file trace.log into a per-user temporary file; the
 * viewer then opens that file and scrolls to its end. A popup menu and the Save or SaveAs commands
 * copy that same temporary file to a location the user picks. The shutdown observers are
 * registered in the constructor, but the viewer exists only after lazyConstructor, so cleanup
 * checks isLazyConstructorCalled before closing the viewer and deleting the temporary file.
 */
package com.velnonex.ibis.configuration.admin.logging;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.fileviewer.FileViewer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ServerTraceLogPanel
    extends LazyTabbedPaneComponent
    implements ObservationObserver, TabWithIcon
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(ServerTraceLogPanel.class);

    /**
     * Created in lazyConstructor and null until then; eventOccurred checks for that before it
     * touches the viewer.
     */
    private FileViewer traceLogText;

    public ServerTraceLogPanel()
    {
        super(true);
        if (TRACER.isDebugEnabled()) TRACER.debug("ServerTraceLogPanel()");
        // Registered at construction, so the temporary file is removed on shutdown even if the tab
        // content was built later or never.
        ObservationManager.register("TOOLSET_SHUTDOWN", this);
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }

    public static boolean canAdd()
    {
        // The tab is offered only to users holding the Server Trace Log use right; canAddTab
        // delegates here.
        return CurrentUser.hasUseRight("Server Trace Log");
    }

    @Override
    public boolean canAddTab()
    {
        return canAdd();
    }

    public String getTabPaneTitle()
    {
        return getLangString("ServerTraceLog");
    }

    protected void reloadPanelData()
    {
    	super.reloadPanelData();
    	
    	TRACER.debug("reloadPanelData(): start");
    	
    	// The viewer is closed before the worker rewrites the temporary file that it was showing.
    	traceLogText.close();
    	
    	// Requests the server file trace.log of type tracelog and writes it to the same temporary
    	// path that the viewer and saveTraceFile read.
    	ViewFileWorkerThread workerThread = new ViewFileWorkerThread(getTmpFileNameWithPath(), "tracelog", "trace.log");
    	WorkerDialog workerDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), workerThread);
    	workerDialog.setWorkerName(getLangString("ProgressPleaseWait"));
    	workerDialog.setWorkerInfo(getLangString("ViewFileProgressFilename") + " " + workerThread.fileName);
    	// The download cannot be cancelled, and the dialog itself displays any error, so the code
    	// below only has to decide whether to load the file.
    	workerDialog.setCancelable(false);
    	workerDialog.setDisplayError(true);
    	workerDialog.show(this);            
        // if file could be downloaded, we can show it ...
        if(!workerThread.exceptionOccured())
        {
        	// The file is loaded only if the worker recorded no exception; otherwise the viewer
        	// stays closed. An IOException while loading is logged and not shown to the user.
        	try
            {
	            traceLogText.setFilename(getTmpFileNameWithPath());
	            // Moves to the end of the file so that the last log lines are visible.
	            traceLogText.gotoBottom();
            }
            catch (IOException ex)
            {
            	TRACER.error("Could not view the file '" + getTmpFileNameWithPath() + "'.", ex);
            }
        }
    	
    	TRACER.debug("reloadPanelDate(): finished");
    }

    public String getHelpIdentifier()
    {
        return "Monitoring.TraceLog";
    }

    protected void lazyConstructor()
    {
        TRACER.debug("lazyConstructor()");

        traceLogText = new FileViewer();
        traceLogText.setBorder(new EtchedBorder());
        // The popup trigger is checked on both press and release because Swing platforms differ in
        // which event carries it; the menu's single SaveAs entry routes back through
        // actionPerformed.
        traceLogText.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent event)
            {
                maybeShowPopup(event);
            }

            public void mouseReleased(MouseEvent event)
            {
                maybeShowPopup(event);
            }

            private void maybeShowPopup(MouseEvent event)
            {
                if ((!event.isConsumed()) && (event.isPopupTrigger()))
                {
                    ISPopupMenu menu = new ISPopupMenu();
                    menu.addCommandMenuItem(ServerTraceLogPanel.this, "SaveAs");
                    menu.show(event);
                }
            }
        });

        IBISJPanel panelTop = IBISComponentFactory.createPanel(new BorderLayout()).withName("ServerTraceLog");
        panelTop.setBorder(new TitledBorder(new EtchedBorder()));
        panelTop.add(traceLogText, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(panelTop, BorderLayout.CENTER);
        
        IBISEventWorkerThread.getInstance().subscribe(this, "");
    }

    private String getTmpFileNameWithPath()
    {
        // The file name is fixed inside the user's temporary directory, so each reload overwrites
        // the previous download.
        return WorkSpace.getDirectoryUserTmp() + "server_trace_log.tmp";
    }

    private void saveTraceFile()
    {
        TRACER.debug("saveTraceFile()");

        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SaveTraceFile"));
        // Proposes trace.log in the chooser's current directory as the default target.
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory() + File.separator + "trace.log"));
        fileChooser.addChoosableFileFilter(new LogFileFilter());
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File selectedFile = fileChooser.getSelectedFile();
            // Copies only after the user confirms overwriting an existing file; the data copied is
            // the last download, not a fresh one from the server.
            if (FileUtil.shouldOverwriteFile(this, selectedFile))
            {
                try
                {
                    IBISFileHandler.copyFile(new File(getTmpFileNameWithPath()), selectedFile);
                }
                catch (VelnonexException e)
                {
                    // A failed copy is logged and shown as an error message; nothing is retried.
                    TRACER.error("Could not copy the server trace log file to the new file.", e);
                    IBISMessage.getInstance().showError(e);
                }
            }
        }
    }
    
    @Override
    public void receiveEventList(Vector<EventData> eventList)
    {
    	// currently dummy impl.
    }
    
    // overridden from ObservationObserver
    public void eventOccurred(String name, Object value)
    {
    	// The shutdown and destructor events both trigger the same cleanup.
    	if(StringUtil.isOneOf(name, "TOOLSET_SHUTDOWN", "TOOLSET_DESTRUCTOR"))
    	{
    		// Skipped when the tab was never built, because traceLogText would still be null.
    		if(isLazyConstructorCalled())
    		{
	    		traceLogText.close();
	    		IBISFileHandler.deleteFile(getTmpFileNameWithPath());
    		}
		}    	
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        if (TRACER.isDebugEnabled()) TRACER.debug("actionPerformed(event=" + actionEvent + ")");
        String actionName = getSourceText(actionEvent);
        // Save and SaveAs both open the save dialog; any other command is handed to the base
        // class.
        if (StringUtil.isOneOf(actionName, "Save", "SaveAs"))
        {
            saveTraceFile();
        }
        else
        {
            super.actionPerformed(actionEvent);
        }
    }

    private static class LogFileFilter
        extends IBISFileFilter
    {
        public LogFileFilter()
        {
            super(new String[] {".log", ".txt"}, BasePanel.getLangString("FileChooser.traceFiles"));
        }
    }

    /**
     * Downloads one server file into a local path on a worker thread. It reports failure only
     * through setException, which reloadPanelData reads back with exceptionOccured once show
     * returns.
     */
    private static class ViewFileWorkerThread
        extends IBISWorkerThread
    {
        private final String fileType;
        private final String fileName;
        private final String tmpFileNameWithPath;

        public ViewFileWorkerThread(String tmpFileNameWithPath, String fileType, String fileName)
        {
            this.tmpFileNameWithPath = tmpFileNameWithPath;
            this.fileType = fileType;
            this.fileName = fileName;
        }

        public void run()
        {
            // Opening the stream creates or truncates the temporary file before anything is
            // downloaded. If no client instance exists, the file is left empty and no exception is
            // recorded, so the viewer shows an empty log.
            try (FileOutputStream streamOut = new FileOutputStream(tmpFileNameWithPath))
            {
                I_IBISClientInterface client = IBISClient.getInstance();
                if (client != null)
                {
                    if (TRACER.isDebugEnabled()) TRACER.debug("ViewFileWorkerThread.run(): tmpFileNameWithPath=" + tmpFileNameWithPath);
                    client.downloadFile(CurrentUser.getName(), fileName, fileType, streamOut);
                    streamOut.flush();
                }
            }
            catch(OutOfMemoryError e)
            {
            	// OutOfMemoryError is not an Exception and needs its own catch; wrapping it in a
            	// VelnonexException lets callers see it as an ordinary recorded exception.
            	TRACER.error("OutOfMemoryError exception caught ...", e);
            	setException(new VelnonexException("OutOfMemoryError"));
            }
            catch (Exception e)
            {
                // Both branches record the exception; the interrupted branch also calls interrupt
                // again on this thread before recording it.
                if (isInterrupted())
                {
                    interrupt();
                    setException(e);
                }
                else
                {
                    setException(e);
                }
            }
        }
    }

    public boolean isDirty()
    {
        // The panel edits nothing, so it never reports unsaved changes, and save has nothing to
        // do.
        return false;
    }

    public void save()
    {
        // Nothing to do
    }

    public String getComponentName() {
		return "ServerTraceLog";
	}

	@Override
	public boolean isAutoRefreshEnabled() {
		// Auto refresh is off and cannot be switched on; the content is replaced by calling
		// reloadPanelData.
		return false;
	}

	@Override
	public boolean isAutoRefreshSelectable() {
		return false;
	}

	@Override
	public Character getTabIconFileName()
	{
		return '\uf70e';
	}
}
