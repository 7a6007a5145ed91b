/*
 * Runs a dialog where the user links a correlation property to a schema type, a schema element, or
 * a WSDL message or message part, plus an optional XPath query, and writes the result into a
 * PropertyAlias. Building the dialog calls createInputPane, which assigns the combo boxes, type
 * selector and XPath field. fillDialogFields then fills them, and in edit mode restores the
 * existing alias. Tree selection listeners keep the read-only kind, type name, message part and
 * XPath fields in step with what the user clicks. validateDialog gates commitChanges. For a new
 * alias, commitChanges adds it to the chosen WSDL definition. When a referenced message is defined
 * in none of the workflow WSDLs, it adds an import of a WSConnector module from the draw surface
 * that does define it.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.XPathField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyAliasImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.QueryImpl;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableTypeSelector;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableTypeTreeNode;
import com.velnonex.ibis.plugins.webservice.WSConnectorDefinedEndpointProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLsUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

/**
 * Dialog for creating and editing PropertyAliases.
 */
public class EditCorrelationPropertyAliasDialog extends AbstractFrame {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer TRACER = IBISTracer.getTracer(EditCorrelationPropertyAliasDialog.class);

	/**
	 * Used only to look up WSConnector modules when a message type cannot be found in the workflow
	 * WSDLs.
	 */
	private final DrawSurface drawSurface;
	private final I_Workflow workflow;
	/**
	 * Supplies the save-location choices and is the first place searched for a message definition
	 * before WSConnector modules are tried.
	 */
	private final WorkflowWSDLs workflowWSDLs;
	/**
	 * Null means create mode; commitChanges replaces it with a new wrapper, so after the first
	 * commit the dialog behaves as if editing.
	 */
	private CorrelationPropertyAliasWrapper propertyAliasWrapper;

	/**
	 * Holds CorrelationPropertyWrapper items; in create mode a prompt String sits at index 0,
	 * which validateDialog rejects through its instanceof check.
	 */
	private IBISJComboBox propertiesCB;

	/**
	 * Disabled display combo whose indexes 0, 1 and 2 mean type, element and WSDL message in the
	 * order built in createInputPane; updateTypeFields selects by index, so that order must not
	 * change.
	 */
	private IBISJComboBox selectedKindCB;
	/**
	 * Lists the part names of the selected message; it is editable only when a whole message node
	 * is selected, and then commitChanges reads the part from it.
	 */
	private IBISJComboBox messagePartCB;
	/**
	 * Disabled, so only code sets it: the property listener and edit-mode restore; its selection
	 * decides which WSDL a new alias is added to.
	 */
	private IBISJComboBox workflowWSDLsCB;

	private VariableTypeSelector typeSelector;

	private XPathField xPathField;

	private IBISJTextField typeNameField;

	/**
	 * Shown only for message and message-part selections; hidden for schema types and elements.
	 */
	private JPanel messagePartPanel;
	private JPanel selectedTypePanel;

	/**
	 * Create-mode constructor: leaves propertyAliasWrapper null so fillDialogFields inserts the
	 * choose prompt and commitChanges creates a new alias.
	 */
	public EditCorrelationPropertyAliasDialog(Component parent,
			DrawSurface drawSurface, I_Workflow workflow,
			WorkflowWSDLs workflowWSDLs,
			Vector<CorrelationPropertyWrapper> allProperties) {

		super(parent, true);
		this.drawSurface = drawSurface;
		this.workflow = workflow;
		this.workflowWSDLs = workflowWSDLs;
		propertyAliasWrapper = null;

		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		// init dialog
		buildDialog();
		// fillDialogFields uses the components that createInputPane assigns, so it has to run
		// after buildDialog.
		fillDialogFields(allProperties);
	}

	/**
	 * Edit-mode constructor: the given wrapper's alias is mutated in place by commitChanges rather
	 * than added again.
	 */
	public EditCorrelationPropertyAliasDialog(Component parent,
			DrawSurface drawSurface, I_Workflow workflow,
			WorkflowWSDLs workflowWSDLs,
			Vector<CorrelationPropertyWrapper> allProperties,
			CorrelationPropertyAliasWrapper propertyAliasWrapper) {

		super(parent, true);
		this.drawSurface = drawSurface;
		this.workflow = workflow;
		this.workflowWSDLs = workflowWSDLs;
		this.propertyAliasWrapper = propertyAliasWrapper;

		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		// init dialog
		buildDialog();

		fillDialogFields(allProperties);
	}


	/**
	 * Sets the property and WSDL models, then either restores every part of an existing alias or
	 * prepares create mode with a prompt entry.
	 */
	private void fillDialogFields(
			Vector<CorrelationPropertyWrapper> allProperties) {

		// The warning and disabled OK button apply only in create mode; in edit mode with an empty
		// list, the property search below finds nothing and shows PropertyNotFound instead.
		if (allProperties.isEmpty() && propertyAliasWrapper == null) {
			IBISMessage.getInstance().showWarning(this,
					getLangString("EditCorrelationPropertyAliasDialog.Error.NoProperties"));
			getOkButton().setEnabled(false);
		}

		propertiesCB.setModel(new DefaultComboBoxModel<CorrelationPropertyWrapper>(
						allProperties));

		// The combo gets an array built from the WSDL list, so later changes to workflowWSDLs are
		// not reflected in it.
		workflowWSDLsCB.setModel(new DefaultComboBoxModel<>(
				workflowWSDLs.getWorkflowWSDLs().toArray()));

		// fill fields when editing an existing PropertyAlias
		if (propertyAliasWrapper != null) {
			// select property in CB
			boolean propertyFound = false;
			for (int i = 0; i < propertiesCB.getItemCount(); i++) {
				CorrelationPropertyWrapper itemInCB = ((CorrelationPropertyWrapper) propertiesCB
						.getItemAt(i));

				// Matching is by property QName equality, not by wrapper identity, because the
				// alias holds its own property reference.
				if (itemInCB.getProperty().getQName()
						.equals(propertyAliasWrapper.getPropertyAlias()
								.getProperty().getQName())) {

					propertiesCB.setSelectedIndex(i);
					propertyFound = true;
					break;
				}
			}

			// When the stored property is missing, the combo stays enabled so the user can pick a
			// replacement; when found it is locked so the alias keeps its property.
			if (!propertyFound) {
				String propertyName = XmlUtil.getQNameString(propertyAliasWrapper
						.getPropertyAlias().getProperty().getQName());

				IBISMessage.getInstance().showWarning(
						this,
						getLangString("EditCorrelationPropertyAliasDialog.Error.PropertyNotFound",
								new String[] { propertyName }));
			} else {
				// if property was found, don't allow changing property!
				propertiesCB.setEnabled(false);
			}

			// select Type
			QName typeName = null;
			VariableType.Kind kind = null;
			// A stored type wins over a stored element; the element is used only when the type is
			// null.
			if (propertyAliasWrapper.getPropertyAlias().getType() != null) {
				typeName = propertyAliasWrapper.getPropertyAlias().getType();
				kind = VariableType.Kind.SchemaType;

			} else if (propertyAliasWrapper.getPropertyAlias().getElement() != null) {
				typeName = propertyAliasWrapper.getPropertyAlias().getElement();
				kind = VariableType.Kind.SchemaElement;
			}

			// type and kind are not null -> type found
			if (typeName != null && kind != null) {
				// selectType reports false when the name is not among the schemas given to the
				// selector; the user is warned and the tree selection is left as it was.
				if (!typeSelector.selectType(typeName, kind)) {
					String warningStringKey =  (kind == VariableType.Kind.SchemaElement) ? 
							"EditCorrelationPropertyAliasDialog.Error.ElementNotFound"
							: "EditCorrelationPropertyAliasDialog.Error.TypeNotFound";

					IBISMessage.getInstance().showWarning(
							this,
							getLangString(warningStringKey,
									new String[] { XmlUtil.getQNameString(typeName) }));
				}
			} else if (propertyAliasWrapper.getPropertyAlias().getMessageType() != null){
				// message type is not null -> select message part
				String messagePartName = propertyAliasWrapper.getPropertyAlias().getPart();
				// Neither type nor element is set, so the alias is restored as a message part
				// through the message QName and part name.
				QName messageTypeName = propertyAliasWrapper.getPropertyAlias().getMessageType();
				boolean partIsSelected = typeSelector.selectMessagePart(messageTypeName, messagePartName);
	
				if (partIsSelected) {
					messagePartCB.setSelectedItem(propertyAliasWrapper
							.getPropertyAlias().getPart());
				} else {
					IBISMessage.getInstance().showWarning(
							this,
							getLangString("EditCorrelationPropertyAliasDialog.Error.MessagePartNotFound",
									new String[] {
											XmlUtil.getQNameString(messageTypeName), messagePartName }));
				}
			}

			// set xpath
			if (propertyAliasWrapper.getPropertyAlias().getQuery() != null) {
				// The query content and its namespace bindings are restored together so the XPath
				// prefixes resolve as before.
				xPathField.getTextComponent().setText(
						propertyAliasWrapper.getPropertyAlias().getQuery()
								.getQueryContent());
				xPathField.setXPathNamespaces(propertyAliasWrapper
						.getPropertyAlias().getQuery().getQueryNamespaces());
			}

			// Set last so the alias's stored WSDL overrides any location the property listener
			// chose when the property was selected above.
			workflowWSDLsCB.setSelectedItem(propertyAliasWrapper
					.getWorkflowWSDL());

		} else {
			// create new PropertyAlias -> set default var choice
			if (allProperties.size() >= 1) {
				// The prompt String at index 0 leaves no real property preselected, which forces
				// an explicit choice before validation passes.
				propertiesCB.insertItemAt(
						getLangString("EditCorrelationPropertyAliasDialog.Choose"), 0);
			}
			// With no properties and no prompt the combo is empty and nothing is selected.
			if (propertiesCB.getItemCount() > 0) {
				propertiesCB.setSelectedIndex(0);
			}
		}

	}

	/**
	 * Lays out three groups in a BorderLayout: property choice at north, alias target and XPath in
	 * the centre, save location at south.
	 */
	@Override
	protected JComponent createInputPane() {

		JPanel propertyAliasPanel = new JPanel(new BorderLayout());
		propertyAliasPanel.setBorder(INPUT_PANE_BORDER);

		// select Property
		JPanel propertyPanel = new DialogGroupPanel(
				getLangString("EditCorrelationPropertyAliasDialog.Property"));

		propertiesCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Proprties");
		// Wrappers are shown by their property QName; any other value, such as the prompt String,
		// keeps the default text.
		propertiesCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);

				if (value instanceof CorrelationPropertyWrapper) {
					setText(XmlUtil.getQNameString(
							((CorrelationPropertyWrapper) value).getProperty()
									.getQName()));
				}

				return this;
			}
		});
		// The instanceof check ignores the prompt String, so choosing it leaves the save location
		// unchanged.
		propertiesCB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Choosing a Property automatically selects the associated WSDL save location
				if (e.getStateChange() == ItemEvent.SELECTED
						&& propertiesCB.getSelectedItem() instanceof CorrelationPropertyWrapper) {
					CorrelationPropertyWrapper selectedPropery = (CorrelationPropertyWrapper) propertiesCB.getSelectedItem();
					workflowWSDLsCB.setSelectedItem(selectedPropery.getWorkflowWSDL());
				}
			}
		});

		propertyPanel.add(propertiesCB);

		propertyAliasPanel.add(propertyPanel, BorderLayout.NORTH);

		// alias
		DialogGroupPanel aliasPanel = new DialogGroupPanel(
				getLangString("EditCorrelationPropertyAliasDialog.Alias"),
				new BorderLayout());

		aliasPanel.add(new JLabel(
				getLangString("EditCorrelationPropertyAliasDialog.SelectType")),
				BorderLayout.NORTH);

		JPanel typeSelectorContainerPanel = new JPanel(new BorderLayout());
		typeSelectorContainerPanel.setBorder(BorderFactory.createEmptyBorder(
				6, 0, 6, 0));

		List<SchemaWrapper> allSchemas = SchemaHelper.getAllSchemas(workflow,
				workflow.getSchemas(), true);
		typeSelector = new VariableTypeSelector(allSchemas);
		typeSelector.setOnlyShowWSDLMessageSchemas(true);
		// Type tree clicks update the kind, type name and message part fields; preview tree clicks
		// rebuild the XPath.
		typeSelector
				.addTypeTreeSelectionListener(new VariableTypesTreeSelectionListener());
		typeSelector
				.addPreviewTreeSelectionListener(new PreviewTreeSelectionListener());
		typeSelector.setVisible(true);

		typeSelectorContainerPanel.add(typeSelector, BorderLayout.CENTER);

		aliasPanel.add(typeSelectorContainerPanel, BorderLayout.CENTER);

		JPanel aliasSouthPanel = new JPanel(new PropertyLayout());

		aliasSouthPanel.add(
				new JLabel(
						getLangString("EditCorrelationPropertyAliasDialog.Chosen")),
				"FullRow");

		// selected type kind
		selectedKindCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] {
				getLangString("EditCorrelationPropertyAliasDialog.Type"),
				getLangString("EditCorrelationPropertyAliasDialog.Element"),
				getLangString("EditCorrelationPropertyAliasDialog.WSDLMessage") }).withName("SelectedKind");
		// Display only: its value follows the tree selection through updateTypeFields.
		selectedKindCB.setEnabled(false);
		aliasSouthPanel.add(selectedKindCB);

		// type name and optional message part
		selectedTypePanel = new JPanel(new ListLayout(ListLayout.FILL,
				ListLayout.FIX));

		typeNameField = IBISComponentFactory.createTextField().withName("TypeName");
		// Read-only; filled from the selected node's QName, or from the parent message's QName for
		// a message part.
		typeNameField.setEditable(false);
		selectedTypePanel.add(typeNameField);

		messagePartPanel = new JPanel(new ListLayout(ListLayout.FIX,
				ListLayout.FILL));

		messagePartPanel.add(new JLabel(
				getLangString("EditCorrelationPropertyAliasDialog.MessagePart")));
		messagePartCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("MessagePart");
		messagePartPanel.add(messagePartCB);
		messagePartPanel.setVisible(false);

		selectedTypePanel.add(messagePartPanel);

		aliasSouthPanel.add(selectedTypePanel);

		// XPath
		aliasSouthPanel.add(new JLabel(
				getLangString("EditCorrelationPropertyAliasDialog.XPath")));
		IBISJTextArea xPathText = IBISComponentFactory.createTextArea().withName("xPath");
		xPathField = new XPathField(xPathText);
		xPathField.setPreferredSize(new Dimension(20, 20));

		// The builder fills the assistant from the type selector's preview tree at the moment it
		// is opened, not when it is created here.
		xPathField.setXPathAssistantDialogBuilder(getXPathAssistantDialogBuilder());

		aliasSouthPanel.add(xPathField);

		aliasPanel.add(aliasSouthPanel, BorderLayout.SOUTH);

		propertyAliasPanel.add(aliasPanel, BorderLayout.CENTER);

		// saveInWSDL
		DialogGroupPanel saveInWSDLPanel = new DialogGroupPanel(
				getLangString("EditCorrelationPropertyAliasDialog.SaveInWSDL"));
		workflowWSDLsCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("WorkflowWSDLs");
		workflowWSDLsCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				if (value instanceof WorkflowWSDL) {
					setText(((WorkflowWSDL) value).getLocation());
				}

				return this;
			}
		});
		// Disabled so the save location can only follow the chosen property or the restored alias.
		workflowWSDLsCB.setEnabled(false);
		saveInWSDLPanel.add(workflowWSDLsCB);

		propertyAliasPanel.add(saveInWSDLPanel, BorderLayout.SOUTH);

		propertyAliasPanel.setPreferredSize(new Dimension(800, 580));

		return propertyAliasPanel;
	}

	/**
	 * Builds a XPathAssistantDialog.Builder that extracts needed data from previewTree
	 */
	private XPathAssistantDialog.Builder getXPathAssistantDialogBuilder() {
		// Anonymous builder whose build pulls the current preview document and namespaces each
		// time the assistant opens.
		XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder() {
			@Override
			public XPathAssistantDialog build(Component parent, boolean isModal) {
				setDisableVariablesPanel(true);

				setSrcDocument(typeSelector.getPreviewTreeDocument());

				Map<String, String> previewTreeNamespaces = typeSelector.getPreviewTreeNamespaces();
				// Prefixes already bound keep their URI and the preview only adds missing ones:
				// with {ns1→A} and a preview of {ns1→B, ns2→C}, the result is {ns1→A, ns2→C}.
				for (String prefix : previewTreeNamespaces.keySet()) {
					// The map is created lazily, so an empty preview namespace map leaves
					// xPathNamespaces as it was, possibly null.
					if (xPathNamespaces == null) {
						xPathNamespaces = new HashMap<String, String>();
					}
					if (!xPathNamespaces.containsKey(prefix)) {
						xPathNamespaces.put(prefix, previewTreeNamespaces.get(prefix));
					}
				}

				// Always builds modal, whatever isModal the caller passed.
				return super.build(parent, true);
			}
		};
		builder.setXPathVersion("1.0");
		return builder;
	}


	/**
	 * Reflects a type-tree node in the read-only fields; node kinds outside the four handled cases
	 * still update the type name but leave the kind combo unchanged.
	 */
	void updateTypeFields(VariableTypeTreeNode vtn) {
		if (vtn.isMessagePart()) {
			selectedKindCB.setSelectedIndex(2);
			messagePartPanel.setVisible(true);

			Vector<String> messageParts = new Vector<>();
			// A message-part node's parent is taken as its message node; its parts fill the combo
			// and its QName is shown as the type name.
			VariableTypeTreeNode messageNode = (VariableTypeTreeNode) vtn.getParent();
			for (Part part : messageNode.getVariableTypeData()
					.getMessageParts().keySet()) {
				messageParts.add(part.getName());
			}
			messagePartCB.setModel(new DefaultComboBoxModel<String>(messageParts));
			messagePartCB.setSelectedItem(vtn.getMessagePartName());
			// Locked because the part is fixed by the tree node itself.
			messagePartCB.setEnabled(false);

			typeNameField.setText(XmlUtil.getQNameString(messageNode.getTypeName()));

		} else {
			if (vtn.isOfSchemaTypeKind()) {
				selectedKindCB.setSelectedIndex(0);
				messagePartPanel.setVisible(false);

			} else if (vtn.isOfSchemaElementKind()) {
				selectedKindCB.setSelectedIndex(1);
				messagePartPanel.setVisible(false);

			} else if (vtn.isOfMessageKind()) {
				selectedKindCB.setSelectedIndex(2);
				messagePartPanel.setVisible(true);

				Vector<String> messageParts = new Vector<>();
				for (Part part : vtn.getVariableTypeData().getMessageParts()
						.keySet()) {
					messageParts.add(part.getName());
				}

				// A fresh DefaultComboBoxModel selects its first part, so a whole-message
				// selection defaults to the first part until the user picks another.
				messagePartCB.setModel(new DefaultComboBoxModel<String>(messageParts));
				messagePartCB.setEnabled(true);
			}
			typeNameField.setText(XmlUtil.getQNameString(vtn.getTypeName()));
		}

		// Needed because toggling messagePartPanel visibility changes the panel's layout.
		selectedTypePanel.revalidate();
	}

	/**
	 * Replaces both text and namespaces, so a preview click discards any hand-edited XPath and its
	 * bindings.
	 */
	void updateXPathField(String newXPath, Map<String, String> namespaces) {
		xPathField.getTextComponent().setText(newXPath);
		xPathField.setXPathNamespaces(namespaces);
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("EditCorrelationPropertyAliasDialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("EditCorrelationPropertyAliasDialog.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	/**
	 * Each failure returns the result of showError; commitChanges relies on these checks having
	 * passed.
	 */
	@Override
	protected boolean validateDialog() {
		// no property selected
		if (!(propertiesCB.getSelectedItem() instanceof CorrelationPropertyWrapper)) {
			return showError(propertiesCB,
					"EditCorrelationPropertyDialog.Error.SelectProperty");
		}

		// no selected type -> unable to check if it can be alias
		if (typeSelector.getSelectedType() == null) {
			return showError(
					null,
					"EditCorrelationPropertyDialog.Error.SelectType");
		}

		// selected type cannot be alias
		VariableTypeTreeNode selectedTypeNode = typeSelector.getSelectedTypeNode();
		// Only a message-part node or a whole message node passes; schema type and element nodes
		// get the same SelectType error.
		if (selectedTypeNode.getMessagePartName() == null
				&& !selectedTypeNode.isOfMessageKind()) {
			return showError(
					null,
					"EditCorrelationPropertyDialog.Error.SelectType");
		}

		return true;
	}

	/**
	 * commit new PropertyAlias to workflow
	 *
	 * @return the edited / created property alias wrapper
	 */
	public CorrelationPropertyAliasWrapper commitChanges() {
		// Casts the property selection and dereferences the selected type node without checks,
		// relying on validateDialog.
		boolean isNewPropertyAliasWrapper = propertyAliasWrapper == null;
		WorkflowWSDL selectedWSDL = (WorkflowWSDL) workflowWSDLsCB.getSelectedItem();

		if (isNewPropertyAliasWrapper) {
			// A new wrapper is bound to the currently selected save location, which is also where
			// it is added below.
			propertyAliasWrapper = new CorrelationPropertyAliasWrapper(
					new PropertyAliasImpl(), selectedWSDL);
		}

		PropertyAlias propertyAlias = propertyAliasWrapper.getPropertyAlias();

		// property
		CorrelationPropertyWrapper selectedProperty = (CorrelationPropertyWrapper) propertiesCB
				.getSelectedItem();
		propertyAlias.setProperty(selectedProperty.getProperty());

		// type of alias
		propertyAlias.setType(null);
		propertyAlias.setElement(null);
		propertyAlias.setMessageType(null);
		propertyAlias.setPart(null);

		VariableTypeTreeNode selectedTypeNode = typeSelector
				.getSelectedTypeNode();

		// A part node is tested first: its part name is stored and the message QName comes from
		// its parent node.
		if (selectedTypeNode.getMessagePartName() != null) {

			// message part
			propertyAlias.setPart(selectedTypeNode.getMessagePartName());
			propertyAlias.setMessageType(((VariableTypeTreeNode) selectedTypeNode
					.getParent()).getTypeName());

			// Makes sure the message can be resolved from the target WSDL, importing a WSConnector
			// module if needed.
			addWSConnectorImportIfGivenWSDLMessageNotFound(selectedWSDL, propertyAlias.getMessageType());

		} else if (selectedTypeNode.isOfSchemaTypeKind()) {

			// schema type
			propertyAlias.setType(selectedTypeNode.getTypeName());

		} else if (selectedTypeNode.isOfSchemaElementKind()) {

			// schema element
			propertyAlias.setElement(selectedTypeNode.getTypeName());

		} else if (selectedTypeNode.isOfMessageKind()) {

			// message type, user has selected message part in combobox
			propertyAlias
					.setPart((String) messagePartCB.getSelectedItem());
			propertyAlias.setMessageType(selectedTypeNode.getTypeName());

			addWSConnectorImportIfGivenWSDLMessageNotFound(selectedWSDL, propertyAlias.getMessageType());
		}

		// set query (xPath)
		if (!xPathField.getTextComponent().getText().isEmpty()) {

			if (propertyAlias.getQuery() == null) {
				propertyAlias.setQuery(new QueryImpl());
			}

			propertyAlias.getQuery().setQueryContent(
					xPathField.getTextComponent().getText());
			propertyAlias.getQuery().setQueryNamespaces(
					xPathField.getXPathNamespaces());

		} else if (propertyAlias.getQuery() != null) {
			propertyAlias.setQuery(null);
		}

		// Only new aliases are added to the definition; edited ones are already referenced by it
		// and were changed in place.
		if (isNewPropertyAliasWrapper) {
			DefinitionUtil.addPropertyAlias(selectedWSDL.getWSDLDefinition()
					.getDefinition(), propertyAlias);
			TRACER.debug("commitChanges(): added PropertyAlias #" + propertyAlias.hashCode()
					+ "; " + propertyAlias);
		}

		// The guard skips building the definition XML when debug output is off.
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("definition: "
					+ selectedWSDL.getWSDLDefinition().asXML());
		}

		return propertyAliasWrapper;
	}

	/**
	 * Adds WSConnector module import to workflowWSDLToAddImportTo if messageType is not defined in
	 * the workflowWSDLs but found in one of the WSConnector modules of drawSurface
	 * 
	 * @param workflowWSDLToAddImportTo the WorkflowWSDL that receives the import
	 * @param messageType the WSDL message to look for
	 */
	private void addWSConnectorImportIfGivenWSDLMessageNotFound(WorkflowWSDL workflowWSDLToAddImportTo, QName messageType) {
		// Search order: workflow WSDLs first, then WSConnector modules in the order the draw
		// surface reports them; the first module that defines the message gets the import, and the
		// search stops.
		if (isWSDLMessageDefinedInWorkflowWSDLS(messageType)) {
			return; // workflowWSDL has locatable wsdl message
		}
		
		TRACER.debugf("MessageType '%s' not found in WorkflowWSDLs, searching for it in WSConnector modules...", messageType);
		
		List<String> webServiceConnectorModuleNames = WebServiceConnectorUtil
				.getWebServiceConnectorModuleNames(drawSurface);
		for (String moduleName : webServiceConnectorModuleNames) {
			EndpointPropertiesWSDLDefinition moduleWSDLDefinition = getWSDLDefinitionForModule(moduleName);
			if (moduleWSDLDefinition != null
					&& wsdlDefinitionContainsMessage(moduleWSDLDefinition, messageType)) {
				// module contains message
				TRACER.debugf("MessageType '%s' found in WSConnector module '%s', adding 'inubitmodule' import",
						messageType, moduleName);
				WorkflowWSDLsUtil.addVelnonexModuleImportToWorkflowWSDL(workflowWSDLToAddImportTo,
						moduleName, moduleWSDLDefinition.getTargetNamespace());
				return;
			}
		}
		
		// Reached when no source defines the message; the alias is still saved, only a warning is
		// traced.
		TRACER.warnf("MessageType '%s' not found in WorkflowWSDLs and WSConnector modules", messageType);
	}

	/**
	 * Checks if messageType is defined in workflowWSDLs
	 * 
	 * @param messageType the WSDL message to look for
	 * @return true if messageType is defined in one of the workflowWSDLs
	 */
	private boolean isWSDLMessageDefinedInWorkflowWSDLS(QName messageType) {
		// WSDLs with a null definition are skipped rather than treated as a miss.
		for (WorkflowWSDL workflowWSDL : workflowWSDLs) {
			if (workflowWSDL.getWSDLDefinition() != null
					&& wsdlDefinitionContainsMessage(workflowWSDL.getWSDLDefinition(), messageType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if wsdlDefinition contains message messageType 
	 * 
	 * @param wsdlDefinition the definition to search
	 * @param messageType the WSDL message to look for
	 */
	private static boolean wsdlDefinitionContainsMessage(WSDLDefinition wsdlDefinition,
			QName messageType) {
		// Matches by QName equality, so both namespace URI and local name must agree.
		List<Message> allMessages = DefinitionUtil.getAllMessages(wsdlDefinition.getDefinition());
		for (Message message : allMessages) {
			if (message.getQName().equals(messageType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param moduleName name of the module
	 * @return WSDLDefinition of given module name or null if module is not found or is a PartnerLink
	 */
	private EndpointPropertiesWSDLDefinition getWSDLDefinitionForModule(
			String moduleName) {
		// Only the first module draw element with that name is used.
		List<DrawElement> drawElements = drawSurface.getModel()
				.getDrawElementsByNameAndClass(moduleName,
						TechnicalWorkflowModule.class);
		
		if (drawElements.isEmpty()) {
			return null; // don't bother
		}
		
		TechnicalWorkflowDrawElementValue moduleDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElements
				.get(0).getDrawElementValue();
		IBISPropertyHandler moduleProperties = ModuleHelper
				.getModuleProperties(moduleDrawElementValue);
		// Partner-link modules yield null, so they are passed over in the module search.
		if (WSConnectorPropertiesImpl.isUsePartnerLink(moduleProperties)) {
			return null; // partner links don't define a WSDLDefinition
		}
		final WSConnectorDefinedEndpointProperties endpointProperties = new WSConnectorDefinedEndpointProperties(
				moduleProperties);
		return endpointProperties.getWSDLDefinition();
	}

	@Override
	public String getComponentName() {
		return "EditCorrelationPropertyAlias";
	}

	class VariableTypesTreeSelectionListener implements TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// A null lead path, for example after a selection is cleared, leaves the fields
			// unchanged.
			TreePath treePath = e.getNewLeadSelectionPath();
			if (treePath != null) {
				Object treeNode = treePath.getLastPathComponent();
				if ((treeNode instanceof VariableTypeTreeNode)) {
					TRACER.debug("get tree path: " + treePath);
					VariableTypeTreeNode vtn = (VariableTypeTreeNode) treeNode;
					updateTypeFields(vtn);
				}
			}
		}

	}

	class PreviewTreeSelectionListener implements TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// Skipped when a whole message is selected, since no single part document gives a
			// path.
			TreePath treePath = e.getNewLeadSelectionPath();
			if (treePath != null
					&& typeSelector.getSelectedKind() != VariableType.Kind.Message) {

				StringBuilder newXPathBuilder = new StringBuilder();
				Object[] path = treePath.getPath();

				// Index 0, the root, is skipped: a path of root, order, id becomes "/order/id",
				// built from each node's toString.
				for (int i = 1; i < path.length; i++) {
					newXPathBuilder.append("/").append(path[i].toString());
				}
				updateXPathField(newXPathBuilder.toString(),
						typeSelector.getPreviewTreeNamespaces());
			}
		}
	}
}
