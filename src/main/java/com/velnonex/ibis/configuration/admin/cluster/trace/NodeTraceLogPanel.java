/*
 * Shows one cluster node's log file in a lazily built viewer tab. The file is downloaded into a
 * per-node temporary file and then read into a FileviewerJPanel. A popup menu on the text area
 * offers command strings that actionPerformed dispatches to reload, download, save, copy, search
 * or close. The panel relies on its parent being a ClusterNodeDetailsPanel: it casts getParent()
 * to read the parent's file combo box, toggle search and close the node. Every text access walks
 * the viewer's component chain (JPanel, then JScrollPane, then JTextArea view).
 */
package com.velnonex.ibis.configuration.admin.cluster.trace;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMenuBarHelper;
import com.velnonex.ibis.configuration.utils.IBISMenuScroller;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.fileviewer.FileViewerQuickFindActionTextArea;
import com.velnonex.ibis.configuration.utils.fileviewer.FileviewerJPanel;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.ClusterDownloadHandler;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 
 * The panel to view a log file of a cluster node.
 * 
 *
 */
public class NodeTraceLogPanel extends LazyTabbedPaneComponent {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(NodeTraceLogPanel.class);
	public static final String SAVE_TRACE_FILE = "saveTraceFile()";
	public static final String COPY_FILE_TO_NEW_FILE = "Could not copy the node log file to the new file.";
	public static final String SAVE_TRACE_FILE1 = "SaveTraceFile";
	private static final String NODE = "node ";
	
	private final NodeName nodeName;
	private final transient ClusterClient clusterClient;
	/**
	 * Part of the temporary file name, so several log types of one node do not share a temp file.
	 */
	private final ClusterDownloadHandler.LOGFILE logFile;
	/**
	 * Created only in lazyConstructor, so methods that touch it must not run before the tab has
	 * been built.
	 */
	private FileviewerJPanel traceLogText;
	

	/**
	 * @param clusterClient ibis server connection
	 * @param nodeName the name of the node
	 * @param logFile the log file
	 */
	public NodeTraceLogPanel(ClusterClient clusterClient, NodeName nodeName, ClusterDownloadHandler.LOGFILE logFile) {
		super(true);
		TRACER.debug("NodeTraceLogPanel()");
		this.clusterClient = clusterClient;
		this.nodeName = nodeName;
		this.logFile = logFile;
	}

	/**
	 * @return {@link boolean} true
	 */
	@Override
	public boolean canAddTab() {
		return true;
	}
	
	@Override
	public String getTabPaneTitle() {
		return getLangString("Node Trace log");
	}

	/**
	 * Downloads the given log file of the node into a temporary file and shows it in the panel.
	 * 
	 * @param filename {@link String} the file name
	 */
	protected void loadData(String filename) {

		// The worker downloads into the same temp file that is read below, so both steps must use
		// getTmpFileNameWithPath.
		TRACER.debug("loadData(): start");
		
		// download the trace file
		ViewFileWorkerThread workerThread = new ViewFileWorkerThread(getTmpFileNameWithPath(), clusterClient, nodeName, filename);
		// The dialog cannot be cancelled, so the download always runs to its end or to an error
		// before control returns here.
		WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), workerThread);
		progressDialog.setWorkerName(getLangString("ProgressPleaseWait"));
		progressDialog.setWorkerInfo(getLangString("ViewFileProgressFilename") + " " + workerThread.tmpFileNameWithPath);
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(true);
		// show will block until the file is downloaded.
		progressDialog.show(BasePanel.getWorkflowPanel());

		// load the trace file into the trace panel
		if (!workerThread.exceptionOccured()) {
			// Skipped when the worker recorded an exception; in that case the viewer keeps its
			// previous content.
			try {
				traceLogText.readFile(getTmpFileNameWithPath());
				
				// Setting the scroll value to the maximum shows the end of the log, where the
				// newest entries of an appended trace file usually are.
				JScrollBar verticalScroll = ((JScrollPane) ((JPanel) traceLogText
						.getComponent(0)).getComponent(0)).getVerticalScrollBar();
				// scroll to the bottom
				verticalScroll.setValue(verticalScroll.getMaximum());
				// prevpos is static and shared by every viewer, so this reset affects all open log
				// panels.
				FileViewerQuickFindActionTextArea.prevpos = 0;
			} catch (Exception e) {
				TRACER.error("Could not view the file '" + getTmpFileNameWithPath() + "'.", e);
			}
		}
		
		TRACER.debug("loadData(): finished");
	}

	@Override
	public String getHelpIdentifier() {
		return "Monitoring.ToolsetTraceLog";
	}

	@Override
	protected void lazyConstructor() {
		TRACER.debug("lazyConstructor()");
		// initialize the status panel
		this.setBorder(BorderFactory.createEtchedBorder());
		traceLogText = new FileviewerJPanel();
		// The cast requires that this panel is already inside a ClusterNodeDetailsPanel when the
		// lazy constructor runs.
		traceLogText.setPanelActionMap((ClusterNodeDetailsPanel) getParent());
		((JScrollPane)((JPanel)traceLogText.getComponent(0)).getComponent(0)).getViewport()
		.getView().addMouseListener(new MouseAdapter() { 
	        @Override
	        public void mousePressed(MouseEvent e) { 
	            // Both press and release are checked because Swing reports the popup trigger on
	            // different events on different platforms.
	            maybeShowPopup(e); 
	        } 
	 
	        @Override
	        public void mouseReleased(MouseEvent e) { 
	            maybeShowPopup(e); 
	        } 
	 
	        private void maybeShowPopup(MouseEvent e) { 
	            if (!e.isConsumed() && e.isPopupTrigger()) { 
	                // The menu is rebuilt on each trigger, so the enabled states follow the text
	                // and selection at that moment.
	                ISPopupMenu popupMenu = new ISPopupMenu();
	                
	                //Adding copy for selected text only  
	                if (((JTextArea) e.getSource()).getSelectedText() != null) {
						// Copy and SaveSelectedContent are offered only while text is selected,
						// which savecontent relies on.
						popupMenu.addCommandMenuItem(NodeTraceLogPanel.this, "Copy");

						popupMenu.addCommandMenuItem(NodeTraceLogPanel.this, "SaveSelectedContent");
	                }
	                
	                popupMenu.addSeparator();
	                
					// Adding download option 
					popupMenu.addCommandMenuItem(NodeTraceLogPanel.this, "Download")
							.setEnabled(!((JTextArea) e.getSource()).getText().isEmpty());
	                
					ISMenu viewMenu = new ISMenu("View");

					IBISJMenuItem menu = new IBISJMenuItem("View");
					viewMenu.add(menu);
					addViewMenu(viewMenu);
					// At most 20 entries of the View submenu are visible at once; the rest are
					// reached by scrolling.
					final int scrollCount = 20;
					IBISMenuScroller.setScrollerFor(viewMenu, scrollCount);
					popupMenu.add(viewMenu);

					popupMenu.addSeparator();
					
					// Adding search option 
					popupMenu.addCommandMenuItem(NodeTraceLogPanel.this, "Search")
							.setEnabled(!((JTextArea) e.getSource()).getText().isEmpty());
					
					// Adding reload option 
					popupMenu.addCommandMenuItem(NodeTraceLogPanel.this, "Reload")
							.setEnabled(!((JTextArea) e.getSource()).getText().isEmpty());
	                
					popupMenu.addSeparator();

					// Adding close option
					popupMenu.addCommandMenuItem(NodeTraceLogPanel.this, "Close");

	                popupMenu.show(e); 
	            } 
	        } 
	    }); 
		IBISJPanel tracelogPanelGeneral = new IBISJPanel(
		new BorderLayout());
		tracelogPanelGeneral.setBackground(Colors.backgroundColor);		

		tracelogPanelGeneral.add(traceLogText, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(tracelogPanelGeneral, BorderLayout.CENTER);
		
		// Subscribes with an empty filter; the events are then ignored by receiveEventList.
		IBISEventWorkerThread.getInstance().subscribe(this, "");	

	}
	
	private String getTmpFileNameWithPath() {
		// For a node named "a" the identifier is Integer.toString("a".hashCode()), i.e. "97". The
		// name is inserted between "node" plus the log file type and the "_log.tmp" suffix.
		return WorkSpace.getDirectoryUserTmp() + "node" + logFile + getNodeFileIdentifier() + "_log.tmp";
	}

	@Override
	public void receiveEventList(Vector<EventData> eventList) {
		// no support for events at the moment
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
    {
		TRACER.debug("actionPerformed(event=" + event + ")");
		String sourceText = getSourceText(event);
		// Commands may carry a file name after the first underscore: "Refresh_trace.log" gives
		// "Refresh" and "trace.log". Without an underscore indexOf is -1, so fileName becomes the
		// whole text, for example "Copy".
		String fileName = sourceText.substring(sourceText.indexOf("_")+1);
		if (sourceText.contains("_")) sourceText = sourceText.substring(0,sourceText.indexOf("_"));
		String selectedFilename = ((ClusterNodeDetailsPanel) this.getParent()).comboBoxTables.getSelectedItemString();
		
		if(StringUtil.isOneOf(sourceText, "Refresh", "Reload")) {
			// Reload takes the file from the combo selection, while Refresh keeps the name carried
			// in the command.
			if (sourceText.equalsIgnoreCase("Reload")) fileName = selectedFilename.substring(0, (selectedFilename.indexOf(" ")));
			// Nothing is reloaded while the viewer is empty; a file must first be chosen from the
			// View menu.
			if ( ! ((JTextArea)((JScrollPane)((JPanel)traceLogText.getComponent(0)).
					getComponent(0)).getViewport().getView()).getText().isEmpty()) {
				fileName = fileName.contains(" ") ? fileName.substring(0, fileName.indexOf(" ")) : fileName;
				loadData( fileName);
			}
        }
		else 
		if (StringUtil.isOneOf(sourceText, "Save", "Download")) {
			// Download always fetches the file selected in the parent's combo box, not the text
			// shown in the viewer.
			saveServerTraceFile( selectedFilename.substring(0, (selectedFilename.indexOf(" "))));
		}
		else if(StringUtil.equalsIgnoreCase(sourceText, "SaveSelectedContent")) {
			savecontent();
		}
		else if(StringUtil.equalsIgnoreCase(sourceText, "Copy")) {
			copy();
		}
		else if(StringUtil.equalsIgnoreCase(sourceText, "Search")) {
			 ((ClusterNodeDetailsPanel) this.getParent()).toggleSearchField();
		}
		else if (StringUtil.equalsIgnoreCase(sourceText, "Close")) {
			((ClusterNodeDetailsPanel) this.getParent()).clusterStatusPanel.closeNodeInformation( String.valueOf(nodeName) );
			
		} else {
				TRACER.debug("actionPerformed not here implemented, call base class");
				// Commands not handled here go to the base class.
				super.actionPerformed(event);
		}
    }
	
	
	public void copy() {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("copy()");
		}
		
		//Adding  copy for User selection only
		
		if (((JTextArea) (((JScrollPane) ((JPanel) traceLogText.getComponent(0))
				.getComponent(0)).getViewport().getView()))
				.getSelectedText() != null) {
			// The clipboard receives only the current selection; without a selection nothing
			// happens.
			StringSelection stringSelection = new StringSelection(
					((JTextArea) (((JScrollPane) ((JPanel) traceLogText
							.getComponent(0)).getComponent(0)).getViewport().getView()))
							.getSelectedText());
			Clipboard currentClipboard = Toolkit.getDefaultToolkit()
					.getSystemClipboard();
			currentClipboard.setContents(stringSelection, null);
		}
	}
	
	/**
	 * This method saves a file entry from the file-storage in a specified location with a freely selectable name.
	 * @param fileName String fileName
	 */
	public void saveServerTraceFile(String fileName) {
		if(TRACER.isDebugEnabled()) {
			TRACER.debug(SAVE_TRACE_FILE);
		}
	
		IBISFileChooser fileChooser = new IBISFileChooser(getLangString(SAVE_TRACE_FILE1));
		
		// set default selected file
		fileChooser.setSelectedFile(new File(
				fileChooser.getCurrentDirectory() + File.separator
						+ NODE + nodeName.getName() + ".log"));
		
		fileChooser.addChoosableFileFilter(new LogFileFilter());
		
		// if OK_OPTION
		if (fileChooser.showSaveDialog(this) == IBISFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// Asks the user before an existing file is replaced; if the user declines, nothing is
			// downloaded.
			if(FileUtil.shouldOverwriteFile(this, file)) {
		

				try {
					// Downloads straight from the node into the chosen file, not from the temp
					// file already shown in the viewer.
					MultipartDownloadThread thread = clusterClient.clusterDownload(new File(file.getPath()), nodeName, fileName);
				
					MultipartDownloadDialog progressUpdateDialog = new MultipartDownloadDialog(BasePanel.myIBISConfigurationSuite,
							thread,"LogPanel.DownloadFile.DialogTitle","Repository.DownloadFile.DialogDescription");
							progressUpdateDialog.setSize(new Dimension(480,180));
							progressUpdateDialog.setLocationRelativeToOwner();
							progressUpdateDialog.setVisible(true);
							// If the user cancelled, the partly written file is deleted.
							boolean wasCancelled = progressUpdateDialog.isCanceled();

							// delete canceled file
							if(wasCancelled)
							{
							   Files.deleteIfExists(Paths.get(String.valueOf(file)));
							}
					
				} catch (VelnonexException | IOException e) {
					// Download and file errors are both logged and shown to the user; no exception
					// leaves this method.
					TRACER.error(COPY_FILE_TO_NEW_FILE, e);
					IBISMessage.getInstance().showError(e);
				}
			}	
		}
	}
	
	
	public void savecontent() {
		TRACER.debug(SAVE_TRACE_FILE);
	
		IBISFileChooser fileChooser = new IBISFileChooser(getLangString(SAVE_TRACE_FILE1));
		
		// set default selected file
		fileChooser.setSelectedFile(new File(
				fileChooser.getCurrentDirectory() + File.separator
						+ NODE + nodeName.getName() + ".log"));
		
		fileChooser.addChoosableFileFilter(new LogFileFilter());
		
		// if OK_OPTION
		if (fileChooser.showSaveDialog(this) == IBISFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			if(FileUtil.shouldOverwriteFile(this, file)) {
		
				// try-with-resources closes both writers, also when writing fails.
				try(FileWriter writer = new FileWriter(file);
						BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
					// Writes only the selected text, not the whole loaded file.
					bufferedWriter.write(((JTextArea) (((JScrollPane) ((JPanel) traceLogText
										.getComponent(0)).getComponent(0)).getViewport().getView()))
										.getSelectedText());
						
				} catch (IOException e) {
					TRACER.error(COPY_FILE_TO_NEW_FILE, e);
					IBISMessage.getInstance().showError(e);
				}
			}	
		}
	
	}
	/**
	 * To specify the supported file extensions.
	 */
	private static class LogFileFilter extends IBISFileFilter {
		public LogFileFilter() {
			// Offers .log and .txt in the save dialog.
			super(new String[] { ".log", ".txt" }, BasePanel
					.getLangString("FileChooser.traceFiles"));
		}
	}
	
	/**
	 * Downloads a node log file into a temporary file in a separate worker thread.
	 * 
	 *
	 */
	private static class ViewFileWorkerThread extends IBISWorkerThread {
		
		private final String tmpFileNameWithPath;
		private final ClusterClient clusterClient;
		private final NodeName nodeName;
		private final String logFile;

		public ViewFileWorkerThread(String tmpFileNameWithPath,
				ClusterClient clusterClient, NodeName nodeName, String logFile) {
			this.tmpFileNameWithPath = tmpFileNameWithPath;
			this.clusterClient = clusterClient;
			this.nodeName = nodeName;
			this.logFile = logFile;
		}

		@Override
		public void run() {
			try {
				MultipartDownloadThread thread = clusterClient.clusterDownload(new File(tmpFileNameWithPath), nodeName, logFile);
				// Joining keeps this worker alive until the download has finished, so the blocking
				// WorkerDialog in loadData waits for the whole file.
				thread.start();
				thread.join();
			} catch (OutOfMemoryError error) {
				// An OutOfMemoryError is turned into a VelnonexException, so loadData sees it
				// through exceptionOccured like any other failure.
				TRACER.error("OutOfMemoryError exception caught ...", error);
				setException(new VelnonexException("OutOfMemoryError"));
			} catch (Exception e) {
				// Both branches record the exception; the interrupted branch also sets the
				// interrupt flag again.
				if (this.isInterrupted()) {
					this.interrupt();
					setException(e);
				} else {
					setException(e);
				}
			}
		}
	}
	/**
	 * Indicates if the component can be saved.
	 * 
	 * @return {@link boolean} false
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	/**
	 * Save the component.
	 */
	@Override
	public void save() {
		// Nothing to do here because the model cannot be saved
	}

	/**
	 * Return the name of the component.
	 * 
	 * @return {@link String}
	 */
	@Override
	public String getComponentName() {
		return "NodeTraceLog";
	}

	/**
	 * Clean the temporary files
	 */
	public void cleanup() {
		// The temp file is named and filled only after lazy construction, so an unbuilt tab has
		// nothing to delete.
		if (isLazyConstructorCalled()) {
			// remove temporary files
			IBISFileHandler.deleteFile(getTmpFileNameWithPath());
		}
	}

	private String getNodeFileIdentifier() {
		return Integer.toString(nodeName.getName().hashCode());
	}
	
	public static Color searchKey(JComponent component, String searchValue, int forward) {
		// The component must be a NodeTraceLogPanel, or the cast fails.
		return FileviewerJPanel.searchKey(((NodeTraceLogPanel)component).traceLogText, searchValue, forward);
	}

	public FileviewerJPanel getTraceLogText() {
		return traceLogText;
	}
	
	private void addViewMenu(JMenu myViewMenu) {
		// The combo entries are copied on the calling thread; the later menu rebuild uses this
		// copy.
		int itemCount = ((ClusterNodeDetailsPanel) this.getParent()).comboBoxTables.getItemCount();
		ComboBoxModel< Object>  model = ((ClusterNodeDetailsPanel) this.getParent()).comboBoxTables.getModel();
		final List<String> filenamesToBeAdded = new ArrayList<>();
		for ( int i = 0 ;i < itemCount ; i++) {
			filenamesToBeAdded.add(String.valueOf(model.getElementAt(i)));
		}
		TRACER.debug("updateViewMenu()");
		if (myViewMenu == null) {
			return;
		}

		// The rebuild runs later on the event thread and holds the menu bar helper's lock, so
		// other menu updates that use that lock cannot run at the same time.
		javax.swing.SwingUtilities.invokeLater(
			() -> {
			try {
			    synchronized (IBISMenuBarHelper.getInstance()) {
			        myViewMenu.removeAll();
					// The menu is disabled first, so it stays disabled if the parsing below
					// throws, for example when the list is empty and get(0) fails.
					myViewMenu.setEnabled(false);
					
	
					addViewMenuForSubList(myViewMenu, filenamesToBeAdded);
					String firstFile = filenamesToBeAdded.get(0);
					int startIndex = firstFile.indexOf("(");
					// Parses the size between "(" and " KB" in the first entry: "a.log (0 KB)"
					// gives 0, and the whole View menu stays disabled.
					int value = Integer.parseInt(firstFile.substring((startIndex) + 1, firstFile.indexOf(" KB")));
					myViewMenu.setEnabled(myViewMenu.getMenuComponentCount() > 0 && value != 0);
				}
				
			} catch (Exception e) {	
				TRACER.error("Could not add the filenames to the view menu", e);
			}
		}
		);
	}
	
	/**
	 * Add the available log files of the node to the view menu.
	 */
	private  void addViewMenuForSubList(JMenu myViewMenu, 
			List<String> filenamesToBeAdded) {

		if (filenamesToBeAdded != null) {
			// go through all log files and add them to the menu
			for (final String fileName : filenamesToBeAdded) {
				IBISJMenuItem menuItem = new IBISJMenuItem(
						String.valueOf(fileName));
				menuItem.addActionListener( e -> {			
					
					int startIndex = fileName.indexOf("(");
					// The size is read from the entry text each time the item is clicked.
					int value = Integer.parseInt(fileName.substring((startIndex) + 1, fileName.indexOf(" KB")));
					// The limit is 500 * 1024 = 512000 KB. An entry such as "big.log (600000 KB)"
					// asks whether to download, view or cancel instead of loading at once.
					if (value  > 500 * 1024) {
						String message = getLangString("LogPanel.Question.SaveChanges");
						String title = getLangString("LogPanel.Question.Title");
						Object[] options = {getLangString("LogPanel.Question.Download"),
						       		getLangString("LogPanel.Question.View"),
						       		getLangString("LogPanel.Question.Cancel")};
						int option = JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite,
						      		message,
						            title,
						            JOptionPane.DEFAULT_OPTION,
						            JOptionPane.QUESTION_MESSAGE,
						            null,            //do not use a custom Icon
						            options,         //the titles of buttons
						            options[0]);
						
						// Option 0 downloads to a user-chosen file. Option 1 views the file and
						// makes the parent's combo selection and buttons match. Cancel or closing
						// the dialog (-1) does nothing.
						if (option == 0) {
							saveServerTraceFile( fileName.substring(0, fileName.indexOf(" ")));
						}
						else if (option == 1) {
							// This takes the same steps as a small file, so the parent's combo box
							// shows the file now being viewed.
							loadData( fileName.substring(0, (fileName.indexOf(" "))));
							((ClusterNodeDetailsPanel) this.getParent()).comboBoxTables.setSelectedItem(fileName);
							((ClusterNodeDetailsPanel) this.getParent()).searchButton.setEnabled(true);
							((ClusterNodeDetailsPanel) this.getParent()).buttonRefresh.setEnabled(true);
						}
						
					}
					else {
							loadData( fileName.substring(0, (fileName.indexOf(" "))));
							((ClusterNodeDetailsPanel) this.getParent()).comboBoxTables.setSelectedItem(fileName);
							((ClusterNodeDetailsPanel) this.getParent()).searchButton.setEnabled(true);
							((ClusterNodeDetailsPanel) this.getParent()).buttonRefresh.setEnabled(true);
					}
						
				});
							
				// Each entry becomes one menu item.
				myViewMenu.add(menuItem);
			}
		}
	}

}
