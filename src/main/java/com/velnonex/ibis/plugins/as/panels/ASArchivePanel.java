/*
 * Wizard page that chooses where AS messages are archived: into a file directory given by a path
 * field, or in the cluster. The flag isArchiveDirInFileSelected mirrors the file radio button
 * through its item listener. It drives whether the path field is enabled and mandatory, whether
 * validation demands a path, and whether a path is saved. Only the path is persisted, so on load
 * the choice is derived from whether a stored path exists.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class ASArchivePanel extends ConnectorWizardBasePanel
{
  private static IBISTracer Tracer = IBISTracer.getTracer(ASArchivePanel.class);

  private IBISJTextField myArchivePath;

  private IBISJRadioButton archiveDirInFile;
  private IBISJRadioButton archiveDirInCluster;
  /**
   * Starts false, so a fresh panel opens with cluster archiving and a disabled path field.
   */
  private boolean isArchiveDirInFileSelected = false;
  
  public static final class Options
  {
    public static final String ASArchivePath = "ASArchivePath";
  }

  public ASArchivePanel()
  {
    setTitle(getLangString("ASMessageArchiveTitle"));
  }

  /**
   * returns the displayed description for the panel
   * @return String description of the component
   */
  public String getDescription()
  {
    return getLangString("ASMessageArchiveDesc");
  }

  public void initializePanel()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("initializePanel()");
    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(createPane());
    add(wizardPanel);
  }

  private JPanel createPane()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("createPane()");

    DialogGroupPanel mainPanel = new DialogGroupPanel(getLangString("ASMessageArchiveTitle"));
    archiveDirInFile = IBISComponentFactory.createRadioButton(
        getLangString("ASMessageArchiveFile")).withName("ASMessageArchiveInFile");
    archiveDirInCluster = IBISComponentFactory.createRadioButton(
        getLangString("ASMessageArchiveCluster")).withName("ASMessageArchiveInCluster");
    ComponentUtils.group(archiveDirInFile, archiveDirInCluster);
    //initialize button selection
    archiveDirInCluster.setSelected(!isArchiveDirInFileSelected);
    archiveDirInFile.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e)

      {
        isArchiveDirInFileSelected = archiveDirInFile.isSelected();
        // The path field is created after this listener is registered, so an early event must not
        // reach it.
        if (myArchivePath != null)
        {
          myArchivePath.setEnabled(isArchiveDirInFileSelected);
          myArchivePath.setMandatory(isArchiveDirInFileSelected);
        }
      }
    });

    myArchivePath = IBISComponentFactory.createTextField()
        .withName("ArchivePath");
    myArchivePath.setHint(getLangString("HintPathMissing"));
    // Matches the field's initial state to the flag, since no item event has run yet.
    myArchivePath.setMandatory(isArchiveDirInFileSelected);
    myArchivePath.setEnabled(isArchiveDirInFileSelected);

    mainPanel.addAsRow(new HintLabel(getLangString("ASMessageArchiveDesc")));
    mainPanel.add(archiveDirInFile);
    mainPanel.add(archiveDirInCluster);
    mainPanel.addAsRow("ASMessageArchivePath", myArchivePath);

    return mainPanel;
  }

  public void prepareComponents ()
  {
  }

  public void prepareElementsForModeNew()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeNew()");
    setDefaults();
  }

  public void prepareElementsForModeEdit()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeEdit()");
    setFields();
  }

  public void prepareElementsForModeView()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("validatePanel()");
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // A blank or whitespace-only path is an error only while file archiving is selected; cluster
    // mode ignores the field.
    if (myArchivePath.getText().trim().length() == 0 && isArchiveDirInFileSelected)
    {
      errors.addError(getLangString("ASMessageArchiveErrorMissingPath"), myArchivePath);
    }
    return(errors);
  }

  public void savePanel ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("savePanel()");
    savePanel(getModel());
  }

  private void setDefaults ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("setDefaults()");
  }

  private void setFields ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("setFields()");
    ModulePropertyHandler model = getModel();
    // Example: a stored path selects the file button, whose listener then sets the flag and
    // enables the field; an empty property keeps file archiving off.
    archiveDirInFile.setSelected(StringUtil.isSet(model.getProperty(Options.ASArchivePath, "")));
    myArchivePath.setText(model.getProperty(Options.ASArchivePath, ""));
  }

  private void savePanel(ModulePropertyHandler model)
  {
    // Cluster archiving is saved as an empty path, which setFields later reads back as cluster
    // mode.
    model.setProperty(Options.ASArchivePath, getArchivePath());
  }

  /**
   * the archive path is only stored when archiving into a file is selected
   */
  private String getArchivePath()
  {
    // The text is returned untrimmed, while validation trims it before checking for blank.
    return isArchiveDirInFileSelected ? myArchivePath.getText() : "";
  }
}
