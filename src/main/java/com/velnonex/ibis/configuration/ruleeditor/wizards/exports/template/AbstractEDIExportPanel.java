package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.template;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.IXMLPreviewPanelListener;
import com.velnonex.ibis.configuration.ui.panels.XMLPreviewPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class is an abstract base class for composing
 * option panels in export wizards dealing with EDI standards.
 */

public abstract class AbstractEDIExportPanel extends DefaultWizardBasePanel implements IXMLPreviewPanelListener
{
  /**
   * String used as property key and radio button name to specify
   * whether EDI long tag names should be used or not.
   */
  public static final String PROPERTY_KEY_LONG_TAG_NAME       = "xmlTag";

  /**
   * This is copied into the file field only in initializePanel, so setExportPath must be called
   * before that to have any effect.
   */
  private String             fExportPath                      = "";
  private FileField          fFileField                       = null;
  private IBISFileFilter     fFileFilter                    = null;

  public AbstractEDIExportPanel ()
  {
  }

  public AbstractEDIExportPanel (IBISFileFilter fileFilter)
  {
    fFileFilter = fileFilter;
  }

  // to be overwritten by subclasses
  protected abstract JPanel addOptionalPanelNorth ();

  // to be overwritten by subclasses
  protected abstract JPanel addOptionalPanelSouth ();

  /**
   * Generate panel for displaying and editing optional settings
   * affecting generation of export document.
   *
   * @return properly initialized panel.
   */
  private DialogGroupPanel createOptionalSettingsPanel ()
  {
    DialogGroupPanel optionalPanel = new DialogGroupPanel (getLangString ("REExportOutputOptionsTitle"),
        new BorderLayout (5, 0));

    // This private builder always returns a new panel, so the null check below never skips it.
    JPanel panelNorth = createOptionalSettingsPanelNorth();
            
    if (panelNorth != null)
      optionalPanel.add (panelNorth, BorderLayout.NORTH);

    XMLPreviewPanel previewPanel = new XMLPreviewPanel(this);
    optionalPanel.add(previewPanel, BorderLayout.CENTER);

    // This also always returns a panel, possibly empty when the subclass adds nothing to the
    // south.
    JPanel panelSouth = createOptionalSettingsPanelSouth();

    if (panelSouth != null)
      optionalPanel.add(panelSouth, BorderLayout.SOUTH);

    return optionalPanel;
  }

  /**
   * Create EDI optional panel for the north of the panel.
   *
   * @return compound component for display in information panel.
   */
  private JPanel createOptionalSettingsPanelNorth ()
  {    
    JPanel panelNorth = new JPanel(new PropertyLayout());

    JPanel tagButtonsPanel = createTagButtonsPanel();

    panelNorth.add(tagButtonsPanel, "FullRow");

    // Subclass hooks may return null, in which case nothing is added.
    JPanel optionalPanelNorth = addOptionalPanelNorth();
    
    if (optionalPanelNorth != null)
      panelNorth.add(optionalPanelNorth);

    return panelNorth;
  }

  /**
   * Create EDI optional panel for the south of the panel.
   *
   * @return compound component for display in information panel.
   */
  private JPanel createOptionalSettingsPanelSouth ()
  {
    JPanel panelSouth = new JPanel(new PropertyLayout());

    JPanel optionalPanelSouth = addOptionalPanelSouth();
    
    if (optionalPanelSouth != null)
      panelSouth.add(optionalPanelSouth, "FullRow");

    return panelSouth;
  }

  /**
   * create panel containing the radio buttons
   * for specifying whether short EDI tag names or long ones
   * should be used.
   *
   * @return properly initialized panel.
   */
  private JPanel createTagButtonsPanel ()
  {
    IBISJRadioButton shortTagsRBT = IBISComponentFactory.createRadioButton(getLangString("REExportOptionShortTagName")).withName("ShortTags");

    shortTagsRBT.addItemListener(new ItemListener()
    {
      public void itemStateChanged (ItemEvent e)
      {
        // Only the newly selected button writes to the model. The deselection event of the other
        // button is ignored, so each switch writes the property exactly once.
        if (((JRadioButton) e.getSource()).isSelected())
        {
          getModel().setProperty(PROPERTY_KEY_LONG_TAG_NAME, false);
        }
      }
    });

    // The listener is attached first, so this selection fires it and stores false (short tags) as
    // the initial model value. Reversing the order would leave the property unset.
    shortTagsRBT.setSelected(true);

    IBISJRadioButton longTagsRBT = IBISComponentFactory.createRadioButton(getLangString("REExportOptionLongTagName")).withName("LongTags");

    longTagsRBT.addItemListener(new ItemListener()
    {
      public void itemStateChanged (ItemEvent e)
      {
        if (((JRadioButton) e.getSource()).isSelected())
        {
          getModel().setProperty(PROPERTY_KEY_LONG_TAG_NAME, true);
        }
      }
    });

    // The button is already unselected, so this fires no event and does not overwrite the value
    // stored above.
    longTagsRBT.setSelected(false);

    // The group makes the two buttons mutually exclusive, so the model always holds the value of
    // the one selected button.
    ButtonGroup group = new ButtonGroup();

    group.add(shortTagsRBT);
    group.add(longTagsRBT);

    JPanel tagButtonsPanel = new JPanel(new GridLayout(2, 1));

    tagButtonsPanel.add(shortTagsRBT);
    tagButtonsPanel.add(longTagsRBT);

    return tagButtonsPanel;
  }

  /**
   * Get the file field containing the filepath for the src file.
   *
   * @return FileField that contains the file path.
   */
  public FileField getFileField ()
  {
    return fFileField;
  }
  
  protected void initializePanel()
  {
    // top panel - file field
    DialogGroupPanel filePanel = new DialogGroupPanel (getLangString ("REWizardTmplFile"));

    // The field is created only here, so getFileField returns null until initializePanel has run.
    fFileField = new FileField(getLangString("File") + ":");
    fFileField.setFilePath(fExportPath);

    if (fFileFilter != null)
    {
      fFileField.addFileFilter(fFileFilter);
    }

    filePanel.addAsRow(fFileField);

    // center panel - settings, preview
    DialogGroupPanel optionalPanel = createOptionalSettingsPanel();
    
    JPanel main = new JPanel(new BorderLayout(5, 5));
    
    main.add (filePanel, BorderLayout.NORTH);
    main.add (optionalPanel, BorderLayout.CENTER);
    
    addCentered (main);
  }

  public void setExportPath(String exportPath)
  {
    this.fExportPath = exportPath;
  }

  /**
   * Determine from wizard model whether short tag names
   * or long tag names should be used.
   *
   * @return boolean flag indicating whether the short EDI tag names
   * should be used or not.
   */
  public boolean useShortTagNames ()
  {
    // The model stores "long tags" as true, so the result is inverted. For example, a stored value
    // of false returns true, meaning short names.
    return !getModel ().getBoolProperty (PROPERTY_KEY_LONG_TAG_NAME);
  }
}
