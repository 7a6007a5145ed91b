/*
 * Shows one linked workflow schema in a modal frame with a read-only location field, a repository
 * file info panel and an XML editor panel, all filled from a working copy of the schema. Viewing
 * and the discard-local-copy action touch only that working copy; save() then applies the result
 * to the original schema by making it a local copy and giving it the XML panel's document. The
 * constructor calls setData after buildDialog because setData reads the fields that
 * createInputPane assigns. In read-only mode save does nothing, the XML panel cannot be edited and
 * the button pane holds a single Ok button.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.schema.RepositoryFileInfoPanel;
import com.velnonex.ibis.configuration.workflowtool.schema.WorkflowSchemaXmlPanel;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LinkedSchemaDialog extends AbstractFrame {

    private static final long serialVersionUID = 1L;
    private static final int DIALOG_WIDTH = 800;
    private static final int DIALOG_HEIGHT = 600;
    /** Input panel */

    private WorkflowSchemaXmlPanel schemaXmlPanel;
    private RepositoryFileInfoPanel repositoryFilePanel;
    private IBISJTextField repositoryFileLocationField;

    private final WorkflowSchema workflowSchema;
    /**
     * Copy made with the workflow's XSD locator, so that showing or discarding changes never
     * alters workflowSchema before save() runs.
     */
    private final WorkflowSchema workflowSchemaWorkingCopy;
    private final I_Workflow workflow;
    private final boolean readOnly;
    /**
     * Becomes true only after the user confirms a discard, which so far affected only the working
     * copy; save() repeats that discard on the original.
     */
    private boolean updateWithNewestVersionOnSave = false;

    public LinkedSchemaDialog(Component parent, WorkflowSchema workflowSchema, I_Workflow workflow, boolean readOnly) {
        super(parent, true, true, true);
        this.workflowSchema = workflowSchema;
        this.workflow = workflow;
        this.readOnly = readOnly;
        workflowSchemaWorkingCopy = workflowSchema.copy(workflow.getSchemas().getXsdLocator());
        buildDialog();
        setData();
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    }

    /**
     * Returns at once when read-only; otherwise the original schema ends up as a local copy
     * holding whatever document the XML panel shows, even if nothing was changed.
     */
    public void save() {
        if (readOnly)
            return;

        // Without this step the original would keep its old local changes and only its document
        // would be overwritten, rather than starting from the repository version.
        if (updateWithNewestVersionOnSave) {
            // Discard local copy. We have gotten rid of it in order to get the latest version from the repository.
            workflowSchema.discardLocalCopy(true /* discard local changes */);
        }
        // After a discard, or if the schema was never a local copy, one is created so the document
        // set below has a local copy to go into.
        if (!workflowSchema.isLocalCopy())
            workflowSchema.createLocalCopy();
        // The saved content comes from the XML panel, not from workflowSchemaWorkingCopy.
        workflowSchema.setSchemaDocument(schemaXmlPanel.getDocument());
    }

    private void setData() {
        repositoryFileLocationField.setText(workflowSchemaWorkingCopy.getLocation());
        schemaXmlPanel.loadWorkflowSchema(workflowSchemaWorkingCopy);
        repositoryFilePanel.updatePanelData(workflowSchemaWorkingCopy, workflow, readOnly);
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.frame.AbstractFrame#createInputPane()
     */
    @Override
    protected JComponent createInputPane() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(INPUT_PANE_BORDER);

        //NORTH
        JPanel northPanel = new JPanel(new PropertyLayout());

        northPanel.add(new JLabel(getLangString("ConstraintsDiagram.EditLinkedSchema.FileName")));
        this.repositoryFileLocationField = IBISComponentFactory.createTextField().withName(
                "RepositoryFileLocation"); // $NON-NLS-1$
        // The location is shown for information only and is never written back by save().
        repositoryFileLocationField.setEditable(false);

        northPanel.add(repositoryFileLocationField);

        JPanel repositoryFileContainerPanel = new JPanel(new BorderLayout());
        repositoryFilePanel = new RepositoryFileInfoPanel();
        // The panel's cancel-checkout button does not reach the repository directly; it routes to
        // updateWithNewestVersionContent, which asks for confirmation first.
        repositoryFilePanel.setCancelCheckOutButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateWithNewestVersionContent();
            }
        });
        repositoryFileContainerPanel.add(repositoryFilePanel, BorderLayout.CENTER);

        repositoryFileContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        // The FullRow constraint lets the repository panel span the whole row instead of sitting
        // in the value column beside a label.
        northPanel.add(repositoryFileContainerPanel, "FullRow");

        // CENTER
        schemaXmlPanel = new WorkflowSchemaXmlPanel(""); //$NON-NLS-1$
        // Only Open follows the read-only flag; New, Save, XML diff and the editable toggle are
        // always disabled, so saving happens only through this dialog.
        schemaXmlPanel.setEditable(readOnly == false);
        schemaXmlPanel.setNeuItemEnable(false);
        schemaXmlPanel.setOpenItemEnable(!readOnly);
        schemaXmlPanel.setSaveItemEnable(false);
        schemaXmlPanel.setXmlDiffItemEnable(false);
        schemaXmlPanel.setEditableItemEnable(false);

        mainPanel.add(northPanel, BorderLayout.NORTH);
        mainPanel.add(schemaXmlPanel, BorderLayout.CENTER);

        return mainPanel;
    }

    /**
     * Any answer other than YES, including closing the question, leaves the flag and both panels
     * unchanged. On YES the working copy drops its local changes and both panels reload from it,
     * while the original schema waits for save().
     */
    protected void updateWithNewestVersionContent() {
        if (IBISMessage.getInstance().showQuestion(
                BasePanel.getLangString("SchemaDefinitionPanel.question.discardLocalCopy")) != JOptionPane.YES_OPTION)
            return;
        updateWithNewestVersionOnSave = true;

        workflowSchemaWorkingCopy.discardLocalCopy(true);
        schemaXmlPanel.loadWorkflowSchema(workflowSchemaWorkingCopy);
        repositoryFilePanel.updatePanelData(workflowSchemaWorkingCopy, workflow, readOnly);
    }

    /**
     * @return The title bar label for the dialog.
     */
    @Override
    protected String getDialogTitle() {
        // Read-only dialogs get a view title, all others an edit title.
        if (readOnly)
            return getLangString("ConstraintsDiagram.ViewLinkedSchema.Title"); //$NON-NLS-1$
        return getLangString("ConstraintsDiagram.EditLinkedSchema.Title"); //$NON-NLS-1$
    }

    /**
     * @return The dialog description for the dialog.
     */
    @Override
    protected String getDialogDescription() {
        return null;
    }

    /**
     * @return The component which should receive focus when the dialog is opened.
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        return null;
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.frame.AbstractFrame#validateDialog()
     */
    @Override
    protected boolean validateDialog() {
        // No input checks are made; the dialog always accepts.
        return true;
    }

    /**
     * Overridden to always show Ok (rather than Cancel) if {@link #readOnly} is true.
     */
    @Override
    protected String getCancelButtonLabelKey() {
        // Together with the two overrides below, this relabels the cancel button as Ok with a
        // submit icon, since nothing can be saved in read-only mode.
        if (readOnly)
            return "Ok"; //$NON-NLS-1$
        return super.getCancelButtonLabelKey();
    }

    /**
     * Overridden to always show Ok (rather than Cancel) if {@link #readOnly} is true.
     */
    @Override
    protected String getCancelButtonLabelMnemonicKey() {
        if (readOnly)
            return "Ok_MNEMONIC"; //$NON-NLS-1$
        return super.getCancelButtonLabelMnemonicKey();
    }

    /**
     * Overridden to always show Ok (rather than Cancel) if {@link #readOnly} is true.
     */
    @Override
    protected String getCancelButtonImageIconName() {
        if (readOnly)
            return "16x16/colored/submit_16.png"; //$NON-NLS-1$
        return super.getCancelButtonImageIconName();
    }

    /**
     * Overridden to show only the cancel button if readOnly is true.
     */
    @Override
    protected JComponent createButtonPane() {
        // The inherited button pane is replaced by one holding only the cancel action, which the
        // overrides above present as Ok.
        if (readOnly) {
            cancelAction = new CancelAction();
            cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel"); // $NON-NLS-1$
            return new DialogButtonsPanel(cancelButton);
        }
        return super.createButtonPane();
    }

    /** @return The component name. */
    @Override
    public String getComponentName() {
        return "LinkedSchema"; //$NON-NLS-1$
    }

}
