/*
 * Builds and runs a wizard page where the user turns on automatic rule detection for an EDI
 * adapter module. The user picks whether the rule is loaded from the server or from a repository
 * path, and can optionally turn on extended auto-detection, which keeps named mapping sets per EDI
 * format (EDIFACT or HL7). initializePanel builds every control once. The prepareElementsForMode*
 * methods copy values from the wizard model into the controls and fill the mapping table for the
 * format chosen in the combo box. Combo changes write the old format's table rows to the model
 * before the new format's rows are loaded. savePanel writes the controls back, and validatePanel
 * checks the repository path and the mapping rows. Each model access wraps getModel() in a fresh
 * EDIModel, so the wizard model is the only state shared between steps.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.edi.model.AutoDetectionMapping;
import com.velnonex.ibis.plugins.edi.model.AutoDetectionMappings;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.model.Field;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.tables.MappingSetsTable;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.tables.MappingSetsTableModel;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.tables.MappingsSetsRow;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.HL7Util;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RuleAutoDetectionPanel extends ModuleEditorWizardBasePanel {
   
   private final static IBISTracer Tracer = IBISTracer.getTracer(RuleAutoDetectionPanel.class);
   
   /**
    * Set once from the plugin name. setNextPanel uses it to choose which wizard panel follows this
    * one.
    */
   private final boolean isEDI2XML;
   
   /**
    * Assigned inside createLoadRuleFromRepositoryButton. The mapping details panel reads it live
    * through its overridden callbacks, so it sees the current choice without any copying.
    */
   private IBISJRadioButton rBtnLoadFromRepository;
   private IBISJTextField txtRepositoryPath;
   private IBISJCheckBox ckbSearchRecursive;
   
   /**
    * Holds only the rows of the format currently selected in the combo box. Rows of the other
    * format exist only in the model, where they were written when that format was deselected.
    */
   private MappingSetsTable mappingSetsTable;
   private TableDecorator mappingSetsTableDecorator;
   /**
    * Field twin of the local panel built in createExtendedAutoDetectionPanel. repaintPanelStatus
    * uses it later to refresh its enabled state.
    */
   private CheckBoxedGroupPanel extendedAutoDetectionPanel;
   private DialogPanel mappingSetPanel;
   private RuleAutoDetectionMappingDetailsPanel mappingDetailsPanel;
   
   private IBISJCheckBox ckbAutodetect;
   /**
    * Assigned only when the extended panel is built, which happens after the plain auto-detect
    * panel. Listeners and mode methods therefore null-check it.
    */
   private IBISJCheckBox ckbExtendedAutodetect;
   /**
    * Stays null when no auto-detection format is licensed. getSelectedEDIFormat then falls back to
    * FORMAT_UNKNOWN.
    */
   private IBISJComboBox cmbRuleAutoDetect;
   private HintLabel lblInfo;
   
   public RuleAutoDetectionPanel(String pluginName) {
      super();
      // Exact string comparison: any other plugin name, including null, yields false, and the
      // XML-to-EDI panel becomes the next page.
      isEDI2XML = "EDI-XML Adapter".equals(pluginName);
   }

   @Override
   public String getTitle() {
      return EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Title");
   }

   @Override
   public String getDescription() {
      return EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Description");
   }

   /**
    * Creates the top panel that contains:
    * <ol>
    * <li>The auto detection check box.
    * <li>The load rule from server/repository options</li>
    * <li>The extended auto detection check box.
    * <li>The currently selected EDI format.</li>
    * <li>The mapping sets table containing all the mapping details.</li>
    * <li>The mapping details panel.</li>
    * </ol>
    */
   @Override
   protected void initializePanel() {
      final CheckBoxedGroupPanel autoDetectionPanel = createAutoDetectionPanel();
      final CheckBoxedGroupPanel extendedAutoDetectionPanel = createExtendedAutoDetectionPanel();
      
      // The anonymous subclass answers repository questions from this panel's own radio button,
      // check box and text field. The details panel therefore always reflects the current
      // selection rather than a snapshot.
      mappingDetailsPanel = new RuleAutoDetectionMappingDetailsPanel(){
         @Override
         protected boolean isLoadRuleFromRepository() {
            return rBtnLoadFromRepository.isSelected();
         }
         @Override
         protected boolean searchRepositoryPathRecursively() {
            return ckbSearchRecursive.isSelected();
         }
         @Override
         protected String getEDIRuleRepositoryPath() {
            return getRepositoryPath();
         }
      };
      
      DialogPanel.normalizeDividerPosition(autoDetectionPanel, extendedAutoDetectionPanel, mappingDetailsPanel);
      
      DialogPanel wizardPanel = new DialogPanel();
      wizardPanel.addAsRow(autoDetectionPanel);
      // The extended panel and its check box are built regardless of license; only adding the row
      // to the page depends on it. ckbExtendedAutodetect is therefore non-null after
      // initialization even when the row is hidden.
      if (LicenseUtil.canUseExtendedAutodetect()) {
         wizardPanel.addAsRow(extendedAutoDetectionPanel);
      }
      wizardPanel.addAsRow(mappingDetailsPanel);
      
      addScrollable(wizardPanel);
   }
   
   private CheckBoxedGroupPanel createAutoDetectionPanel() {
      // The base class enables the whole content. The override then narrows it: the path field
      // stays read-only, so a path can only come from the browse dialog. The path field and the
      // recursive box are enabled, and the path made mandatory, only while the repository radio
      // button is selected.
      final CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.Title")) {
         @Override
         public void setContentEnabled(boolean enabled) {
            super.setContentEnabled(enabled);
            if (enabled) {
               txtRepositoryPath.setEditable(false);
               txtRepositoryPath.setEnabled(isLoadRuleFromRepositorySelected());
               txtRepositoryPath.setMandatory(isLoadRuleFromRepositorySelected());
               ckbSearchRecursive.setEnabled(isLoadRuleFromRepositorySelected());
            }
         }
         @Override 
         public String getComponentName() {
            return "AutoDetect";
         }
         
      };
      // The group's own check box doubles as the main auto-detect switch that savePanel and
      // validatePanel read.
      ckbAutodetect = panel.getCheckBox();
      
      panel.addItemListener(new ItemListener() {
         
         @Override
         public void itemStateChanged(ItemEvent e) {
            // Extended detection depends on plain detection. Unchecking auto-detect disables the
            // extended box and also clears it, so a hidden true value can never reach savePanel.
            panel.setContentEnabledOrDisabled();
            if (ckbExtendedAutodetect != null) {
               ckbExtendedAutodetect.setEnabled(ckbAutodetect.isSelected());
               if (!ckbExtendedAutodetect.isEnabled()) {
                  ckbExtendedAutodetect.setSelected(false);
               }
            }
            // Recomputed on every toggle, because the sequence manager's next panel is set from
            // here and not only at construction.
            RuleAutoDetectionPanel.this.setNextPanel();
         }
      });
      createLoadRulePanel(panel);
      // Runs after createLoadRulePanel, so the overridden setContentEnabled finds the text field
      // and radio buttons already created.
      panel.setContentEnabledOrDisabled();
      return panel;
   }
   
   private Component createLoadRulePanel(CheckBoxedGroupPanel panel) {
      String loadRuleText = EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.LoadRuleFrom");
      JLabel lblLoadRule = new JLabel(loadRuleText + ":");
      lblLoadRule.setAlignmentY(Component.TOP_ALIGNMENT);
      JPanel loadRulePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
      IBISJRadioButton rBtnLoadFromServer = createLoadRuleFromServerButton();
      // This local shadows the field. createLoadRuleFromRepositoryButton stores the same button in
      // the field, so both names refer to one object.
      IBISJRadioButton rBtnLoadFromRepository = createLoadRuleFromRepositoryButton();
      rBtnLoadFromRepository.addItemListener(new ItemListener() {
         
         @Override
         public void itemStateChanged(ItemEvent e) {
            // Item events fire for deselection too. Switching back to the server option therefore
            // disables the path controls and drops the mandatory mark.
            boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
            txtRepositoryPath.setEnabled(isSelected);
            txtRepositoryPath.setMandatory(isSelected);
            ckbSearchRecursive.setEnabled(isSelected);
         }
      });
      ComponentUtils.group(rBtnLoadFromServer, rBtnLoadFromRepository);
      loadRulePanel.add(rBtnLoadFromServer);
      loadRulePanel.add(rBtnLoadFromRepository);

      txtRepositoryPath = IBISComponentFactory.createTextField().withName("RepositoryPath");
      // Non-editable so the path can only be set through the repository browser opened by the
      // "..." button.
      txtRepositoryPath.setEditable(false);
      String hint = EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.LoadRuleFromRepository.Hint");
      txtRepositoryPath.setHint(hint);
      BrowsableTextComponent browseRepository = new BrowsableTextComponent(txtRepositoryPath, "...", new AbstractToolsetAction() {
         
         @Override
         public void perform(ActionEvent event) throws VelnonexException {
           openRepositoryPathBrowser();
         }
      });
      String recursiveText = EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.Button.SearchRecursive");
      ckbSearchRecursive = IBISComponentFactory.createCheckBox(recursiveText).withName("SearchRecursive");
      
      DialogPanel browseRepositoryPanel = new DialogPanel(new PropertyLayout(0, 0));
      browseRepositoryPanel.addAsRow(loadRulePanel, browseRepository);
      browseRepositoryPanel.addAsRow(new JLabel(), ckbSearchRecursive);
      
      panel.addAsRow(lblLoadRule, browseRepositoryPanel);
      
      return panel;
   }
   
   private IBISJRadioButton createLoadRuleFromRepositoryButton() {
      String text = EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.Button.LoadRuleFromRepository");
      rBtnLoadFromRepository = IBISComponentFactory.createRadioButton(text + ":").withName("FromRepository");
      return rBtnLoadFromRepository;
   }
   
   private IBISJRadioButton createLoadRuleFromServerButton() {
      String text = EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.Button.LoadRuleFromServer");
      IBISJRadioButton rBtnLoadFromServer = IBISComponentFactory.createRadioButton(text).withName("FromServer");
      // Loading from the server is the default. setFields switches to the repository option only
      // when the model holds a non-empty path.
      rBtnLoadFromServer.setSelected(true);
      return rBtnLoadFromServer;
   }
   
   private boolean isLoadRuleFromRepositorySelected() {
      return rBtnLoadFromRepository.isSelected();
   }
   
   void openRepositoryPathBrowser() {
      RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, 11);
      // Preselects the current path in the dialog. If the dialog is canceled, the text field keeps
      // its old value.
      dialog.setSelectedRepositoryObject(txtRepositoryPath.getText());
      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
         RepositoryObject repObj = dialog.getSelectedRepositoryObject();
         // Only the path of the chosen repository object is kept; the object itself is not stored.
         txtRepositoryPath.setText(repObj.getPath());
      }
   }
   
   /**
    * Creates the extended auto detection panel.
    * @return the extended auto detection panel.
    */
   private CheckBoxedGroupPanel createExtendedAutoDetectionPanel() {
      String title = EDIUIUtil.getLangString("EDIAdapter.ExtendedAutoDetection.Panel.Title");
      extendedAutoDetectionPanel = new CheckBoxedGroupPanel(title) {
         
         @Override
         public String getComponentName() {
            return "ExtendedAutoDetect";
         }
         
         // Before the content becomes enabled, the first mapping set is selected when no row is
         // selected. This gives the details panel a row to show. It has no effect when the table
         // is empty.
         @Override
         public void setContentEnabled(boolean enabled) {
            //Select the first mapping set before enabling the panel.
            if (mappingSetsTable.getSelectedRow() == -1) {
               mappingSetsTable.selectFirstTableRow();
            }
            
            super.setContentEnabled(enabled);
         }
      };
      ckbExtendedAutodetect = extendedAutoDetectionPanel.getCheckBox();
      extendedAutoDetectionPanel.addItemListener(new ItemListener() {
         
         @Override
         public void itemStateChanged(ItemEvent e) {
            extendedAutoDetectionPanel.setContentEnabledOrDisabled();
            // The details panel lives outside this group panel, so its enabled state is driven
            // here directly from the check box event.
            ComponentUtils.setEnableComponents(mappingDetailsPanel, e.getStateChange() == ItemEvent.SELECTED);
         }
      });
      
      lblInfo = new HintLabel();
      String formatKey = "EDIAdapter.ExtendedAutoDetection.Panel.Format";
      final JLabel lblRuleAutoDetectFormat = new JLabel(EDIUIUtil.getLangString(formatKey) + ":");
      
      String mappingSetsKey = "EDIAdapter.ExtendedAutoDetection.Panel.MappingSets";
      final JLabel lblMappingSets = new JLabel(EDIUIUtil.getLangString(mappingSetsKey) + ":");
      lblMappingSets.setAlignmentY(Component.TOP_ALIGNMENT);
      final DialogPanel ruleAutoDetectPanel = createRuleAutoDetectPanel();
      
      mappingSetPanel = createMappingSetPanel();
      
      extendedAutoDetectionPanel.addAsRow(lblRuleAutoDetectFormat, ruleAutoDetectPanel);
      // Hint row whose text and visibility are set per format in updateMappingsTable. It is hidden
      // when the text is empty, for example for X12.
      extendedAutoDetectionPanel.addAsRow(lblInfo);
      extendedAutoDetectionPanel.addAsRow(lblMappingSets, mappingSetPanel);
      return extendedAutoDetectionPanel;
   }
   
   /**
    * @return the panel that contains the EDI format combo box.
    */
   private DialogPanel createRuleAutoDetectPanel() {
      DialogPanel panel = new DialogPanel();
      List<EDIFormat> autoDetectionFormats = getAutoDetectionFormats();
      // With no licensed format the combo box is never created and this panel stays empty. All
      // combo-dependent code then sees a null cmbRuleAutoDetect.
      if (!autoDetectionFormats.isEmpty()) {
         cmbRuleAutoDetect = IBISComponentFactory.createComboBox(autoDetectionFormats).withName("AutoDetectFormats");
         
         cmbRuleAutoDetect.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
               // A Swing combo box fires DESELECTED for the old item before SELECTED for the new
               // one. The table therefore still holds the old format's rows when they are saved
               // under e.getItem(), the old format. Only afterwards does the SELECTED branch clear
               // and reload the table.
               if (e.getStateChange() == ItemEvent.DESELECTED) {
                  //save the mappings from the table
                  if (mappingSetsTable.isEnabled()) {
                     saveCurrentMappings((EDIFormat)e.getItem());
                  }
               } else if (e.getStateChange() == ItemEvent.SELECTED) {
                  //show details for the newly selected EDIFormat
                  showSelectedEDIFormatDetails();
               }
            }
         });
         panel.addAsRow(cmbRuleAutoDetect, new JLabel());
      }
      return panel;
   }
   
   /**
    * @return a list of available EDIFormats that the user can configure mappings for
    *         given his current license. 
    */
   private List<EDIFormat> getAutoDetectionFormats() {
      // Capacity two because at most two formats are offered. EDIFACT is added first, so it
      // becomes the combo's initial selection when both are licensed.
      List<EDIFormat> formats = new ArrayList<EDIFormat>(2);
      if (isEDIFACTLicensedAndAvailable()) {
         formats.add(EDIFormat.getFORMAT_EDIFACT());
      }
      if (LicenseUtil.isEDIFormatAvailableAndLicensed(EDIFormat.getFORMAT_HL7().getFormat())) {
         formats.add(EDIFormat.getFORMAT_HL7());
      }
      return formats;
   }
   
   /**
    * @return true either if EDIFACT or EDIGas is properly licensed.
    */
   private boolean isEDIFACTLicensedAndAvailable() {
      // An EDIGas license alone is enough to offer the EDIFACT entry, because either check makes
      // this true.
      return LicenseUtil.isEDIFormatAvailableAndLicensed(EDIFormat.getFORMAT_EDIFACT().getFormat())
            || LicenseUtil.isEDIFormatAvailableAndLicensed(EDIFormat.getFORMAT_EDIGAS().getFormat());
   }
   
   /**
    * Loads the mappings for the selected EDI format and updates the 
    * mappings table and the details panel.
    * @see #loadMappings(EDIFormat)
    * @see #updateMappingsTable()
    * @see #updateMappingDetails()
    */
   private void showSelectedEDIFormatDetails() {
      // The table must be refilled first. updateMappingDetails reads the table's selected row,
      // which loadMappings sets by selecting the first row.
      updateMappingsTable();
      updateMappingDetails();
   }
   
   private void updateMappingsTable() {
      // Cleared first because loadMappings only appends. Without this, switching formats would
      // stack the rows of both formats.
      clearMappingTable();
      EDIFormat selectedEDIFormat = getSelectedEDIFormat();
      final String infoText = getInfoText(selectedEDIFormat);
      lblInfo.setText(infoText);
      lblInfo.setVisible(StringUtils.isNotEmpty(infoText));
      loadMappings(selectedEDIFormat);
      // The mapping set table is shown only for HL7. For EDIFACT, or FORMAT_UNKNOWN when no combo
      // exists, equals fails and the table is hidden.
      mappingSetPanel.setVisible(selectedEDIFormat.equals(EDIFormat.getFORMAT_HL7()));
   }

   /**
    * @param selectedEDIFormat The selected EDI format
    * @return the hint text shown for the selected EDI format, empty for X12.
    */
   private String getInfoText(EDIFormat selectedEDIFormat) {
      // Any format other than HL7 or X12 falls through to the EDIFACT hint. For example,
      // FORMAT_UNKNOWN returns the EDIFACT hint text, and X12 returns "" so lblInfo is hidden.
      if (selectedEDIFormat.equals(EDIFormat.getFORMAT_HL7()))  {
         final String infoKey = "EDIAdapter.ExtendedAutoDetection.Panel.HL7.Hint";
         return EDIUIUtil.getLangString(infoKey);
      } else if (selectedEDIFormat.equals(EDIFormat.getFORMAT_X12())) {
         //Info for X12 
         return "";
      } else {
         final String infoKey = "EDIAdapter.ExtendedAutoDetection.Panel.EDIFACT.Hint";
         return EDIUIUtil.getLangString(infoKey);
      }
   }
   
   /**
    * Creates the mapping set table.
    * @see #showDetailsForSelectedMapping(int)
    * @return a panel containing a {@link TableDecorator} with an encapsulated {@link MappingSetsTable}. 
    */
   private DialogPanel createMappingSetPanel() {
     DialogPanel panel = new DialogPanel();
     mappingSetsTable = new MappingSetsTable() {
        
        @Override
        protected void newRowAppended() {
           // A freshly appended row is shown at once in the details panel, and focus moves to its
           // name field so the user can type the mapping name right away.
           showDetailsForSelectedMapping(getSelectedRow());
           mappingDetailsPanel.focusMappingName();
        }
     };
     mappingSetsTable.setOpaque(true);
     mappingSetsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        
        @Override
        public void valueChanged(ListSelectionEvent e) {
           // Intermediate selection events are ignored, so the details panel is refreshed once per
           // finished selection change.
           if (!e.getValueIsAdjusting()) {
              tableRowSelected(mappingSetsTable.getSelectedRow());
           }
        }
        
        private void tableRowSelected(int rowIndex) {
           updateMappingDetails(rowIndex);
        }
     });
     mappingSetsTable.setAlignmentY(Component.TOP_ALIGNMENT);
     mappingSetsTableDecorator = new TableDecorator(mappingSetsTable, 7);
     mappingSetsTableDecorator.setAlignmentY(Component.TOP_ALIGNMENT);
     
     panel.addAsRow(mappingSetsTableDecorator);
     return panel;
   }
   
   @Override
   protected Component getFirstFocusComponent() {
      return ckbAutodetect;
   }
   
   @Override
   protected void prepareComponents() {
     //nothing to do so far
   }

   @Override
   public void prepareElementsForModeNew() {
      // New mode reads nothing from the model. The details are refreshed only when the extended
      // check box exists, so controls keep their defaults.
      if (ckbExtendedAutodetect != null) {
         showSelectedEDIFormatDetails();
         repaintPanelStatus();
      }
   }

   @Override
   public void prepareElementsForModeEdit() {
      // setFields runs first, so the combo selection taken from the model decides which format's
      // mappings showSelectedEDIFormatDetails loads.
      setFields();
      showSelectedEDIFormatDetails();
      repaintPanelStatus();
   }

   @Override
   public void prepareElementsForModeView() {
      // Unlike edit mode, view mode skips repaintPanelStatus, so enabled states are left as they
      // were.
      setFields();
      showSelectedEDIFormatDetails();
   }
   
   private void setFields() {
      EDIModel model = new EDIModel(getModel());
      
      String repositoryPath = model.getEDIRuleRepositoryPath();
      // A missing or empty stored path leaves the default server option selected and the path
      // field untouched.
      if (StringUtils.isNotEmpty(repositoryPath)) {
         rBtnLoadFromRepository.setSelected(true);
         txtRepositoryPath.setText(repositoryPath);
         ckbSearchRecursive.setSelected(model.isEDIRuleRepositoryPathRecursive());
      }
      
      ckbAutodetect.setSelected(model.getFormat().isAUTODETECT());
      if (ckbExtendedAutodetect != null) {
         // Selecting first and then setting the model value means a stored false always produces a
         // deselect event. The listener then disables the extended content even when the box
         // started unchecked.
         ckbExtendedAutodetect.setSelected(true);
         ckbExtendedAutodetect.setSelected(model.isExtendedAutodetect());
         if (cmbRuleAutoDetect != null) {
            // HL7 is preselected only if the model holds at least one HL7 mapping; otherwise the
            // combo keeps its first item.
            if (!model.getAutoDetectionMappings().getMappings(EDIFormat.getFORMAT_HL7()).isEmpty()) {
               cmbRuleAutoDetect.setSelectedItem(EDIFormat.getFORMAT_HL7());
            }
         }
      }
   }
   
   private void repaintPanelStatus() {
      // Refreshes the extended content from its check box, then ties the extended box's enabled
      // state to the plain auto-detect box, as the item listener does.
      extendedAutoDetectionPanel.setContentEnabledOrDisabled();
      if (ckbExtendedAutodetect != null) {
         ckbExtendedAutodetect.setEnabled(ckbAutodetect.isSelected());
      }
   }

   @Override
   public void savePanel() {
      EDIModel model = new EDIModel(getModel());
      
      // With auto-detect on, the explicit rule file, its name, qualifier and schema files are
      // removed, and the format is set to AUTODETECT.
      if (ckbAutodetect.isSelected()) {
         model.removeRuleFile();
         model.removeRuleFileName();
         model.removeRuleFileQualifier();
         model.removeSchemaFiles();
         model.setEDIFormat(EDIFormat.getFORMAT_AUTODETECT());
         
         
         // Extended settings and all mappings are removed before being written again, so an
         // unchecked extended box leaves nothing behind in the model.
         model.removeExtendedAutodetect();
         model.removeAutoDetectMappings();
         if (ckbExtendedAutodetect != null) {
            model.doExtendedAutodetect(ckbExtendedAutodetect.isSelected());
            if (ckbExtendedAutodetect.isSelected()) {
               // Only rows of the format shown in the combo are written here. After the removal
               // above, the model therefore holds mappings for that one format.
               saveCurrentMappings(getSelectedEDIFormat());
            }
         }
         
         model.removeEDIRuleRepositoryPath();
         model.removeEDIRuleRepositoryPathRecursive();
         // The repository path keys are removed first and rewritten only when the repository
         // option is chosen. Choosing the server option thus clears any earlier path.
         if (isLoadRuleFromRepositorySelected()) {
            String repositoryPath = getRepositoryPath();
            model.setEDIRuleRepositoryPath(repositoryPath);
            // The recursive flag is stored only with a non-empty path. For example, an empty path
            // sets the path but no recursive flag.
            if (StringUtils.isNotEmpty(repositoryPath)) {
               model.setEDIRuleRepositoryPathRecursive(ckbSearchRecursive.isSelected());
            }
         }
      } else {
         model.removeExtendedAutodetect();
         model.removeAutoDetectMappings();
         model.removeEDIRuleRepositoryPath();
         model.removeEDIRuleRepositoryPathRecursive();
         // The format is removed only if it was AUTODETECT, so an explicit format chosen elsewhere
         // survives turning auto-detection off.
         if (model.getFormat().isAUTODETECT()) {
            model.removeEDIFormat();
         }
      }
   }
   
   String getRepositoryPath() {
      return txtRepositoryPath.getText();
   }
   
   @Override
   protected void setNextPanel() {
      final String name = RuleAutoDetectionPanel.class.getName();
      if(isEDI2XML) {
         getSequenceManager().setNext(name, EDIXMLAdapterModuleWizardPanel.class.getName());
      } else {
         getSequenceManager().setNext(name, XMLEDIAdapterModuleWizardPanel.class.getName()); 
      }
   }
   
   @Override
   public WizardErrors validatePanel() {
      WizardErrors errors = new WizardErrors();
      
      // A missing repository path returns at once, so mapping errors are not reported alongside
      // it.
      if (ckbAutodetect.isSelected() && isLoadRuleFromRepositorySelected() && StringUtils.isEmpty(getRepositoryPath())) {
         String errorMessage = EDIUIUtil.getLangString("EDIAdapter.AutoDetection.Rule.Panel.Error.RuleRepositoryPathNoSelected");
         errors.addError(errorMessage, txtRepositoryPath);
         return errors;
      }
      
      if (ckbExtendedAutodetect != null && ckbExtendedAutodetect.isSelected()) {
         checkMappingNamesForDuplicates(errors);
         // Duplicate names stop validation before the per-row checks, so each set of messages is
         // shown separately.
         if (errors.existErrors()) return errors;
         
         // Every row is checked and errors accumulate, so all faulty rows are reported in one
         // pass.
         final List<MappingsSetsRow> rows = ((MappingSetsTableModel)mappingSetsTable.getBaseTableModel()).getRows();
         for (final MappingsSetsRow row : rows) {
            validateTableRow(row, errors);
         }
      }
      
      return errors;
   }

   /**
    * @param errors The {@link WizardErrors} instance that receives an error per duplicate mapping name.
    */
   private void checkMappingNamesForDuplicates(WizardErrors errors) {
      final List<String> mappingNames = getMappingsNames();
      // Despite its name, this list holds every name seen so far. A name that is already present
      // is reported. For example, names A, B, A, A give two errors for the two later A entries;
      // two null names are also reported, since ArrayList.contains handles null.
      final List<String> duplicateList = new ArrayList<String>(mappingNames.size());
      for (String mappingName : mappingNames) {
         //a name that was already seen is a duplicate
         if (duplicateList.contains(mappingName)) {
            final String errorKey = "EDIAdapter.ExtendedAutoDetection.Panel.Error.DuplicateMappingName";
            final String errorMessage =  EDIUIUtil.getLangString(errorKey, mappingName);
            errors.addError(errorMessage, mappingSetsTable);
         } else {
            duplicateList.add(mappingName);
         }
      }
   }

   /**
    * @param row The row to validate
    * @param errors The {@link WizardErrors} instance.
    */
   private void validateTableRow(MappingsSetsRow row, WizardErrors errors) {
      final String mappingName = row.getMappingName();
      if (StringUtils.isEmpty(mappingName)) {
         final String errorKey = "EDIAdapter.ExtendedAutoDetection.Panel.Error.MappingNameNotSet";
         final String errorMessage =  EDIUIUtil.getLangString(errorKey);
         errors.addError(errorMessage, mappingSetsTable, row);
         // Returns early because the remaining messages embed the mapping name, which is empty
         // here.
         return;
      }
      
      if (StringUtils.isEmpty(row.getRuleName())) {
         final String errorKey = "EDIAdapter.ExtendedAutoDetection.Panel.Error.RuleNameNotSet";
         final String errorMessage =  EDIUIUtil.getLangString(errorKey, mappingName);
         errors.addError(errorMessage, mappingSetsTable, row);
      }
      
      final List<Field> fields = row.getFields();
      // A null field list and an empty one are treated the same and produce one error.
      if (fields == null || fields.isEmpty()) {
         final String errorKey = "EDIAdapter.ExtendedAutoDetection.Panel.Error.FieldNotSet";
         final String errorMessage =  EDIUIUtil.getLangString(errorKey, mappingName);
         errors.addError(errorMessage, mappingSetsTable, row);
      }
   }
   
   /**
    * @return the list of mapping names that the user has defined.
    */
   private List<String> getMappingsNames() {
      final List<MappingsSetsRow> rows = ((MappingSetsTableModel)mappingSetsTable.getBaseTableModel()).getRows();
      final List<String> mappingNames = new ArrayList<String>(rows.size());
      for (MappingsSetsRow row : rows) {
         mappingNames.add(row.getMappingName());
      }
      return mappingNames;
   }
   
   private EDIFormat getSelectedEDIFormat() {
      if (cmbRuleAutoDetect != null) {
         // The cast holds because the combo was built only from EDIFormat items.
         return (EDIFormat)cmbRuleAutoDetect.getSelectedItem();
      }
      return EDIFormat.getFORMAT_UNKNOWN();
   }
   
   private void saveCurrentMappings(EDIFormat selectedEDIFormat) {
      // The debug string is built only when debug tracing is on, so the concatenation costs
      // nothing otherwise.
      if (Tracer.isDebugEnabled()) Tracer.debug("saveCurrentMappings("+selectedEDIFormat+")");
      
      final EDIModel model = new EDIModel(getModel());
      final List<MappingsSetsRow> rows = ((MappingSetsTableModel)mappingSetsTable.getBaseTableModel()).getRows();
      final List<AutoDetectionMapping> mappings = new ArrayList<AutoDetectionMapping>(rows.size());
      for (MappingsSetsRow row : rows) {
         // Each table row becomes one AutoDetectionMapping tagged with the given format. For
         // example, three rows under HL7 produce three HL7 mappings, which are handed to the model
         // under that format.
         final AutoDetectionMapping mapping = AutoDetectionMapping.build(row, selectedEDIFormat);
         mappings.add(mapping);
      }
      if (Tracer.isDebugEnabled()) Tracer.debug("saveCurrentMappings("+selectedEDIFormat+"): "+mappings.size());
      model.setAutoDetectionMappings(mappings, selectedEDIFormat);
   }
   
   /**
    * Loads the mappings for the specified selectedEDIFormat, adds them in the mappings table
    * and selects the first row.
    * 
    * @param selectedEDIFormat The selected EDI format
    */
   private void loadMappings(EDIFormat selectedEDIFormat) {
      final EDIModel model = new EDIModel(getModel());
      final AutoDetectionMappings mappings = model.getAutoDetectionMappings();
      // Only mappings of the requested format are taken from the model. An empty list leaves the
      // table empty, and selecting the first row then has nothing to select.
      final List<AutoDetectionMapping> selectedMappings = mappings.getMappings(selectedEDIFormat);
      if (Tracer.isDebugEnabled()) Tracer.debug("loadMappingsForSelectedEDIFormat(): "+selectedMappings.size());
      for (AutoDetectionMapping mapping : selectedMappings) {
         mappingSetsTable.appendRow(mapping);
      }
      mappingSetsTable.selectFirstTableRow();
   }
   
   private void clearMappingTable() {
      mappingSetsTable.getBaseTableModel().deleteAllRows();
   }

   private void updateMappingDetails() {
      // The header tree is set before showing the row, so the details panel resolves field choices
      // against the selected format's header.
      setHeaderXmlToTree(getSelectedEDIFormat());
      updateMappingDetails(mappingSetsTable.getSelectedRow());
   }
   
   private void updateMappingDetails(int rowIndex) {
      showDetailsForSelectedMapping(rowIndex);
      enableDisableMapping();
   }
   
   /**
    * Loads the proper EDI header XML depending on the current selected EDI format and 
    * sets it to the tree used to choose mapping fields.
    */
   private void setHeaderXmlToTree(EDIFormat ediFormat) {
      try {
         Document headerXml = getHeaderXml(ediFormat);
         mappingDetailsPanel.setMappingTreeDocument(ediFormat, headerXml);
      } catch (VelnonexException e) {
         Tracer.warn("setHeaderXmlToTree()", e);
         final String errorKey ="EDIAdapter.ExtendedAutoDetection.Panel.Error.CannotLoadHeaderXml";  
         IBISMessage.getInstance().showError(this, EDIUIUtil.getLangString(errorKey), e.getDetailedMessage());
      }
   }
   
   
   /**
    * @return a {@link Document} containing the EDI header's XML representation depending on 
    *         the selected EDI format.
    * @throws VelnonexException
    */
   private Document getHeaderXml(EDIFormat ediFormat) throws VelnonexException {
      // Every format except HL7, including X12 and FORMAT_UNKNOWN, gets the EDIFACT header.
      if (ediFormat.isHL7()) {
         return getHL7HeaderXml();
      } else {
         return getEDIFACTHeaderXml();
      }
   }

   /**
    * @return a {@link Document} containing the first HL7 header segment in XML format
    * @throws VelnonexException 
    */
   private Document getHL7HeaderXml() throws VelnonexException {
      Document enveloperXml = null;
      enveloperXml = XmlUtil.getDocument(HL7Util.getHL7Enveloper());
      Element rootElement = enveloperXml.getRootElement();
      // Takes the first "Segment" child of the enveloper root. It is detached because a dom4j
      // element can have only one parent and must be free before it becomes the root of a new
      // document.
      Element segment = rootElement.element("Segment");
      Element mshElement = (Element) segment.detach();
      return DocumentHelper.createDocument(mshElement);
   }

   /**
    * @return a {@link Document} containing the EDIFACT enveloper with the UNB segment only
    * @throws VelnonexException 
    */
   private Document getEDIFACTHeaderXml() throws VelnonexException {
      Document enveloperXml = null;
      enveloperXml = XmlUtil.getDocument(EDIUtils.getEDIFACTEnveloper());
      return getEnveloperDocumentWithUNBSegmentOnly(enveloperXml);
   }
   
   /**
    * @param enveloperXml The enveloper's xml representation
    * @return a new enveloper document containing only the UNB segment.
    */
   private Document getEnveloperDocumentWithUNBSegmentOnly(Document enveloperXml) {
      final String xPath = "/Enveloper/Segment[@id='UNB']";
      // The UNB segment is detached from the parsed enveloper so it can be added under the new
      // Enveloper root. A dom4j element cannot belong to two parents.
      final Element unbElement = (Element)enveloperXml.selectSingleNode(xPath).detach();
      final Element rootElement = DocumentHelper.createElement("Enveloper");
      rootElement.add(unbElement);
      return DocumentHelper.createDocument(rootElement);
   }
   
   /**
    * Shows the details of the mapping in the given table row.
    */
   private void showDetailsForSelectedMapping(int rowIndex) {
      MappingSetsTableModel tableModel = (MappingSetsTableModel)mappingSetsTable.getBaseTableModel();
      MappingsSetsRow row = tableModel.getRow(rowIndex);
      //If the row is null then no row is selected or not rows exist in the table.
      mappingDetailsPanel.setVisible(row != null);
      mappingDetailsPanel.showMappingDetails(row);
   }
   
   /**
    * Enables the mapping table and details only for the HL7 format.
    */
   private void enableDisableMapping() {
      // The table and details are editable only for HL7. EDIFACT, X12 and FORMAT_UNKNOWN all
      // disable them.
      boolean enabled = getSelectedEDIFormat().isHL7();
      mappingSetsTableDecorator.setEnabled(enabled);
      mappingDetailsPanel.enablePanel(enabled);
   }
}
