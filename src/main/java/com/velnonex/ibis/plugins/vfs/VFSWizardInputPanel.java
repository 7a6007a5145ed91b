/*
 * Builds the wizard page that collects file-input settings for a VFS module and stores them in a
 * ModulePropertyHandler under keys such as "vfs.directory", "vfs.file", "vfs.sort" and the limit
 * properties. There are two parallel sets of group panes: one for the "samba2" protocol and one
 * for every other protocol. Both sets are created once in initializePanel, and prepareComponents
 * shows exactly one set by reading "vfs.protocol". The non-samba2 set coordinates its deletion
 * check boxes through three static fields. Those fields are assigned by the DirectoryPane and
 * FilePane constructors and read by OutputPane, so DirectoryPane and FilePane must be constructed
 * before OutputPane.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wizard page that holds both pane sets; FileCheckPane is outside either set, and
 * prepareComponents never changes its visibility.
 */
public class VFSWizardInputPanel extends AbstractVFSWizardPanel {

  /**
   * Panes used when the protocol is anything other than "samba2", including when no protocol is
   * set.
   */
  private DirectoryPane dirPane;
  private FilePane filePane;
  private FileCheckPane fileCheckPane;
  private OrderPane orderPane;
  private LimitPane limitPane;
  private OutputPane outputPane;
  /**
   * Panes used only when "vfs.protocol" equals "samba2", ignoring case; they keep their deletion
   * check boxes as instance fields instead of sharing the static ones.
   */
  private Samba2DirectoryPane samba2DirPane;
  private Samba2FilePane samba2FilePane;
  private Samba2OutputPane samba2OutputPane;
  private Samba2OrderPane samba2OrderPane;
  private Samba2LimitPane samba2LimitPane;

  /**
   * Shared across the non-samba2 panes: DirectoryPane assigns forceDirDelete and
   * deleteDirectories, and FilePane assigns deleteFile. DirectoryPane's listener and OutputPane
   * read all three, so each new pane instance replaces the references every other instance sees.
   */
  private static IBISJCheckBox forceDirDelete;
  private static IBISJCheckBox deleteFile;
  private static IBISJCheckBox deleteDirectories;

  public VFSWizardInputPanel() {
	setTitle(getLangString("vfs.input.title"));
    setDescription(getLangString("vfs.input.description"));
  }

  /**
   * Runs against panes built by initializePanel, so it must not be called before them. Each
   * setVisible call reads the protocol again from the model.
   */
  @Override
  protected void prepareComponents() {
    // The literal is the receiver of equalsIgnoreCase, so a null protocol yields false and the
    // non-samba2 panes are shown. For example, "SAMBA2" hides these five panes, while "sftp" or
    // null shows them.
    dirPane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    filePane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    orderPane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    limitPane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    outputPane.setVisible(!"samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    // Mirrors the five calls above with the condition inverted, so only one of the two sets is
    // visible at a time.
    samba2DirPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    samba2FilePane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    samba2OrderPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    samba2LimitPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
    samba2OutputPane.setVisible("samba2".equalsIgnoreCase(getModel().getProperty("vfs.protocol")));
  }

  @Override
  protected void initializePanel() {
    getModel().getProperty("vfs.protocol");

    // The samba2 panes are added first. Their constructors touch only their own fields, so their
    // position in this sequence does not matter for the static check boxes.
    samba2DirPane = new Samba2DirectoryPane();
    addGroupPane(samba2DirPane);

    samba2FilePane = new Samba2FilePane();
    addGroupPane(samba2FilePane);

    samba2OrderPane = new Samba2OrderPane();
    addGroupPane(samba2OrderPane);

    samba2LimitPane = new Samba2LimitPane();
    addGroupPane(samba2LimitPane);

    samba2OutputPane = new Samba2OutputPane();
    addGroupPane(samba2OutputPane);

    // Only the five samba2 panes are passed here; the non-samba2 panes are not given to
    // normalizeDividerPosition.
    DialogGroupPanel.normalizeDividerPosition(samba2DirPane, samba2FilePane, samba2OrderPane, samba2LimitPane, samba2OutputPane);


    // DirectoryPane and FilePane must be built before OutputPane. OutputPane's constructor calls
    // invisibleOptions, which uses forceDirDelete, deleteDirectories and deleteFile; if they were
    // still null, that call would throw a NullPointerException.
    dirPane = new DirectoryPane();
    addGroupPane(dirPane);

    filePane = new FilePane();
    addGroupPane(filePane);

    orderPane = new OrderPane();
    addGroupPane(orderPane);

    limitPane = new LimitPane();
    addGroupPane(limitPane);

    outputPane = new OutputPane();
    addGroupPane(outputPane);

    // Added last and never hidden by prepareComponents, so it appears under either protocol set.
    fileCheckPane = new FileCheckPane();
    addGroupPane(fileCheckPane);
  }

  /**
   * Directory settings for the non-samba2 protocols. It also owns the force-delete check box,
   * which locks the other two deletion options while it is ticked.
   */
  public static class DirectoryPane extends AbstractVFSDialogGroupPanel {

    /**
     * The working directory path. It is marked mandatory, and validateSettings also requires it to
     * be absolute.
     */
    private IBISJTextField directory = IBISComponentFactory
        .createTextField().withName("Directory");

    DirectoryPane() {
      super("vfs.input.dir.title");

      directory.setHint(BasePanel
          .getLangString("HintWorkingDirectoryMissing"));
      directory.setMandatory(true);

      // Assigns the shared static field, which OutputPane later shows, hides and checks.
      forceDirDelete = IBISComponentFactory.createCheckBox(getLangString("vfs.forceDirectoryDelete"))
              .withName("forceDirectoryDelete");
      // A ticked force-delete clears and disables both deleteDirectories and deleteFile. Unticking
      // only re-enables them and does not restore their earlier ticks. deleteFile is created by
      // FilePane, so this listener relies on that pane already existing when the user clicks.
      forceDirDelete.addActionListener(e -> {
          if (forceDirDelete.isSelected()) {
            deleteDirectories.setSelected(false);
            deleteDirectories.setEnabled(false);
            deleteFile.setSelected(false);
            deleteFile.setEnabled(false);

          } else {
              deleteDirectories.setEnabled(true);
              deleteFile.setEnabled(true);
          }
      });

      // Assigns the shared static field that both the force-delete listener and OutputPane enable,
      // disable and clear.
      deleteDirectories = IBISComponentFactory.createCheckBox(getLangString("vfs.deleteDirectories"))
          .withName("DeleteDirectories");

      addAsRow("vfs.path", directory);
      addAsRow(forceDirDelete);
      addAsRow(deleteDirectories);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      // A missing directory loads as an empty field, which validateSettings then rejects because
      // it does not start with "/".
      directory.setText(ph.getProperty("vfs.directory", ""));
      deleteDirectories.setSelected(ph.getBoolProperty("vfs.deleteDirectories"));
      forceDirDelete.setSelected(ph.getBoolProperty("vfs.forceDirectoryDelete"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      // The text is trimmed before it is stored, matching the trimmed check in validateSettings.
      ph.setProperty("vfs.directory", directory.getText().trim());
      ph.setProperty("vfs.deleteDirectories", deleteDirectories.isSelected());
      ph.setProperty("vfs.forceDirectoryDelete", forceDirDelete.isSelected());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    /**
     * Accepts only text that starts with "/" after trimming. For example, "  /data/in" passes,
     * while "data/in" and an empty field each add the vfs.dirMustBeAbsolute error.
     */
    @Override
    public void validateSettings(WizardErrors errors) {
      if (!directory.getText().trim().startsWith("/")) {
        errors.addError(getLangString("vfs.dirMustBeAbsolute"), directory);
      }
    }

  }

  /**
   * File-name pattern settings for the non-samba2 protocols: wildcard or regular-expression mode,
   * inverted selection, delete-after-read, and the per-call execution count.
   */
  public static class FilePane extends AbstractVFSDialogGroupPanel {

    private IBISJTextField file = IBISComponentFactory
        .createTextField("*").withName("InputFile");

    private IBISJRadioButton wildcard;
    private IBISJRadioButton regexp;
    private IBISJCheckBox invertSelection;
    private IBISJSpinner maxExecutionPerCall;
    private JPanel maxExecutionPanel;

    FilePane() {
      super("vfs.input.file.title");

      file.setMandatory(true);

      // Keeps the field's hint in line with the selected mode. Both radio buttons share this
      // listener, and each change re-checks which one is selected.
      ChangeListener fileNameRadioListener = new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
          if (wildcard.isSelected()) {
            file.setHint(getLangString("vfs.input.file.wildcard.hint"));
          }
          if (regexp.isSelected()) {
            file.setHint(getLangString("vfs.input.file.regexp.hint"));
          }
        }
      };

      wildcard = IBISComponentFactory
          .createRadioButton(getLangString("vfs.input.file.wildcard"), true).withName("Wildcard");
      wildcard.addChangeListener(fileNameRadioListener);
      regexp = IBISComponentFactory
          .createRadioButton(getLangString("vfs.input.file.regexp")).withName("RegExp");
      regexp.addChangeListener(fileNameRadioListener);

      ButtonGroup grp = new ButtonGroup();
      grp.add(wildcard);
      grp.add(regexp);

      invertSelection = IBISComponentFactory.createCheckBox(getLangString("vfs.input.file.invertSelection")).withName("InvertSelection");
      // Assigns the shared static deleteFile that DirectoryPane's force-delete listener and
      // OutputPane disable and clear.
      deleteFile = IBISComponentFactory.createCheckBox(getLangString("vfs.input.file.delete")).withName("DeleteFile");

      // Starts at 1 and is narrowed to 60 pixels wide while keeping its preferred height.
      maxExecutionPerCall = IBISComponentFactory.createSpinner().withName("MaxExecutionPerCall");
      maxExecutionPerCall.setValue(1);
      maxExecutionPerCall.setPreferredSize(new Dimension(60, (int) maxExecutionPerCall.getPreferredSize()
          .getHeight()));
      // Grouped with its label in one panel so that loadSettings can hide both together.
      maxExecutionPanel = createBoxLayoutPanel(new Component[] { new JLabel(getLangString("vfs.input.file.executions")),
              createKeepPreferredSizePane(maxExecutionPerCall) });

      addAsRow("vfs.file", file);
      addAsRow("", new DlgCellFixed(wildcard), new DlgCellFixed(regexp), new DlgCellFilled(invertSelection));
      addAsRow(deleteFile);
      addAsRow(maxExecutionPanel);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      file.setText(ph.getProperty("vfs.file", ""));
      // The hints are set again directly after loading. This way the field shows the correct hint
      // for the loaded mode without relying on the radio listener.
      regexp.setSelected(ph.getBoolProperty("vfs.regexpMode"));
      if (wildcard.isSelected()) {
        file.setHint(getLangString("vfs.input.file.wildcard.hint"));
      }
      if (regexp.isSelected()) {
        file.setHint(getLangString("vfs.input.file.regexp.hint"));
      }
      invertSelection.setSelected(ph.getBoolProperty("vfs.invertSelection"));
      deleteFile.setSelected(ph.getBoolProperty("vfs.delete"));

      // Falls back to 1 when "MaxFileNumbers" is not stored, matching the constructor's initial
      // value.
      maxExecutionPerCall.setValue(ph.getIntProperty("MaxFileNumbers", 1));
      // The execution-count row is shown only when the "SCHEDULER" property is true. saveSettings
      // still writes MaxFileNumbers either way.
      maxExecutionPanel.setVisible(ph.getBoolProperty("SCHEDULER"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty("vfs.file", file.getText().trim());
      ph.setProperty("vfs.regexpMode", regexp.isSelected());
      ph.setProperty("vfs.invertSelection", invertSelection.isSelected());
      ph.setProperty("vfs.delete", deleteFile.isSelected());
      // The spinner value is cast to Integer and unboxed before being stored as "MaxFileNumbers".
      ph.setProperty("MaxFileNumbers", ((Integer) maxExecutionPerCall.getValue()).intValue());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    /**
     * Runs three independent checks, so a single input can collect more than one error.
     */
    @Override
    public void validateSettings(WizardErrors errors) {
      if (!StringUtil.isSet(file.getText())) {
        errors.addError(getLangString("vfs.missingFile"), file);
      }
      if (!regexp.isSelected()
          && (file.getText().indexOf('/') != -1 || file.getText().indexOf(
              '\\') != -1)) {
        errors.addError(getLangString("vfs.noSlashesInFile"), file);
      }
      // Tests the pattern by matching it against an empty string. Any exception, not only a syntax
      // error, is reported as vfs.input.file.invalidRegExp.
      if (regexp.isSelected()) {
        try {
          IBISRegExp.match(file.getText(), "");
        } catch (Exception ex) {
          errors.addError(getLangString("vfs.input.file.invalidRegExp"), file);
        }
      }
    }
  }

  /**
   * Chooses one of three behaviours for when no input file exists, persisted as two boolean
   * properties. Selecting the abort option removes both properties.
   */
  private static class FileCheckPane extends AbstractVFSDialogGroupPanel {

        private IBISJRadioButton fRBtnAbortNoFileExists = IBISComponentFactory
                .createRadioButton().withName("AbortNoFileExists");
        private IBISJRadioButton fRBtnStatusNoFileExists;
        private IBISJRadioButton fRBtnStatusOrAbortNoFileExists;

        /**
         * The abort button is created at field initialisation, and the other two are created here.
         * All three are then grouped so that only one can be selected.
         */
        FileCheckPane() {
            super("vfs.input.file.FileConnectorFileCheck");
            // Abort is the default selection, so it stays selected when neither stored flag is
            // true.
            fRBtnAbortNoFileExists.setSelected(true);
            MultilineLabel lblFileNotExists = new MultilineLabel(
                    getLangString("vfs.input.file.FileConnectorFileCheckNoFileExistsCheck"));

            fRBtnStatusNoFileExists = IBISComponentFactory
                    .createRadioButton().withName("StatusNoFileExists");
            MultilineLabel lblCreateXMLMsg = new MultilineLabel(
                    getLangString("vfs.input.file.FileConnectorFileCheckFileNotExistsCheck1"));

            fRBtnStatusOrAbortNoFileExists = IBISComponentFactory
                    .createRadioButton().withName("StatusOrAbortNoFileExists");
            MultilineLabel lblCreateOrDie = new MultilineLabel(
                    getLangString("vfs.input.file.FileConnectorFileCheckFileNotExistsCheck2"));
            // Grouping happens before the rows are added, so selecting one button through
            // loadSettings deselects the others.
            ComponentUtils.group(fRBtnAbortNoFileExists, fRBtnStatusNoFileExists, fRBtnStatusOrAbortNoFileExists);
            addAsRow(fRBtnAbortNoFileExists, lblFileNotExists);
            addAsRow(fRBtnStatusNoFileExists, lblCreateXMLMsg);
            addAsRow(fRBtnStatusOrAbortNoFileExists, lblCreateOrDie);
        }

        @Override
        public void loadSettings(ModulePropertyHandler propertyHandler) {
            // Reset to abort first, so that a handler with neither flag set shows abort instead of
            // a previous pane state. A true "CheckNotExistsXML" then selects the status button,
            // and a true "CheckNotExists" selects the status-or-abort button.
            fRBtnAbortNoFileExists.setSelected(true);
            fRBtnStatusNoFileExists.setSelected(propertyHandler
                    .getBoolProperty("CheckNotExistsXML"));
            fRBtnStatusOrAbortNoFileExists.setSelected(propertyHandler
                    .getBoolProperty("CheckNotExists"));
        }

        @Override
        public void saveSettings(ModulePropertyHandler propertyHandler) {
            // A non-abort selection writes both flags. For example, selecting the status button
            // stores CheckNotExistsXML=true and CheckNotExists=false.
            if (!fRBtnAbortNoFileExists.isSelected()) {
                propertyHandler.setProperty("CheckNotExistsXML",
                        fRBtnStatusNoFileExists.isSelected());
                propertyHandler.setProperty("CheckNotExists",
                        fRBtnStatusOrAbortNoFileExists.isSelected());
            } else {
                // With abort selected, both keys are removed instead of being set to false.
                propertyHandler.removeProperty("CheckNotExistsXML");
                propertyHandler.removeProperty("CheckNotExists");
            }
                
            
        }

        @Override
        public void clearSettings(ModulePropertyHandler propertyHandler) {
        }

        @Override
        public void validateSettings(WizardErrors errors) {
        }

    }

  /**
   * Sort settings for the non-samba2 protocols. It is a non-static inner class, which its
   * SortCellRenderer needs to reach getLangString.
   */
  private class OrderPane extends AbstractVFSDialogGroupPanel {

    private IBISJRadioButton asc = IBISComponentFactory.createRadioButton(
        getLangString("vfs.input.order.asc"), true).withName("Asc");
    private IBISJRadioButton desc = IBISComponentFactory.createRadioButton(
            getLangString("vfs.input.order.desc")).withName("Desc");

    /**
     * Holds the raw values "unsorted", "alpha" or "time". These are stored unchanged as
     * "vfs.sort", and only the renderer turns them into labels.
     */
    private IBISJComboBox sort;

    OrderPane() {
        super("vfs.input.order.title");

      // The direction buttons start disabled because the initial sort is "unsorted", for which a
      // direction has no effect.
      asc.setEnabled(false);
      desc.setEnabled(false);
      ButtonGroup g = new ButtonGroup();
      g.add(asc);
      g.add(desc);

      sort = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] { "unsorted", "alpha", "time" }).withName("Sort");
      sort.setSelectedItem("unsorted");
      sort.setRenderer(new SortCellRenderer());

      addAsRow("vfs.input.order.sort", new DlgCellFixed(sort));
      addAsRow("vfs.input.order.order", new DlgCellFixed(asc), new DlgCellFilled(desc));

      // Fires on both the deselect and select events of a change. Each event reads the current
      // selection, so the final enabled state depends only on the new value: "alpha" or "time"
      // enables the buttons, and anything else disables them.
      sort.addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          if ("alpha".equals(sort.getSelectedItem())
              || "time".equals(sort.getSelectedItem())) {
            asc.setEnabled(true);
            desc.setEnabled(true);
          } else {
            asc.setEnabled(false);
            desc.setEnabled(false);
          }
        }
      });

    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      // The stored default is ascending (true), which leaves desc unselected. Only desc is set
      // explicitly; asc keeps whatever the group already holds.
      desc.setSelected(!ph.getBoolProperty("vfs.ascending", true));
      // Setting the sort after the direction lets the item listener enable or disable the
      // direction buttons for the loaded sort. If the loaded value equals the current selection,
      // no event fires and the enabled state stays as it is.
      sort.setSelectedItem(ph.getProperty("vfs.sort", "unsorted"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      // Stored from asc even when the buttons are disabled under "unsorted", so the last direction
      // is kept.
      ph.setProperty("vfs.ascending", asc.isSelected());
      ph.setProperty("vfs.sort", (String) sort.getSelectedItem());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    @Override
    public void validateSettings(WizardErrors errors) {
      // nothing to do
    }

    /**
     * Shows localised text for the raw sort values. Any value other than "alpha" or "time",
     * including null, is shown with the unsorted label.
     */
    private class SortCellRenderer extends DefaultListCellRenderer {

      @Override
      public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);

        // super sets up colours and selection state first; only the text is replaced afterwards.
        if ("alpha".equals(value)) {
          setText(getLangString("vfs.input.order.alpha"));

        } else if ("time".equals(value)) {
          setText(getLangString("vfs.input.order.time"));

        } else {
          setText(getLangString("vfs.input.order.unsorted"));
        }

        return this;
      }
    }
  }

  /**
   * Limits on the number of files and the total size. Each limit has an override check box that
   * disables its inputs while ticked.
   */
  private static class LimitPane extends AbstractVFSDialogGroupPanel {

    /**
     * Accepts 1 up to Integer.MAX_VALUE in steps of 1, so zero and negative counts cannot be
     * entered.
     */
    private final IBISJSpinner limitNumber = IBISComponentFactory.createSpinner(
        new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)).withName("LimitNumber");

    private final IBISJSpinner limitSize;

    private final IBISJComboBox<String> units;

    private final VFSLimitWizard vfsLimitWizard;

    LimitPane() {
      super("vfs.input.limit.title");

        limitNumber.setPreferredSize(new Dimension(60, (int) limitNumber.getPreferredSize()
          .getHeight()));

      // Starts at 10 with a minimum of 1; combined with the default unit "MB", a fresh pane shows
      // 10 MB.
      limitSize = IBISComponentFactory.createSpinner(
          new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1)).withName("LimitSize");
      limitSize.setPreferredSize(new Dimension(60, (int) limitSize.getPreferredSize()
          .getHeight()));

      // Offers the units from FileSizeProperty.UNITS, and the selected text is appended to the
      // size when saving.
      units = (IBISJComboBox) IBISComponentFactory.createComboBox(new DefaultComboBoxModel(FileSizeProperty.UNITS)).withName("Units");
      units.setSelectedItem("MB");

      IBISJCheckBox overrideFileLimitCheck = IBISComponentFactory
          .createCheckBox(BasePanel.getLangString("vfs.override.file")).withName("overrideFileLimitCheck");
      // A ticked override disables the count spinner, and unticking re-enables it.
      overrideFileLimitCheck.addItemListener(e -> limitNumber.setEnabled(e.getStateChange() == ItemEvent.DESELECTED));


      IBISJCheckBox overrideSizeLimitCheck = IBISComponentFactory
          .createCheckBox(BasePanel.getLangString("vfs.override.size")).withName("overrideSizeLimitCheck");
      // A ticked size override disables both the size spinner and the unit box, so the pair is
      // always enabled or disabled together.
      overrideSizeLimitCheck.addItemListener(e -> {
           limitSize.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
           units.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
      });

      // The spinners and override boxes are handed to VFSLimitWizard. loadSettings and
      // saveSettings go through it instead of reading the spinners directly.
      vfsLimitWizard = new VFSLimitWizard(limitNumber, limitSize, overrideSizeLimitCheck, overrideFileLimitCheck);

      addAsRow("vfs.input.limit.number", new DlgCellFixed(limitNumber), new DlgCellSpacer(), new DlgCellFixed(overrideFileLimitCheck));
      addAsRow("vfs.input.limit.size", new DlgCellFixed(limitSize), new DlgCellSpacer(), new DlgCellFixed(units), new DlgCellSpacer(), new DlgCellFixed(overrideSizeLimitCheck));
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      // Assumes the handler holds a FileSizeProperty under LIMIT_SIZE; any other type would make
      // this cast fail.
      FileSizeProperty sizeLimit = (FileSizeProperty)ph.get(VFSStatics.LIMIT_SIZE);
      // Only the integer part of the size goes to the wizard; the unit is restored separately on
      // the next line.
      vfsLimitWizard.loadLimitValues(ph.get(VFSStatics.LIMIT_NUMBER).integerValue(), sizeLimit.getIntegerValue());
      units.setSelectedItem(sizeLimit.getUnit());
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty(new IntegerProperty(VFSStatics.LIMIT_NUMBER.getName(), vfsLimitWizard.getLimitNumberValue()));
      // Builds the size text by appending the unit directly to the value. For example, a size of
      // 10 with "MB" selected becomes "10MB".
      ph.setProperty(new FileSizeProperty(VFSStatics.LIMIT_SIZE.getName(), vfsLimitWizard.getLimitSizeValue() + units.getSelectedItem()));
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    @Override
    public void validateSettings(WizardErrors errors) {
      // nothing to do
    }
  }

  /**
   * Output format settings for the non-samba2 protocols. Each style reveals its own options: ZIP
   * shows the encoding row, directories and force-delete; XML shows xmlData, directories and
   * force-delete; DATA shows none of these.
   */
  public static class OutputPane extends AbstractVFSDialogGroupPanel {

    /**
     * The raw style strings are stored unchanged as "vfs.dataStyle".
     */
    private IBISJComboBox style = (IBISJComboBox) IBISComponentFactory.createComboBox(
        new String[] { "DATA", "XML", "ZIP" }).withName("Style");
    private IBISJComboBox zipEncoding;
    private JLabel zipEncodingLabel = new JLabel(
        getLangString("vfs.encoding"));
    private IBISJButton zipDefaultButton;
    private IBISJCheckBox xmlData;
    private IBISJCheckBox directories;

    OutputPane() {
      super("vfs.input.output.title");

      zipEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("ZipEncoding");
      zipDefaultButton = IBISComponentFactory.createButton(getLangString("vfs.default")).withName("Default");
      xmlData = IBISComponentFactory.createCheckBox(getLangString("vfs.input.output.xmldata")).withName("XmlData");
      directories = IBISComponentFactory.createCheckBox(getLangString("vfs.input.output.directories")).withName("Directories");

      // Starts in the DATA layout with every optional control hidden. This call reaches the static
      // check boxes, which is why this pane must be built after DirectoryPane and FilePane.
      invisibleOptions();

      style.addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          // Everything is reset first, so switching styles never leaves an option from the
          // previous style visible. This also re-enables both deletion boxes.
          invisibleOptions();
          // For example, switching from XML to ZIP hides xmlData and shows the encoding row. If
          // force-delete is ticked, the deletion boxes are cleared and disabled again.
          if ("ZIP".equals(style.getSelectedItem())) {
            zipEncodingLabel.setVisible(true);
            zipEncoding.setVisible(true);
            zipDefaultButton.setVisible(true);
            directories.setVisible(true);
              forceDirDelete.setVisible(true);
            // Restores the force-delete lock that invisibleOptions just lifted. Without this call,
            // the deletion boxes would become usable while force-delete is still ticked.
            enableDisableDeletionCheckBoxes();
          } else if ("XML".equals(style.getSelectedItem())) {
            xmlData.setVisible(true);
            directories.setVisible(true);
            forceDirDelete.setVisible(true);
            enableDisableDeletionCheckBoxes();
          }
        }
      });

      // Resets the encoding to whatever VFSUtils.getDefaultZIPCharset returns, which is also the
      // default used in loadSettings.
      zipDefaultButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          zipEncoding.setSelectedItem(VFSUtils.getDefaultZIPCharset());
        }
      });

      addAsRow("vfs.input.output.style", new DlgCellFixed(style));
      addAsRow(zipEncodingLabel, new DlgCellFixed(zipEncoding), new DlgCellSmallButton(zipDefaultButton));

      addAsRow(xmlData);
      addAsRow(directories);
    }

    /**
     * Does nothing when force-delete is unticked, so the enabled state set by invisibleOptions
     * remains.
     */
    private void enableDisableDeletionCheckBoxes(){
      if (forceDirDelete.isSelected()){
        deleteDirectories.setSelected(false);
        deleteDirectories.setEnabled(false);
        deleteFile.setSelected(false);
        deleteFile.setEnabled(false);
      }
    }

    /**
     * Under DATA, force-delete is hidden but keeps its tick, and the deletion boxes are
     * re-enabled. For example, if force-delete is ticked and the style changes from XML to DATA,
     * deleteFile becomes usable again.
     */
    private void invisibleOptions() {
      zipEncodingLabel.setVisible(false);
      zipEncoding.setVisible(false);
      zipDefaultButton.setVisible(false);

      xmlData.setVisible(false);
      directories.setVisible(false);
        forceDirDelete.setVisible(false);

        // Re-enabling happens on every style change, and the caller re-applies the lock afterwards
        // for ZIP and XML.
        deleteDirectories.setEnabled(true);
        deleteFile.setEnabled(true);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      // Selecting a style that differs from the current one fires the item listener, which updates
      // visibility. Loading "DATA" into a fresh pane fires nothing, because the constructor
      // already hid everything.
      style.setSelectedItem(ph.getProperty("vfs.dataStyle", "DATA"));
      zipEncoding.setSelectedItem(ph.getProperty("vfs.zip.encoding",
          VFSUtils.getDefaultZIPCharset()));
      xmlData.setSelected(ph.getBoolProperty("vfs.xml.data"));
      directories.setSelected(ph.getBoolProperty("vfs.directories"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      // The encoding is saved even when the style is not ZIP, so a previously chosen encoding is
      // kept.
      ph.setProperty("vfs.dataStyle", (String) style.getSelectedItem());
      ph.setProperty("vfs.zip.encoding", (String) zipEncoding.getSelectedItem());
      ph.setProperty("vfs.xml.data", xmlData.isSelected());
      ph.setProperty("vfs.directories", directories.isSelected());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    /**
     * Requires an encoding only under ZIP; other styles pass with any encoding value.
     */
    @Override
    public void validateSettings(WizardErrors errors) {
      if ("ZIP".equals(style.getSelectedItem())
          && !StringUtil.isSet((String) zipEncoding.getSelectedItem())) {
        errors.addError(getLangString("vfs.missingEncoding"), zipEncoding);
      }
    }
  }

  /**
   * Directory settings for samba2. There is no force-delete option, and deleteDirectories is this
   * pane's own field rather than the shared static one.
   */
  private static class Samba2DirectoryPane extends AbstractVFSDialogGroupPanel {

    private IBISJTextField directory = IBISComponentFactory.createTextField().withName("Directory");
    private IBISJCheckBox deleteDirectories;

    /**
     * Shares the title key and the "vfs.directory" and "vfs.deleteDirectories" keys with
     * DirectoryPane, but never writes "vfs.forceDirectoryDelete".
     */
    Samba2DirectoryPane() {
      super("vfs.input.dir.title");

      directory.setHint(BasePanel
          .getLangString("HintWorkingDirectoryMissing"));
      directory.setMandatory(true);

      deleteDirectories = IBISComponentFactory.createCheckBox(getLangString("vfs.deleteDirectories"))
          .withName("DeleteDirectories");

      addAsRow("vfs.path", directory);
      addAsRow(deleteDirectories);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      directory.setText(ph.getProperty("vfs.directory", ""));
      deleteDirectories.setSelected(ph.getBoolProperty("vfs.deleteDirectories"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty("vfs.directory", directory.getText().trim());
      ph.setProperty("vfs.deleteDirectories", deleteDirectories.isSelected());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    @Override
    public void validateSettings(WizardErrors errors) {
      if (!directory.getText().trim().startsWith("/")) {
        errors.addError(getLangString("vfs.dirMustBeAbsolute"), directory);
      }
    }

  }

  /**
   * File-name settings for samba2, with the same modes, keys and validation as FilePane.
   */
  private static class Samba2FilePane extends AbstractVFSDialogGroupPanel {

    private IBISJTextField file = IBISComponentFactory.createTextField("*").withName("InputFile");

    private IBISJRadioButton wildcard;
    private IBISJRadioButton regexp;
    private IBISJCheckBox invertSelection;
    /**
     * This instance field shadows the outer static deleteFile. As a result, force-delete and
     * OutputPane never enable, disable or clear this box.
     */
    private IBISJCheckBox deleteFile;
    private IBISJSpinner maxExecutionPerCall;
    private JPanel maxExecutionPanel;

    Samba2FilePane() {
      super("vfs.input.file.title");

      file.setMandatory(true);

      ChangeListener fileNameRadioListener = new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
          if (wildcard.isSelected()) {
            file.setHint(getLangString("vfs.input.file.wildcard.hint"));
          }
          if (regexp.isSelected()) {
            file.setHint(getLangString("vfs.input.file.regexp.hint"));
          }
        }
      };

      wildcard = IBISComponentFactory.createRadioButton(getLangString("vfs.input.file.wildcard"), true).withName("Wildcard");
      wildcard.addChangeListener(fileNameRadioListener);
      regexp = IBISComponentFactory.createRadioButton(getLangString("vfs.input.file.regexp")).withName("RegExp");
      regexp.addChangeListener(fileNameRadioListener);

      ButtonGroup grp = new ButtonGroup();
      grp.add(wildcard);
      grp.add(regexp);

      invertSelection = IBISComponentFactory.createCheckBox(getLangString("vfs.input.file.invertSelection")).withName("InvertSelection");
      deleteFile = IBISComponentFactory.createCheckBox(getLangString("vfs.input.file.delete")).withName("DeleteFile");

      maxExecutionPerCall = IBISComponentFactory.createSpinner().withName("MaxExecutionPerCall");
      maxExecutionPerCall.setValue(1);
      maxExecutionPerCall.setPreferredSize(new Dimension(60, (int) maxExecutionPerCall.getPreferredSize()
          .getHeight()));
      maxExecutionPanel = createBoxLayoutPanel(new Component[] { new JLabel(getLangString("vfs.input.file.executions")),
          createKeepPreferredSizePane(maxExecutionPerCall) });

      addAsRow("vfs.file", file);
      addAsRow("", new DlgCellFixed(wildcard), new DlgCellFixed(regexp),
          new DlgCellFilled(invertSelection));
      addAsRow(deleteFile);
      addAsRow(maxExecutionPanel);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      file.setText(ph.getProperty("vfs.file", ""));
      regexp.setSelected(ph.getBoolProperty("vfs.regexpMode"));
      if (wildcard.isSelected()) {
        file.setHint(getLangString("vfs.input.file.wildcard.hint"));
      }
      if (regexp.isSelected()) {
        file.setHint(getLangString("vfs.input.file.regexp.hint"));
      }
      invertSelection.setSelected(ph.getBoolProperty("vfs.invertSelection"));
      deleteFile.setSelected(ph.getBoolProperty("vfs.delete"));

      // Defaults to 1 when "MaxFileNumbers" is missing, and the row is shown only when "SCHEDULER"
      // is true.
      maxExecutionPerCall.setValue(ph.getIntProperty("MaxFileNumbers", 1));
      maxExecutionPanel.setVisible(ph.getBoolProperty("SCHEDULER"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty("vfs.file", file.getText().trim());
      ph.setProperty("vfs.regexpMode", regexp.isSelected());
      ph.setProperty("vfs.invertSelection", invertSelection.isSelected());
      ph.setProperty("vfs.delete", deleteFile.isSelected());
      ph.setProperty("MaxFileNumbers", ((Integer) maxExecutionPerCall.getValue()).intValue());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    /**
     * Same three checks as FilePane: the name must be set, there must be no slashes in wildcard
     * mode, and in regexp mode matching against "" must not throw.
     */
    @Override
    public void validateSettings(WizardErrors errors) {
      if (!StringUtil.isSet(file.getText())) {
        errors.addError(getLangString("vfs.missingFile"), file);
      }
      if (!regexp.isSelected()
          && (file.getText().indexOf('/') != -1 || file.getText().indexOf(
          '\\') != -1)) {
        errors.addError(getLangString("vfs.noSlashesInFile"), file);
      }
      if (regexp.isSelected()) {
        try {
          IBISRegExp.match(file.getText(), "");
        } catch (Exception ex) {
          errors.addError(getLangString("vfs.input.file.invalidRegExp"), file);
        }
      }
    }
  }

  /**
   * Output format settings for samba2. It writes the same keys as OutputPane, but its style
   * changes only show and hide its own options and never touch deletion check boxes.
   */
  private static class Samba2OutputPane extends AbstractVFSDialogGroupPanel {

    private IBISJComboBox style = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] { "DATA", "XML", "ZIP" }).withName("Style");
    private IBISJComboBox zipEncoding;
    private JLabel zipEncodingLabel = new JLabel(getLangString("vfs.encoding"));
    private IBISJButton zipDefaultButton;
    private IBISJCheckBox xmlData;
    private IBISJCheckBox directories;

    Samba2OutputPane() {
      super("vfs.input.output.title");

      zipEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("ZipEncoding");
      zipDefaultButton = IBISComponentFactory.createButton(getLangString("vfs.default")).withName("Default");
      xmlData = IBISComponentFactory.createCheckBox(getLangString("vfs.input.output.xmldata")).withName("XmlData");
      directories = IBISComponentFactory.createCheckBox(getLangString("vfs.input.output.directories"))
          .withName("Directories");

      // Starts in the DATA layout; unlike OutputPane, this touches only this pane's fields.
      invisibleOptions();

      style.addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          // ZIP shows the encoding row and directories, XML shows xmlData and directories, and
          // DATA leaves everything hidden after this reset.
          invisibleOptions();
          if ("ZIP".equals(style.getSelectedItem())) {
            zipEncodingLabel.setVisible(true);
            zipEncoding.setVisible(true);
            zipDefaultButton.setVisible(true);
            directories.setVisible(true);
          } else if ("XML".equals(style.getSelectedItem())) {
            xmlData.setVisible(true);
            directories.setVisible(true);
          }
        }
      });

      zipDefaultButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          zipEncoding.setSelectedItem(VFSUtils.getDefaultZIPCharset());
        }
      });

      addAsRow("vfs.input.output.style", new DlgCellFixed(style));
      addAsRow(zipEncodingLabel, new DlgCellFixed(zipEncoding), new DlgCellSmallButton(zipDefaultButton));

      addAsRow(xmlData);
      addAsRow(directories);
    }

    /**
     * Hides only the style-specific controls; there is no force-delete here to hide and no
     * deletion box to re-enable.
     */
    private void invisibleOptions() {
      zipEncodingLabel.setVisible(false);
      zipEncoding.setVisible(false);
      zipDefaultButton.setVisible(false);

      xmlData.setVisible(false);
      directories.setVisible(false);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      style.setSelectedItem(ph.getProperty("vfs.dataStyle", "DATA"));
      zipEncoding.setSelectedItem(ph.getProperty("vfs.zip.encoding",
          VFSUtils.getDefaultZIPCharset()));
      xmlData.setSelected(ph.getBoolProperty("vfs.xml.data"));
      directories.setSelected(ph.getBoolProperty("vfs.directories"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty("vfs.dataStyle", (String) style.getSelectedItem());
      ph.setProperty("vfs.zip.encoding", (String) zipEncoding
          .getSelectedItem());
      ph.setProperty("vfs.xml.data", xmlData.isSelected());
      ph.setProperty("vfs.directories", directories.isSelected());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    @Override
    public void validateSettings(WizardErrors errors) {
      if ("ZIP".equals(style.getSelectedItem())
          && !StringUtil.isSet((String) zipEncoding.getSelectedItem())) {
        errors.addError(getLangString("vfs.missingEncoding"), zipEncoding);
      }
    }
  }

  /**
   * Sort settings for samba2, matching OrderPane's raw values, keys and enable rules.
   */
  private class Samba2OrderPane extends AbstractVFSDialogGroupPanel {

    private IBISJRadioButton asc = IBISComponentFactory.createRadioButton(
        getLangString("vfs.input.order.asc"), true).withName("Asc");
    private IBISJRadioButton desc = IBISComponentFactory.createRadioButton(
        getLangString("vfs.input.order.desc")).withName("Desc");

    private IBISJComboBox sort;

    Samba2OrderPane() {
      super("vfs.input.order.title");

      // Disabled to match the initial "unsorted" selection; the listener below enables them for
      // "alpha" or "time".
      asc.setEnabled(false);
      desc.setEnabled(false);
      ButtonGroup g = new ButtonGroup();
      g.add(asc);
      g.add(desc);

      sort = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] { "unsorted", "alpha", "time" })
          .withName("Sort");
      sort.setSelectedItem("unsorted");
      sort.setRenderer(new SortCellRenderer());

      addAsRow("vfs.input.order.sort", new DlgCellFixed(sort));
      addAsRow("vfs.input.order.order", new DlgCellFixed(asc), new DlgCellFilled(desc));

      // Enables the direction buttons only for "alpha" or "time". It reads the current selection
      // on every event, so deselect and select events agree.
      sort.addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          if ("alpha".equals(sort.getSelectedItem())
              || "time".equals(sort.getSelectedItem())) {
            asc.setEnabled(true);
            desc.setEnabled(true);
          } else {
            asc.setEnabled(false);
            desc.setEnabled(false);
          }
        }
      });

    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      // The direction is loaded before the sort, so the following sort change can set the buttons'
      // enabled state.
      desc.setSelected(!ph.getBoolProperty("vfs.ascending", true));
      sort.setSelectedItem(ph.getProperty("vfs.sort", "unsorted"));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty("vfs.ascending", asc.isSelected());
      ph.setProperty("vfs.sort", (String) sort.getSelectedItem());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    @Override
    public void validateSettings(WizardErrors errors) {
      // nothing to do
    }

    /**
     * Same value-to-label mapping as OrderPane's renderer; any unrecognised value shows the
     * unsorted label.
     */
    private class SortCellRenderer extends DefaultListCellRenderer {

      @Override
      public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);

        if ("alpha".equals(value)) {
          setText(getLangString("vfs.input.order.alpha"));

        } else if ("time".equals(value)) {
          setText(getLangString("vfs.input.order.time"));

        } else {
          setText(getLangString("vfs.input.order.unsorted"));
        }

        return this;
      }
    }
  }

  /**
   * Count and size limits for samba2, stored under the same VFSStatics keys as LimitPane.
   */
  private static class Samba2LimitPane extends AbstractVFSDialogGroupPanel {

    private final IBISJSpinner limitNumber = IBISComponentFactory.createSpinner(
        new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)).withName("LimitNumber");

    private final IBISJSpinner limitSize;

    private final IBISJComboBox<String> units;

    private final VFSLimitWizard vfsLimitWizard;

    Samba2LimitPane() {
      super("vfs.input.limit.title");

      // Same ranges as LimitPane: the count starts at 1 and the size starts at 10, each with a
      // minimum of 1.
      limitNumber.setPreferredSize(new Dimension(60, (int) limitNumber.getPreferredSize().getHeight()));

      limitSize = IBISComponentFactory.createSpinner(
          new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1)).withName("LimitSize");
      limitSize.setPreferredSize(new Dimension(60, (int) limitSize.getPreferredSize().getHeight()));

      units = (IBISJComboBox) IBISComponentFactory.createComboBox(new DefaultComboBoxModel(FileSizeProperty.UNITS))
          .withName("Units");
      units.setSelectedItem("MB");

      IBISJCheckBox overrideFileLimitCheck = IBISComponentFactory
          .createCheckBox(BasePanel.getLangString("vfs.override.file")).withName("overrideFileLimitCheck");

      IBISJCheckBox overrideSizeLimitCheck = IBISComponentFactory
          .createCheckBox(BasePanel.getLangString("vfs.override.size")).withName("overrideSizeLimitCheck");

      // Here the wizard is created before the override listeners are attached, whereas LimitPane
      // attaches the listeners first.
      vfsLimitWizard = new VFSLimitWizard(limitNumber, limitSize, overrideSizeLimitCheck, overrideFileLimitCheck);

      // A ticked override disables the count spinner, and unticking re-enables it.
      overrideFileLimitCheck.addItemListener(e -> limitNumber.setEnabled(e.getStateChange() == ItemEvent.DESELECTED));

      overrideSizeLimitCheck.addItemListener(e -> {
          limitSize.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
          units.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
      });

      addAsRow("vfs.input.limit.number", new DlgCellFixed(limitNumber), new DlgCellSpacer(), new DlgCellFixed(overrideFileLimitCheck));
      addAsRow("vfs.input.limit.size", new DlgCellFixed(limitSize), new DlgCellSpacer(), new DlgCellFixed(units), new DlgCellSpacer(), new DlgCellFilled(overrideSizeLimitCheck));
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
      FileSizeProperty sizeLimit = (FileSizeProperty)ph.get(VFSStatics.LIMIT_SIZE);
      vfsLimitWizard.loadLimitValues(ph.get(VFSStatics.LIMIT_NUMBER).integerValue(), sizeLimit.getIntegerValue());
      units.setSelectedItem(sizeLimit.getUnit());
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty(new IntegerProperty(VFSStatics.LIMIT_NUMBER.getName(), vfsLimitWizard.getLimitNumberValue()));
      // As in LimitPane, the unit text is appended directly to the size value. For example, 25
      // with "KB" selected is stored as "25KB".
      ph.setProperty(new FileSizeProperty(VFSStatics.LIMIT_SIZE.getName(), vfsLimitWizard.getLimitSizeValue() + units.getSelectedItem()));
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
      // nothing to do
    }

    @Override
    public void validateSettings(WizardErrors errors) {
      // nothing to do
    }
  }

}
