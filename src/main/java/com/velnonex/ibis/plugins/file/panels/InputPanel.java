/*
 * Edits the input settings of a file-reading module in a wizard page: the folder and file-name
 * pattern (wildcard or regular expression), file or directory mode, sort order, what to do when
 * files exist or are missing, and the output style with its XML and ZIP options. initializePanel
 * must run first, because it builds every component stored in the fields; the item listeners wired
 * there then keep visibility and enabled states consistent with each other.
 * prepareElementsForModeNew, or setFields for edit and view, loads state from the model, and
 * prepareComponents aligns panel visibility. savePanel writes the properties back, using the
 * visibility flags of the sub-panels to decide which keys are written and which are removed.
 * validatePanel checks the folder, file name and pattern before saving.
 */
package com.velnonex.ibis.plugins.file.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.plugins.file.FileConnectorClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.oro.text.perl.MalformedPerl5PatternException;

/**
 * Wizard page whose fields hold the components shared between the builder methods, the listeners
 * and the load and save methods.
 */
public class InputPanel extends ModuleEditorWizardBasePanel {

    /**
     * Used only for the debug trace when the panel is built.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(InputPanel.class);

    /**
     * Initial items of the output-style combo; the file-mode listener re-adds the same three
     * values, while directory mode keeps only XML and ZIP.
     */
    private static final String[] OUTPUT_TYPES = { "DATA", "XML", "ZIP" };

    /**
     * In wildcard mode this key holds the folder joined with the file pattern; in regex mode it
     * holds only the folder.
     */
    private static final String PROPERTY_KEY_FILENAME = "FileName";

    /**
     * Written false whenever its checkbox is disabled, which happens in regex mode.
     */
    private static final String PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF = "UseFileWildcardNameFromWF";

    /**
     * Only removed by clearProperties; nothing on this page writes it.
     */
    private static final String PROPERTY_KEY_USEFILENAMEFROMWF = "UseFileNameFromWF";

    /**
     * Forced to 1 in directory mode; in file mode it comes from the files-per-call spinner.
     */
    private static final String PROPERTY_KEY_MAXFILENUMBERS = "MaxFileNumbers";

    /**
     * Initial text of the directory size field, and the fallback when the model has no stored size
     * limit.
     */
    private static final String DEFAULT_SIZELIMIT = "10MB";

    /**
     * The three check keys below are read in this order when loading, and at most one of them is
     * true after saving, because their radios share one group.
     */
    private static final String PROPERTY_KEY_CHECKEXISTS = "CheckExists";

    private static final String PROPERTY_KEY_CHECKNOTEXISTSXML = "CheckNotExistsXML";

    private static final String PROPERTY_KEY_CHECKNOTEXISTS = "CheckNotExists";

    /**
     * In regex mode this text is saved alone under FileName; in wildcard mode it is joined with
     * the file name.
     */
    private IBISJTextField fTxtFolderName;

    /**
     * Holds a wildcard pattern or a regular expression, depending on the selected file-name mode;
     * its hint text follows the mode.
     */
    private IBISJTextField fTxtFileName;

    /**
     * Not editable; its numeric text is changed only through the time-period dialog or by loading
     * from the model, and it starts at "1".
     */
    private IBISJTextField fTxtFileClearanceInterval;

    /**
     * Holds a size such as the default 10MB; the browse action replaces it with the dialog's value
     * followed by its unit.
     */
    private IBISJTextField fTxtDirectorySizeLimit;

    /**
     * Saved as DeleteFile; selecting it enables the fail-on-delete checkbox.
     */
    private IBISJCheckBox fCkbBurnAfterReading;

    /**
     * Shown only in directory mode, and disabled while the non-empty directory delete option is
     * checked.
     */
    private IBISJCheckBox fCkbBurnEmptySubDirectoryAfterReading;

    private IBISJCheckBox fCkbBurnNonEmptyDirectoryAfterReading;

    /**
     * Enabled only in wildcard mode; when disabled, false is saved whatever its checked state.
     */
    private IBISJCheckBox fCkbUseWildcardFileNameFromWFCheckBox;

    /**
     * Case-insensitive matching option; like the wildcard-from-workflow box, it is enabled only in
     * wildcard mode and saved false otherwise.
     */
    private IBISJCheckBox fCcaseInsensitve;

    private IBISJCheckBox fCkbThrowErrorOnDelete;

    private IBISJCheckBox fCkbFileClearance;

    private IBISJCheckBox fCkbInvertSelection;

    /**
     * Enabled only while the files-per-call spinner is above 1, and shown only when the scheduler
     * is active.
     */
    private IBISJCheckBox fCkbIgnoreFailures;

    /**
     * Its items are rebuilt by the mode radios, so its selection resets to the first item on each
     * mode change until load code sets it again.
     */
    private IBISJComboBox<String> fCmbOutputType;

    private IBISJCheckBox fCkbIncludeDirectories;

    private IBISJCheckBox fCkbIncludeSubDirectories;

    private IBISJCheckBox fCkbDirectoryFileLimit;

    private IBISJCheckBox fCkbDirectorySizeLimit;

    private IBISJComboBox<String> fCmbZipEncoding;

    private IBISJComboBox<String> fCmbXmlEncoding;

    private IBISJCheckBox fCkbIncludeData;

    private IBISJCheckBox fCkbEncodeData;

    private IBISJCheckBox fCkbCompressData;

    private IBISJCheckBox fCkbUseAbsolutePath;

    /**
     * Shown only in file mode; savePanel writes the check keys only while this visible flag is
     * set.
     */
    private IBISJPanel fFileCheckPanel;

    /**
     * Shown only in directory mode; its visible flag decides whether the directory keys are
     * written on save.
     */
    private IBISJPanel fFolderConfigPanel;

    /**
     * Shown only while the abort-when-no-file radio is selected; the output style is saved only
     * while this is visible.
     */
    private IBISJPanel fDataOutputPanel;

    /**
     * Shown only when the output style is XML and the output panel is active; its visibility
     * decides whether the XML keys are saved or removed.
     */
    private IBISJPanel fXmlConfigPanel;

    private IBISJPanel fFileClearancePanel;

    /**
     * Row kept as a field so prepareComponents can show it only when the scheduler is active.
     */
    private IBISJPanel fMaxFilePerCallPanel;

    private IBISJPanel fZipEncodingPanel;

    private IBISJPanel fXmlEncodingPanel;

    private IBISJRadioButton fRBtnFileMode;

    private IBISJRadioButton fRBtnFolderMode;

    private IBISJRadioButton fRBtnWildCardMode;

    private IBISJRadioButton fRBtnRegExMode;

    private IBISJRadioButton fRBtnSortAlphabetical;

    private IBISJRadioButton fRBtnSortTime;

    private IBISJRadioButton fRBtnOrderAscending;

    private IBISJRadioButton fRBtnOrderDescending;

    /**
     * Default choice of the four check radios and the only one with a listener; the other three
     * change state through the group deselecting it.
     */
    private IBISJRadioButton fRBtnAbortNoFileExists;

    private IBISJRadioButton fRBtnStatusOrAbortFileExists;

    private IBISJRadioButton fRBtnStatusNoFileExists;

    private IBISJRadioButton fRBtnStatusOrAbortNoFileExists;

    /**
     * Range 1 to 1000000, starting at 1.
     */
    private IBISJSpinner fSpnMaxFilesPerCall;

    /**
     * Range 1 to 1000000, starting at 100, and enabled only while its checkbox is checked.
     */
    private IBISJSpinner fSpnDirectoryFileLimit;

    private BrowsableTextComponent fBrowseClearanceInterval;

    private BrowsableTextComponent fTxtDirectorySizeUsage;

    /**
     * Only the title is set here; the components are created later in initializePanel.
     */
    public InputPanel() {
        setTitle(getLangString("FileConnectorInputInfoTitle"));
    }

    @Override
    public String getDescription() {
        return getLangString("FileConnectorInputInfoText");
    }

    @Override
    public void initializePanel() {
        // Guarding with the debug check skips the call entirely when debug output is off.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("initializePanel()");
        }
        final DialogPanel panel = new DialogPanel();

        // Each builder assigns the fields it creates; listeners that point at fields created by a
        // later builder only run after all builders have finished.
        final IBISJPanel modePanel = createModePanel();
        final IBISJPanel folderPanel = createFolderPanel();
        final IBISJPanel filePanel = createFilePanel();
        final IBISJPanel fReadDirectionPanel = createReadDirectionPanel();
        fFileCheckPanel = createFileCheckPanel();
        fDataOutputPanel = createDataOutputPanel();
        fXmlConfigPanel = createXmlConfigurationPanel();

        // Rows are added top to bottom in display order; the file check panel is hidden outside
        // file mode by the mode listeners.
        panel.addAsRow(modePanel);
        panel.addAsRow(folderPanel);
        panel.addAsRow(filePanel);
        panel.addAsRow(fReadDirectionPanel);
        panel.addAsRow(fFileCheckPanel); // only file mode
        panel.addAsRow(fDataOutputPanel);
        panel.addAsRow(fXmlConfigPanel);
        addScrollable(panel);
    }

    private IBISJPanel createModePanel() {
        // Holds the two mode radios; their listeners switch the page between file-mode and
        // directory-mode layouts.
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorMode"), new FlowLayout(FlowLayout.LEADING, 5, 0));

        // file mode
        fRBtnFileMode = IBISComponentFactory.createRadioButton(getLangString("FileConnectorFileMode")).withName("FileMode");
        // Runs on both selection and deselection, and when the group moves the selection the other
        // radio's listener runs too, so the listener of the newly selected radio runs last and
        // decides the final layout and combo items.
        fRBtnFileMode.addItemListener((ItemEvent e) -> {
            final boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
            fFileClearancePanel.setVisible(isSelected);
            fFileCheckPanel.setVisible(isSelected);
            fFolderConfigPanel.setVisible(!isSelected);
            // Clearing and re-adding the items makes the combo select its first added item, so
            // file mode starts with DATA selected and directory mode with XML.
            fCmbOutputType.removeAllItems();
            fCmbOutputType.addItem("DATA");
            fCmbOutputType.addItem("XML");
            fCmbOutputType.addItem("ZIP");
        });

        // directory mode
        fRBtnFolderMode = IBISComponentFactory.createRadioButton(getLangString("FileConnectorDirectoryMode")).withName("DirectoryMode");
        fRBtnFolderMode.addItemListener((ItemEvent e) -> {
            final boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
            fFileCheckPanel.setVisible(!isSelected);
            fFolderConfigPanel.setVisible(isSelected);
            fCmbOutputType.removeAllItems();
            fCmbOutputType.addItem("XML");
            fCmbOutputType.addItem("ZIP");
            // Even though the check radios are hidden in directory mode, the abort radio's state
            // still decides whether XML settings may be shown.
            if (!fRBtnAbortNoFileExists.isSelected()) {
                fXmlConfigPanel.setVisible(false);
            }
            // On entering directory mode a checked delete-file box clears delete-directory;
            // delete-file is disabled while delete-directory is checked, and both directory delete
            // boxes are shown. Leaving the mode hides them and re-enables delete-file.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (fCkbBurnAfterReading.isSelected()) {
                    fCkbBurnNonEmptyDirectoryAfterReading.setSelected(false);
                }
                fCkbBurnAfterReading.setEnabled(!fCkbBurnNonEmptyDirectoryAfterReading.isSelected());
                fCkbBurnNonEmptyDirectoryAfterReading.setVisible(fRBtnFolderMode.isSelected());
                fCkbBurnEmptySubDirectoryAfterReading.setVisible(fRBtnFolderMode.isSelected());
            } else {
                fCkbBurnNonEmptyDirectoryAfterReading.setVisible(false);
                fCkbBurnEmptySubDirectoryAfterReading.setVisible(false);
                fCkbBurnAfterReading.setEnabled(true);
            }
        });
        // Grouping makes the two radios mutually exclusive, which the paired listeners depend on.
        ComponentUtils.group(fRBtnFileMode, fRBtnFolderMode);
        panel.addAsRow(fRBtnFileMode, fRBtnFolderMode);
        return panel;
    }

    private IBISJPanel createFolderPanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorDirConfig"));

        final JLabel lblDirectory = new JLabel(getLangString("FileConnectorDirName") + ":");
        fTxtFolderName = IBISComponentFactory.createTextField().withName("FolderName");
        // Marked mandatory; validatePanel reports it empty only in wildcard mode.
        fTxtFolderName.setMandatory(true);
        fTxtFolderName.setHint(getLangString("HintWorkingDirectoryMissing"));
        panel.addAsRow(lblDirectory, fTxtFolderName);

        // The directory options are nested inside this group, so the folder name row stays visible
        // in both modes.
        fFolderConfigPanel = createFolderConfigurationPanel();
        panel.addAsRow(fFolderConfigPanel);
        return panel;
    }

    private IBISJPanel createFilePanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorFileConfig"));

        final IBISJPanel modePanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));

        // wildcard mode
        fRBtnWildCardMode = IBISComponentFactory.createRadioButton(getLangString("FileConnectorModWC")).withName("WildCardMode");
        // Selected before the listener is attached, so the listener does not run while the
        // file-name field is still unset.
        fRBtnWildCardMode.setSelected(true);
        fRBtnWildCardMode.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                fTxtFileName.setHint(getLangString("HintFileNameWithWildcard"));
                // Switching back to wildcard mode re-enables the two options that regex mode
                // disables.
                fCkbUseWildcardFileNameFromWFCheckBox.setEnabled(true);
                fCcaseInsensitve.setEnabled(true);
            }
        });

        // regex mode
        fRBtnRegExMode = IBISComponentFactory.createRadioButton(getLangString("FileConnectorModRegExp")).withName("RegExMode");
        fRBtnRegExMode.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                fTxtFileName.setHint(getLangString("HintFileNameWithRegEx"));
                // Disabled here, these two options are then saved as false by savePanel.
                fCkbUseWildcardFileNameFromWFCheckBox.setEnabled(false);
                fCcaseInsensitve.setEnabled(false);
            }
        });

        ComponentUtils.group(fRBtnWildCardMode, fRBtnRegExMode);
        modePanel.add(fRBtnWildCardMode);
        modePanel.add(fRBtnRegExMode);

        final JLabel lblFileName = new JLabel(getLangString("FileConnectorFileName") + ":");
        fTxtFileName = IBISComponentFactory.createTextField().withName("FileName");
        fTxtFileName.setMandatory(true);
        fTxtFileName.setHint(getLangString("HintFileNameEmpty"));
        fCkbInvertSelection = IBISComponentFactory.createCheckBox(getLangString("FileConnectorInvertSelection")).withName("InvertSelection");

        final IBISJPanel fileNamePanel = new IBISJPanel(new BorderLayout(5, 5));
        fileNamePanel.add(lblFileName, BorderLayout.WEST);
        fileNamePanel.add(fTxtFileName, BorderLayout.CENTER);
        fileNamePanel.add(fCkbInvertSelection, BorderLayout.EAST);

        fCcaseInsensitve = IBISComponentFactory.createCheckBox(getLangString("CaseInsensitive")).withName("CaseInsensitiveoption");

        fCkbUseWildcardFileNameFromWFCheckBox = IBISComponentFactory.createCheckBox(getLangString("FileConnectorUseWildcardNameFromWF"))
                .withName("UseWildCard");

        fCkbBurnAfterReading = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDeleteButton")).withName("Delete");
        // The fail-on-delete option only makes sense while deleting, so it follows this checkbox's
        // state.
        fCkbBurnAfterReading.addItemListener((ItemEvent e) -> {
            fCkbThrowErrorOnDelete.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        });

        fCkbThrowErrorOnDelete = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDeleteErrorCheckbox")).withName("FailOnDeleteError");
        // Starts disabled to match the unchecked delete box.
        fCkbThrowErrorOnDelete.setEnabled(false);

        fCkbFileClearance = IBISComponentFactory.createCheckBox(getLangString("FileConnectorFileClearance")).withName("FileClearance");
        // Only the browse button is toggled; the text field itself is never editable.
        fCkbFileClearance.addItemListener((ItemEvent e) -> {
            fBrowseClearanceInterval.getBrowseButton().setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        });

        final JLabel lblFileClearanceInterval = new JLabel(getLangString("FileConnectorFileClearanceInterval"));
        fTxtFileClearanceInterval = IBISComponentFactory.createTextField("1").withName("FileClearanceInterval");
        // The dialog is seeded with the current interval and writes its value back only when not
        // canceled, so canceling keeps the old text.
        fBrowseClearanceInterval = new BrowsableTextComponent(fTxtFileClearanceInterval, "...", new AbstractToolsetAction() {

            @Override
            public void perform(ActionEvent event) throws VelnonexException {
                DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(InputPanel.this);
                dialog.setValue(Long.valueOf(fTxtFileClearanceInterval.getText()));
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);
                if (dialog.isCanceled()) {
                    return;
                }
                fTxtFileClearanceInterval.setText(String.valueOf(dialog.getValue()));
            }
        });

        // Keeps the interval numeric text under the dialog's control.
        fTxtFileClearanceInterval.setEditable(false);
        fBrowseClearanceInterval.getBrowseButton().setEnabled(false);

        final JLabel lblMaxFilesPerCall = new JLabel(getLangString("FileConnectorMaxAmountFiles") + ":");
        fSpnMaxFilesPerCall = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, 1000000, 1)).withName("MaxFilesPerCall");

        // Checkbox, a 10-pixel gap, the label, and the browse component filling the rest of the
        // row; the file-mode listener toggles this whole row.
        fFileClearancePanel = DialogPanel.createRow(new DlgCellFixed(fCkbFileClearance), new DlgCellSpacer(10), new DlgCellFixed(lblFileClearanceInterval), new DlgCellFilled(
                fBrowseClearanceInterval));

        fCkbIgnoreFailures = IBISComponentFactory.createCheckBox(getLangString("FileConnectorIgnoreFailures")).withName("IgnoreFailures");
        // Starts disabled because the spinner starts at 1.
        fCkbIgnoreFailures.setEnabled(false);

        // For example, raising the value from 1 to 2 enables the ignore-failures box, and lowering
        // it back to 1 disables it; loading a stored value through setValue triggers the same
        // check.
        fSpnMaxFilesPerCall.addChangeListener((ChangeEvent e) -> {
            int value = (Integer) fSpnMaxFilesPerCall.getValue();
            if (value > 1) {
                fCkbIgnoreFailures.setEnabled(true);
            } else {
                fCkbIgnoreFailures.setEnabled(false);
            }
        });

        panel.addAsRow(modePanel);
        panel.addAsRow(fileNamePanel);
        panel.addAsRow(fCcaseInsensitve);
        panel.addAsRow(fCkbUseWildcardFileNameFromWFCheckBox);
        panel.addAsRow(fCkbBurnAfterReading);
        // Adds the component relative to the previous row, placing fail-on-delete under the delete
        // box.
        ComponentUtils.addComponentRelative(panel, fCkbThrowErrorOnDelete);
        panel.addAsRow(fFileClearancePanel);
        fMaxFilePerCallPanel = DialogPanel.createRow(new DlgCellFixed(lblMaxFilesPerCall), new DlgCellFixed(fSpnMaxFilesPerCall));
        panel.addAsRow(fMaxFilePerCallPanel);
        panel.addAsRow(fCkbIgnoreFailures);
        return panel;
    }

    private IBISJPanel createReadDirectionPanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorWildcardConfig"));

        // Sort and order are each a pair of grouped radios, defaulting to alphabetical and
        // ascending; getSort and getOrder turn them into stored values.
        final IBISJPanel sortPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        final JLabel lblSort = new JLabel(getLangString("FileConnectorSort"));
        fRBtnSortAlphabetical = IBISComponentFactory.createRadioButton(getLangString("FileConnectorSortAlpha")).withName("AlphabeticalSort");
        fRBtnSortAlphabetical.setSelected(true);
        fRBtnSortTime = IBISComponentFactory.createRadioButton(getLangString("FileConnectorSortTime")).withName("TimeSort");
        ComponentUtils.group(fRBtnSortAlphabetical, fRBtnSortTime);
        sortPanel.add(fRBtnSortAlphabetical);
        sortPanel.add(fRBtnSortTime);

        final IBISJPanel orderPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        final JLabel lblOrder = new JLabel(getLangString("FileConnectorOrder"));
        fRBtnOrderAscending = IBISComponentFactory.createRadioButton(getLangString("FileConnectorOrderAsc")).withName("AscendingSort");
        fRBtnOrderAscending.setSelected(true);
        fRBtnOrderDescending = IBISComponentFactory.createRadioButton(getLangString("FileConnectorOrderDesc")).withName("DescendingSort");
        orderPanel.add(fRBtnOrderAscending);
        orderPanel.add(fRBtnOrderDescending);
        ComponentUtils.group(fRBtnOrderAscending, fRBtnOrderDescending);

        panel.addAsRow(lblSort, sortPanel);

        panel.addAsRow(lblOrder, orderPanel);

        return panel;
    }

    private IBISJPanel createFileCheckPanel() {
        // Four grouped radios, each placed beside a multiline label that carries its text.
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorFileCheck"));

        fRBtnAbortNoFileExists = IBISComponentFactory.createRadioButton().withName("AbortNoFileExists");
        final MultilineLabel lblNoFileExistsCheck = new MultilineLabel(getLangString("FileConnectorFileCheckNoFileExistsCheck"));
        // Selecting abort shows the output panel and whichever encoding and XML panels match the
        // output style; choosing any other check hides both the output panel and the XML settings.
        fRBtnAbortNoFileExists.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                fDataOutputPanel.setVisible(true);
                showCorrespondingContentOutputTypePanel();
            } else {
                fDataOutputPanel.setVisible(false);
                fXmlConfigPanel.setVisible(false);
            }
        });

        fRBtnStatusOrAbortFileExists = IBISComponentFactory.createRadioButton().withName("FileExists");
        final MultilineLabel lblFileExistsCheck = new MultilineLabel(getLangString("FileConnectorFileCheckFileExistsCheck"));

        fRBtnStatusNoFileExists = IBISComponentFactory.createRadioButton().withName("StatusNoFileExists");
        final MultilineLabel lblNotExistsCheck1 = new MultilineLabel(getLangString("FileConnectorFileCheckFileNotExistsCheck1"));
        fRBtnStatusOrAbortNoFileExists = IBISComponentFactory.createRadioButton().withName("StatusOrAbortNoFileExists");
        final MultilineLabel lblNotExistsCheck2 = new MultilineLabel(getLangString("FileConnectorFileCheckFileNotExistsCheck2"));

        // Grouping keeps exactly one check selected, which lets savePanel write one true key for a
        // non-abort choice.
        ComponentUtils.group(fRBtnAbortNoFileExists, fRBtnStatusOrAbortFileExists, fRBtnStatusNoFileExists, fRBtnStatusOrAbortNoFileExists);

        panel.addAsRow(fRBtnAbortNoFileExists, lblNoFileExistsCheck);
        panel.addAsRow(fRBtnStatusOrAbortFileExists, lblFileExistsCheck);
        panel.addAsRow(fRBtnStatusNoFileExists, lblNotExistsCheck1);
        panel.addAsRow(fRBtnStatusOrAbortNoFileExists, lblNotExistsCheck2);

        return panel;
    }

    private IBISJPanel createFolderConfigurationPanel() {
        // Untitled group embedded in the folder panel.
        final DialogGroupPanel panel = new DialogGroupPanel("", false);

        fCkbIncludeDirectories = IBISComponentFactory.createCheckBox(getLangString("FileConnectorIncludeDirectories")).withName("IncludeDirectories");
        // Recursive inclusion only applies when directories are included, so its enabled state
        // follows this box.
        fCkbIncludeDirectories.addItemListener((ItemEvent e) -> {
            fCkbIncludeSubDirectories.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        });

        fCkbIncludeSubDirectories = IBISComponentFactory.createCheckBox(getLangString("FileConnectorIncludeDirectoriesRecursively"))
                .withName("IncludeDirectoriesRecursively");
        fCkbIncludeSubDirectories.setEnabled(false);

        fCkbBurnEmptySubDirectoryAfterReading = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDeleteEmptySubDirectoriesAfterReading"))
                .withName("DeleteEmptySubDirectoriesAfterReading");

        fCkbBurnNonEmptyDirectoryAfterReading = IBISComponentFactory.createCheckBox(FileConnectorClient.getLangString("FileConnectorDeleteDirectoriesAfterReading"))
                .withName("DeleteDirectoriesAfterReading");
        // Deleting whole directories overrides the other delete options: both are cleared and
        // disabled, and delete-file is re-enabled only if file mode is selected, so in directory
        // mode it stays disabled. Unchecking re-enables both.
        fCkbBurnNonEmptyDirectoryAfterReading.addItemListener((ItemEvent e) -> {
            if (fCkbBurnNonEmptyDirectoryAfterReading.isSelected()) {
                fCkbBurnEmptySubDirectoryAfterReading.setSelected(false);
                fCkbBurnEmptySubDirectoryAfterReading.setEnabled(false);
                fCkbBurnAfterReading.setSelected(false);
                fCkbBurnAfterReading.setEnabled(fRBtnFileMode.isSelected());
            } else {
                fCkbBurnEmptySubDirectoryAfterReading.setEnabled(true);
                fCkbBurnAfterReading.setEnabled(true);
            }
        });

        fCkbDirectoryFileLimit = IBISComponentFactory.createCheckBox(getLangString("FileConnectorReadFileLimit")).withName("DirectoryFileLimit");
        fCkbDirectoryFileLimit.addItemListener((ItemEvent e) -> {
            fSpnDirectoryFileLimit.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        });

        fSpnDirectoryFileLimit = IBISComponentFactory.createSpinner(new SpinnerNumberModel(100, 1, 1000000, 1)).withName("DirectoryFileLimit");
        fSpnDirectoryFileLimit.setEnabled(false);

        // Opens the file-size dialog seeded with the current text; on confirm the value and unit
        // are concatenated back into the text field.
        final AbstractToolsetAction workflowMemoryUsageAction = new AbstractToolsetAction(getLangString("WorkflowMemoryUsage")) {

            @Override
            public void perform(ActionEvent event) throws VelnonexException {
                FileSizeDialog dialog = new FileSizeDialog(InputPanel.this);
                dialog.setValue(fTxtDirectorySizeLimit.getText());
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);
                if (!dialog.isCanceled()) {
                    fTxtDirectorySizeLimit.setText(dialog.getValue() + dialog.getUnit());
                }
            }
        };

        fCkbDirectorySizeLimit = IBISComponentFactory.createCheckBox(getLangString("FileConnectorReadSizeLimit")).withName("DirectorySizeLimit");
        // Only the browse button follows this checkbox, so the size can be changed only through
        // the dialog while the limit is on.
        fCkbDirectorySizeLimit.addItemListener((ItemEvent e) -> {
            fTxtDirectorySizeUsage.getBrowseButton().setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        });
        fTxtDirectorySizeLimit = IBISComponentFactory.createTextField(DEFAULT_SIZELIMIT).withName("DirectorySizeLimit");
        fTxtDirectorySizeUsage = new BrowsableTextComponent(fTxtDirectorySizeLimit, "...", workflowMemoryUsageAction);
        // The browse component starts disabled, matching the unchecked size-limit box.
        fTxtDirectorySizeUsage.setEnabled(false);

        panel.addAsRow(fCkbIncludeDirectories);
        ComponentUtils.addComponentRelative(panel, fCkbIncludeSubDirectories);
        panel.addAsRow(fCkbBurnNonEmptyDirectoryAfterReading);
        panel.addAsRow(fCkbBurnEmptySubDirectoryAfterReading);
        panel.addAsRow(fCkbDirectoryFileLimit, fSpnDirectoryFileLimit);
        panel.addAsRow(fCkbDirectorySizeLimit, fTxtDirectorySizeUsage);

        return panel;

    }

    private IBISJPanel createDataOutputPanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorContentOutput"), new FlowLayout(FlowLayout.LEADING, 5, 0));

        final JLabel lblStyle = new JLabel(getLangString("FileConnectorContentOutputStyle"));
        // The combo shows translated labels through the renderer while its items stay the raw
        // values DATA, XML and ZIP that are saved.
        fCmbOutputType = (IBISJComboBox) IBISComponentFactory.createComboBox(OUTPUT_TYPES).withName("ContentOutputStyle");
        fCmbOutputType.setEditable(false);
        fCmbOutputType.setRenderer(new LangStringCellRenderer());
        // Ignored while the combo is disabled, so only an enabled combo drives the sub-panel
        // visibility; item events also arrive while the mode listeners rebuild the list.
        fCmbOutputType.addItemListener((ItemEvent e) -> {
            if (!fCmbOutputType.isEnabled()) {
                return;
            }
            showCorrespondingContentOutputTypePanel();
        });

        fZipEncodingPanel = createZipEncodingPanel();
        // Both encoding panels start hidden; showCorrespondingContentOutputTypePanel reveals the
        // one that matches the style.
        fZipEncodingPanel.setVisible(false);
        fXmlEncodingPanel = createXmlEncodingPanel();
        fXmlEncodingPanel.setVisible(false);

        panel.add(lblStyle);
        panel.add(fCmbOutputType);
        panel.add(fZipEncodingPanel);
        panel.add(fXmlEncodingPanel);

        return panel;
    }

    private IBISJPanel createXmlConfigurationPanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("FileConnectorXMLConfig"));

        fCkbIncludeData = IBISComponentFactory.createCheckBox(getLangString("FileConnectorContentOutputXmlInclusiveData")).withName("OutputInclusiveData");
        // Encoding is only offered when data is included; compress additionally needs encoding
        // enabled and checked. For example, unchecking include-data disables both encode and
        // compress even if encode stays checked.
        fCkbIncludeData.addItemListener((ItemEvent e) -> {
            boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
            fCkbEncodeData.setEnabled(isSelected);
            fCkbCompressData.setEnabled(fCkbEncodeData.isEnabled() && fCkbEncodeData.isSelected());
        });

        fCkbEncodeData = IBISComponentFactory.createCheckBox(getLangString("FileConnectorContentOutputXmlEncodeData")).withName("Base64");
        final JPanel encodeTip = InfoButtonWithBalloonTip.groupComponentWithInfoButton(fCkbEncodeData, FileConnectorClient.getLangString("FileConnectorEncoding"));

        final JLabel warningLabel = new JLabel(BasePanel.getLangString("EncodingWarningMessage"));
        // The warning label is shown while encoding is off, and compress is available only while
        // encoding is on.
        fCkbEncodeData.addItemListener((ItemEvent e) -> {
            warningLabel.setVisible(e.getStateChange() == ItemEvent.DESELECTED);
            fCkbCompressData.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        });
        // Starts disabled because include-data starts unchecked; compress starts disabled for the
        // same reason.
        fCkbEncodeData.setEnabled(false);

        fCkbCompressData = IBISComponentFactory.createCheckBox(getLangString("FileConnectorContentOutputXmlCompressData")).withName("Compress");
        final JPanel compressTip = InfoButtonWithBalloonTip.groupComponentWithInfoButton(fCkbCompressData, FileConnectorClient.getLangString("FileConnectorCompress"));
        fCkbCompressData.setEnabled(false);

        fCkbUseAbsolutePath = IBISComponentFactory.createCheckBox(getLangString("FileConnectorContentOutputXmlAbsolutePath")).withName("AbsolutePath");

        panel.addAsRow(fCkbIncludeData);
        ComponentUtils.addComponentRelative(panel, encodeTip);
        warningLabel.setOpaque(true);
        warningLabel.setBackground(Color.yellow);
        // Visible at start because the encode box starts unchecked, matching its listener's rule.
        warningLabel.setVisible(true);
        ComponentUtils.addComponentRelative(panel, warningLabel);
        // Compress is placed with a wider indent of 30, under the encode option.
        ComponentUtils.addComponentRelative(panel, compressTip, 30);
        panel.addAsRow(fCkbUseAbsolutePath);

        return panel;
    }

    private IBISJPanel createXmlEncodingPanel() {
        final IBISJPanel panel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));

        final JLabel lblEncoding = new JLabel(getLangString("FileConnectorContentOutputXmlEncoding"));
        fCmbXmlEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("Encoding");
        // UTF-8 is the initial selection; loading replaces it with the stored XMLEncoding.
        fCmbXmlEncoding.setSelectedItem("UTF-8");

        panel.add(lblEncoding);
        panel.add(fCmbXmlEncoding);

        return panel;
    }

    /**
     * Hides all three output sub-panels first, then shows the ones for the selected style: XML
     * shows the XML encoding and XML settings, ZIP shows only the ZIP encoding, and DATA shows
     * none.
     */
    void showCorrespondingContentOutputTypePanel() {
        fXmlConfigPanel.setVisible(false);
        fXmlEncodingPanel.setVisible(false);
        fZipEncodingPanel.setVisible(false);

        if ("XML".equals(fCmbOutputType.getSelectedItem())) {
            fXmlEncodingPanel.setVisible(true);
            fXmlConfigPanel.setVisible(true);
        } else if ("ZIP".equals(fCmbOutputType.getSelectedItem())) {
            fZipEncodingPanel.setVisible(true);
        }
    }

    private IBISJPanel createZipEncodingPanel() {
        final IBISJPanel panel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));

        final JLabel lblZipEncoding = new JLabel(getLangString("FileConnectorZipEncoding"));
        fCmbZipEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("ZipEncoding");
        // UTF-8 is the initial selection; loading replaces it with the stored zipEncoding value.
        fCmbZipEncoding.setSelectedItem("UTF-8");

        panel.add(lblZipEncoding);
        panel.add(fCmbZipEncoding);

        return panel;

    }

    /**
     * Renders the raw style values as translated labels while the combo keeps the raw values.
     */
    private class LangStringCellRenderer extends BasicComboBoxRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call applies the selection and focus colors; only the text is
            // replaced afterwards.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The label key is the prefix plus the item, so "XML" is looked up as
            // "FileConnectorContentOutputStyle.XML".
            setText(getLangString("FileConnectorContentOutputStyle." + (String) value));
            return this;
        }
    }

    @Override
    public void prepareComponents() {
        // The files-per-call row and ignore-failures apply only when the scheduler is active.
        fMaxFilePerCallPanel.setVisible(getModel().isSchedulerActive());
        fCkbIgnoreFailures.setVisible(getModel().isSchedulerActive());

        fXmlConfigPanel.setVisible(false);
        String style = getModel().getProperty("OutputStyle", "DATA");
        // The stored style is selected only if the current combo items contain it; in directory
        // mode the items are XML and ZIP, so a stored DATA leaves the current selection unchanged.
        int idx = ((DefaultComboBoxModel<String>) fCmbOutputType.getModel()).getIndexOf(style);
        if (idx >= 0) {
            fCmbOutputType.setSelectedItem(style);
        }
        // Visibility here follows the stored DirectoryMode property rather than the mode radio.
        if (getModel().getBoolProperty("DirectoryMode")) {
            fFileCheckPanel.setVisible(false);
            fFolderConfigPanel.setVisible(true);
        } else {
            fFileCheckPanel.setVisible(true);
            fFolderConfigPanel.setVisible(false);
        }
        // Called before the abort check below, so that check can still hide the output and XML
        // panels.
        showCorrespondingContentOutputTypePanel();
        if (!fRBtnAbortNoFileExists.isSelected()) {
            fDataOutputPanel.setVisible(false);
            fXmlConfigPanel.setVisible(false);
        }
    }

    @Override
    public void prepareElementsForModeNew() {
        // Selecting these radios fires their listeners, setting up the file-mode layout and
        // showing the output panel.
        fRBtnFileMode.setSelected(true);
        fRBtnAbortNoFileExists.setSelected(true);
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    protected void setFields() {
        // In regex mode the stored FileName is only the folder, and the pattern comes from its own
        // key.
        if (getModel().getBoolProperty("RegExp")) {
            fRBtnRegExMode.setSelected(true);
            fTxtFolderName.setText(getModel().getProperty(PROPERTY_KEY_FILENAME, ""));
            fTxtFileName.setText(getModel().getProperty("RegExpExpression", ""));
        } else {
            fRBtnWildCardMode.setSelected(true);
            String origFileName = getModel().getProperty(PROPERTY_KEY_FILENAME, "");
            // The backslash is checked first, so the split uses the last backslash. For example,
            // C:\in\*.txt gives folder C:\in and file *.txt.
            if (origFileName.indexOf("\\") != -1) {
                fTxtFolderName.setText(origFileName.substring(0, origFileName.lastIndexOf("\\")));
                fTxtFileName.setText(origFileName.substring(origFileName.lastIndexOf("\\") + 1));
            } else if (origFileName.indexOf("/") != -1) {
                String folderName = origFileName.substring(0, origFileName.lastIndexOf("/"));
                if (folderName.isEmpty()) {
                    folderName = "/";
                }
                fTxtFolderName.setText(folderName);
                fTxtFileName.setText(origFileName.substring(origFileName.lastIndexOf("/") + 1));
            } else {
                // With no separator the folder field is left unchanged and the whole value becomes
                // the file name.
                fTxtFileName.setText(origFileName);
            }

        }
        // File mode is selected first and replaced only when DirectoryMode is true, so a missing
        // property loads as file mode.
        fRBtnFileMode.setSelected(true);
        if (getModel().getBoolProperty("DirectoryMode")) {
            fRBtnFolderMode.setSelected(true);
        }
        // Defaults to 1; a stored value above 1 enables ignore-failures through the spinner
        // listener before its state is set on the next line.
        fSpnMaxFilesPerCall.setValue(getModel().getIntProperty(PROPERTY_KEY_MAXFILENUMBERS, 1));
        fCkbIgnoreFailures.setSelected(getModel().getBoolProperty("IgnoreFailures"));
        // Setting this fires its listener, enabling fail-on-delete before that box is loaded.
        fCkbBurnAfterReading.setSelected(getModel().getBoolProperty("DeleteFile"));
        fCkbThrowErrorOnDelete.setSelected(getModel().getBoolProperty("DeleteFileError"));

        // sort
        fRBtnSortAlphabetical.setSelected(true);
        // Only the exact value Timestamp selects time sorting; anything else keeps alphabetical.
        if (getModel().isProperty("WildcardSort", "Timestamp")) {
            fRBtnSortTime.setSelected(true);
        }
        // order
        fRBtnOrderAscending.setSelected(true);
        // Only Desc selects descending; any other value keeps ascending.
        if (getModel().isProperty("WildcardOrder", "Desc")) {
            fRBtnOrderDescending.setSelected(true);
        }
        fCkbInvertSelection.setSelected(getModel().getBoolProperty("InvertSelection"));
        fCkbUseWildcardFileNameFromWFCheckBox.setSelected(getModel().getBoolProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF));
        fCcaseInsensitve.setSelected(getModel().getBoolProperty("IgnoreCase"));

        fCkbFileClearance.setSelected(getModel().getBoolProperty("FileClearance"));
        // The interval defaults to 1 when absent.
        fTxtFileClearanceInterval.setText(getModel().getProperty("FileClearanceInterval", 1));

        fileCheckAndDirectoryConfig();
    }

    private void fileCheckAndDirectoryConfig() {
        // Checks are tested in priority order and each needs the key present and true; if none
        // matches, abort is chosen, matching how saving removes all three keys for abort.
        if (getModel().containsProperty(PROPERTY_KEY_CHECKEXISTS) && getModel().getBoolProperty(PROPERTY_KEY_CHECKEXISTS, false)) {
            fRBtnStatusOrAbortFileExists.setSelected(true);
        } else if (getModel().containsProperty(PROPERTY_KEY_CHECKNOTEXISTSXML) && getModel().getBoolProperty(PROPERTY_KEY_CHECKNOTEXISTSXML, false)) {
            fRBtnStatusNoFileExists.setSelected(true);
        } else if (getModel().containsProperty(PROPERTY_KEY_CHECKNOTEXISTS) && getModel().getBoolProperty(PROPERTY_KEY_CHECKNOTEXISTS, false)) {
            fRBtnStatusOrAbortNoFileExists.setSelected(true);
        } else {
            fRBtnAbortNoFileExists.setSelected(true);
        }

        // Must come before the recursive option, because the recursive box is loaded only if this
        // selection has enabled it.
        fCkbIncludeDirectories.setSelected(getModel().getBoolProperty("DirectoriesInclusive"));
        if (fCkbIncludeSubDirectories.isEnabled()) {
            fCkbIncludeSubDirectories.setSelected(getModel().getBoolProperty("DirectoriesRecursive"));
        }
        fCkbBurnEmptySubDirectoryAfterReading.setSelected(getModel().getBoolProperty("DeleteEmptySubDirectory"));
        fCkbBurnNonEmptyDirectoryAfterReading.setSelected(getModel().getBoolProperty("DeleteDirectory"));
        fCkbDirectoryFileLimit.setSelected(getModel().getBoolProperty("DirectoryFileLimit"));
        fSpnDirectoryFileLimit.setValue(getModel().getIntProperty("DirectoryFileLimitValue", 100));
        fCkbDirectorySizeLimit.setSelected(getModel().getBoolProperty("DirectorySizeLimit"));
        // The key is spelled exactly as savePanel writes it, and falls back to 10MB.
        String sizeLimitValue = getModel().getProperty("DirectorySizeLimitvalue", DEFAULT_SIZELIMIT);
        fTxtDirectorySizeLimit.setText(sizeLimitValue);

        String style = getModel().getProperty("OutputStyle", "DATA");
        // A stored style missing from the current items falls back to the first item, so a stored
        // DATA in directory mode selects XML.
        if (((DefaultComboBoxModel<String>) fCmbOutputType.getModel()).getIndexOf(style) >= 0) {
            fCmbOutputType.setSelectedItem(style);
        } else {
            fCmbOutputType.setSelectedIndex(0);
        }

        String xmlEnc = getModel().getProperty("XMLEncoding", "UTF-8");
        // An encoding not offered by the combo is added first, so the stored value can still be
        // selected and saved back.
        if (((DefaultComboBoxModel<String>) fCmbXmlEncoding.getModel()).getIndexOf(xmlEnc) == -1) {
            fCmbXmlEncoding.addItem(xmlEnc);
        }
        fCmbXmlEncoding.setSelectedItem(xmlEnc);

        // Load order matters: include-data enables encode, encode's selection then enables
        // compress, so each dependent box is loaded only if the previous step enabled it.
        fCkbIncludeData.setSelected(getModel().getBoolProperty("XMLData"));
        if (fCkbEncodeData.isEnabled()) {
            fCkbEncodeData.setSelected(getModel().getBoolProperty("XMLDataEncode"));
        }
        if (fCkbCompressData.isEnabled()) {
            fCkbCompressData.setSelected(getModel().getBoolProperty("XMLDataCompress"));
        }
        fCkbUseAbsolutePath.setSelected(getModel().getBoolProperty("XMLAbsolutePath"));

        fCmbZipEncoding.setSelectedItem(getModel().getProperty("zipEncoding", "UTF-8"));
    }

    @Override
    public void savePanel() {
        // Removing the file keys first drops values not rewritten below; for example, switching
        // from regex to wildcard leaves no stale RegExpExpression.
        clearProperties(getModel());
        getModel().setProperty("DirectoryMode", fRBtnFolderMode.isSelected());
        // Directory mode reads one entry per call, so the count is fixed at 1 and the clearance
        // keys, which apply only to file mode, are removed.
        if (fRBtnFolderMode.isSelected()) {
            getModel().setProperty(PROPERTY_KEY_MAXFILENUMBERS, 1);
            getModel().setProperty("WildcardOrder", getOrder());
            getModel().setProperty("WildcardSort", getSort());
            getModel().removeProperty("FileClearance");
            getModel().removeProperty("FileClearanceInterval");
        } else {
            getModel().setProperty(PROPERTY_KEY_MAXFILENUMBERS, ((Integer) fSpnMaxFilesPerCall.getValue()).intValue());
            getModel().setProperty("IgnoreFailures", fCkbIgnoreFailures.isSelected());
            getModel().setProperty("FileClearance", fCkbFileClearance.isSelected());
            getModel().setProperty("FileClearanceInterval", fTxtFileClearanceInterval.getText().trim());
            getModel().setProperty("WildcardOrder", getOrder());
            getModel().setProperty("WildcardSort", getSort());
        }

        getModel().setProperty("RegExp", fRBtnRegExMode.isSelected());
        // The pattern is saved as typed, while the folder is trimmed and saved alone under
        // FileName.
        if (fRBtnRegExMode.isSelected()) {
            getModel().setProperty("RegExpExpression", fTxtFileName.getText());
            getModel().setProperty(PROPERTY_KEY_FILENAME, fTxtFolderName.getText().trim());
        } else {
            // The folder passes through FileUtil.getDirectoryName and the file pattern is appended
            // directly, forming the single value that setFields later splits on its last
            // separator.
            getModel().setProperty(PROPERTY_KEY_FILENAME, FileUtil.getDirectoryName(fTxtFolderName.getText().trim()) + fTxtFileName.getText());
        }
        // Disabled options, as in regex mode, are saved as false rather than keeping their checked
        // state.
        if (fCkbUseWildcardFileNameFromWFCheckBox.isEnabled()) {
            getModel().setProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF, fCkbUseWildcardFileNameFromWFCheckBox.isSelected());
        } else {
            getModel().setProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF, false);
        }
        if (fCcaseInsensitve.isEnabled()) {
            getModel().setProperty("IgnoreCase", fCcaseInsensitve.isSelected());
        } else {
            getModel().setProperty("IgnoreCase", false);
        }
        getModel().setProperty("DeleteFile", fCkbBurnAfterReading.isSelected());
        getModel().setProperty("DeleteFileError", fCkbThrowErrorOnDelete.isSelected());
        getModel().setProperty("InvertSelection", fCkbInvertSelection.isSelected());

        fileChecksAndDirectoryConfigSavePanel();

    }

    private void fileChecksAndDirectoryConfigSavePanel() {
        // isVisible reports the flag set by the listeners and prepareComponents, not on-screen
        // state. Check keys are written only in file mode with a non-abort choice, giving exactly
        // one true key; otherwise all three are removed, which is how abort is stored.
        if (fFileCheckPanel.isVisible() && !fRBtnAbortNoFileExists.isSelected()) {
            getModel().setProperty(PROPERTY_KEY_CHECKEXISTS, fRBtnStatusOrAbortFileExists.isSelected());
            getModel().setProperty(PROPERTY_KEY_CHECKNOTEXISTSXML, fRBtnStatusNoFileExists.isSelected());
            getModel().setProperty(PROPERTY_KEY_CHECKNOTEXISTS, fRBtnStatusOrAbortNoFileExists.isSelected());
        } else {
            getModel().removeProperty(PROPERTY_KEY_CHECKEXISTS);
            getModel().removeProperty(PROPERTY_KEY_CHECKNOTEXISTSXML);
            getModel().removeProperty(PROPERTY_KEY_CHECKNOTEXISTS);
        }

        dirConfigSavePanel();

        // The output style is written only while the output panel is visible; otherwise the stored
        // value is left as it was.
        if (fDataOutputPanel.isVisible()) {
            getModel().setProperty("OutputStyle", fCmbOutputType.getSelectedItem());

        }
        if (fXmlConfigPanel.isVisible()) {
            getModel().setProperty("XMLEncoding", fCmbXmlEncoding.getSelectedItem());
            getModel().setProperty("XMLData", fCkbIncludeData.isSelected());
            // Encode and compress are saved as true only when both enabled and checked, so a
            // checked but disabled box stores false.
            getModel().setProperty("XMLDataEncode", fCkbEncodeData.isEnabled() && fCkbEncodeData.isSelected());
            getModel().setProperty("XMLDataCompress", fCkbCompressData.isEnabled() && fCkbCompressData.isSelected());
            getModel().setProperty("XMLAbsolutePath", fCkbUseAbsolutePath.isSelected());
        } else {
            getModel().removeProperty("XMLEncoding");
            getModel().removeProperty("XMLData");
            getModel().removeProperty("XMLDataEncode");
            getModel().removeProperty("XMLDataCompress");
            getModel().removeProperty("XMLAbsolutePath");
        }

        // The ZIP encoding is kept only while the ZIP style is shown; otherwise its key is
        // removed.
        if (fZipEncodingPanel.isVisible()) {
            getModel().setProperty("zipEncoding", fCmbZipEncoding.getSelectedItem());
        } else {
            getModel().removeProperty("zipEncoding");
        }
    }

    private void dirConfigSavePanel() {
        // Removing these keys first means that when the directory options are hidden, none of them
        // remain stored.
        getModel().removeProperty("DirectoriesInclusive");
        getModel().removeProperty("DirectoriesRecursive");
        getModel().removeProperty("DeleteEmptySubDirectory");
        getModel().removeProperty("DeleteDirectory");
        getModel().removeProperty("DirectoryFileLimit");
        getModel().removeProperty("DirectoryFileLimitValue");
        if (fFolderConfigPanel.isVisible()) {
            getModel().setProperty("DirectoriesInclusive", fCkbIncludeDirectories.isSelected());
            getModel().setProperty("DirectoriesRecursive", fCkbIncludeSubDirectories.isEnabled() && fCkbIncludeSubDirectories.isSelected());
            getModel().setProperty("DeleteEmptySubDirectory", fCkbBurnEmptySubDirectoryAfterReading.isSelected());
            getModel().setProperty("DeleteDirectory", fCkbBurnNonEmptyDirectoryAfterReading.isSelected());
            // The limit and its value are written only when checked; unchecked, both stay removed
            // and loading falls back to off and 100.
            if (fCkbDirectoryFileLimit.isSelected()) {
                getModel().setProperty("DirectoryFileLimit", fCkbDirectoryFileLimit.isSelected());
                getModel().setProperty(new IntegerProperty("DirectoryFileLimitValue", (Integer) fSpnDirectoryFileLimit.getValue()));
            }
            if (fCkbDirectorySizeLimit.isSelected()) {
                getModel().setProperty("DirectorySizeLimit", fCkbDirectorySizeLimit.isSelected());
                // The size text is stored as a file-size property; when unchecked, both size keys
                // are removed.
                getModel().setProperty(new FileSizeProperty("DirectorySizeLimitvalue", "" + fTxtDirectorySizeLimit.getText()));
            } else {
                getModel().removeProperty("DirectorySizeLimit");
                getModel().removeProperty("DirectorySizeLimitvalue");
            }
        }
    }

    /**
     * Returns the stored sort value; setFields recognizes only Timestamp, so any value other than
     * Timestamp loads as alphabetical.
     */
    private String getSort() {
        if (fRBtnSortAlphabetical.isSelected()) {
            return "Alphanumeric";
        }
        return "Timestamp";
    }

    /**
     * Returns the stored order value; only Desc is recognized when loading.
     */
    private String getOrder() {
        if (fRBtnOrderAscending.isSelected()) {
            return "Asc";
        }
        return "Desc";
    }

    @Override
    public WizardErrors validatePanel() {
        // The errors object is returned even when nothing was added, and the caller decides from
        // its contents.
        final WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        if (fRBtnRegExMode.isSelected()) {
            // In regex mode only the pattern is checked; the folder name is not required here.
            if (StringUtil.isNotSet(fTxtFileName.getText())) {
                errors.addError(getLangString("FileConnectorMissingRegExpExpression"), fTxtFileName);
            } else {
                try {
                    // Matching the pattern against an empty string forces it to compile, so a
                    // malformed pattern raises MalformedPerl5PatternException and is reported on
                    // the file-name field.
                    IBISRegExp.match(fTxtFileName.getText(), "");
                } catch (MalformedPerl5PatternException ex) {
                    errors.addError(getLangString("FileConnectorErrorRegExp"), fTxtFileName);
                }
            }
        } else {
            // The folder is checked before the file name, so at most one error is reported in
            // wildcard mode; both values are trimmed, so whitespace-only input counts as missing.
            if (StringUtil.isNotSet(fTxtFolderName.getText().trim())) {
                errors.addError(getLangString("FileConnectorMissingDirectoryname"), fTxtFolderName);
            } else if (StringUtil.isNotSet(fTxtFileName.getText().trim())) {
                errors.addError(getLangString("FileConnectorMissingFilename"), fTxtFileName);
            }
        }
        return errors;
    }

    /**
     * Static, so it can clear any property handler; it removes the file-name, pattern, delete and
     * count keys that savePanel writes again as needed.
     */
    public static void clearProperties(IBISPropertyHandler prop) {
        prop.removeProperty(PROPERTY_KEY_FILENAME);
        prop.removeProperty(PROPERTY_KEY_USEFILEWILDCARDNAMEFROMWF);
        prop.removeProperty(PROPERTY_KEY_USEFILENAMEFROMWF);
        prop.removeProperty("DeleteFile");
        prop.removeProperty("DeleteFileError");
        prop.removeProperty(PROPERTY_KEY_MAXFILENUMBERS);
        prop.removeProperty("RegExp");
        prop.removeProperty("RegExpExpression");
    }

}
