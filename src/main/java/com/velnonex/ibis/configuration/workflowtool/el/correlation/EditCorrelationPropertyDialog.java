/*
 * A dialog for creating or editing a correlation property: its local name, an XML Schema built-in
 * type and the WSDL it is saved in. The constructors build the dialog and then pre-fill it; an
 * existing property keeps its name and WSDL locked. validateDialog rejects empty, duplicate or
 * non-NCName names and WSDLs without a definition. commitChanges writes the input into the
 * property and adds only new properties to the selected WSDL definition. If the workflow has no
 * wrapper WSDL, one is created for the combo box and registered with the workflow only if it is
 * selected at commit time.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyImpl;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.xml.namespace.QName;

/**
 * Dialog to (create and) edit property.
 */
public class EditCorrelationPropertyDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;
    private static final IBISTracer TRACER = IBISTracer.getTracer(EditCorrelationPropertyDialog.class);

    /**
     * Null while a new property is being created; commitChanges then sets it to a new wrapper.
     */
    private CorrelationPropertyWrapper propertyWrapper;
    private IBISJTextField nameField;
    IBISJComboBox typesCB;
    IBISJComboBox workflowWSDLsCB; 
    
    private final WorkflowWSDLs workflowWSDLs;
    
    /**
     * Set only when fillDialogFields had to create a wrapper WSDL. It is kept apart so
     * commitChanges adds it to workflowWSDLs only when the user selected it.
     */
    private WorkflowWSDL createdWrapperWSDL;
    
    public EditCorrelationPropertyDialog(Component parent, WorkflowWSDLs workflowWSDLs) {
        super(parent);
        this.workflowWSDLs = workflowWSDLs;
        this.propertyWrapper = null;
        buildDialog();
        // fillDialogFields dereferences nameField and both combo boxes, so they must exist by the
        // time it runs.
        fillDialogFields();
    }
    
    /**
     * Create the dialog and fill it with values to edit a property.
     * @param parent
     * @param workflowWSDLs
     * @param propertyWrapper
     */
    public EditCorrelationPropertyDialog(Component parent, WorkflowWSDLs workflowWSDLs, CorrelationPropertyWrapper propertyWrapper) {
        super(parent);
        this.workflowWSDLs = workflowWSDLs;
        this.propertyWrapper = propertyWrapper;
        buildDialog();
        fillDialogFields();
    }
    
    private void fillDialogFields() {
        // in order to get a sorted list we add it to a TreeSet
        SortedSet<String> types = new TreeSet<String>();
        // Each built-in type name gets the "xsd:" prefix, for example "string" becomes
        // "xsd:string", and the TreeSet sorts the entries.
        for (String builtInTypeName : XsdHelper.getBuildInTypes().keySet()) {
            types.add("xsd:" + builtInTypeName);
        }
        typesCB.setModel(new DefaultComboBoxModel<>(new Vector<>(types)));
        workflowWSDLsCB.setModel(new DefaultComboBoxModel<>(workflowWSDLs.getWorkflowWSDLs().toArray()));
        
        WorkflowWSDL wrapperWSDL = workflowWSDLs.getWrapperWSDL();
        if (wrapperWSDL != null) {
            workflowWSDLsCB.setSelectedItem(wrapperWSDL);
        } else {
            // create a default select
            createdWrapperWSDL = workflowWSDLs.createWrapperWSDL();
            // add also the wrapper WSDL to the combo box
            workflowWSDLsCB.addItem(createdWrapperWSDL);
            workflowWSDLsCB.setSelectedItem(createdWrapperWSDL);
        }
        
        if(propertyWrapper != null) {
            nameField.setText(propertyWrapper.getProperty().getQName().getLocalPart());
            // An existing property keeps its name, because the field is made read-only.
            nameField.setEditable(false);
            if(propertyWrapper.getProperty().getType() != null && "http://www.w3.org/2001/XMLSchema".equals(propertyWrapper.getProperty().getType().getNamespaceURI())) {
                typesCB.setSelectedItem("xsd:" + propertyWrapper.getProperty().getType().getLocalPart());
            } else {
                // For any other type, or when only an element is set, that QName is shown in
                // getQNameString form.
                QName type = propertyWrapper.getProperty().getType();
                if(type == null) {
                    type = propertyWrapper.getProperty().getElement();
                }
                // the combo box must be editable to select an item that is not in its model
                typesCB.setEditable(true);
                typesCB.setSelectedItem(XmlUtil.getQNameString(type));
                typesCB.setEditable(false);
            }
            
            // The WSDL combo is locked to the property's own WSDL, overriding the default wrapper
            // selection made above.
            workflowWSDLsCB.setSelectedItem(propertyWrapper.getWorkflowWSDL());
            workflowWSDLsCB.setEnabled(false);
        } else {
            // select with string default setting
            typesCB.setSelectedItem("xsd:string");
        }
    }

    @Override
    protected JComponent createInputPane() {
        DialogGroupPanel propertyPanel = new DialogGroupPanel(getLangString("EditCorrelationPropertyDialog.Property"));
        propertyPanel.setBorder(INPUT_PANE_BORDER);
        
        //Name field
        propertyPanel.add(new JLabel(getLangString("EditCorrelationPropertyDialog.PropertyName")));
        nameField = IBISComponentFactory.createTextField().withName("Name");
        propertyPanel.add(nameField);
        
        //Types
        propertyPanel.add(new JLabel(getLangString("EditCorrelationPropertyDialog.Type")));
        typesCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Types");
        propertyPanel.add(typesCB);
        
        // WorkflowWSDLSelection
        propertyPanel.add(new JLabel(getLangString("EditCorrelationPropertyDialog.SaveInWSDL")));
        workflowWSDLsCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("WorkflowWSDLs");
        // The renderer shows each WSDL's location instead of its toString text.
        workflowWSDLsCB.setRenderer(new DefaultListCellRenderer() {
    
            private static final long serialVersionUID = 1L;
    
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if(value instanceof WorkflowWSDL) {
                    setText(((WorkflowWSDL) value).getLocation());
                }
                return this;
            }
        });
        propertyPanel.add(workflowWSDLsCB);
        
        return propertyPanel;
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("EditCorrelationPropertyDialog.Title");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return nameField;
    }

    @Override
    protected boolean validateDialog() {
        // The checks run in order (empty name, no WSDL, WSDL without a definition, duplicate name,
        // invalid NCName), and the result of showError for the first failure is returned.
        if(nameField.getText().isEmpty()) {
            return showError(nameField, "EditCorrelationPropertyDialog.Error.InsertName");
        }
        if(workflowWSDLsCB.getSelectedItem() == null) {
            return showError(workflowWSDLsCB, "EditCorrelationPropertyDialog.Error.NoWSDLSelected");
        }
        
        // check if the property already exists in the WSDL
        WorkflowWSDL selectedWSDL = (WorkflowWSDL) workflowWSDLsCB.getSelectedItem(); 
        if(selectedWSDL == null || selectedWSDL.getWSDLDefinition() == null) {
            return showError(workflowWSDLsCB, "EditCorrelationPropertyDialog.Error.WSDLDefinitionNull");
        }
        // if the property already exists in the WSDL
        QName newPropertyName = new QName(selectedWSDL.getNamespace(), nameField.getText());
        List<Property> propertiesInWSDL = DefinitionUtil.getProperties(selectedWSDL.getWSDLDefinition().getDefinition());
        
        // only check for a new Property or if the WSDL of an existing Property has the same namespace
        if(propertyWrapper == null || propertyWrapper.getWorkflowWSDL().getNamespace().equals(selectedWSDL.getNamespace())) {
            for (Property propertyInWSDL : propertiesInWSDL) {
                // ignore check if the same property is edited
                if(propertyWrapper != null && propertyInWSDL == propertyWrapper.getProperty()) {
                    continue;
                }
                // QName.equals compares namespace URI and local part and ignores prefixes.
                if(propertyInWSDL.getQName().equals(newPropertyName)) {
                    return showError(nameField, "EditCorrelationPropertyDialog.Error.PropertyAlreadyExists");
                }
            }
        }
        
        // A name that is not an NCName, for example one containing a space or a colon, is
        // rejected.
        if(!XmlUtil.isNCName(nameField.getText())) {
            return showError(nameField, "EditCorrelationPropertyDialog.Error.InsertValidName");
        }
        return true;
    }
    
    /**
     * Creates a new PropertyWrapper if no previous Property was set.
     * Else only its property is adopted.
     * The property of a new PropertyWrapper is added to the selected WSDL.
     * 
     * @return the committed PropertyWrapper
     */
    public CorrelationPropertyWrapper commitChanges() {
        boolean isNewPropertyWrapper = propertyWrapper == null;
        WorkflowWSDL selectedWSDL = (WorkflowWSDL) workflowWSDLsCB.getSelectedItem();
        
        // The created wrapper WSDL is added to the workflow only when it is the chosen target.
        if (createdWrapperWSDL != null && createdWrapperWSDL.equals(selectedWSDL)) {
            workflowWSDLs.add(createdWrapperWSDL);
        }
        
        if(isNewPropertyWrapper) {
            // A new property starts as an empty PropertyImpl bound to the selected WSDL.
            propertyWrapper = new CorrelationPropertyWrapper(new PropertyImpl(), selectedWSDL);
        }

        Property property = propertyWrapper.getProperty();
        QName propertyQNameNoPrefix = new QName(selectedWSDL.getNamespace(), nameField.getText());
        // The name is passed through DefinitionUtil.getQNameWithPrefix against the selected WSDL's
        // definition before it is stored.
        QName propertyQName = DefinitionUtil.getQNameWithPrefix(propertyQNameNoPrefix, selectedWSDL.getWSDLDefinition().getDefinition());
        
        property.setQName(propertyQName);

        if(((String) typesCB.getSelectedItem()).startsWith("xsd:")) {
            Map<String, String> namespacesMap = new HashMap<String, String>();
            namespacesMap.put("xsd", "http://www.w3.org/2001/XMLSchema");
            QName typeName = XmlUtil.getQName((String) typesCB.getSelectedItem(), namespacesMap);
            property.setType(typeName);
            property.setUndefined(false);
        } else if(property.getType() == null && property.getElement() == null) {
            TRACER.warn("commitChanges(): Property Type and Element null; setting undefined=true so "
                + "that it won't be serialized"); 
            property.setUndefined(true);
        }
        
        // add property to WSDL only for new propertyWrapper
        if(isNewPropertyWrapper) {
            TRACER.debug("commitChanges(): adding Property #"+property.hashCode()+"; "+property);
            // Existing properties are already in their WSDL, so only a newly created one is added
            // to the definition.
            DefinitionUtil.addProperty(selectedWSDL.getWSDLDefinition().getDefinition(), property);
        }
        
        return propertyWrapper;
    }

    @Override
    public String getComponentName() {
        return "EditCorrelationProperty";
    }
}
