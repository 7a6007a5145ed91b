/*
 * Edits a UMLClass in a tabbed dialog covering name, comment, visibility, modifiers, stereotypes,
 * attributes, operations, constraints and metadata. The constructor stores the class and drawing
 * element, builds the widgets through createInputPane and the tab builders, then loads the class's
 * current values into them. validateDialog copies the widget values back onto the same UMLClass,
 * rebuilding its attribute and operation lists from the table rows in display order; metadata is
 * not written there and is read separately through getMetadata. The attribute table uses the
 * class's attribute ID service, so adds and deletes made in the table update that service before
 * validateDialog runs.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableHTMLEditor;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLOperation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.Visibilities;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MetadataPanel;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Class Edit Dialog
 */
public class ClassEditDialog extends AbstractDialog {

    /**
     * The class being edited; validateDialog writes straight into this instance.
     */
    private UMLClass umlClass;
    /**
     * The drawing element and its value are used here only to work out the metadata object type.
     */
    private DrawElement drawElement;
    private DrawElementValue drawElementValue;

    /**
     * Created by the createTab methods, not at construction; ClassViewDialog reaches these after
     * the parent constructor to make them read-only.
     */
    protected IBISTranslatableTextField className;
    protected IBISTranslatableHTMLEditor classComment;
    protected IBISJComboBox classVisibility;

    protected IBISJCheckBox classModifierAbstract;
    protected IBISJCheckBox classModifierStatic;
    protected IBISJCheckBox classModifierFinal;
    protected StereotypesPanel classStereotypesList;
    protected AttributesTable classAttributesTable;
    protected TableDecorator decoratedAttributesPanel;
    protected OperationsTable classOperationsTable;
    protected TableDecorator decoratedOperationsPanel;
    protected IBISJTextArea classConstraints;
    protected MetadataPanel metadataPanel;

    public ClassEditDialog(Component owner,
            UMLClass umlClass,
            Vector<String> availableStereotypes,
            MapProperty metadata,
            DrawElement drawElement,
            DrawElementValue drawElementValue) {
        // The dialog is parented to the owner's top-level frame rather than to the owner component
        // itself.
        super(getTopParentFrame(owner));
        // These three fields must be set before buildDialog, because createTabAttributes reads the
        // class's ID service and createTabMetaData reads the drawing element and value.
        this.umlClass = umlClass;
        this.drawElement = drawElement;
        this.drawElementValue = drawElementValue;

        // The widget fields are assigned only inside createInputPane and the tab builders, so
        // everything below depends on them existing after this call.
        buildDialog();

        className.setTranslatableText(new TranslatableText(umlClass.getTranslatableName()));
        // The comment editor keeps its own TranslatableText, into which the class's values are
        // set; the default-language text field has to be refreshed explicitly to show them.
        classComment.getTranslatableText().setValues(new TranslatableText(umlClass.getTranslatableComment()));
        classComment.refreshDefaultLanguageTextFieldText();

        // The visibility is a String; validateDialog casts the selected item back to String when
        // saving.
        classVisibility.setSelectedItem(umlClass.getVisibility());

        classModifierAbstract.setSelected(umlClass.isModifierAbstract());
        classModifierStatic.setSelected(umlClass.isModifierStatic());
        classModifierFinal.setSelected(umlClass.isModifierFinal());

        classStereotypesList.setStereotypes(availableStereotypes, umlClass.getStereotypes());

        classConstraints.setText(umlClass.getConstraints());

        // Clearing first keeps the table equal to the class's list; a class without attributes
        // leaves it empty.
        classAttributesTable.getBaseTableModel().deleteAllRows();
        if (umlClass.containsAttributes()) {
            classAttributesTable.getBaseTableModel().appendRows(umlClass.getAttributes());
        }

        classOperationsTable.getBaseTableModel().deleteAllRows();
        if (umlClass.containsOperations()) {
            List<UMLOperation> umlOperations = umlClass.getOperations();
            for (UMLOperation umlOperation : umlOperations) {
                // The operations model takes each row as an Object array with the operation as its
                // only cell, whereas the attributes model accepts the whole attribute list at
                // once.
                classOperationsTable.getBaseTableModel().appendRow(new Object[] {umlOperation});
            }
        }

        /* METADATA */
        if (metadata != null) {
            // With null metadata the panel keeps whatever properties it was created with.
            metadataPanel.setProperties(metadata.getPropertyArray());
        }

    }

    @Override
    protected String getDialogTitle() {
        return getLangString("ConstraintsDiagram.class.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return className;
    }

    @Override
    protected boolean validateDialog() {
        // Every widget value is written back with no checks and the method returns true, so
        // nothing here rejects input.
        umlClass.setTranslatableName(className.getTranslatableText());
        umlClass.setTranslatableComment(classComment.getTranslatableText());
        umlClass.setVisibility((String) classVisibility.getSelectedItem());
        umlClass.setModifierAbstract(classModifierAbstract.isSelected());
        umlClass.setModifierStatic(classModifierStatic.isSelected());
        umlClass.setModifierFinal(classModifierFinal.isSelected());
        umlClass.setStereotypes(classStereotypesList.getSelectedStereotypes());

        // Both lists are replaced wholesale by new lists built from the table rows, so deletions
        // and row order in the tables carry over to the class.
        umlClass.setAttributes(getUMLAttributes());
        umlClass.setOperations(getUMLOperations());

        umlClass.setConstraints(classConstraints.getText());
        return true;
    }

    /**
     * Reads column 0 of each row, which the attributes model returns as the UMLAttribute itself;
     * the loop bound is the table's row count.
     */
    private ArrayList<UMLAttribute> getUMLAttributes() {
        ArrayList<UMLAttribute> result = new ArrayList<UMLAttribute>();
        for (int i = 0; i < classAttributesTable.getRowCount(); ++i) {
            result.add((UMLAttribute) classAttributesTable.getBaseTableModel().getValueAt(i, 0));
        }
        return result;
    }

    /**
     * Same pattern as for attributes, casting column 0 of each operations row to UMLOperation.
     */
    private ArrayList<UMLOperation> getUMLOperations() {
        ArrayList<UMLOperation> result = new ArrayList<UMLOperation>();
        for (int i = 0; i < classOperationsTable.getRowCount(); ++i) {
            result.add((UMLOperation) classOperationsTable.getBaseTableModel().getValueAt(i, 0));
        }
        return result;
    }

    /**
     * Returns properties from metadata tab
     *
     * @return MapProperty with properties
     */
    public MapProperty getMetadata() {
        // Builds a new MapProperty on each call from the panel's current properties; callers must
        // fetch it themselves, since validateDialog leaves metadata out.
        MapProperty map = new MapProperty();
        map.setProperties(metadataPanel.getIBISProperties());
        return map;
    }

    @Override
    protected JComponent createInputPane() {
        // Building the six tabs here is what assigns every widget field; tabs appear in the order
        // added.
        IBISJTabbedPane tabbedPane = IBISComponentFactory.createTabbedPane().withName("ClassDetails");
        tabbedPane.addTab(getLangString("ConstraintsDiagram.class.dialog.tab.class"), createTabClass());
        tabbedPane.addTab(getLangString("ConstraintsDiagram.class.dialog.tab.stereotypes"), createTabStereotypes());
        tabbedPane.addTab(getLangString("ConstraintsDiagram.class.dialog.tab.attributes"), createTabAttributes());
        tabbedPane.addTab(getLangString("ConstraintsDiagram.class.dialog.tab.operations"), createTabOperations());
        tabbedPane.addTab(getLangString("ConstraintsDiagram.class.dialog.tab.constraints"), createTabConstraints());
        tabbedPane.addTab(getLangString("GeneralModulePropertiesDialog.tab.metadata"), createTabMetaData());

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(tabbedPane, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createTabClass() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(
                new JLabel(getLangString("ConstraintsDiagram.class.dialog.panel.name")),
                GridBagConstraintsFactory.create(0, 0, 10));

        // Starts with empty text; the class's values are loaded by the constructor after
        // buildDialog.
        className = IBISComponentFactory.createTranslatableTextField(new TranslatableText(""), 0)
                .withName("ClassName");
        panel.add(
                className,
                GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, 2, 10, 5, 5));

        // Name, description, visibility and modifier each get a label followed by their editor;
        // the three modifier checkboxes share the single modifier label.
        panel.add(
                new JLabel(getLangString("ConstraintsDiagram.class.dialog.panel.description")),
                GridBagConstraintsFactory.create(1, 0, 11));

        classComment = IBISComponentFactory.createTranslatableHTMLEditor(new TranslatableText(""))
                .withName("Comment");
        panel.add(
                classComment,
                GridBagConstraintsFactory.create(1, 1, 1.0, 0.4, 1, 10, 5, 5));

        panel.add(
                new JLabel(getLangString("ConstraintsDiagram.class.dialog.panel.visibility")),
                GridBagConstraintsFactory.create(2, 0, 10));

        classVisibility = (IBISJComboBox) IBISComponentFactory.createComboBox(Visibilities.ALL)
                .withName("ClassVisibility");
        panel.add(
                classVisibility,
                GridBagConstraintsFactory.create(2, 1, 1.0, 0.0, 1, 10, 5, 5));

        panel.add(
                new JLabel(getLangString("ConstraintsDiagram.class.dialog.panel.modifier")),
                GridBagConstraintsFactory.create(3, 0, 10));

        // The checkbox captions are the literal keywords, not localized strings.
        classModifierAbstract = IBISComponentFactory.createCheckBox("abstract")
                .withName("AbstractClassModifier");
        panel.add(
                classModifierAbstract,
                GridBagConstraintsFactory.create(3, 1, 1.0, 0.0, 2, 11, 2, 0));

        classModifierStatic = IBISComponentFactory.createCheckBox("static")
                .withName("StaticClassModifier");
        panel.add(
                classModifierStatic,
                GridBagConstraintsFactory.create(4, 1, 1.0, 0.0, 2, 11, 2, 0));

        classModifierFinal = IBISComponentFactory.createCheckBox("final")
                .withName("ClassModifierFinal");
        panel.add(
                classModifierFinal,
                GridBagConstraintsFactory.create(5, 1, 1.0, 0.0, 2, 11, 2, 0));

        return panel;
    }

    private JPanel createTabConstraints() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(INPUT_PANE_BORDER);

        panel.add(
                new JLabel(getLangString("ConstraintsDiagram.class.dialog.panel.constraints")),
                GridBagConstraintsFactory.create(0, 0, 11));

        // Free-text constraints area of 5 rows by 35 columns, shown inside a scroll pane.
        classConstraints = IBISComponentFactory.createTabTextArea(5, 35)
                .withName("Constraints");

        panel.add(
                ScrollPaneFactory.createScrollPane(classConstraints),
                GridBagConstraintsFactory.create(0, 1, 1.0, 1.0, 1, 10, 5, 5));

        return panel;
    }

    /**
     * Appends Metadata properties tab to the dialog
     *
     * @return panel with metadata tab
     */
    private JPanel createTabMetaData() {
        // Depends on drawElement and drawElementValue, which is why the constructor sets them
        // before buildDialog.
        String diagramObjectType = MetadataManagerHelper.getDiagramObjectType(drawElement, drawElementValue);
        metadataPanel = new MetadataPanel(diagramObjectType);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(metadataPanel, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createTabStereotypes() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        // The stereotypes field is assigned inline as the panel is added.
        panel.add(classStereotypesList = new StereotypesPanel(), BorderLayout.CENTER);
        return panel;
    }

    private JPanel createTabAttributes() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);

        // Passing false means rows show visibility and new attributes get no default multiplicity;
        // the table shares umlClass's attribute ID service.
        classAttributesTable = new AttributesTable(false, umlClass.getAttributesIDService());
        decoratedAttributesPanel = new TableDecorator(classAttributesTable);
        panel.add(decoratedAttributesPanel, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createTabOperations() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(INPUT_PANE_BORDER);

        // The operations table is built without any ID service, unlike the attributes table.
        classOperationsTable = new OperationsTable();
        decoratedOperationsPanel = new TableDecorator(classOperationsTable);
        panel.add(decoratedOperationsPanel, BorderLayout.CENTER);

        return panel;
    }

    @Override
    public String getComponentName() {
        return "ClassEdit";
    }
}
