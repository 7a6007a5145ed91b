/*
 * Lets the user attach an error condition to each outgoing transition of a scope: either a
 * catch-all mark or a fault name with an optional fault variable. Values go into the shared
 * property handler under keys built by getPropertyName. The constructor builds the widgets and
 * loads the row that was selected first. Changing the table selection saves the old row, then
 * loads the new one. The fault-name choices come from Throw modules inside the scope, from WSDL
 * faults of the scope's other queried modules, and from a fixed list of EL standard faults.
 * validateDialog saves, copies every row into a dom4j document and uses XPath to reject missing
 * names and clashing name/variable pairs, selecting the offending row.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConfigurableConnectionLinesComponent;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;
import com.velnonex.ibis.utils.workflow.variable.type.MessageType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.wsdl.Message;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ErrorScopeConfigurationEditDialog extends AbstractDialog {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ErrorScopeConfigurationEditDialog.class);

	
	/**
	 * Defines the prefix for all property names regarding error scope configuration
	 */
	public static String PROPERTY_NAME_PREFIX = "error@@@";
	
	/**
	 * The list of EL standard faults
	 */
	public static final List<String> supportedELFaults = new ArrayList<String>();

	static {
		// Each entry becomes the local part of a QName in the WS-BPEL executable namespace in
		// getErrorNameItems, and the combo shows them in this order after the module faults.
		supportedELFaults.add("correlationViolation");
		supportedELFaults.add("invalidExpressionValue");
		supportedELFaults.add("invalidVariables");
		supportedELFaults.add("mismatchedAssignmentFailure");
		supportedELFaults.add("missingReply");
		supportedELFaults.add("selectionFailure");
		supportedELFaults.add("subLanguageExecutionFault");
		supportedELFaults.add("uninitializedVariable");
		supportedELFaults.add("xsltInvalidSource");
		supportedELFaults.add("xsltStylesheetNotFound");
	}
	
	/**
	 * The drawSurface
	 */
	private final DrawPanelTechnicalWorkflowBase drawSurface;

	/**
	 * ConnectionLine which is currently configured
	 */
	private ConnectionLine currentConfiguredConnectionLine;
	
	/**
	 * ConnectionLineList
	 */
	private final ArrayList<ScopeTransition> allConfigurableConnectionLines;
	
	/**
	 * the property handler
	 */
	private final IBISPropertyHandler propertyHandler;
	
	/**
	 * the scope to configure
	 */
	private final Scope scope;
	
	/**
	 * The panel which contains the choose ouput module part
	 */
	protected JPanel chooseModulePanel;
	
	/**
	 * The component which contains the possible connectionLinesOut (which are mapped on a scope)
	 */
	protected ConfigurableConnectionLinesComponent configurableConnectionLinesTable;
	
	
	/**
	 * The details panel
	 */
	private DialogGroupPanel detailsPanel;
	
	/**
	 * The panel which contains the conditions
	 */
	protected JPanel conditionsPanel;
	
	/**
	 * These widgets only ever show the row in currentConfiguredConnectionLine; saveProperties
	 * writes them back before another row is loaded, so edits are never kept per row in the
	 * widgets themselves.
	 */
	private IBISJCheckBox catchAllCheckBox;
	private IBISJComboBox errorNameComboBox;
	private IBISJTextField errorDataTypeField;
	private IBISJTextField errorVariableField;
	
	/**
	 * Constructor
	 * @param drawSurface
	 * @param selectedConnectionLine
	 * @param allConfigurableConnectionLines
	 * @param scope
	 * @param propertyHandler
	 */
	public ErrorScopeConfigurationEditDialog (DrawPanelTechnicalWorkflowBase drawSurface, 
			ConnectionLine selectedConnectionLine, 
			ArrayList<ScopeTransition> allConfigurableConnectionLines, 
			Scope scope, 
			IBISPropertyHandler propertyHandler) {
        super(getTopParentFrame(drawSurface));
        this.drawSurface = drawSurface;
        this.currentConfiguredConnectionLine = selectedConnectionLine;
        this.allConfigurableConnectionLines = allConfigurableConnectionLines;
        this.scope = scope;
        this.propertyHandler = propertyHandler;
        // loadProperties reads the table, the details panel and the condition widgets built in
        // createInputPane, so it has to run after the dialog is built.
        buildDialog();
        loadProperties();
	}
    
    
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("ErrorScopeConfigurationTitle");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("ErrorScopeConfigurationDescription.edit");
	}

	/**
     * @return the propertyHandler
     */
    public IBISPropertyHandler getPropertyHandler () {
        return propertyHandler;
    }

	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		// The transition table gets first focus because every other field depends on which row is
		// selected.
		return this.configurableConnectionLinesTable;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		// generate xml document out of properties and check rules
		saveProperties();
		
		// The catch-all row is skipped below because saveProperties deletes that row's own
		// condition key, so it would otherwise always fail the not-set check.
		String catchAllModule = this.propertyHandler.getProperty(getPropertyName("CatchAll"));
		
		Document propertiesDocument = DocumentFactory.getInstance().createDocument();
		Element rootElement = propertiesDocument.addElement("PROPERTIES");
		// Every table row is checked, including rows the user never opened; such rows have no
		// stored value unless one was stored earlier, and they stop validation at once.
		for (int rowIdx = 0; rowIdx < this.configurableConnectionLinesTable.getTableModel().getRowCount(); rowIdx++) {
			String neighbourModuleName = this.configurableConnectionLinesTable.getModulePropertyName(rowIdx);
			
			if (StringUtil.isSet(catchAllModule) && catchAllModule.equals(neighbourModuleName)) { 
				continue;
			}
			
			String property = this.propertyHandler.getProperty(getPropertyName(neighbourModuleName));
			
			if (!StringUtil.isSet(property)) {
				return handleErrorOnErrorName(neighbourModuleName, "ErrorScopeConfigurationErrorNameNotSet");
			}
	
			// Stored values have the form name@@@serializedVariableDefinition, so the
			// errorVariable attribute holds the whole serialized definition, not just a variable
			// name.
			List<String> values = StringUtil.explode("@@@", property);
			String errorName = values.get(0);
			String errorVariable = values.get(1);
			
			Element propertyElement = rootElement.addElement("PROPERTY");
			propertyElement.addAttribute("module", neighbourModuleName);
			propertyElement.addAttribute("errorName", errorName);
			propertyElement.addAttribute("errorVariable", errorVariable);
			
		}

		// Catches rows whose stored name is empty, for example when the blank first combo entry
		// was saved.
		List withoutErrorNames = propertiesDocument.selectNodes("/PROPERTIES/PROPERTY[not(@errorName) or @errorName='']");
		if (withoutErrorNames.size() > 0) {
			Element propertyElement = (Element) withoutErrorNames.get(0);
			return handleErrorOnErrorName(propertyElement.attributeValue("module"), "ErrorScopeConfigurationErrorNameNotSet");
		}
		
		List propertyElements = propertiesDocument.selectNodes("/PROPERTIES/PROPERTY");
		for (int propertyIdx = 0; propertyIdx < propertyElements.size(); propertyIdx++) {
			Element propertyElement = (Element) propertyElements.get(propertyIdx);
			// getXPathStringLiteral quotes the name so that quotes inside a fault name cannot
			// break the expression.
			List errorNameDuplicates = propertiesDocument.selectNodes("/PROPERTIES/PROPERTY[@errorName="+XPathUtil.getXPathStringLiteral(propertyElement.attributeValue("errorName"))+"]");
			// One fault name may serve several transitions only if each of them has a fault
			// variable and no two of them have the same variable definition.
			if (errorNameDuplicates.size() > 1) {
				// check if there are some errorVariables not set
				for (int duplicateIdx = 0; duplicateIdx < errorNameDuplicates.size(); duplicateIdx++) {
					Element errorNameDuplicate = (Element) errorNameDuplicates.get(duplicateIdx);
					// Example: rows A and B both use {urn:a}Fault and B has no variable, so B is
					// selected and the variable field shows the error.
					if (StringUtil.isNotSet(errorNameDuplicate.attributeValue("errorVariable"))) {
						return handleErrorOnErrorVariable(errorNameDuplicate.attributeValue("module"), "ErrorScopeConfigurationErrorNameAlreadyUsed");
					}
				}
				
				for (int duplicateIdx = 0; duplicateIdx < errorNameDuplicates.size(); duplicateIdx++) {
					Element errorNameDuplicate = (Element) errorNameDuplicates.get(duplicateIdx);
					// The comparison is on the serialized definition string, so two rows with the
					// same variable name and the same fault type count as a clash.
					List errorVariableDuplicates = propertiesDocument.selectNodes("/PROPERTIES/PROPERTY[@errorName="+XPathUtil.getXPathStringLiteral(errorNameDuplicate.attributeValue("errorName"))+" and @errorVariable="+XPathUtil.getXPathStringLiteral(errorNameDuplicate.attributeValue("errorVariable"))+"]");
					if (errorVariableDuplicates.size() > 1) {
						for (int variableDuplicateIdx = 0; variableDuplicateIdx < errorVariableDuplicates.size(); variableDuplicateIdx ++) {
							Element errorVariableDuplicate = (Element) errorVariableDuplicates.get(variableDuplicateIdx);
							// The loop returns on its first pass, so the first row in document
							// order among the clashing ones is reported.
							return handleErrorOnErrorVariable(errorVariableDuplicate.attributeValue("module"), "ErrorScopeConfigurationErrorNameAlreadyUsed");
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Selects the row of the offending module so that its values are visible, then shows the
	 * message on the error name combo and returns the result of showError.
	 */
	private boolean handleErrorOnErrorName(String modulePropertyName, String langStringKey) {
		this.configurableConnectionLinesTable.setSelectedValueByModulePropertyName(modulePropertyName);
		return showError(this.errorNameComboBox, langStringKey);

	}
	
	/**
	 * Same as handleErrorOnErrorName, but the message is shown on the variable field because the
	 * clash is about the variable.
	 */
	private boolean handleErrorOnErrorVariable(String modulePropertyName, String langStringKey) {
		this.configurableConnectionLinesTable.setSelectedValueByModulePropertyName(modulePropertyName);
		return showError(this.errorVariableField, langStringKey);
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		// The empty title is replaced by loadProperties with the module property name of the
		// current row.
		this.detailsPanel = new DialogGroupPanel("", new RowLayout());
        detailsPanel.add(Box.createVerticalStrut(2));
        // The condition widgets are created before the table below, so they already exist when the
        // table's selection is first set.
        detailsPanel.add((this.conditionsPanel = createConditionsPanel()));
        // Put everything together
        JPanel panel = new JPanel(new RowLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add((this.chooseModulePanel = createChooseModulePanel()));
        panel.add(detailsPanel);
        return panel;		
	}

	private JPanel createChooseModulePanel() {
		this.configurableConnectionLinesTable = 
			new ConfigurableConnectionLinesComponent(
					this.drawSurface, 
					this.allConfigurableConnectionLines, 
					ConfigurableConnectionLinesComponent.ConnectionLineSide.Target);
		this.configurableConnectionLinesTable.enableRowMovement(false);
		// The initial row is selected before the listener is attached, so this selection does not
		// trigger saveProperties, which would write blank widget values over that row's stored
		// condition before it was ever loaded.
		this.configurableConnectionLinesTable.setSelectedValue(this.currentConfiguredConnectionLine, true);
		this.configurableConnectionLinesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// save old properties first
				saveProperties ();
				
				currentConfiguredConnectionLine = configurableConnectionLinesTable.getSelectedConnectionLine();
				// Mirrors the table selection on the drawing surface so the matching line is
				// highlighted there.
				drawSurface.getSelectionModel().add(currentConfiguredConnectionLine, true);
				
				// load new properties
				loadProperties();
			}
		});
		DialogPanel panel =  new DialogPanel();
		panel.addAsRow(ScrollPaneFactory.createScrollPane(this.configurableConnectionLinesTable, 4));
		return panel;
	}

	private JPanel createConditionsPanel() {
		
		DialogGroupPanel errorDataPanel = 
			new DialogGroupPanel(getLangString("ErrorScopeConfigurationErrorData"), false);
		this.errorDataTypeField = IBISComponentFactory.createTextField().withName("ErrorDataType");
		// The type is derived from the chosen fault or the loaded variable definition, never typed
		// by the user.
		this.errorDataTypeField.setEditable(false);
		this.errorVariableField = IBISComponentFactory.createTextField().withName("ErrorVariable");
		this.errorVariableField.setEditable(true);
		errorDataPanel.addAsRow("ErrorScopeConfigurationErrorData.Type", this.errorDataTypeField);
		errorDataPanel.addAsRow("ErrorScopeConfigurationErrorData.Variable", this.errorVariableField);
		
		this.catchAllCheckBox = 
			IBISComponentFactory.createCheckBox(
					getLangString("ErrorScopeConfigurationCatchAll"), 
					false)
					.withName("CatchAll");
		// Checking catch-all disables the name and variable. Unchecking re-enables the combo, and
		// it enables the variable field only for a non-standard ErrorNameItem; typed strings and
		// the blank entry leave the variable field disabled.
		this.catchAllCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					errorNameComboBox.setEnabled(false);
					errorVariableField.setEnabled(false);
				}
				else {
					errorNameComboBox.setEnabled(true);
					Object selectedItem = errorNameComboBox.getSelectedItem();
					if (selectedItem instanceof ErrorNameItem) {
						ErrorNameItem errorNameItem = (ErrorNameItem) selectedItem;
						errorVariableField.setEnabled(!errorNameItem.isELStandardFault());
					}
					else {
						errorVariableField.setEnabled(false);
					}
				}
			}
		});
		
		// Declared final so the combo listener below can update the description text.
		final MultilineLabel errorDescriptionLabel  = new MultilineLabel("");
		this.errorNameComboBox = 
			(IBISJComboBox) IBISComponentFactory.createComboBox(
					getErrorNameItems()).withName("ErrorName");
		this.errorNameComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events are handled, because a selection change also fires a
				// DESELECTED event for the previous item.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Object selectedItem = errorNameComboBox.getSelectedItem();
					if (selectedItem instanceof ErrorNameItem) {
						ErrorNameItem errorNameItem = (ErrorNameItem) selectedItem;
						errorVariableField.setEnabled(!errorNameItem.isELStandardFault());
						if (errorNameItem.isELStandardFault()) {
							// Standard faults take no variable, so the text is cleared, and
							// saveProperties then stores an empty definition for them.
							errorVariableField.setText("");
						}
						// Items that are not standard faults keep the default empty description
						// and therefore show the " -" placeholder.
						errorDescriptionLabel.setText(errorNameItem.getErrorDescription().length() > 0 ? errorNameItem.getErrorDescription() : " -");
						String errorDataType = "";
						if (errorNameItem.getFaultDataType() != null) {
							errorDataType = XmlUtil.getQNameString(errorNameItem.getFaultDataType().getTypeName());
						}
						errorDataTypeField.setEnabled(!errorNameItem.isELStandardFault());
						errorDataTypeField.setText(errorDataType);
					} else {
						errorDescriptionLabel.setText(" -");
						errorVariableField.setEnabled(false);
						errorVariableField.setText("");
						errorDataTypeField.setEnabled(false);
						errorDataTypeField.setText("");
					}
				}
			}
			
		});
		// Editable, so a fault name not offered in the list can be typed; the selected item is
		// then a String and getSelectedErrorName uses its toString.
		this.errorNameComboBox.setEditable(true);
		
		
		DialogGroupPanel panel = 
			new DialogGroupPanel(getLangString("ErrorScopeConfigurationConditionTitle"), false);
		
		panel.addAsRow(this.catchAllCheckBox);
		panel.addAsRow("ErrorScopeConfigurationErrorname", this.errorNameComboBox);
		panel.addAsRow("ErrorScopeConfigurationErrorDescription", errorDescriptionLabel);
		panel.addAsRow(errorDataPanel);
	
		return panel;
	}

	

	
	
	/**
	 * @return the selectable error names: an empty choice, the faults of the modules inside the scope and the EL standard faults
	 */
	private List<Object> getErrorNameItems() {
		// The workflow is needed both to resolve Throw fault variables and to build web service
		// connector properties.
		I_Workflow workflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		
		List<Object> definedErrorNames = new ArrayList<Object>(); 
		
		// add empty choice
		definedErrorNames.add("");
		
		// iterate over every Invoke, WebServiceConnector and Throw Module that is drawn inside this scope
		List<TechnicalWorkflowModule> insideScopeModules = 
			ScopeUtil.getScopeModules(
					this.drawSurface, 
					this.scope, 
					new String[]{
							"Invoke", 
							"Web Services Connector", 
							"Throw" 
							}
					);
		for (TechnicalWorkflowModule technicalWorkflowModule : insideScopeModules) {

			// get value and further properties
			TechnicalWorkflowDrawElementValue twfModuleValue = (TechnicalWorkflowDrawElementValue)technicalWorkflowModule.getDrawElementValue();
			Tracer.debug("module "+twfModuleValue.getModuleData().getModuleName()+" = "+twfModuleValue.getModuleData().getPluginName());
			MapProperty moduleInstanceProperties = twfModuleValue.getProperties();
			// Modules without instance properties add no choices at all.
			if (moduleInstanceProperties == null) {
				continue;
			}

			// process fault data according to the module plugin type
			if (twfModuleValue.getModuleData().getPluginName().equals("Throw")) {
				/*Throw
				 * 		get FaultName + type (extract message type of fault variable)
				 *
				 */
				if (moduleInstanceProperties.containsProperty("FaultName")) {
					String faultName = moduleInstanceProperties.get("FaultName").getStringValue();
					QName faultQName = null;
					// A name such as {urn:a}Bad is parsed by QName.valueOf into namespace urn:a
					// and local part Bad; a plain name such as Bad gets no namespace.
					if (faultName.startsWith("{")) {
						faultQName = QName.valueOf(faultName);
					}
					else {
						faultQName = new QName(faultName);
					}
					
					// save QName in selectable items
					ErrorNameItem errorNameItem = new ErrorNameItem(faultQName);
					errorNameItem.setThrownInModuleName(twfModuleValue.getName().getDefaultLanguageText());
					
					// set associated fault variable type
					if (moduleInstanceProperties.containsProperty("FaultVariable")) {
						String faultVariable = moduleInstanceProperties.get("FaultVariable").getStringValue();
						// get fault variable type
						CombinedScopeVariableDefinitions varDefs = new CombinedScopeVariableDefinitions(workflow, this.drawSurface, technicalWorkflowModule);
						VariableDefinition varDef = varDefs.getVariableDefinition(faultVariable);
						if (varDef != null) {
							// A copy of the type is stored, so later changes to the item's type do
							// not reach the variable definition.
							errorNameItem.setFaultDataType(varDef.getVariableType().copy());
						}
					}

					definedErrorNames.add(errorNameItem);
				}
			}
			else {
				/*
				 * Invoke & WebServiceConnector
				 * 		get module properties
				 * 		set connector properties
				 * 		get WSDL port type and operation
				 * 		get operation fault messages
				 */
				IBISPropertyHandler moduleProperties = ModuleHelper.getModuleProperties(twfModuleValue);
				WSConnectorProperties wsConnectorProperties = 
					new WSConnectorPropertiesImpl(moduleProperties, workflow, twfModuleValue.getModuleData(), moduleInstanceProperties, true);
				// WSDL faults are read only when endpoint properties exist, the endpoint is an
				// invoked one and a WSDL definition is loaded; otherwise the module adds nothing.
				if (!wsConnectorProperties.isEndpointPropertiesNull() && 
						wsConnectorProperties.getEndpointProperties().isInvokedEndpoint() && 
						wsConnectorProperties.getEndpointProperties().getWSDLDefinition() != null) {
					PortType portType = wsConnectorProperties.getEndpointProperties().getWSDLDefinition().getPortType();
					
					Map<String, Message> faultMessages = null;
					// With a chosen operation only that operation's SOAP faults are offered;
					// without one, the faults of the whole port type are.
					if (wsConnectorProperties.getOperation() != null) {
						faultMessages = DefinitionUtil.getSOAPFaultMessages(portType, wsConnectorProperties.getOperation());
					}
					else {
						faultMessages = DefinitionUtil.getSOAPFaultMessages(portType);
					}
					
					for (final String faultName : faultMessages.keySet()) {
						// Each fault QName uses the port type's namespace and the fault map key as
						// its local part.
						final QName faultQName = new QName(portType.getQName().getNamespaceURI(), faultName);
						ErrorNameItem errorNameItem = new ErrorNameItem(faultQName);
						errorNameItem.setThrownInModuleName(twfModuleValue.getName().getDefaultLanguageText());
						Message faultMessage = faultMessages.get(faultName);
						// Without a message the item has no data type, so the type field stays
						// empty and saveProperties stores no variable definition for it.
						if (faultMessage != null) {
							VariableType faultDataType = 
								new MessageType(faultMessage, wsConnectorProperties.getEndpointProperties().getWSDLDefinition());
							errorNameItem.setFaultDataType(faultDataType);
						}
						definedErrorNames.add(errorNameItem);
					}
				}
			}
		}
		
		// create list of standard EL faults
		for (String elFaultName : supportedELFaults) {
			// Uses the same namespace URI that isELStandardFault tests, so these items are the
			// ones treated as standard faults.
			QName elFaultQName = new QName("http://docs.oasis-open.org/wsbpel/2.0/process/executable", elFaultName, "bpel");
			ErrorNameItem errorNameItem = new ErrorNameItem(elFaultQName);
			errorNameItem.setErrorDescription(BasePanel.getLangString("el.fault."+elFaultName+".description"));
			definedErrorNames.add(errorNameItem);
		}
		
		return definedErrorNames;
	}
	

	/**
	 * Writes the widget state into the property handler under the key of
	 * currentConfiguredConnectionLine; validateDialog and the selection listener both rely on it
	 * being current.
	 */
	protected void saveProperties() {
		
		String modulePropertyNameOfActualSelectedObject = 
			this.configurableConnectionLinesTable.getModulePropertyName(this.currentConfiguredConnectionLine);
		
		/* if the catch all checkbox is checked then this module is marked as catch all. */
		/* if this module was formerly marked as "catch all" then remove this property */
		
		if (this.catchAllCheckBox.isSelected()) {
			this.propertyHandler.setProperty(getPropertyName("CatchAll"), 
					modulePropertyNameOfActualSelectedObject);
			this.propertyHandler.removeProperty(getPropertyName(modulePropertyNameOfActualSelectedObject));
			return;
		}
		
		String currentSetCatchAll = this.propertyHandler.getProperty(getPropertyName("CatchAll"));
		// Unchecking catch-all on the row that holds it clears the mark; the comparison ignores
		// case, as it does in loadProperties.
		if (currentSetCatchAll != null && currentSetCatchAll.equalsIgnoreCase(modulePropertyNameOfActualSelectedObject)) {
			this.propertyHandler.removeProperty(getPropertyName("CatchAll"));
		}
		
		String errorVariableDefString = "";
		String errorVariableName = this.errorVariableField.getText();
		// A variable is stored only if a name is typed and the selected item has a fault type; a
		// typed name for a typeless fault or for free text is dropped.
		if (StringUtil.isSet(errorVariableName)) {
			// try to find the variable type of the selected error name
			Object errorNameObject = this.errorNameComboBox.getSelectedItem();
			if (errorNameObject instanceof ErrorNameItem) {
				ErrorNameItem errorNameItem = (ErrorNameItem) errorNameObject;
				if (errorNameItem.getFaultDataType() != null) {
					VariableDefinition varDef = 
						new WorkflowVariableDefinition(errorVariableName, errorNameItem.getFaultDataType(), "");
					errorVariableDefString = VariableUtil.serializeVariableDefinition(varDef);
				}
			}
		}
		
		
		
		// Example: fault {urn:a}F with variable v gives {urn:a}F@@@ followed by the serialized
		// definition of v; with no variable the part after @@@ is empty.
		this.propertyHandler.setProperty(getPropertyName(modulePropertyNameOfActualSelectedObject), 
				StringUtil.implode("@@@", new String[] {
						getSelectedErrorName(), 
						errorVariableDefString}));
	}
	
	private void loadProperties() {
		
		String currentModulePropertyName = this.configurableConnectionLinesTable.getModulePropertyName(this.currentConfiguredConnectionLine);
		// The group title shows which transition's condition is being edited.
		this.detailsPanel.setTitle(currentModulePropertyName);
		
		String defaultOutputModuleName = this.propertyHandler.getProperty(getPropertyName("CatchAll"));
		if (defaultOutputModuleName != null && defaultOutputModuleName.equalsIgnoreCase(currentModulePropertyName)) {
			this.catchAllCheckBox.setSelected(true);
			this.errorNameComboBox.setEnabled(false);
			this.errorVariableField.setEnabled(false);
		}
		else {
			this.catchAllCheckBox.setSelected(false);
			// isEditMode decides whether the name and variable can be edited when the row is not
			// the catch-all.
			this.errorNameComboBox.setEnabled(isEditMode());
			this.errorVariableField.setEnabled(isEditMode());
		}
		
		String currentProperty = this.propertyHandler.getProperty(getPropertyName(currentModulePropertyName));
		
		if (StringUtil.isSet(currentProperty)) {
			List<String> values = StringUtil.explode("@@@", currentProperty);
			// Selecting the name fires the combo listener, which sets the type field and may
			// enable or clear the variable field; the stored definition read afterwards then
			// overwrites the variable name and type text.
			this.errorVariableField.setText("");
			setSelectedErrorName(values.get(0));
			String serializedVarDef = values.get(1);
			// Only values that look like XML are parsed; an empty definition means the row has no
			// fault variable.
			if (serializedVarDef.length() > 0 && serializedVarDef.startsWith("<")) {
				try {
					Document varDefDocument = XmlUtil.getDocument(new StringReader(serializedVarDef));
					VariableDefinition varDef = WorkflowVariableDefinitionFactory.newInstance(varDefDocument.getRootElement(), null);
					if (varDef != null) {
						this.errorVariableField.setText(varDef.getName());
						this.errorDataTypeField.setText(XmlUtil.getQNameString(varDef.getVariableType().getTypeName()));
					}
				} catch (VelnonexException e) {
					Tracer.debug("loadProperties() VariableDefinition xml is invalid:" + serializedVarDef);
				}
			}
		}
		else {
			// A row with no stored condition shows the blank choice and empty variable fields.
			setSelectedErrorName("");
			this.errorVariableField.setText("");
			this.errorDataTypeField.setText("");
		}
	}

	
	/**
	 * Matches the stored name against each item's getErrorName, or against the toString of plain
	 * strings, and selects the first match.
	 */
	private void setSelectedErrorName(String errorName) {
		for (int i = 0; i < this.errorNameComboBox.getItemCount(); i++) {
			Object errorNameObject = this.errorNameComboBox.getItemAt(i);
			String errorNameInList;
			if (errorNameObject instanceof ErrorNameItem) {
				errorNameInList = ((ErrorNameItem) errorNameObject).getErrorName();
			} else {
				errorNameInList = errorNameObject.toString();
			}
			if (errorNameInList.equals(errorName)) {
				this.errorNameComboBox.setSelectedIndex(i);
				return;
			}
		}
		// A qualified name not offered in the list, for example from a module no longer in the
		// scope, is added as a new item so it can still be shown and saved; any other name is
		// selected as typed text.
		if (errorName.startsWith("{")) {
			QName errorQName = QName.valueOf(errorName);
			ErrorNameItem errorNameItem = new ErrorNameItem(errorQName);
			this.errorNameComboBox.addItem(errorNameItem);
			this.errorNameComboBox.setSelectedItem(errorNameItem);
		}
		else {
			this.errorNameComboBox.setSelectedItem(errorName);
		}
	}

	/**
	 * Returns the same form that setSelectedErrorName matches: the QName string for items,
	 * otherwise the typed or blank text.
	 */
	private String getSelectedErrorName() {
		Object errorNameObject = this.errorNameComboBox.getSelectedItem();
		return errorNameObject instanceof ErrorNameItem ? 
				((ErrorNameItem) errorNameObject).getErrorName() : errorNameObject.toString();
	}
	
	
	
	private String getPropertyName(String name) {
		return PROPERTY_NAME_PREFIX + name;
	}

	/**
	 * Always true here, so loadProperties enables the name and variable fields for every row that
	 * is not catch-all.
	 */
	protected boolean isEditMode() {
		return true;
	}

	
	@Override
	public String getComponentName() {
		return "EditErrorScopeConfiguration";
	}
	
	
	/**
	 * A combo entry for one fault: getErrorName gives the key that is stored, toString gives the
	 * text shown, and the data type decides whether saveProperties can store a variable
	 * definition.
	 */
	private static class ErrorNameItem {

		private final QName errorQName;
		private String thrownInModuleName;
		private String errorDescription = "";
		private VariableType faultDataType;

		public ErrorNameItem (QName errorQName) {
			this.errorQName = errorQName;
			this.thrownInModuleName = "";
		}
		
		/**
		 * QName.toString gives {namespace}local, or just local without a namespace, which
		 * QName.valueOf parses back in setSelectedErrorName.
		 */
		public String getErrorName() {
			return this.errorQName.toString();
		}
		
		public String getThrownInModuleName() {
			return thrownInModuleName;
		}

		public void setThrownInModuleName(String thrownInModuleName) {
			this.thrownInModuleName = thrownInModuleName;
		}

		public String getErrorDescription() {
			return errorDescription;
		}

		public void setErrorDescription(String errorDescription) {
			this.errorDescription = errorDescription;
		}
		
		
		public void setFaultDataType(VariableType associatedFaultDataVariableType) {
			this.faultDataType = associatedFaultDataVariableType;
		}
		
		public VariableType getFaultDataType() {
			return this.faultDataType;
		}

		/**
		 * Decided by namespace alone, so a Throw fault declared in this namespace is treated as a
		 * standard fault too and gets no variable.
		 */
		public boolean isELStandardFault() {
			return "http://docs.oasis-open.org/wsbpel/2.0/process/executable".equals(this.errorQName.getNamespaceURI());
		}
		
		/**
		 * Standard faults show only their local part, such as selectionFailure; others show the
		 * qualified name, followed by the thrown-in label and module name in brackets when a
		 * module name is set.
		 */
		@Override
		public String toString() {
			if (isELStandardFault()) {
				return this.errorQName.getLocalPart();
			}
			else {
				return  XmlUtil.getQNameString(this.errorQName) +
						(this.thrownInModuleName.length() > 0 ? 
								" (" + BasePanel.getLangString("ErrorScopeConfigurationThrownInModule") + " " + this.thrownInModuleName + ")"
								: "");
			}
		}
		
	}

}
