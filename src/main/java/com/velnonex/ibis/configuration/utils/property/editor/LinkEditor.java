/*
 * Edits a LinkToObject value that names a model and, optionally, an object within it. setValue
 * writes "model: object" into the read-only text field and enables the open button only when a
 * model name is present; otherwise it shows a placeholder and disables the open button. On edit,
 * createDialog builds a MetadataLinkDialog on the linked workflow if the server workflow tree
 * finds it. Failing that, it uses an empty DefaultWorkflow as long as any workflow of the allowed
 * diagram types exists, and otherwise shows a message and returns null. A confirmed dialog's value
 * is stored and a property change is fired.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.editor.dialogs.MetadataLinkDialog;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;

public class LinkEditor extends ComplexEditor {

    /**
     * Holds the current link, which may be null; getValue, setValue and createDialog all read it.
     */
    protected LinkToObject myValue ;

    /**
     * Diagram types passed both to the workflow tree query and to the dialog.
     */
    public static String []allowedDiagramTypes = {"organigram", "constraintsdiagram", "bpd", "systemdiagram", "technical", "processmap"};

    public LinkEditor(){
        super();
        this.getTextField().setEditable(false);
        this.getTextField().setBorder(null);
        this.getEditButton().setEnabled(true);
        this.getEditButton().setVisible(true);

        this.getClearButton().setEnabled(true);
        this.getClearButton().setVisible(true);
        this.getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
    }

    @Override
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setValue(Object value) {
        // Any value that is not a LinkToObject makes this cast throw a ClassCastException, while
        // null is accepted.
        myValue = (LinkToObject) value;

        if(myValue != null && myValue.getModelName() != null){
            // For example, model "Sales" with object "Order" shows "Sales: Order", and with a null
            // object name shows just "Sales".
            StringBuilder buf = new StringBuilder(myValue.getModelName());
            if(myValue.getObjectName() != null){
                buf.append(": ");
                buf.append(myValue.getObjectName());
            }
            this.getTextField().setText(buf.toString());
            this.getOpenButton().setEnabled(true);
        }else{
            // With no value or no model name, the localized placeholder is shown and the open
            // button is disabled.
            this.getTextField().setText(" ... " + BasePanel.getLangString("Metadata.Link.SetToDefault"));
            this.getOpenButton().setEnabled(false);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        setValue(value);
        this.getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
        return editor;
    }

    @Override
    protected void editDialog() {
        /*
         * We pull the workflow config panel information and pass it next to the dialog.
         * If there is already a value from a workflow we use that workflow. If not
         * we just create a new (empty) workflow.
         */
        MetadataLinkDialog myDialog = (MetadataLinkDialog) createDialog();
        // A null dialog means createDialog has already told the user that no published diagrams
        // exist.
        if(myDialog != null) {
            myDialog.pack();
            myDialog.setLocationRelativeTo(myDialog.getOwner());
            myDialog.setVisible(true);

            if(myDialog.isCanceled()){
                return;
            }
            setValue(myDialog.getValue());
            firePropertyChange(null, myValue);
        }
    }

    public AbstractDialog createDialog() {
        // An existing link reopens its own workflow and passes the stored object ID; if the model
        // name no longer resolves, the code falls through to the general case.
        if(myValue != null) {
            I_Workflow linkedWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(myValue.getModelName());
            if(linkedWorkflow != null) {
                return new MetadataLinkDialog(getOwner(), linkedWorkflow, myValue.getObjectID(), allowedDiagramTypes, true);
            }
        }

        List<I_Workflow> allWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(allowedDiagramTypes);
        // The workflow list is used only to check whether there is anything to link to.
        if(allWorkflows.isEmpty()) {
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("Metadata.Link.NoPublishedDiagrams"));
            return null;
        } else {
            // No link is known here, so the dialog starts on an empty DefaultWorkflow with a null
            // object ID.
            return new MetadataLinkDialog(getOwner(), new DefaultWorkflow(null), null, allowedDiagramTypes, true);
        }

    }

    @Override
    protected void openDialog() {
    }

}
