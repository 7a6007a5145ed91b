/*
 * Edits one correlation set in a dialog: a name and a list of property QNames, chosen from the
 * properties declared in the workflow WSDL definitions. Both constructors set up the working set
 * and then run fillDialogFields, which uses the name field, crumb pane and combo box, so it runs
 * after buildDialog. In fillDialogFields the combo box is filled with every available property,
 * and in edit mode the existing properties are shown as crumbs. The "+" button and the crumb
 * listener keep three things in step: the crumbs, the working set's properties and the combo box
 * entries still left to choose. validateDialog checks the name, and getCorrelationSet copies the
 * name field into the working set.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.crumbcomponent.AbstractCrumbPane;
import com.velnonex.ibis.configuration.ui.crumbcomponent.Crumb;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbListener;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.xml.namespace.QName;

/**
 * Editor for Correlation Sets
 *
 */
public class EditCorrelationSetDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Working set that the "+" button and crumbRemoved change; getCorrelationSet hands it out with
	 * the current name.
	 */
	private final CorrelationSet correlationSet;
	/**
	 * Null for a new set. When non-null, fillDialogFields loads existing values, and
	 * validateDialog skips the duplicate-name check for this set's name.
	 */
	private final CorrelationSet origCorrelationSet;
	private final CorrelationSets correlationSets;

	private IBISJTextField nameField;
	/**
	 * Each crumb's text is XmlUtil.getQNameString of a property, and the listener turns that text
	 * back into a QName through namespacesMap.
	 */
	CrumbPane propertiesPane;
	private final WorkflowWSDLs workflowWSDLs;
	/**
	 * Lists the properties that can still be added; crumbAdded removes entries from it and
	 * crumbRemoved puts them back.
	 */
	IBISJComboBox choosePropertyCB;
	/**
	 * Prefix to namespace URI, taken from the available properties; a prefix seen twice keeps the
	 * URI written last.
	 */
	Map<String, String> namespacesMap;


	/**
	 * Creates a dialog for a new correlation set
	 *
	 * @param parent
	 *            The parent component
	 * @param correlationSets
	 *            The correlation sets module
	 */
	public EditCorrelationSetDialog(Component parent, CorrelationSets correlationSets, WorkflowWSDLs workflowWSDLs) {
		super(parent);
		this.correlationSets = correlationSets;
		this.workflowWSDLs = workflowWSDLs;
		// A new set starts with an empty name, so validateDialog rejects it until the user types
		// one.
		this.correlationSet = new CorrelationSet("", null);
		this.origCorrelationSet = null;
		buildDialog();
		fillDialogFields();
	}

	/**
	 * Creates a dialog for an existing correlation set
	 *
	 * @param parent
	 *            The parent component
	 * @param correlationSets
	 *            The correlation sets module
	 * @param correlationSet
	 *            The correlation set that is edited
	 */
	public EditCorrelationSetDialog(Component parent, CorrelationSets correlationSets, WorkflowWSDLs workflowWSDLs, CorrelationSet correlationSet) {
		super(parent);
		this.correlationSets = correlationSets;
		this.workflowWSDLs = workflowWSDLs;
		// Edits go to the object returned by copy(); the caller's set is kept as
		// origCorrelationSet for edit mode and the name check.
		this.correlationSet = correlationSet.copy();
		this.origCorrelationSet = correlationSet;

		buildDialog();
		fillDialogFields();
	}

	private void fillDialogFields() {
		namespacesMap = new HashMap<String, String>();
		List<QName> availablePropertyNames = getAvailablePropertyNames();
		for (QName propertyName : availablePropertyNames) {
			// The map is built before any crumb exists, because both normalizing the stored
			// properties and resolving crumb text depend on it.
			namespacesMap.put(propertyName.getPrefix(), propertyName.getNamespaceURI());
		}

		// The Vector snapshot gives the combo box a model of its own, which crumbAdded and
		// crumbRemoved then change.
		choosePropertyCB.setModel(new DefaultComboBoxModel<QName>(new Vector<QName>(availablePropertyNames)));
		
		if(origCorrelationSet != null) {
			// Rewrites the stored properties' prefixes using namespacesMap, so the crumb text
			// built below uses the same prefixes that crumbRemoved later resolves through that
			// map.
			correlationSet.setProperties(XmlUtil.normalizeQNamePrefixes(correlationSet.getProperties(), namespacesMap));
			nameField.setText(correlationSet.getName());
			for (QName propertyName : correlationSet.getProperties()) {
				// crumbAdded, which takes added properties out of the combo box, is registered in
				// createInputPane before this runs.
				propertiesPane.addCrumb(XmlUtil.getQNameString(propertyName));
			}
		}
	}

	/**
	 * Gathers property QNames from every WSDL that has a definition; with no WSDLs the result is
	 * an empty list and the combo box starts empty.
	 */
	private List<QName> getAvailablePropertyNames() {
		// A HashSet drops duplicates by QName equality (namespace URI plus local part), so a
		// property declared in two WSDLs is listed once, in no fixed order.
		Set<QName> propertyQNames = new HashSet<QName>();

		if (workflowWSDLs != null) {
			for (WorkflowWSDL workflowWSDL : workflowWSDLs.getWorkflowWSDLs()) {
				if (workflowWSDL.getWSDLDefinition() != null) {
					List<Property> propertiesInWSDL = DefinitionUtil.getProperties(workflowWSDL.getWSDLDefinition().getDefinition());
					for (Property propertyInWSDL : propertiesInWSDL) {
						propertyQNames.add(propertyInWSDL.getQName());
					}
				}
			}
		}
		// Passes null instead of namespacesMap because that map is built from this very result.
		return XmlUtil.normalizeQNamePrefixes(new ArrayList<QName>(propertyQNames), null);
	}

	@Override
	protected JComponent createInputPane() {
		DialogGroupPanel correlationSetPanel = new DialogGroupPanel(getLangString("EditCorrelationSetDialog.CorrelationSet"));
		correlationSetPanel.setBorder(INPUT_PANE_BORDER);

		correlationSetPanel.add(new JLabel(getLangString("EditCorrelationSetDialog.CorrelationSetName")));
		nameField = IBISComponentFactory.createTextField().withName("Name");
		correlationSetPanel.add(nameField);

		correlationSetPanel.add(new JLabel(getLangString("EditCorrelationSetDialog.Properties")), "FullRow");
		propertiesPane = new CrumbPane(false);
		propertiesPane.setPreferredSize(new Dimension(300, 55));
		correlationSetPanel.add(propertiesPane, "FullRow");

		choosePropertyCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ChooseProperty");
		// Shows each QName in the same text form as the crumbs, instead of QName.toString.
		choosePropertyCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof QName) {
					setText(XmlUtil.getQNameString((QName) value));
				}
				return this;
			}
		});

		final IBISJButton addPropertyButton = IBISComponentFactory.createButton("+").withName("+");
		addPropertyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Null when the combo box is empty.
				QName newProperty = (QName) choosePropertyCB.getSelectedItem();
				// The contains check stops a property from being added twice. getCorrelationSet
				// also copies the name field into the working set on each call.
				if (newProperty != null && !getCorrelationSet().getProperties().contains(newProperty)) {
					// The crumb is added before the property, and crumbAdded then removes the
					// selected entry from the combo box.
					propertiesPane.addCrumb(XmlUtil.getQNameString(newProperty));
					getCorrelationSet().addProperty(newProperty);
				}
			}
		});
		propertiesPane.addCrumbListener(new CrumbListener() {
			@Override
			public void crumbAdded(AbstractCrumbPane crumbPane, Crumb crumb) {
				String addedCrumbName = crumb.getText();
				// Resolves text such as "p:orderId" back to a QName using the prefix map, so
				// removeItem can match the combo entry by equality.
				QName addedProperty = XmlUtil.getQName(addedCrumbName, namespacesMap);
				choosePropertyCB.removeItem(addedProperty);

				// disable the add button if necessary
				if (choosePropertyCB.getItemCount() == 0) {
					addPropertyButton.setEnabled(false);
				}
			}

			@Override
			public void crumbRemoved(AbstractCrumbPane crumbPane, Crumb crumb) {
				String removedCrumbName = crumb.getText();
				QName removedProperty = XmlUtil.getQName(removedCrumbName, namespacesMap);
				// Takes the property out of the working set before returning it to the choices;
				// re-added items go to the end of the combo box.
				getCorrelationSet().removeProperty(removedProperty);
				choosePropertyCB.addItem(removedProperty);

				// enable the add button if necessary
				if (choosePropertyCB.getItemCount() > 0) {
					addPropertyButton.setEnabled(true);
				}
			}
		});

		JPanel propertiesPanel = new JPanel(new BorderLayout());
		propertiesPanel.add(choosePropertyCB, BorderLayout.CENTER);
		propertiesPanel.add(addPropertyButton, BorderLayout.EAST);
		correlationSetPanel.add(propertiesPanel, "FullRow");

		correlationSetPanel.setMinimumSize(new Dimension(300, 180));
		return correlationSetPanel;
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("EditCorrelationSetDialog.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return nameField;
	}

	@Override
	protected boolean validateDialog() {
		// Only an empty field is caught here; a name made of spaces passes and is then rejected by
		// the NCName check.
		if (nameField.getText().isEmpty()) {
			return showError(nameField, "EditCorrelationSetDialog.Error.InsertName");
		}
		for (CorrelationSet existingCorrelationSet : correlationSets.getCorrelationSets()) {
			// Example: when "orderSet" is edited and its name kept, the existing "orderSet" is
			// skipped by the first clause; for a new set (orig null) only an exact name match
			// reaches the error below.
			if((origCorrelationSet != null && existingCorrelationSet.getName().equals(origCorrelationSet.getName())) || !existingCorrelationSet.getName().equals(nameField.getText())) {
				//Skip check for original correlation set or correlation set name to be checked does not equal name of correlation set in the loop
				continue;
			}
			return showError(nameField, "EditCorrelationSetDialog.Error.CorrelationAlreadyExists");
		}
		// Runs after the uniqueness check, so a duplicate name reports the duplicate error even if
		// it is also not a valid NCName (for example "1abc").
		if(!XmlUtil.isNCName(nameField.getText())) {
			return showError(nameField, "EditCorrelationSetDialog.Error.InsertValidName");
		}
		
		return true;
	}

	public CorrelationSet getCorrelationSet() {
		// Syncs the name on every call, including the calls from the button and crumb handlers.
		correlationSet.setName(nameField.getText());
		return correlationSet;
	}

	@Override
	public String getComponentName() {
		return "EditCorrelationSet";
	}
}
