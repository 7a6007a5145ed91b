/*
 * Adds XML/EDI options to the additional settings page: a skip-error checkbox in the parse group
 * and a schema style group behind the validation settings. Enabling is chained. The validate
 * checkbox enables the schema style checkbox, and that checkbox enables the Russian Doll and
 * Venetian Blind radio buttons. setFields loads the error flag and schema style from the model.
 * savePanel stores the style as 0 or 1, or removes it when the group is unchecked. After this page
 * the sequence continues with XMLEDIDelimitersPanel.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

public class XMLEDIAdditionalModuleWizardPanel extends AbstractRuleAdditionalWizardPanel
{
  private static final long serialVersionUID = -2972126346958099239L;

  private CheckBoxedGroupPanel fSchemaStylePanel = null;

  /**
   * Protected, unlike the other controls, so subclasses can reach it.
   */
  protected IBISJCheckBox fCkbSkipError = null;
  private IBISJCheckBox fCkbSchemaStyle = null;
  private IBISJRadioButton fBtnRussianDoll = null;
  private IBISJRadioButton fBtnVenetianBlind = null;

  public XMLEDIAdditionalModuleWizardPanel()
  {
    setTitle(getTitle());
  }

  @Override
  protected void addParseSettings(DialogGroupPanel panel)
  {
    // Starts out selected.
    fCkbSkipError =
        IBISComponentFactory.createCheckBox(
            EDIUIUtil.getLangString("EDIAdapter.Additional.Syntax.Panel.SkipErrorInInput"), true).withName("SkipError");
    panel.addAsRow(fCkbSkipError);
  }

  @Override
  protected void addValidateSettingsBehind(DialogGroupPanel panel)
  {
    fBtnRussianDoll =
        IBISComponentFactory.createRadioButton(
            EDIUIUtil.getLangString("EDIAdapter.Additional.Xml.Validation.Panel.RussianDoll")).withName("RussianDoll");
    // Russian Doll is preselected so that one style is always chosen. Both buttons stay disabled
    // until the schema style checkbox is ticked.
    fBtnRussianDoll.setSelected(true);
    fBtnRussianDoll.setEnabled(false);
    fBtnVenetianBlind =
        IBISComponentFactory.createRadioButton(
            EDIUIUtil.getLangString("EDIAdapter.Additional.Xml.Validation.Panel.VenetianBlind")).withName("VenetianBlind");
    fBtnVenetianBlind.setEnabled(false);
    ButtonGroup group = new ButtonGroup();
    group.add(fBtnRussianDoll);
    group.add(fBtnVenetianBlind);
    fSchemaStylePanel = new CheckBoxedGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Additional.Xml.Validation.Panel.Title"))
    {
      @Override
      public String getComponentName()
      {
        return "SchemaStyle";
      }
    };
    // The checkbox heading the group panel starts disabled. The validate listener in setFields
    // enables it.
    fCkbSchemaStyle = fSchemaStylePanel.getCheckBox();
    fCkbSchemaStyle.setEnabled(false);
    // Keeps both radio buttons enabled exactly while the group checkbox is selected.
    fCkbSchemaStyle.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        fBtnRussianDoll.setEnabled(fCkbSchemaStyle.isSelected());
        fBtnVenetianBlind.setEnabled(fCkbSchemaStyle.isSelected());
      }
    });
    fSchemaStylePanel.addAsRow(fBtnRussianDoll);
    fSchemaStylePanel.addAsRow(fBtnVenetianBlind);
    ComponentUtils.addComponentRelative(panel, fSchemaStylePanel);
  }

  @Override
  public String getDescription()
  {
    return EDIUIUtil.getLangString("EDIAdapter.Additional.Panel.Description");
  }

  @Override
  public String getTitle()
  {
    return EDIUIUtil.getLangString("EDIAdapter.Additional.Panel.Title");
  }

  @Override
  protected void setFields()
  {
    // Registered before super.setFields, so any change to the validate checkbox made there already
    // updates the dependent controls.
    getCkbValidate().addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // Toggling validation copies its state onto skip-error. The radio buttons are disabled
        // first and re-enabled only when the group checkbox is both enabled and selected.
        fCkbSkipError.setSelected(getCkbValidate().isSelected());
        fCkbSchemaStyle.setEnabled(getCkbValidate().isSelected());
        fBtnRussianDoll.setEnabled(false);
        fBtnVenetianBlind.setEnabled(false);
        if (fCkbSchemaStyle.isEnabled() && fCkbSchemaStyle.isSelected())
        {
          fBtnRussianDoll.setEnabled(true);
          fBtnVenetianBlind.setEnabled(true);
        }
        fSchemaStylePanel.revalidate();
        fSchemaStylePanel.repaint();
      }
    });

    super.setFields();

    EDIModel model = new EDIModel(getModel());
    fCkbSkipError.setSelected(model.isContinueParsingOnError());
    // Cleared first, so a stored style other than 0 or 1 leaves the group unchecked.
    fCkbSchemaStyle.setSelected(false);
    // 0 = Russian Doll, 1 = Venetian Blind
    if (model.getGenerateSchemaStyle() == 0)
    {
      // The group is ticked only if validation has already enabled its checkbox. Otherwise only
      // the radio selection is restored.
      fCkbSchemaStyle.setSelected(fCkbSchemaStyle.isEnabled());
      fBtnRussianDoll.setSelected(true);
    }
    else if (model.getGenerateSchemaStyle() == 1)
    {
      fCkbSchemaStyle.setSelected(fCkbSchemaStyle.isEnabled());
      fBtnVenetianBlind.setSelected(true);
    }
  }

  @Override
  public void savePanel()
  {
    super.savePanel();

    EDIModel model = new EDIModel(getModel());
    model.continueParsingOnError(fCkbSkipError.isSelected());
    if (fCkbSchemaStyle.isSelected())
    {
      // -1 is written first and stays if neither button is selected. Otherwise it is overwritten
      // with 0 for Russian Doll or 1 for Venetian Blind.
      model.setGenerateSchemaStyle(-1);
      if (fBtnRussianDoll.isSelected())
      {
        model.setGenerateSchemaStyle(0);
      }
      else if (fBtnVenetianBlind.isSelected())
      {
        model.setGenerateSchemaStyle(1);
      }

    }
    else
    {
      // An unchecked group removes the style setting from the model.
      model.removeGenerateSchemaStyle();
    }
  }

  @Override
  protected void setNextPanel()
  {
    getSequenceManager().setNext(XMLEDIAdditionalModuleWizardPanel.class.getName(), XMLEDIDelimitersPanel.class.getName());
  }

  @Override
  public WizardErrors validatePanel()
  {
    // Returning null reports no validation errors for this page.
    return null;
  }
}
