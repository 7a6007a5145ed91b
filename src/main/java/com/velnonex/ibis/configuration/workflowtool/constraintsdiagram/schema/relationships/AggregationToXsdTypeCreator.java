package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.CompoundUndoableXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableUpdateXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableCompoundEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import javax.swing.JComponent;
import javax.swing.undo.UndoableEdit;

import org.dom4j.Element;

public class AggregationToXsdTypeCreator extends XsdBitRelationshipCreator {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AggregationToXsdTypeCreator.class);

    public AggregationToXsdTypeCreator(ConstraintsDiagramDrawSurface drawSurface, ConnectionLine connectionLine,
            UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit) {
        super(drawSurface, connectionLine, undoableReallocationEdit);
    }

    @Override
    public String getActionDescription() {
        if (isConnectionSourceOrTargetValid()) {
            final String sourceName = getSourceDrawElementUMLClass().getName();
            final String targetTypeName = getTargetDrawElementUMLClass().getName();
            // The arguments fill the message placeholders in this order: source first, then
            // target.
            return BasePanel.getLangString("ConnectAsAggregationToXsdType", new String[] {
                    sourceName, targetTypeName });
        }
        return BasePanel.getLangString("ConnectAsAggregationToXsdType.Inactive");
    }

    @Override
    public boolean isConnectionSourceOrTargetValid() {
        // This runs first because every later check calls methods on both classes.
        if (getSourceDrawElementUMLClass() == null || getTargetDrawElementUMLClass() == null) {
            // one of the connection line endpoints is not a class
            return false;
        }
        if (XsdUMLUtil.umlClassRepresentsXsdSimpleType(getSourceDrawElementUMLClass())) {
            // a simple type can not contain elements
            return false;
        }
        // Later code casts the target's bit to XsdType without checking, so this test backs every
        // such cast.
        if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdType)) {
            // the target is not a type
            return false;
        }
        // createNewSubElementInSourceXsdUMLClass uses this composition without a null check, so a
        // source without one must be rejected here.
        if (getSourceDrawElementXsdComposition() == null) {
            // the source is not a complex type with a composition
            return false;
        }

        // external XSD bits are not supported as source or target
        if (XsdUMLUtil.umlClassRepresentsExternalBit(getSourceDrawElementUMLClass())) {
            return false;
        }
        if (XsdUMLUtil.umlClassRepresentsExternalBit(getTargetDrawElementUMLClass())) {
            Tracer.debug("connecting external types is not supported yet");
            return false;
        }

        return true;
    }

    /**
     * Creates a new Element in the source Complex Type as well as a new Aggregation Connection Line.
     */
    @Override
    protected boolean createNewRelationship() {
        if (!isConnectionSourceOrTargetValid()) {
            return false;
        }
        // create an aggregation
        final String defaultElementName = getTargetDrawElementUMLClass().getName().toLowerCase();
        final String newContainedElementName = askForContainedElementName(getSourceDrawElementUMLClass().getName(),
                defaultElementName);
        // askForContainedElementName returns null on cancel; isNotSet covers that as well as an
        // empty name.
        if (StringUtil.isNotSet(newContainedElementName)) {
            // user canceled the dialog
            return false;
        }
        // create a new edit to store the changes to the source element
        final UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit = new UndoableUpdateXsdBitEdit(getDrawSurface(),
                getSourceDrawElementValue());
        createNewSubElementInSourceXsdUMLClass(newContainedElementName);
        // update the line title
        setNameOnConnectionLine(newContainedElementName);
        // create an edit to undo adding the line
        final UndoableEdit undoableAddConnectionLineEdit =
                new UndoableAddDrawElementEdit(getDrawSurface(), getConnectionLine());
        undoableSourceXsdBitEdit.setUndoableDrawModelUpdatesEdit(undoableAddConnectionLineEdit);
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableSourceXsdBitEdit);
        return true;
    }

    /**
     * Removes the sub element in the old source bit, adds one in the new source bit and creates a new Aggregation line.
     */
    @Override
    protected boolean createRelationshipByReallocatingSource(ClassDrawElement oldSourceDrawElement) {
        if (!isConnectionSourceOrTargetValid()) {
            return false;
        }
        // The line name doubles as the contained element name (see createNewRelationship), so the
        // new source gets an element with the same name.
        final String containedElementName = getConnectionLine().getDrawElementValue().getName().getDefaultLanguageText();
        if (StringUtil.isNotSet(containedElementName)) {
            Tracer.warn("createRelationshipByReallocatingSource() connection line has no name");
            return false;
        }

        // create an edit for the undo operation
        final UndoableCompoundEdit undoableXsdBitEdits = new UndoableCompoundEdit();
        final UndoableUpdateXsdBitEdit undoableAddSourceToXsdBitEdit =
                new UndoableUpdateXsdBitEdit(getDrawSurface(), getSourceDrawElementValue());
        undoableXsdBitEdits.addEdit(undoableAddSourceToXsdBitEdit);
        final UndoableUpdateXsdBitEdit undoableRemoveFromOldSourceXsdBitEdit =
                new UndoableUpdateXsdBitEdit(getDrawSurface(),
                        (ConstraintsDiagramDrawElementValue) oldSourceDrawElement.getDrawElementValue());
        undoableXsdBitEdits.addEdit(undoableRemoveFromOldSourceXsdBitEdit);
        undoableXsdBitEdits.end();

        // The element is added to the new source before it is removed from the old one; if no
        // match is found in the old source, the new element still stays.
        createNewSubElementInSourceXsdUMLClass(containedElementName);
        final XsdType targetType = (XsdType) getTargetDrawElementUMLClass().getXsdBit();
        removeSubElementInXsdUMLClass(XsdUMLUtil.getBaseXsdUMLClass(oldSourceDrawElement), containedElementName,
                targetType.getName());

        getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(undoableXsdBitEdits);

        return true;
    }

    /**
     * Renames the containing element's type in the source Complex Type. If the old target is an external XsdBit,
     * its shape is deleted.
     */
    @Override
    protected boolean createRelationshipByReallocatingTarget(ClassDrawElement oldTargetDrawElement) {
        if (!isConnectionSourceOrTargetValid()) {
            return false;
        }

        // Moving the target away from an element is refused, so only type-to-type reallocation
        // reaches the rename below.
        if (XsdUMLUtil.umlClassRepresentsXsdElement(UMLUtil.getUMLClass(oldTargetDrawElement))) {
            // not supported
            Tracer.debug("createRelationshipByReallocatingTarget() moving a connection line target from an element to a type is not supported");
            return false;
        }

        String containedElementName = getConnectionLine().getDrawElementValue().getName().getDefaultLanguageText();
        if (StringUtil.isNotSet(containedElementName)) {
            Tracer.warn("createRelationshipByReallocatingTarget() connection line has no name");
            return false;
        }

        final CompoundUndoableXsdBitEdit compoundUndoableEdit = new CompoundUndoableXsdBitEdit(getDrawSurface());
        // The old external type's shape is removed from the model, and the deletion goes into the
        // same compound edit so one undo restores it along with the type change.
        if (XsdUMLUtil.umlClassRepresentsExternalBit(UMLUtil.getUMLClass(oldTargetDrawElement))) {
            // delete the old external type
            getDrawSurface().getModel().remove(oldTargetDrawElement);
            // store the shape deletion in the compound undo edit
            compoundUndoableEdit.addEdit(new UndoableDeleteDrawElementEdit(getDrawSurface(), oldTargetDrawElement));
        }

        // create a new edit to store the changes to the source element
        final UndoableUpdateXsdBitEdit undoableXsdBitEdit = new UndoableUpdateXsdBitEdit(getDrawSurface(),
                getSourceDrawElementValue());
        // The old type name comes from the old target shape's default-language name and must equal
        // the child element's type name, or nothing is renamed.
        String oldTypeName = oldTargetDrawElement.getDrawElementValue().getName().getDefaultLanguageText();
        XsdType targetType = (XsdType) getTargetDrawElementUMLClass().getXsdBit();
        renameSubElementTypeInSourceXsdUMLClass(containedElementName, oldTypeName, targetType.getName());

        compoundUndoableEdit.addUndoableXsdBitEdit(undoableXsdBitEdit);
        compoundUndoableEdit.end();
        getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(compoundUndoableEdit);

        return true;
    }

    /**
     * Creates an XsdElement in the source XsdComposition and updates the source element UML class.
     * 
     * @param newContainedElementName the name of the new XsdElement
     */
    private void createNewSubElementInSourceXsdUMLClass(String newContainedElementName) {
        final XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
        XsdDocument xsdDocument = xsdComposition.getSchema();
        // create a new sub element
        Element containedElementDeclaration = XsdXmlHelper.createElement(xsdDocument, newContainedElementName);
        XsdElement containedXsdElement = XsdHelper.createElement(xsdComposition, containedElementDeclaration,
                xsdDocument);
        XsdType targetType = (XsdType) getTargetDrawElementUMLClass().getXsdBit();
        containedXsdElement.setType(targetType);
        xsdComposition.addChild(containedXsdElement);
        getSourceDrawElementUMLClass().updateFromXsdBit();
    }

    /**
     * Sets a name on the connection line.
     * 
     * @param lineName the name of the connection line
     */
    private void setNameOnConnectionLine(String lineName) {
        ConstraintsDiagramDrawElementValue drawElementValue =
                (ConstraintsDiagramDrawElementValue) getConnectionLine().getDrawElementValue();
        drawElementValue.getName().setDefaultLanguageText(lineName);
        ((UMLAssociation) drawElementValue.getUMLElement()).setName(lineName);
    }

    /**
     * Renames the type on an XsdElement in the source XsdComposition and updates the source element UML class.
     * 
     * @param elementName the name of the element to rename its type
     * @param oldElementTypeName the old type name of the element contained in the xsd composition
     * @param newElementTypeName the new name of the element type
     */
    private void renameSubElementTypeInSourceXsdUMLClass(String elementName, String oldElementTypeName,
            String newElementTypeName) {
        XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
        XsdDocument xsdDocument = xsdComposition.getSchema();
        // Only types defined in the source's own schema are searched, simple types first; if a
        // simple and a complex type share the name, the simple type is used.
        XsdType newType = xsdDocument.getDefinedBits().getSimpleType(newElementTypeName);
        if (newType == null) {
            newType = xsdDocument.getDefinedBits().getComplexType(newElementTypeName);
        }
        if (newType == null) {
            Tracer.warn("renameSubElementTypeInSourceXsdUMLClass() type '" + newElementTypeName + "' not found");
            return;
        }
        boolean typeRenamed = false;
        // Only the first child matching both name and old type is changed.
        for (XsdBit child : xsdComposition.getChildren()) {
            if (child instanceof XsdElement) {
                XsdElement childElement = (XsdElement) child;
                if (elementName.equals(childElement.getName())
                        && oldElementTypeName.equals(childElement.getType().getName())) {
                    childElement.setType(newType);
                    typeRenamed = true;
                    break;
                }
            }
        }
        // A miss only logs a warning; the UML class is refreshed either way. When the new type is
        // not found, the method returns before any refresh.
        if (!typeRenamed) {
            Tracer.warn("renameSubElementTypeInSourceXsdUMLClass() no sub element with name '" + elementName
                    + "' and matching type '" + oldElementTypeName + "' found");
        }
        getSourceDrawElementUMLClass().updateFromXsdBit();
    }

    /**
     * Removes a sub element in an UML class's own or inline Complex Type.
     * 
     * @param xsdUMLClass the UML class containing the element
     * @param elementName the name of the element to remove
     * @param elementTypeName the type name of the element to remove
     */
    private void removeSubElementInXsdUMLClass(BaseXsdUMLClass xsdUMLClass, String elementName, String elementTypeName) {
        // Taking the own or inline complex type lets the old source be either a complex type or an
        // element with its own complex type.
        XsdComplexType xsdComplexType = xsdUMLClass.getSelfOrInlineXsdComplexType();
        // A missing complex type or composition ends the method quietly: nothing is removed and
        // the class is not refreshed.
        if (xsdComplexType == null) {
            Tracer.debug("removeSubElementInXsdUMLClass() getSelfOrInlineXsdComplexType() returned null");
            return;
        }
        XsdComposition xsdComposition = xsdComplexType.getComposition();
        if (xsdComposition == null) {
            Tracer.debug("removeSubElementInXsdUMLClass() complex type composition is null");
            return;
        }
        XsdBit childToRemove = null;
        for (XsdBit child : xsdComposition.getChildren()) {
            if (child instanceof XsdElement) {
                XsdElement childElement = (XsdElement) child;
                // Removal matches on both the element name and the target type name, so the old
                // source's element must already carry the new target's type; a same-named element
                // of another type stays in place. Without a break, the last match in the
                // composition is the one removed.
                if (elementName.equals(childElement.getName())
                        && elementTypeName.equals(childElement.getType().getName())) {
                    childToRemove = child;
                }
            }
        }
        if (childToRemove != null) {
            xsdComposition.removeChild(childToRemove);
            // The UML class is refreshed only when something was removed.
            xsdUMLClass.updateFromXsdBit();
        } else {
            Tracer.warn("removeSubElementInXsdUMLClass() no element with name '" + elementName + "' and type '"
                    + elementTypeName + "' found");
        }
    }

    /**
     * Opens a modal text input dialog to get the containing element's name.
     * 
     * @param parentXsdBitName the name of the parent element to customize the dialog's description
     * @param defaultElementName the default name of the new element to customize the dialog's text field
     * @return <code>null</code> if the user closed the dialog via "Cancel" a valid element name otherwise
     */
    private String askForContainedElementName(String parentXsdBitName, String defaultElementName) {
        final ContainedElementNameDialog dialog = new ContainedElementNameDialog(parentXsdBitName, defaultElementName);
        dialog.pack();
        // The dialog is centred on the suite's parent frame.
        dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite.getParentFrame());
        dialog.pack();
        dialog.setVisible(true);
        // modal
        if (dialog.isCanceled()) {
            return null;
        }
        return dialog.getElementName();
    }

    private static class ContainedElementNameDialog extends AbstractDialog {

        private static final long serialVersionUID = 1L;

        private IBISJTextField nameField;
        private final String parentXsdBitName;
        private final String defaultElementName;

        public ContainedElementNameDialog(String parentXsdBitName, String defaultElementName) {
            super(BasePanel.myIBISConfigurationSuite.getParentFrame());
            this.parentXsdBitName = parentXsdBitName;
            this.defaultElementName = defaultElementName;
            buildDialog();
        }

        public String getElementName() {
            return nameField.getText();
        }

        @Override
        protected JComponent createInputPane() {
            final DialogPanel panel = new DialogPanel();
            panel.setBorder(INPUT_PANE_BORDER);

            nameField = IBISComponentFactory.createTextField().withName("ElementName");
            nameField.setText(this.defaultElementName);
            panel.addAsRow("ConstraintsDiagram.AddContainedElementDialog.ElementName", nameField);
            return panel;
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("ConstraintsDiagram.AddContainedElementDialog.Title");
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("ConstraintsDiagram.AddContainedElementDialog.Description",
                    new String[] {
                        this.parentXsdBitName });
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return nameField;
        }

        @Override
        protected boolean validateDialog() {
            // An empty name keeps the dialog open without an error message; only names that are
            // not NCNames show one.
            if (nameField.getText().isEmpty()) {
                return false;
            }
            // NCName is an XML name without a colon: "orderItem" passes, "ns:item" and "1item"
            // fail.
            if (!XmlUtil.isNCName(nameField.getText())) {
                return showError(nameField, "ConstraintsDiagram.AddContainedElementDialog.Error.InvalidChars");
            }
            return true;
        }

        @Override
        public String getComponentName() {
            return "ContainedElementName";
        }
    }
}
