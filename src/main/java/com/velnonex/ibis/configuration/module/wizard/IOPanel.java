/*
 * Builds one page of the module editor wizard. On it the user picks a connector's role (input,
 * medium or output), listener use, active state, remote connection, retry and timeout values, and
 * input/output message logging. The connector plugin found for the current plugin name supplies
 * feature flags. These enable the role buttons, force or default the listener choice, and fill an
 * optional mode combo box whose entries mirror the radio buttons and listener box. The prepare
 * methods rebuild state in a fixed order: feature enablement, then defaults or model values, then
 * combo entries and combo selection. Item events write the role and switches into the model at
 * once and, at the outermost level, re-route the wizard; savePanel writes every property back.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigator;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;

/**
 * The "IOPanel" in the ModuleEditorWizard
 * 
 * 
 */
public class IOPanel extends ModuleEditorWizardBasePanel implements ItemListener
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(IOPanel.class);
   
   // text to be displayed instead of nothing (used for error handling)
   private final transient IOModeComboBoxEntry emptyIOModeComboBoxEntry = new IOModeComboBoxEntry("");
   
   /**
    * The label and combo box stay hidden unless the plugin sets at least one mode description;
    * reloadIOModeComboBoxEntries decides this each time the fields are rebuilt.
    */
   private IBISJLabel ioModeLabel;
   private IBISJComboBox<IOModeComboBoxEntry> ioModeComboBox;
   /**
    * These three buttons are grouped, so at most one role is selected; savePanel and
    * itemStateChanged encode that role as two model flags.
    */
   private IBISJRadioButton inputRadioButton;
   private IBISJRadioButton outputRadioButton;
   private IBISJRadioButton mediumRadioButton;
   
   /**
    * These two buttons are grouped; a freshly built panel starts with the inactive button
    * selected.
    */
   private IBISJRadioButton isActiveOnButton;
   private IBISJRadioButton isActiveOffButton;
   
   /**
    * Taken from the group panel's own check box in createRemoteConnectorPanel; itemStateChanged
    * keeps it mutually exclusive with the listener box.
    */
   private IBISJCheckBox remoteConnectorCB;
   private IBISJTextField remoteConnectorUrl;
   private IBISJButton remoteConnectorButton;
   
   private IBISJCheckBox listenerConnector;
   
   /**
    * Retry spinner and the two browsable time fields; the plugin-name check in
    * rabbitMQPanelInitialization can disable all of them.
    */
   private IBISJSpinner retryNumbers;
   private BrowsableTextComponent retryIntervallComp;
   private BrowsableTextComponent timeoutIntervalComp;
   private IBISJCheckBox timeoutDefault;
   
   private CheckBoxedGroupPanel inputOutputLoggingPanel;
   private IBISJRadioButton inputOutputNumberMessagesButton;
   private IBISJRadioButton inputOutputSynchronizedWithSystemLogButton;
   private IBISJSpinner inputOutputNumberMessagesField;
   
   /**
    * Plugin cached by initFeatureFields for the current plugin name; null when none is found, and
    * every use below tests for null first.
    */
   private transient I_ConnectorPlugin myPlugin = null;
   
   /**
    * Set while this code itself changes combo items or selection, so the combo listener does not
    * call ioModeComboBoxSelectionChanged and push that change back into the buttons.
    */
   private boolean disableIOModeCBListener;
   
   /**
    * False while reinitializeIOPanelFields runs; itemStateChanged then skips feature updates,
    * combo sync and wizard re-routing.
    */
   private boolean fieldsInitialized;
   /**
    * True only while setFields loads values from the model, so itemStateChanged does not replace
    * the loaded listener choice with plugin defaults.
    */
   private boolean isFieldsBeingSet;


   
   /**
    * Nesting depth of itemStateChanged: setSelected calls made inside the handler fire nested item
    * events on the same thread, and only depth 1 may re-route the wizard.
    */
   private int insideItemStateChanged = 0;

	/**
	 * Raw text fields wrapped by the browsable components; kept as fields so the dialog actions
	 * and the plugin-specific disabling can reach them directly.
	 */
	private IBISJTextField timeoutInterval;

	private IBISJTextField retryInterval;

	/**
	 * Component names; TIME_OUT_INTERVAL is also the model property key that itemStateChanged
	 * tests before restoring the default timeout text.
	 */
	private static final String RETRY_INTERVAL = "RetryInterval";
	private static final String TIME_OUT_INTERVAL = "TimeoutInterval";
   
	/**
	 * Constructor
	 */
	public IOPanel() {
		// Only title and description are set here; the components are created later in
		// initializePanel.
		setTitle(getLangString("ModuleWizardIOTopic"));
		setDescription(getLangString("ModuleWizardIODescription"));
	}

   @Override
   public void initializePanel()
   {
      // The five group panels are stacked as rows in this order, and the whole stack is placed in
      // a scrollable area.
      IBISJPanel wizardPanel = new IBISJPanel( new RowLayout() );

      DialogGroupPanel baseConfigPanel = createBaseConfigPanel();
      DialogGroupPanel connStatePanel = createConnectorStatePanel();
      CheckBoxedGroupPanel remoteConnPanel = createRemoteConnectorPanel();
      DialogGroupPanel retryPanel = createRetryPanel();
      CheckBoxedGroupPanel ioMessagePanel = createInputOutputMessagePanel();


      DialogPanel.normalizeDividerPosition( retryPanel, ioMessagePanel );
      wizardPanel.add(baseConfigPanel);
      wizardPanel.add(connStatePanel);
      wizardPanel.add(remoteConnPanel);
      wizardPanel.add(retryPanel);
      wizardPanel.add(ioMessagePanel);

      addScrollable( wizardPanel );
   }

   private DialogGroupPanel createBaseConfigPanel()
   {
      // create "ioModeLabel" and "ioModeComboBox"
      ioModeLabel = new IBISJLabel( getLangString("ModuleWizardIOConnectorMode") );
      ioModeLabel.setVisible(false);
      ioModeComboBox = IBISComponentFactory.<IOModeComboBoxEntry>createComboBox().withName("ioModeComboBox");
      ioModeComboBox.setVisible(false);
      // Reacts only to SELECTED events, because a selection change also fires DESELECTED for the
      // old item. It is also skipped while disableIOModeCBListener is set.
      ioModeComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (!disableIOModeCBListener) {
					ioModeComboBoxSelectionChanged();
				}
			}
		});

      // create radioButtons
      inputRadioButton = IBISComponentFactory.createRadioButton(getLangString("ModuleWizardIOInputConnector")).withName("InputConnector");
      mediumRadioButton = IBISComponentFactory.createRadioButton(getLangString("ModuleWizardIOMediumConnector")).withName("MediumConnector");
      outputRadioButton = IBISComponentFactory.createRadioButton(getLangString("ModuleWizardIOOutputConnector")).withName("OutputConnector");

      // group and register listener
      ComponentUtils.group(inputRadioButton, mediumRadioButton, outputRadioButton);
      // All three role buttons and the listener box share this panel's itemStateChanged, which
      // tells them apart by event source.
      inputRadioButton.addItemListener(this);
      mediumRadioButton.addItemListener(this);
      outputRadioButton.addItemListener(this);

      DialogPanel radioButtonsPanel = new DialogPanel( new PropertyLayout(5,0) );
      radioButtonsPanel.addAsRow("ModuleWizardIOConnectorType", inputRadioButton);
      radioButtonsPanel.addAsRow(Box.createVerticalStrut(1), mediumRadioButton);
      radioButtonsPanel.addAsRow(Box.createVerticalStrut(1), outputRadioButton);

      listenerConnector = IBISComponentFactory.createCheckBox( getLangString("ModuleWizardIOListenerConnector") ).withName("ListenerConnector");
      listenerConnector.addItemListener(this);

      DialogGroupPanel panel = new DialogGroupPanel(getLangString("ModuleWizardIOHeaderBaseConfig"));
      panel.addAsRow(ioModeLabel, ioModeComboBox);
      panel.addAsRow(radioButtonsPanel);
      panel.addAsRow(listenerConnector);

      return panel;

   }

   private DialogGroupPanel createConnectorStatePanel()
   {
      // create state radio buttons
      isActiveOnButton = IBISComponentFactory.createRadioButton(getLangString("IsActive")).withName("Active");
      // Passing true preselects the inactive button, so a new module starts inactive unless
      // setFields loads IsActive as true.
      isActiveOffButton = IBISComponentFactory.createRadioButton(getLangString("IsDeactive"), true).withName("Deactive");

      // group and register radio buttons
      ComponentUtils.group(isActiveOnButton, isActiveOffButton);

      DialogGroupPanel panel = new DialogGroupPanel(getLangString("ModuleWizardIOHeaderStateType"));
      panel.addAsRow( DialogPanel.createBoxLayoutPanel( isActiveOnButton, isActiveOffButton));

      return panel;
   }

   private CheckBoxedGroupPanel createRemoteConnectorPanel()
   {
      IBISJLabel labelURLThinClient = new IBISJLabel( getLangString("ModuleWizardIORemoteConnectorUrl") );
      remoteConnectorUrl = IBISComponentFactory.createTextField("").withName("RemoteConnectorURL");
      // The URL is not typed in; setFields and showRemoteConfiguration fill it from the model. The
      // button becomes usable once the remote check box is ticked.
      remoteConnectorUrl.setEditable(false);
      remoteConnectorButton = IBISComponentFactory.createButton(getLangString("RemoteConnectorDialogButton")).withName("RemoteConnectorDialog");
      remoteConnectorButton.setEnabled(false);
      remoteConnectorButton.setMargin(new Insets(0, 2, 0, 2));
      remoteConnectorButton.addActionListener(e -> showRemoteConfiguration());
      CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("ModuleWizardIOHeaderRemoteConnector"))
       {
        @Override
        public String getComponentName()
        {
           return "RemoteConnector";
        }
        };
        
        // The group panel's check box is the remote connector switch; its listener is added only
        // after the panel exists.
        remoteConnectorCB = panel.getCheckBox();

      remoteConnectorCB.addItemListener(this);
      panel.addAsRow(DialogPanel.createBoxLayoutPanel( labelURLThinClient, remoteConnectorUrl, remoteConnectorButton));

      return panel;
   }

   private DialogGroupPanel createRetryPanel()
   {
      // create retry JSpinner
      retryNumbers = IBISComponentFactory.createSpinner(new SpinnerNumberModel(0, 0, 9999, 1)).withName("RetryNumbers");
      // The default "660" matches the fallback in setFields. Because the field is not editable,
      // its text changes only through the dialog or setFields.
      retryInterval = IBISComponentFactory.createTextField("660",4).withName( RETRY_INTERVAL );
      retryInterval.setEditable(false);
      retryIntervallComp = new BrowsableTextComponent( retryInterval, getLangString("Retry interval..."), new AbstractToolsetAction()
      {
        @Override
        public void perform(ActionEvent arg0) throws VelnonexException
        {
            // Opens a day-to-second period dialog seeded with the current text as a Long;
            // non-numeric text would make Long.valueOf throw NumberFormatException. A cancel keeps
            // the old text, otherwise the chosen value is written back as a number string.
            DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(IOPanel.this);
           dialog.setValue(Long.valueOf(retryInterval.getText()));
           dialog.pack();
           dialog.pack();
           dialog.setLocationRelativeToOwner();
           dialog.setVisible(true);

           if (dialog.isCanceled()) {
        	   return;
           }
           
           retryInterval.setText(String.valueOf(dialog.getValue()));
        }

      });
      

      // create timeout textField
      IBISJPanel timeoutDefaultPanel = new IBISJPanel(new BorderLayout(5, 5));
      // Default "600" matches the TimeoutInterval fallback in setFields and the value restored in
      // itemStateChanged.
      timeoutInterval = IBISComponentFactory.createTextField("600",4).withName( TIME_OUT_INTERVAL );
      timeoutInterval.setEditable(false);
      timeoutIntervalComp = new BrowsableTextComponent( timeoutInterval, "...", new AbstractToolsetAction()
      {
        @Override
        public void perform(ActionEvent arg0) throws VelnonexException
        {
            // Same flow as the retry dialog, applied to the timeout field.
            DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(IOPanel.this);
           dialog.setValue(Long.valueOf(timeoutInterval.getText()));
           dialog.pack();
           dialog.pack();
           dialog.setLocationRelativeToOwner();
           dialog.setVisible(true);

          if (dialog.isCanceled()) {
        	  return;
          }
          
          timeoutInterval.setText(String.valueOf(dialog.getValue()));
        }

      } );

      // create check box
      timeoutDefault = IBISComponentFactory.createCheckBox( getLangString("ModuleWizard.IOPanel.CheckBox.DefaultTimeout")).withName("DefaultTimeout");
      // The timeout field is usable only while the default box is unticked: ticking it gives
      // SELECTED, so the comparison is false and the component is disabled.
      timeoutDefault.addItemListener(e -> timeoutIntervalComp.setEnabled(e.getStateChange() == ItemEvent.DESELECTED));

      // group panel
      DialogGroupPanel panel = new DialogGroupPanel(getLangString("ModuleWizardIOHeaderOtherSettings"));
      panel.addAsRow("ModuleWizardIORetryNumber", retryNumbers);
      panel.addAsRow("ModuleWizardIORetryInterval", retryIntervallComp);

      timeoutDefaultPanel.add(timeoutIntervalComp, BorderLayout.CENTER);
      timeoutDefaultPanel.add(timeoutDefault, BorderLayout.EAST);
      panel.addAsRow("ModuleWizardIOTimeoutInterval", timeoutDefaultPanel);

      return panel;
   }

   protected CheckBoxedGroupPanel createInputOutputMessagePanel()
   {
      // The message-count mode is preselected; setFields may switch to the synchronized mode.
      inputOutputNumberMessagesButton = IBISComponentFactory.createRadioButton(getLangString("WorkflowNumberInOutMesg"), true)
            .withName("InputOutputMessagesNumber");
      inputOutputNumberMessagesButton.addItemListener(this);

      inputOutputSynchronizedWithSystemLogButton = IBISComponentFactory.createRadioButton(getLangString("WorkflowInOutSync"))
            .withName("InputOutputSynchronizedWithSystemLog");
      inputOutputSynchronizedWithSystemLogButton.addItemListener(this);

      ComponentUtils.group(inputOutputNumberMessagesButton, inputOutputSynchronizedWithSystemLogButton);

      // Spinner range is 0 to 9999 in steps of 1.
      inputOutputNumberMessagesField = IBISComponentFactory.createSpinner(new SpinnerNumberModel(0, 0, 9999, 1))
      										.withName("InputOutputMessagesNumber");

      inputOutputLoggingPanel = new CheckBoxedGroupPanel(getLangString("WorkflowInputOutputLoggingGroupText"))
         {
        @Override
        public String getComponentName()
        {
           return "InputOutputLogging";
        }
        };

      inputOutputLoggingPanel.addAsRow(inputOutputNumberMessagesButton, inputOutputNumberMessagesField);
      inputOutputLoggingPanel.addAsRow(inputOutputSynchronizedWithSystemLogButton);

      // When the group check box changes, the content's enabled state is toggled to match. On
      // ticking, the spinner is then set from the chosen mode, so it stays off in synchronized
      // mode.
      inputOutputLoggingPanel.addItemListener(e -> {
			inputOutputLoggingPanel.setContentEnabledOrDisabled();

			if (e.getStateChange() == ItemEvent.SELECTED) {
			inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());
			}
		});
      // The group starts with its content disabled until setFields finds InputOutputLogging set.
      inputOutputLoggingPanel.setContentEnabled(false);

      return inputOutputLoggingPanel;
   }

   @Override
   public void prepareElementsForModeNew()
   {
      // New, edit and view modes all rebuild through one routine; only isModeNew inside it chooses
      // defaults over model values.
      Tracer.debug("prepareElementsForModeNew()");
      reinitializeIOPanelFields();
   }

   @Override
   public void prepareElementsForModeEdit()
   {
      Tracer.debug("prepareElementsForModeEdit()");
      reinitializeIOPanelFields();
   }

   @Override
   public void prepareElementsForModeView()
   {
      Tracer.debug("prepareElementsForModeView()");
      reinitializeIOPanelFields();
   }

   private void reinitializeIOPanelFields()
   {
      fieldsInitialized = false;

      // IMPORTANT: order must not be changed
      initFeatureFields();

      if( isModeNew() )
      {
         setDefaults();
      }
      else
      {
         setFields();
      }

      reloadIOModeComboBoxEntries();
      updateIOModeComboBoxSelection();
      // Set only after all rebuilding, so item events fired while loading do not re-route the
      // wizard.
      fieldsInitialized = true;
      
      // Runs last so its disabling overrides the enabling done by the earlier steps.
      rabbitMQPanelInitialization();
   }

   @Override
   protected void disableComponentsInModeView()
   {
      super.disableComponentsInModeView();
      // The logging group's own check box is disabled explicitly in view mode, in addition to what
      // the base class disables.
      inputOutputLoggingPanel.setCbEnabled(false);
   }

   private void initFeatureFields()
   {
      Tracer.debug("initFeatureFields()");

      myPlugin = PluginManager.getInstance().getConnectorPlugin( getPluginName() );

      // Without a plugin, the enabled state of the role buttons is left as it was.
      if (myPlugin != null)
      {
         inputRadioButton.setEnabled( myPlugin.getFeatures(getModel()).isInputConnector() );
         outputRadioButton.setEnabled( myPlugin.getFeatures(getModel()).isOutputConnector() );
         mediumRadioButton.setEnabled( myPlugin.getFeatures(getModel()).isMediumConnector() );
      }

      updateFeatureFieldsEnabledState();
   }

   @Override
   public void prepareComponents()
   {
      // Before the page is shown again, the fields are rebuilt if a different plugin is now
      // selected.
      checkAndReinitIfPluginChanged();
   }

   private void checkAndReinitIfPluginChanged()
   {
      // Compares plugin references and only in new mode. For example, going back and choosing
      // another plugin rebuilds this page with defaults, while edit and view keep their loaded
      // state.
      if( isModeNew() && (myPlugin != PluginManager.getInstance().getConnectorPlugin(getPluginName())) )
      {
         Tracer.debug("plugin changed");
         reinitializeIOPanelFields();
      }
   }

   private void updateFeatureFieldsEnabledState()
   {
      Tracer.debug("updateFeatureFieldsEnabledState()");

      if (myPlugin != null)
      {
         // handle listener constellations
         if (myPlugin.getFeatures(getModel()).getListenerOption() == 1)
         {
            remoteConnectorCB.setSelected(false);
            remoteConnectorCB.setEnabled(false);

            listenerConnector.setSelected(true);
            listenerConnector.setEnabled(false);
         }
         else if( !listenerConnector.isEnabled() && listenerConnector.isSelected() )
         {
            listenerConnector.setSelected(false);
         }
      }
   }

   private void setDefaults()
   {
      Tracer.debug("setDefaults()");

      // Default selection on new sequence
      if (inputRadioButton.isEnabled())
      {
         inputRadioButton.setSelected(true);
         if( (myPlugin != null) && (myPlugin.getFeatures(getModel()).getListenerOption() == 3) )
         {
            listenerConnector.setSelected(true);
         }
      }
      else
      {
         if ( outputRadioButton.isEnabled() )
         {
            outputRadioButton.setSelected(true);
         }
         else
         {
            if (mediumRadioButton.isEnabled())
            {
               mediumRadioButton.setSelected(true);
            }
         }
      }

      // Reapplies the listener rules and syncs the combo with the chosen defaults.
      updateFeatureFieldsEnabledState();
      updateIOModeComboBoxSelection();
   }

   private void setFields()
   {
      Tracer.debug("setFields()");

      // mark that fields are being set from the model
      isFieldsBeingSet = true;

      // set modul properties
      retryNumbers.setValue(Integer.valueOf(getModel().getProperty("RetryNumber", "0")));
      retryIntervallComp.getTextComponent().setText(getModel().getProperty("RetryInterval", "660"));
      timeoutIntervalComp.getTextComponent().setText(getModel().getProperty("TimeoutInterval", "600"));
      // Stored inversely: Timeout=true unticks the default box so the custom timeout applies, and
      // a missing Timeout ticks it.
      timeoutDefault.setSelected(!getModel().getBoolProperty("Timeout", false));
      remoteConnectorUrl.setText(getModel().getProperty("RemoteConnectorUrl", ""));
      remoteConnectorCB.setSelected( getModel().getBoolProperty("RemoteConnector") );

      // A false or missing IsActive selects the inactive button.
      if ( getModel().getBoolProperty("IsActive") )
      {
         isActiveOnButton.setSelected(true);
      }
      else
      {
         isActiveOffButton.setSelected(true);
      }

      if ( getModel().getBoolProperty("InputOutputLoggingSynchronized", false))
      {
         inputOutputSynchronizedWithSystemLogButton.setSelected(true);
      }
      else
      {
         inputOutputNumberMessagesButton.setSelected(true);
      }

      // set number of messages JSpinner
      inputOutputNumberMessagesField.setValue(Integer.valueOf(getModel().getProperty("InputOutputNumberMessages", "0")));
      inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());

      // Both the group check box and its content state follow InputOutputLogging, which defaults
      // to false.
      if (getModel().getBoolProperty("InputOutputLogging", false))
      {
         inputOutputLoggingPanel.setSelected( true );
         inputOutputLoggingPanel.setContentEnabled(true);
      }
      else
      {
         inputOutputLoggingPanel.setSelected( false );
         inputOutputLoggingPanel.setContentEnabled(false);
      }

      // set connector type properties
      if( getModel().isMediumConnector() )
      {
         mediumRadioButton.setSelected(true);
      }
      else if( getModel().isInputConnector() )
      {
         inputRadioButton.setSelected(true);
      }
      else if( getModel().isOutputConnector() )
      {
         outputRadioButton.setSelected(true);
      }

      // check if no listener or connector on module properties
      if( (!inputRadioButton.isSelected()) && (!mediumRadioButton.isSelected()) && (!outputRadioButton.isSelected()) )
      {
         // select the first enabled connector type
         if (inputRadioButton.isEnabled())
         {
            inputRadioButton.setSelected(true);
         }
         else if ( mediumRadioButton.isEnabled() )
         {
            mediumRadioButton.setSelected(true);
         }
         else if ( outputRadioButton.isEnabled() )
         {
            outputRadioButton.setSelected(true);
         }
      }

      // handle listener constellations
      if( myPlugin == null )
      {
         listenerConnector.setSelected( getModel().getBoolProperty("ListenerConnector") );
      }
      else
      {
         if( myPlugin.getFeatures(getModel()).getListenerOption() != 1 )
         {
            if ( getModel().containsProperty("ListenerConnector"))
            {
               listenerConnector.setSelected( getModel().getBoolProperty("ListenerConnector") );
            }
            else
            {
               listenerConnector.setSelected( myPlugin.getFeatures(getModel()).getListenerOption() == 3 );
            }
         }
      }

      updateFeatureFieldsEnabledState();
      updateIOModeComboBoxSelection();

      // fields are set
      isFieldsBeingSet = false;
   }

   @Override
   public WizardErrors validatePanel()
   {
      Tracer.debug("validatePanel()");

      // Errors are collected under the MissingInput heading; an empty collection means the page is
      // valid.
      WizardErrors errors = new WizardErrors( getLangString("MissingInput") );

      // A role is required; this fails only when no role button is selected, for example when the
      // plugin enables none of them.
      if ( (!inputRadioButton.isSelected())
            && (!mediumRadioButton.isSelected())
            && (!outputRadioButton.isSelected()) )
      {
        errors.addError( getLangString("ModuleWizardIOConnectorTypeMissing") );
      }

      if (remoteConnectorCB.isSelected())
      {
         // The URL is trimmed, so a whitespace-only value also fails; the error is tied to the URL
         // field.
         if (remoteConnectorUrl.getText().trim().length() == 0)
         {
            errors.addError( getLangString("ModuleWizardIORemoteConnectorMissingUrl"), remoteConnectorUrl );
         }
      }

      return errors;
   }

   @Override
   public void savePanel()
   {
      Tracer.debug("savePanel()");

      // The role is stored as two flags: input gives InputConnector=true and
      // OutputConnector=false, output gives false and true, and medium gives true for both.
      getModel().setProperty( new BooleanProperty("InputConnector", !outputRadioButton.isSelected()));
      getModel().setProperty( new BooleanProperty("OutputConnector", !inputRadioButton.isSelected()));

      getModel().setProperty( new BooleanProperty("IsActive", isActiveOnButton.isSelected()));

      getModel().setProperty( new BooleanProperty("RemoteConnector", remoteConnectorCB.isSelected()));
      getModel().setProperty( new BooleanProperty("ListenerConnector", listenerConnector.isSelected()));

      getModel().setProperty( new IntegerProperty("RetryNumber", (Integer) retryNumbers.getValue()));
      // Both intervals are stored as IntegerProperty values built from the field text.
      getModel().setProperty( new IntegerProperty("RetryInterval", retryIntervallComp.getTextComponent().getText()));
      getModel().setProperty( new IntegerProperty("TimeoutInterval", timeoutIntervalComp.getTextComponent().getText()));
      // Inverse of the default box, matching how setFields reads Timeout.
      getModel().setProperty( new BooleanProperty("Timeout", !timeoutDefault.isSelected()));

      getModel().setProperty( new BooleanProperty("InputOutputLogging", inputOutputLoggingPanel.isSelected()));
      getModel().setProperty( new IntegerProperty("InputOutputNumberMessages", (Integer) inputOutputNumberMessagesField.getValue()));
      getModel().setProperty( new BooleanProperty("InputOutputLoggingSynchronized", inputOutputSynchronizedWithSystemLogButton.isSelected()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void itemStateChanged(ItemEvent event)
   {
	   // Any change clears the wizard's previous validation result.
	   WizardNavigator.wizardValidationResult.clear();
	   Tracer.debug("itemStateChanged()");

	   // Radio deselection events return early; each role switch fires a deselect and a select, so
	   // it is handled once. Check box events pass in both directions.
	   if ((event.getSource() instanceof JRadioButton) && (event.getStateChange() != ItemEvent.SELECTED)) {
		   return;
	   }

	   // Depth is raised on every path past the early return and lowered at the end.
	   insideItemStateChanged++;

	   if ((event.getSource() == inputRadioButton)
			   || (event.getSource() == mediumRadioButton) || (event
					   .getSource() == outputRadioButton)) {
		   // Captured before the role flags are overwritten below, so it describes the previous
		   // state: input role, listener set in the model, and the listener box locked.
		   boolean inputAndMandatoryListenerSetBefore = getModel().isInputConnector()
				   && getModel().isListenerConnector()
				   && !listenerConnector.isEnabled();

		   // Written immediately, with the same encoding as savePanel, so getFeatures(getModel())
		   // below sees the new role.
		   getModel().setProperty(new BooleanProperty("InputConnector", !outputRadioButton.isSelected()));
		   getModel().setProperty(new BooleanProperty("OutputConnector", !inputRadioButton.isSelected()));

		   if (myPlugin != null) {
			   ConnectorFeatures pluginFeatures = myPlugin.getFeatures(getModel());
			   remoteConnectorCB.setEnabled(pluginFeatures.isRemoteConnectorSupported());
			   // The listener box is usable only for listener options 2 and 3.
			   listenerConnector.setEnabled((pluginFeatures.getListenerOption() == 3) || (pluginFeatures.getListenerOption() == 2));

			   // With option 2, moving from input to medium or output clears a listener that was
			   // locked on before. This does not happen while setFields is loading.
			   if (!isFieldsBeingSet && inputAndMandatoryListenerSetBefore
					   && ((event.getSource() == mediumRadioButton)
					   || (event.getSource() == outputRadioButton)) && (pluginFeatures
					   .getListenerOption() == 2)) {
				   listenerConnector.setSelected(false);
			   }

			   // With option 3, choosing input turns the listener on, unless setFields is loading.
			   if (!isFieldsBeingSet && (event.getSource() == inputRadioButton)
					   && (pluginFeatures.getListenerOption() == 3)) {
				   listenerConnector.setSelected(true);
			   }
		   }

		   // Disabled boxes are cleared so that no unreachable selection is saved.
		   if (!listenerConnector.isEnabled()) {
			   listenerConnector.setSelected(false);
		   }
		   if (!remoteConnectorCB.isEnabled()) {
			   remoteConnectorCB.setSelected(false);
		   }

		   // Retry stays usable unless both medium and listener are selected: medium plus listener
		   // disables it, while output plus listener keeps it enabled.
		   boolean enableRetry = !mediumRadioButton.isSelected() || !listenerConnector.isSelected();
		   retryNumbers.setEnabled(enableRetry);
		   retryIntervallComp.setEnabled(enableRetry);
	   }

	   // Remote connector changes go to the model at once. Ticking the box clears the listener,
	   // and the URL hint, the mandatory flag and the dialog button all follow the box.
	   if (event.getSource() == remoteConnectorCB) {
		   getModel().setProperty(new BooleanProperty("RemoteConnector", remoteConnectorCB.isSelected()));

		   if (remoteConnectorCB.isSelected()) {
			   listenerConnector.setSelected(false);

			   remoteConnectorUrl.setHint( getLangString( "HintConfigureURL" ));
		   } else {
          remoteConnectorUrl.setHint( "");
       }

		   remoteConnectorButton.setEnabled(remoteConnectorCB.isSelected());
		   remoteConnectorUrl.setMandatory(remoteConnectorCB.isSelected());

	   }

	   // Listener changes go to the model at once. Ticking the box clears the remote connector,
	   // and retry is then disabled only for the medium role.
	   if (event.getSource() == listenerConnector) {
		   getModel().setProperty(new BooleanProperty("ListenerConnector", listenerConnector.isSelected()));

		   if (listenerConnector.isSelected()) {
			   remoteConnectorCB.setSelected(false);

			   retryNumbers.setEnabled(!mediumRadioButton.isSelected());
			   retryIntervallComp.setEnabled(!mediumRadioButton.isSelected());
			   timeoutIntervalComp.setEnabled(!timeoutDefault.isSelected());
			   
			   if (remoteConnectorButton.isSelected()) {
                    if( !getModel().containsProperty( TIME_OUT_INTERVAL ) )
    					timeoutIntervalComp.getTextComponent().setText( "0" );
				}
       else if ( !getModel().containsProperty( TIME_OUT_INTERVAL )  //$NON-NLS-1$
						&& (timeoutIntervalComp.getTextComponent().getText().equals( "0" ) )) //$NON-NLS-1$
                    timeoutIntervalComp.getTextComponent().setText( "600" ); //$NON-NLS-1$

		   } else {
			   // On unticking, retry is re-enabled for every role and the timeout field follows
			   // the default box. A "0" timeout text is reset to "600" when the model has no
			   // TimeoutInterval.
			   retryNumbers.setEnabled(true);
			   retryIntervallComp.setEnabled(true);
			   timeoutIntervalComp.setEnabled(!timeoutDefault.isSelected());
			   
			   if( !getModel().containsProperty( TIME_OUT_INTERVAL )  //$NON-NLS-1$
						&& (timeoutIntervalComp.getTextComponent().getText().equals( "0" ) )) //$NON-NLS-1$
                    timeoutIntervalComp.getTextComponent().setText( "600" ); //$NON-NLS-1$
		   }
	   }

	   // The spinner follows the logging mode: it is on for message count and off for
	   // synchronized.
	   if ((event.getSource() == inputOutputNumberMessagesButton)
			   || (event.getSource() == inputOutputSynchronizedWithSystemLogButton)) {
		   inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());
	   }
	   
	   // Called after all the enabling above, so the plugin-specific disabling wins.
	   rabbitMQPanelInitialization();
			   
	   if (fieldsInitialized) {
			   
			   updateFeatureFieldsEnabledState();
			   updateIOModeComboBoxSelection();

			   // Only the outermost event re-routes the wizard. For example, choosing input with
			   // option 3 ticks the listener and fires a nested event at depth 2, which skips this
			   // step; the outer event at depth 1 runs it once.
			   if (insideItemStateChanged == 1) {
				   setNextPanel();
				   getNavigator().wizardSequenceChanged();
			   }
	   }


	   insideItemStateChanged--;
   }


   /**
    * Rebuilds the mode entries from the plugin's six optional descriptions and hides the combo and
    * label when there is no plugin or no description.
    */
   protected void reloadIOModeComboBoxEntries() {

      if (myPlugin == null)
      {
         ioModeComboBox.setVisible(false);
         ioModeLabel.setVisible(false);
         return;
      }

      ConnectorFeatures features = myPlugin.getFeatures(getModel());
      if (!features.isAtLeastOneDescriptionSet())
      {
         ioModeComboBox.setVisible(false);
         ioModeLabel.setVisible(false);
         return;
      }

      // removeAllItems and addItem change the selection, so the listener is suppressed until the
      // entries are in place.
      disableIOModeCBListener = true;

      ioModeComboBox.removeAllItems();

      // Entries follow the order input, medium, output, listener before connector; descriptions
      // with equal text are merged into one entry.
      List<IOModeComboBoxEntry> entries = new ArrayList<IOModeComboBoxEntry>();

      if (StringUtil.isSet( features.getInputListenerDescription()))
      {
         IOModeComboBoxEntry entry = getIOModeComboBoxEntryFromListOrCreateNew(features.getInputListenerDescription(), entries);
         entry.setInputSupported(true);
         entry.setListenerSupported(true);
      }

      if (StringUtil.isSet( features.getInputConnectorDescription()))
      {
         IOModeComboBoxEntry entry = getIOModeComboBoxEntryFromListOrCreateNew(features.getInputConnectorDescription(), entries);
         entry.setInputSupported(true);
         entry.setNonListenerSupported(true);
      }

      if (StringUtil.isSet( features.getMediumListenerDescription()))
      {
         IOModeComboBoxEntry entry = getIOModeComboBoxEntryFromListOrCreateNew(features.getMediumListenerDescription(), entries);
         entry.setMediumSupported(true);
         entry.setListenerSupported(true);
      }

      if (StringUtil.isSet( features.getMediumConnectorDescription()))
      {
         IOModeComboBoxEntry entry = getIOModeComboBoxEntryFromListOrCreateNew(features.getMediumConnectorDescription(), entries);
         entry.setMediumSupported(true);
         entry.setNonListenerSupported(true);
      }

      if (StringUtil.isSet( features.getOutputListenerDescription()))
      {
         IOModeComboBoxEntry entry = getIOModeComboBoxEntryFromListOrCreateNew(features.getOutputListenerDescription(), entries);
         entry.setOutputSupported(true);
         entry.setListenerSupported(true);
      }

      if (StringUtil.isSet( features.getOutputConnectorDescription()))
      {
         IOModeComboBoxEntry entry = getIOModeComboBoxEntryFromListOrCreateNew(features.getOutputConnectorDescription(), entries);
         entry.setOutputSupported(true);
         entry.setNonListenerSupported(true);
      }

      for (IOModeComboBoxEntry entry : entries)
      {
         ioModeComboBox.addItem(entry);
      }

      ioModeComboBox.setVisible(true);
      ioModeLabel.setVisible(true);

      disableIOModeCBListener = false;
   }

   /**
    * Looks up an entry by display text with a linear scan, and creates and appends one if none
    * matches. For example, input-listener and output-listener both described as "Poll" yield one
    * entry with the input, output and listener flags set.
    */
   private static IOModeComboBoxEntry getIOModeComboBoxEntryFromListOrCreateNew(
         String entryTextAndMapKey, List<IOModeComboBoxEntry> entries)
   {
      IOModeComboBoxEntry comboBoxEntry = null;
      for (IOModeComboBoxEntry entryInLoop : entries)
      {
         if (entryInLoop.toString().equals(entryTextAndMapKey))
         {
            comboBoxEntry = entryInLoop;
            break;
         }
      }
      if (comboBoxEntry == null)
      {
         comboBoxEntry = new IOModeComboBoxEntry(entryTextAndMapKey);
         entries.add(comboBoxEntry);
      }
      return comboBoxEntry;
   }


   /**
    * Applies a user-chosen combo entry to the role buttons and listener box; setting a button
    * fires itemStateChanged as usual.
    */
   protected void ioModeComboBoxSelectionChanged()
   {
      IOModeComboBoxEntry selectedItem = ioModeComboBox.getSelectedItem();

      // When the buttons already match the entry, nothing is changed.
      if (isIOModeComboBoxItemMatchingCurrentButtonState(selectedItem))
      {
          // nothing to do since entry is already selected (from item state changed)
          return;
      }

      disableIOModeCBListener = true;

      // adapt buttons
      if ((inputRadioButton.isSelected() == false) && selectedItem.isInputSupported())
      {
         if (inputRadioButton.isEnabled())
          {
             inputRadioButton.setSelected(true);
          }
         else
          {
             Tracer.warn("inconsistent description config: comboBox entry defines support for 'input connector' selection but button is not enabled");
          }
      }
      else if ((mediumRadioButton.isSelected() == false) && selectedItem.isMediumSupported())
      {
         if (mediumRadioButton.isEnabled())
          {
             mediumRadioButton.setSelected(true);
          }
         else
          {
             Tracer.warn("inconsistent description config: comboBox entry defines support for 'medium connector' selection but button is not enabled");
          }
      }
      else if ((outputRadioButton.isSelected() == false) && selectedItem.isOutputSupported())
      {
         if (outputRadioButton.isEnabled())
          {
             outputRadioButton.setSelected(true);
          }
         else
          {
             Tracer.warn("inconsistent description config: comboBox entry defines support for 'output connector' selection but button is not enabled");
          }
      }

      // The listener is toggled only if the role change alone did not make the buttons match;
      // turning it on also requires an enabled box.
      if (isIOModeComboBoxItemMatchingCurrentButtonState(selectedItem) == false)
      {
         if ((listenerConnector.isSelected() == false) && selectedItem.isListenerSupported() && listenerConnector.isEnabled())
         {
            listenerConnector.setSelected(true);
         }
         else if (listenerConnector.isSelected() && selectedItem.isNonListenerSupported())
         {
            listenerConnector.setSelected(false);
         }
      }

      // The empty entry has every flag false, so choosing it always ends here with a warning.
      if (isIOModeComboBoxItemMatchingCurrentButtonState(selectedItem) == false)
      {
         Tracer.warn("settings of selected comboBox entry can't be applied");
      }

      disableIOModeCBListener = false;
   }

   /**
    * Selects the first combo entry that matches the current buttons, or a blank placeholder if
    * none does; it does nothing while the combo is empty.
    */
   private void updateIOModeComboBoxSelection()
   {
      if(ioModeComboBox.getItemCount() == 0)
      {
      	// nothing to do
    	  return;
      }

      disableIOModeCBListener = true;

      boolean found = false;
      for (int i=0; (i < ioModeComboBox.getItemCount()) && (found == false); i++)
      {
      	IOModeComboBoxEntry cbItem = ioModeComboBox.getItemAt(i);

         if (isIOModeComboBoxItemMatchingCurrentButtonState(cbItem))
         {
            ioModeComboBox.setSelectedIndex(i);
            found = true;
         }
      }

      if (found == false)
      {
         Tracer.warn("No matching feature description found!");

         // The blank entry is appended only if it is not already last, so repeated misses add no
         // duplicates; the next reload removes it with removeAllItems.
         if (emptyIOModeComboBoxEntry != ioModeComboBox.getItemAt(ioModeComboBox.getItemCount()-1))
         {
            ioModeComboBox.addItem(emptyIOModeComboBoxEntry);
         }
         ioModeComboBox.setSelectedItem(emptyIOModeComboBoxEntry);
      }

      disableIOModeCBListener = false;
   }

   /**
    * Both the role part and the listener part must hold. For example, output selected with the
    * listener unticked matches an entry flagged output and non-listener, but not one flagged only
    * output and listener.
    */
   private boolean isIOModeComboBoxItemMatchingCurrentButtonState(IOModeComboBoxEntry cbItem) {

      return (((inputRadioButton.isSelected() && cbItem.isInputSupported()) ||
               (mediumRadioButton.isSelected() && cbItem.isMediumSupported()) ||
               (outputRadioButton.isSelected() && cbItem.isOutputSupported())) &&
               (( listenerConnector.isSelected()   && cbItem.isListenerSupported() ) ||
               ((!listenerConnector.isSelected()) && cbItem.isNonListenerSupported())));
   }

   /**
    * Returns the literal "YES" when the listener box is ticked, otherwise "NO".
    */
   public String getListenerIdentifierForSettings()
   {
      if (listenerConnector.isSelected())
      {
         return "YES";
      }
      else
      {
         return "NO";
      }
   }


   @Override
   public void setNextPanel()
   {
      Tracer.debug("setNextPanel()");
      // The plugin-change check runs first so the routing below uses the current plugin.
      checkAndReinitIfPluginChanged();

      if( myPlugin != null )
      {
          // A nonzero scheduler option routes to SchedulerPanel. Otherwise the scheduler
          // properties are removed from the model and this page becomes the last one (empty next
          // name), which is also the case when there is no plugin.
          if( myPlugin.getFeatures(getModel()).getSchedulerOption() != 0 )
          {
             getSequenceManager().setNext("IOPanel", "SchedulerPanel");
          }
          else
          {
            SchedulerPanel.removeSchedulerProperties( getModel() );
             getSequenceManager().setNext("IOPanel", "");
          }
      }
      else
      {
          getSequenceManager().setNext("IOPanel", "");
      }
   }

   /**
    * Opens a new security config dialog with our settings
    */
   void showRemoteConfiguration()
   {
      // Opens a nested edit-mode wizard with a single secure remote connector panel that works on
      // this same model.
      ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard( getModel(), WizardMode.EDIT);
      SecureRemoteConnectorPanel panel = new SecureRemoteConnectorPanel();

      moduleEditorWizard.addPanel("HTTPSPanel", panel);
      moduleEditorWizard.setFirst();
      moduleEditorWizard.setPreferredSize(null);
      moduleEditorWizard.showAsFrame(getLangString("RemoteConnector"), getParentFrame(), true);

      // The URL field is then refreshed from the model's RemoteConnectorUrl property.
      remoteConnectorUrl.setText( getModel().getProperty("RemoteConnectorUrl"));
   }
   
   private void rabbitMQPanelInitialization ()
   {
       // Matches the plugin by its exact name and disables the retry and timeout controls,
       // including the default box; nothing in this method re-enables them.
       if( myPlugin != null && "RabbitMQ Connector".equals( myPlugin.getPluginName() ) )
       {
          this.retryNumbers.setEnabled( false );
          this.retryIntervallComp.setEnabled( false );
          this.timeoutIntervalComp.setEnabled( false );
          this.timeoutDefault.setEnabled( false );
          this.retryInterval.setEnabled( false );
          this.timeoutInterval.setEnabled( false );
       }
   }

   /**
    * A combo entry: display text plus five flags telling which roles and which listener settings
    * it stands for. The text doubles as the merge key, and toString returns it so the combo shows
    * it.
    */
   static class IOModeComboBoxEntry
   {
      private final String text;
      /**
       * Flags are set independently, so one entry can support several roles and both listener and
       * non-listener use.
       */
      private boolean inputSupported;
      private boolean mediumSupported;
      private boolean outputSupported;
      private boolean listenerSupported;
      private boolean nonListenerSupported;

      public IOModeComboBoxEntry(String text){

         this.text = text;
      }

      public boolean isInputSupported(){
         return this.inputSupported;
      }

      public boolean isMediumSupported() {
         return this.mediumSupported;
      }

      public boolean isOutputSupported() {
         return this.outputSupported;
      }

      public boolean isListenerSupported() {
         return this.listenerSupported;
      }

      public boolean isNonListenerSupported() {
         return this.nonListenerSupported;
      }

      public void setInputSupported(boolean inputConnector) {
         this.inputSupported = inputConnector;
      }

      public void setMediumSupported(boolean mediumConnector) {
         this.mediumSupported = mediumConnector;
      }

      public void setOutputSupported(boolean outputConnector) {
         this.outputSupported = outputConnector;
      }

      public void setListenerSupported(boolean listener) {
         this.listenerSupported = listener;
      }

      public void setNonListenerSupported(boolean nonListenerSupported) {
         this.nonListenerSupported = nonListenerSupported;
      }

      @Override
      public String toString()
      {
         return text;
      }
   }
}
