/*
 * Builds the wizard page that sets where and how the file connector writes its output, and moves
 * those settings between Swing controls and the wizard model. Three radio buttons pick the output
 * style (DATA, XML or ZIP). Their item listeners show or hide the file, write-mode, ZIP-encoding
 * and permission groups and switch which text fields are mandatory. initializePanel must run
 * first, since it creates every component the other methods touch. setFields then loads the model
 * into the controls and savePanel writes them back under the same property keys, while nine
 * permission check boxes keep a three-digit octal string in a read-only field current through
 * listeners sharing the octalValue array.
 */
package com.velnonex.ibis.plugins.file.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.file.FileConnectorClient;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OutputPanel extends ConnectorWizardBasePanel {

  /**
   * Model property keys used by both setFields and savePanel; the file name key is also the
   * component name given to the file name field.
   */
  private static final String PROPERTY_KEY_FILENAME = "FileName";
  private static final String PROPERTY_KEY_USEFILENAMEFROMWF = "UseFileNameFromWF";
  private static final String PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF = "UseFileWildcardNameFromWF";

  private IBISJTextField fTxtFolderName;
  private IBISJTextField fTxtDirName;
  private IBISJTextField fTxtFileName;
  private IBISJCheckBox fCkbuseFileNameFromWF;
  private IBISJCheckBox fCkbUseFileWildcardNameFromWF;
  private IBISJCheckBox fCkbPassDataThrough;
  private IBISJRadioButton fRbtnAppendData;
  private IBISJRadioButton fRbtnOverwriteData;
  private IBISJRadioButton fRbtnData;
  private IBISJRadioButton fRbtnIBISDirectory;
  private IBISJRadioButton fRbtnZip;
  private IBISJRadioButton fRbtnSkipOverwriteData;
  private IBISJCheckBox fCkbMkDirs;
  private IBISJCheckBox fCkbRenameDir;
  private IBISJCheckBox fCkbSafeWriting;

  private IBISJTextField txtPermissionValue;
  private IBISJCheckBox chbxFilePermission;
  private IBISJCheckBox chbxOwnerWrite;
  private IBISJCheckBox chbxOwnerRead;
  private IBISJCheckBox chbxOwnerExecute;
  private IBISJCheckBox chbxGroupWrite;
  private IBISJCheckBox chbxGroupRead;
  private IBISJCheckBox chbxGroupExecute;
  private IBISJCheckBox chbxOthersWrite;
  private IBISJCheckBox chbxOthersRead;
  private IBISJCheckBox chbxOthersExecute;

  private IBISJComboBox fCmbZipEncoding;
  private IBISJPanel fFilePanel;
  private IBISJPanel fWriteModePanel;
  private DialogPanel fZipEncodingPanel;
  private IBISJPanel permissionOutputPanel;


  /**
   * Octal digits shown in the permission field: index 0 owner, 1 group, 2 others. The owner, group
   * and others listeners each write only their own index and then rebuild the text from the first
   * three entries.
   */
  private final int[] octalValue = new int[4];
  /**
   * Permission string as last loaded by setFields; savePanel reads the text field, not this value.
   */
  private String permissionValue;


  /**
   * Only the title is set here; all components are built later in initializePanel.
   */
  public OutputPanel() {
    setTitle(getLangString("FileConnectorOutputInfoTitle"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return getLangString("FileConnectorOutputInfoText");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardErrors validatePanel() {
    // Collects every missing input in one WizardErrors object, each error tied to the field it
    // concerns, instead of returning at the first problem.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // In DATA style a file name is required unless the name-from-WF box is ticked, and the folder
    // may stay empty. In XML and ZIP style only the folder name is checked. Text that is blank
    // after trimming counts as missing.
    if (fRbtnData.isSelected()) {
      if (StringUtil.isNotSet(fTxtFileName.getText().trim()) && !fCkbuseFileNameFromWF.isSelected()) {
        errors.addError(getLangString("FileConnectorMissingFilename"), fTxtFileName);
      }
    } else {
      if (StringUtil.isNotSet(fTxtFolderName.getText().trim())) {
        errors.addError(getLangString("FileConnectorMissingFoldername"), fTxtFolderName);
      }
    }
    // Checked for every style: with renaming ticked the target directory name must not be blank,
    // so a field holding only spaces adds an error.
    if (fCkbRenameDir.isSelected() && StringUtil.isNotSet(fTxtDirName.getText().trim())) {
      errors.addError(FileConnectorClient.getLangString("FileConnectorMissingRenameFolder"), fTxtDirName);
    }

    return errors;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initializePanel() {
    DialogPanel panel = new DialogPanel();

    // The subpanels are created before the input-format panel because its radio listeners, and the
    // selection of DATA inside createInputFormatPanel, reach into fFilePanel, fWriteModePanel,
    // fZipEncodingPanel, permissionOutputPanel and the folder, file and rename fields; building
    // them afterwards would leave those fields null when the DATA listener first runs.
    IBISJPanel folderPanel = createFolderPanel();
    fFilePanel = createFilePanel();
    fWriteModePanel = createWriteModePanel();
    fZipEncodingPanel = createEncodingPanel();
    permissionOutputPanel = createFilePermissionPanel();
    IBISJPanel inputFormatPanel = createInputFormatPanel();
    IBISJPanel fileOutputPanel = createFileOutputPanel();

    // Rows are added in display order, which differs from creation order: style choice, ZIP
    // encoding, folder, file, write mode, pass-through, then permissions.
    panel.addAsRow(inputFormatPanel);
    panel.addAsRow(fZipEncodingPanel);
    panel.addAsRow(folderPanel);
    panel.addAsRow(fFilePanel);
    panel.addAsRow(fWriteModePanel);
    panel.addAsRow(fileOutputPanel);
    panel.addAsRow(permissionOutputPanel);

    addScrollable(panel);

    // Runs last because the owner, group and others listeners need the permission check boxes that
    // createFilePermissionPanel has just created.
    addItemListener();

  }

  /**
   * @return {@link IBISJPanel}
   */
  private IBISJPanel createInputFormatPanel() {
    // Builds the three output-style buttons. Each listener acts only on SELECTED events, so the
    // deselection of the previous button does nothing and the newly chosen style alone sets the
    // layout.
    DialogGroupPanel panel = new DialogGroupPanel(
            getLangString("FileConnectorInputStyleConfig"),
            new FlowLayout(FlowLayout.LEADING, 5,0));

    fRbtnData = IBISComponentFactory.createRadioButton(getLangString("FileConnectorContentOutputStyle.DATA")).withName("DATA");
    fRbtnData.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        // The name check matches here whenever the event is SELECTED, since this listener is
        // attached only to the DATA button; DATA shows the file and write-mode groups and marks
        // the file and folder fields mandatory.
        if ("DATA".equals(((IBISJRadioButton) e.getItem()).getComponentName())) {
          fTxtFileName.setMandatory(true);
          fTxtFolderName.setMandatory(true);
          // The rename field follows the rename checkbox, so switching back to DATA restores its
          // editable and mandatory state.
          fTxtDirName.setEditable(fCkbRenameDir.isSelected());
          fTxtDirName.setMandatory(fCkbRenameDir.isSelected());
          fFilePanel.setVisible(true);
          fWriteModePanel.setVisible(true);
          fZipEncodingPanel.setVisible(false);
          fRbtnSkipOverwriteData.setVisible(true);
          permissionOutputPanel.setVisible(true);
        }
      }

    });

    fRbtnIBISDirectory = IBISComponentFactory.createRadioButton(
            getLangString("FileConnectorContentOutputStyle.XML")).withName("XML");
    // XML hides the file group but keeps write mode and permissions visible, and marks the folder
    // mandatory.
    fRbtnIBISDirectory.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          if ("XML".equals(((IBISJRadioButton) e.getItem()).getComponentName())) {
            fTxtFolderName.setMandatory(true);
            fTxtDirName.setMandatory(fCkbRenameDir.isSelected());
            fFilePanel.setVisible(false);
            fWriteModePanel.setVisible(true);
            fZipEncodingPanel.setVisible(false);
            fRbtnSkipOverwriteData.setVisible(true);
            permissionOutputPanel.setVisible(true);
          }
        }
      });


    fRbtnZip = IBISComponentFactory.createRadioButton(
            getLangString("FileConnectorContentOutputStyle.ZIP")).withName("ZIP");
    // ZIP shows the encoding choice and hides write mode and permissions; it leaves the visibility
    // of the skip-overwrite button as it was.
    fRbtnZip.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          if ("ZIP".equals(((IBISJRadioButton) e.getItem()).getComponentName())) {
            fTxtFolderName.setMandatory(true);
            fTxtDirName.setMandatory(fCkbRenameDir.isSelected());
            fFilePanel.setVisible(false);
            fZipEncodingPanel.setVisible(true);
            fWriteModePanel.setVisible(false);
            permissionOutputPanel.setVisible(false);
          }
        }
      });


    // ComponentUtils.group ties the three style buttons together as one choice.
    ComponentUtils.group(fRbtnData, fRbtnIBISDirectory, fRbtnZip);
    // Selecting DATA here fires its listener at once when the state changes, so every panel and
    // field it touches must already exist.
    fRbtnData.setSelected(true);

    panel.addAsRow(fRbtnData, fRbtnIBISDirectory);
    panel.addAsRow(fRbtnZip);

    return panel;
  }

  /**
   * @return a {@link IBISJPanel}
   */
  private IBISJPanel createFolderPanel() {

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorDirConfig"));

    JLabel lblFolderName = new JLabel(getLangString("FileConnectorDirName") + ":");
    // No mandatory flag is set on the folder field here; the style listeners set it, and
    // validatePanel checks it only for the XML and ZIP styles.
    fTxtFolderName = IBISComponentFactory.createTextField().withName("FolderName");
    //empty folder name is allowed. in this case, the current working folder is used
    fTxtFolderName.setHint(getLangString("HintWorkingDirectoryMissing"));

    fCkbMkDirs = IBISComponentFactory.createCheckBox(getLangString("FileConnectorMKDirs")).withName("MkDirs");
    fCkbRenameDir = IBISComponentFactory.createCheckBox(
            FileConnectorClient.getLangString("FileConnectorRenameDirectory")).withName("RenameDir");
    fTxtDirName = IBISComponentFactory.createTextField().withName("RenameDirName");
    // Only a SELECTED event makes the target field editable; any other change locks it. Its
    // mandatory flag is set by the style listeners, not here.
    fCkbRenameDir.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        fTxtDirName.setEditable(fCkbRenameDir.isSelected());
      } else {
        fTxtDirName.setEditable(false);
      }
    });
    // Label on the left, folder field stretching across the rest of the row.
    IBISJPanel dirNamePanel = IBISComponentFactory.createPanel(new BorderLayout(5, 5)).withName("");
    dirNamePanel.add(lblFolderName, BorderLayout.WEST);
    dirNamePanel.add(fTxtFolderName, BorderLayout.CENTER);

    panel.addAsRow(dirNamePanel);
    panel.addAsRow(fCkbMkDirs);
    panel.addAsRow(fCkbRenameDir, fTxtDirName);

    return panel;
  }

  /**
   * @return a {@link IBISJPanel}
   */
  private IBISJPanel createFilePanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorFileConfig"));

    JLabel lblFileName = new JLabel(getLangString("FileConnectorFileName") + ":");
    // Mandatory from the start because DATA is the default style; the listener below lifts this
    // while the name comes from WF.
    fTxtFileName = IBISComponentFactory.createTextField().withName(PROPERTY_KEY_FILENAME);
    fTxtFileName.setMandatory(true);
    fTxtFileName.setHint(getLangString("HintFileNameEmpty"));

    fCkbuseFileNameFromWF = IBISComponentFactory.createCheckBox(
            getLangString("FileConnectorUseNameFromWF")).withName(PROPERTY_KEY_USEFILENAMEFROMWF);
    // Keeps the mandatory mark in step with the checkbox on every change: ticked means not
    // mandatory, unticked means mandatory again.
    fCkbuseFileNameFromWF.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        fTxtFileName.setMandatory(!fCkbuseFileNameFromWF.isSelected());
      }
    });

    fCkbUseFileWildcardNameFromWF = IBISComponentFactory.createCheckBox(
            getLangString("FileConnectorUseWildcardNameFromWF")).withName("UseFileWildCardNameFromWF");

    fCkbSafeWriting =IBISComponentFactory.createCheckBox(getLangString("FileConnectorSafeWriting")).withName("SafeWriting");

        panel.addAsRow(lblFileName, fTxtFileName);
    panel.addAsRow(fCkbUseFileWildcardNameFromWF);
    panel.addAsRow(fCkbuseFileNameFromWF);
    panel.addAsRow(fCkbSafeWriting);

    return panel;
  }

  /**
   * @return {@link IBISJPanel}
   */
  private IBISJPanel createWriteModePanel() {
    DialogGroupPanel panel = new DialogGroupPanel(FileConnectorClient.getLangString("FileConnectorWriteMode"));

    fRbtnOverwriteData = IBISComponentFactory.createRadioButton().withName("OverwriteData");
    JPanel overWriteLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(
            new IBISJLabel(FileConnectorClient.getLangString("FileOverwrite")),
            FileConnectorClient.getLangString("FileConnectorOverwriteBalloon"));

    fRbtnAppendData = IBISComponentFactory.createRadioButton().withName("AppendData");
    JPanel appendLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(
            new IBISJLabel(FileConnectorClient.getLangString("FileConnectorAppendData")),
            FileConnectorClient.getLangString("FileConnectorAppendBalloon"));

    fRbtnSkipOverwriteData = IBISComponentFactory.createRadioButton().withName("SkipIfFileExist");
    // Skip-if-exists is the default write mode; the three mode buttons are grouped below as one
    // choice.
    fRbtnSkipOverwriteData.setSelected(true);
    JPanel skipOverwriteLabel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(
            new IBISJLabel(FileConnectorClient.getLangString("FileConnectorSkipOverwrite")),
            FileConnectorClient.getLangString("FileConnectorSkipOverwriteBalloon"));

    ComponentUtils.group(fRbtnOverwriteData, fRbtnAppendData, fRbtnSkipOverwriteData);

    panel.addAsRow(fRbtnOverwriteData, overWriteLabel);
    panel.addAsRow(fRbtnAppendData, appendLabel);
    panel.addAsRow(fRbtnSkipOverwriteData, skipOverwriteLabel);

    return panel;
  }

  /**
   * @return a {@link DialogPanel}
   */
  private DialogPanel createEncodingPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorZipEncoding"));

    // The factory result is cast to IBISJComboBox so setFields and savePanel can set and read the
    // encoding as a string item.
    fCmbZipEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("ZipEncoding");

    panel.add(fCmbZipEncoding);

    return panel;
  }

  /**
   * @return a {@link IBISJPanel}
   */
  private IBISJPanel createFileOutputPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorOutputStyleConfig"));

    fCkbPassDataThrough = IBISComponentFactory.createCheckBox(
            FileConnectorClient.getLangString("FileConnectorDataPassThrough")).withName("PassDataThrough");

    panel.addAsRow(fCkbPassDataThrough);

    return panel;
  }

  /**
   * @return a {@link IBISJPanel} representing a file permission panel
   */

  private IBISJPanel createFilePermissionPanel() {
      // The header checkbox of this group turns the whole permission feature on or off; the
      // anonymous subclass gives the panel the component name FilePermission, the same word as the
      // model key.
      CheckBoxedGroupPanel panel  = new CheckBoxedGroupPanel(FileConnectorClient.getLangString("PermissionPanelTitle")) {
          @Override
          public String getComponentName() {
              return "FilePermission";
          }
      };
    // Kept as a field so setFields, savePanel and prepareElementsForModeNew can read and set the
    // on/off state.
    chbxFilePermission = panel.getCheckBox();


    String fTxtPermissionHintLabel = FileConnectorClient.getLangString("FileConnectorPermissionHint");
    IBISJLabel ownerLabel = new IBISJLabel(getLangString("OwnerDescription"));
    IBISJLabel groupLabel = new IBISJLabel(getLangString("GroupDescription"));
    IBISJLabel othersLabel = new IBISJLabel(getLangString("OthersDescription"));
    IBISJLabel valueLabel = new IBISJLabel(getLangString("OctalDescription"));
    txtPermissionValue = IBISComponentFactory.createTextField().withName("PermissionValue");

    chbxOwnerRead = IBISComponentFactory.createCheckBox("R").withName("OwnerRead");
    chbxOwnerWrite = IBISComponentFactory.createCheckBox("W").withName("OwnerWrite");
      chbxOwnerExecute = IBISComponentFactory.createCheckBox("X").withName("OwnerExecute");


    chbxGroupRead = IBISComponentFactory.createCheckBox("R").withName("GroupRead");
    chbxGroupWrite = IBISComponentFactory.createCheckBox("W").withName("GroupWrite");
    chbxGroupExecute = IBISComponentFactory.createCheckBox("X").withName("GroupExecute");

    chbxOthersRead = IBISComponentFactory.createCheckBox("R").withName("OthersRead");
    chbxOthersWrite = IBISComponentFactory.createCheckBox("W").withName("OthersWrite");
    chbxOthersExecute = IBISComponentFactory.createCheckBox("X").withName("OthersExecute");

    GradientDescriptionPanel permissionHintPanel = new GradientDescriptionPanel(fTxtPermissionHintLabel, 4, false);
    panel.addAsRow(permissionHintPanel);

    // Each row uses an eight-column grid: a label, the R, W and X boxes, then four empty labels as
    // padding, so the boxes of owner, group and others line up in the left half.
    JPanel ownerPanel = new JPanel(new GridLayout(1, 8));
    ownerPanel.add(ownerLabel);
    ownerPanel.add(chbxOwnerRead);
    ownerPanel.add(chbxOwnerWrite);
    ownerPanel.add(chbxOwnerExecute);
    ownerPanel.add(new JLabel(""));
    ownerPanel.add(new JLabel(""));
    ownerPanel.add(new JLabel(""));
    ownerPanel.add(new JLabel(""));
    panel.addAsRow(ownerPanel);

    JPanel groupPanel = new JPanel(new GridLayout(1, 8));
    groupPanel.add(groupLabel);
    groupPanel.add(chbxGroupRead);
    groupPanel.add(chbxGroupWrite);
    groupPanel.add(chbxGroupExecute);
    groupPanel.add(new JLabel(""));
    groupPanel.add(new JLabel(""));
    groupPanel.add(new JLabel(""));
    groupPanel.add(new JLabel(""));
    panel.addAsRow(groupPanel);


    JPanel othersPanel = new JPanel(new GridLayout(1, 8));
    othersPanel.add(othersLabel);
    othersPanel.add(chbxOthersRead);
    othersPanel.add(chbxOthersWrite);
    othersPanel.add(chbxOthersExecute);
    othersPanel.add(new JLabel(""));
    othersPanel.add(new JLabel(""));
    othersPanel.add(new JLabel(""));
    othersPanel.add(new JLabel(""));
    panel.addAsRow(othersPanel);

    // The value row holds a label and the octal field, padded with six empty labels to the same
    // eight columns.
    JPanel valuePanel = new JPanel(new GridLayout(1, 8));
    valuePanel.add(valueLabel);
    valuePanel.add(txtPermissionValue);
    valuePanel.add(new JLabel(""));
    valuePanel.add(new JLabel(""));
    valuePanel.add(new JLabel(""));
    valuePanel.add(new JLabel(""));
    valuePanel.add(new JLabel(""));
    valuePanel.add(new JLabel(""));
    panel.addAsRow(valuePanel);


    // SELECTED on the header enables the nine boxes and any other change disables them; the octal
    // field's editable state is not changed here.
    chbxFilePermission.addItemListener(e -> enableOrDisablePermission(e.getStateChange() == ItemEvent.SELECTED));
    return panel;
  }



  /**
   * @param filePermission enables or disables permissions panel based on user action
   */
  private void enableOrDisablePermission(boolean filePermission) {
    // Only the enabled state changes; ticks and the octal text stay as they are, so switching the
    // feature off and on again keeps the earlier choice.
    chbxOwnerRead.setEnabled(filePermission);
    chbxOwnerWrite.setEnabled(filePermission);
    chbxOwnerExecute.setEnabled(filePermission);

    chbxGroupRead.setEnabled(filePermission);
    chbxGroupWrite.setEnabled(filePermission);
    chbxGroupExecute.setEnabled(filePermission);

    chbxOthersRead.setEnabled(filePermission);
    chbxOthersWrite.setEnabled(filePermission);
    chbxOthersExecute.setEnabled(filePermission);

  }


  /**
   * This will handle numeric value based on check box state.
   */
  private void addItemListener() {
    // Each call below keeps its own running digit, so the three groups can be wired in any order.
    addItemListenerForOwner();
    addItemListenerForGroup();
    addItemListenerForOthers();

  }

  /**
   *  adds item listener for Others Check boxes to update permission value
   */
  private void addItemListenerForOthers() {

    // A one-element array lets the lambdas change a counter captured from this method, shared by
    // all three Others listeners. The digit is the sum of ticked weights, read 4, write 2, execute
    // 1, kept by adding on SELECTED and subtracting on any other change rather than recounted from
    // the boxes.
    int[] permValue = new int[1];
      chbxOthersRead.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 4;
          } else {
              permValue[0] -= 4;
          }
          // Example: ticking others read and then write moves this digit 0, 4, 6; with owner 6 and
          // group 4 the field then shows 646.
          octalValue[2] = permValue[0];
          // The leading empty string makes each + join the digits as text; without it the three
          // ints would be summed, giving 16 instead of 646.
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });

      chbxOthersWrite.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 2;
          } else {
              permValue[0] -= 2;
          }
          octalValue[2] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });

      chbxOthersExecute.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 1;
          } else {
              permValue[0] -= 1;
          }
          octalValue[2] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });
  }


  /**
   *  adds itemListener for group Check Boxes to update permission value
   */
  private void addItemListenerForGroup() {
    // Same scheme as for others, writing the middle digit: group read plus execute ticked gives 4
    // + 1 = 5 at index 1.
    int[] permValue = new int[1];
      chbxGroupRead.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 4;
          } else {
              permValue[0] -= 4;
          }
          octalValue[1] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });

      chbxGroupWrite.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 2;
          } else {
              permValue[0] -= 2;
          }
          octalValue[1] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });

      chbxGroupExecute.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 1;
          } else {
              permValue[0] -= 1;
          }
          octalValue[1] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });
  }



  /**
   * adds item listener for owner checkboxes to update permission value
   */
  private void addItemListenerForOwner() {
    // Same scheme for the first digit: owner read, write and execute together give 4 + 2 + 1 = 7,
    // so with group 5 and others 5 the field reads 755.
    int[] permValue = new int[1];

      chbxOwnerRead.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 4;
          } else {
              permValue[0] -= 4;
          }
          octalValue[0] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });


      chbxOwnerWrite.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 2;
          } else {
              permValue[0] -= 2;
          }
          octalValue[0] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });

      chbxOwnerExecute.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
              permValue[0] += 1;
          } else {
              permValue[0] -= 1;
          }
          octalValue[0] = permValue[0];
          txtPermissionValue.setText("" + octalValue[0] + octalValue[1] + octalValue[2]);
      });
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void prepareComponents() {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareElementsForModeEdit() {
    // Edit mode loads the stored settings only after the base class has prepared the mode.
    super.prepareElementsForModeEdit();
    setFields();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareElementsForModeNew() {
    super.prepareElementsForModeNew();
    // New configurations start in DATA style with UTF-8 for ZIP, pass-through on and the
    // permission feature off. The encoding panel is hidden here too, since the DATA listener runs
    // only when the selection actually changes.
    fRbtnData.setSelected(true);
    fCmbZipEncoding.setSelectedItem("UTF-8");
    fZipEncodingPanel.setVisible(false);
    fCkbPassDataThrough.setSelected(true);

    chbxFilePermission.setSelected(false);
    // The octal field stays read-only, so its digits change only through the permission boxes.
    txtPermissionValue.setEditable(false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareElementsForModeView() {
    // View mode fills the controls through the same setFields as edit mode.
    super.prepareElementsForModeView();
    setFields();
  }

  /**
   * Fills the panel components from the model properties.
   */
  protected void setFields() {

    // The stored DATA, XML and ZIP flags are applied first; a missing flag counts as false.
    fRbtnData.setSelected(getModel().getBoolProperty("DATA", false));
    fRbtnIBISDirectory.setSelected(getModel().getBoolProperty("XML", false));
    fRbtnZip.setSelected(getModel().getBoolProperty("ZIP", false));
    // Only when none of the three flags exists does InputStyle decide, ignoring case: DATA or XML
    // pick that button, and anything else, including no InputStyle at all, picks ZIP.
    if (
            (getModel().getProperty("DATA") == null) &&
                    (getModel().getProperty("XML") == null) &&
                    (getModel().getProperty("ZIP") == null)) {
      if (isInputStyleDataNotNull()) {
        fRbtnData.setSelected(true);
      } else if (isInputStyleXmlNotNull()) {
        fRbtnIBISDirectory.setSelected(true);
      } else {
        fRbtnZip.setSelected(true);
      }
    }


    // Hides the encoding panel unless InputStyle equals ZIP exactly, compared case-sensitively.
    // This runs after the style listeners above, which may have shown it.
    if (
            (getModel().getProperty("InputStyle") == null) ||
                    (
                            (getModel().getProperty("InputStyle") != null) &&
                                    !getModel().getProperty("InputStyle").equals("ZIP"))) {
      fZipEncodingPanel.setVisible(false);
    }
    // The encoding falls back to UTF-8 when the model has none, as after saving in DATA or XML
    // style, where savePanel removes zipEncoding.
    fCmbZipEncoding.setSelectedItem(getModel().getProperty("zipEncoding", "UTF-8"));

    String origFileName = getModel().getProperty(PROPERTY_KEY_FILENAME, "");
    // FileName holds folder and file together and is split at the last backslash, or at the last
    // slash when there is no backslash. Example: C:\out\a.txt gives folder C:\out and file a.txt;
    // data/in/a.txt gives data/in and a.txt.
    if (origFileName.indexOf("\\") != -1) {
      this.fTxtFolderName.setText(origFileName.substring(0, origFileName.lastIndexOf("\\")));
      this.fTxtFileName.setText(origFileName.substring(origFileName.lastIndexOf("\\") + 1));
    } else if (origFileName.indexOf("/") != -1) {
      this.fTxtFolderName.setText(origFileName.substring(0, origFileName.lastIndexOf("/")));
      this.fTxtFileName.setText(origFileName.substring(origFileName.lastIndexOf("/") + 1));
    } else {
      // With no separator the whole value becomes the file name and the folder field is left as it
      // was.
      fTxtFileName.setText(origFileName);
    }
    // An empty folder after splitting, as with a bare name or /a.txt, is taken from DirectoryName,
    // which savePanel stores for the XML and ZIP styles.
    if (fTxtFolderName.getText().length() == 0) {
      fTxtFolderName.setText(getModel().getProperty("DirectoryName", ""));
    }

    fCkbMkDirs.setSelected(getModel().getBoolProperty("mkDirs", false));
    fCkbRenameDir.setSelected(getModel().getBoolProperty("renameDir", false));
    // The target name is read from the model only while the field is empty, so text already in it
    // is kept.
    if (fCkbRenameDir.isSelected() && (fTxtDirName.getText().length() == 0)) {
      fTxtDirName.setText(getModel().getProperty("RenameDirectoryTo", ""));
    }
    fCkbPassDataThrough.setSelected(getModel().getBoolProperty("DataPassThrough", false));
    fCkbuseFileNameFromWF.setSelected(getModel().getBoolProperty(PROPERTY_KEY_USEFILENAMEFROMWF, false));
    fRbtnAppendData.setSelected(getModel().getBoolProperty("AppendData", false));
    fRbtnOverwriteData.setSelected(getModel().getBoolProperty("OverwriteData", false));
    fRbtnSkipOverwriteData.setSelected(getModel().getBoolProperty("SkipIfFileExist", false));
    fCkbSafeWriting.setSelected(getModel().getBoolProperty("SafeWriting",false));
    fCkbUseFileWildcardNameFromWF.setSelected(getModel().getBoolProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF, false));
    chbxFilePermission.setSelected(getModel().getBoolProperty("FilePermission", false));
    // Without stored flags, the defaults follow the digits of the stored value. When no value is
    // stored they are owner R+W, group R and others R, matching the default "644" (4+2, 4, 4).
    String storedPermission = getModel().getProperty("PermissionValue", "644");
    // A stored flag for a box takes priority; permissionBit only supplies the default when that
    // key is absent. Each box whose state changes here fires its counting listener.
    chbxOwnerRead.setSelected(getModel().getBoolProperty("OwnerRead", permissionBit(storedPermission, 0, 4, true)));
    chbxOwnerWrite.setSelected(getModel().getBoolProperty("OwnerWrite", permissionBit(storedPermission, 0, 2, true)));
    chbxOwnerExecute.setSelected(getModel().getBoolProperty("OwnerExecute", permissionBit(storedPermission, 0, 1, false)));

    chbxGroupRead.setSelected(getModel().getBoolProperty("GroupRead", permissionBit(storedPermission, 1, 4, true)));
    chbxGroupWrite.setSelected(getModel().getBoolProperty("GroupWrite", permissionBit(storedPermission, 1, 2, false)));
    chbxGroupExecute.setSelected(getModel().getBoolProperty("GroupExecute", permissionBit(storedPermission, 1, 1, false)));

    chbxOthersRead.setSelected(getModel().getBoolProperty("OthersRead", permissionBit(storedPermission, 2, 4, true)));
    chbxOthersWrite.setSelected(getModel().getBoolProperty("OthersWrite", permissionBit(storedPermission, 2, 2, false)));
    chbxOthersExecute.setSelected(getModel().getBoolProperty("OthersExecute", permissionBit(storedPermission, 2, 1, false)));

    // The counting listeners fired above rewrite this field, so the stored value, or 644, is then
    // written over it to show exactly what was saved.
    txtPermissionValue.setText(getModel().getProperty("PermissionValue", "644"));
    setPermissionValue(getModel().getProperty("PermissionValue", "644"));

    txtPermissionValue.setEditable(false);

    // older configurations without the FilePermission flag: a non-default value enables it
    if (getModel().getProperty("PermissionValue") != null &&
            !"644".equals(getModel().getProperty("PermissionValue")) &&
            getModel().getProperty("FilePermission")==null) {
      chbxFilePermission.setSelected(true);
    }
    // Applies the final on/off state to the nine boxes, after the older-configuration rule may
    // have switched it on.
    enableOrDisablePermission(chbxFilePermission.isSelected());

  }

  /**
   * Reads one permission bit from a three-digit octal string: digit 0 is owner, 1 group, 2 others,
   * and weight 4, 2 or 1 selects read, write or execute. Null or anything other than exactly three
   * digits 0 to 7 returns the fallback.
   */
  private boolean permissionBit(String value, int digit, int weight, boolean fallback) {
    if (value == null || !value.matches("[0-7]{3}")) {
      return fallback;
    }
    // Example: value 750, digit 1, weight 4: the character 5 becomes 5, and 5 & 4 = 4, so true;
    // weight 2 gives 5 & 2 = 0, so false. A four-digit value such as 0755 fails the pattern and
    // returns the fallback.
    return ((value.charAt(digit) - '0') & weight) != 0;
  }

  /**
   * True when InputStyle is present and equals XML ignoring case; setFields consults it only when
   * no DATA, XML or ZIP flag is stored.
   */
  private boolean isInputStyleXmlNotNull() {
    return (getModel().getProperty("InputStyle") != null) &&
            (getModel().getProperty("InputStyle").equalsIgnoreCase("XML"));
  }

  /**
   * Same test for DATA, used before the XML check so DATA wins when both could apply.
   */
  private boolean isInputStyleDataNotNull() {
    return (getModel().getProperty("InputStyle") != null) &&
            (getModel().getProperty("InputStyle").equalsIgnoreCase("DATA"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void savePanel() {

    // These keys are cleared first so a style that does not use them leaves none behind: the
    // wildcard, name-from-WF and safe-writing flags are written back only in DATA style, and
    // zipEncoding only in ZIP style.
    getModel().removeProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF);
    getModel().removeProperty(PROPERTY_KEY_USEFILENAMEFROMWF);

    getModel().removeProperty("AppendData");
    getModel().removeProperty("OverwriteData");
    getModel().removeProperty("SafeWriting");
    getModel().removeProperty("zipEncoding");

    // All three style flags are written, so a later setFields takes the flag path and not the
    // InputStyle fallback.
    getModel().setProperty("DATA", fRbtnData.isSelected());
    getModel().setProperty("XML", fRbtnIBISDirectory.isSelected());
    getModel().setProperty("ZIP", fRbtnZip.isSelected());
    if (fRbtnData.isSelected()) {
      // InputStyle receives the button's component name, DATA, XML or ZIP, the same words the
      // InputStyle checks compare with.
      getModel().setProperty("InputStyle", fRbtnData.getComponentName());
      // DATA clears DirectoryName and keeps folder and file together in FileName; setFields splits
      // that value at its last slash or backslash to refill both fields.
      getModel().setProperty("DirectoryName", null);
      getModel().setProperty("FileName", FileUtil.getDirectoryName(fTxtFolderName.getText().trim()) +
              fTxtFileName.getText());
      getModel().setProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF, fCkbUseFileWildcardNameFromWF.isSelected());
      getModel().setProperty(PROPERTY_KEY_USEFILENAMEFROMWF, fCkbuseFileNameFromWF.isSelected());
      getModel().setProperty("AppendData", fRbtnAppendData.isSelected());
      getModel().setProperty("OverwriteData", fRbtnOverwriteData.isSelected());
      getModel().setProperty("SkipIfFileExist", fRbtnSkipOverwriteData.isSelected());
      getModel().setProperty("SafeWriting", fCkbSafeWriting.isSelected());
    } else {
      if (fRbtnZip.isSelected()) {
        getModel().setProperty("InputStyle", fRbtnZip.getComponentName());
        getModel().setProperty("zipEncoding", (String) fCmbZipEncoding.getSelectedItem());
      } else {
        getModel().setProperty("InputStyle", fRbtnIBISDirectory.getComponentName());
      }
      getModel().setProperty("AppendData", fRbtnAppendData.isSelected());
      getModel().setProperty("OverwriteData", fRbtnOverwriteData.isSelected());
      getModel().setProperty("SkipIfFileExist", fRbtnSkipOverwriteData.isSelected());
      getModel().setProperty("DirectoryName", FileUtil.getDirectoryName(fTxtFolderName.getText().trim()));
      getModel().setProperty("FileName", "");
    }

    getModel().setProperty("mkDirs", fCkbMkDirs.isSelected());
    getModel().setProperty("renameDir", fCkbRenameDir.isSelected());
    // RenameDirectoryTo is written only while renaming is on; otherwise any earlier value stays in
    // the model.
    if (fCkbRenameDir.isSelected()) {
      getModel().setProperty("RenameDirectoryTo", fTxtDirName.getText().trim());
    }
    getModel().setProperty("DataPassThrough", fCkbPassDataThrough.isSelected());

    // The header flag and all nine boxes are saved even when the feature is off, so setFields
    // restores them as they were.
    getModel().setProperty("FilePermission", chbxFilePermission.isSelected());
    getModel().setProperty("OwnerRead", chbxOwnerRead.isSelected());
    getModel().setProperty("OwnerWrite", chbxOwnerWrite.isSelected());
    getModel().setProperty("OwnerExecute", chbxOwnerExecute.isSelected());

    getModel().setProperty("GroupRead", chbxGroupRead.isSelected());
    getModel().setProperty("GroupWrite", chbxGroupWrite.isSelected());
    getModel().setProperty("GroupExecute", chbxGroupExecute.isSelected());

    getModel().setProperty("OthersRead", chbxOthersRead.isSelected());
    getModel().setProperty("OthersWrite", chbxOthersWrite.isSelected());
    getModel().setProperty("OthersExecute", chbxOthersExecute.isSelected());

    // The trimmed field text is saved rather than the permissionValue field; it holds what the
    // listeners or setFields last wrote.
    getModel().setProperty("PermissionValue", txtPermissionValue.getText().trim());

  }
  /**
   * Returns the string passed to setPermissionValue, which setFields calls with the model's
   * PermissionValue or 644; null before that.
   */
  public String getPermissionValue() {
    return permissionValue;
  }

  public void setPermissionValue(String permissionValue) {
    this.permissionValue = permissionValue;
  }

}
