/*
 * Lets the user edit a module's data assignments in a Swing dialog built on
 * AbstractAssignmentsDialog, which supplies the table, edit panel and test-mode panels through the
 * create methods overridden here. Each constructor works out the visible module property names,
 * creates the WFC in/out variable mapping helper only when the params carry WFC mapping params,
 * then builds and fills the dialog. When present, that helper is called from the tool-window,
 * fill, validate and save hooks. A toolbar toggle adds table rows for visible module properties
 * that no assignment targets yet, seeded with each property's current value, and takes them out
 * again.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverToggleButton;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.TestModeEndResultPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.TestModeInputDataPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.SingleAssignmentFactory;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * <p>Description: Allows to edit data assignments.</p>
 */
public class EditAssignmentsDialog extends AbstractAssignmentsDialog {
    private static final long serialVersionUID = 1L;
    private static final IBISTracer TRACER = IBISTracer.getTracer(EditAssignmentsDialog.class);

    /**
     * Computed once in the constructor; it decides which properties the show toggle adds rows for,
     * and an empty list disables that toggle.
     */
    private final List<String> visibleModuleProperties;

    /**
     * Null when the params have no WFC mapping params, so every use below checks for null first.
     */
    protected final EditAssignmentsDialogWFCInOutVarMappingsSupport wfcInOutVariableMappingsSupport;

    /**
     * <p>Constructs the dialog</p>
     *
     * @param assignmentParams ModuleData assignment parameters
     */
    public EditAssignmentsDialog(Component parent, AssignmentParams assignmentParams) {
        super(parent, assignmentParams);
        setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());

        // Assigned before buildDialog, because adaptTableToolBar reads this list and would fail on
        // an unset field if the build calls it.
        visibleModuleProperties = AssignmentHelper.getVisibleModulePropertyNames(getAssignmentsParams().getModuleProperties());

        // The helper prepares its mappings here, before the dialog is built and filled, so both
        // steps already see the prepared mappings.
        wfcInOutVariableMappingsSupport = (getAssignmentsParams().getWfcMappingParams() != null)
            ? new EditAssignmentsDialogWFCInOutVarMappingsSupport(this) : null;

        if (wfcInOutVariableMappingsSupport != null) {
            wfcInOutVariableMappingsSupport.prepareMappingsOnLoad();
        }

        // Build and fill times are traced at debug level in milliseconds and have no effect on
        // behaviour.
        Long start = System.currentTimeMillis();
        this.buildDialog();
        Long end = System.currentTimeMillis();
        TRACER.debug("Build time::" + (end.longValue() - start.longValue()));

        Long start2 = System.currentTimeMillis();
        this.fillDialogFields();
        Long end2 = System.currentTimeMillis();
        TRACER.debug("fill time::" + (end2.longValue() - start2.longValue()));
    }

    /**
     * <p>Constructs the dialog</p>
     *
     * @param assignmentParams ModuleData assignment parameters
     */
    public EditAssignmentsDialog(Component parent, AssignmentParams assignmentParams, boolean includeRetryProps) {
        // Runs the same steps as the other constructor, except that includeRetryProps is passed on
        // to the lookup of visible module property names.
        super(parent, assignmentParams);
        setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());

        visibleModuleProperties = AssignmentHelper.getVisibleModulePropertyNames(
            getAssignmentsParams().getModuleProperties(), includeRetryProps);

        wfcInOutVariableMappingsSupport = (getAssignmentsParams().getWfcMappingParams() != null)
            ? new EditAssignmentsDialogWFCInOutVarMappingsSupport(this) : null;

        if (wfcInOutVariableMappingsSupport != null) {
            wfcInOutVariableMappingsSupport.prepareMappingsOnLoad();
        }

        Long start = System.currentTimeMillis();
        this.buildDialog();
        Long end = System.currentTimeMillis();
        TRACER.debug("Build time::" + (end.longValue() - start.longValue()));

        Long start2 = System.currentTimeMillis();
        this.fillDialogFields();
        Long end2 = System.currentTimeMillis();
        TRACER.debug("fill time::" + (end2.longValue() - start2.longValue()));
    }

    @Override
    protected void addCustomToolWindows(ISToolWindowManager toolWindowManager) {
        if (wfcInOutVariableMappingsSupport != null) {
            wfcInOutVariableMappingsSupport.addCustomToolWindows(toolWindowManager);
        }
    }

    @Override
    protected void adaptTableToolBar(IBISJToolBar toolBar) {
        super.adaptTableToolBar(toolBar);

        // The separator goes in only when the base toolbar already holds buttons, so the toggle
        // never starts with a separator.
        if (toolBar.getComponents().length > 0) {
            toolBar.addSeparator();
        }
        RolloverToggleButton showHideButton = ComponentUtils.createToggleButton(
            new ShowHideModulePropertyValuesAction(), "ShowHideModulePropertyValues");
        toolBar.add(showHideButton);
        // With no visible module properties, showing would add no rows, so the button is disabled.
        if (visibleModuleProperties.isEmpty()) {
            showHideButton.setEnabled(false);
        }
    }

    @Override
    protected void fillDialogFields() {
        // The base fields are filled first, then the helper fills its own parts.
        super.fillDialogFields();

        if (wfcInOutVariableMappingsSupport != null) {
            wfcInOutVariableMappingsSupport.fillDialogFields();
        }
    }

    /**
     * The cast holds because createAssignmentsOverviewTable below always creates an
     * AssignmentsOverviewTable.
     */
    AssignmentsOverviewTable getAssignmentsOverviewTable() {
        return (AssignmentsOverviewTable) assignmentsOverviewTable;
    }

    @Override
    protected AssignmentsOverviewTable createAssignmentsOverviewTable() {
        return new AssignmentsOverviewTable(this, getAssignmentsParams());
    }

    @Override
    protected EditAssignmentPanel createAssignmentPanel() {
        return new EditAssignmentPanel(this, getAssignmentsParams());
    }

    @Override
    protected TestModeInputDataPanel createTestModeInputDataTabPanel() {
        return new TestModeInputDataPanel(getAssignmentsParams(), false, false);
    }

    @Override
    protected TestModeEndResultPanel createTestModeEndResultPanel() {
        return new TestModeEndResultPanel(getAssignmentsParams(), false);
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("ModuleDataAssignments.Edit.Dialog.Description");
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("ModuleDataAssignments.Edit.Dialog.Title");
    }

    private class ShowHideModulePropertyValuesAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Starts false, so the first click shows the extra rows and the second hides them.
         */
        private boolean isShown = false;

        public ShowHideModulePropertyValuesAction() {
            putValue(AbstractAction.NAME,
                BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.showHideModuleProperties"));
            putValue(AbstractAction.SMALL_ICON,
                ImageServer.getInstance().getImageIcon("16x16/colored/variables-mapping_to-moduleprop_16.png"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes the requested state before flipping the flag, so the flag always matches what
            // the table shows.
            showHideFixedModulePropertyValues(!isShown);
            isShown = !isShown;
        }
    }

    private void showHideFixedModulePropertyValues(boolean doShow) {
        if (doShow) {
            // Gathers the names of module properties already targeted by non-transient rows; the
            // map serves only as a set, and rows added by an earlier show are skipped.
            int rowsBefore = assignmentsOverviewTable.getTM().getRowCount();
            Map<String, Boolean> modulePropertyTargets = new HashMap<>();
            for (int i = 0; i < rowsBefore; i++) {
                AssignmentsOverviewTableRow assign = assignmentsOverviewTable.getTM().getRow(i);
                if (!assign.isTransient() && assign.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY) {
                    modulePropertyTargets.put(((ToModuleProperty) assign.getTo()).getName(), Boolean.TRUE);
                }
            }
            // add missing module properties...
            for (String modulePropertyName : visibleModuleProperties) {
                if (!modulePropertyTargets.containsKey(modulePropertyName)) {
                    IBISProperty moduleProperty = getAssignmentsParams().getModuleProperties().get(modulePropertyName);
                    FromStaticValue fromSV;
                    // XML document properties get a clone of their document rather than the
                    // property's own instance. Properties with a special value are turned into an
                    // XML element inside a new document. All others use their string value.
                    if (moduleProperty instanceof XMLDocumentProperty) {
                        fromSV = new FromStaticValue((Document) ((XMLDocumentProperty) moduleProperty).documentValue()
                            .clone());
                    } else if (AssignmentHandler.isPropertyWithSpecialValue(moduleProperty)) {
                        Document propertyXmlValue = DocumentHelper.createDocument(PropertyHelper.toElement(moduleProperty));
                        fromSV = new FromStaticValue(propertyXmlValue);
                    } else {
                        fromSV = new FromStaticValue(moduleProperty.getStringValue());
                    }
                    // Values that must be masked keep that flag on the new static source.
                    if (PropertyHelper.isPropertyValueToBeMasked(moduleProperty)) {
                        fromSV.setPasswordOrMaskedString(true);
                    }
                    I_SingleAssignment newAssign = SingleAssignmentFactory.newInstance(fromSV, new ToModuleProperty(
                        modulePropertyName));
                    // The position is asked for again on every pass, because each insert shifts
                    // the rows that follow it.
                    int index = ((AssignmentsOverviewTable) assignmentsOverviewTable).getIndexForNewAssignment();
                    assignmentsOverviewTable.getTM().insertRow(index, new AssignmentsOverviewTableRow(newAssign, true));
                }
            }
            // Selects the first row only when the edit panel is not already showing, so an open
            // edit is not switched away from.
            if (assignmentsOverviewTable.getTM().getRowCount() > 0 && !selectedAssignmentPanelVisible) {
                assignmentsOverviewTable.setRowSelectionInterval(0, 0);
            }
        } else {
            // remove all additional added module properties
            // save current edit data, but we have to know row-index of current selected assignment
            int selectedRow = assignmentsOverviewTable.getSelectedRow();

            // Saving first keeps any edits still open in the panel from being lost when the rows
            // are rebuilt.
            assignmentPanel.saveCurrentAssignment();
            // remove all synthetic assignments and rebuild assignments-model data
            suppressRowChangeHandling = true;
            assignmentsOverviewTable.getTM().setData(assignmentsOverviewTable.getTM().getData());
            suppressRowChangeHandling = false;
            //after removing, display the given parameters from the selected row
            if (assignmentsOverviewTable.getTM().getRowCount() == 0) {
                //hide edit panel
                setSelectedAssignmentPanelVisible(false);
            } else {
                // Falls back to the first row when nothing was selected or the old index is now
                // past the end. For example, with row 4 of 5 selected and two rows removed, 4 >= 3
                // gives row 0.
                if (selectedRow == -1 || selectedRow >= assignmentsOverviewTable.getTM().getRowCount()) {
                    selectedRow = 0;
                }
                assignmentsOverviewTable.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    @Override
    protected boolean validateDialog() {
        // The helper validates first, and a failure returns false without running the base checks.
        if (wfcInOutVariableMappingsSupport != null) {
            if (!wfcInOutVariableMappingsSupport.validateDialog()) {
                return false;
            }
        }

        return super.validateDialog();
    }

    @Override
    public void saveData() {
        // The base assignments are saved before the helper saves its mappings against the original
        // params.
        super.saveData();

        if (wfcInOutVariableMappingsSupport != null) {
            wfcInOutVariableMappingsSupport.saveData(getOriginalAssignmentsParams());
        }
    }

    @Override
    public String getComponentName() {
        // A fixed name that identifies this dialog as a component.
        return "EditAssignment";
    }
}
