/*
 * Builds the confirmation dialog for deleting workflow diagrams, with an option group for deleting
 * old versions instead of whole diagrams. The superclass supplies the diagram list;
 * getNorthComponent, getCenterComponent and getSouthComponent create the radio buttons, spinners,
 * panels and checkbox that the constructor then sets to their starting state. Item listeners show
 * or hide the version options and enable only the spinner that belongs to the chosen keep rule.
 * After the dialog closes, callers read the choices through the is… getters and
 * getVersionDeletionKeyValue. The static serverMode flag is shared by every instance and decides
 * the title, the description and whether version deletion is offered.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.diagram;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.formatter.GregorianCalendarHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * a dialog box, which shows all possible diagrams and let decide the user, which diagram should be deleted
 * @see AbstractDiagramListDialog
 */
public class DeleteDiagramsDialog extends AbstractDiagramListDialog {

  public static final String KEEP_LATEST_VERISON_AMOUNT = "keepLatestVersionAmount"; //$NON-NLS-1$
  public static final String KEEP_ALL_TAGGED = "keepAllTagged"; //$NON-NLS-1$
  public static final String KEEP_YOUNGER_THAN_DATE = "keepYoungerThanDate"; //$NON-NLS-1$
  public static final String KEEP_YOUNGER_THAN_VERSION = "keepYoungerThanVersion"; //$NON-NLS-1$
  public static final String VERSION_DELETION_KEY = "versionDeletionKey"; //$NON-NLS-1$
  public static final String VERSION_DELETION_VALUE = "versionDeletionValue"; //$NON-NLS-1$

  public static final String DELETE_DIALOG_TITLE_IN_SERVERMODE = "diagram.delete.dialog.server.title"; //$NON-NLS-1$
  public static final String DELETE_DIALOG_TITLE_IN_LOCALMODE = "diagram.delete.dialog.local.title"; //$NON-NLS-1$

  public static final String DELETE_DIALOG_DESCRIPTION_IN_SERVERMODE = "diagram.delete.dialog.server.description"; //$NON-NLS-1$
  public static final String DELETE_DIALOG_DESCRIPTION_IN_LOCALMODE = "diagram.delete.dialog.local.description"; //$NON-NLS-1$


  /**
   * Compared with the text form of a spinner value, so a count of 0 sends no keep rule at all.
   */
  public static final String ZERO = "0"; //$NON-NLS-1$
  /**server mode means if workflow tool server connected or not */
  private static boolean serverMode = false;

  private IBISJCheckBox fCkbDeleteUnusedModules;
  private IBISJPanel deleteMessageHintPanel;
  private DialogGroupPanel deleteOptionsPanel;
  private DialogGroupPanel versionOptions;
  private IBISJRadioButton radioDeleteDiagrams;
  private IBISJRadioButton radioDeleteVersions;
  private IBISJRadioButton keepLatestVersionAmount;
  private IBISJRadioButton keepAllTagged;
  private IBISJRadioButton keepYoungerThanVersion;
  private IBISJRadioButton keepYoungerThanDate;

  private IBISJSpinner dateSpinner;
  private IBISJSpinner timeSpinner;
  private IBISJSpinner latestVersionAmount;
  private IBISJSpinner youngerThanVersion;
  /**
   * Holds the constructor argument; the module checkbox counts only when this is true.
   */
  private boolean fAskToDeleteAlsoTheModules;

  /**
   * The body uses fields that only the get…Component methods assign, so those methods must already
   * have run inside super(...); if they had not, the first setVisible call would fail with a
   * NullPointerException.
   */
  public DeleteDiagramsDialog(Component parent, List<WorkflowTreeNode> workflowTreeNodes, boolean askToDeleteAlsoTheModules) {

    super(parent,workflowTreeNodes);
    fAskToDeleteAlsoTheModules =askToDeleteAlsoTheModules;
    fCkbDeleteUnusedModules.setVisible(askToDeleteAlsoTheModules);
    // Outside server mode the deletion-type radios and the version options stay hidden, so only
    // whole diagrams can be deleted.
    deleteOptionsPanel.setVisible(serverMode);
    versionOptions.setVisible(serverMode);
    // Preselecting whole-diagram deletion makes its listener hide versionOptions; the next line
    // hides it directly as well.
    radioDeleteDiagrams.setSelected(true);
    versionOptions.setVisible(false); // deletes whole document by default
    deleteMessageHintPanel.setVisible(true);
    // Sets the default keep rule and enables only its spinner, the same state its item listener
    // would produce.
    keepLatestVersionAmount.setSelected(true);
    latestVersionAmount.setEnabled(true);
    dateSpinner.setEnabled(false);
    timeSpinner.setEnabled(false);
    youngerThanVersion.setEnabled(false);
  }

  @Override
  public Component getNorthComponent() {
    // Two radios choose between deleting whole diagrams and deleting versions; grouping them makes
    // the choice exclusive.
    radioDeleteDiagrams = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.deleteOptions.workflow")) //$NON-NLS-1$
    .withName("DeleteOptionsWorkflow"); //$NON-NLS-1$

    radioDeleteVersions = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.deleteOptions.versions")) //$NON-NLS-1$
    .withName("DeleteOptionsVersions"); //$NON-NLS-1$

    ComponentUtils.group(radioDeleteDiagrams, radioDeleteVersions);

    deleteOptionsPanel = new DialogGroupPanel(getLangString("deletionType")); //$NON-NLS-1$
    deleteOptionsPanel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{radioDeleteDiagrams,radioDeleteVersions}));
    // Each listener acts only on selection, so the pair of listeners together toggles
    // versionOptions between shown and hidden.
    radioDeleteVersions.addItemListener(itemListener -> {
        if (radioDeleteVersions.isSelected()) {
          versionOptions.setVisible(true);
        }
      });
    radioDeleteDiagrams.addItemListener(itemListener -> {
        if (radioDeleteDiagrams.isSelected()) {
          versionOptions.setVisible(false);
        }
      });
    return deleteOptionsPanel;
  }

  /**
   * Stacks a group heading, the superclass diagram list and the version options panel, and creates
   * all keep-rule controls.
   */
  public Component getCenterComponent(){
    IBISJPanel selectDiagrmsPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName(""); //$NON-NLS-1$
    DialogGroupPanel selectDiagrams = new DialogGroupPanel(getLangString("selectDiagrams")); //$NON-NLS-1$
    selectDiagrmsPanel.add(selectDiagrams, BorderLayout.NORTH);
    selectDiagrmsPanel.add(super.getCenterComponent(),BorderLayout.CENTER);
    // The date spinner steps by day and the time spinner by minute; both start at the current
    // moment, and getVersionDeletingDate merges them into one instant.
    dateSpinner = IBISComponentFactory.createSpinner( new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH)).withName("Date"); //$NON-NLS-1$
    dateSpinner.setEditor( new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy")); //$NON-NLS-1$
    timeSpinner = IBISComponentFactory.createSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE)).withName("Time"); //$NON-NLS-1$
    timeSpinner.setEditor(new JSpinner.DateEditor( timeSpinner, "HH:mm")); //$NON-NLS-1$

    keepYoungerThanDate =IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepYoungerThanDate")).withName("keepYoungerThanDate"); //$NON-NLS-1$ //$NON-NLS-2$
    // Both counters start at 100 and accept whole numbers from 0 to 9999 in steps of 1.
    latestVersionAmount = IBISComponentFactory.createSpinner(new SpinnerNumberModel(100,0,9999,1)).withName("latestVersionAmount"); //$NON-NLS-1$
    keepLatestVersionAmount =IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepLatestVersionAmount")).withName("keepLatestVersionAmount"); //$NON-NLS-1$ //$NON-NLS-2$
    youngerThanVersion = IBISComponentFactory.createSpinner(new SpinnerNumberModel(100,0,9999,1)).withName("youngerThanVersion"); //$NON-NLS-1$
    keepYoungerThanVersion = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepYoungerThanVersion")).withName("keepYoungerThanVersion"); //$NON-NLS-1$ //$NON-NLS-2$
    keepAllTagged = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepAllTagged")).withName("keepAllTagged"); //$NON-NLS-1$ //$NON-NLS-2$

    JPanel dateTimePanel = new JPanel(new BorderLayout());
    dateTimePanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{dateSpinner,timeSpinner}),BorderLayout.WEST);

    // The four keep rules form one group so that only one applies.
    ComponentUtils.group(keepLatestVersionAmount, keepYoungerThanVersion, keepAllTagged, keepYoungerThanDate);

    HintLabel deletionDesciption = new HintLabel(getLangString("diagram.delete.dialog.deleteVersionOptions.description")); //$NON-NLS-1$
    deletionDesciption.setStyle(12f, Color.black);
    versionOptions = new DialogGroupPanel(getLangString("diagram.delete.dialog.deleteVersionOptions")); //$NON-NLS-1$

    versionOptions.addAsRow(deletionDesciption);
    versionOptions.addAsRow(keepLatestVersionAmount, latestVersionAmount);
    versionOptions.addAsRow(keepYoungerThanVersion, youngerThanVersion);
    versionOptions.addAsRow(keepAllTagged);
    versionOptions.addAsRow(keepYoungerThanDate, dateTimePanel);

    // Each keep-rule listener enables the control for its own rule and disables the rest; keeping
    // all tagged versions needs no input, so its listener disables every spinner.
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
    // Placed south so the options sit below the diagram list.
    selectDiagrmsPanel.add(versionOptions, BorderLayout.SOUTH);
    return selectDiagrmsPanel;
  }

  @Override
  public Component getSouthComponent() {
    // The checkbox offering to delete unused modules; the constructor hides it unless the caller
    // asked for it.
    deleteMessageHintPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("DeleteUnusedModulesHintPanel"); //$NON-NLS-1$
    fCkbDeleteUnusedModules= IBISComponentFactory.createCheckBox(getLangString("WorkflowDeleteWithUnusedModules")).withName("DeleteUnusedModules"); //$NON-NLS-1$ //$NON-NLS-2$
    deleteMessageHintPanel.add(fCkbDeleteUnusedModules,BorderLayout.NORTH);
    // The warning, in error style, appears only when a technical workflow is among the diagrams.
    if(containsTechnicalWorkflow()){
      HintLabel hintLabel = new HintLabel(getLangString("WorkflowDeleteWithUnusedModulesHint")); //$NON-NLS-1$
      hintLabel.setStyleForErrorText();
      deleteMessageHintPanel.add(hintLabel,BorderLayout.SOUTH);
    }
    return deleteMessageHintPanel;
  }

  @Override
  protected String getDialogTitle() {
    // The constants are language keys, not display text; getLangString resolves them.
    String title = serverMode ? DELETE_DIALOG_TITLE_IN_SERVERMODE : DELETE_DIALOG_TITLE_IN_LOCALMODE;
    return getLangString(title);
  }

  @Override
  protected String getDialogDescription() {
    String description = serverMode ? DELETE_DIALOG_DESCRIPTION_IN_SERVERMODE : DELETE_DIALOG_DESCRIPTION_IN_LOCALMODE;
    return getLangString(description);
  }

  @Override
  protected String getTableColumnSelectionName() {
    return getLangString("DeleteDiagramDialog.ColumnTitle.Selection"); //$NON-NLS-1$
  }

  public boolean isDeleteWithModulesSelected() {
    // A checked box is ignored when the dialog was built without the module question.
    return fAskToDeleteAlsoTheModules && fCkbDeleteUnusedModules.isSelected();
  }

  public String getComponentName() {
    return "DeleteDiagrams"; //$NON-NLS-1$
  }

  private boolean containsTechnicalWorkflow(){
    boolean containTWF = false;
    // Only server nodes are checked; the loop stops at the first node whose folder type is
    // "technical".
    for(WorkflowTreeNode node : workflowTreeNodes){
      if(node instanceof ServerWorkflowTreeNode){
        if("technical".equals(node.getFolderType())){ //$NON-NLS-1$
          containTWF=true;
          break;
        }
      }
    }
    return containTWF;
  }

  @Override
  public String getHelpIdentifier() {
    return "Deleting.Diagrams.and.Modules"; //$NON-NLS-1$;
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

  public boolean isRadioDeleteVersions() {
    // In local mode this returns false even if the radio is selected.
    return serverMode && radioDeleteVersions.isSelected();
  }

  /**
   * returns the key and value to delete versions
   * @return a hashmap with key value VERSION_DELETION_KEY and VERSION_DELETION_VALUE, can be empty but not null
   */
  public Map getVersionDeletionKeyValue() {
    // Returns an empty map when versions are not being deleted or the chosen count is 0; otherwise
    // the key entry names the rule and the value entry holds its argument.
    Map<String,String> versionDeletionKeyValue = new HashMap<>();
    if(!isRadioDeleteVersions()){
      return versionDeletionKeyValue;
    }
    if(isKeepLatestVersionAmount()){
      String latestVersionRequired = String.valueOf(latestVersionAmount.getValue());
      // Example: keep latest with the spinner at 5 gives
      // {versionDeletionKey=keepLatestVersionAmount, versionDeletionValue="5"}; at 0 nothing is
      // added.
      if(!ZERO.equalsIgnoreCase(latestVersionRequired)){
        versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_LATEST_VERISON_AMOUNT);
        versionDeletionKeyValue.put(VERSION_DELETION_VALUE, latestVersionRequired);
      }
    }
    // Keeping tagged versions needs no argument, so only the key entry is set.
    if(isKeepAllTagged()){
      versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_ALL_TAGGED);
    }
    if(isKeepYoungerThanVersion()){
      String youngerVersionRequired = String.valueOf(youngerThanVersion.getValue());
      if(!ZERO.equalsIgnoreCase(youngerVersionRequired)){
        versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_YOUNGER_THAN_VERSION);
        versionDeletionKeyValue.put(VERSION_DELETION_VALUE,youngerVersionRequired);
      }
    }
    if(isKeepYoungerThanDate()){
      versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_YOUNGER_THAN_DATE);
      // The value is the combined date and time in milliseconds since the epoch, as a decimal
      // string.
      versionDeletionKeyValue.put(VERSION_DELETION_VALUE, String.valueOf(getVersionDeletingDate().getTime()));
    }
    return versionDeletionKeyValue;
  }

  private Date getVersionDeletingDate(){
    // Combines the day from the date spinner with the time of day from the time spinner.
    return GregorianCalendarHelper.getDate(dateSpinner, timeSpinner);
  }

  public static boolean isServerMode() {
    return serverMode;
  }

  /**
   * Static, so it affects every dialog created afterwards; it must be set before construction,
   * because the constructor and the title and description read it.
   */
  public static void setServerMode(boolean serverMode) {
    DeleteDiagramsDialog.serverMode = serverMode;
  }
}
