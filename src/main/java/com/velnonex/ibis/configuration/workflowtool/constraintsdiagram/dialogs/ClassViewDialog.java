/*
 * Read-only variant of the class dialog: the parent constructor builds and fills every widget,
 * then each editor is made non-editable or disabled, the table toolbars are hidden, and the
 * metadata panel switches to viewer and renderer registries. The button pane holds a single button
 * bound to the cancel action but labelled and iconed as Ok, so the dialog offers no separate
 * confirm button.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyRendererRegistry;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The Class View Dialog
 */
public class ClassViewDialog extends ClassEditDialog {

    public ClassViewDialog(
            Component owner,
            UMLClass umlClass,
            Vector<String> availableStereotypes,
            MapProperty metadata,
            DrawElement drawElement,
            DrawElementValue drawElementValue) {
        super(owner, umlClass, availableStereotypes, metadata, drawElement, drawElementValue);

        // This can only run after super(...), because the parent constructor is where the widgets
        // are created and loaded.
        className.setEditable(false);
        classComment.setEditable(false);
        classVisibility.setEnabled(false);

        classModifierAbstract.setEnabled(false);
        classModifierStatic.setEnabled(false);
        classModifierFinal.setEnabled(false);
        classStereotypesList.setEnabled(false);
        classAttributesTable.setEnabled(false);
        // Hiding the decorator toolbars removes their add, edit and delete controls from view
        // alongside the disabled tables.
        decoratedAttributesPanel.hideToolBar(true);
        classOperationsTable.setEnabled(false);
        decoratedOperationsPanel.hideToolBar(true);
        classConstraints.setEditable(false);
        // Swapping in viewer and renderer registries makes the metadata panel display properties
        // rather than edit them.
        metadataPanel.setEditorRegistry(new PropertyViewerRegistry());
        metadataPanel.setRendererRegistry(new PropertyRendererRegistry());
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected String getCancelButtonLabelKey() {
        return "Ok";
    }

    @Override
    protected String getCancelButtonLabelMnemonicKey() {
        return "Ok_MNEMONIC";
    }

    @Override
    protected String getCancelButtonImageIconName() {
        return "16x16/colored/submit_16.png";
    }

    @Override
    protected JComponent createButtonPane() {
        // cancelAction and cancelButton are inherited fields; assigning them here makes the cancel
        // action the only button in the pane.
        cancelAction = new AbstractDialog.CancelAction();
        cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
        return new DialogButtonsPanel(cancelButton);
    }

    @Override
    public String getComponentName() {
        return "ClassView";
    }
}
