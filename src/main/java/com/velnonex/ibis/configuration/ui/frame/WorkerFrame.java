/*
 * Shows a modal-capable, always-on-top frame with a busy animation while an IBISWorkerThread runs,
 * then closes it and reports the result. show builds the UI from the configured fields and starts
 * a second thread that runs run(); run starts the worker, joins it, and pads the display time. It
 * then stops the animation, disposes the frame on the event thread and shows an error or success
 * message through IBISMessage. Cancelling by closing the window or pressing Cancel only flags the
 * run and disposes the frame; run still waits for the worker to finish.
 */
package com.velnonex.ibis.configuration.ui.frame;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJFrame;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.LongRunnerPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class WorkerFrame extends IBISJFrame implements Runnable
{
  private static IBISTracer Tracer = IBISTracer.getTracer(WorkerFrame.class);

  /**
   * The job to run. It must be set, through the constructor or setWorker, before show, because run
   * calls start and join on it.
   */
  private IBISWorkerThread myWorker;

  private LongRunnerPanel longRunner;

  /**
   * Set by either cancel path, the window close or the Cancel button; run reads it afterwards to
   * suppress the success message.
   */
  private boolean canceled = false;

  /**
   * True only when the Cancel button caused the cancel, so callers can tell that apart from
   * closing the window.
   */
  private boolean cancelButtonPressed = false;

  private String myWorkerName = "Action";

  private String myWorkerInfo = "Testing Anything";

  private String mySuccessInfo = null;

  /**
   * Milliseconds the frame stays up after a successful run; shorter runs are padded by sleeping.
   */
  private int myMinimumDisplayTime = 1000;

  private boolean cancelable = true;

  private boolean displayError = true;

  /**
   * Creates a new instance of WorkerFrame
   * @param owner the parent frame
   * @param worker the worker thread that should be executed in this frame
   * @param modal if this frame should be modal
   */
  public WorkerFrame(Frame owner, IBISWorkerThread worker, boolean modal)
  {
    super(owner, modal);
    myWorker = worker;
    this.setAlwaysOnTop(true);
  }

  /**
   * These setters take effect only when called before show, since buildUI and the close-listener
   * setup read the fields at that point.
   */
  public void setWorker(IBISWorkerThread worker)
  {
    myWorker = worker;
  }

  public void setCancelable(boolean cancelable)
  {
    this.cancelable = cancelable;
  }

  public void setWorkerName(String text)
  {
    myWorkerName = text;
  }

  public void setWorkerInfo(String text)
  {
    myWorkerInfo = text;
  }

  public void setMinimumDisplayTime(int ms)
  {
    myMinimumDisplayTime = ms;
  }

  /**
   * Sets the info text that will be displayed if the
   * worker was successfull.
   * @param successInfo the SuccessOnfo, null if no success message should be displayed
   */
  public void setSuccessInfo(String successInfo)
  {
    mySuccessInfo = successInfo;
  }

  /**
   * If set to true this Worker will
   * display an error dialog when the
   * thread thows an exeption
   * @param displayError if this Worker should display errors
   */
  public void setDisplayError(boolean displayError)
  {
    this.displayError = displayError;
  }

  public boolean isCanceled()
  {
    return canceled;
  }

  public boolean isCancelButtonPressed()
  {
    return cancelButtonPressed;
  }

  /**
   * Marks the run canceled and queues dispose on the event thread; the worker thread is not
   * stopped here.
   */
  private void cancelAction()
  {
    Tracer.debug("cancelAction()");
    canceled = true;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        WorkerFrame.this.dispose();
      }
    });
  }

  @Override
  public void show()
  {
    show(null);
  }

  /**
   * Order matters: buildUI creates longRunner before the runner thread starts, because run uses it
   * at once. The thread starts before super.show because a modal frame blocks there until run
   * disposes it.
   */
  public void show(Component parent)
  {
    Tracer.debug("show()");
    buildUI();
    // Closing the window counts as a cancel but leaves cancelButtonPressed false.
    if (cancelable)
      this.addWindowListener(new WindowAdapter()
      {
        @Override
        public void windowClosing(WindowEvent e)
        {
          cancelAction();
        }
      });
    else
    {
      // Without cancel, closing does nothing and buildUI adds no button, so the frame only goes
      // away when run disposes it.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
    this.pack();
    if (parent != null)
      setLocationRelativeTo(parent);
    Thread thread = new Thread(this);
    thread.start();
    super.show();
    thread = null;
  }

  private void buildUI()
  {
    Tracer.debug("buildUI()");
    longRunner = new LongRunnerPanel();
    longRunner.setBorder(null);

    IBISJPanel namePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("Name");
    namePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    namePanel.setBackground(Color.white);
    namePanel.add(new JLabel(myWorkerName + "   "), BorderLayout.CENTER);
    namePanel.add(longRunner, BorderLayout.EAST);

    JLabel infoText = new JLabel(myWorkerInfo);
    infoText.setHorizontalAlignment(JLabel.LEFT);
    infoText.setUI(new MultiLineLabelUI());
    IBISJPanel infoPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("Info");
    infoPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
    infoPanel.add(infoText, BorderLayout.CENTER);

    IBISJButton cancelButton = IBISComponentFactory.createButton(BasePanel.getLangString("Cancel")).withName("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelButtonPressed = true;
        cancelAction();
      }
    });
    IBISJPanel buttonPanel = IBISComponentFactory.createPanel().withName("Buttons");
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    buttonPanel.add(cancelButton);

    IBISJPanel mainPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("Main");
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    mainPanel.add(namePanel, BorderLayout.NORTH);
    // The info panel appears only when the info text passes StringUtil.isSet; the default text is
    // set, so it shows unless cleared.
    if (StringUtil.isSet(myWorkerInfo))
    {
      mainPanel.add(infoPanel, BorderLayout.CENTER);
    }
    if (cancelable)
    {
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    }
    getContentPane().add(mainPanel);
  }

  /**
   * Runs on the thread started by show, not on the event thread.
   */
  public void run()
  {
    Tracer.debug("run()");
    long start = System.currentTimeMillis();
    longRunner.setRunning(true);
    myWorker.start();
    try
    {
      Tracer.debug("Waiting for the worker thread to finish its work.");
      myWorker.join();
      Tracer.debug("worker thread finished its work.");
    }
    catch (InterruptedException ex)
    {
      Tracer.debug("The worker thread has been interrupted.");
    }

    long time = System.currentTimeMillis() - start;
    // Only successful runs are padded. With the 1000 ms default and a 300 ms job, it sleeps 700
    // ms, while a failed job closes at once. An interrupted sleep just ends the padding.
    if (time < myMinimumDisplayTime && !myWorker.exceptionOccured())
      try
      {
        Thread.sleep(myMinimumDisplayTime - time);
      }
      catch (InterruptedException e)
      {
      }

    longRunner.setRunning(false);
    longRunner.stop();
    // Dispose goes through invokeLater because this is not the event thread; the message calls
    // below run right after queuing it, not after the frame is gone.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        WorkerFrame.this.dispose();
      }
    });
    // An error is reported even after a cancel when displayError is true; the success text appears
    // only for runs that were not canceled and have mySuccessInfo set.
    if (myWorker.exceptionOccured())
    {
      if (displayError)
      {
        Exception ex = myWorker.getException();
        Tracer.error(ex);
        IBISMessage.getInstance().showError(ex);
      }
    }
    else
    {
      if (!canceled)
      {
        if (StringUtil.isSet(mySuccessInfo))
        {
          IBISMessage.getInstance().showSuccess(mySuccessInfo);
        }
      }
    }
  }
}
