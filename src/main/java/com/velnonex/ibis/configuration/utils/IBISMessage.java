package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISHTMLComponent;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.server.utils.HelpUtils;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * This class provides simple methods for displaying errors, warnings, etc.
 *
 */
public class IBISMessage implements ActionListener {
  /**
   * Tracer for IBISMessage.
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(IBISMessage.class);

  /**
   * Grid position codes for dialogPos, as read by getX and getY: the first letters select the row
   * and the trailing letter selects the column. Any code not listed in getX or getY falls to their
   * last branch, the right column or the bottom row.
   */
  private static final String NORTH = "n";
  private static final String NORTHWEST = "nw";
  private static final String NORTHEAST = "ne";
  private static final String WEST = "w";
  private static final String EAST = "e";
  private static final String CENTER = "c";
  private static final String SOUTH = "s";
  private static final String SOUTHWEST = "sw";

  /**
   * The parent component is needed for proper placement on the screen or for further
   * initialization.
   */
  private Component parent;
  /**
   * The title of the displayed dialog.
   */
  private String title = "";
  /**
   * The content panel of the displayed dialog.
   */
  private final IBISJPanel contentPanel = new IBISJPanel();
  /**
   * The buttonPanel is the container for the dialog buttons.
   */
  private final IBISJPanel buttonPanel = new IBISJPanel();
  /**
   * The iconPanel is the container for the left icon.
   */
  private final IBISJPanel iconPanel = new IBISJPanel();

  private final IBISJPanel heapSpaceErrorPanel = new IBISJPanel();
  /**
   * The southPanel is the container for the details panel and the buttonPanel.
   */
  private final IBISJPanel southPanel = new IBISJPanel();
  /**
   * The panel which contains a scrollpane with the error message details.
   */
  private final IBISJPanel detailsPanel = new IBISJPanel();
  /**
   * The dialog is the surrounding frame of the main content panel.
   */
  private JDialog dialog;
  /**
   * Button "Ok".
   */
  private final IBISJButton okButton = new IBISJButton();
  /**
   * Button "Cancel".
   */
  private final IBISJButton cancelButton = new IBISJButton();
  /**
   * Button "Yes".
   */
  private final IBISJButton yesButton = new IBISJButton();
  /**
   * Button "No".
   */
  private final IBISJButton noButton = new IBISJButton();
  /**
   * Button "Exit Program".
   */
  private final IBISJButton exitProgramButton = new IBISJButton();
  /**
   * This is a special, additional button.
   */
  private IBISJButton additionalButton;

  /**
   * The icon is displayed on the left side of the dialog.
   */
  private final IBISJLabel iconLabel = new IBISJLabel();
  /**
   * The text area is responsible for the displayed message text.
   */
  private final IBISJTextArea textArea = new IBISJTextArea();
  /**
   * The content panel for text area.
   */
  private final IBISJPanel textAreaPanel = new IBISJPanel();
  /**
   * Text area for details.
   */
  private final IBISJTextArea detailsTextArea = new IBISJTextArea();

  private final JTextPane textPane = new JTextPane();

  /**
   * The standard question icon.
   */
  private final Icon questionIcon = UIManager.getIcon("OptionPane.questionIcon");
  /**
   * The standard warning icon.
   */
  private final Icon warningIcon = UIManager.getIcon("OptionPane.warningIcon");
  /**
   * The standard information icon.
   */
  private final Icon informationIcon = UIManager.getIcon("OptionPane.informationIcon");
  /**
   * The standard success icon.
   */
  private final Icon successIcon = UIManager.getIcon("OptionPane.successIcon");
  /**
   * The standard error icon.
   */
  private final Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");
  /**
   * The button which was selected.
   */
  private int selectedOption = JOptionPane.CANCEL_OPTION;
  /**
   * setWarningMaintenanceMode - Switch of Warning MessageDialogWarning.DoNotShowAgainInThisSession (maintenanceMode).
   */
  private static boolean warningMaintenanceMode = false;
  /**
   * setWarningPEUpdate - Switch of Warning MessageDialogWarning.DoNotShowAgainInThisSession (PEUpdate).
   */
  private static boolean warningPEUpdate = false;
  /**
   * Constant for ERROR_MESSAGE.
   */
  private static final int ERROR_MESSAGE = 1;
  /**
   * Constant for WARNING_MESSAGE.
   */
  private static final int WARNING_MESSAGE = 2;

  /**
   * The key value for "Do not show message again"
   */
  private static final String WARNING_DO_NOT_SHOW = "MessageDialogWarning.DoNotShowAgain";

  /**
   * The key value for "Do not show message again in this session"
   */
  private static final String WARNING_DO_NOT_SHOW_IN_THIS_SESSION = "MessageDialogWarning.DoNotShowAgainInThisSession";
  /**
   * Constant for "Do not show message again"
   */
  private static final String DO_NOT_SHOW = "DoNotShowAgain";
  /**
   * Position of Dialog.
   */
  private static String dialogPos;
  /**
   * Location of Dialog.
   */
  private static Point dialogLocation;
  /**
   * An additional component which will be placed around the center of the dialog.
   */
  private JComponent additionalComponent;
  /**
   * The checkbox for "Don't show this message again"
   */
  private IBISJCheckBox notAgainCheckBox;

  /**
   * Private constructor; use {@link #getInstance()}.
   */
  private IBISMessage() {
    // All components are built once per instance. Each show method only sets texts, icons and
    // visibility before calling show().
    contentPanel.setLayout(new BorderLayout());

    // Prepare the textArea.
    textArea.setEditable(false);
    // The text area takes the panel background and is not editable, so the message reads like a
    // label yet still wraps by word.
    textArea.setBackground(contentPanel.getBackground());
    textArea.setFont(contentPanel.getFont().deriveFont(Font.PLAIN));
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setColumns(30);

    textAreaPanel.setLayout(new BorderLayout());
    textAreaPanel.setBorder(BorderFactory.createEmptyBorder(18, 10, 10, 10));
    textAreaPanel.add(textArea, BorderLayout.NORTH);

    //PrepareTextPane
    textPane.setEditable(false);
    textPane.setBackground(contentPanel.getBackground());
    textPane.setFont(contentPanel.getFont().deriveFont(Font.PLAIN));

    heapSpaceErrorPanel.setLayout(new BorderLayout());
    heapSpaceErrorPanel.setBorder(BorderFactory.createEmptyBorder(18, 10, 10, 10));
    heapSpaceErrorPanel.add(textPane, BorderLayout.NORTH);

    // Prepare the buttonPanel.
    buttonPanel.setOpaque(true);
    // Every standard button is added once in this fixed order: OK, Cancel, Yes, No, Exit. An
    // additional button is appended after them for a single display.
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
    okButton.setName("MessageDialog:OkButton");
    okButton.addActionListener(this);
    buttonPanel.add(okButton);
    cancelButton.setName("MessageDialog:CancelButton");
    cancelButton.addActionListener(this);
    buttonPanel.add(cancelButton);
    yesButton.setName("MessageDialog:YesButton");
    yesButton.addActionListener(this);
    buttonPanel.add(yesButton);
    noButton.setName("MessageDialog:NoButton");
    noButton.addActionListener(this);
    buttonPanel.add(noButton);
    exitProgramButton.setName("MessageDialog:ExitProgramButton");
    exitProgramButton.addActionListener(this);
    buttonPanel.add(exitProgramButton);

    iconPanel.setLayout(new BorderLayout());
    iconPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    iconPanel.add(iconLabel, BorderLayout.NORTH);

    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JScrollPane scrollPane = new JScrollPane(detailsTextArea);
    scrollPane.setPreferredSize(new Dimension(400, 200));
    detailsPanel.add(new IBISJLabel(BasePanel.getLangString("Details") + ":"), BorderLayout.NORTH);
    detailsPanel.add(scrollPane, BorderLayout.CENTER);

    // Prepare the southPanel.
    southPanel.setLayout(new BorderLayout());
    southPanel.add(detailsPanel, BorderLayout.CENTER);
    southPanel.add(buttonPanel, BorderLayout.SOUTH);

    // Initialize buttons to invisible
    okButton.setVisible(false);
    yesButton.setVisible(false);
    noButton.setVisible(false);
    cancelButton.setVisible(false);
    exitProgramButton.setVisible(false);

    // Initialize details panel to invisible
    detailsPanel.setVisible(false);
    detailsTextArea.setEditable(false);
    detailsTextArea.setBackground(contentPanel.getBackground());
    detailsTextArea.setLineWrap(true);
    detailsTextArea.setWrapStyleWord(true);
  }

  /**
   * isWarningMaintenanceMode - Get state of Warning MessageDialogWarning.DoNotShowAgainInThisSession (maintenanceMode).
   */
  public static boolean isWarningMaintenanceMode() {
    return warningMaintenanceMode;
  }

  /**
   * setWarningMaintenanceMode - Set state of Warning MessageDialogWarning.DoNotShowAgainInThisSession (maintenanceMode).
   */
  public static void setWarningMaintenanceMode(boolean warningMaintenanceMode) {
    IBISMessage.warningMaintenanceMode = warningMaintenanceMode;
  }

  /**
   * isWarningPEUpdate - Get state of Warning MessageDialogWarning.DoNotShowAgainInThisSession (PEUpdate).
   */
  public static boolean isWarningPEUpdate() {
    return warningPEUpdate;
  }

  /**
   * setWarningPEUpdate - Set state of Warning MessageDialogWarning.DoNotShowAgainInThisSession (PEUpdate).
   */
  public static void setWarningPEUpdate(boolean warningPEUpdate) {
    IBISMessage.warningPEUpdate = warningPEUpdate;
  }

  /**
   * Get the button panel.
   *
   * @return the panel with the dialog buttons.
   */
  public JPanel getButtonPanel() {
    return buttonPanel;
  }

  /**
   * Find the end of the given throwable object.
   *
   * @param t the throwable.
   * @return the deep throwable object of the given throwable.
   */
  private static Throwable getDeepThrowable(Throwable t) {
    // Follows getCause() to the innermost cause. The throwable must not be null; a throwable
    // without a cause is returned as it is.
    Throwable tmp = t;
    Throwable cause = tmp.getCause();
    if (cause != null) {
      do {
        tmp = cause;
        cause = tmp.getCause();
      } while (cause != null);
    }
    return tmp;
  }

  /**
   * Get a new instance of this class.
   *
   * @return a new instance of this class.
   */
  public static synchronized IBISMessage getInstance() {
    // Each call creates a new instance with its own components. The synchronized show methods lock
    // only that instance, while the position fields and session flags are static and shared.
    return new IBISMessage();
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // Buttons are matched by their label text, not by identity, so two visible buttons with the
    // same label resolve to the first matching branch below. The Cancel button has no branch and
    // keeps the CANCEL_OPTION preset by show(). The Exit Program button runs the exit check and
    // then still closes the dialog.
    String sourceText = ((JButton) event.getSource()).getText();
    if (sourceText.equals(this.okButton.getText())) {
      this.selectedOption = JOptionPane.OK_OPTION;
    } else if (sourceText.equals(this.yesButton.getText())) {
      this.selectedOption = JOptionPane.YES_OPTION;
    } else if (sourceText.equals(this.noButton.getText())) {
      this.selectedOption = JOptionPane.NO_OPTION;
    } else if (this.additionalButton != null && sourceText.equals(this.additionalButton.getText())) {
      // The additional button reports Integer.MIN_VALUE, which lies outside every JOptionPane
      // constant, so callers can tell it apart from OK, Yes, No and Cancel.
      this.selectedOption = Integer.MIN_VALUE;
    } else if (sourceText.equals(this.exitProgramButton.getText())) {
      BasePanel.myIBISConfigurationSuite.exitCheck();
    }
    this.dialog.dispose();
  }

  /**
   * Initialize the dialog.
   *
   * @param type
   *          the type of the dialog. May be ERROR_MESSAGE or WARNING_MESSAGE.
   */
  private void initialize(int type) {
    cleanContentPanel();
    if (type == WARNING_MESSAGE) {
      okButton.setVisible(true);
      iconLabel.setIcon(this.warningIcon);
    } else if (type == ERROR_MESSAGE) {
      // The default error title is used only when no title is set. Because the field lives on the
      // instance, a title from an earlier call on the same instance remains in effect.
      if (StringUtil.isNotSet(this.title)) {
        this.title = BasePanel.getLangString("MessageDialogError");
      }
      okButton.setVisible(true);
      iconLabel.setIcon(this.errorIcon);
    }
    fillContentPanel();
  }

  /**
   * Initialize the dialog with heapspace error handling
   */
  private void initializeHeapSpaceErrorPanel() {
    cleanContentPanel();
    if (StringUtil.isNotSet(this.title)) {
      this.title = BasePanel.getLangString("MessageDialogError");
    }
    okButton.setVisible(true);
    // The extra Exit Program button runs the suite's exit check in actionPerformed.
    exitProgramButton.setVisible(true);
    iconLabel.setIcon(this.errorIcon);
    fillHeapSpaceErrorContentPanel();
  }

  /**
   * Clean the content panel.
   */
  private void cleanContentPanel() {
    // Swing components can have only one parent. The shared sub-panels are detached here and
    // re-added by the fill methods for each dialog.
    contentPanel.removeAll();
  }

  /**
   * Fill the content panel.
   */
  private void fillContentPanel() {
    // A new top panel is built each time. iconPanel and textAreaPanel are reused and are moved
    // into it.
    JPanel topPanel = new IBISJPanel(new BorderLayout());
    topPanel.add(iconPanel, BorderLayout.WEST);
    topPanel.add(textAreaPanel, BorderLayout.CENTER);
    if (notAgainCheckBox != null) {
      textAreaPanel.add(notAgainCheckBox, BorderLayout.SOUTH);
    }
    contentPanel.add(topPanel, BorderLayout.NORTH);
    contentPanel.add(southPanel, BorderLayout.CENTER);
  }


  /**
   * Fill the HeapspaceError content panel.
   */
  private void fillHeapSpaceErrorContentPanel() {
    JPanel topPanel = new IBISJPanel(new BorderLayout());
    topPanel.add(iconPanel, BorderLayout.WEST);
    topPanel.add(heapSpaceErrorPanel, BorderLayout.CENTER);
    contentPanel.add(topPanel, BorderLayout.NORTH);
    contentPanel.add(southPanel, BorderLayout.CENTER);
    // Fixed preferred size for the heap space dialog, which shows the text pane instead of the
    // wrapping text area.
    contentPanel.setPreferredSize(new Dimension(450, 180));
  }

  /**
   * Get the frame of the specified component. If the component is not a frame or in a
   * frame, null will be returned.
   *
   * @param c
   *          the component.
   * @return the frame.
   */
  private static Frame getFrame(Component c) {
    // Walks up the parent chain until the first Frame is found. A null component, or one with no
    // Frame above it, yields null.
    Frame frame = null;
    if (c instanceof Frame) {
      return (Frame) c;
    } else {
      Component component = c;
      while (component != null) {
        component = component.getParent();
        if (component instanceof Frame) {
          frame = (Frame) component;
          break;
        }
      }
    }
    return frame;
  }

  /**
   * Show the dialog modally.
   *
   * @return the option which was selected.
   */
  private int show() {
    // Reset before every display, so closing the dialog with ESC or the window close box returns
    // CANCEL_OPTION. Note that JOptionPane.OK_OPTION and YES_OPTION are both 0, so callers cannot
    // tell OK from Yes by the return value.
    this.selectedOption = JOptionPane.CANCEL_OPTION;
    // A JDialog owner must be a Frame or a Dialog, so any other parent is replaced by its
    // enclosing Frame. That Frame may be null, which leaves the dialog without an owner.
    dialog = (parent instanceof JDialog)
        ? new JDialog((JDialog) parent, title, true)
        : new JDialog(getFrame(parent), title, true);
    dialog.getContentPane().add(contentPanel);

    // Pack two times.
    dialog.pack();
    dialog.pack();
    // dialogPos and dialogLocation are static and shared by all instances. Each is used for the
    // next dialog only and then cleared. A grid position takes precedence over a point location,
    // and without either the dialog is centred on the parent.
    if (dialogPos != null) {
      // A grid position needs a non-null parent that is showing on screen, because getX and getY
      // read its size and its location on screen.
      dialog.setLocation(getX(), getY());
      dialogPos = null;
    } else if (dialogLocation != null) {
      dialog.setLocation(dialogLocation);
      dialogLocation = null;
    } else {
      dialog.setLocationRelativeTo(parent);
    }

    if (dialog.getRootPane() != null) {
      // OK is the default button for Enter even when the dialog shows only Yes/No or other
      // buttons.
      dialog.getRootPane().setDefaultButton(okButton);

      // Close dialog with ESC key
      InputMap im = dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escPressed");
      dialog.getRootPane().getActionMap()
        .put("escPressed", new AbstractAction("escPressed") {
          @Override
          public void actionPerformed(ActionEvent actionEvent) {
            dialog.dispose();
          }
        });
    }

    if (this.additionalButton != null) {
      this.additionalButton.addActionListener(this);
      this.buttonPanel.add(this.additionalButton);
    }
    // The dialog is modal, so this call blocks until it is closed. Everything after it is cleanup,
    // which runs once the user has answered.
    dialog.setVisible(true);

    if (this.additionalComponent != null) {
      this.textAreaPanel.remove(this.additionalComponent);
    }
    // The listener is added for one display only and removed here, so a reused instance never
    // holds stale listeners. Setting the field to null keeps the next dialog from showing the
    // button again.
    if (this.additionalButton != null) {
      this.buttonPanel.remove(this.additionalButton);
      this.additionalButton.removeActionListener(this);
      this.additionalButton = null;
    }

    // All buttons and the details panel go back to hidden, so each show method only has to switch
    // on what its own dialog needs.
    okButton.setVisible(false);
    yesButton.setVisible(false);
    noButton.setVisible(false);
    cancelButton.setVisible(false);
    detailsPanel.setVisible(false);
    exitProgramButton.setVisible(false);

    return this.selectedOption;
  }

  /**
   * Calculate X position of dialog.
   */
  private int getX() {
    // Splits the parent into three columns and returns the left edge of the dialog at the middle
    // of one column. For example, a parent 900 wide at x=100 gives delta 300: west codes give 250,
    // middle codes give 550, and all others give 850.
    int width = (int) parent.getSize().getWidth();
    int delta = width / 3;
    int addX = (int) parent.getLocationOnScreen().getX();
    if (dialogPos.equals(NORTHWEST) || dialogPos.equals(WEST) || dialogPos.equals(SOUTHWEST)) {
      return addX + delta / 2;
    } else if (dialogPos.equals(NORTH) || dialogPos.equals(CENTER) || dialogPos.equals(SOUTH)) {
      return addX + delta + delta / 2;
    } else {
      return addX + 2 * delta + delta / 2;
    }
  }

  /**
   * Calculate Y position of dialog.
   */
  private int getY() {
    // Same three-way split as getX, applied to rows. For example, a parent 600 high at y=50 gives
    // delta 200: north codes give 150, middle codes give 350, and all others give 550.
    int height = (int) parent.getSize().getHeight();
    int delta = height / 3;
    int addY = (int) parent.getLocationOnScreen().getY();
    if (dialogPos.equals(NORTHWEST) || dialogPos.equals(NORTH) || dialogPos.equals(NORTHEAST)) {
      return addY + delta / 2;
    } else if (dialogPos.equals(WEST) || dialogPos.equals(CENTER) || dialogPos.equals(EAST)) {
      return addY + delta + delta / 2;
    } else {
      return addY + 2 * delta + delta / 2;
    }
  }

  /**
   * Update the button texts.
   */
  private void updateButtonTexts() {
    // Re-reads all labels on every display. This undoes the relabelling done by
    // showIncompatibleJREWarning, and actionPerformed compares against the current texts.
    this.okButton.setText(BasePanel.getLangString("MessageDialogOk"));
    this.okButton.setMnemonic(BasePanel.getLangMnemonic("MessageDialogOk_MNEMONIC"));
    this.cancelButton.setText(BasePanel.getLangString("MessageDialogCancel"));
    this.cancelButton.setMnemonic(BasePanel.getLangMnemonic("MessageDialogCancel_MNEMONIC"));
    this.yesButton.setText(BasePanel.getLangString("Yes"));
    this.yesButton.setMnemonic(BasePanel.getLangMnemonic("Yes_MNEMONIC"));
    this.noButton.setText(BasePanel.getLangString("No"));
    this.noButton.setMnemonic(BasePanel.getLangMnemonic("No_MNEMONIC"));
    this.exitProgramButton.setText(BasePanel.getLangString("ConnectionErrorExitProgramButton"));
  }

  /**
   * Show a information dialog with the given error name. This error could not contain
   * any parameters.
   *
   * @param parent
   *          the parent component.
   * @param errorKey
   *          , the key of the error which will be extracted from the error resources.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(Component parent,
    String errorKey) {
    return showErrorByKey(parent, errorKey, (String[]) null);
  }

  /**
   * Show a information dialog with the given error name. This error could contain
   * parameters.
   *
   * @param parent
   *          the parent component.
   * @param errorKey
   *          the key of the error which will be extracted from the error resources.
   * @param params
   *          the params for parametrized errors.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(Component parent,
    String errorKey, String[] params) {
    return showErrorByKey(parent, "", errorKey, params, null);
  }

  /**
   * Show a information dialog with the given error name. This error could not contain
   * any parameters.
   *
   * @param title
   *          the title of the dialog.
   * @param errorKey
   *          the key of the error which will be extracted from the error resources.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(String title, String errorKey) {
    this.title = title;
    return showErrorByKey(errorKey);
  }

  /**
   * Show a information dialog with the given error key.
   *
   * @param errorKey
   *          the key of the error which will be extracted from the error resources.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(String errorKey) {
    return showErrorByKey(BasePanel.myIBISConfigurationSuite, errorKey);
  }

  /**
   * Show a information dialog with the given error
   * key. This error could not contain any parameters.
   *
   * @param title
   *          the title of the dialog.
   * @param errorKey
   *          , the key of the error which will be extracted from the error resources.
   * @param ex
   *           the throwable object.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(String title, String errorKey, Throwable ex) {
    return showErrorByKey(BasePanel.myIBISConfigurationSuite, title, errorKey, ex);
  }

  /**
   * Show a information dialog with the given key. This error could not contain any
   * parameters.
   *
   * @param errorKey
   *          the errorKey for the dialog.
   * @param ex
   *          the throwable object.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(String errorKey, Throwable ex) {
    return showErrorByKey(BasePanel.myIBISConfigurationSuite, "", errorKey, ex);
  }

  /**
   * Show a information dialog with the given key. This error could not contain any
   * parameters.
   *
   * @param parent
   *          the parent component.
   * @param errorKey
   *          the errorKey for the dialog.
   * @param ex
   *          the throwable object.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(Component parent,
    String errorKey, Throwable ex) {
    return showErrorByKey(parent, "", errorKey, ex);
  }

  /**
   * Show a information dialog with the given key and parameters.
   *
   * @param errorKey
   *          the errorKey for the dialog.
   * @param params
   *          the string array for the error.
   * @param t
   *          the throwable object.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(String errorKey, String[] params, Throwable t) {
    return showErrorByKey(BasePanel.myIBISConfigurationSuite, "", errorKey, params, t);
  }

  /**
   * Show a information dialog with the given error
   * key. This error could not contain any parameters.
   *
   * @param parent
   *          the parent component.
   * @param title
   *          the title of the dialog.
   * @param errorKey
   *          , the key of the error which will be extracted from the error resources.
   * @param ex
   *           the throwable object.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(Component parent,
    String title, String errorKey, Throwable ex) {
    return showErrorByKey(parent, title, errorKey, null, ex);
  }

  /**
   * Show a information dialog with the given error equals the error key or the
   * error string which was extracted from the given throwable.
   *
   * @param parent
   *          , the parent component.
   * @param title
   *          the title of the dialog.
   * @param errorKey
   *          , the key of the error which will be extracted from the error resources.
   * @param params
   *          the parameter for the displayed error.
   * @param ex
   *          the throwable object.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorByKey(Component parent,
    String title, String errorKey, String[] params, Throwable ex) {
    TRACER.debug("showErrorByKey(title=" + title + ", errorKey=" + errorKey);
    // An exception with no error key is shown with its raw message, or with its class name if it
    // has no message, unless the text contains the "@Start@" marker. On this early path the title
    // argument is not applied.
    if (ex != null) {
      String throwableMessage =
          ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
      if (StringUtil.isNotSet(errorKey) && !throwableMessage.contains("@Start@")) {
        return showError(parent, throwableMessage);
      }
    }

    this.title = title;

    // Try to parse the error message and fetch language specific message.
    VelnonexExceptionParser parser = new VelnonexExceptionParser(errorKey, params, ex);
    String msg = parser.getMsg();
    String detailedMessage = parser.getDetailedMessage();
    return this.showError(parent, msg, detailedMessage);
  }

  /**
   * Show a information dialog for the given error message string.
   *
   * @param parent
   *          the parent component.
   * @param message
   *          the error message.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showError(Component parent, String message) {
    return this.showError(parent, message, null);
  }

  /**
   * Show a information dialog for the given throwable.
   *
   * @param ex
   *          the throwable object.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showError(Throwable ex) {
    return showError(BasePanel.myIBISConfigurationSuite, ex);
  }

  /**
   * Show a information dialog for the given throwable.
   *
   * @param parent
   *          the parent component.
   * @param ex
   *          the throwable object.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showError(Component parent, Throwable ex) {
    return showErrorByKey(parent, "", "", ex);
  }

  /**
   * Show a information dialog for the given throwable.
   *
   * @param parent
   *          the parent component.
   * @param ex
   *          the throwable object.
   * @param additionalButton
   *          a button which is a additional button.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showError(Component parent, Throwable ex, IBISJButton additionalButton) {
    this.additionalButton = additionalButton;
    return showErrorByKey(parent, "", "", ex);
  }

  /**
   * Show a information dialog for the given error message string.
   *
   * @param parent
   *          the parent component.
   * @param message
   *          the error message.
   * @param detailedMessage
   *          detailed error message.
   * @param additionalButton
   *          additional button.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showError(
    Component parent, String message, String detailedMessage, IBISJButton additionalButton) {
    this.additionalButton = additionalButton;
    return this.showError(parent, message, detailedMessage);
  }

  /**
   * Show a information dialog for the given error message string.
   *
   * @param parent
   *          the parent component.
   * @param message
   *          the error message.
   * @param detailedMessage
   *          detailed error message.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showError(Component parent, String message, String detailedMessage) {
    TRACER.debug("showError(parent=" + parent + ", message=" + message + ", detailedMessage=" + detailedMessage);

    updateButtonTexts();

    // The details area is filled and shown only for a set detailed message. The caret goes back to
    // 0 so the scroll pane opens at the top of the text instead of at its end.
    if (StringUtil.isSet(detailedMessage)) {
      this.detailsTextArea.setText("");
      this.detailsTextArea.append(detailedMessage);
      this.detailsTextArea.setCaretPosition(0);
      detailsPanel.setVisible(true);
    }
    this.textArea.setText(message);
    // A null parent falls back to the main suite window, so error dialogs always have an owner to
    // centre on.
    this.parent = (parent != null) ? parent : BasePanel.myIBISConfigurationSuite;
    initialize(ERROR_MESSAGE);
    return show();
  }


  /**
   * Show a information dialog with HeapSpace Error handling.
   *
   * @param parent
   *          the parent component.
   * @return the option which was selected.
   */
  public synchronized int showHeapSpaceError(Component parent) {
    TRACER.debug("showError(parent=" + parent);

    updateButtonTexts();

    // Setting the content type first makes the following setText parse the string as HTML, so the
    // anchor becomes a clickable link.
    this.textPane.setContentType("text/html");
    this.textPane.setText("<html><body><h4 style=font-size:9px;font-family:arial;"
        + "font-weight:normal>" + IBISUtilsHandler.getErrorLangString("HeapSpaceErrorMessage")
        + "<a href=" + IBISUtilsHandler.getErrorLangString("HeapSpaceWikiURL") + ">"
        + IBISUtilsHandler.getErrorLangString("HeapSpaceLink") + "</a>.</h4></body></html>");

    //HyperlinkListener to open an URL in Default Browser
    this.textPane.addHyperlinkListener(event -> {
      // Only clicks are handled; hover enter and exit events are ignored. Failures while opening
      // the browser are logged and do not close the dialog.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        try {
          ApplicationProfileHelper.runProfileUI("Browser", event.getURL(), true);
        } catch (Exception e) {
          TRACER.log(e);
        }
      }
    });

    this.parent = (parent != null) ? parent : BasePanel.myIBISConfigurationSuite;
    this.initializeHeapSpaceErrorPanel();
    return show();
  }

  /**
   * Show an error dialog for the deep throwable of the given parameter.
   *
   * @param t
   *          the throwable.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorDeep(Throwable t) {
    return showError(getDeepThrowable(t));
  }

  /**
   * Show an dialog with the stack trace of the given throwable.
   *
   * @param t
   *          the throwable.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorStackTrace(Throwable t) {
    return showErrorStackTrace((String) null, t);
  }

  /**
   * Show an dialog with the stack trace of the given throwable.
   *
   * @param message
   *          the message to display instead of 'message = e.getLocalizedMessage()'
   * @param t
   *          the throwable.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorStackTrace(String message, Throwable t) {
    return showErrorStackTrace(BasePanel.myIBISConfigurationSuite, message, t);
  }

  /**
   * Show an dialog with the stack trace of the given throwable.
   *
   * @param parent
   *          the parent component of the dialog.
   * @param t
   *          the throwable.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorStackTrace(Component parent, Throwable t) {
    return showErrorStackTrace(parent, null, t);
  }

  /**
   * Show an dialog with the stack trace of the given throwable.
   *
   * @param parent
   *          the parent component of the dialog.
   * @param message
   *          the message to display instead of 'message = e.getLocalizedMessage()'
   * @param t
   *          the throwable.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showErrorStackTrace(Component parent, String message, Throwable t) {
    String msgToUse;
    // The message argument takes precedence. Otherwise the localized message is used, and if there
    // is none, the class name.
    if (message == null) {
      msgToUse = t.getLocalizedMessage();
      if (msgToUse == null) {
        msgToUse = t.getClass().getName();
      }
    } else {
      msgToUse = message;
    }
    // If the server encoding is unsupported, the error is logged and the details stay empty.
    String detailedMessage = "";
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      PrintStream stream = new PrintStream(outputStream);
      t.printStackTrace(stream);
      detailedMessage = outputStream.toString(ServerConfiguration.getServerEncoding());
    } catch (UnsupportedEncodingException ex) {
      TRACER.log(ex);
    }

    // Now everything is ready to display the stack trace.
    return this.showError(parent, msgToUse, detailedMessage);
  }


  /**
   * Function asks the user via dialog if he wants to receive this message again.
   * The decision will saved in a property file if he decides so.
   *
   * @param message
   *          the message to display.
   * @param notAgainKey
   *          the key for the property to read and set.
   */
  public synchronized void showWarningOrNotAgain(
      String message, String notAgainKey) {
    // The property is false when absent, so the message appears until the user has opted out once.
    boolean notAgain = WorkSpace.getBooleanProperty(notAgainKey, false);
    if (!notAgain) {
      IBISJCheckBox check = IBISComponentFactory
            .createCheckBox(BasePanel.getLangString(WARNING_DO_NOT_SHOW))
            .withName(DO_NOT_SHOW);
      notAgainCheckBox = check;
      // The choice is stored only when the user confirms with OK while the box is ticked. Closing
      // with ESC returns CANCEL_OPTION and stores nothing.
      if (showWarning(BasePanel.myIBISConfigurationSuite, message, null) == JOptionPane.OK_OPTION) {
        if (notAgainCheckBox.isSelected()) {
          WorkSpace.setProperty(notAgainKey, String.valueOf(true));
        }
      }
    }
    // Cleared so that later dialogs from this instance do not add the checkbox again in
    // fillContentPanel.
    notAgainCheckBox = null;
  }

  /**
   * Function asks the user via dialog if he wants to receive this message again.
   *
   * @param message
   *          the message to display.
   * @param notAgainKey
   *          the key for the property to read and save.
   */
  public synchronized void showWarningWithNotAgain(
      String message, String notAgainKey) {
    // Only keys containing "Maintenance" use the maintenance flag. Every other key, null included,
    // shares the PEUpdate flag. Both flags are static and are not stored, so they last only for
    // the running session.
    if (notAgainKey != null && notAgainKey.contains("Maintenance")) {
      boolean notAgain = IBISMessage.isWarningMaintenanceMode();
      if (!notAgain) {
        IBISJCheckBox check = IBISComponentFactory
                .createCheckBox(BasePanel.getLangString(WARNING_DO_NOT_SHOW_IN_THIS_SESSION))
                .withName(DO_NOT_SHOW);
        notAgainCheckBox = check;
        if (showWarning(BasePanel.myIBISConfigurationSuite, message, null) == JOptionPane.OK_OPTION) {
          if (notAgainCheckBox.isSelected()) {
            IBISMessage.setWarningMaintenanceMode(true);
          }
        }
      }

    } else {
      boolean notAgain = IBISMessage.isWarningPEUpdate();
      if (!notAgain) {
        IBISJCheckBox check = IBISComponentFactory
                .createCheckBox(BasePanel.getLangString(WARNING_DO_NOT_SHOW_IN_THIS_SESSION))
                .withName(DO_NOT_SHOW);
        notAgainCheckBox = check;
        if (showWarning(BasePanel.myIBISConfigurationSuite, message, null) == JOptionPane.OK_OPTION) {
          if (notAgainCheckBox.isSelected()) {
            IBISMessage.setWarningPEUpdate(true);
          }
        }
      }
    }
    notAgainCheckBox = null;
  }

  /**
   * Show a warning dialog.
   *
   * @param message
   *          the message to display.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarning(String message) {
    return showWarning(BasePanel.myIBISConfigurationSuite, message, null);
  }

  /**
   * Show a warning dialog.
   *
   * @param parent
   *          the parent component of the dialog.
   * @param ex
   *          the exception
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarning(Component parent, Throwable ex) {
    // Only the first parsed entry is formatted. A message that yields no entries is shown
    // unchanged.
    String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
    List<ExceptionInfoStruct> infoVector = VelnonexException.parseExceptionMessage(message);
    if (!infoVector.isEmpty()) {
      ExceptionInfoStruct info = infoVector.get(0);
      message = VelnonexExceptionParser.getFormattedErrorMessage(info);
    }
    return showWarning(parent, message, null);
  }

  /**
   * Show a warning dialog.
   *
   * @param message
   *          the message to display.
   * @param parent
   *          the parent component of the dialog.
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarning(Component parent, String message) {
    return showWarning(parent, message, null);
  }

  /**
   * Show a warning dialog.
   *
   * @param message
   *          the message to display.
   * @param title
   *          the title of the dialog.
   * @return the option which was selected, ok or cancel.
   */
  public int showWarning(String message, String title) {
    return showWarning(BasePanel.myIBISConfigurationSuite, message, title);
  }

  /**
   * Show a warning dialog.
   *
   * @param parent
   *          the parent component of the dialog.
   * @param message
   *          the message to display.
   * @param title
   *          the title of the dialog.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarning(Component parent, String message, String title) {
    return showWarning(parent, null, message, title, JOptionPane.YES_NO_OPTION);
  }

  /**
   * Show a warning dialog.
   *
   * @param parent
   *          the parent component of the dialog.
   * @param message
   *          the message to display.
   * @param title
   *          the title of the dialog.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarningOkCancel(Component parent, String message, String title) {
    return showWarning(parent, null, message, title, JOptionPane.OK_CANCEL_OPTION);
  }

  /**
   * Show a warning dialog.
   *
   * @param message
   *          the message to display.
   * @param title
   *          the title of the dialog.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarningOkCancel(String message, String title) {
    return showWarningOkCancel(BasePanel.myIBISConfigurationSuite, message, title);
  }

  /**
   * Show a "not compatible Java version" warning dialog.
   *
   * @param javaVersion
   *          the Java version that is currently set on this system.
   * @param jrePath
   *          the JRE path that is currently set on this system.
   */
  public synchronized int showIncompatibleJREWarning(String javaVersion, String jrePath) {
    // These labels replace the usual OK and Cancel texts, so OK_OPTION means "quit" and
    // CANCEL_OPTION means "continue". They persist on this instance until the next call to
    // updateButtonTexts().
    this.okButton.setText(BasePanel.getLangString("MessageDialogQuitRecommended"));
    this.okButton.setMnemonic(BasePanel.getLangMnemonic("MessageDialogQuitRecommended_MNEMONIC"));
    this.cancelButton.setText(BasePanel.getLangString("MessageDialogContinue"));
    this.cancelButton.setMnemonic(BasePanel.getLangMnemonic("MessageDialogContinue_MNEMONIC"));

    // Clears any pending grid position so this dialog is centred on the suite window instead.
    IBISMessage.dialogPos = null;
    this.title = BasePanel.getLangString("MessageDialogWarning");
    this.textArea.setText(BasePanel.getLangString("WorkbenchIncompatibleJREFormat", javaVersion, jrePath));
    try {
      URI uri = new URI(HelpUtils.getOnlineHelpURL("Installation.SoftwareRequirements", IBISConfigurationSuite.getLanguageString()));
      this.additionalComponent = (JComponent) IBISComponentFactory.createLabel(BasePanel.getLangString("WorkbenchIncompatibleJREDocumentationAnchor")).withName("DocumentationAnchor");
      this.additionalComponent.setForeground(Color.decode("#005691"));
      this.additionalComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      this.additionalComponent.setOpaque(false);
      this.additionalComponent.setToolTipText(uri.toString());
      this.additionalComponent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.additionalComponent.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent e) {
          // Without desktop browsing support, or when browsing fails, the URL is copied to the
          // clipboard so the user can still open it.
          if (Desktop.isDesktopSupported()) {
            try {
              Desktop.getDesktop().browse(uri);
            } catch (IOException ie) {
              IBISMessage.TRACER.warnf(ie, "Could not open URL %s. Copying to clipboard.", uri);
              Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
              clipboard.setContents(new StringSelection(uri.toString()), null);
            }
          } else {
            IBISMessage.TRACER.warnf("Could not open URL %s. Copying to clipboard.", uri);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(uri.toString()), null);
          }
        }
      });
      this.textAreaPanel.add(this.additionalComponent);
    } catch (URISyntaxException e) {
      IBISMessage.TRACER.warn("Problem fetching doc by ID or building URI", e);
      // If the help URL cannot be built, the link text is appended to the message instead of being
      // shown as a clickable label.
      this.textArea.setText(this.textArea.getText().concat("\n\n").concat(BasePanel.getLangString("WorkbenchIncompatibleJREDocumentationAnchor")));
    }

    this.parent = BasePanel.myIBISConfigurationSuite;
    this.initialize(WARNING_MESSAGE);
    // Cancel must be switched on after initialize(), which shows only OK for warnings.
    this.cancelButton.setVisible(true);
    return this.show();
  }

  /**
   * Show a warning dialog.
   *
   * @param parent
   *          the parent component of the dialog.
   * @param borderLayout
   *          the position where the dialog should be placed.
   * @param message
   *          the message to display.
   * @param title
   *          the title of the dialog.
   * @param optionPaneOption
   *          the option pane option: {@link JOptionPane#OK_CANCEL_OPTION}
   *
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarning(Component parent,
      String borderLayout, String message, String title, int optionPaneOption) {
    updateButtonTexts();

    // A null position clears any pending grid position. A non-null position also needs a non-null
    // parent, because this method does not replace a null parent.
    IBISMessage.dialogPos = borderLayout;
    this.title = (title != null) ? title : BasePanel.getLangString("MessageDialogWarning");
    // A null message is replaced with an empty text.
    if (message == null) {
      TRACER.debug("Message is null");
      message = "";
    }
    this.textArea.setText(message);
    this.parent = parent;
    this.initialize(WARNING_MESSAGE);
    // Warnings always show OK through initialize(WARNING_MESSAGE). Cancel is added only for
    // OK_CANCEL_OPTION, so the YES_NO_OPTION passed by the shorter overloads yields an OK-only
    // dialog.
    if (JOptionPane.OK_CANCEL_OPTION == optionPaneOption) {
      this.cancelButton.setVisible(true);
    }
    return this.show();
  }

  /**
   * Ask if something should executed.
   *
   * @param parent
   *          the parent component.
   * @param message
   *          the message to display.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showWarningQuestion(Component parent, String message) {
    // Builds the dialog by hand instead of through initialize(), so that OK and Cancel are both
    // visible with the warning icon.
    cleanContentPanel();
    updateButtonTexts();
    this.title = BasePanel.getLangString("MessageDialogWarning");
    this.textArea.setText(message);
    this.parent = parent;
    this.okButton.setVisible(true);
    this.cancelButton.setVisible(true);
    this.iconLabel.setIcon(this.warningIcon);
    fillContentPanel();
    return show();
  }


  /**
   * Show an information dialog which will be hidden after okay or cancel.
   *
   * @param parent
   *          the parent component.
   * @param dialogPosition
   *          the position of the new dialog.
   * @param title
   *          the title of dialog.
   * @param message
   *          the message to display.
   * @param notAgainKey
   *          the key for the property to read and save.
   */
  public synchronized void showInformationOrNotAgain(Component parent, Point dialogPosition,
      String title, String message, String notAgainKey) {

    boolean notAgain = WorkSpace.getBooleanProperty(notAgainKey, false);
    if (!notAgain) {
      IBISJCheckBox check = IBISComponentFactory
            .createCheckBox(BasePanel.getLangString("MessageDialogInformation.DoNotShowAgain"))
            .withName(DO_NOT_SHOW);
      notAgainCheckBox = check;
      // A null option type gives an OK-only dialog, so the choice is stored only on OK.
      if (showInformation(parent, dialogPosition, message, title, null, null)
          == JOptionPane.OK_OPTION) {
        if (notAgainCheckBox.isSelected()) {
          WorkSpace.setProperty(notAgainKey, String.valueOf(true));
        }
      }
    }
    notAgainCheckBox = null;
  }

  /**
   * Show a information dialog which will be hidden after okay.
   *
   * @param message
   *          the message to display.
   * @return the option which was selected.
   */
  public synchronized int showInformation(String message) {
    return showInformation(BasePanel.myIBISConfigurationSuite, message);
  }

  /**
   * Show a information dialog (with ok, cancel button) which will be hidden after
   * okay/cancel.
   *
   * @param message
   *          the message to display.
   * @return the option which was selected, ok or cancel.
   */
  public synchronized int showInformationOkCancel(String message) {
    return showInformation(BasePanel.myIBISConfigurationSuite, null, message, null, JOptionPane.OK_CANCEL_OPTION, null);
  }

  /**
   * Show a information dialog which will be hidden after okay.
   *
   * @param message
   *          the message to display.
   * @param title
   *          the title of dialog.
   * @return the option which was selected.
   */
  public synchronized int showInformation(String message, String title) {
    return showInformation(BasePanel.myIBISConfigurationSuite, message, title);
  }

  /**
   * Show a information dialog which will be hidden after okay.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message to display.
   * @return the option which was selected.
   */
  public synchronized int showInformation(Component parent, String message) {
    return showInformation(parent, message, null);
  }

  /**
   * Show a information dialog which will be hidden after okay.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message to display.
   * @param title
   *          the title of dialog.
   * @return the option which was selected.
   */
  public synchronized int showInformation(Component parent, String message, String title) {
    return showInformation(parent, null, message, title, null, null);
  }

  /**
   * Show html content as information dialog which will be hidden after okay.
   *
   * @param parent
   *          the parent component.
   * @param htmlMessage
   *          the message to display as html.
   * @param title
   *          the title of dialog.
   * @return the option which was selected.
   */
  public synchronized int showInformationHTML(Component parent, String htmlMessage, String title) {
    IBISHTMLComponent component = IBISComponentFactory
      .createHTMLComponent()
      .withName("InfoAsHTML");
    component.setEditable(false);
    component.setText(htmlMessage);
    return showInformation(parent, null, null, title, null, new JScrollPane(component));
  }

  /**
   * Show a information dialog which will be hidden after okay.
   *
   * @param parent
   *          the parent component.
   *
   * @param dialogLocation
   *          the location.
   * @param message
   *          the message.
   * @param title
   *          the title.
   * @param jOptionPaneType
   *          the jOptionPaneType.
   * @param additionalComponent
   *          an additional component, placed around the center of the dialog
   * @return the option which was selected.
   */
  public synchronized int showInformation(Component parent, Point dialogLocation,
    String message, String title, Integer jOptionPaneType, JComponent additionalComponent) {
    TRACER.debug("showInformation(parent=..."
      + ", dialogLocation=" + dialogLocation
      + ", message=" + message
      + ", title=" + title
      + ", jOptionPaneType=" + jOptionPaneType
      + ", additionalComponent=" + additionalComponent
      + ")");

    cleanContentPanel();
    updateButtonTexts();

    // A null location also clears any point left pending by an earlier call.
    IBISMessage.dialogLocation = dialogLocation;
    this.parent = parent;
    iconLabel.setIcon(this.informationIcon);
    this.title = (title != null) ? title : BasePanel.getLangString("MessageDialogInformation");
    this.additionalComponent = additionalComponent;
    if (this.additionalComponent != null) {
      this.additionalComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
      // Placed in the centre of the text panel, below the message text and above the optional "do
      // not show again" checkbox.
      this.textAreaPanel.add(this.additionalComponent, BorderLayout.CENTER);
    }
    this.textArea.setText(message);
    // The null check comes first because comparing a null Integer with an int would unbox it and
    // throw. Any type other than OK_CANCEL_OPTION, null included, gives an OK-only dialog.
    if (jOptionPaneType != null && jOptionPaneType == JOptionPane.OK_CANCEL_OPTION) {
      this.okButton.setVisible(true);
      this.cancelButton.setVisible(true);
    } else {
      this.okButton.setVisible(true);
    }
    fillContentPanel();
    return this.show();
  }

  /**
   * Show a success dialog which will hidden after okay.
   *
   * @param message
   *          the message to display.
   * @return the option which was selected.
   */
  public synchronized int showSuccess(String message) {
    return showSuccess(BasePanel.myIBISConfigurationSuite, message);
  }

  /**
   * Show a success dialog which will hidden after okay.
   *
   * @param message
   *          the message to display.
   * @param title
   *          the title of dialog.
   * @return the option which was selected.
   */
  public synchronized int showSuccess(String message, String title) {
    return showSuccess(BasePanel.myIBISConfigurationSuite, message, title);
  }

  /**
   * Show a success dialog which will hidden after okay.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message to display.
   * @return the option which was selected.
   */
  public synchronized int showSuccess(Component parent, String message) {
    return showSuccess(parent, message, null);
  }

  /**
   * Show a success dialog which will hidden after okay.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message to display.
   * @param title
   *          the title of dialog.
   * @return the option which was selected.
   */
  public synchronized int showSuccess(Component parent, String message, String title) {
    return showSuccess(parent, null, message, title, null, null);
  }

  /**
   * Show a success dialog which will hidden after okay.
   *
   * @param parent
   *          the parent component.
   *
   * @param dialogLocation
   *          the location.
   * @param message
   *          the message.
   * @param title
   *          the title.
   * @param jOptionPaneType
   *          the option pane option.
   * @param additionalComponent
   *          an additional component, placed around the center of the dialog
   * @return the option which was selected.
   */
  public synchronized int showSuccess(Component parent, Point dialogLocation,
    String message, String title, Integer jOptionPaneType, JComponent additionalComponent) {
    TRACER.debug("showSuccess(parent=..."
      + ", dialogLocation=" + dialogLocation
      + ", message=" + message
      + ", title=" + title
      + ", jOptionPaneType=" + jOptionPaneType
      + ", additionalComponent=" + additionalComponent
      + ")");

    cleanContentPanel();
    updateButtonTexts();

    IBISMessage.dialogLocation = dialogLocation;
    this.parent = parent;
    iconLabel.setIcon(this.successIcon);
    this.title = (title != null) ? title : BasePanel.getLangString("MessageDialogSuccess");
    this.additionalComponent = additionalComponent;
    if (this.additionalComponent != null) {
      this.additionalComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
      this.textAreaPanel.add(this.additionalComponent, BorderLayout.CENTER);
    }
    this.textArea.setText(message);
    // Same rule as showInformation: OK_CANCEL_OPTION shows both buttons, and anything else, null
    // included, shows OK only.
    if (jOptionPaneType != null && jOptionPaneType == JOptionPane.OK_CANCEL_OPTION) {
      this.okButton.setVisible(true);
      this.cancelButton.setVisible(true);
    } else {
      this.okButton.setVisible(true);
    }
    fillContentPanel();
    return this.show();
  }

  /**
   * Show a question dialog with yes and no buttons.
   *
   * @param message
   *          the message.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(String message) {
    return this.showQuestion(message, JOptionPane.YES_NO_OPTION);
  }

  /**
   * Show a question dialog.
   *
   * @param message
   *          the message.
   * @param jOptionPaneType
   *          the option pane option.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(String message, int jOptionPaneType) {
    return this.showQuestion(message, jOptionPaneType, null);
  }

  /**
   * Show a question dialog.
   *
   * @param message
   *          the message.
   * @param jOptionPaneType
   *          the option pane option.
   * @param additionalComponent
   *          an additional component, placed around the center of the dialog
   * @return the option which was selected.
   */
  public synchronized int showQuestion(
    String message, int jOptionPaneType, JComponent additionalComponent) {
    return this.showQuestion(BasePanel.myIBISConfigurationSuite, message, null, jOptionPaneType, additionalComponent);
  }

  /**
   * Show a question dialog depending on option pane.
   *
   * @param message
   *          the message.
   * @param title
   *          the title of dialog.
   * @param jOptionPaneType
   *          the option pane option.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(String message, String title, int jOptionPaneType) {
    return this.showQuestion(BasePanel.myIBISConfigurationSuite, message, title, jOptionPaneType);
  }

  /**
   * Show a question dialog with yes and no buttons.
   *
   * @param message
   *          the message.
   * @param title
   *          the title of dialog.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(String message, String title) {
    return this.showQuestion(BasePanel.myIBISConfigurationSuite, message, title);
  }

  /**
   * Show a question dialog.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(Component parent, String message) {
    return this.showQuestion(parent, message, null);
  }

  /**
   * Show a question dialog.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message.
   * @return the option which was selected.
   * @param title
   *          the title of dialog.
   */
  public synchronized int showQuestion(Component parent, String message, String title) {
    return this.showQuestion(parent, message, title, JOptionPane.YES_NO_OPTION);
  }

  /**
   * Show a question dialog.
   *
   * @param parent
   *          the parent component.
   *
   * @param message
   *          the message.
   * @param jOptionPaneType
   *          the option pane option.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(Component parent, String message, int jOptionPaneType) {
    return this.showQuestion(parent, message, null, jOptionPaneType);
  }

  /**
   * Show a question dialog.
   *
   * @param parent
   *          the parent component.
   * @param message
   *          the message.
   * @param title
   *          the title.
   * @param jOptionPaneType
   *          the option pane option.
   * @return the option which was selected.
   */
  public synchronized int showQuestion(Component parent, String message, String title, int jOptionPaneType) {
    return showQuestion(parent, message, title, jOptionPaneType, null);
  }

  /**
   * Show a question dialog.
   *
   * @param parent
   *          the parent component.
   * @param message
   *          the message.
   * @param title
   *          the title.
   * @param jOptionPaneType
   *          the option pane option.
   * @param additionalComponent
   *          an additional component, placed around the center of the dialog
   * @return the option which was selected.
   */
  public synchronized int showQuestion(
    Component parent, String message, String title, int jOptionPaneType, JComponent additionalComponent) {
    TRACER.debug("showQuestion(parent=..."
      + ", message=" + message
      + ", title=" + title
      + ", jOptionPaneType=" + jOptionPaneType
      + ", additionalComponent=" + additionalComponent
      + ")");

    cleanContentPanel();
    updateButtonTexts();

    this.parent = parent;
    this.iconLabel.setIcon(this.questionIcon);
    this.title = (title != null) ? title : BasePanel.getLangString("MessageDialogQuestion");
    this.additionalComponent = additionalComponent;
    if (this.additionalComponent != null) {
      this.additionalComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
      this.textAreaPanel.add(this.additionalComponent, BorderLayout.CENTER);
    }
    this.textArea.setText(message);
    // YES_NO_OPTION shows Yes and No, and YES_NO_CANCEL_OPTION adds Cancel. Any other value falls
    // back to OK and Cancel.
    if (jOptionPaneType == JOptionPane.YES_NO_OPTION) {
      this.yesButton.setVisible(true);
      this.noButton.setVisible(true);
    } else if (jOptionPaneType == JOptionPane.YES_NO_CANCEL_OPTION) {
      this.yesButton.setVisible(true);
      this.noButton.setVisible(true);
      this.cancelButton.setVisible(true);
    } else {
      this.okButton.setVisible(true);
      this.cancelButton.setVisible(true);
    }
    this.fillContentPanel();
    return this.show();
  }

}
