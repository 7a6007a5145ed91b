/*
 * Shows a node's toolset log files in a lazily built tab that must sit inside a
 * ClusterNodeDetailsPanel, whose combo box entries, log-name map and buttons it reads and drives.
 * Opening a log runs a worker under a WorkerDialog. The worker copies the file from the system
 * user log directory into a per-user temp file, and the viewer then reads that file and scrolls to
 * its end. A right-click menu and the parent's controls send commands to actionPerformed, which
 * dispatches on the source text, while the View submenu loads a listed file directly. The temp
 * file is deleted on cleanup or on toolset shutdown and destructor events, and only once the lazy
 * constructor has run.
 */
package com.velnonex.ibis.configuration.admin.logging;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.cluster.trace.ClusterNodeDetailsPanel;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMenuBarHelper;
import com.velnonex.ibis.configuration.utils.IBISMenuScroller;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.fileviewer.FileviewerJPanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ToolsetTraceLogPanel extends LazyTabbedPaneComponent implements ObservationObserver, TabWithIcon {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ToolsetTraceLogPanel.class);

    /**
     * Default file name offered in both save dialogs.
     */
    private static final String TOOLSET_LOG = "toolset.log";

    /** panel for viewing the log file */
    private FileviewerJPanel traceLogText;
    /**
     * Refreshed on every actionPerformed and used by the Close command; it keeps its previous
     * value if fetching the node fails.
     */
    private String nodeName;

    /**
     * Registration happens before the tab is built, so eventOccurred can arrive before
     * lazyConstructor; that is why it checks isLazyConstructorCalled.
     */
    public ToolsetTraceLogPanel() {
        super(true);
        TRACER.debug("ToolsetTraceLogPanel()");
        ObservationManager.register("TOOLSET_SHUTDOWN", this);
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }

    /** returns whether the current user may see this component. */
    public static boolean canAdd() {
        return CurrentUser.hasUseRight("Toolset Trace Log");
    }
    
    public boolean canAddTab() {
        return ToolsetTraceLogPanel.canAdd();
    }

    public String getTabPaneTitle() {
        return getLangString("ToolsetTraceLog");
    }
    
    /**
     * Loads data of specified Log file and show into component
     * @param fileName - log file name
     */
    public void loadData(String fileName) {
        TRACER.debug("loadData(): start");
        // The worker copies the log into the temp file; fileName is relative to the system user
        // log directory, which the worker prepends.
        ViewFileWorkerThread theWorkerThread = new ViewFileWorkerThread(getTmpFileNameWithPath(), fileName);
        WorkerDialog theDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), theWorkerThread);
        theDialog.setWorkerName(getLangString("ProgressPleaseWait"));
        theDialog.setWorkerInfo(getLangString("ViewFileProgressFilename") + " " + fileName);;
        // The copy cannot be cancelled, and any error it records is displayed by the dialog.
        theDialog.setCancelable(false);
        theDialog.setDisplayError(true);
        theDialog.show(this);

        // The worker's outcome is read once show returns; if an exception was recorded, the viewer
        // keeps its previous content.
        if (!theWorkerThread.exceptionOccured()) {
            try {

                traceLogText.readFile(getTmpFileNameWithPath());
                // Reaches the text area's scroll pane through the viewer's first child panel;
                // several methods here rely on this same component layout of FileviewerJPanel.
                JScrollBar  traceLogBar=((JScrollPane)((JPanel)traceLogText.
                        getComponent(0)). getComponent(0)).    getVerticalScrollBar();
                // Moving the scroll bar to its maximum shows the end of the loaded file.
                traceLogBar.setValue(traceLogBar.getMaximum());
            }
            catch (Exception e) {
                TRACER.error("Could not view the file '" + getTmpFileNameWithPath() + "'.", e);
            }
        }
        TRACER.debug("loadData(): finished");
    }

    public String getHelpIdentifier() {
        return "Monitoring.ToolsetTraceLog";
    }

    @Override
    protected void lazyConstructor() {
        TRACER.debug("lazyConstructor()");

        setBorder(BorderFactory.createEtchedBorder());

        traceLogText = new FileviewerJPanel();
        traceLogText.setPanelActionMap((ClusterNodeDetailsPanel)getParent());

        ((JScrollPane) ((JPanel) traceLogText.getComponent(0)).getComponent(0)).
                getViewport().getView().addMouseListener(new MouseAdapter() {


                    public void mousePressed(MouseEvent e) {
                        maybeShowPopup(e);
                    }

                    public void mouseReleased(MouseEvent e) {
                        maybeShowPopup(e);
                    }

                    private void maybeShowPopup(MouseEvent e) {
                        // Checked on both press and release because platforms differ in which
                        // mouse event is the popup trigger.
                        if (!e.isConsumed() && e.isPopupTrigger()){
                            ISPopupMenu p = new ISPopupMenu();
                            // Copy and save-selection are offered only while text is selected, so
                            // these entries never reach copy or savecontent without a selection.
                            if(((JTextArea) e.getSource()).getSelectedText()!=null){
                                p.addCommandMenuItem(ToolsetTraceLogPanel.this, "Copy");
                                p.addCommandMenuItem(ToolsetTraceLogPanel.this, "SaveSelectedContent");    
                            }
                            
                            
                            p.addSeparator();
                            // Download, and later Search and Reload, are disabled while the text
                            // area is empty.
                            p.addCommandMenuItem(ToolsetTraceLogPanel.this, "Download").setEnabled(!((JTextArea) e.getSource()).getText().isEmpty());
                       
                            
                            JMenu viewMenu=new JMenu("View");
                            // Placeholder item; addViewMenu clears it in a task queued on the
                            // event thread and refills the menu with the combo box entries.
                            IBISJMenuItem menu = new IBISJMenuItem("View");
                            viewMenu.add(menu);
                            addViewMenu(viewMenu);

                            // The View submenu scrolls, showing 20 entries at a time.
                            int scrollCount = 20;
                            IBISMenuScroller.setScrollerFor(viewMenu, scrollCount);
                            p.add(viewMenu);
                           
                            p.addSeparator();
                            p.addCommandMenuItem(ToolsetTraceLogPanel.this, "Search").setEnabled(!((JTextArea) e.getSource()).getText().isEmpty());
                            p.addCommandMenuItem(ToolsetTraceLogPanel.this, "Reload").setEnabled(!((JTextArea) e.getSource()).getText().isEmpty());
                            p.addSeparator();
                            // Close asks the parent's status panel to close this node's
                            // information, identified by nodeName.
                            p.addCommandMenuItem(ToolsetTraceLogPanel.this, "Close");
                            p.show(e);

                        }
                    }


                });

        IBISJPanel traceLogPanelGeneral = new IBISJPanel(new BorderLayout());
        traceLogPanelGeneral.setBackground(Colors.backgroundColor);
        traceLogPanelGeneral.add(traceLogText, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(traceLogPanelGeneral, BorderLayout.CENTER);

        // The subscription delivers event lists to receiveEventList, which ignores them.
        IBISEventWorkerThread.getInstance().subscribe(this,"");
    }
    
    /**
     * Every instance resolves to the same fixed file name inside the user temp directory.
     */
    private String getTmpFileNameWithPath() {
        return WorkSpace.getDirectoryUserTmp() + "toolset_trace_log.tmp";
    }
    public void receiveEventList(Vector<EventData> eventList) {
    }
    public void actionPerformed(ActionEvent event) {
        TRACER.debug("actionPerformed(event=" + event + ")");
        try {
            nodeName = String.valueOf(((ClusterNodeDetailsPanel) getParent()).clusterStatusPanel.getClusterClient().getNode().getNodeName());
        } catch (VelnonexException ex) {
            TRACER.error("Error while fetching nodename from the server", ex);
        }
        // Source text may carry a log file after the first underscore: "Refresh_trace.log" gives
        // action "Refresh" and selLogFile "trace.log". Without an underscore, indexOf returns -1,
        // so selLogFile becomes the whole text and action is unchanged.
        String action = getSourceText(event);
        String selLogFile = action.substring(action.indexOf("_")+1); 
        if(action.contains("_")){
            action=action.substring(0,action.indexOf("_"));
        }
        
        // Combo entries are expected in the form "name (size KB)"; the part before the first space
        // is the log's base name.
        String selectedFilename = ((ClusterNodeDetailsPanel) getParent()).comboBoxTables.getSelectedItemString();
        if (StringUtil.isOneOf(action,"Refresh","Reload")) {
            // Reload rebuilds the name from the combo selection: the toolsetLogs value, a "-" when
            // the unique-file flag is set, then the base name. For example, a mapping "node1" and
            // the entry "toolset.log (12 KB)" give "node1-toolset.log".
            if(action.equalsIgnoreCase("Reload"))
                selLogFile =((ClusterNodeDetailsPanel) getParent()).toolsetLogs.get(selectedFilename)+(WorkSpace.isTraceUniqueFileAndClientUIDSet() ? "-" : "") + selectedFilename.substring(0,selectedFilename.indexOf(" "));
            String logContent = ((JTextArea) ((JScrollPane) ((JPanel) traceLogText.getComponent(0)).getComponent(0)).getViewport().getView()).getText();
            // Refresh and Reload do nothing while the viewer is empty, so a file must first have
            // been opened, for example from the View menu.
            if (!logContent.isEmpty()) {
                loadData(selLogFile);
            }
        }
        else if (StringUtil.isOneOf(action,"Save","Download"))
            saveTraceFile(((ClusterNodeDetailsPanel) getParent()).toolsetLogs.get(selectedFilename)+(WorkSpace.isTraceUniqueFileAndClientUIDSet() ? "-" : "")+selectedFilename.substring(0,selectedFilename.indexOf(" ")));
        else if(StringUtil.equalsIgnoreCase(action, "Copy"))
        this.copy();
        else if(StringUtil.equalsIgnoreCase(action, "SaveSelectedContent"))
        this.savecontent();    
        else if (StringUtil.equalsIgnoreCase(action, "Search")) {
                ((ClusterNodeDetailsPanel) getParent()).toggleSearchField();
        }
        else if(StringUtil.equalsIgnoreCase(action, "Close")){
        ((ClusterNodeDetailsPanel)getParent()).clusterStatusPanel.closeNodeInformation(nodeName);
        }
               
        else {
            // Commands not handled here fall through to the superclass.
            super.actionPerformed(event);
        }
    }
    public void copy() {
                TRACER.debug("copy()");
                // Puts the current selection on the system clipboard; with nothing selected, the
                // method does nothing.
                if(((JTextArea) ((JScrollPane) ((JPanel) traceLogText.getComponent(0)).getComponent(0)).getViewport().getView()).getSelectedText()!=null){
                StringSelection stringSelection = new StringSelection(((JTextArea) ((JScrollPane) ((JPanel) traceLogText.getComponent(0)).getComponent(0)).getViewport().getView()).getSelectedText());
                Clipboard clpbrd=Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(stringSelection,null);
                }
    }
      /**
       * Copies the named log, relative to the system user log directory, to the chosen
       * destination. The chooser proposes toolset.log in its current directory, cancelling does
       * nothing, and copy errors are logged and shown to the user.
       */
      public void saveTraceFile(String fn) {
        TRACER.debug("saveTraceFile()");
        IBISFileChooser fc = new IBISFileChooser(getLangString("SaveTraceFile"));
        fc.setSelectedFile(new File(fc.getCurrentDirectory() + File.separator + TOOLSET_LOG));
        fc.addChoosableFileFilter(new LogFileFilter());

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            try {
                File loggerfile=new File(WorkSpace.getSystemUserLogDirectory() + fn);
                IBISFileHandler.copyFile(loggerfile, f);
            }
            catch (VelnonexException ex) {
                TRACER.error("Could not copy the node log file to the new file.", ex);
                IBISMessage.getInstance().showError(ex);
            }
        }
    }
    /**
     * Writes the selected text to the chosen file, replacing any existing content. The
     * try-with-resources block closes the writer, which flushes the buffer; IO errors are logged
     * and shown.
     */
    public void savecontent() {
        TRACER.debug("saveTraceFile()");
        IBISFileChooser fc = new IBISFileChooser(getLangString("SaveTraceFile"));
        fc.setSelectedFile(new File(fc.getCurrentDirectory() + File.separator + TOOLSET_LOG));
        fc.addChoosableFileFilter(new LogFileFilter());

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
	try(FileWriter fstream = new FileWriter(f);
	    BufferedWriter out = new BufferedWriter(fstream);) {
		out.write(((JTextArea) ((JScrollPane) ((JPanel) traceLogText.getComponent(0)).getComponent(0)).getViewport().getView()).getSelectedText());
	}
        catch (IOException ex) {
                TRACER.error("Could not copy the node log file to the new file.", ex);
                IBISMessage.getInstance().showError(ex);
            }
        }
    }
    public void eventOccurred(String subject, Object data) {
        // Only the two subjects registered in the constructor lead to any action.
        if (StringUtil.isOneOf(subject, "TOOLSET_SHUTDOWN", "TOOLSET_DESTRUCTOR")) {

            if (isLazyConstructorCalled()) {
                final CountDownLatch endOfOperationOnEDT = new CountDownLatch(1);

                // The countDown is queued behind everything already on the event queue, so waiting
                // for it means earlier event-thread tasks finish before the temp file is deleted.
                // On the event thread itself the wait is skipped, because waiting there for a
                // queued task would deadlock.
                if (!EventQueue.isDispatchThread()) {
                    SwingUtilities.invokeLater(endOfOperationOnEDT::countDown);
                    try {
                        endOfOperationOnEDT.await();
                    } catch (InterruptedException ex) {
                        TRACER.info("Wait for EDT interrupted", ex);
                        // Restores the interrupt flag; the deletion below still runs.
                        Thread.currentThread().interrupt();
                    }
                }

                IBISFileHandler.deleteFile(getTmpFileNameWithPath());
            }
        }
    }
    private static class LogFileFilter extends IBISFileFilter {


        public LogFileFilter() {
            // Limits the chooser to .log and .txt files.
            super(new String[]{".log", ".txt"}, BasePanel.getLangString("FileChooser.traceFiles"));
        }

    }

    /**
     * Copies the log into the temp file off the event thread. Failures are stored with
     * setException instead of being thrown, and loadData reads them back through exceptionOccured.
     */
    private static class ViewFileWorkerThread extends IBISWorkerThread {
        private final String fileName;
        private final String tmpFileNameWithPath;

        public ViewFileWorkerThread(String tmpFileNameWithPath, String fileName) {
            this.tmpFileNameWithPath = tmpFileNameWithPath;
            // Makes the source path absolute by prefixing the system user log directory.
            this.fileName = WorkSpace.getSystemUserLogDirectory() + fileName;
        }

        public void run() {
            try {
                IBISFileHandler.copyFile(new File(fileName), new File(tmpFileNameWithPath));
            } catch (OutOfMemoryError ex) {
                // An OutOfMemoryError is turned into a VelnonexException so that it can be
                // recorded and displayed like other failures.
                TRACER.error("Catch OutOfMemoryError exception ...", ex);
                setException(new VelnonexException("OutOfMemoryError"));
            } catch (Exception e) {

                // When the thread was interrupted, the interrupt is raised again before the
                // exception is stored; both branches record the same exception.
                if (isInterrupted()) {
                    interrupt();
                    setException(e);
                } else
                    setException(e);
            }
        }
    }
    /**
     * The panel edits nothing, so it is never dirty and save does nothing.
     */
    public boolean isDirty() {
        return false;
    }
    public void save() { }
    public String getComponentName() {
        return "ToolsetTraceLog";
    }
    @Override
    public boolean isAutoRefreshEnabled(){
        return false;
    }
    @Override
    public boolean isAutoRefreshSelectable(){
        return false;
    }
    /**
     * Deletes the temp file only if the tab was built, matching eventOccurred.
     */
    public void cleanup() {
        if(this.isLazyConstructorCalled())
        IBISFileHandler.deleteFile(getTmpFileNameWithPath());
    }
    /**
     * The component must be a ToolsetTraceLogPanel; the search and its returned colour come from
     * FileviewerJPanel for this panel's viewer.
     */
    public static Color searchKey(JComponent component, String searchPhrase,int direction){
       return FileviewerJPanel.searchKey(((ToolsetTraceLogPanel) component).traceLogText,searchPhrase,direction);
    }
    public FileviewerJPanel getTraceLogText() {
        return traceLogText;
    }
    
    /**
     * The combo entries are copied on the calling thread, and the menu is rebuilt later on the
     * event thread while holding the IBISMenuBarHelper instance lock. The menu is disabled first
     * and re-enabled only if it has items and the first entry's size is not zero. An empty combo
     * makes get(0) throw, and a malformed entry makes parsing throw; either is caught and logged,
     * leaving the menu disabled.
     */
    private void addViewMenu(JMenu p) {
        TRACER.debug("addViewMenu()");

        if (p == null) {
            return;
        }

        int selectedlogFilesCount=((ClusterNodeDetailsPanel)getParent()).comboBoxTables.getItemCount();
        ComboBoxModel list=((ClusterNodeDetailsPanel)getParent()).comboBoxTables.getModel();
        final List<String> listOfLogFilesTobeAdded=new ArrayList<>();
        for(int i=0;i< selectedlogFilesCount;i++){
           listOfLogFilesTobeAdded.add(String.valueOf(list.getElementAt(i)));
        }
        
        SwingUtilities.invokeLater(() -> {
            try {
                synchronized (IBISMenuBarHelper.getInstance()) {
                    p.removeAll();
                    p.setEnabled(false);

                    addViewMenuForSubList(p, listOfLogFilesTobeAdded);
                    String nmfile=listOfLogFilesTobeAdded.get(0);
                    int i=nmfile.indexOf("(");
                    // For an entry "toolset.log (0 KB)", the text between "(" and " KB" parses to
                    // 0, which keeps the menu disabled.
                    int fileSize =Integer.parseInt(nmfile.substring(i+1,nmfile.indexOf(" KB")));
                    p.setEnabled(p.getMenuComponentCount() > 0 && fileSize!=0);
                    
                }
            } catch (Exception e) {
                TRACER.error("Could not add the filenames to the view menu.", e);
            }
        });
    }

    private void addViewMenuForSubList(JMenu p, List<String> listOfLogFilesTobeAdded) {
        if(listOfLogFilesTobeAdded == null){
            return;
        }

         // The size and target file name are computed when the item is clicked, not when the menu
         // is built, using the same name rule as Reload.
         for (final String fileName : listOfLogFilesTobeAdded) {
                IBISJMenuItem menu = new IBISJMenuItem(String.valueOf(fileName));
                menu.addActionListener((e) -> {
                    int i=fileName.indexOf("(");
                    int fileSize =Integer.parseInt(fileName.substring(i+1,fileName.indexOf(" KB")));
                    String selectedFileName=((ClusterNodeDetailsPanel) getParent()).toolsetLogs.get(fileName)+(WorkSpace.isTraceUniqueFileAndClientUIDSet() ? "-" : "")+fileName.substring(0,fileName.indexOf(" "));
                    // Entries above 512000 KB prompt first. Option index 0 (YES_OPTION) downloads,
                    // index 1 (NO_OPTION) views, and Cancel or closing the dialog does nothing.
                    if(fileSize>512000){
                                                
                        String message=getLangString("LogPanel.Question.SaveChanges");
                        String title = getLangString("LogPanel.Question.Title");
                        Object[] options = {getLangString("LogPanel.Question.Download"),getLangString("LogPanel.Question.View"), getLangString("LogPanel.Question.Cancel")};
                        int n = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite, message, title,JOptionPane.DEFAULT_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
                        if(n ==JOptionPane.YES_OPTION)
                        this.saveTraceFile(selectedFileName);
                        else if(n ==JOptionPane.NO_OPTION){
                            // Inside the lambda, this is the panel. After loading, the combo box
                            // is synced to the chosen entry so that Reload and Download target the
                            // same file, and the parent's search and refresh buttons are enabled.
                            this.loadData(selectedFileName);
                            ((ClusterNodeDetailsPanel) getParent()).comboBoxTables.setSelectedItem(fileName);
                            ((ClusterNodeDetailsPanel) getParent()).searchButton.setEnabled(true);
                            ((ClusterNodeDetailsPanel) getParent()).buttonRefresh.setEnabled(true);
                        }
                     
                    }
                    else{
                    this.loadData(selectedFileName);
                    ((ClusterNodeDetailsPanel) getParent()).comboBoxTables.setSelectedItem(fileName);
                    ((ClusterNodeDetailsPanel) getParent()).searchButton.setEnabled(true);
                    ((ClusterNodeDetailsPanel) getParent()).buttonRefresh.setEnabled(true);
                    }
                });
                p.add(menu);
            }
        }
    @Override
    public Character getTabIconFileName() {
        return  (char)0xF70E;
    }
}
