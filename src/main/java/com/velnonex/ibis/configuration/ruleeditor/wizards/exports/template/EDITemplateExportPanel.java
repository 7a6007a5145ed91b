/*
 * Options panel for exporting a rule as an XML template. It adds length or position checkboxes to
 * the flat template panel and, for some EDI standards, header and trailer checkboxes. The layout
 * and standard come from the Properties given at construction. A layout of hwfpe or flatfile
 * switches both the checkbox labels and the model keys to start and end positions. Header
 * checkboxes write to the wizard model as they change, while the min and max checkboxes are only
 * copied into the model in storeWizardPanelProperties, so addLengthPanel must have built them
 * first.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.Rule2Template;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class EDITemplateExportPanel extends FlatTemplateExportPanel
{
  private Properties         fProperties;
  private IBISJCheckBox      minCB;
  private IBISJCheckBox      maxCB;
  private String             fDocLayout                       = "";

  public EDITemplateExportPanel (String templatePath, Rule2Template generator, Properties properties)
  {
    super(templatePath, generator);
    this.fProperties = properties;
    // Read once here; setProperties later replaces fProperties but not this layout value.
    this.fDocLayout = fProperties.getProperty ("layout");
  }

  protected JPanel addLengthPanel ()
  {
    JPanel ediSettingsPanel = new JPanel(new PropertyLayout(5, 0));

    String minTitle = getLangString("REExportOptionShowMinElementLength");
    if (fDocLayout.equals("hwfpe") || fDocLayout.equals("flatfile"))
      minTitle = BasePanel.getLangString("REExportOptionShowElementStartPos");
    
    minCB = IBISComponentFactory.createCheckBox(minTitle).withName("Min");
    
    String maxTitle = BasePanel.getLangString("REExportOptionShowMaxElementLength");
    if (fDocLayout.equals("hwfpe") || fDocLayout.equals("flatfile"))
      maxTitle = BasePanel.getLangString("REExportOptionShowElementEndPos");
    
    maxCB = IBISComponentFactory.createCheckBox(maxTitle).withName("Max");
    
    ediSettingsPanel.add(minCB, "FullRow");
    ediSettingsPanel.add(maxCB, "FullRow");

    String standard = fProperties.getProperty("standard");

    // Header checkboxes appear only for the listed standards; for any other standard the panel
    // holds just the min and max checkboxes.
    if (StringUtil.equalsIgnoreCase(standard, "EDIFACT", "EDIGAS", "X12", "DATANORM"))
    {
      String lblCkbHeader = "";
      String lblCkbHeaderForFunctionalGroup = "";

      if (StringUtil.equalsIgnoreCase(standard, "EDIFACT", "EDIGAS"))
      {
        lblCkbHeader = getLangString("REExportOptionExchangeEDIFACTHeaderTrailer");
        lblCkbHeaderForFunctionalGroup = getLangString("REExportOptionExchangeEDIFACTHeaderTrailerFunctionalGroup");
      }
      else if (StringUtil.equalsIgnoreCase(standard, "X12"))
      {
        lblCkbHeader = getLangString("REExportOptionExchangeX12HeaderTrailer");
      }
      else if (StringUtil.equalsIgnoreCase(standard, "DATANORM"))
      {
        lblCkbHeader = getLangString("REExportOptionExchangeDATANORMHeaderTrailer");
      }

      IBISJCheckBox checkBoxHeader = IBISComponentFactory.createCheckBox(lblCkbHeader).withName("InterchangeHeader");

      checkBoxHeader.addItemListener(new ItemListener()
      {
        public void itemStateChanged (ItemEvent e)
        {
          getModel().setProperty("InterchangeHeader", ((JCheckBox) e.getSource()).isSelected());
        }
      });

      // Selecting after the listener is attached fires an item event, so the model receives
      // InterchangeHeader true right away, replacing an earlier false.
      checkBoxHeader.setSelected(true);

      ediSettingsPanel.add(checkBoxHeader, "FullRow");

      // Only EDIFACT gets the functional-group checkbox, although EDIGAS also gets its label
      // above. The checkbox starts unselected and this class writes no default for it, so
      // FunctionalGroupHeader is not set in the model here until the user toggles it.
      if (StringUtil.equalsIgnoreCase(standard, "EDIFACT"))
      {
        IBISJCheckBox checkBoxHeaderFG = IBISComponentFactory.createCheckBox(lblCkbHeaderForFunctionalGroup).withName("FunctionalGroupHeader");

        checkBoxHeaderFG.addItemListener(new ItemListener()
        {
          public void itemStateChanged (ItemEvent e)
          {
            getModel().setProperty("FunctionalGroupHeader", ((JCheckBox) e.getSource()).isSelected());
          }
        });

        ediSettingsPanel.add(checkBoxHeaderFG, "FullRow");
      }
    }

    return ediSettingsPanel;
  }

  protected void initializeProperties ()
  {
    getModel().setProperty("minLength", false);
    getModel().setProperty("maxLength", false);
    getModel().setProperty("InterchangeHeader", false);
    
    super.initializeProperties ();
  }
  
  public void setProperties (Properties properties)
  {
    this.fProperties = properties;
  }
  
  /**
   * The model keys depend on the layout. For example, layout flatfile with only the first box
   * checked stores posStart true and posEnd false, while any other layout stores minLength and
   * maxLength instead.
   */
  protected void storeWizardPanelProperties ()
  {
    String attrMin = "minLength";
    String attrMax = "maxLength";
    if (fDocLayout.equals("hwfpe") || fDocLayout.equals("flatfile"))
    {
      attrMin = "posStart";
      attrMax = "posEnd";
    }
    
    getModel().setProperty (attrMin, minCB.isSelected());
    getModel().setProperty (attrMax, maxCB.isSelected());
    
    super.storeWizardPanelProperties ();
  }
}
