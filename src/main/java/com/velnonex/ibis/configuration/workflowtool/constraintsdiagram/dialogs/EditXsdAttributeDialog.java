/*
 * Edits a single XSD attribute row: a name and a simple type chosen from the given XSD document.
 * The constructor either wraps the given row or creates a new one typed as the built-in string,
 * builds the dialog, then copies the row into the fields through setData. validateDialog demands a
 * non-empty NCName and a selected type, and saveChanges writes both values back into the same row
 * object and returns it, so an existing row is changed in place.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.BrowsableXsdSimpleTypeSelectionComponent;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;

import javax.swing.JComponent;

public class EditXsdAttributeDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private IBISJTextField nameField;
    private BrowsableXsdSimpleTypeSelectionComponent typeComponent;

    private final XsdDocument xsdDocument;
    private final XsdAttributeTableRow xsdAttribute;

    /**
     * Create a new EditXsdAttributeDialog with no xsd attribute
     *
     * @param parent
     */
    public EditXsdAttributeDialog(Component parent, XsdDocument xsdDocument) {
        this(parent, xsdDocument, null);
    }

    /**
     * Create a new EditXsdAttributeDialog
     *
     * @param parent
     * @param xsdAttribute
     */
    public EditXsdAttributeDialog(Component parent, XsdDocument xsdDocument, XsdAttributeTableRow xsdAttribute) {
        super(parent);
        this.xsdDocument = xsdDocument;
        if(xsdAttribute == null) {
            this.xsdAttribute = new XsdAttributeTableRow();
            // A new attribute defaults to the built-in XSD string type, so the type selector
            // starts with a value.
            this.xsdAttribute.setType(XsdHelper.getBuildInType("string"));
        } else {
            this.xsdAttribute = xsdAttribute;
        }
        buildDialog();
        // Must follow buildDialog, because nameField and typeComponent are only created in
        // createInputPane.
        setData();
    }

    private void setData() {
        nameField.setText(xsdAttribute.getName());
        typeComponent.setSelectedXsdType(xsdAttribute.getType());
    }

    @Override
    protected JComponent createInputPane() {
        DialogPanel mainPanel = new DialogPanel();
        mainPanel.setBorder(INPUT_PANE_BORDER);

        nameField = IBISComponentFactory.createTextField()
            .withName("XsdAttributeName");
        typeComponent = new BrowsableXsdSimpleTypeSelectionComponent(xsdDocument);

        mainPanel.addAsRow("ConstraintsDiagram.EditXsdAttributeDialog.Name", nameField);
        mainPanel.addAsRow("ConstraintsDiagram.EditXsdAttributeDialog.Type", typeComponent);

        return mainPanel;
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("ConstraintsDiagram.EditXsdAttributeDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return nameField;
    }

    @Override
    protected boolean validateDialog() {
        // The empty check runs first so an empty name reports a missing name rather than invalid
        // characters; isNCName then rejects names such as "ns:id" that contain a colon or do not
        // start with a letter or underscore.
        if(nameField.getText().isEmpty()) {
            return showError(nameField, "ConstraintsDiagram.EditXsdAttributeDialog.Error.MissingName");
        } else if(!XmlUtil.isNCName(nameField.getText())) {
            return showError(nameField, "ConstraintsDiagram.EditXsdAttributeDialog.Error.InvalidChars");
        }
        if(typeComponent.getSelectedXsdType() == null) {
            // A missing type is reported on the selector's text component so the error points at a
            // field the user can edit.
            return showError(typeComponent.getTextComponent(), "ConstraintsDiagram.EditXsdAttributeDialog.Error.MissingType");
        }
        return true;
    }

    /**
     * Does not validate on its own; callers should call it only after validateDialog has passed,
     * since it copies the raw field values into the row.
     */
    public XsdAttributeTableRow saveChanges() {
        xsdAttribute.setName(nameField.getText());
        xsdAttribute.setType(typeComponent.getSelectedXsdType());
        return xsdAttribute;
    }

    @Override
    public String getComponentName() {
        return "EditXsdAttribute";
    }
}
