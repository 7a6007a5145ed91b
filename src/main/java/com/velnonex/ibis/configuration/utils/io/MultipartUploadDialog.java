/*
 * Shows a progress dialog for a multipart upload and runs the upload while the dialog is open.
 * Making the dialog visible starts a helper thread that attaches a progress listener to the upload
 * thread, starts it and waits for it. Progress events are passed to the Swing event thread to
 * update a percentage bar and an "x MB / y MB" label. Closing the window or pressing Cancel sets
 * the cancelled flag, hides the dialog and cancels the upload thread. When the upload ends, the
 * dialog disposes itself, and callers read wasCancelled and wasSuccessful afterwards.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MultipartUploadDialog extends AbstractDialog implements Runnable
{

	private static final IBISTracer TRACER = IBISTracer.getTracer(MultipartUploadDialog.class);
	/**
	 * Prints at most two decimals and drops trailing zeros, so 1572864 bytes (1.5 MB) prints as
	 * "1.5" and 1048576 prints as "1".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("####.##");

	/**
	 * Total byte count of the upload, used as the divisor for the percentage and as the total in
	 * the progress label.
	 */
	private final long size;
	private final MultipartUploadThread uploadThread;
	private IBISJProgressBar progressBar;
	private boolean wasCancelled = false;
	private String titleText = "";
	private String descriptionText = "";

	public MultipartUploadDialog(final Frame owner, final File file, MultipartUploadThread uploadThread)
	{
		this(owner, file, uploadThread, BasePanel.getLangString("MultipartUploadDialog.title"), BasePanel
				.getLangString("MultipartUploadDialog.description", file.getName()));
	}

	public MultipartUploadDialog(final Frame owner, final long contentLength, MultipartUploadThread uploadThread)
	{
		this(owner, contentLength, uploadThread, BasePanel.getLangString("MultipartUploadDialog.title"), BasePanel
				.getLangString("MultipartUploadDialog.description", ""));
	}

	public MultipartUploadDialog(final Frame owner, final File file, MultipartUploadThread uploadThread,
			String titleText, String descriptionText)
	{
		// When no file is given, 1000 bytes is used as the total so the progress arithmetic still
		// has a divisor.
		this(owner, (file == null ? 1000L : file.length()), uploadThread, titleText,
				descriptionText);
	}

	public MultipartUploadDialog(final Frame owner, final long contentLength,
			MultipartUploadThread uploadThread, String titleText, String descriptionText)
	{
		super(owner);
		this.size = contentLength;
		this.uploadThread = uploadThread;
		this.titleText = titleText;
		this.descriptionText = descriptionText;
		init();
	}

	public MultipartUploadDialog(Component component, File fileToImport,
			MultipartUploadThread uploadThread)
	{
		this(component, (fileToImport == null ? 1000L : fileToImport.length()), uploadThread);
	}

	public MultipartUploadDialog(Component component, long length,
			MultipartUploadThread uploadThread)
	{
		this(component, length, uploadThread, BasePanel
				.getLangString("MultipartUploadDialog.title"), BasePanel.getLangString(
				"MultipartUploadDialog.description", ""));
	}
	
	public MultipartUploadDialog(Component parent, long contentLength,
			MultipartUploadThread uploadThread, String titleText, String descriptionText)
	{
		super(parent);
		this.size = contentLength;
		this.uploadThread = uploadThread;
		this.titleText = titleText;
		this.descriptionText = descriptionText;
		init();
	}

	private void init()
	{
		// Closing the window takes the same path as the Cancel button, so the upload thread is
		// told to stop in both cases.
		this.addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosing(WindowEvent e)
			{
				cancelDownload();
			}

		});

		buildDialog();

		setTitle(getDialogTitle());

		getCancelButton().addActionListener(e -> cancelDownload());

		// Only Cancel is offered; the dialog ends by itself when the helper thread disposes it.
		getOkButton().setVisible(false);

	}

	@Override
	protected String getDialogTitle()
	{
		return titleText;
	}

	@Override
	protected String getDialogDescription()
	{
		return descriptionText;
	}

	@Override
	protected JComponent createInputPane()
	{
		// The bar's range is 0 to 100, so its value is a percentage rather than a byte count.
		progressBar = IBISComponentFactory.createHorizontalProgressBar(0, 100).withName(
				"Upload");
		progressBar.setStringPainted(true);

		progressBar.setString("");

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(progressBar, BorderLayout.CENTER);

		return panel;
	}

	public void setProgressValue(final long bytes)
	{
		// The multiplication happens first, in long arithmetic, so integer division keeps its
		// precision: 524288 of 2097152 bytes gives 52428800 / 2097152 = 25.
		progressBar.setValue((int) (100 * bytes / size));
		progressBar.setString(getAsMB(bytes) + " MB / " + getAsMB(size) + " MB");
	}

	private static String getAsMB(long bytes)
	{
		// Converts bytes to mebibytes by dividing by 1024 twice in double arithmetic before
		// formatting.
		return DECIMAL_FORMAT.format(((double) bytes / 1024 / 1024));
	}

	@Override
	protected JComponent getFirstFocusComponent()
	{
		return getCancelButton();
	}

	@Override
	protected boolean validateDialog()
	{
		return true;
	}

	private void cancelDownload()
	{
		// The flag is set before the dialog is hidden, so wasSuccessful already reports false once
		// control returns to code waiting on the dialog.
		wasCancelled = true;
		setVisible(false);
		if (uploadThread != null)
		{
			uploadThread.cancel();
		}
	}

	public boolean wasSuccessful()
	{
		// Reports success only when the user did not cancel and the upload thread recorded no
		// exception.
		return !wasCancelled() && !uploadThread.exceptionOccured();
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}

	@Override
	public void setVisible(boolean b)
	{
		if (b)
		{
			// Each call with true starts a new helper thread that runs the upload through run().
			Thread myThread = new Thread(this);
			myThread.start();
		}
		super.setVisible(b);
	}

	@Override
	public void run()
	{
		try
		{
			// The listener is registered before start so that no progress event is missed.
			uploadThread.addListener(new MyMultipartEventListener());
			uploadThread.start();
			// Blocks the helper thread, not the Swing event thread, until the upload finishes or
			// stops after a cancel.
			uploadThread.join();
		}
		catch (Throwable t) // catching Throwables here
		{
			TRACER.error("run()", t);
			IBISMessage.getInstance().showError(t);
		}
		finally
		{
			// Disposal happens on every outcome, including errors, so the dialog never stays open
			// after the upload thread ends.
			this.dispose();
		}
	}

	private class MyMultipartEventListener implements MultipartEventListener
	{

		@Override
		public void eventOccured(final MultipartTransferEvent transferEvent)
		{
			// Upload events come from the upload thread, so the bar is updated directly only on
			// the event thread and is otherwise queued with invokeLater.
			if (SwingUtilities.isEventDispatchThread())
			{
				setProgressValue(transferEvent.getBytesProcessed());
			}
			else
			{
				SwingUtilities.invokeLater(() -> setProgressValue(transferEvent.getBytesProcessed()));
			}
		}

	}

	@Override
	public String getComponentName()
	{
		return "MultipartUpload";
	}

}
