/*
 * Shows the progress of a MultipartDownloadThread and lets the user cancel it. Making the dialog
 * visible starts a helper thread that runs run(). It registers a listener, starts the download
 * thread and joins it, then shows any error and finally disposes the dialog. The listener stores
 * the total size from the SIZE event and turns later byte counts into a percentage and an MB text
 * on the Swing event thread. The Cancel button and the window close both mark the dialog
 * cancelled, hide it and tell the download thread to stop; Cancel is the only button shown.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * starts file download in multiple chunks and shows its progress
 * 
 */
public class MultipartDownloadDialog extends AbstractDialog implements Runnable {

  private static final IBISTracer TRACER = IBISTracer.getTracer(MultipartDownloadDialog.class);
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("####.##");

  private final MultipartDownloadThread downloadThread;
  private final String titleKey;
  private final String descriptionKey;

  private IBISJProgressBar progressBar;

  /**
   * Total byte count from the SIZE event; while it is zero no progress is shown.
   */
  private long size;

  private boolean wasSuccessful = false;

  private boolean wasCancelled = false;

  public MultipartDownloadDialog(Frame owner, MultipartDownloadThread downloadThread) {
    this(owner, downloadThread, "MultipartDownloadDialog.title", "MultipartDownloadDialog.description");
  }

  public MultipartDownloadDialog(Frame owner, MultipartDownloadThread downloadThread, String titleKey, String descriptionKey) {
    super(owner);

    this.downloadThread = downloadThread;
    this.titleKey = titleKey;
    this.descriptionKey = descriptionKey;
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancelDownload();
      }
    });

    buildDialog();

    getCancelButton().addActionListener(new ActionAdapter());
    getOkButton().setVisible(false);
  }

  @Override
  protected String getDialogTitle() {
    return getLangString(titleKey);
  }

  @Override
  protected String getDialogDescription() {
    return getLangString(descriptionKey);
  }

  @Override
  protected JComponent createInputPane() {
    // The bar runs from 0 to 100 percent and shows a preparation text until the first progress
    // update.
    progressBar = IBISComponentFactory.createHorizontalProgressBar(0, 100).withName("Download");
    progressBar.setStringPainted(true);
    progressBar.setString(getLangString("MultipartDownloadDialog.InPreparation"));

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(progressBar, BorderLayout.CENTER);
    return panel;
  }

  public void setProgressValue(final long bytesCopied) {
    // Skipping updates until size is positive avoids dividing by zero. With size 10485760 and
    // 5242880 bytes copied, the bar shows 50 and the text 10 MB total with 5 MB done. The product
    // is computed in long arithmetic before the int cast.
    if (size > 0) {
      SwingUtilities.invokeLater(() -> {
        progressBar.setValue((int) ((100 * bytesCopied) / size));
        progressBar.setString(getAsMB(bytesCopied) + " MB / " + getAsMB(size) + " MB");
      });
    }
  }

  /**
   * Converts bytes to megabytes with at most two decimals, so 1572864 becomes 1.5.
   */
  private static String getAsMB(long i) {
    return DECIMAL_FORMAT.format(i / 1024.0 / 1024.0);
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return getCancelButton();
  }

  @Override
  protected boolean validateDialog() {
    return true;
  }

  private void cancelDownload() {
    wasCancelled = true;
    setVisible(false);
    if (downloadThread != null) {
      downloadThread.cancel();
    }
  }

  private class ActionAdapter implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      cancelDownload();
    }
  }

  /**
   * 
   * @return true if download was successfully finished
   */
  public boolean wasSuccessful() {
    return wasSuccessful;
  }

  @Override
  public void setVisible(boolean b) {
    if (b) {
      // The helper thread is started before the dialog is shown, so the download proceeds even if
      // showing the dialog blocks the caller.
      Thread myThread = new Thread(this);
      myThread.start();
    }
    super.setVisible(b);
  }

  public void run() {
    try {
      this.downloadThread.addListener(new MyMultipartEventListener());
      this.downloadThread.start();
      this.downloadThread.join();

      // A cancelled download returns without an error message and leaves wasSuccessful false.
      if (wasCancelled) {
        return;
      }

      if (this.downloadThread.exceptionOccured()) {
        IBISMessage.getInstance().showError(downloadThread.getException());
        return;
      }

      if (wasCancelled) {
        return;
      }
      wasSuccessful = true;

    } catch (Throwable ex) {
      TRACER.error(ex);
      IBISMessage.getInstance().showError(ex);
    } finally {
      // The dialog is disposed on success, failure and cancellation alike.
      dispose();
    }
  }

  /**
   * Runs on the download thread; only the progress bar update is moved to the Swing event thread.
   */
  private class MyMultipartEventListener implements MultipartEventListener {
    public void eventOccured(MultipartTransferEvent transferEvent) {
      if (MultipartTransferEvent.TYPE.SIZE == transferEvent.getType()) {
        size = transferEvent.getBytesProcessed();
      } else {
        setProgressValue(transferEvent.getBytesProcessed());
      }

    }
  }

  @Override
  public String getComponentName() {
    return "MultipartDownload";
  }
}
