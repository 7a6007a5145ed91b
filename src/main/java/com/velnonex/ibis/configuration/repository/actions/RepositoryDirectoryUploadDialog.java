/*
 * Shows a progress dialog while a local directory is imported into the repository on a background
 * thread. Each call of setVisible starts a worker running run(), which asks the client for an
 * upload thread, reads its input file size, attaches a progress listener, starts the upload and
 * waits for it to end. Progress events become byte deltas that are added up on the Swing event
 * thread against the total size. Cancelling through the button or the window close sets a volatile
 * flag and cancels the active upload thread, and the worker checks that flag before and after each
 * blocking step.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartEventListener;
import com.velnonex.ibis.configuration.utils.io.MultipartTransferEvent;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.concurrent.CancellationException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RepositoryDirectoryUploadDialog extends AbstractDialog implements Runnable {
	
	private static final IBISTracer TRACER = IBISTracer
			.getTracer(RepositoryDirectoryUploadDialog.class);
	
	/**
	 * Formats with at most two decimals, e.g. 12.3456 becomes "12.35" and 3.0 becomes "3".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("####.##");
	
	private final transient RepositoryClient client;
	
	private final boolean anonymous;
	
	private IBISJProgressBar progressBar;
	
	private final File srcDir;
	
	private final String parentPath;
	
	/**
	 * Total size in MB of the upload input file. It is set by the worker thread before the
	 * listener is attached and read on the event thread.
	 */
	private  double dirSize;
	
	/**
	 * MB uploaded so far. It is only changed inside addProgressValue's event-thread task, so it
	 * needs no locking.
	 */
	private  double finishedSize;
	
	private boolean wasSuccessful;
	
	/**
	 * Written by cancelUpload on the event thread and read by the worker thread, so it must be
	 * volatile.
	 */
	private volatile boolean isCancelled;
	
	/**
	 * Published by the worker once importDirectory returns, so that cancelUpload on the event
	 * thread can reach the running upload.
	 */
	private transient volatile MultipartUploadThread activeUploadThread;

	public RepositoryDirectoryUploadDialog(Frame owner, RepositoryClient client, String parentPath, File srcDir, boolean anonymous) {
		super(owner);
		TRACER.debug("Directory upload target: " + parentPath + " src: " + srcDir.getAbsolutePath());
		// Closing the window goes through cancelUpload, so a running upload is stopped and not
		// only hidden.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelUpload();
			}
		});
		this.anonymous = anonymous;
		this.client = client;
		this.srcDir = srcDir;
		this.parentPath = parentPath;
		buildDialog();
		this.setTitle(getDialogTitle());
		this.setSize(new Dimension(400, 200));
		this.getCancelButton().addActionListener(e -> cancelUpload());
		this.getOkButton().setVisible(false);
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("Repository.AddFileEntry.uploadDirectoryDialog.title");
	}
	
	@Override
	protected String getDialogDescription() {
		return getLangString("Repository.AddFileEntry.uploadDirectoryDialog.desc");
	}

	@Override
	protected JComponent createInputPane() {
		progressBar = IBISComponentFactory
				.createHorizontalProgressBar(0, 100).withName("DirectoryUpload");
		progressBar.setStringPainted(true);
		progressBar.setString("");
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(progressBar, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Adds a byte delta as MB and updates the bar. For example, with dirSize 10 and a total of
	 * 5,242,880 bytes added, finishedSize is 5.0, the bar shows 50 and the text reads "5 MB / 10
	 * MB".
	 */
	public void addProgressValue(long bytes) {
		SwingUtilities.invokeLater(() -> {
			finishedSize += (bytes / 1024.0 / 1024.0);
			progressBar.setValue((int) (100.0 * finishedSize / dirSize));
			progressBar.setString(DECIMAL_FORMAT.format(finishedSize) + " MB / " + DECIMAL_FORMAT.format(dirSize) + " MB");
		});
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return getCancelButton();
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}
	
	private void cancelUpload() {
		isCancelled = true;
		// The volatile field is read once into a local, so the null check and the cancel call use
		// the same reference.
		MultipartUploadThread thread = activeUploadThread;
		if (thread != null) {
			thread.cancel();
		}
		setVisible(false);
	}
	
	public boolean wasSuccessful() {
		return wasSuccessful;
	}
	
	@Override
	public void setVisible(boolean visible) {
		// The worker is started before super.setVisible, so it is already running if showing the
		// dialog blocks.
		Thread myThread = new Thread(this);
		myThread.start();
		super.setVisible(visible);
	}

	@Override
	public void run() {
		try {
			// If the dialog was cancelled before the worker started, the client is never
			// contacted; the finally block still hides the dialog.
			if (isCancelled) {
				return;
			}
			MultipartUploadThread uploadThread = client.importDirectory(parentPath, srcDir, anonymous);
			activeUploadThread = uploadThread;
			// A cancel that arrived during importDirectory found no thread to cancel, so the flag
			// is checked again once the thread is known.
			if (isCancelled) {
				throw new CancellationException();
			}
			File uploadFile = uploadThread.getInputFile();
			// Bytes to MB, e.g. 3,145,728 bytes gives 3.0.
			dirSize = uploadFile.length() / 1024.0 / 1024.0;
			SwingUtilities.invokeLater(() -> {
				String size = getLangString("Repository.AddFileEntry.uploadDirectoryDialog.dirsize") +
						DECIMAL_FORMAT.format(dirSize) + " MB";
				progressBar.setString(size);
			});
			uploadThread.addListener(new MyMultipartEventListener());
			uploadThread.start();
			// Blocks the worker until the upload thread ends, whether it finished, failed or was
			// cancelled.
			uploadThread.join();
			if (isCancelled) {
				throw new CancellationException();
			}
			if (uploadThread.exceptionOccured()) {
				// The upload thread's own failure is rethrown so that the generic handler below
				// logs it and shows it to the user.
				throw uploadThread.getException();
			}
			// The input file is deleted and success is recorded only on this path; cancel and
			// error paths leave wasSuccessful false.
			Files.deleteIfExists(uploadThread.getInputFile().toPath());
			wasSuccessful = true;
		} catch (CancellationException ex) {
			cancelUpload();
			return;
		} catch (Exception ex) {
			TRACER.error("run()", ex);
			IBISMessage.getInstance().showError(ex);
			return;
		} finally {
			// Hides the dialog through super.setVisible, because the overridden setVisible would
			// start yet another worker.
			super.setVisible(false);
		}
	}
	
	@Override
	public String getComponentName() {
		return "RepositoryDirectoryUpload";
	}
	
	/**
	 * Events report cumulative byte counts; this listener passes on only the difference, e.g.
	 * counts of 1000 then 2500 add 1000 and then 1500.
	 */
	private class MyMultipartEventListener implements MultipartEventListener{
		
		private long lastProcessed;

		@Override
		public void eventOccured(MultipartTransferEvent transferEvent) {
			addProgressValue(transferEvent.getBytesProcessed() - lastProcessed);
			lastProcessed = transferEvent.getBytesProcessed();
		}
		
	}

}
