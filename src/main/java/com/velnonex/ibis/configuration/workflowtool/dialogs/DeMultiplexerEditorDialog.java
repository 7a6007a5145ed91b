/*
 * Provides a dialog for configuring each outgoing connection of a de-multiplexer: which target
 * modules it routes to, in what processing order, under which condition, with what XML splitting
 * and description, and which target is the default output. The constructor sorts the connection
 * lines by their stored processing order, builds the table and detail panels, then loads the
 * selected line's settings. Selecting another table row first saves the panel values under the
 * previously shown line's module name and then loads the new one's, so
 * currentConfiguredConnectionLine decides which keys are read and written. Values live in the
 * shared property handler under keys of the form module name plus "@@@" plus identifier, plus one
 * global "DefaultOutput" key. On validation the values are saved and, when the module table is
 * visible, processing orders are rewritten from the table's row order.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for editing the properties of De-Multiplexers (Routings/Conditions)
 *
 */
public class DeMultiplexerEditorDialog 
    extends PlexerBaseDialog {
	
	/**
	 * logger
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(DeMultiplexerEditorDialog.class);
	
	/**
	 * Holds the connection-line table; its visibility decides whether validateDialog rewrites
	 * processing orders.
	 */
	protected JPanel chooseModulePanel;

	/**
	 * Lists the configurable connection lines by target module; its selection decides which line
	 * the detail panels edit.
	 */
	protected ConfigurableConnectionLinesComponent configurableConnectionLinesTable;
    protected TableDecorator decoratedConfigurableConnectionLinesList;
    
    /**
     * Group panel around the description, conditions and splitting panels; loadProperties sets its
     * title to the selected module's property name.
     */
    private DialogGroupPanel detailsPanel;
    protected JPanel buttonsPanel;

    protected JPanel descriptionPanel;
	/** field for describing the condition shown in the workflow */
	protected IBISJTextField conditionDescriptionField;
    
	/** the panel containing the condition configuration panel */
    protected JPanel conditionsPanel;
    /** the panel containing the default output checkbox */
    private JPanel defaultOutputPanel;
    /**
     * Marks the selected line's target as the default output; while checked the conditions
     * component is hidden, since that target is not tied to a condition.
     */
    private IBISJCheckBox defaultOutputCheckBox;
    /** condition configuration panel */
    protected ConditionsComponent conditionsComponent;
    
    /** the panel containing the splitting configuration */
    protected JPanel splittingPanel;
	private IBISJTextArea mySplittingXMLName;
	private IBISJRadioButton mySplittingOnParentNode_true;
	private IBISJRadioButton mySplittingOnParentNode_false;
	
	/**
	 * The connection line whose settings the detail panels currently show; saveProperties and
	 * loadProperties both key their properties by this line's module name.
	 */
	private ConnectionLine currentConfiguredConnectionLine;
	/**
	 * Same list that was passed in, already sorted by processing order, and the source of the
	 * table's rows.
	 */
	private ArrayList<? extends ConnectionLine> allConfigurableConnectionLines;
	
	/** variable definitions which can be used within the plexer */
	private final VariableDefinitions variableDefinitions;
	
	/** Flag for blocking action execution while loading checkbox values */
	private boolean loadDefaultCheckbox = false;
	

    /**
     * creates a de-multiplexer dialog
     * 
     * @param drawSurface -
     *        draw surface which calls this dialog
     * @param drawElement -
     *        de-multiplexer data
     * @param variableDefinitions - variable definitions which can be used.
     */
    public DeMultiplexerEditorDialog(DrawPanelTechnicalWorkflowBase  drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler,
            ConnectionLine selectedConnectionLine, ArrayList<? extends ConnectionLine> configurableConnectionLines, VariableDefinitions variableDefinitions) {
        // The base dialog keeps drawSurface, drawElement and propertyHandler, which later steps
        // read through inherited fields.
        super(drawSurface, drawElement, propertyHandler);
        
        // Set before the dialog is built because createChooseModulePanel preselects this line in
        // the table.
        this.currentConfiguredConnectionLine = selectedConnectionLine;
        this.variableDefinitions = variableDefinitions;
        
		// Sorts the caller's list in place, so the caller sees the new order as well.
		// Collections.sort is stable, so lines with equal processing order keep their incoming
		// order.
		Collections.sort(configurableConnectionLines, new Comparator<ConnectionLine>() {
			
			@Override
			public int compare(ConnectionLine cl1, ConnectionLine cl2) {
				return getProcessingOrder(cl1).compareTo(getProcessingOrder(cl2));
			}

			// Reads the target module's "ProcessingOrder" value; a missing or empty value counts
			// as 1, so lines that never had an order written sort together at the front. Example:
			// values absent, "3", "2" give orders 1, 3, 2 and sort to 1, 2, 3.
			private Integer getProcessingOrder(ConnectionLine connectionLine) {
				String modulePropertyNameOfActualSelectedObject = ConfigurableConnectionLinesComponent.getModulePropertyName(connectionLine, ConfigurableConnectionLinesComponent.ConnectionLineSide.Target);
				String processingOrderValue = getPropertyValue(modulePropertyNameOfActualSelectedObject, "ProcessingOrder");
				return StringUtil.isSet(processingOrderValue) ? Integer.valueOf(processingOrderValue) : 1;
			}
		});
        
        // Stored before buildDialog so the table created during dialog construction reads the
        // sorted list.
        this.allConfigurableConnectionLines = configurableConnectionLines; 
        buildDialog();
        
        // Fills the detail panels for the initially selected line only after every component
        // exists.
        loadProperties();
    }

    
    @Override
    protected String getDialogTitle() {
        return null;
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    /**
     * loadProperties uses this to choose between edit and view mode; it is always true here, so
     * the view-mode branch runs only where this is overridden.
     */
    protected boolean isEditable(){
    	return true;
    }
    
    /**
     * hide/show the module-selection panel
     * @param hide
     */
    public void hideChooseModule(boolean hide){
    	// Lets callers drop the module table; validateDialog then also skips recomputing
    	// processing orders.
    	this.chooseModulePanel.setVisible(!hide);
    }
    
    /**
     * hide/show the condition panel
     * @param hide
     */
    public void hideConditionsConfiguration(boolean hide){
    	this.conditionsPanel.setVisible(!hide);
    }
    
    /**
     * <p>
     * hide/show the "otherwise-condition" panel
     * </p>
     * 
     * @param hide
     */
    public void hideOtherwiseCondition(boolean hide) {
            this.defaultOutputPanel.setVisible(!hide);
    }
    
    /**
     * hide/show the splitting configuration panel
     * @param hide
     */
    public void hideSplittingConfiguration(boolean hide){
    	this.splittingPanel.setVisible(!hide);
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return configurableConnectionLinesTable;
    }

    /**
     * Module table sits in the centre and the details group at the bottom;
     * switchModuleAndDetailsPosition depends on this BorderLayout panel being the scroll pane's
     * view.
     */
    @Override
    protected JComponent createInputPane() {
    	this.chooseModulePanel = createChooseModulePanel();
    	
    	this.detailsPanel = new DialogGroupPanel("", new RowLayout());
    	this.detailsPanel.add(Box.createVerticalStrut(2));
    	this.detailsPanel.add(this.descriptionPanel = createDescriptionPanel());
    	this.detailsPanel.add(this.conditionsPanel = createConditionsPanel());
    	this.detailsPanel.add(this.splittingPanel = createSplittingPanel());
    	
    	JPanel panel = new JPanel(new BorderLayout());
    	panel.setBorder(INPUT_PANE_BORDER);
    	panel.add(chooseModulePanel, BorderLayout.CENTER);
    	panel.add(this.detailsPanel, BorderLayout.SOUTH);
        return ScrollPaneFactory.createStrippedScrollPane(panel);
    }
    
    /**
     * switches position of the module and details panel
     */
    public void switchModuleAndDetailsPosition(){
    	// Only acts when inputPane is the scroll pane built by createInputPane; both panels are
    	// removed before being re-added, because a BorderLayout region holds a single component.
    	if(inputPane instanceof JScrollPane){
    		Component scrollPaneComponent = ((JScrollPane)inputPane).getViewport().getView();
    		if(scrollPaneComponent instanceof JPanel){
    			JPanel mainPanel = (JPanel)scrollPaneComponent;
    			mainPanel.remove(chooseModulePanel);
    			mainPanel.remove(detailsPanel);
    			mainPanel.add(chooseModulePanel, BorderLayout.SOUTH);
    			mainPanel.add(detailsPanel, BorderLayout.CENTER);
    		}
    	}
    }
    
    
    /**
     * Panel, for choosing the module
     */
    private JPanel createChooseModulePanel() {
    	// The table shows the target side of each line with a description column and is told the
    	// current default output so it can mark that row.
    	this.configurableConnectionLinesTable = ConfigurableConnectionLinesComponent.createWithDescriptionColumn(drawSurface, allConfigurableConnectionLines, ConfigurableConnectionLinesComponent.ConnectionLineSide.Target, propertyHandler);
    	this.configurableConnectionLinesTable.setDefaultOutputModuleName(propertyHandler.getProperty("DefaultOutput"));
    	
        // 4: display flags for the row move actions
        decoratedConfigurableConnectionLinesList = new TableDecorator(configurableConnectionLinesTable, 4);
        // Preselects the line passed to the constructor and scrolls it into view.
        configurableConnectionLinesTable.setSelectedValue(currentConfiguredConnectionLine, true);
        configurableConnectionLinesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

			// Saving runs first, while currentConfiguredConnectionLine still points at the old
			// line, so pending edits land under the old module's keys. A null selection, such as a
			// cleared selection, leaves the current line and panels unchanged.
			public void valueChanged(ListSelectionEvent e) {
				saveProperties();
				
				ConnectionLine tmpConnectionLine = configurableConnectionLinesTable.getSelectedConnectionLine();
				if(tmpConnectionLine != null){
					currentConfiguredConnectionLine = tmpConnectionLine;
					// Mirrors the table selection onto the draw surface so the chosen connection
					// is highlighted in the diagram.
					drawSurface.getSelectionModel().add(currentConfiguredConnectionLine, true);
					loadProperties();
				}
			}
        	
        });
        

        DialogPanel panel = new DialogPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        panel.add(decoratedConfigurableConnectionLinesList, BorderLayout.CENTER);        
        return panel;
    }
	
	/**
	 * creates the description panel
	 */
	private JPanel createDescriptionPanel(){
		// Saved trimmed under "@@@Description"; a blank field removes that key.
		this.conditionDescriptionField = IBISComponentFactory.createTextField("", 40).withName("ConditionDescription");
		@SuppressWarnings("serial")
		DialogGroupPanel panel = new DialogGroupPanel( getLangString("DeMultiplexerEditorPanelConditionDescription"), new BorderLayout(), false);
		panel.add(this.conditionDescriptionField, BorderLayout.CENTER);
		return panel;
	}
	
    /**
     * create conditions panel
     * @return
     */
    private JPanel createConditionsPanel() {
        final boolean decisionRuleEnabled = true;
    	// Passes this dialog and the variable definitions so conditions can refer to workflow
    	// variables; decision rules are always enabled here.
    	this.conditionsComponent = new ConditionsComponent(this, this.variableDefinitions, decisionRuleEnabled);
        // Every condition edit is written straight to the property handler instead of waiting for
        // a row change or validation.
        conditionsComponent.addPropertyChangeListener("ConditionModification", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                saveProperties();
            }
        });

        this.defaultOutputCheckBox = IBISComponentFactory.createCheckBox(getLangString("DeMultiplexerEditorDefaultOutput")).withName("DefaultOutput");
        this.defaultOutputCheckBox.setBorder(null);
        defaultOutputCheckBox.addItemListener(new ItemListener() {            
            // While loadProperties runs, loadDefaultCheckbox is true, so only the visibility of
            // the conditions component follows the checkbox; the table's default-output marker and
            // move actions change only on a user click.
            public void itemStateChanged(ItemEvent e) {
                if (defaultOutputCheckBox.isSelected()) {
                    conditionsComponent.setVisible(false);
                    defaultOutputCheckBox.setEnabled(true);
                    if (!loadDefaultCheckbox) {
                        // The selected row's target module becomes the table's default output;
                        // unchecking clears it with an empty name.
                        configurableConnectionLinesTable.setDefaultOutputModuleName(ConfigurableConnectionLinesComponent
                                .getModulePropertyName(configurableConnectionLinesTable.getSelectedConnectionLine(), ConfigurableConnectionLinesComponent.ConnectionLineSide.Target));
                        updateRowMoveAction();
                    }
                }
                else {
                    conditionsComponent.setVisible(true);
                    if (!loadDefaultCheckbox) {
                        configurableConnectionLinesTable.setDefaultOutputModuleName("");
                        updateRowMoveAction();
                    }
                }
            }
        });

        defaultOutputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        defaultOutputPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        defaultOutputPanel.add(defaultOutputCheckBox);

        DialogGroupPanel panel = new DialogGroupPanel(
            getLangString("DeMultiplexerEditorPanelConditions"), false); // $NON-NLS-1$
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(defaultOutputPanel);
        panel.add(conditionsComponent);
        return panel;
    }
    
    /**
     * create splitting panel
     * @return
     */
    private JPanel createSplittingPanel(){
    	// Plain text area; the browse action below can fill it from the XPath assistant.
    	this.mySplittingXMLName = IBISComponentFactory.createTextArea().withName("SplittingXMLElementName");
    	this.mySplittingXMLName.setColumns(25);
    	
        JComponent browsableComponent = new BrowsableTextComponent(mySplittingXMLName, getLangString("XMLSplittingModuleBtn"), //$NON-NLS-1$
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The assistant opens with the current text; an empty or null result, for
                        // example a cancelled assistant, leaves the field unchanged.
                        String xmlTreeName = openXPathAssistant(mySplittingXMLName.getText());
                        if (StringUtil.isSet(xmlTreeName)) {
                            mySplittingXMLName.setText(xmlTreeName);
                        }
                    }
                });
        browsableComponent.setPreferredSize(new Dimension(20, 20));
       	
    	
    	this.mySplittingOnParentNode_true = IBISComponentFactory.createRadioButton(getLangString("Yes")).withName("SplittingOnParentYes");
    	// "No" starts selected, matching the absence of "@@@XMLParentSplitting", which
    	// loadProperties also reads as false.
    	this.mySplittingOnParentNode_false = IBISComponentFactory.createRadioButton(getLangString("No"), true).withName("SplittingOnParentNo");
    	
    	ComponentUtils.group(mySplittingOnParentNode_true, mySplittingOnParentNode_false);
    	
    	JPanel radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    	radioButtonPanel.add(this.mySplittingOnParentNode_true);
    	radioButtonPanel.add(Box.createHorizontalStrut(10));
    	radioButtonPanel.add(this.mySplittingOnParentNode_false);
    	
    	DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("SplittingConfiguration"), false); // $NON-NLS-1$
    	panel.addAsRow("XMLSplittingModule", browsableComponent);
    	panel.addAsRow("SplittingConfigurationParentNode", radioButtonPanel);
    	
    	return panel;
    }
    

    @Override
    protected boolean validateDialog() {
        // Saves the currently shown line before closing; the dialog always reports itself valid.
        saveProperties();
        
        if(chooseModulePanel.isVisible()) {
        	updateProcessingOrder();
        }
        
        return true;
    }

	public void updateProcessingOrder() {
		String defaultOutputModuleName = this.propertyHandler.getProperty("DefaultOutput");
		int processingOrder = 1;
		int numberOfRows = this.configurableConnectionLinesTable.getTableModel().getRowCount();
		for(int rowIdx = 0; rowIdx < numberOfRows; rowIdx++) {
			String modulePropertyNameOfActualSelectedObject = this.configurableConnectionLinesTable.getModulePropertyName(rowIdx);
			
			// the default output is processed last
			if(modulePropertyNameOfActualSelectedObject.equals(defaultOutputModuleName)) {
				if(numberOfRows > 1) {
					this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "@@@ProcessingOrder", String.valueOf(numberOfRows));
				}
			} else {
				if(processingOrder == 1) {
					this.propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject + "@@@ProcessingOrder");
				} else {
					this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "@@@ProcessingOrder", String.valueOf(processingOrder));
				}
				
				processingOrder++;
			}
		}
	}
	
	
    /**
     * loads the property-handler into the UI
     */
    private void loadProperties() {
    	Tracer.debug("loadProperties()");
    	// Blocks the checkbox listener from treating the programmatic setSelected calls below as a
    	// user choice.
    	loadDefaultCheckbox = true;
    	
        String modulePropertyNameOfActualSelectedObject = this.configurableConnectionLinesTable.getModulePropertyName(currentConfiguredConnectionLine);
        detailsPanel.setTitle(modulePropertyNameOfActualSelectedObject);
        
    	// DeMux Operation
        String deMuxInputConfig = getPropertyValue(modulePropertyNameOfActualSelectedObject, "DeMuxInput");
        String ruleUsageConfig = getPropertyValue(modulePropertyNameOfActualSelectedObject, "RoutingRule");
        // Condition settings come from two keys, "DeMuxInput" and "RoutingRule", both read for the
        // selected module.
        conditionsComponent.loadProperties(deMuxInputConfig, ruleUsageConfig);

		// XML Splitting
        String xmlSplittingValue = getPropertyValue(modulePropertyNameOfActualSelectedObject, "XMLSplitting");
		// Always sets the text, so values from the previously shown line never remain.
		if(StringUtil.isSet(xmlSplittingValue))
			mySplittingXMLName.setText(xmlSplittingValue);
		else
			mySplittingXMLName.setText("");
		
        String xmlParentSplittingValue = getPropertyValue(modulePropertyNameOfActualSelectedObject, "XMLParentSplitting");
		// Only the exact string "true" selects "Yes"; any other value or a missing key selects
		// "No".
		if(StringUtil.isSet(xmlParentSplittingValue)){
			if(xmlParentSplittingValue.equals("true")){
				mySplittingOnParentNode_true.setSelected(true);
			} else {
				mySplittingOnParentNode_false.setSelected(true);
			}
		}
		else{
			mySplittingOnParentNode_false.setSelected(true);
		}
		
		// description
		String descriptionValue = getPropertyValue(modulePropertyNameOfActualSelectedObject, "Description");
		if(StringUtil.isSet(descriptionValue)){
			conditionDescriptionField.setText(descriptionValue);
		}
		else{
			conditionDescriptionField.setText("");
		}
		
    	// Default Output
        String defaultOutputModuleName = propertyHandler.getProperty("DefaultOutput");
        // Matching ignores case; a null or different "DefaultOutput" leaves the box unchecked.
        if (defaultOutputModuleName != null && defaultOutputModuleName.equalsIgnoreCase(modulePropertyNameOfActualSelectedObject)) {
        	defaultOutputCheckBox.setSelected(true);
        	defaultOutputCheckBox.setEnabled(true);
        }
        else{
        	defaultOutputCheckBox.setSelected(false);
        }
        
        // disable description and splitting, if in view-mode
        setEnableComponents(descriptionPanel, isEditable());
        defaultOutputCheckBox.setEnabled(isEditable());
        // In view mode the checkbox panel stays visible only when it carries meaning: this line is
        // the default output, or no condition is configured for it.
        if (isEditable()) {
            defaultOutputPanel.setVisible(true);
        }
        else {
            defaultOutputPanel.setVisible(defaultOutputCheckBox.isSelected() || !conditionsComponent.isConfigured());
        }
        conditionsComponent.setEditable(isEditable());
        setEnableComponents(splittingPanel, isEditable());
        
        // From here on, checkbox changes come from the user and update the table.
        loadDefaultCheckbox = false;
    }

	/**
	 * Delegates to the table component so reads use the same key scheme as the static sort
	 * comparator in the constructor.
	 */
	private String getPropertyValue(String modulePropertyNameOfActualSelectedObject, String propertyIdentifier) {
		return ConfigurableConnectionLinesComponent.getPropertyValue(propertyHandler, modulePropertyNameOfActualSelectedObject, propertyIdentifier);
	}
    
    /**
     * Saves the elements of the gui to the propertyhandler
     */
    private void saveProperties() {
    	// All keys below are built from this module name, so currentConfiguredConnectionLine must
    	// still be the line whose values the panels show.
    	String modulePropertyNameOfActualSelectedObject = this.configurableConnectionLinesTable.getModulePropertyName(currentConfiguredConnectionLine);
		
    	// Default Output
		if(defaultOutputCheckBox.isSelected())
			propertyHandler.setProperty("DefaultOutput", modulePropertyNameOfActualSelectedObject);
		else{
			// Unchecking removes "DefaultOutput" only when it names this module, so viewing a
			// non-default line never clears another module's default.
			String defaultOutputModuleName = propertyHandler.getProperty("DefaultOutput");
			if(defaultOutputModuleName != null && defaultOutputModuleName.equalsIgnoreCase(modulePropertyNameOfActualSelectedObject))
				propertyHandler.removeProperty("DefaultOutput");
		}
		

		
		// DeMux Operation
		conditionsComponent.saveProperties(propertyHandler, modulePropertyNameOfActualSelectedObject);

		// XML splitting
		if(StringUtil.isSet(mySplittingXMLName.getText()))
			propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "@@@XMLSplitting", mySplittingXMLName.getText().trim()); 
		else
			propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject + "@@@XMLSplitting");
		
		// XML parent splitting
		if(mySplittingOnParentNode_true.isSelected())
			propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "@@@XMLParentSplitting", "true"); 
		else
			propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject + "@@@XMLParentSplitting");
			
		// Description
		if(StringUtil.isSet(conditionDescriptionField.getText()))
			propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "@@@Description", conditionDescriptionField.getText().trim()); 
		else
			propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject + "@@@Description");
		
		//save the possibly changed XPathNamespaces, so modules 'after' this one
		//can read them
		saveXPathNamespaces();

		//update global Variables cache
    	if (drawElement instanceof TechnicalWorkflowModule || drawElement instanceof ELDrawElement) {
    		// The usage cache is refreshed only when the element, its value and the surface's
    		// current workflow all exist; otherwise only the properties are saved.
    		if (null != drawElement && null != drawElement.getDrawElementValue()) {
    			if (null != drawSurface && null != drawSurface.getCurrentWorkflowTreeNode() && null != drawSurface.getCurrentWorkflowTreeNode().getWorkflow()) {
    				String moduleId = drawElement.getDrawElementValue().getId();
    				String workflowModuleType = drawElement.getWorkflowModuleIdentifier();
    				
    				// if simple module is configured via 'if', the 'if' id has to be replaced by the appropriate module id one
    				if ("If".equals(workflowModuleType)) {
    					// For an "If" element the cache entry belongs to its inbound child module.
    					moduleId = getModuleIdForIf(moduleId);
    				}
    				
    				// if simple module is configured via PluginShape Dialogs, the workflow module type has to be replaced by the wrapped module
    				if ("technical".equalsIgnoreCase(workflowModuleType) && drawElement instanceof TechnicalWorkflowModule) {
    					final TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
    					ModuleData moduleData = technicalWorkflowDrawElementValue.getModuleData();
    					// A plugin-backed technical module is recorded under its plugin name
    					// instead of the generic type.
    					workflowModuleType = moduleData.getPluginName();
    				}
    				
    				GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(propertyHandler,
    						                                                  drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(),
    						                                                  moduleId,
    						                                                  workflowModuleType);
    				BasePanel.getWorkflowPanel();
    				// Notifies observers synchronously with the workflow tree's selected node, so
    				// listeners see the new properties before this method returns.
    				ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
    			}
    		}
    	}
    }
    
	/**
	 * Returns the module id of the inbound child if current drawElement is an "If".
	 * @param moduleId Default module id
	 * @return Module id of the inbound child if current drawElement is an "If", moduleId otherwise.
	 */
	private String getModuleIdForIf(String moduleId) {
		// Falls back to the given id unless the element is an ELDrawElement that has both inbound
		// and outbound children and its inbound child has a value.
		if (drawElement instanceof ELDrawElement) {
			final ELDrawElement elDrawElement = (ELDrawElement)drawElement;
			if (elDrawElement.hasInboundAndOutboundChilds()) {
				final TechnicalWorkflowDrawElementValue inboundChildValue = (TechnicalWorkflowDrawElementValue)elDrawElement.getInboundChild().getDrawElementValue();
				if (inboundChildValue != null) {
					moduleId = inboundChildValue.getId();
				}
			}
		}
		return moduleId;
	}


	/**
     * @return name of the dialog component
     */
    @Override
    public String getComponentName() {
        return "DeMultiplexerEditor";
    }
    
    /**
     * Called after the default output changes so the table re-evaluates whether the move-up and
     * move-down actions are enabled for the current selection.
     */
    private void updateRowMoveAction(){
    	this.configurableConnectionLinesTable.setTableActionEnabled(this.configurableConnectionLinesTable.getMoveRowUpAction());
    	this.configurableConnectionLinesTable.setTableActionEnabled(this.configurableConnectionLinesTable.getMoveRowDownAction());
    }
}
