/*
 * A Swing file chooser that restores and saves its last directory, its last selected file and its
 * dialog bounds through WorkSpace properties and DialogBounds. The constructor restores the start
 * directory and bounds, puts localized labels into the UIManager and installs an icon file view.
 * showDialog builds its own modal dialog through createDialog and blocks until approveSelection,
 * cancelSelection or the window-closing listener sets returnValue and captures the dialog's size
 * and location. After the dialog closes, storeFileLocation and storeDialogSize write that state
 * back. In save mode, the typed file name's extension is rewritten to match the chosen
 * IBISFileFilter, both when the filter changes and again just before approval.
 */
package com.velnonex.ibis.configuration.ui.filechooser;

import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.FileChooserOptions;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * A JFileChooser that remembers the last searched directory. By inheriting from
 * the JFileChooser it wraps several methods of its super class as well as its
 * super super class JComponent.
 * 
 */
public class IBISFileChooser extends JFileChooser implements I_IBISComponent {
  /**
   * Holds a dialog only while showDialog is displaying it; approveSelection and cancelSelection
   * check for null because they can also run when no dialog from showDialog is open.
   */
  private JDialog dialog;
  /**
   * Result of the last showDialog: it stays ERROR_OPTION unless approve, cancel or closing the
   * window sets APPROVE_OPTION or CANCEL_OPTION.
   */
  private int returnValue = -1;
  private String componentName = "";
  /**
   * Gates storeFileLocation; when false, an approved choice does not overwrite the stored
   * directory or file.
   */
  private boolean memorizeLastDirectory = true;
  /**
   * Gates both reuse of the stored bounds in createDialog and writing them back in
   * storeDialogSize.
   */
  private boolean keepSize = true;

  /**
   * Loaded from the stored FileChooserOptions.Bounds and refreshed from the open dialog by
   * setDialogSizeAndLocation.
   */
  private Point lastLocation;
  private Dimension lastSize;

  public IBISFileChooser() {
    this("");
  }

  public IBISFileChooser(String dialogTitle) {
    setDialogTitle(dialogTitle);
    // Starts in the stored last directory, or in the workspace user directory when none is stored.
    setCurrentDirectory(getLastDirectory());
    DialogBounds dialogBounds = new DialogBounds(FileChooserOptions.Bounds);
    lastLocation = dialogBounds.getLocation();
    lastSize = dialogBounds.getSize();
    // UIManager defaults are global, so these localized labels are shared by every file chooser
    // whose UI reads them later, not only by this instance.
    setUILookAndFeel();
    setFileView(createDecoratedFileView());
  }

  /**
   * Creates a file view which shows icons for a bunch of file suffixes in the file chooser.
   * 
   * @return a file view with icons
   */
  private IconFileView createDecoratedFileView() {
    // Keys are suffixes without the leading dot, unlike the extensions of the IBISFileFilter
    // classes; gz, tar, tgz and zip share one icon.
    IconFileView fileView = new IconFileView();
    fileView.putIcon("csv", ImageServer.getInstance().getImageIcon(IconConstants.FILE_CSV));
    fileView.putIcon("dtd", ImageServer.getInstance().getImageIcon("16x16/colored/fc_dtd_16.png"));
    fileView.putIcon("gz", ImageServer.getInstance().getImageIcon("16x16/colored/fc_zip_16.png"));
    fileView.putIcon("jar", ImageServer.getInstance().getImageIcon("16x16/colored/fc_jar_16.png"));
    fileView.putIcon("log", ImageServer.getInstance().getImageIcon("16x16/colored/fc_log_16.png"));
    fileView.putIcon("tar", ImageServer.getInstance().getImageIcon("16x16/colored/fc_zip_16.png"));
    fileView.putIcon("tgz", ImageServer.getInstance().getImageIcon("16x16/colored/fc_zip_16.png"));
    fileView.putIcon("txt", ImageServer.getInstance().getImageIcon("16x16/colored/fc_txt_16.png"));
    fileView.putIcon("xls", ImageServer.getInstance().getImageIcon(IconConstants.FILE_EXCEL));
    fileView.putIcon("xml", ImageServer.getInstance().getImageIcon("16x16/colored/fc_xml_16.png"));
    fileView.putIcon("xsd", ImageServer.getInstance().getImageIcon("16x16/colored/fc_xsd_16.png"));
    fileView.putIcon("xsl", ImageServer.getInstance().getImageIcon("16x16/colored/fc_xsl_16.png"));
    fileView.putIcon("zip", ImageServer.getInstance().getImageIcon("16x16/colored/fc_zip_16.png"));
    return fileView;
  }

  private void setUILookAndFeel() {
    UIManager.put("FileChooser.openButtonText", getLangString("Open"));
    UIManager.put("FileChooser.openButtonToolTipText", getLangString("OpenButtonToolTip"));
    UIManager.put("FileChooser.cancelButtonText", getLangString("Cancel"));
    UIManager.put("FileChooser.cancelButtonToolTipText", getLangString("CancelButtonToolTip"));
    UIManager.put("FileChooser.helpButtonText", getLangString("Help"));
    UIManager.put("FileChooser.helpButtonToolTipText", getLangString("Help"));
    UIManager.put("FileChooser.saveButtonText", getLangString("Save"));
    UIManager.put("FileChooser.saveButtonToolTipText", getLangString("SaveButtonToolTip"));
    UIManager.put("FileChooser.saveInLabelText", getLangString("SaveIn"));
    UIManager.put("FileChooser.fileNameLabelText", getLangString("FileName"));
    UIManager.put("FileChooser.fileDescriptionText", getLangString("GenericFile"));
    UIManager.put("FileChooser.filesOfTypeLabelText", getLangString("FilesOfType"));
    UIManager.put("FileChooser.detailsViewButtonAccessibleName",
        getLangString("DetailsView"));
    UIManager.put("FileChooser.homeFolderToolTipText", getLangString("HomeFolder"));
    UIManager.put("FileChooser.homeFolderAccessibleName", getLangString("HomeFolder"));
    UIManager.put("FileChooser.newFolderErrorText", getLangString("NewFolderError"));
    UIManager.put("FileChooser.newFolderErrorText", getLangString("NewFolderError"));
    UIManager.put("FileChooser.newFolderAccessibleName", getLangString("NewFolder"));
    UIManager.put("FileChooser.newFolderToolTipText", getLangString("NewFolderToolTip"));
    UIManager.put("FileChooser.windowsNewFolderText", getLangString("NewFolder"));
    UIManager.put("FileChooser.directoryDescriptionText", getLangString("Directory"));
    UIManager.put("FileChooser.updateButtonText", getLangString("Update"));
    UIManager.put("FileChooser.updateButtonToolTipText", getLangString("Refresh"));
    UIManager.put("FileChooser.upFolderAccessibleName", getLangString("Up"));
    UIManager.put("FileChooser.upFolderToolTipText", getLangString("UpFolderToolTip"));
    UIManager.put("FileChooser.lookInLabelText", getLangString("LookIn"));
    UIManager.put("FileChooser.acceptAllFileFilterText", getLangString("AcceptAllFileFilter"));
    UIManager.put("FileChooser.listViewButtonToolTipText", getLangString("Show"));
    UIManager.put("FileChooser.listViewButtonAccessibleName", getLangString("Show"));
    UIManager.put("FileChooser.detailsViewButtonToolTipText", getLangString("DetailsView"));

  }

  /**
   * The selected directory of the {@link JFileChooser} is memorized.<BR>
   * If the directory change should not be memorized, pass {@code false} to this
   * method.<BR>
   * Default is {@code true}.<BR>
   * 
   * @param memorizeLastDirectory
   */
  public void memorizeLastDirectory(boolean memorizeLastDirectory) {
    this.memorizeLastDirectory = memorizeLastDirectory;
  }

  private static File getLastSelectedFile() {
    // An unset property yields null, and reselectPreviousSelectedFile then leaves the current
    // selection unchanged.
    String lastFile = WorkSpace.getStringProperty(FileChooserOptions.LastFile);
    if (StringUtil.isSet(lastFile)) {
      return new File(lastFile);
    } else {
      return null;
    }
  }

  public static void keepAsLastSelectedFile(File file) {
    // A null file is ignored, so the previously stored path remains.
    if (file != null) {
      WorkSpace.setStringProperty(FileChooserOptions.LastFile, file.getAbsolutePath());
    }
  }

  public void reselectPreviousSelectedFile() {
    File lastSelectedFile = getLastSelectedFile();
    if (lastSelectedFile != null) {
      setSelectedFile(lastSelectedFile);
    }
  }

  /**
   * Returns the stored Directory from the last filechooser invocation. If no
   * such directory has been stored yet, the workspace user directory is
   * returned.
   * 
   * @return directory
   */
  public static File getLastDirectory() {
    String lastDirectory = WorkSpace.getStringProperty(FileChooserOptions.LastDirectory);
    if (StringUtil.isSet(lastDirectory)) {
      return new File(lastDirectory);
    } else {
      return WorkSpace.getDirectoryUser();
    }
  }

  public static void keepAsLastDirectory(String directory) {
    // Stores the path string as given, without checking that it exists.
    WorkSpace.setStringProperty(FileChooserOptions.LastDirectory, directory);
  }

  /**
   * If false, size and position will be set to default value.
   */
  public void setKeepSize(boolean keepSize) {
    this.keepSize = keepSize;
  }

  @Override
  public int showSaveDialog(Component parent) throws HeadlessException {
    // add a listener that watches the chosen file filter. if its a different one (csv, excel), then
    // the extension of the enter filename will be corrected given the chosen file filter
    addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY,
        e -> {
          // Runs on every filter change while the save dialog is open, so switching from a CSV
          // filter to an Excel filter rewrites the typed name's extension at once.
          Object chosenFileFilter = e.getNewValue();
          if (chosenFileFilter instanceof FileFilter) {
            applyNewFileExtension((FileFilter) chosenFileFilter);
          }
        });
    // Applies the initial filter's extension once before showing, so a preselected file name
    // already carries it.
    applyNewFileExtension(getFileFilter());
    return super.showSaveDialog(parent);
  }

  private void applyNewFileExtension(FileFilter fileFilter) {
    // Non-IBIS filters, such as the accept-all filter, and IBIS filters without extensions leave
    // the file name unchanged.
    if (!(fileFilter instanceof IBISFileFilter ibisFileFilter)) {
      return;
    }
    if (!ibisFileFilter.hasExtensions()) {
      return;
    }
    // Only the first extension counts, so AllXmlFileFilter always forces ".xml", even when the
    // name ends in another extension that the filter lists.
    String newFileExtension = ibisFileFilter.getExtensions()[0];
    File selectedFile = getSelectedFile();
    // Text typed in the file name field is not yet the selected file, so with a BasicFileChooserUI
    // the typed name is read and resolved against the current directory, and it overrides
    // getSelectedFile.
    if (getUI() instanceof BasicFileChooserUI) {
      BasicFileChooserUI fileChooserUI = (BasicFileChooserUI) getUI();
      String fileName = fileChooserUI.getFileName();
      if (StringUtil.isSet(fileName)) {
        selectedFile = new File(getCurrentDirectory(), fileName);
      }
    }

    // With no typed name and no selected file, nothing is changed.
    if (selectedFile != null) {
      File file = createFileWithFileFilterExtension(selectedFile, newFileExtension);
      setSelectedFile(file);
    }
  }

  private File createFileWithFileFilterExtension(File file, String newFileExtension) {
    String filePath = file.getAbsolutePath();
    String currentFileExtension = FileUtil.getFileExtension(file);
    // Cuts as many characters from the end as FileUtil.getFileExtension returns and appends the
    // new extension; if it returns ".csv" for report.csv, an Excel filter gives report.xls.
    String absolutePathWithNewFileExtension = filePath.substring(0,
        filePath.length() - currentFileExtension.length())
        + newFileExtension;
    return new File(absolutePathWithNewFileExtension);
  }

  @Override
  public int showDialog(Component parent, String approveButtonText) {
    // A null text keeps the current dialog type and approve button text.
    if (approveButtonText != null) {
      setApproveButtonText(approveButtonText);
      setDialogType(JFileChooser.CUSTOM_DIALOG);
    }

    // Rescans so that files created since the chooser was last shown appear in the list.
    rescanCurrentDirectory();

    returnValue = JFileChooser.ERROR_OPTION;

    // Goes through this class's createDialog override, which applies the stored bounds or centers
    // on the parent.
    dialog = createDialog(parent);
    Window owner = (Window) dialog.getParent();
    WindowAdapter ownerListener = onTopAndBehindOfWorkbench(owner, dialog);
    returnValue = JFileChooser.ERROR_OPTION;

    // The dialog is modal, so this blocks until approveSelection or cancelSelection hides it or
    // its window is closed; returnValue is final by then.
    dialog.setVisible(true);
    dialog.dispose();
    // Removed, so the owner does not keep the closed dialog alive.
    owner.removeWindowListener(ownerListener);
    dialog = null;
    // Runs after the dialog is gone and relies on lastLocation and lastSize, which were captured
    // while it was still open.
    storeFileLocation();
    storeDialogSize();

    return returnValue;
  }

  private void storeFileLocation() {
    // Only an approved choice, and only with memorizing enabled, updates the stored directory and
    // file.
    if (returnValue == JFileChooser.APPROVE_OPTION) {
      if (memorizeLastDirectory) {
        keepAsLastDirectory(getCurrentDirectory().getAbsolutePath());
        keepAsLastSelectedFile(getSelectedFile());
      }
    }
  }

  private void storeDialogSize() {
    if (keepSize) {
      DialogBounds dialogBounds = new DialogBounds(FileChooserOptions.Bounds);
      dialogBounds.keep(lastLocation, lastSize);
    }
  }

  /**
   * Keeps the dialog always on top while its owner window is focused and lets it
   * go to the back while another window has focus.
   */
  private WindowAdapter onTopAndBehindOfWorkbench(Window owner, final JDialog dialog) {
    // Registered on the owner window; showDialog removes it again once the dialog is closed.
    WindowAdapter ownerListener = new WindowAdapter() {
      @Override
      public void windowLostFocus(WindowEvent e) {
        dialog.setAlwaysOnTop(false);
      }

      @Override
      public void windowGainedFocus(WindowEvent e) {
        dialog.setAlwaysOnTop(true);
      }
    };
    owner.addWindowListener(ownerListener);
    return ownerListener;
  }

  /**
   * Performs in one call the same two steps that showDialog performs through storeFileLocation and
   * storeDialogSize.
   */
  private void saveDialogUIState() {
    if (returnValue == JFileChooser.APPROVE_OPTION) {
      if (memorizeLastDirectory) {
        keepAsLastDirectory(getCurrentDirectory().getAbsolutePath());
        keepAsLastSelectedFile(getSelectedFile());
      }
    }

    if (keepSize) {
      DialogBounds dialogBounds = new DialogBounds(FileChooserOptions.Bounds);
      dialogBounds.keep(lastLocation, lastSize);
    }
  }

  @Override
  protected JDialog createDialog(Component parent) {
    JDialog chooserDialog = buildDialogComponent(parent);
    Container contentPane = chooserDialog.getContentPane();
    contentPane.setLayout(new BorderLayout(5, 5));
    contentPane.add(this, BorderLayout.CENTER);

    // Stored bounds are reused only when keepSize is set and both values exist; otherwise the
    // dialog is packed and centered on the parent.
    if (keepSize && lastSize != null && lastLocation != null) {
      chooserDialog.setSize(lastSize);
      chooserDialog.setLocation(lastLocation);
    } else {
      chooserDialog.pack();
      chooserDialog.setLocationRelativeTo(parent);
    }
    return chooserDialog;
  }

  private JDialog buildDialogComponent(Component parent) {
    Frame frame = ComponentUtils.getFrame(parent);
    String title = getUI().getDialogTitle(this);
    // Modal, which is what makes showDialog block on setVisible.
    JDialog chooserDialog = new JDialog(frame, title, true);
    chooserDialog.setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
    chooserDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing through the window frame counts as a cancel, and the bounds are captured before
        // the dialog disappears.
        returnValue = JFileChooser.CANCEL_OPTION;
        setDialogSizeAndLocation();
      }
    });
    return chooserDialog;
  }

  @Override
  public void approveSelection() {
    // Bounds are captured first, so they are remembered even when a save dialog stays open.
    setDialogSizeAndLocation();
    // In a save dialog, declining to overwrite returns without hiding or firing, so the user can
    // choose another name.
    if (keepSaveDialogOpen()) {
      return;
    }
    returnValue = JFileChooser.APPROVE_OPTION;
    if (dialog != null) {
      dialog.setVisible(false);
    }
    fireActionPerformed(JFileChooser.APPROVE_SELECTION);
  }

  private boolean keepSaveDialogOpen() {
    if (getDialogType() != JFileChooser.SAVE_DIALOG) {
      return false;
    }

    // Enforces the filter's extension again right before the overwrite check, so the check sees
    // the final file name.
    applyNewFileExtension(getFileFilter());

    boolean shouldOverwriteFile = FileUtil.shouldOverwriteFile(this, getSelectedFile());
    // Inverts the answer: a refused overwrite keeps the dialog open.
    return !shouldOverwriteFile;
  }

  @Override
  public void cancelSelection() {
    setDialogSizeAndLocation();
    returnValue = JFileChooser.CANCEL_OPTION;
    if (dialog != null) {
      dialog.setVisible(false);
    }
    fireActionPerformed(CANCEL_SELECTION);
  }

  /**
   * Creates a file chooser dialog to select a file. You can determine various filter types you are interested
   * in: e.g. zip, xml, etc. Or you can leave out a file filter, thus you'll select a non filtered file.
   * @param parent parent where the dialog is centered
   * @param title title of the selection window
   * @param fileFilter file filter or NULL
   * 
   * @return selected file or null
   */
  public static File selectFile(Component parent, String title, FileFilter fileFilter) {
    // A null filter leaves the chooser's default filter in place; the result is null unless the
    // user approves.
    IBISFileChooser fileChooser = new IBISFileChooser(title);
    if (fileFilter != null) {
      fileChooser.setFileFilter(fileFilter);
    }
    if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      return fileChooser.getSelectedFile();
    } else {
      return null;
    }
  }

  /**
   * Creates a file chooser dialog to select a directory or a file. You can determine various file
   * filter types you are interested in: e.g. zip, xml, etc.
   * 
   * @param parent parent where the dialog is centered
   * @param title title of the selection dialog
   * @param fileFilter file filter or NULL
   * 
   * @return selected file or null
   */
  public static File selectDirectoryOrFile(Component parent, String title, FileFilter fileFilter) {
    IBISFileChooser fileChooser = new IBISFileChooser(title);
    // Allows directories as well as files to be approved.
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    if (fileFilter != null) {
      fileChooser.setFileFilter(fileFilter);
    }
    if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      return fileChooser.getSelectedFile();
    } else {
      return null;
    }
  }

  /**
   * Activates an anti-aliasing functionality.
   * 
   * @param g
   */
  public static void activateAntiAliasing(Graphics g) {
    // Non-Graphics2D contexts are left unchanged.
    if (g instanceof Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }
  }

  @Override
  public void paint(Graphics g) {
    // Hints are set before painting so that the chooser's own drawing uses them.
    activateAntiAliasing(g);
    super.paint(g);
  }

  @Override
  public String getComponentName() {
    return componentName;
  }

  @Override
  public String getName() {
    // An explicit Swing name wins; otherwise a name is built from the parent's name, e.g. parent
    // "ImportPanel" with component name "source" gives "ImportPanel.source.FileChooser", and no
    // parent with an empty component name gives "null.FileChooser".
    if (StringUtil.isSet(super.getName())) {
      return super.getName();
    }

    String parentName = "null";
    if (getParent() != null) { // parent can be null
      parentName = getParent().getName();
    }
    if (StringUtil.isSet(getComponentName())) {
      return parentName + "." + getComponentName() + ".FileChooser";
    } else {
      return parentName + ".FileChooser";
    }
  }

  @Override
  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  private void setDialogSizeAndLocation() {
    // Captures bounds only while a dialog is open; otherwise the previously loaded values stay.
    if (keepSize && dialog != null) {
      lastSize = dialog.getSize();
      lastLocation = dialog.getLocation();
    }
  }

  private String getLangString(String key) {
    return BasePanel.getLangString(key); 
  }
}
