/*
 * Shows the outcome of a system connector validation as a read-only two-column table of wizard
 * name and error message, or a no-results label when the validation map is empty. The constructor
 * flattens the map of errors per wizard into two parallel vectors, which feed a table model and
 * table placed in a scroll pane inside the content panel. Leaving the dialog through OK, cancel or
 * close clears the collection returned by WizardNavigator.getValidDialog(), and the dialog's
 * bounds are kept through the persisted dialog options.
 */
package com.velnonex.ibis.configuration.ui.sctemplates;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.SystemConnectorValidationDialogOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SystemConnectorValidationResultsDialog extends AbstractDialog {

    private static IBISTracer Tracer = IBISTracer.getTracer(SystemConnectorValidationResultsDialog.class);

    protected SystemConnectorValidationResultsTableModel tableModel;

    protected String discription;

    protected SystemConnectorValidationResultsTable scTable;

    private int numberOfItems;

    /**
     * Parallel to wizardErrors: entry i of each vector belongs to the same table row. Both stay
     * null when the validation map is empty.
     */
    Vector<String> wizardNames;

    Vector<String> wizardErrors;

    private String moduleName;

    private static SystemConnectorValidationResultsDialog systemConnValidateDialog;

    /**
     * This method initializes the validation results dialog.
     *
     * @param frame
     *            Owner frame of this dialog.
     * @param description
     *            Description for the dialog to be displayed.
     * @param wizardValidationResult
     *            Validation errors per wizard name.
     * @param moduleName
     *            Associated Module.
     */
    public SystemConnectorValidationResultsDialog(Frame frame, String description, Map<String, List<String>> wizardValidationResult,
            String moduleName){

        super(frame);
        this.moduleName = moduleName;
        setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());

        this.discription = description;
        buildDialog();
        setPersistableDialogBounds(SystemConnectorValidationDialogOptions.Bounds);
        boolean debug = Tracer.isDebugEnabled();
        IBISJLabel noResultLabel = IBISComponentFactory.createLabel(BasePanel.getLangString("NoResultFound"))
                .withName("NoResultsText");
        JPanel contentPanel = new JPanel();
        noResultLabel.setVisible(false);

        // Only an empty map shows the label. A map whose lists hold no error that StringUtil.isSet
        // accepts still takes the table branch and gives a table with zero rows.
        if (wizardValidationResult.isEmpty()) {
            noResultLabel.setVisible(true);
            contentPanel.add(noResultLabel, BorderLayout.CENTER);
        } else {
            this.wizardNames = new Vector<String>(wizardValidationResult.size());
            this.wizardErrors = new Vector<String>(wizardValidationResult.size());
            Iterator<Map.Entry<String, List<String>>> errorEntries = wizardValidationResult.entrySet().iterator();
            while (errorEntries.hasNext()) {
                Map.Entry<String, List<String>> errorEntry = errorEntries.next();

                // Each error becomes its own row, in the map's iteration order, so {A: [x, y], B:
                // [z]} gives names [A, A, B] and errors [x, y, z].
                Iterator<String> errors = errorEntry.getValue().iterator();
                while (errors.hasNext()) {
                    String wizardName = errorEntry.getKey();
                    String error = errors.next();
                    // Name and error are added together and only for accepted errors, which keeps
                    // the two vectors the same length. The debug trace below still logs every
                    // error, including skipped ones.
                    if (StringUtil.isSet(error)) {
                        wizardNames.add(wizardName);
                        wizardErrors.add(error);
                    }
                    if (debug) {
                        Tracer.debug("Wizard name : " + wizardName);
                        Tracer.debug("Error message : " + error);
                    }
                }

            }
            // The model reports this stored count rather than the vectors' sizes, so it must match
            // the number of entries in both vectors.
            this.numberOfItems = wizardErrors.size();
            tableModel = new SystemConnectorValidationResultsTableModel(numberOfItems, wizardNames, wizardErrors);
            scTable = new SystemConnectorValidationResultsTable(tableModel);

            JScrollPane scrollPane = new JScrollPane(scTable);
            JPanel centerPanel = new JPanel();
            centerPanel.setLayout(new BorderLayout(10, 10));
            centerPanel.add(scrollPane, BorderLayout.CENTER);

            contentPanel.setLayout(new BorderLayout(5, 3));

            contentPanel.add(centerPanel, BorderLayout.CENTER);

        }
        getContentPane().add(contentPanel);
    }

    @Override
    protected JComponent createButtonPane() {
        okAction = new AbstractDialog.OkAction();
        okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
        return new DialogButtonsPanel(okButton);
    }

    @Override
    protected String getDialogTitle() {
        return BasePanel.getLangString("ValidationResultDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return this.discription;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // No component is named to receive focus when the dialog opens.
        return null;
    }

    @Override
    protected boolean validateDialog() {
        // The dialog only displays results, so there is no input to reject and validation always
        // passes.
        return true;
    }

    @Override
    protected JComponent createInputPane() {

        JScrollPane scrollPane = new JScrollPane(scTable);
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout(10, 10));
        centerPanel.add(scrollPane, BorderLayout.CENTER);

        return centerPanel;
    }

    @Override
    protected void doOkAction() {
        super.doOkAction();
        // Each way of leaving the dialog clears the collection from
        // WizardNavigator.getValidDialog().
        WizardNavigator.getValidDialog().clear();
    }

    @Override
    protected void doCancelAction() {
        this.closeDialog();
        WizardNavigator.getValidDialog().clear();
    }

    @Override
    protected void closeDialog() {
        super.closeDialog();
        WizardNavigator.getValidDialog().clear();
    }

    @Override
    public void setLocationRelativeToOwner() {
        // Centres the dialog over the owner frame passed to the constructor.
        setLocationRelativeTo(getOwner());
    }

    /**
     * @return the moduleName
     */
    public String getModuleName() {
        return this.moduleName;
    }
}
