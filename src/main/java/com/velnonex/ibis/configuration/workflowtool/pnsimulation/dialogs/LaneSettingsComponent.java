/*
 * Builds a dialog group that edits a lane's simulation settings: a performer count and an hourly
 * cost rate, each paired with an XPath text area, plus a workflow chooser. setUIFieldsFrom copies
 * a SimulationLaneSettings object into the widgets, and setUIFieldsTo writes them back. Each XPath
 * area sits in a BrowsableTextComponent whose button runs SetXPathAction on that area's current
 * text. All widgets are created by preparePanel from the constructor, which the other methods rely
 * on.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.model.SimulationLaneSettings;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.ChooseWorkflowComponent;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;

public class LaneSettingsComponent extends DialogGroupPanel {

    /**
     * Opens the XPath assistant seeded with the bound text area's text and copies the chosen
     * expression back unless the dialog was cancelled.
     */
    private class SetXPathAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private IBISJTextArea txtField;

        public SetXPathAction(IBISJTextArea theTextField) {
            txtField = theTextField;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder();
            builder.setXPath(txtField.getText());
            builder.setSrcDocument(null);
            builder
                    .setXPathVersion("3.1");
            XPathAssistantDialog dialog = builder
                    .build(LaneSettingsComponent.this, true);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.saveAndShowFrame();
            /* just return */
            if(dialog.isCanceled()) {
                return;
            }
            String xpath = dialog.getXPath();
            // StringUtil.isSet guards the write, so an unset result after confirming keeps the
            // previous text instead of clearing it.
            if (StringUtil.isSet(xpath)) {
                txtField.setText(xpath);
            }
        }

    }

    /**
     * Preferred size applied to the whole panel in preparePanel; it is a non-final static shared
     * by all instances.
     */
    private static Dimension DEFAULT_DIMENSION = new Dimension(80, 110);
    private static final long serialVersionUID = 1L;

    private ChooseWorkflowComponent chooseWorkflowComponent;
    private IBISJSpinner costRate;
    private BrowsableTextComponent costRateComponent;
    private IBISJTextArea costRateXPathField;
    private BrowsableTextComponent employeesComponent;
    private IBISJTextArea employeesXPathField;
    private IBISJSpinner numberOfPerformers;

    public LaneSettingsComponent(String title) {
        super(title);
        setLayout(new GridBagLayout());
        preparePanel();
    }

    /**
     * Only disabling reaches the children: the browse buttons are hidden and every child widget is
     * disabled. setEnabled(true) enables the panel itself but does not re-enable or re-show the
     * children.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            costRateComponent.getBrowseButton().setVisible(false);
            employeesComponent.getBrowseButton().setVisible(false);

            costRateComponent.setEnabled(false);
            employeesComponent.setEnabled(false);

            numberOfPerformers.setEnabled(false);
            costRate.setEnabled(false);
            chooseWorkflowComponent.setEnabled(false);

            costRateXPathField.setEnabled(false);
            employeesXPathField.setEnabled(false);
        }
    }

    /**
     * Pairs with setUIFieldsTo: each value loaded here is written back there, so adding a field
     * means changing both methods.
     */
    public final void setUIFieldsFrom(SimulationLaneSettings settings) {
        costRate.setValue(settings.getHourlyRate());
        this.numberOfPerformers.setValue(settings.getNumberOfEmployees());

        employeesXPathField.setText(settings.getNumberOfEmployeesXPath());
        costRateXPathField.setText(settings.getHourlyRateXPath());
        chooseWorkflowComponent.setIdentifierString(settings
                .getInitializationWorkflowIdentifier());

    }

    public final void setUIFieldsTo(SimulationLaneSettings settings) {
        // Spinner values are read as Number and converted, so the rate is stored as a double and
        // the performer count as an int, whatever boxed type the model returns.
        settings.setHourlyRate(((Number) costRate.getValue()).doubleValue());
        settings.setNumberOfEmployees(((Number) this.numberOfPerformers
                .getValue()).intValue());

        settings.setHourlyRateXPath(costRateXPathField.getText());
        settings.setNumberOfEmployeesXPath(employeesXPathField.getText());

        // Stored as an identifier string, the same kind of value handed back to the chooser
        // through setIdentifierString when loading.
        settings.setInitializationWorkflowIdentifier(chooseWorkflowComponent
                .getWorkflowIdentifierString());
    }

    private void preparePanel() {
        setPreferredSize(DEFAULT_DIMENSION);

        // The performer count starts at 1 and may go down to 0; the rate starts at 1.0 with a step
        // of 1.0. Both are capped at Integer.MAX_VALUE.
        numberOfPerformers = IBISComponentFactory
                .createSpinner(new SpinnerNumberModel(1, 0,
                        Integer.MAX_VALUE, 1)).withName("NumberOfPerformer");
        costRate = IBISComponentFactory
                .createSpinner(
                        new SpinnerNumberModel(1.0D, 0.0D, Integer.MAX_VALUE,
                                1.0D)).withName("CostRate");

        employeesXPathField = IBISComponentFactory
                .createTextArea().withName("EmployessXPath");
        costRateXPathField = IBISComponentFactory
                .createTextArea().withName("CostRateXPath");

        // Each browse button gets its own SetXPathAction bound to the same text area, so each
        // button edits only its own field.
        costRateComponent = new BrowsableTextComponent(costRateXPathField,
                BasePanel.getLangString("PDLXPathButton"),
                new SetXPathAction(costRateXPathField));
        // The text area is placed in a scroll pane with both scroll bars switched off, and that
        // pane is added to the browsable component.
        JScrollPane costRateScroll = new JScrollPane(costRateComponent
                .getTextComponent());
        costRateScroll
                .setHorizontalScrollBarPolicy(
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        costRateScroll
                .setVerticalScrollBarPolicy(
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        this.costRateComponent.add(costRateScroll);
        employeesComponent = new BrowsableTextComponent(employeesXPathField,
                BasePanel.getLangString("PDLXPathButton"),
                new SetXPathAction(employeesXPathField));
        JScrollPane employeesScroll = new JScrollPane(
                employeesComponent.getTextComponent());
        employeesScroll
                .setHorizontalScrollBarPolicy(
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        employeesScroll
                .setVerticalScrollBarPolicy(
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        this.employeesComponent.add(employeesScroll);
        // The 20x20 preferred size keeps these editors 20 pixels high; their width comes from the
        // HORIZONTAL fill and the weightx of 1.0 given when they are added.
        costRateComponent.setPreferredSize(new Dimension(20, 20));
        employeesComponent.setPreferredSize(new Dimension(20, 20));

        JLabel headerDefault = new JLabel(getLangString("PNSimulation.ElementProperties.SimulationSettings.Lane.DefaultHeader"));
        JLabel headerXPath = new JLabel(getLangString("PNSimulation.ElementProperties.SimulationSettings.XPath"));

        // Grid layout: row 0 has the headers in columns 1 and 2. Rows 1 and 2 have a label in
        // column 0, a spinner in column 1 and an XPath editor in column 2. Row 3 spans all three
        // columns with the workflow chooser.
        add(headerDefault, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        add(headerXPath, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        add(new JLabel(getLangString("PNSimulation.ElementProperties.SimulationSettings.Employees")),
                new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D,
                        GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

        add(new JLabel(getLangString("PNSimulation.ElementProperties.SimulationSettings.Lane.HourlyRate") + ":"),
                new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D,
                        GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(numberOfPerformers, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(employeesComponent, new GridBagConstraints(2, 1, 1, 1, 1.0D, 1.0D,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        add(costRate, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(costRateComponent, new GridBagConstraints(2, 2, 1, 1, 1.0D, 1.0D,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        chooseWorkflowComponent = new ChooseWorkflowComponent();
        add(chooseWorkflowComponent, new GridBagConstraints(0, 3, 3, 1, 1.0D,
                1.0D,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * A fixed name, independent of the title passed to the constructor.
     */
    @Override
    public String getComponentName() {
        return "LaneSettings";
    }

}
