/*
 * A modal settings dialog for the wait module with three mutually exclusive modes: wait for an
 * interval, wait until a scheduled day and time, or wait on an XPath expression. The constructor
 * builds the components, loads them from the given property map through setValuesFrom, and then
 * sets their enabled state. getWaitSettings runs setValuesTo on a fresh handler, so the result
 * holds only the keys of the selected mode plus the scheduler flag. Each radio button calls
 * enableComponents, so only the panel of the chosen mode is editable.
 */
package com.velnonex.ibis.plugins.wait;

import com.velnonex.ibis.configuration.module.wizard.SchedulerDaysComponent;
import com.velnonex.ibis.configuration.module.wizard.SchedulerPanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IBISWaitSettingsEditDialog extends AbstractFrame
{

  private static final long serialVersionUID = 1L;
  private static IBISTracer Tracer = IBISTracer.getTracer(IBISWaitSettingsEditDialog.class);
  private I_Workflow workflow;
  private VariableDefinitions variableDefinitions;
  private WorkflowSchemas workflowSchemas;
  /**
   * Namespace prefixes for the XPath. They are loaded from the stored settings, replaced by the
   * XPath assistant, and written back only in XPath mode.
   */
  private Map<String, String> xPathNamespaces = new HashMap<String, String>();
  // components
  protected JPanel waitForPanel;
  protected IBISJRadioButton waitForButton;
  /**
   * Free text; setValuesTo parses it as a whole number of the selected unit.
   */
  protected IBISJTextField intervallValue;
  /**
   * Index 0 is hours, 1 is minutes and 2 is seconds; setValuesFrom and setValuesTo both rely on
   * this order.
   */
  protected IBISJComboBox intervallUnit;
  protected JPanel waitUntilPanel;
  protected IBISJRadioButton waitUntilButton;
  protected SchedulerDaysComponent schedulerDaysComponent;
  protected IBISJComboBox startTimeHour;
  protected IBISJComboBox startTimeMin;
  protected JPanel waitXPathPanel;
  protected IBISJRadioButton waitXPathButton;
  protected IBISJTextArea waitXPathField;

  public IBISWaitSettingsEditDialog(Component parent, MapProperty waitSettings, I_Workflow workflow, VariableDefinitions variableDefinitions, WorkflowSchemas workflowSchemas)
  {
    super(parent, true);

    this.workflow = workflow;
    this.variableDefinitions = variableDefinitions;
    this.workflowSchemas = workflowSchemas;

    setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
    // The component fields are assigned while the dialog is built, so the loading and enabling
    // calls that follow need this to run first.
    buildDialog();
    setValuesFrom(new IBISPropertyHandler(waitSettings));
    // Runs after loading so that the enabled panel matches the mode read from the settings.
    enableComponents();
  }

  public MapProperty getWaitSettings()
  {
    // A new, empty handler is used, so keys of modes other than the selected one are never
    // returned.
    IBISPropertyHandler ph = new IBISPropertyHandler();
    setValuesTo(ph);
    return ph.toMapProperty();
  }

  @Override
  protected String getDialogTitle()
  {
    return getLangString("wait.settings.dialog.title");
  }

  @Override
  protected String getDialogDescription()
  {
    return getLangString("wait.settings.dialog.edit.description");
  }

  @Override
  protected JComponent getFirstFocusComponent()
  {
    return null;
  }

  @Override
  protected boolean validateDialog()
  {
    // Only emptiness is checked here; a non-numeric interval passes and is handled later by the
    // fallback in setValuesTo.
    if (waitForButton.isSelected()
            && StringUtil.isNotSet(intervallValue.getText()))
    {
      IBISMessage.getInstance().showWarning(this, getLangString("WaitMissingInterval"));
      requestFocus(intervallValue);
      return false;
    }
    if (waitXPathButton.isSelected()
            && StringUtil.isNotSet(waitXPathField.getText()))
    {
      IBISMessage.getInstance().showWarning(this, getLangString("WaitMissingXPath"));
      requestFocus(waitXPathField);
      return false;
    }
    return true;
  }

  @Override
  protected JComponent createInputPane()
  {
    final DialogPanel waitPanel = new DialogPanel();
    waitPanel.setBorder(INPUT_PANE_BORDER);
    waitPanel.addAsRow(createWaitForPanel());
    waitPanel.addAsRow(createWaitUntilPanel());
    waitPanel.addAsRow(createWaitXPathPanel());

    ActionListener radioListener = new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        IBISWaitSettingsEditDialog.this.enableComponents();
      }
    };

    // The same listener on all three buttons re-evaluates which panel is enabled after every mode
    // change.
    waitForButton.addActionListener(radioListener);
    waitUntilButton.addActionListener(radioListener);
    waitXPathButton.addActionListener(radioListener);

    ComponentUtils.group(waitForButton, waitUntilButton, waitXPathButton);

    return waitPanel;
  }

  /**
   * Enable or disable the components according to the selected radio button
   */
  private void enableComponents()
  {
    if (waitForButton.isSelected())
    {
      ComponentUtils.setEnableComponents(waitForPanel, true);
      ComponentUtils.setEnableComponents(waitUntilPanel, false);
      ComponentUtils.setEnableComponents(waitXPathPanel, false);
    }
    else if (waitUntilButton.isSelected())
    {
      ComponentUtils.setEnableComponents(waitForPanel, false);
      // The child at index 1 is the scheduler days component, because createWaitUntilPanel adds
      // the button, then that component, then the start time panel; the cast below depends on that
      // order.
      ComponentUtils.setEnableComponents(waitUntilPanel, true);
      // special case for the fine/coarse timeplan
      ((SchedulerDaysComponent)waitUntilPanel.getComponent(1)).handleCoarseTimeplan();

      ComponentUtils.setEnableComponents(waitXPathPanel, false);
    }
    else if (waitXPathButton.isSelected())
    {
      ComponentUtils.setEnableComponents(waitForPanel, false);
      ComponentUtils.setEnableComponents(waitUntilPanel, false);
      ComponentUtils.setEnableComponents(waitXPathPanel, true);
    }

    // Each panel contains its own radio button, so disabling a panel also disables that button;
    // all three are re-enabled here so the user can still switch modes.
    waitForButton.setEnabled(true);
    waitUntilButton.setEnabled(true);
    waitXPathButton.setEnabled(true);
  }

  private JPanel createWaitForPanel()
  {
    // Wait for ...
    waitForButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WaitForDefinition1"), true).withName("WaitFor");

    intervallValue = IBISComponentFactory.createTextField(3).withName("Intervall");
    intervallValue.setEditable(true);
    String[] _unitStrings =
    {
      BasePanel.getLangString("Hours"), BasePanel.getLangString("Minutes"), BasePanel.getLangString("Seconds")
    };
    intervallUnit = (IBISJComboBox) IBISComponentFactory.createComboBox(_unitStrings).withName("IntervallUnit");
    // Minutes is preselected for a fresh dialog; setValuesFrom overwrites this when interval mode
    // is loaded.
    intervallUnit.setSelectedIndex(1);
    // Starts disabled; enableComponents switches it on together with the rest of the panel once
    // the interval mode is selected.
    intervallUnit.setEnabled(false);

    waitForPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    waitForPanel.add(waitForButton);
    waitForPanel.add(intervallValue);
    waitForPanel.add(intervallUnit);
    waitForPanel.add(new JLabel(BasePanel.getLangString("WaitForDefinition2")));

    return waitForPanel;
  }

  private JPanel createWaitUntilPanel()
  {
    // Wait until ...
    waitUntilButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WaitUntilDefinition")).withName("WaitUntil");
    schedulerDaysComponent = new SchedulerDaysComponent();
    schedulerDaysComponent.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0)); // 15px left border
    startTimeHour = (IBISJComboBox) IBISComponentFactory.createComboBox(SchedulerPanel._hourStrings).withName("StartTimeHour");
    // The first entry of each hour and minute list is preselected until setValuesFrom reads a
    // stored start time.
    startTimeHour.setSelectedIndex(0);
    startTimeMin = (IBISJComboBox) IBISComponentFactory.createComboBox(SchedulerPanel._minStrings).withName("StartTimeMin");
    startTimeMin.setSelectedIndex(0);
    JPanel startTimePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    startTimePanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
    startTimePanel.add(new JLabel(BasePanel.getLangString("SchedulerEditorPanelStartTime")));
    startTimePanel.add(startTimeHour);
    startTimePanel.add(new JLabel(":"));
    startTimePanel.add(startTimeMin);
    waitUntilPanel = new JPanel(new RowLayout());
    waitUntilPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    waitUntilPanel.add(waitUntilButton);
    waitUntilPanel.add(schedulerDaysComponent);
    waitUntilPanel.add(startTimePanel);

    return waitUntilPanel;
  }

  private JPanel createWaitXPathPanel()
  {
    //components
    waitXPathButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WaitForXPath")).withName("WaitXPath");
    waitXPathField = IBISComponentFactory.createTextArea().withName("WaitXPath");

    // The browse action opens the XPath assistant seeded with the current text, the namespaces,
    // the workflow's XPath version, all workflow schemas and the variable definitions.
    JComponent trustStoreComponent = new BrowsableTextComponent(waitXPathField, null, new AbstractAction()
    {

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        List<SchemaWrapper> allSchemas = SchemaHelper.getAllSchemas(workflow, workflowSchemas, true);

        final XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
        dialogBuilder.setXPath(waitXPathField.getText()).setXPathNamespaces(xPathNamespaces);
        dialogBuilder.setXPathVersion(IBISWaitSettingsEditDialog.this.workflow.getXPathVersion());
        dialogBuilder.setSchemas(allSchemas).setVariables(variableDefinitions);
        dialogBuilder.setUseEmptySrcDoc(true);
        dialogBuilder.setXPathVersionOriginDescription(BasePanel.getLangString("XPathAssistantDialog.DefinedInWorkflowSettings"));

        XPathAssistantDialog dialog = dialogBuilder.build(IBISWaitSettingsEditDialog.this, true);

        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.saveAndShowFrame();

        if (!dialog.isCanceled())
        {
          waitXPathField.setText(dialog.getXPath());
          // The namespace map is replaced by the assistant's result, not merged with it.
          xPathNamespaces = dialog.getNamespaces();
        }
      }
    });
    
    Dimension labelSize = new Dimension(20, 20);
    // A fixed 20 by 20 preferred size keeps the browsable field from dictating the dialog's size.
    trustStoreComponent.setPreferredSize(labelSize);

    DialogPanel xpathSelectionPanel = new DialogPanel();
    xpathSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
    xpathSelectionPanel.addAsRow(new JLabel(BasePanel.getLangString("WaitForXPath.Description")));
    xpathSelectionPanel.addAsRow(trustStoreComponent);

    waitXPathPanel = new JPanel(new RowLayout());
    waitXPathPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0)); // 5px left border
    waitXPathPanel.add(waitXPathButton);
    waitXPathPanel.add(xpathSelectionPanel);

    return waitXPathPanel;
  }

  private void setValuesFrom(IBISPropertyHandler ph)
  {
    String waitModeString = ph.getProperty("WaitMode");

    // which mode ?
    if (StringUtil.isSet(waitModeString))
    {
      // A mode string matching none of the three names selects no button here, so whichever button
      // was selected beforehand stays selected.
      if (waitModeString.equalsIgnoreCase("For"))
      {
        waitForButton.setSelected(true);
      }
      else if (waitModeString.equalsIgnoreCase("Until"))
      {
        waitUntilButton.setSelected(true);
      }
      else if (waitModeString.equalsIgnoreCase("XPath"))
      {
        waitXPathButton.setSelected(true);
      }
    }
    else
    { // default !
      // A missing or empty mode is treated as an interval wait.
      waitForButton.setSelected(true);
    }

    // Wait for ...
    if (waitForButton.isSelected())
    {
      intervallValue.setText(ph.getProperty("ForInterval"));
      // The unit is matched by substring: MINUTE gives index 1, SECOND gives index 2, and anything
      // else, including a missing value, falls back to hours at index 0.
      if (ph.getProperty("ForUnit", "").contains("MINUTE"))
      {
        intervallUnit.setSelectedIndex(1);
      }
      else if (ph.getProperty("ForUnit", "").contains("SECOND"))
      {
        intervallUnit.setSelectedIndex(2);
      }
      else
      {
        intervallUnit.setSelectedIndex(0);
      }
    }
    // Wait until ...
    if (waitUntilButton.isSelected())
    {
      schedulerDaysComponent.setFields(ph);
      // set starttime
      if (ph.getProperty("START_TIME") != null
              && ph.getProperty("START_TIME").length() == 5)
      {
        // Only a five-character value in the HH:MM form is applied. For example, 07:30 splits into
        // 07 from characters 0 to 2 and 30 from 3 to 5, and each part is looked up in the hour or
        // minute list.
        startTimeHour.setSelectedIndex(SchedulerPanel.getIndexOfArray(SchedulerPanel._hourStrings, ph.getProperty("START_TIME").substring(0, 2)));
        startTimeMin.setSelectedIndex(SchedulerPanel.getIndexOfArray(SchedulerPanel._minStrings, ph.getProperty("START_TIME").substring(3, 5)));
      }

    }
    // Wait until XPath ...
    if (waitXPathButton.isSelected())
    {
      waitXPathField.setText(ph.getProperty("XPath"));
    }

    // add the stored xpath namespaces
    if (ph.containsProperty("namespacesMap"))
    {
      // Namespaces are loaded whatever the mode, so a later switch to XPath mode keeps them.
      MapProperty nsProperty = (MapProperty) ph.get("namespacesMap");
      xPathNamespaces.putAll(nsProperty.toMap());
    }
  }

  private void setValuesTo(IBISPropertyHandler ph)
  {
    Tracer.debug("savePanel(ph=...)");

    // The scheduler flag is written for every mode.
    ph.setProperty("SCHEDULER", true);
    
    // Wait for ...
    if (waitForButton.isSelected())
    {
      // Properties
      ph.setProperty("WaitMode", "For");
      // ForInterval keeps the raw text as typed, while TimeoutInterval below holds the value
      // converted to seconds.
      ph.setProperty("ForInterval", intervallValue.getText());
      // default as fallback
      long timeout = 60;
      try
      {
        // For example, 2 with hours gives 2*60*60 = 7200. Unparsable text keeps the fallback 60,
        // which is scaled as well, so with minutes it becomes 3600.
        timeout = Long.parseLong(intervallValue.getText());
      }
      catch (Exception e)
      {
        Tracer.error("Invalid timeout format ...", e);
      }
      // interval
      switch (intervallUnit.getSelectedIndex())
      {
        case 0:
          ph.setProperty("ForUnit", "HOUR");
          timeout = timeout * 60 * 60;
          break;
        case 2:
          ph.setProperty("ForUnit", "SECOND");
          break;
        // Index 1, and any other unexpected index, is stored as minutes.
        default:
          ph.setProperty("ForUnit", "MINUTE");
          timeout = timeout * 60;
      }
      ph.setProperty("TimeoutInterval", String.valueOf(timeout));
    }
    // wait until
    else if (waitUntilButton.isSelected())
    {
      ph.setProperty("WaitMode", "Until");
      schedulerDaysComponent.savePanel(ph);
      // The start time is stored as hour and minute joined by a colon, the five-character form
      // that setValuesFrom reads back.
      ph.setProperty("START_TIME", (String) startTimeHour.getSelectedItem() + ":" + (String) startTimeMin.getSelectedItem());
    }
    // wait for XPath expression
    else if (waitXPathButton.isSelected())
    {
      ph.setProperty("WaitMode", "XPath");
      // The expression is stored trimmed, so leading and trailing whitespace from the text area is
      // not saved.
      ph.setProperty("XPath", waitXPathField.getText().trim());
      // The namespaces are saved only in XPath mode, as a map property under the same key that
      // setValuesFrom reads.
      ph.setProperty(MapProperty.valueOf("namespacesMap", xPathNamespaces));
    }
  }

  @Override
  public String getComponentName()
  {
    return "EditWaitSettings";
  }
}
