/*
 * Presents a two-tab dialog for editing a resource that is linked in a system diagram. The
 * settings tab picks the resource type and edits its properties in a property sheet, and the
 * modules tab lists matching modules as checkboxes. The constructor builds the UI, then
 * prepareComponents loads the type's property template, applies the stored values and fills the
 * module list; choosing another type repeats the template and module steps. Modules already linked
 * from another system-diagram workflow are disabled, and Complex Lookup Table modules get a button
 * for picking processing rules, which are kept per module name. Callers read the outcome through
 * getResourceType, getProperties, getSelectedModules and getProcessingRuleList.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramLinkableResources;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules.SelectProcessingRulesDialog;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowSelector;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The public getters read the live widgets, so they reflect whatever the user left in the dialog
 * at the moment they are called.
 */
public class EditResourceSettingsDialog extends AbstractDialog
{
  /**
   * Preferred size of the property sheet; the settings tab grows it when the dialog has more room.
   */
  private static final int RESOURCE_PANEL_WIDTH  = 500;
  private static final int RESOURCE_PANEL_HEIGHT = 300;
  /**
   * Preferred size of the scroll pane that wraps the module checkbox grid.
   */
  private static final int SCROLL_PANE_WIDTH     = 592;
  private static final int SCROLL_PANE_HEIGHT    = 500;
  
  private final DrawSurface        drawSurface;
  private final String             resourceType;
  private final String[]           availableResourceTypes;
  /**
   * When true, the resource type combo box is disabled so the type of a resource that already has
   * links cannot change.
   */
  private final boolean            existLinkedResources;
  /**
   * Stored property values of the resource; prepareComponents applies them to the freshly built
   * property rows.
   */
  private final MapProperty        resourceProperties;
  /**
   * Module names already linked to this resource; their checkboxes start selected. Null when no
   * link value was given.
   */
  private final ArrayList<String>  linkedResources;
  private final boolean            noModulesInitiallySelected;
  private final String             dialogType;
  
  protected IBISJComboBox                 resourceTypesComboBox;
  protected IBISPropertySheetPanel        resourceSettingsPanel;
  protected JPanel                        modulesPanel;
  protected ArrayList<IBISJCheckBox>      moduleCheckBoxes;
  /**
   * Holds a prompt item, a separator sentinel, then ModuleData entries whose properties can be
   * copied into the table.
   */
  protected IBISJComboBox<Object>         takeOverParamsComboBox;
  /**
   * Chosen processing rules keyed by module name; it stays null until a rules action first creates
   * it, unless the link value supplied one.
   */
  private Map<String, List<ProcessingRule>> processingRuleList;


  public EditResourceSettingsDialog(DrawSurface drawSurface, String[] availableResourceTypes, ResourceLinkValue resourceLinkValue, String dialogType) 
  {
    super(getTopParentFrame(drawSurface));
    
    this.drawSurface             = drawSurface;
    this.availableResourceTypes  = availableResourceTypes;
    // A null resourceLinkValue means a new resource: no preset type, empty properties, no linked
    // modules and no rules.
    this.resourceType            = resourceLinkValue == null ? null : resourceLinkValue.getResourceType();
    this.existLinkedResources    = resourceLinkValue == null ? false : resourceLinkValue.existLinkedResources();
    this.resourceProperties      = resourceLinkValue == null ? new MapProperty() : resourceLinkValue.getProperties().copy();
    this.linkedResources         = (resourceLinkValue == null) ? null : resourceLinkValue.getResourcesLinked();
    this.processingRuleList                = (resourceLinkValue == null) ? null : resourceLinkValue.getProcessingRuleList();
    this.dialogType              = dialogType;
    
    
    // Only dialogType is passed here; getComponentName below still returns its own fixed name.
    setComponentName(dialogType);
    
    buildDialog();
    
    this.noModulesInitiallySelected = getSelectedModules().isEmpty();
    
    // Ends any cell edit in progress so the value being typed is committed to the property sheet
    // before getProperties reads it.
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Stop editing properties
        try
        {
          resourceSettingsPanel.getTable().getCellEditor().stopCellEditing();
        }
        catch (Exception e1)
        {
          // no active cell
        }
      }            
    });
    
    // Runs after buildDialog because it needs the combo box, property sheet and modules panel that
    // buildDialog's input pane creates.
    prepareComponents();
  }

  
  public String getResourceType()
  {
    return resourceTypesComboBox.getSelectedItemString(); 
  } 
  
  
  public MapProperty getProperties()
  {
    return resourceSettingsPanel.toMapProperty();
  }
  
  
  /**
   * Collects the text of every checked module checkbox, which is the module name. Returns an empty
   * list before pluginSelected has built the checkboxes.
   */
  public ArrayList<String> getSelectedModules()
  {
    ArrayList<String> selectedModules = new ArrayList<String>();
    
    if (moduleCheckBoxes != null && !moduleCheckBoxes.isEmpty())
    {
      for (IBISJCheckBox moduleCheckBox : moduleCheckBoxes)
      {
        if (moduleCheckBox.isSelected())
        {
          selectedModules.add(moduleCheckBox.getText());
        }
      }
    }
    
    return selectedModules;
  }
  
 
  protected String getDialogTitle() 
  {
    return getLangString("SystemDiagram.linkedresources.edit.title");
  }
  
  
  protected String getDialogDescription() 
  {
    return null;
  }
  
  
  protected JComponent getFirstFocusComponent() 
  {
    return resourceTypesComboBox;
  }
  
  
  protected boolean validateDialog()
  {
    return true;
  }
  
  
  @Override
  protected JComponent createInputPane() 
  {
    // Tab order is fixed: settings first, then modules.
    IBISJTabbedPane tabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT).withName("ResourceSettings");
    tabbedPane.setBorder(INPUT_PANE_BORDER);
    
    tabbedPane.addTab(getLangString("SystemDiagram.linkedresources.tab.settings"), createSettingsPanel());
    tabbedPane.addTab(getLangString("SystemDiagram.linkedresources.tab.modules"), createModulesPanel());
    
    return tabbedPane;
  }


  private JPanel createSettingsPanel()
  {
    // Sorts case-insensitively in place, so the caller's array is reordered as well as the combo
    // box list.
    Arrays.sort(availableResourceTypes, String.CASE_INSENSITIVE_ORDER);
    
    resourceTypesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(availableResourceTypes).withName("ResourceTypes");
            
    // With no stored type, the combo box keeps its default selection, and prepareComponents loads
    // that type's fields.
    if (resourceType != null)
    {
      resourceTypesComboBox.setSelectedItem(resourceType);
    }
    
    resourceTypesComboBox.setEditable(false);
    resourceTypesComboBox.setEnabled(!existLinkedResources);
    // Added after the preselection above, so setting the initial type triggers no rebuild;
    // prepareComponents does it once. Only SELECTED events act, because a change also fires
    // DESELECTED for the old item.
    resourceTypesComboBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
          String selectedResourceType = getResourceType();
             
          // Replaces the property rows with the new type's template, which discards values entered
          // for the previous type, then rebuilds the module list for that type.
          setResourceFields(selectedResourceType);
          
          pluginSelected(selectedResourceType);
        }
      }
    });
    
    resourceSettingsPanel = new IBISPropertySheetPanel();
 
    setPropertiesForSettingsPanel();
    
    IBISPropertySheetTable table = resourceSettingsPanel.getTable();
    
    setTableProperties(table);    
    
    // Items are refilled by pluginSelected each time the type changes; the renderer draws the
    // separator sentinel as a line.
    takeOverParamsComboBox = IBISComponentFactory.createComboBox().withName("TakeOverParameters");
    takeOverParamsComboBox.setRenderer(new ComboBoxRenderer());
    takeOverParamsComboBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
          Object selectedItem = e.getItem();
          // The first two items are the prompt string and the separator string, so only picking a
          // real module copies values.
          if (selectedItem instanceof ModuleData)
          {
            ModuleData selectedModuleData = (ModuleData) selectedItem;
            // A module with no property handler is ignored, and the table is left unchanged.
            ModulePropertyHandler mph = ServerModules.getInstance().getModulePropertyHandler(selectedModuleData);
            
            if (mph != null)
            {
              // Only rows of the current table with a compatible type are overwritten; rows the
              // module lacks keep their values.
              setResourceValues(new MapProperty(mph.getPropertyArray()));
              resourceSettingsPanel.repaint();
            }
          }
        }
      }
    });
    
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    
    // Three rows: type selector, property sheet, then the take-over combo box under the sheet in
    // column 1.
    int gridY = 0;
    
    panel.add(new JLabel(getLangString("SystemDiagram.linkedresources.resourceType")),  
              new GridBagConstraints(0, gridY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    panel.add(resourceTypesComboBox, 
              new GridBagConstraints(1, gridY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    gridY++;
    
    panel.add(new JLabel(getLangString("SystemDiagram.linkedresources.settings")),
              new GridBagConstraints(0, gridY, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
    // Weights of 1 in both directions let the property sheet take all spare space, while the other
    // rows keep their natural height.
    panel.add(resourceSettingsPanel, 
              new GridBagConstraints(1, gridY, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

    gridY++;
    
    panel.add(takeOverParamsComboBox, 
              new GridBagConstraints(1, gridY, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    
    return panel;
  }


  private void setTableProperties(IBISPropertySheetTable table)
  {
    table.setPropertyNameRenderer(new I18nPropertyNameRenderer(true));
    
    table.setHeaderEnabled(true);                                                             
    // Column 0 holds property names and column 1 their values; the name renderer is built with
    // true, so names are shown through it.
    table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("SystemDiagram.linkedresources.settings.table.name"));
    table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("SystemDiagram.linkedresources.settings.table.value"));
  }


  private void setPropertiesForSettingsPanel()
  {
    resourceSettingsPanel.setPreferredSize(new Dimension(RESOURCE_PANEL_WIDTH, RESOURCE_PANEL_HEIGHT));
    // Sorting is turned off, so rows appear in the order of the type's property template.
    resourceSettingsPanel.setSortingCategories(false);
    resourceSettingsPanel.setSortingProperties(false);
    resourceSettingsPanel.setToolBarVisible(false);
    resourceSettingsPanel.setDescriptionVisible(false);
    resourceSettingsPanel.setBorder(BorderFactory.createEmptyBorder());
  }


  private JPanel createModulesPanel()
  {
    // Left empty here; pluginSelected fills it whenever a resource type is loaded.
    modulesPanel = new JPanel(new GridBagLayout());
    
    JPanel panel = new JPanel(new BorderLayout());
    
    panel.setBorder(INPUT_PANE_BORDER);
    
    // Only the inner grid scrolls; the outer panel just adds the standard border.
    final JScrollPane modulesPanelScrollPane = ScrollPaneFactory.createStrippedScrollPane(modulesPanel);
    
    modulesPanelScrollPane.setPreferredSize(new Dimension(SCROLL_PANE_WIDTH, SCROLL_PANE_HEIGHT));
    
    panel.add(modulesPanelScrollPane, BorderLayout.CENTER);
    
    return panel;
  }
  
  
  /**
   * Rebuilds the modules tab and the take-over combo box for the given resource type, which is
   * matched as the plugin name of the modules.
   */
  private void pluginSelected(String chosenPluginName)
  {
    // A fresh list each time, so checkboxes from the previous type no longer count in
    // getSelectedModules.
    moduleCheckBoxes = new ArrayList<IBISJCheckBox>();
   
    final JLabel headerModuleLabel = new JLabel(getLangString("SystemDiagram.linkedresources.module"));
    headerModuleLabel.setFont(headerModuleLabel.getFont().deriveFont(Font.BOLD));
    
    final JLabel ownerLabel = new JLabel(getLangString("SystemDiagram.linkedresources.owner"));
    ownerLabel.setFont(headerModuleLabel.getFont().deriveFont(Font.BOLD));
    
    final JLabel rulesLabel = new JLabel(getLangString("SystemDiagram.linkedresources.rules"));
    rulesLabel.setFont(headerModuleLabel.getFont().deriveFont(Font.BOLD));
    
    // Clears the previous rows before the header and the module rows are added again.
    modulesPanel.removeAll();
    
    ModuleDataSelector moduleDataSelector = new ModuleDataSelector()
    {
      public boolean accepts(ModuleData moduleData)
      {
        String moduleType = moduleData.getType();
        // Accepts modules with an unset or "technical" type, belonging to the chosen plugin, that
        // are not listener connectors. A module with no property handler counts as not a listener.
        return (StringUtil.isNotSet(moduleType) || "technical".equalsIgnoreCase(moduleType)) && moduleData.isPlugin(chosenPluginName) && !isListener(moduleData);
        }

        private boolean isListener(ModuleData moduleData)
        {
          ModulePropertyHandler moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleData);
          return ((moduleProperties != null)&&moduleProperties.isListenerConnector());
        }
    };
    
    // Three scopes are queried with the same filter: the super group, the user's group and the
    // user's own modules.
    ArrayList<ModuleData> superUserGroupModuleDataList = ServerModules.getInstance().getSuperUserGroupModuleData(moduleDataSelector);
    ArrayList<ModuleData> userGroupModuleDataList      = ServerModules.getInstance().getUserGroupModuleData(moduleDataSelector);
    ArrayList<ModuleData> userModuleDataList           = ServerModules.getInstance().getUserModuleData(moduleDataSelector);
    
    modulesPanel.add(headerModuleLabel, 
                     new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    
    // Complex Lookup Table rows have a third column for the rules button, so the header adds a
    // rules label; otherwise the owner label ends the header row.
    if ("Complex Lookup Table".equals(chosenPluginName))
    {
      modulesPanel.add(ownerLabel, 
                       new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
      modulesPanel.add(rulesLabel, 
                       new GridBagConstraints(2, 0, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
    }
    else
    {
      modulesPanel.add(ownerLabel, 
                       new GridBagConstraints(1, 0, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    }
    
    // Rows appear grouped by scope in this order, each group sorted by name, with the owner column
    // showing the scope's name and icon.
    addModulesToPanel(superUserGroupModuleDataList, CurrentUser.getSuperGroup(), ImageServer.getInstance().getImageIcon("16x16/colored/leaf_supergroup_closed_16.png"));
    addModulesToPanel(userGroupModuleDataList, CurrentUser.getGroup(), ImageServer.getInstance().getImageIcon("16x16/colored/leaf_group_closed_16.png"));
    addModulesToPanel(userModuleDataList, CurrentUser.getName(), ImageServer.getInstance().getImageIcon("16x16/colored/leaf_user_closed_16.png"));
    
    // special users also see the modules of all user groups
    if (CurrentUser.isSpecialUser())
    {
      final Vector<String> groupList = ServerWorkflows.getInstance().getUserGroupsList();
      final List<ArrayList<ModuleData>> moduleList = ServerModules.getInstance().getGroupModuleDataList(moduleDataSelector);
      
      // Group names and group module lists are read in parallel by index, so the module list must
      // have an entry for every group, in the same order.
      for (int i = 0; i < groupList.size(); i++)
      {
        addModulesToPanel(moduleList.get(i), groupList.elementAt(i), ImageServer.getInstance().getImageIcon("16x16/colored/leaf_group_closed_16.png"));
      }
    }
    
    // Empty filler that spans the remaining cells and takes the spare vertical space, keeping the
    // rows at the top of the scroll pane.
    modulesPanel.add(new JLabel(), 
                     new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    // When nothing matched, the grid is replaced by a single bold message that names the selected
    // resource type.
    if (moduleCheckBoxes.isEmpty())
    {
      modulesPanel.removeAll();
      
      final JLabel noModulesLabel = new JLabel(getLangString("SystemDiagram.linkedresources.noModulesFound", new String[] { getResourceType() }));
      noModulesLabel.setFont(noModulesLabel.getFont().deriveFont(Font.BOLD));
      
      modulesPanel.add(noModulesLabel, 
                       new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    // Rebuilt to match the new type. Group modules added for special users are not offered here,
    // only the three scopes queried above.
    takeOverParamsComboBox.removeAllItems();
    takeOverParamsComboBox.addItem(getLangString("SystemDiagram.linkedresources.takeOverParameters"));
    takeOverParamsComboBox.addItem("SEPARATOR");
    for (ModuleData moduleData : superUserGroupModuleDataList)
    {
      takeOverParamsComboBox.addItem(moduleData);
    }
    for (ModuleData moduleData : userGroupModuleDataList)
    {
      takeOverParamsComboBox.addItem(moduleData);
    }
    for (ModuleData moduleData : userModuleDataList)
    {
      takeOverParamsComboBox.addItem(moduleData);
    }
  }


  /**
   * Adds one row per module: a checkbox named after the module and an owner label with the scope's
   * name and icon, plus a rules button for Complex Lookup Table modules. Each checkbox is also
   * recorded in moduleCheckBoxes.
   */
  private void addModulesToPanel(ArrayList<ModuleData> moduleDataList, String groupName, ImageIcon groupIcon)
  {
    // Sorts the caller's list in place by module name, case-sensitively, so "Zeta" comes before
    // "alpha"; a null module name would throw.
    Collections.sort(moduleDataList, new Comparator<ModuleData>()
    {
      @Override
      public int compare(ModuleData moduleData1,
                         ModuleData moduleData2)
      {
        String name1 = moduleData1.getModuleName();
        String name2 = moduleData2.getModuleName();
        
        return name1.compareTo(name2);
      }
    });
    
    for (final ModuleData moduleData : moduleDataList)
    {
      final IBISJCheckBox moduleCheckBox = IBISComponentFactory.createCheckBox(moduleData.getModuleName()).withName(moduleData.getModuleName());
      
      // Modules already linked to this resource stay enabled and selected, so the user can unlink
      // them.
      if (linkedResources != null && linkedResources.contains(moduleData.getModuleName())) // preselect modules already linked to this resource
      {
        moduleCheckBox.setSelected(true);
      }
      else // check if module is linked from another workflow, in that case disable checkbox
      {
        // Looks for a link from another system-diagram workflow; the current workflow's name is
        // ignored only for the server search.
        Object[] alreadyLinkedInfo = EditResourceSettingsDialog.getLinkedResources(moduleData.getModuleName(), drawSurface.getCurrentWorkflowIdentifier().getWorkflowName());
        
        if (alreadyLinkedInfo != null)
        {
          final String alPlace        = (String) alreadyLinkedInfo[0];
          // The result array holds place, workflow and module at indexes 0, 1 and 2, as built by
          // getLinkedResources.
          final String alWorkflowName = ((I_Workflow) alreadyLinkedInfo[1]).getName();
          final String alModuleName     = ((I_WorkflowModule) alreadyLinkedInfo[2]).getName();
          
          final String tooltipText = getModuleCheckBoxTooltipText(moduleData, alPlace, alWorkflowName, alModuleName);
          
          // Disabled so a module linked elsewhere cannot be linked here too; the tooltip names
          // where it is linked.
          moduleCheckBox.setEnabled(false);
          moduleCheckBox.setToolTipText(tooltipText);
        }
      }
      
      // In view mode every checkbox is read-only, including the preselected ones.
      if ("ViewResource".equals(dialogType))
      {
        moduleCheckBox.setEnabled(false);
      }
      final JLabel userGroupLabel = new JLabel(groupName, groupIcon, SwingConstants.LEFT);

      // create rules button for ComplexLookupTable
      if ("Complex Lookup Table".equals(moduleData.getPluginName()))
      {
          // Builds a lookup table model from the module's properties only to read the rules it
          // defines; they are the choices the rules dialog offers.
          ModulePropertyHandler mph = ServerModules.getInstance().getModulePropertyHandler(moduleData);
          IBISPropertyHandler pHandler = new IBISPropertyHandler(mph);
          ComplexLookupTableModel  model = new ComplexLookupTableModel(pHandler);
          List<ProcessingRule> processRules = model.getProcessingRuleList();

          IBISImageButton rulesButton = IBISComponentFactory.createImageButton("14x14/colored/icon_ruleset_14.png").withName("selectRules");
          rulesButton.setToolTipText(getLangString("SystemDiagram.linkedresources.selectRules"));
          rulesButton.setAlignmentX(0.5f);
          // The rules button is usable only while the module is checked; the checkbox listener
          // below keeps the two in step.
          rulesButton.setEnabled(moduleCheckBox.isSelected());

          rulesButton.addActionListener(new ActionListener()
          {
              @Override
              public void actionPerformed(ActionEvent e) {
                  // Opens the dialog with this module's rules preselected, then stores its
                  // selection under the module name, replacing any earlier entry.
                  SelectProcessingRulesDialog dialog = getProcessingRulesDialog(processRules, getSelectedRulesForModule(moduleCheckBox.getText()));
                  dialog.setVisible(true);
                  if (processingRuleList == null)
                  {
                      processingRuleList = new HashMap<String, List<ProcessingRule>>();
                  }
                  processingRuleList.put(moduleCheckBox.getText(), dialog.getSelectedProcessingRuleList());
              }
          });
          // Row layout: checkbox and owner label take one cell each, and the rules button ends the
          // row with GridBagConstraints.REMAINDER.
          modulesPanel.add(moduleCheckBox,
                  new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

          moduleCheckBoxes.add(moduleCheckBox);

          modulesPanel.add(userGroupLabel,
                  new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

          modulesPanel.add(rulesButton,
                  new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

          // Checking stores the selection reported by a dialog that is built with this module's
          // stored rules but never shown; unchecking removes the entry, so unlinked modules keep
          // no rules.
          moduleCheckBox.addActionListener(new ActionListener()
          {
              @Override
              public void actionPerformed(ActionEvent e) {
                  rulesButton.setEnabled(moduleCheckBox.isSelected());
                  SelectProcessingRulesDialog dialog = getProcessingRulesDialog(processRules, getSelectedRulesForModule(moduleCheckBox.getText()));
                  if (processingRuleList == null)
                  {
                      processingRuleList = new HashMap<String, List<ProcessingRule>>();
                  }
                  if (moduleCheckBox.isSelected())
                  {
                      processingRuleList.put(moduleCheckBox.getText(), dialog.getSelectedProcessingRuleList());
                  }
                  else
                  processingRuleList.remove(moduleCheckBox.getText());
              }
          });
      }
      else
      {
          // Without a rules button, the owner label ends the row.
          modulesPanel.add(moduleCheckBox,
                  new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));

          moduleCheckBoxes.add(moduleCheckBox);

          modulesPanel.add(userGroupLabel,
                  new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }
    }
  }

    /**
     * Parents the rules dialog on this dialog and passes dialogType along with the rules to show
     * and to preselect.
     */
    private SelectProcessingRulesDialog getProcessingRulesDialog(List<ProcessingRule> rulesToDisplay, List<ProcessingRule> rulesToSelect)
    {
        return new SelectProcessingRulesDialog(EditResourceSettingsDialog.this, rulesToDisplay, rulesToSelect, dialogType);
    }

  /**
   * Builds the disabled-checkbox tooltip; the message key depends on whether the existing link is
   * in a server or a local workflow.
   */
  private String getModuleCheckBoxTooltipText(ModuleData moduleData, String alPlace, String alWorkflowName, String alModuleName)
  {
    String tooltipKey;
    
    // Any place other than "server", compared case-insensitively, uses the local message.
    if ("server".equalsIgnoreCase(alPlace))
    {
      tooltipKey = "SystemDiagram.linkedresources.error.server.alreadyLinked";
    }
    else
    {
      tooltipKey = "SystemDiagram.linkedresources.error.local.alreadyLinked";
    } 
    
    return getLangString(tooltipKey, new String[] { moduleData.getModuleName(), alWorkflowName, alModuleName });
  }
  
  
  /**
   * Searches local system-diagram workflows first, then server ones, and returns the first link
   * found as {place, workflow, module}, or null when the module is not linked anywhere.
   */
  private static Object[] getLinkedResources(String moduleName, String workflowNameToIgnore)
  {
    I_WorkflowSelector selector = WorkflowSelectorFactory.onlyOfType("systemdiagram");
    // Nothing is ignored in the local search, so a local link in a workflow of the same name still
    // counts.
    Object[] result = getLinkedResources(BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(selector), moduleName, "local", null);
    if (result == null)
    {
      Collection<I_Workflow> allWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(selector);
      // Skipped when a local link was found, so a module linked both locally and on the server
      // reports the local link.
      result = getLinkedResources(allWorkflows, moduleName, "server", workflowNameToIgnore);
    }
    return result;
  }

  
  /**
   * Scans each workflow's system-diagram modules for a ResourcesLinked entry equal to moduleName,
   * ignoring case; for example, "orders" matches a stored "Orders". A null collection gives null.
   */
  private static Object[] getLinkedResources(Collection<I_Workflow> workflows, String moduleName, String place, String workflowNameToIgnore)
  {
    if (workflows != null)
    {
      for (I_Workflow workflow : workflows)
      {
        // Workflow names are also compared ignoring case when skipping the workflow to ignore.
        if ((workflowNameToIgnore == null) || !workflow.getName().equalsIgnoreCase(workflowNameToIgnore))
        {
          Collection<I_WorkflowModule> extSystemModules = workflow.getModules(SystemDiagramUtil.getSystemDiagramSelector());
          
          for (I_WorkflowModule extSystemModule : extSystemModules)
          {
            MapProperty properties = extSystemModule.getProperties().toMapProperty();
            // The ResourcesLinked property must be a ListProperty; the cast throws for any other
            // type, and a missing one is skipped.
            ListProperty resourcesLinkedProperty = (ListProperty) properties.get("ResourcesLinked");
            if (resourcesLinkedProperty != null)
            {
              IBISProperty[] ibisProperties = resourcesLinkedProperty.getPropertyArray();
              
              for (IBISProperty ibisProperty : ibisProperties)
              {
                if (ibisProperty.getStringValue().equalsIgnoreCase(moduleName))
                {
                  // Returns at the first match, so workflows later in iteration order are not
                  // reported.
                  return new Object[] { place, workflow, extSystemModule };
                }
              }
            }
          }
        }
      }
    }
    return null;    
  }


  /**
   * Order matters: the type's rows must exist before stored values are applied, because
   * setResourceValues only fills rows already in the sheet.
   */
  private void prepareComponents()
  {
    String selectedResourceType = getResourceType();
    setResourceFields(selectedResourceType);
    setResourceValues(resourceProperties);
    pluginSelected(selectedResourceType);
  }
  
  
  /**
   * Loads the property template for the type; the property sheet's previous rows and values are
   * replaced.
   */
  private void setResourceFields(String resourceType)
  {
    MapProperty resourceData = SystemDiagramLinkableResources.getInstance().getResourceProperties(resourceType);
    resourceSettingsPanel.setProperties(resourceData.getPropertyArray());
  }
  
  
  /**
   * For each row in the sheet, copies the value of the property with the same name from
   * resourceValues when the types fit. Source properties with no matching row are dropped.
   */
  private void setResourceValues(MapProperty resourceValues)
  {
    IBISProperty[] properties = resourceSettingsPanel.getIBISProperties();
    for (IBISProperty property : properties)
    {
      IBISProperty ibisProperty = resourceValues.get(property.getName());
      
      // Types fit when they are equal, when the source is a SelectProperty, or when the target is
      // a SelectProperty and the source holds a String. A null source value never overwrites.
      if (ibisProperty != null && (property.getType().equals(ibisProperty.getType()) || 
                                   ibisProperty instanceof SelectProperty || 
                                   (property instanceof SelectProperty && ibisProperty.getType().equals(String.class))) && ibisProperty.getValue() != null)
      {
        // A SelectProperty source hands over its string value, so a select entry can fill a plain
        // text row.
        if (ibisProperty instanceof SelectProperty)
        {
          property.setValue(ibisProperty.getStringValue());
        }
        else
        {
          property.setValue(ibisProperty.getValue());
        }
      }
    }
  }
  
  
  /**
   * Renders take-over items: the "SEPARATOR" sentinel as a line, ModuleData by module name,
   * anything else by toString, and null as empty text.
   */
  private static class ComboBoxRenderer extends JLabel implements ListCellRenderer<Object> 
  {
    private final SeparatorComponent separator;
    
    public ComboBoxRenderer()
    {
      setOpaque(true);
      setBorder(new EmptyBorder(1, 1, 1, 1));
      separator = new SeparatorComponent();
    }
    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // Compared by value, so any item equal to "SEPARATOR" is drawn as the line.
      if ("SEPARATOR".equals(value))
      {
        return separator;
      }
      
      String str = "";
      if (value instanceof ModuleData)
      {
        str = ((ModuleData) value).getModuleName(); 
      }
      else if (value != null)
      {
        str = value.toString();
      }
      
      // One label is reused for every cell, so colors and font are reset on each call to avoid
      // carrying over the previous cell's look.
      if (isSelected) 
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } 
      else 
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setFont(list.getFont());
      setText(str);
      return this;
    }
  }
  
  /**
   * Draws a horizontal dark gray line that stands in for the separator item in the combo box list.
   */
  private static class SeparatorComponent extends JComponent
  {
    /**
     * An 8-pixel-high cell with the line at y = 4, near its vertical middle; the line spans the
     * full width given to the component.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(5, 8);
    private static final int LINE_POS = 4;
    
    public SeparatorComponent()
    {
      setOpaque(false);
    }
    
    @Override
    public Dimension getPreferredSize()
    {
      return PREFERRED_SIZE;
    }

    public void paintComponent(Graphics g)
    { 
      g.setColor(Color.DARK_GRAY); 

      g.drawLine(0, LINE_POS, getWidth(), LINE_POS);
    }
  }



/**
 * Returns a fixed name regardless of the dialogType passed to setComponentName in the constructor.
 */
@Override
public String getComponentName() {
	return "EditResourceSettings";
}

    /**
     * Returns the live map, not a copy; it may be null when no link value supplied one and no
     * rules action has created it.
     */
    public Map<String, List<ProcessingRule>> getProcessingRuleList() {
        return processingRuleList;
    }

    public void setProcessingRuleList(Map<String, List<ProcessingRule>> processingRuleList) {
        this.processingRuleList = processingRuleList;
    }

    /**
     * Returns null for an unset module name, a null map, or a module with no stored rules;
     * otherwise the stored list itself.
     */
    public List<ProcessingRule> getSelectedRulesForModule(String moduleName) {
        if (processingRuleList != null && StringUtil.isSet(moduleName)){
            return processingRuleList.get(moduleName);
        }
        else return null;
    }
}
