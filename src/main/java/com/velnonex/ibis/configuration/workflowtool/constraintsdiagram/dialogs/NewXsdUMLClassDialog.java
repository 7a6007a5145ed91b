package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAdaptUMLToXsdEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAddXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;

import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;

import org.dom4j.Element;

/**
 * A dialog to create a new xsd element, complexType or simpleType.
 *
 * @see EditXsdUMLClassDialog
 */
public class NewXsdUMLClassDialog extends EditXsdUMLClassDialog {

    private static final long serialVersionUID = 1L;

    /** the position, where to place the new XSD BIT on the draw surface */
    private final Point position;

    /**
     *
     * @param drawSurface
     *            the drawing surface on which the class is created
     * @param xsdDocument
     *            the xsd document
     * @param position
     *            the position, where to place the new XSD BIT on the draw surface
     */
    public NewXsdUMLClassDialog(ConstraintsDiagramDrawSurface drawSurface, XsdDocument xsdDocument, Point position) {
        // The edited bit is null because the XSD bit only comes into being in saveDrawElement().
        super(drawSurface, xsdDocument, null /**
                                              * no schema bit, yet (is being created by the dialog itself)
                                              */
        );
        this.position = position;
    }

    /**
     * Adds the component for selection of the kind to the given panel
     *
     * @param parentPanel
     */
    @Override
    protected void initKindPanel(DialogPanel parentPanel) {
        /*
         * Create radio buttons
         */
        final IBISJRadioButton kindElementRadioButton = IBISComponentFactory.createRadioButton(
                getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind.Element")).withName(
                "KindElement");
        final IBISJRadioButton kindComplexTypeRadioButton = IBISComponentFactory.createRadioButton(
                getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind.ComplexType")).withName(
                "KindComplexType");
        final IBISJRadioButton kindSimpleTypeRadioButton = IBISComponentFactory.createRadioButton(
                getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind.SimpleType")).withName(
                "KindSimpleType");

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(kindElementRadioButton);
        buttonGroup.add(kindComplexTypeRadioButton);
        buttonGroup.add(kindSimpleTypeRadioButton);

        // Per default, create a new Element.
        kindElementRadioButton.setSelected(true);
        // Keeps the selected kind in step with the preselected button, because the listener only
        // reacts to later changes. Kind codes are 0 element, 1 complexType and 2 simpleType, and
        // saveDrawElement() relies on them.
        setSelectedKind(EditXsdUMLClassDialog.KIND_ELEMENT /* element */);

        // Item listener
        final ItemListener kindSelectionChangeItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Switching buttons in a ButtonGroup fires this twice, once for deselect and once
                // for select. Both calls read the current selection, so they set the same kind and
                // only repeat the panel updates.
                if (kindElementRadioButton.isSelected())
                    setSelectedKind(EditXsdUMLClassDialog.KIND_ELEMENT /* element */);
                else if (kindComplexTypeRadioButton.isSelected())
                    setSelectedKind(EditXsdUMLClassDialog.KIND_COMPLEXTYPE /* complexType */);
                else
                    setSelectedKind(EditXsdUMLClassDialog.KIND_SIMPLETYPE /* simpleType */);
                updateExamplePanel();
                showHideElementPanel();
                showHideTabs();
                elementRadioButtonSelectionChanged();
            }
        };

        kindElementRadioButton.addItemListener(kindSelectionChangeItemListener);
        kindComplexTypeRadioButton.addItemListener(kindSelectionChangeItemListener);
        kindSimpleTypeRadioButton.addItemListener(kindSelectionChangeItemListener);

        // add to panel
        parentPanel.add(new JLabel(getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.Field.Kind")));
        // The display order is complexType, simpleType, element, which differs from the kind
        // codes. Only the first row carries the label.
        parentPanel.add(kindComplexTypeRadioButton);
        parentPanel.addAsRow(new JLabel(""), kindSimpleTypeRadioButton);
        parentPanel.addAsRow(new JLabel(""), kindElementRadioButton);

    }

    /**
     * @return true if the example panel should be displayed
     */
    @Override
    protected boolean shouldDisplayExamplePanel() {
        return true;
    }

    /**
     * Nothing is loaded because a new bit has no existing data.
     */
    @Override
    protected void setData() {
        // nothing to do: create dialog does not have data
    }

    @Override
    public UndoableAddXsdBitEdit saveDrawElement() {
        // The XSD is put into checkout before anything is written into xsdDocument below.
        drawSurface.ensureXsdIsInCheckout();

        // 1st: Create and save the new XsdBit
        XsdBit xsdBit;
        // The category passed to UndoableAddXsdBitEdit: element 1, simpleType 4, complexType 5.
        int xsdBitCategory;
        if (getSelectedKind() == EditXsdUMLClassDialog.KIND_ELEMENT /* element */) {
            xsdBit = saveDataAsNewXsdElement();
            xsdBitCategory = 1;
        }
        else if (getSelectedKind() == EditXsdUMLClassDialog.KIND_COMPLEXTYPE /* complexType */) {
            xsdBit = saveDataAsNewXsdComplexType();
            xsdBitCategory = 5;
        }
        else /* SimpleType is selected */{
            xsdBit = saveDataAsNewXsdSimpleType();
            xsdBitCategory = 4;
        }

        // 2nd: Create a new draw element to be associated with the new XsdBit
        ClassDrawElement newDrawElement = drawSurface.getUMLToXsdAdapterContext().getXsdDrawObjectsFactory()
                .createDrawElementForXsdBit(xsdBit);

        // Set a position and a default size
        final ChangeableSizeDefaults sizeDefaults = newDrawElement.getChangeableSizeDefaultValues();
        // The shape's top-left corner goes at the requested position, and it takes the element's
        // default size. For example, position (120, 40) with defaults 150x80 gives the rect from
        // (120, 40) to (270, 120).
        newDrawElement.setRect(position.getX(), position.getY(), sizeDefaults.getDefaultWidth(),
                sizeDefaults.getDefaultHeight());

        // 3rd: The new element needs to be added to the draw model of the draw surface
        UndoableAddXsdBitEdit undoableEdit = new UndoableAddXsdBitEdit(drawSurface, nameField.getText(), xsdBitCategory,
                newDrawElement);

        // 4th: Create edit to synchronise the changes to the xsd document to the draw model
        UndoableAdaptUMLToXsdEdit adaptDrawModelResult = drawSurface.getUMLToXsdAdapterContext()
                .getUMLToXsdBitClassAdapter().adaptDrawElementToXsdBit(newDrawElement, xsdBit);
        // The draw-model sync edit is carried inside the add edit, so the caller receives a single
        // edit object.
        undoableEdit.setUndoableDrawModelUpdatesEdit(adaptDrawModelResult);
        return undoableEdit;
    }

    /**
     * Creates a new XsdElement and saves the data that is stored in the panel to the new element.
     *
     * @return the newly created XsdElement
     */
    private XsdElement saveDataAsNewXsdElement() {
        // Create element declaration
        Element elementDeclaration = XsdXmlHelper.createElement(xsdDocument, nameField.getText());
        // Panel data is saved into the element before it is registered in the document's defined
        // bits.
        XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(elementDeclaration, xsdDocument);

        // Save data:
        saveXsdElement(xsdElement);

        // Add element declaration
        xsdDocument.getDefinedBits().addElement(xsdElement);
        return xsdElement;
    }

    /**
     * Creates a new XsdComplexType and saves the data that is stored in the panel to the new complexType.
     *
     * @return the newly created XsdComplexType
     */
    private XsdComplexType saveDataAsNewXsdComplexType() {
        // Create complexType
        Element complexTypeDeclaration = XsdXmlHelper.createComplexTypeTopLevel(xsdDocument, nameField.getText(),
                getCompositionType());
        // The composition type is the one chosen in the dialog, and the complex content tab then
        // fills in the rest.
        XsdComplexTypeTopLevel xsdComplexType = XsdHelper.createComplexTypeTopLevel(complexTypeDeclaration, xsdDocument);

        // Save data to the complexType:
        complexContentTabPanel.saveData(xsdComplexType);

        // Add complexType
        xsdDocument.getDefinedBits().addComplexType(xsdComplexType);
        return xsdComplexType;
    }

    /**
     * Creates a new XsdSimpleType and saves the data that is stored in the panel to the new simpleType.
     *
     * @return the newly created XsdSimpleType
     */
    private XsdSimpleType saveDataAsNewXsdSimpleType() {
        // Create simpleType
        String baseTypeName = "string"; // use 'string' as base //$NON-NLS-1$
        // The base type is always "string" at creation. Further content comes from the simple
        // content tab.
        Element simpleTypeDeclaration = XsdXmlHelper.createSimpleType(xsdDocument, nameField.getText(), baseTypeName);
        // we assume the simple elementType is a "root level" element type (i.e. a top level type)
        XsdSimpleTypeTopLevel xsdSimpleType = XsdHelper.createSimpleTypeTopLevel(simpleTypeDeclaration, xsdDocument);

        // Save data to the simpleType:
        simpleContentTabPanel.saveData(xsdSimpleType);

        // Add simpleType
        xsdDocument.getDefinedBits().addSimpleType(xsdSimpleType);
        return xsdSimpleType;
    }

    /**
     * @return The title bar label for the dialog.
     */
    @Override
    protected String getDialogTitle() {
        return getLangString("ConstraintsDiagram.NewXsdUMLClassDialog.Title"); //$NON-NLS-1$
    }

    /**
     * @return The dialog description for the dialog.
     */
    @Override
    protected String getDialogDescription() {
        return getLangString("ConstraintsDiagram.NewXsdUMLClassDialog.Description"); //$NON-NLS-1$
    }
}
