/*
 * Edits a partner management configuration in a modal frame built from five group panels:
 * direction, ID source, supported formats, supported protocols and additional parameters. The
 * constructor stores the configuration and the protocol and parameter-type lists, builds the
 * widgets, then copies the configuration into them with fillDialogFields. Choosing inbound or
 * outbound shows or hides the ID panel and swaps the protocol choices, and a crumb listener keeps
 * the protocol combo box free of names already chosen. When the dialog is validated, saveValues
 * writes the widgets back into the same configuration object, and getConfiguration then serialises
 * that object.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.SortedComboBoxModel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.crumbcomponent.AbstractCrumbPane;
import com.velnonex.ibis.configuration.ui.crumbcomponent.Crumb;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbListener;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.ObjectArrayTableModel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.partnermanagement.PartnerManagementServerConfig;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The configuration given to the constructor is edited in place: saveValues mutates it, and
 * getConfiguration reads from that same instance.
 */
public class EditPartnerManagementConfigurationDialog extends AbstractFrame {

	// <editor-fold defaultstate="collapsed" desc=" Constants, Constructors, Fields ">

	protected final DrawSurface drawSurface;

	/**
	 * The panels are kept as fields so the direction listener can show or hide idPanel after
	 * construction.
	 */
	protected DialogGroupPanel typePanel;
	protected DialogGroupPanel idPanel;
	protected DialogGroupPanel supportedFormatsPanel;
	protected DialogGroupPanel supportedProtocolsPanel;
	protected DialogGroupPanel additionalParametersPanel;

	/**
	 * The direction buttons decide both configuration flags in saveValues and which protocol list
	 * the combo box offers.
	 */
	private IBISJRadioButton inbound;
	private IBISJRadioButton outbound;
	/**
	 * These two buttons choose where an outbound partner ID comes from: an XPath typed into
	 * xmlElement, or a variable picked in wfspComboBox.
	 */
	private IBISJRadioButton dataRadioButton;
	private IBISJRadioButton wfspRadioButton;
	private IBISJTextArea xmlElement;
	private VariableDefinitionsComboBox wfspComboBox;

	/**
	 * The crumbs in formatsPane are what gets saved; the text field and button only feed new
	 * crumbs into it.
	 */
	private CrumbPane formatsPane;
	private IBISJTextField newFormatField;
	private IBISJButton newFormatButton;

	/**
	 * protocolsPane and newProtocolCB hold complementary sets of names, kept in step by the crumb
	 * listener and by setProtocols.
	 */
	private CrumbPane protocolsPane;
	private IBISJComboBox newProtocolCB;
	private IBISJButton newProtocolButton;

	private AdditionalParametersTable additionalParametersTable;

	private PartnerManagementConfiguration partnerManagementConfiguration;
	/**
	 * Either list may be null; setProtocols checks for null before looking up a crumb name in it.
	 */
	private String[] supportedInboundProtocols;
	private String[] supportedOutboundProtocols;
	private String[] supportedParameterTypes;
	/**
	 * Set through setXpathNamespaces and replaced by the namespaces returned from each XPath
	 * assistant run that is not cancelled.
	 */
	private Map<String, String> xpathNamespaces;
	private final VariableDefinitions variableDefinitions;

	/** Base Constructor */
	public EditPartnerManagementConfigurationDialog(DrawSurface drawSurface,
			PartnerManagementConfiguration partnerManagementConfiguration,
			String[] supportedInboundProtocols,
			String[] supportedOutboundProtocols,
			String[] supportedParameterTypes,
			VariableDefinitions variableDefinitions) {
		super(drawSurface, true);
		this.drawSurface = drawSurface;
		this.partnerManagementConfiguration = partnerManagementConfiguration;
		this.supportedInboundProtocols = supportedInboundProtocols;
		this.supportedOutboundProtocols = supportedOutboundProtocols;
		this.supportedParameterTypes = supportedParameterTypes;
		this.variableDefinitions = variableDefinitions;
		
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		
		// The widgets must exist before fillDialogFields runs, because it selects radio buttons
		// and adds crumbs, which fires listeners that touch idPanel, protocolsPane and
		// newProtocolCB.
		buildDialog();
		fillDialogFields();
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getDialogTitle() {
		return getLangString("PartnerManagement.dialog.edit.title");
	}

	/** {@inheritDoc} */
	@Override
	protected String getDialogDescription() {
		return getLangString("PartnerManagement.dialog.edit.description");
	}
	
	/** {@inheritDoc} */
	@Override
	protected JComponent getFirstFocusComponent() {
		return inbound;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateDialog() {
		// Checking and saving are one step, and the configuration is changed while the checks run:
		// if the formats check fails, the direction and ID have already been written; if the
		// protocols check fails, the formats have too.
		return saveValues();
	}

	/**
	 * @return the edited configuration as map property
	 */
	public MapProperty getConfiguration() {
		return partnerManagementConfiguration.asMapProperty();
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Init Dialog ">

	private void fillDialogFields() {
		// Selecting a direction fires the shared item listener, which sets idPanel visibility and
		// calls setProtocols. The pane is still empty at that point, so the protocols added at the
		// end of this method are not filtered; each crumbAdded event then removes its name from
		// the new combo model.
		if (partnerManagementConfiguration.isInbound()) {
			inbound.setSelected(true);
		} else {
			outbound.setSelected(true);
			// An ID source is only restored for outbound configurations; for inbound the ID
			// widgets keep their initial state.
			if (partnerManagementConfiguration.isReadIDFromDataStream()) {
				dataRadioButton.setSelected(true);
				xmlElement.setText(partnerManagementConfiguration.getIdValue());
			} else {
				wfspRadioButton.setSelected(true);
				wfspComboBox.setSelectedVariable(partnerManagementConfiguration.getIdValue());
			}
		}

		formatsPane.addCrumbs(partnerManagementConfiguration.getSupportedFormats());
		protocolsPane.addCrumbs(partnerManagementConfiguration.getSupportedProtocols());
		// setValues appends rows without clearing, so this relies on the table being new.
		additionalParametersTable.setValues(partnerManagementConfiguration.getAdditionalParameters());
	}

	private boolean saveValues() {

		partnerManagementConfiguration.setInbound(inbound.isSelected());
		partnerManagementConfiguration.setOutbound(outbound.isSelected());

		// The ID is written only for outbound. For inbound, the configuration keeps whatever ID
		// settings it already had.
		if (outbound.isSelected()) {
			if (dataRadioButton.isSelected()) {
				partnerManagementConfiguration.setReadIDFromDataStream(xmlElement.getText());
			} else {
				partnerManagementConfiguration.setReadIDFromVariable(wfspComboBox.getSelectedVariableName());
			}
		}
		
		// An empty crumb list ends validation. The result of showError, pointed at the input field
		// that would add an item, becomes the result of saveValues.
		if (formatsPane.getCrumbs().isEmpty()) {
			return showError(newFormatField, "PartnerManagement.dialog.supportedFormatsPanel.noItemError");
		}
		partnerManagementConfiguration.setSupportedFormats(formatsPane.getCrumbNames());

		if (protocolsPane.getCrumbs().isEmpty()) {
			return showError(newProtocolCB, "PartnerManagement.dialog.supportedProtocolsPanel.noItemError");
		}
		partnerManagementConfiguration.setSupportedProtocols(protocolsPane.getCrumbNames());
		
		// Duplicate names are rejected before anything from the table is written. Blank names are
		// ignored by both this check and getValues.
		if (!additionalParametersTable.parameterNamesAreUnique()) {
			return showError(additionalParametersTable, "PartnerManagement.dialog.additionalParametersPanel.table.nameNotUniqueError");
		}

		partnerManagementConfiguration.setAdditionalParameters(additionalParametersTable.getValues());

		return true;
	}


	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Init Components ">

	/** {@inheritDoc} */
	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		// Each panel is assigned to its field as it is created. The listener made in
		// createTypePanel refers to idPanel, which is created next; that listener only runs once
		// the user or fillDialogFields selects a button.
		panel.add(typePanel = createTypePanel());
		panel.add(idPanel = createIdPanel());
		panel.add(supportedFormatsPanel = createSupportedFormatsPanel(), "fix");
		panel.add(supportedProtocolsPanel = createSupportedProtocolsPanel(), "fix");
		panel.add(additionalParametersPanel = createAdditionalParametersPanel(), "fill");
		return panel;
	}

	private DialogGroupPanel createTypePanel() {
		// Both radio buttons share this listener, so it also runs for the deselected button. It
		// reads the current selection rather than the event. With inbound selected, it hides the
		// ID panel and limits the protocols to the inbound list.
		ItemListener il = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (inbound.isSelected()) {
					idPanel.setVisible(false);
					setProtocols(PartnerManagementServerConfig.ProtocolType.INBOUND);
				} else if (outbound.isSelected()) {
					idPanel.setVisible(true);
					setProtocols(PartnerManagementServerConfig.ProtocolType.OUTBOUND);
				}
			}
		};

		inbound = IBISComponentFactory.createRadioButton(
				getLangString("PartnerManagement.dialog.typePanel.inbound"))
				.withName("Inbound");
		outbound = IBISComponentFactory.createRadioButton(
				getLangString("PartnerManagement.dialog.typePanel.outbound"))
				.withName("Outbound");
		ComponentUtils.group(inbound, outbound);

		inbound.addItemListener(il);
		outbound.addItemListener(il);

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PartnerManagement.dialog.typePanel.title"));
		panel.addAsRow(inbound, outbound);
		return panel;
	}

	private DialogGroupPanel createIdPanel() {
		// The combo box starts hidden; only the change listener on wfspRadioButton makes it
		// visible.
		wfspComboBox = new VariableDefinitionsComboBox(
				variableDefinitions);
		wfspComboBox.setEditable(true);
		wfspComboBox.setVisible(false);

		dataRadioButton = IBISComponentFactory.createRadioButton(
				"D", true)
				.withName("Data");
		wfspRadioButton = IBISComponentFactory.createRadioButton("V")
				.withName("WorkflowVariables");
		ComponentUtils.group(dataRadioButton, wfspRadioButton);

		xmlElement = IBISComponentFactory.createTextArea(1, 35)
				.withName("XML");
		// The browse action opens the XPath assistant with the current text. A cancel returns
		// null, which fails the isSet test, so the typed XPath stays as it was.
		final JComponent xmlElementComponent = new BrowsableTextComponent(
				xmlElement,
				getLangString("PartnerManagement.dialog.idPanel.chooseXML"),
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String currentXPath = xmlElement.getText();
						String element = openXMLElement(currentXPath);

						if (StringUtil.isSet(element)) {
							xmlElement.setText(element);
						}
					}
				});
		xmlElementComponent.setPreferredSize(new Dimension(20, 20));

		// Show either the XPath input or the variable selection
		wfspRadioButton.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				// A ChangeListener also fires on rollover and press, but that does no harm because
				// visibility is recomputed from the selection each time.
				wfspComboBox.setVisible(wfspRadioButton.isSelected());
				xmlElementComponent.setVisible(!wfspRadioButton.isSelected());
			}
		});

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("PartnerManagement.dialog.idPanel.title"));
		// A horizontal BoxLayout replaces the panel's layout: the two buttons, a 3-pixel gap, then
		// both inputs, of which the change listener keeps one hidden.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(dataRadioButton);
		panel.add(wfspRadioButton);
		panel.add(Box.createHorizontalStrut(3));
		panel.add(xmlElementComponent);
		panel.add(wfspComboBox);

		return panel;
	}
	
	public void setXpathNamespaces(Map<String, String> namespaces) {
		xpathNamespaces = namespaces;
	}
	
	public Map<String, String> getXpathNamespaces() {
		return xpathNamespaces;
	}

	/**
	 * Opens the XPath assistant with the given XPath, the stored namespaces and the current
	 * workflow's XPath version, and with the variables panel disabled. Returns null when cancelled
	 * and "" when the dialog yields no XPath. Otherwise it returns the new XPath and, as a side
	 * effect, replaces xpathNamespaces with the namespaces from the dialog.
	 */
	public String openXMLElement(String xPath) {
		I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
		dialogBuilder.setXPath(xPath)
			.setXPathNamespaces(getXpathNamespaces())
			.setXPathVersion(currentWorkflow.getXPathVersion());
		dialogBuilder.setDisableVariablesPanel(true);
		dialogBuilder.setXPathVersionOriginDescription(BasePanel.getLangString("XPathAssistantDialog.DefinedInWorkflowSettings"));
		
		final XPathAssistantDialog dialog = dialogBuilder.build(this, true);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.saveAndShowFrame();
	
		// The result is read right after saveAndShowFrame, so this code relies on that call
		// returning only once the assistant is closed.
		if (dialog.isCanceled()) {
			return null;
		}
		String newXPath = dialog.getXPath();
		if (newXPath == null) {
			newXPath = "";
		}
		
		xpathNamespaces = dialog.getNamespaces();
		
		return newXPath;
	}

	private DialogGroupPanel createSupportedFormatsPanel() {
		formatsPane = new CrumbPane(true);
		formatsPane.setPreferredSize(new Dimension(400, 55));

		newFormatField = IBISComponentFactory.createTextField()
				.withName("NewFormat");
		
		newFormatButton = IBISComponentFactory.createButton("+")
				.withName("NewFormat");
		newFormatButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The trimmed text is added only when no crumb has that name yet. On a duplicate,
				// the field keeps its text so the user can see what was rejected.
				String newFormat = newFormatField.getText().trim();
				if (!formatsPane.containsCrumb(newFormat)) {
					formatsPane.addCrumb(newFormat);
					newFormatField.setText("");
					newFormatField.requestFocus();
				}
			}
		});

		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.add(newFormatField, BorderLayout.CENTER);
		inputPanel.add(newFormatButton, BorderLayout.EAST);

		// When the panel is disabled, its input row is hidden, which leaves the chosen formats
		// visible but gives no way to add more.
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PartnerManagement.dialog.supportedFormatsPanel.title"), new BorderLayout()) {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				inputPanel.setVisible(enabled);
			}
		};
		panel.add(formatsPane, BorderLayout.CENTER);
		panel.add(inputPanel, BorderLayout.SOUTH);

		return panel;
	}

	private DialogGroupPanel createSupportedProtocolsPanel() {
		protocolsPane = new CrumbPane(true);
		protocolsPane.setPreferredSize(new Dimension(400, 55));

		// The combo box starts with the inbound list; setProtocols swaps in a new model whenever a
		// direction is chosen.
		newProtocolCB = (IBISJComboBox) IBISComponentFactory.createComboBox(
				new SortedComboBoxModel(supportedInboundProtocols))
				.withName("NewProtocol");
		newProtocolButton = IBISComponentFactory.createButton("+")
				.withName("NewProtocol");
		newProtocolButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// After the crumb is added, the crumb listener removes the same name from this
				// combo box, so it cannot be chosen twice.
				String newProtocol = (String) newProtocolCB.getSelectedItem();
				if (!protocolsPane.containsCrumb(newProtocol)) {
					protocolsPane.addCrumb(newProtocol);
				}
			}
		});

		// Keep the combo box free of protocols that are already selected
		protocolsPane.addCrumbListener(new CrumbListener() {
			@Override
			public void crumbAdded(AbstractCrumbPane crumbPane, Crumb crumb) {
				String addedCrumbName = crumb.getText();
				// For example, with choices {A, B}, adding crumb A leaves only B in the combo box;
				// removing crumb A later adds A back to the model.
				newProtocolCB.removeItem(addedCrumbName);
				newProtocolCB.requestFocus();
			}

			@Override
			public void crumbRemoved(AbstractCrumbPane crumbPane, Crumb crumb) {
				String removedCrumbName = crumb.getText();
				newProtocolCB.addItem(removedCrumbName);
			}
		});

		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.add(newProtocolCB, BorderLayout.CENTER);
		inputPanel.add(newProtocolButton, BorderLayout.EAST);

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PartnerManagement.dialog.supportedProtocolsPanel.title"), new BorderLayout()) {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				inputPanel.setVisible(enabled);
			}
		};
		panel.add(protocolsPane, BorderLayout.CENTER);
		panel.add(inputPanel, BorderLayout.SOUTH);
		return panel;
	}

	private DialogGroupPanel createAdditionalParametersPanel() {
		TableDecorator tableDec = new TableDecorator(
				additionalParametersTable = new AdditionalParametersTable());
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("PartnerManagement.dialog.additionalParametersPanel.title"), new BorderLayout());
		panel.add(tableDec, BorderLayout.CENTER);
		return panel;
	}

	private void setProtocols(PartnerManagementServerConfig.ProtocolType protocolType) {
		// The names are captured before clearing the pane. Clearing fires crumbRemoved, which adds
		// the names back to the old model, but that model is replaced right after. Re-adding the
		// kept crumbs then removes them from the new model. For example, with crumbs [X, Y] and an
		// outbound list holding only Y, the pane ends with Y and the combo box offers the rest of
		// the outbound list.
		ArrayList<String> existingCrumbs = protocolsPane.getCrumbNames();
		protocolsPane.removeAllCrumbs();

		// Keep only those protocols that are supported for the selected direction
		if (protocolType == PartnerManagementServerConfig.ProtocolType.INBOUND) {
			newProtocolCB.setModel(new SortedComboBoxModel(
					supportedInboundProtocols));
			for (String crumbName : existingCrumbs) {
				// If the direction's list is null, no existing protocol is kept.
				if (supportedInboundProtocols != null && StringUtil.contains(crumbName, supportedInboundProtocols)) {
					protocolsPane.addCrumb(crumbName);
				}
			}
		}
		if (protocolType == PartnerManagementServerConfig.ProtocolType.OUTBOUND) {
			newProtocolCB.setModel(new SortedComboBoxModel(
					supportedOutboundProtocols));
			for (String crumbName : existingCrumbs) {
				if (supportedOutboundProtocols != null && StringUtil.contains(crumbName, supportedOutboundProtocols)) {
					protocolsPane.addCrumb(crumbName);
				}
			}
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Additional Parameters Table ">

	private class AdditionalParametersTable extends BaseTable {

		private ObjectArrayTableModel tm;

		public AdditionalParametersTable() {
			// Every cell is editable. The type column uses a combo box limited to
			// supportedParameterTypes, while names are typed freely.
			setModel(tm = new ObjectArrayTableModel(new String[] {
					EditPartnerManagementConfigurationDialog.getLangString("PartnerManagement.dialog.additionalParametersPanel.table.col.name"), 
					EditPartnerManagementConfigurationDialog.getLangString("PartnerManagement.dialog.additionalParametersPanel.table.col.type")
			}) {
				@Override
				public boolean isCellEditable(int rowIndex, int columnIndex) {
					return true;
				}
			});
			
			getColumnModel().getColumn(1).setCellEditor(
					new AdditionalParameterComboBoxEditor(supportedParameterTypes));
		}
		
		/**
		 * Only non-blank names are compared. For example, names ["a", "", "a"] give false, while
		 * ["a", "", ""] give true.
		 */
		public boolean parameterNamesAreUnique() {
			ArrayList<String> pn = new ArrayList<>();
			for (int i = 0; i < tm.getRowCount(); i++) {
				String parameterName = (String) tm.getValueAt(i, 0);
				if (StringUtil.isSet(parameterName)) {
					if (pn.contains(parameterName)) {
						return false;					
					}
					pn.add(parameterName);
				}
			}
			return true;
		}

		/**
		 * A null list leaves the table unchanged.
		 */
		public void setValues(ArrayList<PartnerManagementConfiguration.AdditionalParameter> additionalParameters) {
			if (additionalParameters != null) {
				for (PartnerManagementConfiguration.AdditionalParameter additionalParameter : additionalParameters) {
					tm.appendRow(new Object[] {
							additionalParameter.getName(), additionalParameter.getType()
					});
				}
			}
		}
		
		/**
		 * Rows with a blank name are skipped, so an added row the user never named is dropped
		 * silently.
		 */
		public ArrayList<PartnerManagementConfiguration.AdditionalParameter> getValues() {
			ArrayList<PartnerManagementConfiguration.AdditionalParameter> result = new ArrayList<>();
			for (int i = 0; i < tm.getRowCount(); i++) {
				String parameterName = (String) tm.getValueAt(i, 0);
				String parameterType = (String) tm.getValueAt(i, 1);
				if (StringUtil.isSet(parameterName)) {
					result.add(new PartnerManagementConfiguration.AdditionalParameter(parameterName, parameterType));
				}
			}
			return result;
		}
		
		@Override
		public AppendRowsAction getAppendRowAction() {
			return new AppendNewAction();
		}

		/**
		 * No separate edit action is offered; rows are edited directly in their cells.
		 */
		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return new DeleteSelectedAction();
		}

		// <editor-fold defaultstate="collapsed" desc=" Actions ">

		private class AppendNewAction extends AppendRowsAction {
			public AppendNewAction() {
				super(BasePanel.getLangString("PartnerManagement.dialog.additionalParametersPanel.table.addParameter"));
			}

			@Override
			public void appendTableRow() {
				// A new row starts with a blank name and type "String", so it is only saved once a
				// name is entered.
				AdditionalParametersTable.this.tm.appendRow(new Object[] {
						"", "String"
				});
			}
		}

		private class DeleteSelectedAction extends DeleteRowsAction {
			public DeleteSelectedAction() {
				// The label is chosen from the selection count when the action is constructed:
				// singular for exactly one selected row, plural otherwise.
				int[] selectedRows = AdditionalParametersTable.this.getSelectedRows();
				putValue("Name", selectedRows.length == 1 ? getLangString("PartnerManagement.dialog.additionalParametersPanel.table.deleteParameter") : getLangString("PartnerManagement.dialog.additionalParametersPanel.table.deleteParameters"));
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				int[] selectedRows = AdditionalParametersTable.this.getSelectedRows();
				// With nothing selected, the action returns without asking.
				if (selectedRows.length == 0) {
					return;
				}
				String question = selectedRows.length == 1 ? getLangString("PartnerManagement.dialog.additionalParametersPanel.table.deleteParameter.question") : getLangString("PartnerManagement.dialog.additionalParametersPanel.table.deleteParameters.question");
				// Rows are deleted only when the user answers yes; any other answer leaves the
				// table unchanged.
				if (IBISMessage.getInstance().showQuestion(AdditionalParametersTable.this, question) == JOptionPane.YES_OPTION) {
					AdditionalParametersTable.this.getBaseTableModel().deleteRows(selectedRows);
				}
			}
			
			@Override
			protected BaseTable getTable() {
				return AdditionalParametersTable.this;
			}
		}
		
		// </editor-fold>
		
		@Override
		public String getComponentName() {
			return "AdditionalParameters";
		}

	}
	
	/**
	 * Cell editor backed by a combo box built from the given items; it is used for the parameter
	 * type column.
	 */
	public static class AdditionalParameterComboBoxEditor extends DefaultCellEditor {

		public AdditionalParameterComboBoxEditor(String[] items) {
			super((JComboBox) IBISComponentFactory.createComboBox(items).withName("AdditionalParameter"));
		}
		
	}

	@Override
	public String getComponentName() {
		return null;
	}
	
	// </editor-fold>

}
