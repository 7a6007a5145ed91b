/*
 * Builds a wizard page for rule-based adapter modules out of optional setting groups supplied by
 * subclasses, and stores the XML element name choice in the module model. initializePanel stacks
 * the groups as full rows in a fixed order, then wraps them in a scrollable panel. A group whose
 * subclass hook returns false or null is left out. The two radio buttons made by createXMLTagUsage
 * are shared by the mode preparation methods, setFields and savePanel, so createXMLTagUsage must
 * have run before any of those are called.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public abstract class RuleConfigurationModuleWizardPanel extends ModuleEditorWizardBasePanel {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RuleConfigurationModuleWizardPanel.class);

  /**
   * Both stay null until createXMLTagUsage runs. A ButtonGroup makes them mutually exclusive, and
   * fBtnXmlId being selected means short output tags in the model.
   */
  private IBISJRadioButton fBtnXmlId = null;
  private IBISJRadioButton fBtnXmlTag = null;

  /**
   * Override this Method to add the EDI Format settings
   * 
   * @param panel
   *          the panel to add content to
   * @return true if content has been added
   */
  protected abstract boolean addFormatEDISettings(DialogGroupPanel panel);

  /**
   * Override this Method to add XML Format settings
   * 
   * @param panel
   *          the panel to add content to
   * @return true if content has been added
   */
  protected abstract boolean addFormatXMLSettings(DialogGroupPanel panel);

  /**
   * Override this Method to add WhiteSpace settings
   * 
   * @param panel
   *          the panel to add content to
   * @return true if content has been added
   */
  protected abstract boolean addWhiteSpaceSettings(DialogGroupPanel panel);

  /**
   * Override this Method to add the first additional settings
   *
   * @return {@link Component} or {@code null}
   */
  protected abstract Component createFirstSettings();

  /**
   * Gives the subclass hook an empty titled group and returns it only if the hook reports that it
   * added content. Otherwise it returns null so that initializePanel skips the group.
   */
  private DialogGroupPanel createFormatInputSettings()
  {
    DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.MessageFormat.Panel.Title"));
    if (addFormatEDISettings(panel))
    {
      return panel;
    }
    else
    {
      return null;
    }
  }

  /**
   * Same pattern as the input group, but for the XML format hook.
   */
  private DialogGroupPanel createFormatOutputSettings()
  {
    DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.XmlMessageFormat.Panel.Title"));
    if (addFormatXMLSettings(panel))
    {
      return panel;
    }
    else
    {
      return null;
    }
  }

  /**
   * Same pattern for the whitespace hook; the title comes from the base class getLangString rather
   * than EDIUIUtil.
   */
  private DialogGroupPanel createWhiteSpaceOutputSettings()
  {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("EDIAdapterDialogWhitespaces"));
    if (addWhiteSpaceSettings(panel))
    {
      return panel;
    }
    else
    {
      return null;
    }
  }

  /**
   * Each call creates new buttons and overwrites both fields, so only the buttons from the latest
   * call are read later. Neither button is selected until one of the mode preparation methods
   * runs.
   */
  protected DialogGroupPanel createXMLTagUsage(String title)
  {
    DialogGroupPanel panel = new DialogGroupPanel(title);
    fBtnXmlId =
        IBISComponentFactory.createRadioButton(
            EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.XmlElementNames.Panel.UseId")).withName("ShortTagName");
    fBtnXmlTag =
        IBISComponentFactory.createRadioButton(
            EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.XmlElementNames.Panel.UseXmlTag")).withName("LongTagName");
    ButtonGroup group = new ButtonGroup();
    group.add(fBtnXmlId);
    group.add(fBtnXmlTag);

    panel.addAsRow(fBtnXmlId);
    panel.addAsRow(fBtnXmlTag);
    return panel;
  }

  protected Component getAdditionalSettings()
  {
    return null;
  }

  @Override
  protected void initializePanel()
  {
    // The groups are added top to bottom in the order of the add calls below: first settings, XML
    // element names, EDI format, XML format, whitespace, then additional settings.
    IBISJPanel wizardPanel = new IBISJPanel(new PropertyLayout(5, 5));

    Component firstComp = createFirstSettings();
    if (firstComp != null)
    {
      wizardPanel.add(firstComp, "FullRow");
    }

    // This group is always present because createXMLTagUsage never returns null.
    wizardPanel.add(
        createXMLTagUsage(EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.XmlElementNames.Panel.Title")), "FullRow");

    DialogGroupPanel formatInput = createFormatInputSettings();
    if (formatInput != null)
    {
      wizardPanel.add(formatInput, "FullRow");
    }

    JPanel formatOutput = createFormatOutputSettings();
    if (formatOutput != null)
    {
      wizardPanel.add(formatOutput, "FullRow");
    }

    JPanel formatWhiteSpaces = createWhiteSpaceOutputSettings();
    if (formatWhiteSpaces != null)
    {
      wizardPanel.add(formatWhiteSpaces, "FullRow");
    }

    Component additionalSettings = getAdditionalSettings();
    if (additionalSettings != null)
    {
      wizardPanel.add(additionalSettings, "FullRow");
    }

    addScrollable(wizardPanel);
  }

  @Override
  protected void prepareComponents()
  {
  }

  @Override
  public void prepareElementsForModeNew()
  {
    // New modules default to the ID-based short tag names.
    fBtnXmlId.setSelected(true);
  }

  @Override
  public void prepareElementsForModeEdit()
  {
    // Edit and view modes both load the current choice from the model.
    setFields();
  }

  @Override
  public void prepareElementsForModeView()
  {
    setFields();
  }

  protected void setFields()
  {
    // If the model reports false for short tags, the long-tag button is selected instead, so
    // exactly one button ends up selected.
    EDIModel model = new EDIModel(getModel());
    if (model.isShortXMLOutputTags())
    {
      fBtnXmlId.setSelected(true);
    }
    else
    {
      fBtnXmlTag.setSelected(true);
    }
  }

  @Override
  public void savePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("savePanel()");
    }

    EDIModel model = new EDIModel(getModel());
    // In new mode the layout, parser, rule file, rule file name and qualifier entries are removed
    // from the model before the tag choice is written.
    if (isModeNew())
    {
      model.removeLayout();
      model.removeParser();
      model.removeRuleFile();
      model.removeRuleFileName();
      model.removeRuleFileQualifier();
    }

    // Every save writes the tag flag and stamps the current time in milliseconds as the last
    // modification.
    model.useShortOutputTags(fBtnXmlId.isSelected());
    model.setLastModified(System.currentTimeMillis());
  }
}
