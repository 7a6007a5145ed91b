/*
 * Concrete XML/EDI adapter page that fills the hooks of RuleConfigurationModuleWizardPanel. It
 * puts delimiter, interval and encoding into the EDI format group and two checkboxes into the XML
 * format group. It supplies no whitespace group and no first component. setFields loads these
 * controls from the model and savePanel writes them back, using index 1 for delimiter and
 * interval. After this page the sequence continues with XMLEDIAdditionalModuleWizardPanel.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JLabel;

public class XMLEDIAdapterModuleWizardPanel extends RuleConfigurationModuleWizardPanel
{
  private static final long serialVersionUID = 6014031808817252353L;

  private IBISJTextField fTxtFormatDelim;
  private IBISJTextField fTxtFormatInterval;
  private IBISJCheckBox fCkbSkipEmptyXmlTags;
  private IBISJCheckBox fCkbOmitt;
  private IBISJComboBox fCmbEncodings;

  public XMLEDIAdapterModuleWizardPanel()
  {
    super();
    // Title and description come from this class's own overrides, which read localized strings.
    setTitle(getTitle());
    setDescription(getDescription());
  }

  @Override
  protected boolean addFormatEDISettings(DialogGroupPanel panel)
  {
    // The delimiter and interval rows are added before the encoding row; returning true keeps the
    // group visible.
    addFormattingComponent(panel);
    addEncodingComponent(panel);
    return true;
  }

  protected void addFormattingComponent(DialogGroupPanel panel)
  {
    JLabel lblFormatDelimiter = new JLabel(EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.MessageFormat.Panel.Delimiter") + ":");
    fTxtFormatDelim = IBISComponentFactory.createTextField().withName("FormatDelimiter");

    JLabel lblFormatInterval = new JLabel(EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.MessageFormat.Panel.Interval") + ":");
    fTxtFormatInterval = IBISComponentFactory.createTextField().withName("FormatInterval");
    // The interval field accepts no whitespace. The filter pattern matches any character outside
    // 0-9 and is paired with a numeric-only message.
    fTxtFormatInterval.setAllowWhitespaces(false);
    fTxtFormatInterval.setFilter("/[^0-9]/", EDIUIUtil.getLangString("LimitedIdentifierStringNumeric"));

    panel.addAsRow(lblFormatDelimiter, fTxtFormatDelim);
    panel.addAsRow(lblFormatInterval, fTxtFormatInterval);
  }

  @Override
  protected boolean addFormatXMLSettings(DialogGroupPanel panel)
  {
    fCkbOmitt =
        IBISComponentFactory.createCheckBox(
            EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.XmlMessageFormat.Panel.AddOptionalElements"), false).withName(
            "OmittErrors");
    fCkbSkipEmptyXmlTags =
        IBISComponentFactory.createCheckBox(
            EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.XmlMessageFormat.Panel.SkipEmptyTags"), false).withName(
            "SkipEmptyXmlTags");

    panel.addAsRow(fCkbOmitt);
    panel.addAsRow(fCkbSkipEmptyXmlTags);
    return true;
  }

  @Override
  protected boolean addWhiteSpaceSettings(DialogGroupPanel panel)
  {
    // Returning false drops the whitespace group from the page.
    return false;
  }

  protected void addEncodingComponent(DialogGroupPanel panel)
  {
    JLabel lblEncodings = new JLabel(EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.MessageFormat.Panel.CharacterEncoding") + ":");
    String[] encodings = IBISUtilsHandler.DEFAULTCHARACTERENCODINGS;
    // Sorts the array referenced by the shared constant in place, so the combo lists the encodings
    // alphabetically.
    Arrays.sort(encodings);
    fCmbEncodings = (IBISJComboBox) IBISComponentFactory.createComboBox(encodings).withName("Encodings");
    // Editable, so an encoding that is not in the default list can be typed in.
    fCmbEncodings.setEditable(true);
    panel.addAsRow(lblEncodings, new DlgCell[] { new DlgCellFixed(fCmbEncodings) });
  }

  @Override
  protected Component createFirstSettings()
  {
    // Returning null means no first component is placed above the tag group.
    return null;
  }

  @Override
  public String getDescription()
  {
    return EDIUIUtil.getLangString("EDIAdapter.AdapterProperties.Panel.Description");
  }

  @Override
  public String getTitle()
  {
    return EDIUIUtil.getLangString("XMLEDIAdapter.AdapterProperties.Panel.Title");
  }

  @Override
  protected void setFields()
  {
    // The base class sets the tag radio buttons first.
    super.setFields();
    EDIModel model = new EDIModel(getModel());
    fTxtFormatDelim.setText(model.getFormatDelimiter(1));
    fTxtFormatInterval.setText(model.getFormatInterval(1));
    // The checkboxes exist only after addFormatXMLSettings has run, hence the null checks.
    if (fCkbOmitt != null)
    {
      fCkbOmitt.setSelected(model.isInsertOptionalElements());
    }
    if (fCkbSkipEmptyXmlTags != null)
    {
      fCkbSkipEmptyXmlTags.setSelected(model.isSkipEmptyXMLTags());
    }
    // ISO-8859-1 is passed as the fallback argument for a model without an encoding.
    String encoding = model.getCharacterEncoding("ISO-8859-1");
    fCmbEncodings.setSelectedItem(encoding);
    // Selecting a value that is not in the list leaves the index at -1. The value is then appended
    // and selected. For example, a stored UTF-16LE becomes the last entry and is shown as the
    // selection.
    if (fCmbEncodings.getSelectedIndex() == -1)
    {
      fCmbEncodings.addItem(encoding);
      fCmbEncodings.setSelectedItem(encoding);
    }
  }

  @Override
  public void savePanel()
  {
    super.savePanel();
    EDIModel model = new EDIModel(getModel());
    // The old value is always removed, and a new one is stored only if the field has text. A blank
    // field therefore clears the delimiter instead of saving an empty value; the interval below
    // works the same way.
    model.removeFormatDelimiter(1);
    if (StringUtil.isSet(fTxtFormatDelim.getText()))
    {
      model.setFormatDelimiter(1, fTxtFormatDelim.getText());
    }
    model.removeFormatInterval(1);
    if (StringUtil.isSet(fTxtFormatInterval.getText()))
    {
      model.setFormatInterval(1, fTxtFormatInterval.getText());
    }
    if (fCkbOmitt != null)
    {
      model.insertOptionalElements(fCkbOmitt.isSelected());
    }
    if (fCkbSkipEmptyXmlTags != null)
    {
      model.skipEmptyXMLTags(fCkbSkipEmptyXmlTags.isSelected());
    }
    // The selected item of the editable combo is stored, which may be text the user typed.
    model.setCharacterEncoding((String) fCmbEncodings.getSelectedItem());
  }

  @Override
  protected void setNextPanel()
  {
    // Links this page to the additional settings page in the wizard sequence.
    getSequenceManager().setNext(XMLEDIAdapterModuleWizardPanel.class.getName(), XMLEDIAdditionalModuleWizardPanel.class.getName());
  }

  @Override
  public WizardErrors validatePanel()
  {
    return null;
  }

  @Override
  public String getComponentName()
  {
    return "XMLEditAdapter";
  }
}
