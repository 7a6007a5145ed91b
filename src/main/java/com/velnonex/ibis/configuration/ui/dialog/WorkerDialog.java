package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.LongRunnerPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog showing progress of a working thread (IBISWorkerThread)
 */
public class WorkerDialog extends JDialog implements Runnable {

	private final transient Logger logger = LoggerFactory.getLogger(WorkerDialog.class);
	
    private transient final Component dialogParent;
	
    private transient IBISWorkerThread worker = null;
	/**
	 * controls whether the worker thread gets started before any check for
	 * exceptions at startup is made
	 */
	private final boolean startWorkerFirst;
	
    private LongRunnerPanel longRunner;

    private boolean canceled = false;
    private boolean cancelButtonPressed = false; // false, if user aborted using "x", true when cancel  was pressed in gui
    private String myWorkerName = "Action";
    private String myWorkerInfo = "Testing Anything";
    private String mySuccessInfo = null;
    /**
     * Default minimum display time is 1000 ms.
     */
    private int myMinimumDisplayTime = 1000;

	private boolean cancelable = true;

	private boolean displayError = true;

    public WorkerDialog(Component owner, IBISWorkerThread worker) {
    	this(owner, worker, false);
    }
    
    /**
     * Creates the dialog. Here you choose whether the worker should be started
     * before checking for exceptions.
     * 
     * @param parent
     * @param worker
     * @param startWorkerFirst
     */
    public WorkerDialog(Component parent, IBISWorkerThread worker, boolean startWorkerFirst) {
        super(ComponentUtils.getFrame(parent), BasePanel.getLangString("ProgressPleaseWait"), true);
        this.worker = worker;
        this.dialogParent = parent;
        this.startWorkerFirst = startWorkerFirst;
    }
    
    /**
     * the worker to work for. can also be set later
     * 
     * @param worker
     */
    public void setWorker (IBISWorkerThread worker) {
    	this.worker = worker;
    }
    
    /**
	 * if true, a cancel button will be displayed and closing the window cancels the dialog
	 * 
	 * @param canCancel
	 */
    public void setCancelable(boolean canCancel) {
    	this.cancelable = canCancel;
    }

    /**
     * @param text the header of the dialog (e.g. "Importing file")
     */
    public void setWorkerName(String text) {
        this.myWorkerName = text;
    }

    /**
     * @param text information about the action done (e.g. "Importing 'filename'.")
     */
    public void setWorkerInfo(String text) {
        this.myWorkerInfo = text;
    }

    /**
     * minimum time in milliseconds the dialog stays visible
     * 
     * @param ms
     */
    public void setMinimumDisplayTime(int ms) {
        this.myMinimumDisplayTime = ms;
    }
    
    /**
     * set text to be displayed in a dialog when the action succeeded
     * @param successInfo
     */
    public void setSuccessInfo(String successInfo) {
        this.mySuccessInfo = successInfo;
    }

    /**
     * whether an exception of the worker thread should be shown in an IBISMessage
     * 
     * @param displayError
     */
	public void setDisplayError(boolean displayError) {
		this.displayError = displayError;
	}
    
    public boolean isCanceled() {
        return canceled;
    }

    public boolean isCancelButtonPressed() {
        return cancelButtonPressed;
    }

    /**
     * Only marks the dialog canceled and disposes it on the event thread. The worker thread is not
     * touched here, so callers must check isCanceled().
     */
    private void cancelAction() {
    	logger.debug("cancelAction()");
        canceled = true;
        SwingUtilities.invokeLater(this::dispose);
    }

    @Override
	public void show() {
        // Delegates with a null parent, so no relative positioning happens.
        show(null);
    }

    /**
	 * builds the dialog, starts the thread waiting for the worker and shows
	 * the dialog unless the worker has already failed.
	 * 
	 * @param parent
	 */
	public void show(Component parent) {
    	logger.debug("show()");
    	
    	if (startWorkerFirst) {
    		// Started before the UI is built, so exceptionOccured() below may already be true.
    		worker.start();
    	}
    	
        buildUI();

        if (!cancelable) {
            // Closing is ignored here, and buildUI also leaves out the cancel button in this case.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        } else {
            addWindowListener(new WindowAdapter() {

                @Override
				public void windowClosing(WindowEvent e) {
                    cancelAction();
                }
            });
        }

        pack();
        if (parent != null) {
            setLocationRelativeTo(parent);
        }
        
        // The waiting runs on its own thread because the modal super.show() below blocks until
        // run() disposes the dialog.
        Thread thisThread = new Thread(this);
        thisThread.start();

        // If the worker has already failed, the dialog is never shown. run() still reports the
        // error.
        if (!worker.exceptionOccured()) {
            super.show();
        }
    }

    private void buildUI() {
    	logger.debug("buildUI()");
        longRunner = new LongRunnerPanel();
        longRunner.setBorder(null);
        
        IBISJPanel namePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("Name");
        namePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        namePanel.setBackground(Color.white);
        
        // The trailing spaces keep a gap between the name and longRunner.
        namePanel.add(new IBISJLabel(myWorkerName + "   "), BorderLayout.CENTER);
        namePanel.add(longRunner, BorderLayout.EAST);

        IBISJLabel infoText = new IBISJLabel(this.myWorkerInfo);
        infoText.setHorizontalAlignment(SwingConstants.LEFT);
        infoText.setUI(new MultiLineLabelUI());

        IBISJPanel infoPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("Info");
        infoPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
        infoPanel.add(infoText, BorderLayout.CENTER);

        IBISJButton cancelButton = IBISComponentFactory.createButton(BasePanel.getLangString("Cancel")).withName("Cancel");
        cancelButton.addActionListener(e -> {
			cancelButtonPressed = true;
			cancelAction();
		});
        IBISJPanel buttonPanel = IBISComponentFactory.createPanel().withName("Buttons");
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.add(cancelButton);
        
        IBISJPanel mainPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("Main");
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mainPanel.add(namePanel, BorderLayout.NORTH);
        
        // The default myWorkerInfo is non-empty, so callers must set it to null or empty to hide
        // the info panel.
        if (StringUtil.isSet(myWorkerInfo)) {
        	mainPanel.add(infoPanel, BorderLayout.CENTER);
        }
        
        if (cancelable) {
        	mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        }
        
        getContentPane().add(mainPanel);
    }

    @Override
	public void run() {
    	logger.debug("run()");
		long start = System.currentTimeMillis();
		longRunner.setRunning(true);
		// Started here only when show() did not start it already.
		if (!startWorkerFirst) {
			worker.start();
		}

        {
	        try {
	        	logger.debug("Waiting for the worker thread to finish its work.");
	            // If this thread is interrupted, waiting ends and the rest proceeds as if the
	            // worker had finished.
	            worker.join();
	            logger.debug("worker thread finished its work.");
	        } catch (InterruptedException ex) {
	        	logger.debug("The worker thread has been interrupted.");
	        }
        }

		// Example: the worker takes 300 ms with the default 1000 ms minimum, so it sleeps 700 ms.
		// A failure skips the sleep so the error appears at once.
		long time = System.currentTimeMillis() - start;
		if (time < myMinimumDisplayTime && !worker.exceptionOccured()) {
		    try {
		        Thread.sleep(myMinimumDisplayTime - time);
		    } catch (InterruptedException e1) {
		        // nothing to do
		    }
		}
		longRunner.setRunning(false);
        longRunner.stop();
		// dispose is queued onto the event thread because run() executes on its own thread. The
		// messages below are raised from this thread.
		SwingUtilities.invokeLater(this::dispose);
		// A worker error is reported even when the dialog was canceled. Success is shown only when
		// not canceled and a success text is set.
		if (worker.exceptionOccured()) {
			if (displayError) {
				Exception ex = worker.getException();
				logger.error("An error occurred", ex);
				// Uses the parent from the constructor, not the one passed to show(parent).
				if (dialogParent != null) {
					IBISMessage.getInstance().showError(dialogParent, ex);
				}
				else {
					IBISMessage.getInstance().showError(ex);
				}
			}
		}
		else if (!canceled && StringUtil.isSet(mySuccessInfo)) {
			if (dialogParent != null) {
				IBISMessage.getInstance().showSuccess(dialogParent, mySuccessInfo);
			}
			else {
				IBISMessage.getInstance().showSuccess(mySuccessInfo);
			}
		}
	}
}
