/*
 * Shows a checkbox table of repository objects, each with its active tag name, plus a group of
 * four keep options with their spinners, and turns the user's choice into deletion parameters. The
 * constructor fills the table from the given map with every row checked and starts with the
 * keep-latest-amount option selected. Item listeners on the radio buttons enable only the spinner
 * that belongs to the option just selected. Callers then read getSelectedRepositoryObjects for the
 * checked objects and getVersionDeletionKeyValue for a map naming the chosen rule and its value.
 */
package com.velnonex.ibis.configuration.repository.content.views.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.formatter.GregorianCalendarHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog to delete multiple repository entry versions at the same time
 */
public class DeleteRepositoryVersionsBulkDialog extends AbstractDialog {

  /**
   * Possible values stored under VERSION_DELETION_KEY by getVersionDeletionKeyValue, one for each
   * keep option.
   */
  public static final String KEEP_LATEST_VERSION_AMOUNT = "keepLatestVersionAmount";
  public static final String KEEP_ALL_TAGGED = "keepAllTagged";
  public static final String KEEP_YOUNGER_THAN_DATE = "keepYoungerThanDate";
  public static final String KEEP_YOUNGER_THAN_VERSION = "keepYoungerThanVersion";
  /**
   * Keys of the map built by getVersionDeletionKeyValue; the first names the rule and the second
   * carries its value as text.
   */
  public static final String VERSION_DELETION_KEY = "versionDeletionKey";
  public static final String VERSION_DELETION_VALUE = "versionDeletionValue";

  /**
   * Spinner text that switches off the amount and version rules, and also the value sent with the
   * keep-all-tagged rule.
   */
  public static final String ZERO = "0";
  private BaseTable table;
  private DialogGroupPanel versionOptions;
  private IBISJRadioButton keepLatestVersionAmount;
  private IBISJRadioButton keepAllTagged;
  private IBISJRadioButton keepYoungerThanVersion;
  private IBISJRadioButton keepYoungerThanDate;
  /**
   * Date and time parts of the keep-younger-than-date cutoff, merged into one Date by
   * getVersionDeletingDate.
   */
  private IBISJSpinner dateSpinner;
  private IBISJSpinner timeSpinner;
  /**
   * Number of newest versions to keep, from 0 to 9999 with a default of 10.
   */
  private IBISJSpinner latestVersionAmount;
  /**
   * Minor number that getVersionDeletionKeyValue appends to "1." for the keep-younger-than-version
   * rule; same range and default as latestVersionAmount.
   */
  private IBISJSpinner youngerThanVersion;

  public DeleteRepositoryVersionsBulkDialog(Component parent, Map<RepositoryObject, String> repositoryObjectsToDelete) {
    super(parent);
    // Must stay before prepareComponents and the lines below, because the table, radio buttons and
    // spinners they use are assigned only in createInputPane and getSelectDiagramPanel.
    buildDialog();
    prepareComponents(repositoryObjectsToDelete);

    // Starting state matches the keep-latest-amount option: only its spinner is enabled.
    versionOptions.setVisible(true);
    keepLatestVersionAmount.setSelected(true);
    latestVersionAmount.setEnabled(true);
    dateSpinner.setEnabled(false);
    timeSpinner.setEnabled(false);
    youngerThanVersion.setEnabled(false);
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("Repository.DeleteEntry.Versions.Dialog.Title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("Repository.DeleteEntry.Versions.Dialog.Description");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return getOkButton();
  }

  @Override
  protected boolean validateDialog() {
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    // Column 0 is the Boolean delete checkbox of RepositoryTableModel; its width is held between
    // 40 and 100 pixels, with 70 preferred.
    table = new CheckboxColumnTable(0, false, false);
    table.setModel(new RepositoryTableModel());
    table.getColumnModel().getColumn(0).setMinWidth(40);
    table.getColumnModel().getColumn(0).setPreferredWidth(70);
    table.getColumnModel().getColumn(0).setMaxWidth(100);
    IBISJPanel panel = new IBISJPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // getSelectDiagramPanel also creates every radio button and spinner field, so it has to run
    // here before any of them is used.
    IBISJPanel selectDiagramsPanel = getSelectDiagramPanel();
    panel.add(selectDiagramsPanel, BorderLayout.CENTER);
    return panel;
  }

  private void prepareComponents(Map<RepositoryObject, String> repositoryObjectsToDelete) {
    // Each map value is kept as the row's active tag name and handed back unchanged by
    // getSelectedRepositoryObjects.
    RepositoryTableModel model = (RepositoryTableModel) table.getModel();
    repositoryObjectsToDelete.forEach((repositoryObject, activeTagName) -> {
      model.appendRow(new RepositoryTableEntry(Boolean.TRUE, repositoryObject, activeTagName));
    });

  }

  private IBISJPanel getSelectDiagramPanel() {
    IBISJPanel selectDiagramsPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName(
        "selectRepositoryFilesPanel");
    DialogGroupPanel selectDiagrams = new DialogGroupPanel(getLangString("SelectRepositoryFiles"));
    selectDiagramsPanel.add(selectDiagrams, BorderLayout.NORTH);
    // The table sits in the centre, with the group title above it and the version options added to
    // the south at the end of this method.
    selectDiagramsPanel.add(new TableDecorator(table, 15), BorderLayout.CENTER);

    // Both spinners start at the current time; the date spinner steps by day and shows dd.MM.yyyy,
    // while the time spinner steps by minute and shows HH:mm.
    dateSpinner = IBISComponentFactory
        .createSpinner(new SpinnerDateModel(new Date(), null, null, java.util.Calendar.DATE))
        .withName("Date");
    dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy"));
    timeSpinner = IBISComponentFactory
        .createSpinner(new SpinnerDateModel(new Date(), null, null, java.util.Calendar.MINUTE))
        .withName("Time");
    timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm"));
    keepYoungerThanDate = IBISComponentFactory
        .createRadioButton(getLangString("diagram.delete.dialog.keepYoungerThanDate"))
        .withName("keepYoungerThanDate");

    latestVersionAmount = IBISComponentFactory.createSpinner(new SpinnerNumberModel(10, 0, 9999, 1))
        .withName("latestVersionAmount");

    keepLatestVersionAmount = IBISComponentFactory
        .createRadioButton(getLangString("diagram.delete.dialog.keepLatestVersionAmount"))
        .withName("keepLatestVersionAmount");

    // Fixed "1." prefix shown beside the spinner, matching the prefix getVersionDeletionKeyValue
    // puts before the spinner value.
    IBISJLabel youngerThanVersionLabel = IBISComponentFactory.createLabel("1.")
        .withName("youngerThanVersionLabel");
    youngerThanVersion = IBISComponentFactory.createSpinner(new SpinnerNumberModel(10, 0, 9999, 1))
        .withName("youngerThanVersion");

    keepYoungerThanVersion = IBISComponentFactory
        .createRadioButton(getLangString("diagram.delete.dialog.keepYoungerThanVersion"))
        .withName("keepYoungerThanVersion");
    IBISJPanel youngerThanVersionPanel = new IBISJPanel(new BorderLayout());

    youngerThanVersionPanel.add(
        DialogPanel.createBoxLayoutPanel(youngerThanVersionLabel, youngerThanVersion),
        BorderLayout.EAST);

    keepAllTagged = IBISComponentFactory
        .createRadioButton(getLangString("diagram.delete.dialog.keepAllTagged"))
        .withName("keepAllTagged");

    IBISJPanel dateTimePanel = new IBISJPanel(new BorderLayout());
    dateTimePanel.add(DialogPanel.createBoxLayoutPanel(dateSpinner, timeSpinner), BorderLayout.EAST);

    // Each listener below acts only when its own button becomes selected; it then enables that
    // option's spinner and disables the others, so the enabled spinner follows the current choice.
    ComponentUtils.group(keepLatestVersionAmount, keepYoungerThanVersion,
        keepAllTagged, keepYoungerThanDate);
    HintLabel deletionDesciption = new HintLabel(getLangString("Repository.delete.dialog.deleteVersionOptions.description"));
    deletionDesciption.setStyle(12.0F, Color.black);
    versionOptions = new DialogGroupPanel(getLangString("diagram.delete.dialog.deleteVersionOptions"));
    versionOptions.addAsRow(deletionDesciption);
    versionOptions.addAsRow(keepLatestVersionAmount, latestVersionAmount);
    versionOptions.addAsRow(keepYoungerThanVersion, youngerThanVersionPanel);
    versionOptions.addAsRow(keepAllTagged);
    versionOptions.addAsRow(keepYoungerThanDate, dateTimePanel);

    keepLatestVersionAmount.addItemListener(itemListener -> {
      if (keepLatestVersionAmount.isSelected()) {
        dateSpinner.setEnabled(false);
        timeSpinner.setEnabled(false);
        latestVersionAmount.setEnabled(true);
        youngerThanVersion.setEnabled(false);
      }

    });

    keepYoungerThanDate.addItemListener(itemListener -> {
      if (keepYoungerThanDate.isSelected()) {
        dateSpinner.setEnabled(true);
        timeSpinner.setEnabled(true);
        latestVersionAmount.setEnabled(false);
        youngerThanVersion.setEnabled(false);
      }
    });
    // Keep-all-tagged takes no input, so every spinner is disabled.
    keepAllTagged.addItemListener(itemListener -> {
      if (keepAllTagged.isSelected()) {
        dateSpinner.setEnabled(false);
        timeSpinner.setEnabled(false);
        latestVersionAmount.setEnabled(false);
        youngerThanVersion.setEnabled(false);
      }
    });

    keepYoungerThanVersion.addItemListener(itemListener -> {
      if (keepYoungerThanVersion.isSelected()) {
        dateSpinner.setEnabled(false);
        timeSpinner.setEnabled(false);
        latestVersionAmount.setEnabled(false);
        youngerThanVersion.setEnabled(true);
      }
    });
    selectDiagramsPanel.add(versionOptions, BorderLayout.SOUTH);
    return selectDiagramsPanel;
  }

  public boolean isKeepLatestVersionAmount() {
    return keepLatestVersionAmount.isSelected();
  }

  public boolean isKeepYoungerThanVersion() {
    return keepYoungerThanVersion.isSelected();
  }

  public boolean isKeepAllTagged() {
    return keepAllTagged.isSelected();
  }

  public boolean isKeepYoungerThanDate() {
    return keepYoungerThanDate.isSelected();
  }

  /**
   * Builds the deletion rule from the selected option. The checks run in order, and a later match
   * overwrites the entries of an earlier one. The map stays empty when the amount or version
   * option is chosen with a spinner value of 0. Example: keep-latest with the spinner at 5 gives
   * versionDeletionKey=keepLatestVersionAmount and versionDeletionValue=5.
   */
  public Map<String, String> getVersionDeletionKeyValue() {
    Map<String, String> versionDeletionKeyValue = new HashMap<>();
    if (isKeepLatestVersionAmount()) {
      // The spinner's number becomes text, for example 10 becomes "10", and is compared as text
      // with ZERO.
      String latestVersionRequired = String.valueOf(latestVersionAmount.getValue());
      if (!ZERO.equalsIgnoreCase(latestVersionRequired)) {
        versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_LATEST_VERSION_AMOUNT);
        versionDeletionKeyValue.put(VERSION_DELETION_VALUE,
            latestVersionRequired);
      }
    }
    // This rule has no spinner, so ZERO is sent as the value.
    if (isKeepAllTagged()) {
      versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_ALL_TAGGED);
      versionDeletionKeyValue.put(VERSION_DELETION_VALUE, ZERO);
    }

    if (isKeepYoungerThanVersion()) {
      String youngerVersionRequired = String.valueOf(youngerThanVersion.getValue());
      if (!ZERO.equalsIgnoreCase(youngerVersionRequired)) {
        // Example: a spinner value of 3 is sent as "1.3".
        youngerVersionRequired = "1." + youngerVersionRequired;
  
        versionDeletionKeyValue.put(VERSION_DELETION_KEY,
            KEEP_YOUNGER_THAN_VERSION);
        versionDeletionKeyValue.put(VERSION_DELETION_VALUE,
            youngerVersionRequired);
      }
    }

    if (isKeepYoungerThanDate()) {
      versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_YOUNGER_THAN_DATE);
      // The cutoff is sent as milliseconds since the epoch, taken from Date.getTime.
      versionDeletionKeyValue.put(VERSION_DELETION_VALUE, String.valueOf(getVersionDeletingDate().getTime()));
    }
    return versionDeletionKeyValue;
  }

  private Date getVersionDeletingDate() {
    // Merges the values of the date spinner and the time spinner into one Date.
    return GregorianCalendarHelper.getDate(dateSpinner, timeSpinner);
  }

  /**
   * Maps each checked row's object to its active tag name. Boolean.TRUE.equals treats a null
   * checkbox value as unchecked. The result is a HashMap, so it does not keep table order.
   */
  public Map<RepositoryObject, String> getSelectedRepositoryObjects() {
    Map<RepositoryObject, String> result = new HashMap<>();
    final List<RepositoryTableEntry> rows = ((RepositoryTableModel) table.getModel()).getRows();
    for (RepositoryTableEntry row : rows) {
      if (Boolean.TRUE.equals(row.isSelected())) {
        result.put(row.getRepositoryObject(), row.getActiveTagName());
      }
    }

    return result;
  }

  /**
   * TableModel for displaying repository files to delete
   *
   */
  private static class RepositoryTableModel extends AbstractBaseTableModel<RepositoryTableEntry> {

    /**
     * Column indexes; only COLUMN_DELETE is editable, and it reports Boolean so Swing shows it as
     * a checkbox.
     */
    private static final int COLUMN_DELETE = 0;
    private static final int COLUMN_FILENAME = 1;
    private static final int COLUMN_FILEPATH = 2;

    public RepositoryTableModel() {
      super(new String[] { BasePanel.getLangString("Repository.delete.versions.table.col.0"),
          BasePanel.getLangString("Repository.delete.versions.table.col.1"),
          BasePanel.getLangString("Repository.delete.versions.table.col.2") });
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == COLUMN_DELETE) {
        return Boolean.class;
      } else {
        return super.getColumnClass(columnIndex);
      }
    }

    @Override
    public Class<RepositoryTableEntry> getRowClass() {
      return RepositoryTableEntry.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return columnIndex == COLUMN_DELETE;
    }

    /**
     * Name and parent path are read from the RepositoryObject on each call; any other column shows
     * an empty string.
     */
    @Override
    public Object getValueAt(RepositoryTableEntry row, int columnIndex) {
      switch (columnIndex) {
      case COLUMN_DELETE:
        return row.isSelected();
      case COLUMN_FILENAME:
        return row.getRepositoryObject().getName();
      case COLUMN_FILEPATH:
        return row.getRepositoryObject().getParentPath();
      default:
        return "";
      }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      // Only the delete column is written; edits to other columns are ignored.
      RepositoryTableEntry row = getRow(rowIndex);
      if (columnIndex == COLUMN_DELETE) {
        row.setSelected((Boolean) aValue);
      }
    }

  }

  /**
   * Object to be displayed in the table
   *
   */
  private static class RepositoryTableEntry {

    /**
     * Checkbox state, which prepareComponents sets to TRUE for every row and the table's delete
     * column changes.
     */
    private Boolean selected;
    private RepositoryObject repositoryObject;
    private String activeTagName;

    public RepositoryTableEntry(Boolean selected, RepositoryObject repositoryObject, String activeTagName) {
      this.selected = selected;
      this.repositoryObject = repositoryObject;
      this.activeTagName = activeTagName;
    }

    public Boolean isSelected() {
      return selected;
    }

    public void setSelected(Boolean isSelected) {
      this.selected = isSelected;
    }

    public RepositoryObject getRepositoryObject() {
      return repositoryObject;
    }

    public void setRepositoryObject(RepositoryObject repositoryObject) {
      this.repositoryObject = repositoryObject;
    }

    public String getActiveTagName() {
      return activeTagName;
    }

    public void setActiveTagName(String activeTagName) {
      this.activeTagName = activeTagName;
    }
  }
}
