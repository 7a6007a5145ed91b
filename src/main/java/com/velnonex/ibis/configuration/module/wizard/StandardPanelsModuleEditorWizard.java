package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.ui.border.ComponentTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigationComponent;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigationList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

/**
 * Subclass of ModuleEditorWizard which can be used to display the standard
 * 3 panels used in a plugin editor. 
 */
public class StandardPanelsModuleEditorWizard extends ModuleEditorWizard {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Tracer
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(StandardPanelsModuleEditorWizard.class);
	
	/**
	 * Label for displaying the plugin's name
	 */
	private MultilineLabel pluginNameLabel;
	
	/**
	 * Label for displaying the default icon
	 */
	private JLabel pluginImageIconLabel;
	
	/**
	 * Panel below the navigation component
	 */
	private JPanel leftBottomContainerPanel;

	/**
	 * Set when a switch to edit mode has been requested
	 */
	private boolean switchToEditModeRequested = false;
	
	/**
	 * Timestamp the dialog was opened at
	 */
    private long wizardOpenedTimeStamp;
    
	/**
	 * Creates a new StandardPanelsModuleEditorWizard with the given {@link ModulePropertyHandler} and {@link WizardMode}.
	 * 
	 * @param propertyHandler
	 * 		The property handler used in the wizard.
	 * @param mode
	 */
	public StandardPanelsModuleEditorWizard(ModulePropertyHandler propertyHandler, WizardMode mode) {
		this(propertyHandler, mode, false);
	}

	/**
	 * Creates a new StandardPanelsModuleEditorWizard with the given {@link ModulePropertyHandler} and {@link WizardMode}.
	 * The allowSwitchToEditMode flag is used to set the "Edit Properties" button visibility.
	 * 
	 * @param propertyHandler
	 * 		The property handler used in the wizard.
	 * @param mode
     * @param allowSwitchToEditMode Determines if the "Edit Properties" button is visible (in view mode only).
     */
	public StandardPanelsModuleEditorWizard(ModulePropertyHandler propertyHandler, WizardMode mode, boolean allowSwitchToEditMode) {
		// The super constructor must already have built the left side, because the lines below use
		// pluginNameLabel and leftBottomContainerPanel, which are only assigned in
		// createLeftSideComponent. Giving those fields initializers would break this, since
		// initializers run after super() returns and would overwrite the components.
		super(propertyHandler, mode);
		
		// The wizard's title panel is not shown
		setEnablePrematureFinishInModeEdit(true);
		setShowWizardTitlePanel(false);
		// The edit button panel shows only in view mode and only when the caller allowed
		// switching; otherwise it stays hidden.
		leftBottomContainerPanel.setVisible(isModeView() && allowSwitchToEditMode);
		// This initial name can later be replaced by setCurrentPlugin, which writes its plugin
		// argument into the same label.
		pluginNameLabel.setText(propertyHandler.getProperty("module_plugin_name"));
      
        // Taken as the last step of construction and never updated afterwards.
        wizardOpenedTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Use this method to add the 3 standard panels to the wizard.
	 */
	public void addStandardWizardPanels() {
		addStandardWizardPanels(false);
	}

	/**
	 * Use this method to add the 3 standard panels to the wizard.
	 *
	 *@param insideBPDTemplate True if we are inside a bpd template module editor wizard. 
	 */
	public void addStandardWizardPanels(boolean insideBPDTemplate) {
		addPanel("GeneralPanel", new GeneralPanel(insideBPDTemplate));
		addPanel("IOPanel", new IOPanel());
		addPanel("SchedulerPanel", new SchedulerPanel());
		
        //Now create groups for plugin dependend panels
        getManager().addSequenceGroup("PluginPanelsSequenceGroup");
        // setFirst is called only after all three panels and both sequence groups have been added.
        getManager().addSequenceGroup("PluginEditorSequenceGroup");
       
        // Set the first panel
        setFirst();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected WizardNavigationComponent createWizardNavigationComponent() {
		return new WizardNavigationList(this);
	}
	
	/**
	 * Override to add the plugin name and icon on top of the navigation component
	 */
	@Override
	protected Component createLeftSideComponent() {
		JPanel leftPanel = new JPanel(new BorderLayout());
		
		// Top content-panel displays the image and the plugin title 
        pluginImageIconLabel = (JLabel) IBISComponentFactory.createLabel().withName("PluginImage");
        pluginNameLabel = IBISComponentFactory.createMultilineLabel().withName("PluginName");
        pluginNameLabel.setAlignmentY(0.5f);
        
        // Uses the look-and-feel font for titled borders, so the plugin name matches that style.
        pluginNameLabel.setFont(UIManager.getFont("TitledBorder.font"));
        IBISJPanel leftNorthPanel = DialogPanel.createRow(
        		new DlgCellFixed(pluginImageIconLabel),
        		new DlgCellSpacer(),
        		new DlgCellFilled(pluginNameLabel)
        		);
        leftNorthPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
		leftPanel.add(leftNorthPanel, BorderLayout.NORTH);
		
		// Middle-panel (including the navigation component)
		IBISJPanel leftMiddlePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("LeftMiddle");
		leftMiddlePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Overrides the group border so the title component sits on Colors.backgroundColor, with
		// an extra empty border adding 5 pixels above and below the content.
		DialogGroupPanel leftMiddleContentPanel = new DialogGroupPanel(BasePanel.getLangString("Properties"), new BorderLayout()) {

           @Override
           public void setBorderWithComponent(Component component, boolean borderLineVisible) {
               ComponentTitledBorder border = new ComponentTitledBorder(component, this);
               component.setBackground(Colors.backgroundColor);
               border.setBorderLineVisible(borderLineVisible);
               setBorder(new CompoundBorder(border, BorderFactory.createEmptyBorder(5, 0, 5, 0)));
           }
		};
		
		
		// The cast requires the component from createWizardNavigationComponent to be a JList. A
		// subclass returning any other type makes this line throw ClassCastException.
		JList navigationList = (JList)getNavigationComponent(); 
		JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(navigationList);
		// Without its own border, the scroll pane shows only the surrounding group border.
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        leftMiddleContentPanel.add(scrollPane, BorderLayout.CENTER);
		leftMiddlePanel.add(leftMiddleContentPanel, BorderLayout.CENTER);
		
		leftPanel.add(leftMiddlePanel, BorderLayout.CENTER);
		
		// Add the container-panel below the navigation component
		leftBottomContainerPanel = new JPanel(new BorderLayout());
		leftBottomContainerPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
		leftBottomContainerPanel.add(createPanelBelowNavigationComponent(), BorderLayout.CENTER);
		leftPanel.add(leftBottomContainerPanel, BorderLayout.SOUTH);
		
		return leftPanel;
	}

	/**
	 * Creates the panel below navigation component
	 * 
	 * @return The panel below the navigation component.
	 */
	private JPanel createPanelBelowNavigationComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		panel.add(createEditModulePropertiesButton(), BorderLayout.CENTER);
	
		return panel;
	}
	
	/**
	 * This method returns the panel containing the button used to switch to edit mode.
	 * 
	 * @return The panel containing the button.
	 */
	private Component createEditModulePropertiesButton() {
	
		JButton editButton = (JButton) IBISComponentFactory.createButton(BasePanel.getLangString("EditPropertiesTitle")).withName("StandardPanelsModuleEditorWizard.editPropertiesButton");
		editButton.addActionListener(new ActionListener() {
	           
           @Override
           public void actionPerformed(ActionEvent e) {
               // When the module name is set, an already open server edit wizard for that name
               // ends the click silently, and any open local wizard ends it with a warning. An
               // unset module name skips both checks.
               String moduleName = getModel().getProperty("module_name");
               if(StringUtil.isSet(moduleName)){
                   if(BasePanel.getOpenServerEditWizardMap().get(moduleName) != null){
                      return;
                   }
                   else if(!BasePanel.getOpenLocalWizardMap().isEmpty()){
                       IBISMessage.getInstance().showWarning(BasePanel.getLangString("EditPropertiesWarnMessage"));
                       return;
                   }
               }

               // Subclasses can veto the switch through shouldSwitchToEditMode.
               if (shouldSwitchToEditMode()) {
                   switchToEditMode();
               }

           }
       });
		editButton.setMargin(new Insets(0, 2, 0, 2));
		
		JPanel editButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		editButtonPanel.add(editButton);
		
		return editButtonPanel;
	}
	
	/**
	 * Determines whether or not the wizard should be switched from "view mode" to "edit mode".
	 * @return true if the wizard should switch to "edit mode", else false.
	 */
	protected boolean shouldSwitchToEditMode() {
	   return true;
	}
	
	/**
     * Switches from "view mode" to "edit mode".
     */
	protected void switchToEditMode() {
	   // The flag is set before the wizard is cancelled so that code handling the close can tell
	   // this cancel from a plain one through isSwitchToEditModeRequested.
	   switchToEditModeRequested = true;
       // Should leave the editor intentionally
       getNavigator().cancelWizard(false);
 	}

	/**
     * Indicates if a switch to "edit mode" was requested, i.e. the editor was left intentionally without a "finish".
     */
	public boolean isSwitchToEditModeRequested() {
	   return switchToEditModeRequested;
	}
	
    /**
     * Sets the "edit mode" respectively intentionally leaving the editor without a "finish" indicator.
     */
    public void setSwitchToEditModeRequested(boolean pSwitchToEditModeRequested) {
        switchToEditModeRequested = pSwitchToEditModeRequested;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDefaultImageIcon(ImageIcon pImageIcon) {
		super.setDefaultImageIcon(pImageIcon);
		// Mirrors the icon in the left-side label, which exists only after createLeftSideComponent
		// has run.
		pluginImageIconLabel.setIcon(pImageIcon);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCurrentPlugin(String pPluginGroup, String pPlugin) {
		// The label is updated before the super call, replacing the name set from
		// module_plugin_name in the constructor.
		pluginNameLabel.setText(pPlugin);
		super.setCurrentPlugin(pPluginGroup, pPlugin);
	}

    /**
     *  Retrieves the timestamp the wizard was opened
     */
    public long getWizardOpenedTimeStamp() {
        return wizardOpenedTimeStamp;
    }


}
