/*
 * Edits the reply settings of a workflow reply element, kept in a MapProperty that is changed in
 * place. The reply either passes on the input data stream or is built as a SOAP message from a
 * workflow variable. In the second case the user picks a listener connector module, a WSDL binding
 * operation that has an output, a normal or fault response, a variable whose message type matches,
 * and optional correlations. The constructor copies the variable definitions in scope, collects
 * the listener modules, builds the components, and then setFields restores the saved settings.
 * Each selection cascades: moduleSelected fills the operations, operationSelected fills the
 * variable and fault lists, and errorNameSelected fills the error variables. On OK, validateDialog
 * checks the choices, then saveProperties writes the map and the copied variables are saved back
 * to the workflow.
 */
package com.velnonex.ibis.plugins.reply;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionDialog;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.plugins.webservice.workflow.CorrelationsTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessageType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.xml.namespace.QName;

public class IBISReplySettingsEditDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISReplySettingsEditDialog.class);
	
	/**
	 * Placeholder that is the first entry of the module and operation combos whenever real entries
	 * exist; getSelectedModule and getSelectedBindingOperation treat it as no selection, and it is
	 * removed once a saved module or operation has been selected.
	 */
	protected final String pleaseChooseString = getLangString("WebServiceSettingsDialog.Choose");
	/**
	 * Sole entry of the module combo when no listener module exists; validateDialog and
	 * enableDisableOKButton compare against it to refuse a variable reply.
	 */
	protected final String noListenerAvailableString = getLangString("el.reply.settings.dialog.noListenerModule");
	
	private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final I_Workflow workflow;
	/**
	 * Working copy of the variable definitions in the module's scope; variables created from this
	 * dialog go here and reach the workflow only through the save call at the end of
	 * validateDialog.
	 */
	private final CombinedScopeVariableDefinitions variablesCopy;
	/**
	 * Settings map edited in place, using the keys ReplyMode, PartnerLink, InboundModuleName,
	 * Operation, Fault, IncomingMsgVariable and Correlations.
	 */
	private final MapProperty replySettings;
	/**
	 * Listener modules mapped to their connector properties, fetched once in the constructor; the
	 * keys fill the module combo and are searched by setFields and the fallback lookup.
	 */
	private final Map<TechnicalWorkflowDrawElementValue,WSConnectorProperties> allListenerWSCModules;
	/**
	 * Derived from the listener chosen in moduleSelected; all three are reset to null whenever a
	 * different module (or none) is chosen, and saveProperties reads the partner link and module
	 * from them.
	 */
	private EndpointWSDLDefinition currentWSDLDefinition;
	private TechnicalWorkflowDrawElementValue selectedInboundModule;
	private String currentPartnerLink;
			
	private IBISJComboBox wsConnectorModuleCB;
	private IBISJComboBox operationCB;
	
	private IBISJComboBox normalResponseVarCB;
	private IBISJComboBox errorResponseNameCB;
	private IBISJComboBox errorResponseVarCB;
	
	private IBISJRadioButton useDataStreamOutputRB;
	private IBISJRadioButton useVarOutputRB;
	private IBISJRadioButton normalResponseRB;
	private IBISJRadioButton errorResponseRB;
			
	private IBISJButton newNormalResponseVarButton;
	private IBISJButton newErrorResponseVarButton;
	
	private CorrelationsTable correlationsTable;
	
	private DialogGroupPanel createReplyFromVarPanel;
	
	/**
	 * Fields are assigned before buildDialog, and setFields runs after it, because setFields
	 * dereferences the combo boxes and radio buttons and reads replySettings and the listener map.
	 */
	public IBISReplySettingsEditDialog (DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow, MapProperty replySettings, TechnicalWorkflowModule wfModule) {
		super(drawSurface);
		this.drawSurface = drawSurface;
		this.workflow = workflow;
		this.replySettings = replySettings;
		// A copy is taken so that variables created with the new-variable buttons do not touch the
		// workflow if the dialog is cancelled.
		this.variablesCopy = new CombinedScopeVariableDefinitions(workflow, drawSurface, wfModule).copy();
		this.allListenerWSCModules = WebServiceConnectorUtil.getAll_NonCallback_ListenerWSConnectorPropertiesMap(drawSurface, workflow, isReadOnly());
		buildDialog();
		setFields();
	}
	
	/**
	 * Returns false here, so every branch guarded by this check takes the non-El path: the
	 * response data panel is built and the output mode radio buttons are honoured.
	 */
	private boolean isInElMode(){
		return false;
	}
			
	@Override
	protected String getDialogTitle() {
		return getLangString("el.reply.settings.dialog.edit.title");
	}

	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// The output mode radio button exists only when the response data panel was built;
		// otherwise focus goes to the module combo.
		return useDataStreamOutputRB != null ? useDataStreamOutputRB : wsConnectorModuleCB;
	}
			
	@Override
	protected boolean validateDialog() {
		// Replying with the input data stream needs no further checks; saveProperties then strips
		// the variable reply keys. The variable copy is not saved on this path, so any variable
		// created meanwhile is dropped.
		if (!isInElMode() && useDataStreamOutputRB.isSelected()) {
			saveProperties();
			return true;
		}
		
		// Module selected? 
		if (noListenerAvailableString.equals(wsConnectorModuleCB.getSelectedItem())) {
			return false;
		}
		
		// Operation selected?
		if (getSelectedBindingOperation() == null) {
			return false;
		}
		
		if (getSelectedModule() == null) {
			return showError(wsConnectorModuleCB, "el.reply.settings.dialog.error.noModule");
		}
		
		// Normal Response Variable selected?
		if (normalResponseRB.isSelected()) {
			if (getSelectedNormalResponseVariableName() == null) {
				return showError(normalResponseVarCB, "el.reply.settings.dialog.error.noNormalVariable");
			}
		}
		
		if (errorResponseRB.isSelected()) {
			// Fault Name selected?
			if (errorResponseNameCB.getSelectedItem() == null) {
				return showError(errorResponseNameCB, "el.reply.settings.dialog.error.noErrorName");
			}
								
			// Error Response Variable selected?
			if (getSelectedErrorResponseVariableName() == null) {
				return showError(errorResponseVarCB, "el.reply.settings.dialog.error.noErrorVariable");
			}
		}
		
		// Properties are written first and the variable copy is saved afterwards, so a newly
		// created variable chosen as the response exists in the workflow together with the setting
		// that names it.
		saveProperties();
		variablesCopy.save(workflow, drawSurface);
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		// Rows are stacked top to bottom: the output mode choice, the reply-from-variable group,
		// and a correlations table that is added only when the workflow defines correlation sets.
		// When it is not added, correlationsTable stays null, which the listeners and
		// saveProperties check for.
		final JPanel mainPanel = new JPanel(new RowLayout());
		mainPanel.setBorder(INPUT_PANE_BORDER);

		if (!isInElMode()) {
			mainPanel.add(createResponseDataPanel());
		}		
		mainPanel.add(initCreateReplyFromVarPanel());
		
		final CorrelationSets workflowCorrelationSets = workflow.getCorrelationSets();
		if (!workflowCorrelationSets.isEmpty()) {
			DialogGroupPanel correlationsTablePanel = new DialogGroupPanel(BasePanel.getLangString("el.reply.settings.dialog.label.correlations"));
			correlationsTable = new CorrelationsTable(getCorrelations(), workflowCorrelationSets, true, isReadOnly());
			// Shows three rows: with a row height of 16 pixels the viewport is 48 pixels high, and
			// the width of 0 leaves the width to the layout.
			int correlationsTableHeight = 3 * correlationsTable.getRowHeight();
			correlationsTable.setPreferredScrollableViewportSize(new Dimension(0, correlationsTableHeight));
			
			correlationsTablePanel.addAsRow(new JScrollPane(correlationsTable));
			mainPanel.add(correlationsTablePanel);
		}
		
		return mainPanel;
	}
	
	/**
	 * Builds the output mode choice. Selecting the data stream disables the whole variable group
	 * and the correlations; selecting variable output enables the module combo again and reruns
	 * moduleSelected so that every other control gets its enabled state back from the current
	 * selections.
	 */
	private JPanel createResponseDataPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("el.reply.settings.dialog.panel.responseData")){
            @Override
            public String getComponentName(){
                return "ReponseData";
            }
        };
		
		useDataStreamOutputRB = IBISComponentFactory.createRadioButton(getLangString("el.reply.settings.dialog.label.useInputDataStream"))
				.withName("UseDataStreamOutput");
		useDataStreamOutputRB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events are handled, so the deselection event of the other button
				// does not run this work a second time.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					ComponentUtils.setEnableComponents(createReplyFromVarPanel, false);
					if (correlationsTable != null) {
						ComponentUtils.setEnableComponents(correlationsTable, false);
					}
					enableDisableOKButton();
				}
			}
		});
		
		useVarOutputRB = IBISComponentFactory.createRadioButton(getLangString("el.reply.settings.dialog.label.createOutputFromVariable"))
				.withName("UseVariableStreamOutput");
		useVarOutputRB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (!isReadOnly()) {					
						wsConnectorModuleCB.setEnabled(true);
						// moduleSelected ends in operationSelected, which replaces the variable
						// and fault models and so resets their selections; they are saved here and
						// put back afterwards. The error variable is restored last, because
						// selecting a fault triggers errorNameSelected, which rebuilds the error
						// variable list.
						Object normalVar = normalResponseVarCB.getSelectedItem();
						Object fault = errorResponseNameCB.getSelectedItem();
						Object errorVar = errorResponseVarCB.getSelectedItem();
						moduleSelected(getSelectedModule());
						normalResponseVarCB.setSelectedItem(normalVar);
						errorResponseNameCB.setSelectedItem(fault);
						errorResponseVarCB.setSelectedItem(errorVar);
						if (correlationsTable != null) {
							ComponentUtils.setEnableComponents(correlationsTable, true);
						}						
					}
					enableDisableOKButton();
				}
			}
		});
		
		ComponentUtils.group(useDataStreamOutputRB, useVarOutputRB);
		panel.addAsRow(useDataStreamOutputRB);
		panel.addAsRow(useVarOutputRB);
		
		return panel;
	}
	
	/**
	 * Builds the module, operation, response type and variable rows. The panel is kept in a field
	 * because the data stream listener disables all of its components.
	 */
	private JPanel initCreateReplyFromVarPanel() {
		createReplyFromVarPanel = new DialogGroupPanel(BasePanel.getLangString("el.reply.settings.dialog.panel.createResponseFromVar")){
            @Override
            public String getComponentName(){
                return "CreateResponseFromVarPanel";
            }
        };
		
		DialogGroupPanel moduleSelectionPanel = new DialogGroupPanel(BasePanel.getLangString("el.reply.settings.dialog.panel.listenermodule")){
            @Override
            public String getComponentName(){
                return "ListenerModulePanel";
            }
        };
		
		wsConnectorModuleCB = (IBISJComboBox) IBISComponentFactory.createComboBox(getEntriesForModuleComboBox())
				.withName("WSConnectorModuleName");
		// Fixed width of 330 pixels, keeping the combo's own preferred height.
		wsConnectorModuleCB.setPreferredSize(new Dimension(330, wsConnectorModuleCB.getPreferredSize().height));
		// Module entries are shown by module name, and the placeholder strings by their text.
		wsConnectorModuleCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof TechnicalWorkflowDrawElementValue) {
					setText(((TechnicalWorkflowDrawElementValue) value).getModuleData().getModuleName());
				} else if (value != null) {
					setText(value.toString());
				}
				return this;
			}
		});
		// Choosing the placeholder makes getSelectedModule return null, so moduleSelected clears
		// the operation list and disables the dependent controls.
		wsConnectorModuleCB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					moduleSelected(getSelectedModule());
				}				
			}
		});
		moduleSelectionPanel.addAsRow("el.reply.settings.dialog.label.module", wsConnectorModuleCB);
		createReplyFromVarPanel.addAsRow(moduleSelectionPanel);
		
		
		// Filled later by moduleSelected; until then it is empty and getSelectedBindingOperation
		// returns null.
		operationCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("OperationName");
		operationCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof BindingOperation) {
					setText(((BindingOperation) value).getName());
				} else if (value != null) {
					setText(value.toString());
				}
				return this;
			}
		});
		// Each operation choice rebuilds the normal variable list and the fault list to match that
		// operation's output and faults.
		operationCB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					operationSelected(getSelectedBindingOperation());	
				}								
			}
		});
		
		if (isInElMode()) {
			operationCB.setEnabled(false);
		}
		createReplyFromVarPanel.addAsRow("el.reply.settings.dialog.label.operation", operationCB);
								
		createReplyFromVarPanel.addAsRow(new JLabel(BasePanel.getLangString("el.reply.settings.dialog.label.typeOfResponse")));
		
		normalResponseRB = IBISComponentFactory.createRadioButton(getLangString("el.reply.settings.dialog.label.normalResponse"), true)
				.withName("NormalResponse");
		createReplyFromVarPanel.addAsRow(normalResponseRB);
		
		normalResponseVarCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("NormalResponseVariable");
		normalResponseVarCB.setRenderer(new MessageVariableListCellRenderer());
		
		newNormalResponseVarButton = createNewVariableButton();
		newNormalResponseVarButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Works only when the selected operation has an output message. The new variable's
				// type is restricted to that message, so after operationSelected re-reads the
				// variable copy the new name is in the normal variable list and can be selected.
				BindingOperation currentBindingOperation = getSelectedBindingOperation();
				if (currentBindingOperation != null && currentBindingOperation.getOperation() != null
						&& currentBindingOperation.getOperation().getOutput() != null
						&& currentBindingOperation.getOperation().getOutput().getMessage() != null) {
					Message outputMessage = currentBindingOperation.getOperation().getOutput().getMessage();
					String newVarName = addNewVariable(outputMessage);
					
					if (newVarName != null) {
						operationSelected(currentBindingOperation);
						selectVariableDefinition(newVarName, normalResponseVarCB);
					}
				}				
			}
			
		});
		
		DialogPanel normalResponseVarPanel = new DialogPanel();
		normalResponseVarPanel.addAsRow("el.reply.settings.dialog.label.normalResponseVariable", new DlgCellFilled(normalResponseVarCB), new DlgCellFixed(newNormalResponseVarButton));
		// The 22-pixel left inset places the variable row under its radio button.
		normalResponseVarPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
		createReplyFromVarPanel.addAsRow(normalResponseVarPanel);
		
		errorResponseRB = IBISComponentFactory.createRadioButton(getLangString("el.reply.settings.dialog.label.errorResponse"))
				.withName("ErrorResponse");
		createReplyFromVarPanel.addAsRow(errorResponseRB);
		
		errorResponseNameCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ErrorResponseName");
		// Fault entries are shown by fault name; any other value keeps the default text.
		errorResponseNameCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value,
						index, isSelected, cellHasFocus);
				if (value instanceof Fault) {
					setText(((Fault) value).getName());
				}
				return this;
			}
		});
		errorResponseNameCB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// JComboBox.setModel does not fire item events, so operationSelected calls
					// errorNameSelected itself after replacing the fault model; this listener
					// covers choices made by the user.
					errorNameSelected((Fault)errorResponseNameCB.getSelectedItem());
				}				
			}
		});

		errorResponseVarCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ErrorResponseVariable");
		errorResponseVarCB.setRenderer(new MessageVariableListCellRenderer());
		
		newErrorResponseVarButton = createNewVariableButton();
		newErrorResponseVarButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same flow as the normal response button, but the type is the selected fault's
				// message, and only the error variable list is rebuilt before the new variable is
				// selected.
				Fault fault = (Fault)errorResponseNameCB.getSelectedItem();
				if (fault != null && fault.getMessage() != null) {
					String newVarName = addNewVariable(fault.getMessage());
					
					if (newVarName != null) {
						errorNameSelected(fault);
						selectVariableDefinition(newVarName, errorResponseVarCB);
					}
				}					
			}

		});
		
		DialogPanel errorResponseVarPanel = new DialogPanel();
		errorResponseVarPanel.addAsRow("el.reply.settings.dialog.label.errorResponseName", errorResponseNameCB);
		errorResponseVarPanel.addAsRow("el.reply.settings.dialog.label.errorResponseVariable", new DlgCellFilled(errorResponseVarCB), new DlgCellFixed(newErrorResponseVarButton));
		errorResponseVarPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
		createReplyFromVarPanel.addAsRow(errorResponseVarPanel);
		
		// The normal radio button is also forced on by operationSelected whenever the operation
		// has no fault.
		ComponentUtils.group(normalResponseRB, errorResponseRB);
		
		return createReplyFromVarPanel;
	}
	
	/**
	 * Wraps each entry of the saved Correlations list as a Correlation; returns an empty list when
	 * replySettings is null or has no Correlations entry, which gives an empty table.
	 */
	public List<Correlation> getCorrelations() {
		final List<Correlation> correlations = new ArrayList<>();
		if (replySettings != null) {
			final ListProperty listProperty = (ListProperty) replySettings.get("Correlations");
			if (listProperty != null) {
				for (final IBISProperty correlationProperty : listProperty.getListValue()) {
					correlations.add(new Correlation((MapProperty) correlationProperty));
				}
			}
		}
		return correlations;
	}
		
	/**
	 * Resets the derived state and operation list only when the module differs from the current
	 * one or is null; choosing the same module again keeps the current operation selection. The
	 * enabled state and operationSelected run in every case, so the dependent combos always match
	 * the current selection. Example: the placeholder is chosen, module is null, the operation
	 * combo ends up empty and disabled, operationSelected(null) disables the response controls,
	 * and the OK button turns off under variable output.
	 */
	private void moduleSelected(TechnicalWorkflowDrawElementValue module) {
		if (module == null || !module.equals(selectedInboundModule)) {
			selectedInboundModule = null;
			currentWSDLDefinition = null;
			operationCB.removeAllItems();
			currentPartnerLink = null;
			
			// A module that is not in the listener map gives null here as well, leaving all
			// derived state null.
			final WSConnectorProperties connectorProperties = getListenerProperties(module);
						
			if (connectorProperties != null) {
				selectedInboundModule = module;
				
				// The partner link is recorded only when the listener is set to use one;
				// saveProperties stores either the partner link or the module name, based on this
				// value.
				if (connectorProperties.isUsePartnerLink()){
				    currentPartnerLink = connectorProperties.getPartnerLink();
				}
				
				if (!connectorProperties.isEndpointPropertiesNull() && connectorProperties.getEndpointProperties().getWSDLDefinition() != null) {
					currentWSDLDefinition = connectorProperties.getEndpointProperties().getWSDLDefinition();
				}
				
				// A new model is set instead of adding items one by one; DefaultComboBoxModel
				// selects the first entry, which is always a placeholder string, so no operation
				// counts as selected until one is picked or preselected below.
				operationCB.setModel(new DefaultComboBoxModel<Object>(getOperations().toArray(Object[]::new)));
				
				// Preselects the operation configured on the listener itself; when it is found,
				// setSelectedBindingOperation also removes the placeholder.
				String operationNameInProperties = connectorProperties.getOperation();
				if (StringUtil.isSet(operationNameInProperties)) {
					boolean operationFound = setSelectedBindingOperation(operationNameInProperties);
					if (!operationFound && isInElMode()){
						operationCB.insertItemAt(getLangString("el.reply.settings.dialog.listenerHasNoOperationWithOutput"), 0);
						operationCB.removeItem(pleaseChooseString);
					}
				}
			}
		}
		
		// The operation can be changed only when editing is allowed, variable output is chosen and
		// a listener was resolved.
		operationCB.setEnabled(!isReadOnly() && !isInElMode() && useVarOutputRB.isSelected() && selectedInboundModule != null);
		operationSelected(getSelectedBindingOperation());
	}
	
	private TechnicalWorkflowDrawElementValue getSelectedModule() {
		Object selectedItem = wsConnectorModuleCB.getSelectedItem();
		// Placeholder strings give null, which callers treat as no module chosen.
		return selectedItem instanceof TechnicalWorkflowDrawElementValue ? (TechnicalWorkflowDrawElementValue) selectedItem : null;
	}
	
	/**
	 * Under variable output, OK is disabled when the module combo holds only the no-listener entry
	 * or no binding operation is selected; otherwise it is enabled. The null check covers calls
	 * made before the OK button exists.
	 */
	private void enableDisableOKButton() {
		if (!isReadOnly() && getOkButton() != null) {
			boolean shouldBeEnabled = true;
			if (isInElMode() || useVarOutputRB.isSelected()) {
				if ((wsConnectorModuleCB.getItemCount() == 1 && noListenerAvailableString.equals(wsConnectorModuleCB.getItemAt(0)))
						|| getSelectedBindingOperation() == null){
					shouldBeEnabled = false;
				}
			}
			getOkButton().setEnabled(shouldBeEnabled);
		}
	}

	/**
	 * Selects the operation by name and removes the placeholder so it cannot be chosen again; the
	 * lists are refreshed in either case. Returns whether the name was found, which setFields uses
	 * to warn about a saved operation that no longer exists.
	 */
	private boolean setSelectedBindingOperation(String operationName) {
		int operationItemToSelect = getOperationItemIndex(operationName);
		if (operationItemToSelect > -1) {
			operationCB.setSelectedIndex(operationItemToSelect);
			operationCB.removeItem(pleaseChooseString);
			operationSelected(getSelectedBindingOperation());
			return true;
		} else {
			operationSelected(getSelectedBindingOperation());
			return false;
		}
	}

	/**
	 * Lists only binding operations that have a binding output, since only those can be replied
	 * to, with a string entry in front: the placeholder if any remain, a no-output notice if the
	 * binding has operations but none with output, and a no-operation notice otherwise. Example:
	 * three operations, two with output, gives the placeholder followed by those two.
	 */
	protected List<Object> getOperations() {
		final List<Object> operations = new ArrayList<>();
		if (currentWSDLDefinition != null && currentWSDLDefinition.getBinding() != null) {
			final List<BindingOperation> bindingOperations = currentWSDLDefinition.getBinding().getBindingOperations();
			for (final BindingOperation bindingOperation : bindingOperations) {
				if (bindingOperation.getBindingOutput() != null) {
					operations.add(bindingOperation);
				}
			}
			if (!operations.isEmpty()) {
				operations.add(0, pleaseChooseString);
			} else if (!bindingOperations.isEmpty()) {
				operations.add(0, getLangString("el.reply.settings.dialog.noOperationWithOutput"));
			} else {
				operations.add(0, getLangString("el.reply.settings.dialog.noOperation"));
			}
		} else {
			operations.add(0, getLangString("el.reply.settings.dialog.noOperation"));
		}
		return operations;
	}

	/**
	 * Scans every entry without stopping early, so with duplicate names the last match wins;
	 * string entries are skipped, and -1 means not found.
	 */
	private int getOperationItemIndex(String operationName){
		int operationItemIndex = -1;
		for (int i = 0; i < operationCB.getItemCount(); i++) {
			if(operationCB.getItemAt(i)!=null && operationCB.getItemAt(i) instanceof BindingOperation){
				final BindingOperation bindingOperation = (BindingOperation) operationCB.getItemAt(i);
				if (bindingOperation != null && bindingOperation.getName().equals(operationName)) {
					operationItemIndex = i;
				}	
			}
		}		
		return operationItemIndex;
	}

	protected BindingOperation getSelectedBindingOperation() {
		BindingOperation bindingOperation = null;
		if(operationCB.getSelectedItem() instanceof BindingOperation){
			bindingOperation = (BindingOperation) operationCB.getSelectedItem();
		}
		return bindingOperation;
	}
	
	/**
	 * Rebuilds the normal variable and fault models, then enables each control from the operation:
	 * variable controls need an output, fault controls need binding faults, and null disables all
	 * of them. Without faults the normal radio button is forced on; otherwise the error variables
	 * are filled for the fault the new model selected first. Example: an operation with output and
	 * no faults leaves only the normal controls enabled.
	 */
	private void operationSelected(BindingOperation selectedOperation) {
		normalResponseVarCB.setModel(new DefaultComboBoxModel<Object>(getNormalResponseVariables(selectedOperation).toArray(Object[]::new)));
		
		errorResponseNameCB.setModel(new DefaultComboBoxModel<Fault>(getErrors(selectedOperation).toArray(Fault[]::new)));
		
		normalResponseVarCB.setEnabled(selectedOperation != null && operationHasOutput(selectedOperation));
		newNormalResponseVarButton.setEnabled(selectedOperation != null && operationHasOutput(selectedOperation));
		
		errorResponseNameCB.setEnabled(selectedOperation != null && operationHasFault(selectedOperation));
		
		errorResponseVarCB.setEnabled(selectedOperation != null && operationHasFault(selectedOperation));
		newErrorResponseVarButton.setEnabled(selectedOperation != null && operationHasFault(selectedOperation));
		
		normalResponseRB.setEnabled(selectedOperation != null);
		errorResponseRB.setEnabled(selectedOperation != null && operationHasFault(selectedOperation));
		
		if (!operationHasFault(selectedOperation)) {
			normalResponseRB.setSelected(true);
		} else {
			errorNameSelected((Fault)errorResponseNameCB.getSelectedItem());
		}
		
		enableDisableOKButton();
	}
	
	private void errorNameSelected(Fault selectedFault) {
		// A null fault gives only the no-matching-variable string.
		errorResponseVarCB.setModel(new DefaultComboBoxModel<Object>(getErrorResponseVariables(selectedFault).toArray(Object[]::new)));
	}

	private boolean operationHasFault(BindingOperation bindingOperation) {
		return bindingOperation != null 
			&& bindingOperation.getBindingFaults() != null 
			&& !bindingOperation.getBindingFaults().isEmpty();
	}
	
	private boolean operationHasOutput(BindingOperation bindingOperation) {
		return bindingOperation != null && bindingOperation.getBindingOutput() != null; 
	}	
		
	/**
	 * Null when a placeholder string is selected, which validateDialog reports as a missing
	 * variable.
	 */
	private String getSelectedNormalResponseVariableName() {
		VariableDefinition varDef = getSelectedVariableDefinition(normalResponseVarCB);
		if(varDef != null){
			return varDef.getName();
		}
		return null;		
	}
	
	private String getSelectedErrorResponseVariableName() {
		VariableDefinition varDef = getSelectedVariableDefinition(errorResponseVarCB);
		if(varDef != null){
			return varDef.getName();
		}
		return null;		
	}
	
	/**
	 * Modules follow the key order of the listener map, with the choose placeholder in front, or
	 * only the no-listener entry when the map is empty.
	 */
	private List<Object> getEntriesForModuleComboBox() {
		final List<Object> moduleEntries = new ArrayList<>();
		for (final TechnicalWorkflowDrawElementValue module : allListenerWSCModules.keySet()) {
			moduleEntries.add(module);
		}
		if (!moduleEntries.isEmpty()) {
			moduleEntries.add(0, pleaseChooseString);
		} else {
			moduleEntries.add(0, noListenerAvailableString);
		}
		return moduleEntries;
	}
	
	/**
	 * Returns a module only when exactly one listener has that name; with no match or with
	 * duplicates (say two listeners named the same) it returns null, and setFields falls back to
	 * matching by operation and variable type.
	 */
	private TechnicalWorkflowDrawElementValue getUniqueListenerModule(String moduleName){
		TechnicalWorkflowDrawElementValue module = null;
		for (final TechnicalWorkflowDrawElementValue moduleInLoop : allListenerWSCModules.keySet()){
			if(moduleInLoop.getModuleData().getModuleName().equals(moduleName)){
				if(module != null){
					return null;
				}
				module = moduleInLoop;
			}
		}	
		return module;
	}	
		
	private WSConnectorProperties getListenerProperties(TechnicalWorkflowDrawElementValue module) {
		if (module == null) {
			return null;
		}
		return allListenerWSCModules.get(module);
	}
	
	/**
	 * Keeps the Message-kind variables whose type name equals the QName of the operation's output
	 * message, sorted without regard to case. If none match, the list holds only a notice string,
	 * so the combo is never empty and selecting the notice counts as no variable.
	 */
	private List<Object> getNormalResponseVariables(BindingOperation bindingOperation) {
		final List<Object> result = new ArrayList<>();
		
		if (bindingOperation != null && bindingOperation.getOperation() != null && bindingOperation.getOperation().getOutput() != null
				&& bindingOperation.getOperation().getOutput().getMessage() != null) {
			Message outputMessage = bindingOperation.getOperation().getOutput().getMessage();
			List<VariableDefinition> varDefList = variablesCopy.getVariableDefinitionsList();
			Collections.sort(varDefList, VariableDefinition.CASE_INSENSITIVE_ORDER);
			for (VariableDefinition variableDefinition : varDefList) {
				if (variableDefinition.getVariableType().getKind() == VariableType.Kind.Message 
						&& variableDefinition.getVariableType().getTypeName().equals(outputMessage.getQName())) {
					result.add(variableDefinition);
				}
			}			
		}
		
		if (result.isEmpty()) {
			result.add(BasePanel.getLangString("el.reply.settings.dialog.noVariableWithMatchingType"));
		}		
		
		return result;
	}
	
	/**
	 * Only faults that have a message are listed, since the error variable is matched against that
	 * message; the order is that of the operation's fault map.
	 */
	private List<Fault> getErrors(BindingOperation bindingOperation) {
		final List<Fault> result = new ArrayList<>();
		
		if (bindingOperation != null && bindingOperation.getOperation() != null 
				&& bindingOperation.getOperation().getFaults() != null) {
			Map<String,Fault> faults = bindingOperation.getOperation().getFaults();
			for (Fault fault : faults.values()) {
				if (fault.getMessage() != null) {
					result.add(fault);
				}
			}		
		}
				
		return result;
	}
	
	/**
	 * Same matching as for the normal response, but against the fault message's QName.
	 */
	private List<Object> getErrorResponseVariables(Fault fault) {
		List<Object> result = new ArrayList<>();
		
		if (fault != null && fault.getMessage() != null) {							
			List<VariableDefinition> varDefList = variablesCopy.getVariableDefinitionsList();
			Collections.sort(varDefList, VariableDefinition.CASE_INSENSITIVE_ORDER);
			for (VariableDefinition variableDefinition : varDefList) {
				if (variableDefinition.getVariableType().getKind() == VariableType.Kind.Message 
						&& variableDefinition.getVariableType().getTypeName().equals(fault.getMessage().getQName())){					
					result.add(variableDefinition);					
				}
			}					
		}
		
		if (result.isEmpty()) {
			result.add(BasePanel.getLangString("el.reply.settings.dialog.noVariableWithMatchingType"));
		}
		
		return result;
	}
	
	/**
	 * Null when nothing or a notice string is selected.
	 */
	protected VariableDefinition getSelectedVariableDefinition(JComboBox variableNameSelector) {
		VariableDefinition varDef = null;
		if (variableNameSelector.getSelectedItem() != null && variableNameSelector.getSelectedItem() instanceof VariableDefinition) {
			return (VariableDefinition) variableNameSelector.getSelectedItem();
		}
		return varDef;
	}
	
	/**
	 * Selects the first entry that is a definition with this name or a string equal to it. If none
	 * matches, an error naming the variable is shown and focus moves to the combo. When setFields
	 * restores a saved variable that is missing or has another type, this error appears as the
	 * dialog opens.
	 */
	protected boolean selectVariableDefinition(String variableName, JComboBox variableNameSelector) {
		boolean selected = false;
		for (int i = 0; i < variableNameSelector.getItemCount(); i++) {			
			VariableDefinition varDefInLoop = null;
			if (variableNameSelector.getItemAt(i) instanceof VariableDefinition) {
				varDefInLoop = (VariableDefinition)variableNameSelector.getItemAt(i);
				if (varDefInLoop.getName().equals(variableName)) {
					 variableNameSelector.setSelectedIndex(i);
					 selected = true;
					 break;
				}
			} else if (variableNameSelector.getItemAt(i) instanceof String) {
				if (variableName.equals(variableNameSelector.getItemAt(i))) {
					variableNameSelector.setSelectedIndex(i);
					selected = true;
					break;
				}
			}
		}		
		if (!selected) {
			IBISMessage.getInstance().showError(this, getLangString("el.reply.settings.dialog.varUndef", new String[] {variableName}));
			requestFocus(variableNameSelector);
		}
		return selected;
	}
					
	/**
	 * Looks the fault up on the abstract operation of the selected binding operation; null when no
	 * operation is selected or the name is null.
	 */
	private Fault getFault(String faultName) {
		Fault fault = null;
		BindingOperation currentBindingOperation = getSelectedBindingOperation();
		if(currentBindingOperation != null && faultName != null){
			fault = currentBindingOperation.getOperation().getFault(faultName);
		}
		return fault;
	}
		
	/**
	 * Opens the variable dialog on the working copy, restricted to a message type built from the
	 * message and the current WSDL and prefilled with a default name. isCanceled is read right
	 * after setVisible returns; on success the saved definition is marked with the NewAttribute
	 * instance and its name is returned, otherwise null.
	 */
	private String addNewVariable(Message message) {
		MessageType messageType = new MessageType(message, currentWSDLDefinition);
		VariableDefinitionDialog dialog = new VariableDefinitionDialog(this, variablesCopy, workflow.getSchemas(), workflow, drawSurface);
		dialog.restrictTypeSelectionTo(messageType);
		dialog.useDefaultVariableName();
				
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		
		String newVariableName = null;
		if (!dialog.isCanceled()) {
			VariableDefinition addedVariable = dialog.saveData();
			addedVariable.setAttribute(WorkflowVariableDefinition.NewAttribute.getInstance());				
			newVariableName = addedVariable.getName();
		}
		
		return newVariableName;
	}
	
	/**
	 * Returns false here; subclasses may override it, and the many read-only branches depend on
	 * it.
	 */
	protected boolean isReadOnly() {
		return false;
	}

	/**
	 * Restores the controls from replySettings. The listener is resolved by partner link plus
	 * operation when both are stored; otherwise by a unique InboundModuleName, and failing that by
	 * operation and variable type. Then come the module, the operation, the response type and
	 * variable, and the output mode last. Example: PartnerLink P and Operation op select the
	 * listener that uses partner link P with operation op.
	 */
	private void setFields() {
		String partnerLinkName = null;
		if (replySettings.containsProperty("PartnerLink")) {
			partnerLinkName = replySettings.get("PartnerLink").getStringValue();
		}
		String operationName = null;
		if (replySettings.containsProperty("Operation")) {
			operationName = replySettings.get("Operation").getStringValue();
		}
		
		// lookup listener module
		TechnicalWorkflowDrawElementValue listenerToSelect = null;
		if(partnerLinkName != null && operationName != null){
			for (Map.Entry<TechnicalWorkflowDrawElementValue,WSConnectorProperties> listenerModuleEntry : allListenerWSCModules.entrySet()) {
				WSConnectorProperties listenerProperties = listenerModuleEntry.getValue();
				// There is no break, so if several listeners match, the last one in map order is
				// chosen.
				if (listenerProperties.isUsePartnerLink() && partnerLinkName.equals(listenerProperties.getPartnerLink()) && operationName.equals(listenerProperties.getOperation())) {
					listenerToSelect = listenerModuleEntry.getKey();
				}
			}	
		}else if(replySettings.get("InboundModuleName") != null){			
			String listenerModuleName = replySettings.get("InboundModuleName").getStringValue();			
			// check for unique listener
			listenerToSelect = getUniqueListenerModule(listenerModuleName);
			if(listenerToSelect == null){
				Tracer.debug("listener '" + listenerModuleName + "' not found - checking other modules");
				listenerToSelect = findMatchingListenerBasedOnOperationAndVariables();
			}
		}
		
		// select listener
		if (listenerToSelect != null) {
			wsConnectorModuleCB.setSelectedItem(listenerToSelect);
			// The placeholder is removed only when the combo really took the module; a module that
			// is not among its entries leaves the selection unchanged and is only traced.
			if (listenerToSelect.equals(wsConnectorModuleCB.getSelectedItem())) {				
				wsConnectorModuleCB.removeItem(pleaseChooseString);
			} else {
				Tracer.warn("listener " + listenerToSelect + " not found in combobox");
			}
		} else {
			// A stored operation with no resolvable listener means the saved reply cannot be
			// shown, so the user is told; the combo falls back to its first entry.
			if (StringUtil.isSet(operationName)){
				IBISMessage.getInstance().showError(this, getLangString("el.reply.settings.dialog.noMatchingModuleFound"));
			}
			if(isReadOnly()){
				wsConnectorModuleCB.setSelectedItem(null);
			}else{
				wsConnectorModuleCB.setSelectedIndex(0);
			}
		}
		// Called explicitly because no item event fires when the selection does not change, for
		// example when the placeholder stays selected; if the item listener already handled the
		// same module, this call skips the reset and only refreshes.
		moduleSelected(listenerToSelect);
		
		// select operation
		if (StringUtil.isSet(operationName)) {
			boolean operationFound = setSelectedBindingOperation(operationName);		
			if (!operationFound) {
				IBISMessage.getInstance().showWarning(this, getLangString("WebServiceSettingsDialog.Error.OperationDoesNotExist", new String[] { operationName }));
				if(isReadOnly()){
					// Making the combo editable for a moment lets it show an operation name that
					// is not in its list, then it is locked again.
					operationCB.setEditable(true);
					operationCB.setSelectedItem(operationName);
					operationCB.setEditable(false);
				}
			}						
		}
		
		// select response type & response variable
		if (listenerToSelect != null || isReadOnly()) {
			// A non-empty Fault entry means an error response was saved. The fault is selected and
			// its variable list is built before the stored variable is looked up in that list.
			if(replySettings.containsProperty("Fault") && StringUtil.isSet(replySettings.get("Fault").getStringValue())){
				errorResponseRB.setSelected(true);
				Fault fault = getFault(replySettings.get("Fault").getStringValue());
				errorResponseNameCB.setSelectedItem(fault);
				errorNameSelected(fault);
				if (getSelectedBindingOperation() != null && replySettings.containsProperty("IncomingMsgVariable")) {
					String varName = replySettings.get("IncomingMsgVariable").getStringValue();
					selectVariableDefinition(varName, errorResponseVarCB);
				}
			} else {
				normalResponseRB.setSelected(true);									
				if (getSelectedBindingOperation() != null && replySettings.containsProperty("IncomingMsgVariable")) {
					String varName = replySettings.get("IncomingMsgVariable").getStringValue();
					selectVariableDefinition(varName, normalResponseVarCB);
				}					
			}
		}
		
		// The output mode is set last because its listeners act on the filled combos: variable
		// output reruns moduleSelected and keeps the restored selections, while the data stream
		// choice disables the variable group.
		if (!isInElMode()) {
			if (replySettings.containsProperty("IncomingMsgVariable")) {
				useVarOutputRB.setSelected(true);				
			} else {
				useDataStreamOutputRB.setSelected(true);				
			}
		}
		
		enableDisableOKButton();
	}
	
	/**
	 * Fallback when no listener has the saved module name. The saved variable is looked up in the
	 * workflow's own definitions, not the copy. The first listener whose binding has an operation
	 * with the saved name and an output message of the variable's message type is returned. Null
	 * when the operation or variable is missing or the variable is not of message kind.
	 */
	private TechnicalWorkflowDrawElementValue findMatchingListenerBasedOnOperationAndVariables() {
		String operationName = null;
		if (replySettings.containsProperty("Operation")) {
			operationName = replySettings.get("Operation").getStringValue();
		}
		
		VariableDefinition incomingVar = null;
		if (replySettings.containsProperty("IncomingMsgVariable")) {
			String varName = replySettings.get("IncomingMsgVariable").getStringValue();
			incomingVar = workflow.getVariableDefinitions().getVariableDefinition(varName);
		}
		
		if (operationName != null && incomingVar != null && incomingVar.getVariableType().isOfMessageKind()) {
			QName wsdlMessageName = incomingVar.getVariableType().getTypeName();
			for (Map.Entry<TechnicalWorkflowDrawElementValue,WSConnectorProperties> listenerModuleEntry : allListenerWSCModules.entrySet()) {			
				WSConnectorProperties connectorProperties = listenerModuleEntry.getValue();
				if (!connectorProperties.isEndpointPropertiesNull()	&& connectorProperties.getEndpointProperties().getWSDLDefinition() != null) {
					EndpointPropertiesWSDLDefinition wsdlDefinition = connectorProperties.getEndpointProperties().getWSDLDefinition();
					if (wsdlDefinition.getBinding() != null) {
						List<BindingOperation> bindingOperations = wsdlDefinition.getBinding().getBindingOperations();
						for (BindingOperation bindingOperation : bindingOperations) {
							if (operationName.equals(bindingOperation.getName()) && bindingOperation.getOperation() != null 
									&& bindingOperation.getOperation().getOutput() != null
									&& bindingOperation.getOperation().getOutput().getMessage() != null
									&& wsdlMessageName.equals(bindingOperation.getOperation().getOutput().getMessage().getQName())) {
								return listenerModuleEntry.getKey();
							}
						}
					}
				}				
			}
		}
		return null;
	}
	
	/**
	 * For the data stream reply every variable reply key is removed. Otherwise ReplyMode is set to
	 * SOAPMessage, and either PartnerLink or InboundModuleName is stored, never both. The
	 * operation name, and the fault name for an error response, are dereferenced, which relies on
	 * validateDialog having checked them first. Example: normal response variable resp on
	 * operation getX through partner link PL stores PartnerLink PL, Operation getX and
	 * IncomingMsgVariable resp, and removes Fault and InboundModuleName.
	 */
	private void saveProperties() {	
		if (!isInElMode() && useDataStreamOutputRB.isSelected()) {
			replySettings.removeProperty("PartnerLink");
			replySettings.removeProperty("Operation");
			replySettings.removeProperty("IncomingMsgVariable");
			replySettings.removeProperty("Fault");
			replySettings.removeProperty("Correlations");
			replySettings.removeProperty("InboundModuleName");
		} else {
			replySettings.setProperty(new StringProperty("ReplyMode", "SOAPMessage"));
			
			if (StringUtil.isSet(currentPartnerLink)) {
				replySettings.setProperty(new StringProperty("PartnerLink", currentPartnerLink));
				replySettings.removeProperty("InboundModuleName");
			} else {
				replySettings.removeProperty("PartnerLink");
				// Without a partner link or a resolved module, any existing InboundModuleName is
				// left unchanged.
				if (selectedInboundModule != null) {
					replySettings.setProperty(new StringProperty("InboundModuleName", selectedInboundModule.getModuleData().getModuleName()));
				}
			}
			
			replySettings.setProperty(new StringProperty("Operation", getSelectedBindingOperation().getName()));
			
			if (normalResponseRB.isSelected()) {
				replySettings.removeProperty("Fault");
				replySettings.setProperty(new StringProperty("IncomingMsgVariable", getSelectedNormalResponseVariableName()));
			} else {
				replySettings.setProperty(new StringProperty("Fault", ((Fault)errorResponseNameCB.getSelectedItem()).getName()));
				replySettings.setProperty(new StringProperty("IncomingMsgVariable", getSelectedErrorResponseVariableName()));				
			}
			
			// Without a table, which happens when the workflow has no correlation sets, any stored
			// correlations are dropped.
			if (correlationsTable != null) {
				final ListProperty listProperty = new ListProperty("Correlations");
				for (Correlation correlation : correlationsTable.getCorrelations()) {
					Tracer.debug("saveProperties(): adding correlation " + correlation);
					listProperty.addProperty(correlation.getMapProperty());
				}
				replySettings.setProperty(listProperty);				
			} else {
				replySettings.removeProperty("Correlations");
			}
		}				
	}
	
	/**
	 * Creates both new-variable buttons, so they share the icon, label key and component name.
	 */
	protected final RolloverButton createNewVariableButton() {		
		return (RolloverButton)IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_NEW, 
				getLangString("el.reply.settings.dialog.button.newVariable")).withName("NewVariable");
	}
						
	/**
	 * Definitions are shown by display name with the message icon; the no-matching-variable notice
	 * is shown without an icon.
	 */
	protected static class MessageVariableListCellRenderer extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);		

			if (value instanceof VariableDefinition) {
				VariableDefinition varDef = (VariableDefinition)value;
				setText(varDef.getDisplayName());
			}
			
			if (value != null && !BasePanel.getLangString("el.reply.settings.dialog.noVariableWithMatchingType").equals(value)) {
				setIcon(VariableDefinitionsTable.MESSAGE_ICON);
			} else {
				setIcon(null);
			}
			
			return this;
		}

	}
	
    /**
     * Fixed component name for this dialog, matching the names given to its sub-panels.
     */
    public String getComponentName(){
        return "EditReplySettings";
    }
	
}
