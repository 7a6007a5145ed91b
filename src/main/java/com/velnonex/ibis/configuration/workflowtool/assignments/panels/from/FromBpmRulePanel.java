/*
 * Edits the business-rule source of a data assignment. The user picks a rule in a rule selection
 * panel, then chooses how the assignment uses it: either the rule's XPath, executed on a given
 * XPath or on the data stream, or the value of one of the rule's parameters. Each change of the
 * selected rule refills the read-only XPath area and the parameter combo box, and each user change
 * asks the parent EditAssignmentPanel to mark itself changed and validate. showData loads a stored
 * FromBpmRule into the widgets, and getCurrentFromData writes the widget state back into that
 * object or a new one, resetting the fields of the option that is not selected.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.xml.namespace.QName;

public class FromBpmRulePanel extends AbstractAssignmentSourceOrTargetPanel implements
        AssignmentSourcePanel {
    /** Default serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Index of the "rule XPath" entry in useComboBox; it holds only because this option is added
     * first in the constructor.
     */
    private static final int USE_OPTION_RULE_XPATH = 0;

    /**
     * Index of the "rule parameter" entry in useComboBox, which is the second option added in the
     * constructor.
     */
    private static final int USE_OPTION_RULE_PARAM = 1;

    /**
     * Assignment last shown or built, kept so getCurrentFromData updates it in place instead of
     * replacing it; null after clearData and before the first showData or getCurrentFromData.
     */
    private FromBpmRule fromBpmRule;

    /**
     * Sub-panel that chooses whether the rule XPath runs on an XPath or on the data stream; it is
     * only read when the XPath option is selected.
     */
    private ExecuteOnOptionsPanel executeXPathOnOptionsPanel;

    private final BpmRuleSelectionPanel ruleSelectionPanel;

    private DialogPanel useRuleXPathPanel;

    private DialogPanel useRuleParamPanel;

    private IBISJTextArea ruleXPathTextArea;

    private IBISJTextField ruleParamValueField;

    private final IBISJComboBox useComboBox;

    private IBISJComboBox ruleParamComboBox;

    /**
     * Set while selectedRuleChanged rebuilds ruleParamComboBox, so the item events fired by
     * removeAllItems and addItem don't refresh the value field or re-validate once for every step
     * of the rebuild.
     */
    private boolean disableRuleParamComboBoxItemListener;

    public FromBpmRulePanel(final EditAssignmentPanel parent) {
        super(parent, I_SingleAssignment.From.Type.BUSINESS_RULE, BasePanel
                .getLangString("ModuleDataAssignments.Edit.Dialog.Type.BusinessRule"));
        // The rules offered depend on the workflow's tag and on whether the workflow belongs to a
        // group owner rather than a user.
        this.ruleSelectionPanel = new BpmRuleSelectionPanel(getAssignmentParams()
                .getWorkflow().getTag(), isWorkflowInGroupContext(), parent
                .getParentDialog());
        // Every change of the selected rule goes through selectedRuleChanged, which keeps the
        // XPath area and the parameter list in step with the chosen rule.
        this.ruleSelectionPanel.addPropertyChangeListener("SelectedBusinessRule",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        selectedRuleChanged();
                    }
                });
        add(this.ruleSelectionPanel, "FullRow");

        // The order of these two additions fixes the indexes: 0 is USE_OPTION_RULE_XPATH and 1 is
        // USE_OPTION_RULE_PARAM.
        final Vector<String> useOptions = new Vector<>();
        useOptions.add(BasePanel
                .getLangString("ModuleDataAssignments.Edit.Dialog.BusinessRule.UseOption.RuleXPath"));
        useOptions.add(BasePanel
                .getLangString("ModuleDataAssignments.Edit.Dialog.BusinessRule.UseOption.RuleParam"));
        this.useComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(
                useOptions).withName("BpmRuleUse");
        add(new JLabel(BasePanel
                .getLangString("ModuleDataAssignments.Edit.Dialog.BusinessRule.Use")));
        add(this.useComboBox);

        // Both option panels are added, and only the XPath panel starts visible, which matches the
        // combo box's first entry being selected.
        initUseRuleXPathPanel();
        add(this.useRuleXPathPanel, "FullRow");
        initUseRuleParamPanel();
        this.useRuleParamPanel.setVisible(false);
        add(this.useRuleParamPanel, "FullRow");

        // Switching the use option swaps the visible panel and re-validates. Data entered for the
        // hidden option stays in its widgets and is only left out when getCurrentFromData builds
        // the result.
        this.useComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (FromBpmRulePanel.this.useComboBox.getSelectedIndex() == USE_OPTION_RULE_XPATH) {
                    showUseRuleXPathPanel();
                } else if (FromBpmRulePanel.this.useComboBox.getSelectedIndex() == USE_OPTION_RULE_PARAM) {
                    showUseRuleParamPanel();
                }
                getParentPanel().setChangedAndValidate();
            }
        });
    }

    /**
     * True only when an owner is registered under the workflow's name and that owner is not a
     * user; a workflow with no owner counts as not being in group context.
     */
    private boolean isWorkflowInGroupContext() {
        final String currentWorkflowName = getAssignmentParams().getWorkflow().getName();
        final WorkflowAndModuleOwner wfOwner = ServerWorkflows.getInstance().getOwner(
                currentWorkflowName);
        return (wfOwner != null && !wfOwner.isUser());
    }

    private void showUseRuleXPathPanel() {
        this.useRuleXPathPanel.setVisible(true);
        this.useRuleParamPanel.setVisible(false);
    }

    private void showUseRuleParamPanel() {
        this.useRuleXPathPanel.setVisible(false);
        this.useRuleParamPanel.setVisible(true);
    }

    /**
     * With a rule selected, fills the XPath area with the rule's actual XPath and lists only the
     * parameters of a single rule, skipping variables that wrap workflow variables; a rule that is
     * not single leaves the list empty. With no rule selected, all rule fields are cleared. Either
     * way the parent is finally marked changed and validated.
     */
    protected void selectedRuleChanged() {
        final BpmRule selectedBpmRule = this.ruleSelectionPanel.getSelectedBpmRule();
        if (selectedBpmRule != null) {
            this.ruleXPathTextArea.setText(selectedBpmRule.getActualXPath());

            // The listener is suppressed during the rebuild and re-enabled before the value field
            // is refreshed once, for whatever item the combo box ends up selecting.
            this.disableRuleParamComboBoxItemListener = true;
            this.ruleParamComboBox.removeAllItems();
            if (selectedBpmRule.isSingleRule()) {
                final SingleBpmRule singleRule = (SingleBpmRule) selectedBpmRule;
                for (final RuleVariable ruleVariable : singleRule.getRuleData()
                        .getVariablesList()) {
                    if (!ruleVariable.isWorkflowVariableWrapper()) {
                        this.ruleParamComboBox.addItem(ruleVariable);
                    }
                }
            }
            this.disableRuleParamComboBoxItemListener = false;
            updateRuleParamValueField();
        } else {
            clearRuleDataFields();
        }
        getParentPanel().setChangedAndValidate();
    }

    /**
     * Builds the XPath option from a read-only two-row area that shows the rule's XPath and the
     * execute-on options panel below it.
     */
    private void initUseRuleXPathPanel() {
        this.useRuleXPathPanel = new DialogPanel();

        this.ruleXPathTextArea = IBISComponentFactory.createTabTextArea(2,
                0).withName("RuleXPath");
        this.ruleXPathTextArea.setEditable(false);
        this.useRuleXPathPanel
                .addAsRow(
                        "ModuleDataAssignments.Edit.Dialog.BusinessRule.RuleXPath",
                        ScrollPaneFactory.createScrollPane(this.ruleXPathTextArea));

        this.executeXPathOnOptionsPanel = new ExecuteOnOptionsPanel(getParentPanel(),
                this);
        this.useRuleXPathPanel.addAsRow(this.executeXPathOnOptionsPanel);
    }

    /**
     * Builds the parameter option from a combo box that renders RuleVariable items by display name
     * and a read-only field that shows the selected variable's property value.
     */
    private void initUseRuleParamPanel() {
        this.useRuleParamPanel = new DialogPanel();

        this.ruleParamComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox()
                .withName("RuleParam");
        this.ruleParamComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list,
                    final Object value, final int index, final boolean isSelected,
                    final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);
                // Items that are not RuleVariable, such as the "please choose" string inserted by
                // showData, keep the default rendering of their string value.
                if (value instanceof RuleVariable) {
                    final RuleVariable ruleVar = (RuleVariable) value;
                    setText(ruleVar.getDisplayName());
                }
                return this;
            }
        });
        // Picking a parameter updates the shown value and re-validates, except while
        // selectedRuleChanged is refilling the list.
        this.ruleParamComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (!FromBpmRulePanel.this.disableRuleParamComboBoxItemListener) {
                    updateRuleParamValueField();
                    getParentPanel().setChangedAndValidate();
                }
            }
        });
        this.useRuleParamPanel.addAsRow(
                "ModuleDataAssignments.Edit.Dialog.BusinessRule.RuleParam",
                this.ruleParamComboBox);

        this.ruleParamValueField = IBISComponentFactory.createTextField()
                .withName("RuleParamValue");
        this.ruleParamValueField.setEditable(false);
        this.useRuleParamPanel
                .addAsRow(
                        "ModuleDataAssignments.Edit.Dialog.BusinessRule.RuleParamValue",
                        this.ruleParamValueField);
    }

    /**
     * Resets the panel to empty: it drops the held assignment, clears the rule selection and the
     * execute-on options, and empties the rule fields.
     */
    @Override
    public void clearData() {
        this.fromBpmRule = null;
        this.ruleSelectionPanel.clear();
        this.executeXPathOnOptionsPanel.clearData();
        clearRuleDataFields();
    }

    private void clearRuleDataFields() {
        this.ruleXPathTextArea.setText("");
        this.ruleParamComboBox.removeAllItems(); // this also selects null
        this.ruleParamValueField.setText("");
    }

    /**
     * Shows the selected parameter's property value as a string. The field is left empty when the
     * list has no items or when the selected item is not a RuleVariable.
     */
    private void updateRuleParamValueField() {
        if (this.ruleParamComboBox.getItemCount() == 0) {
            this.ruleParamValueField.setText("");
        } else if (this.ruleParamComboBox.getSelectedItem() instanceof RuleVariable) {
            final RuleVariable ruleVar = (RuleVariable) this.ruleParamComboBox
                    .getSelectedItem();
            this.ruleParamValueField.setText(ruleVar.getPropertyValue().getStringValue());
        } else {
            // catches the case that the default value of the combobox (showing "please
            // choose ..") is selected
            this.ruleParamValueField.setText("");
        }
    }

    /**
     * Selects the first RuleVariable whose name equals ruleParam and returns true. It returns
     * false, leaving the selection as it was, when no item matches, which includes an empty list;
     * for example, a null ruleParam never matches.
     */
    private boolean setSelectedRuleParam(final String ruleParam) {
        for (int i = 0; i < this.ruleParamComboBox.getItemCount(); i++) {
            if (this.ruleParamComboBox.getItemAt(i) instanceof RuleVariable) {
                final RuleVariable ruleVar = (RuleVariable) this.ruleParamComboBox
                        .getItemAt(i);
                if (ruleVar.getName().equals(ruleParam)) {
                    this.ruleParamComboBox.setSelectedIndex(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Name of the selected RuleVariable, or null when nothing is selected or the selection is the
     * "please choose" string.
     */
    private String getSelectedRuleParam() {
        if (this.ruleParamComboBox.getSelectedItem() instanceof RuleVariable) {
            final RuleVariable ruleVar = (RuleVariable) this.ruleParamComboBox
                    .getSelectedItem();
            return ruleVar.getName();
        }
        return null;
    }

    /**
     * Builds the result from the widgets, creating fromBpmRule on first use and otherwise setting
     * the rule UUID on it. All option fields are reset first, so only the selected option's data
     * survives. For example, a loaded assignment that used parameter "x" and is switched to the
     * XPath option comes back with usedRuleParam null and the XPath options filled in.
     */
    @Override
    public I_SingleAssignment.From getCurrentFromData() {
        final String ruleUUID = this.ruleSelectionPanel.getSelectedRuleUUID();
        if (this.fromBpmRule != null) {
            this.fromBpmRule.setRuleUUID(ruleUUID);
        } else {
            this.fromBpmRule = new FromBpmRule(ruleUUID);
        }
        this.fromBpmRule.setUsedRuleParam(null);
        this.fromBpmRule.setXPathToExecuteRuleOn(null);
        this.fromBpmRule.setExecuteRuleOnDataStream(false);
        if (this.useComboBox.getSelectedIndex() == USE_OPTION_RULE_XPATH) {
            this.fromBpmRule.setXPathToExecuteRuleOn(this.executeXPathOnOptionsPanel
                    .getExecutionSourceXPath());
            this.fromBpmRule.setExecuteRuleOnDataStream(this.executeXPathOnOptionsPanel
                    .isExecutionSourceUseDataStream());
        } else if (this.useComboBox.getSelectedIndex() == USE_OPTION_RULE_PARAM) {
            this.fromBpmRule.setUsedRuleParam(getSelectedRuleParam());
        }
        return this.fromBpmRule;
    }

    @Override
    public void showData(final I_SingleAssignment.From from) {
        // Expects a FromBpmRule; any other From type fails this cast.
        this.fromBpmRule = (FromBpmRule) from;
        // Must come before setSelectedRuleParam below, which searches the parameter list built for
        // the selected rule.
        this.ruleSelectionPanel.loadBpmRule(this.fromBpmRule.getRuleUUID());

        // reset rule param combo box foreground 
        this.ruleParamComboBox.getEditor().getEditorComponent().setForeground(UIManager.getColor("TextField.foreground"));
        // A non-empty stored parameter name selects the parameter option; a null or empty one
        // selects the XPath option.
        if (StringUtil.isSet(this.fromBpmRule.getUsedRuleParam())) {
            this.useComboBox.setSelectedIndex(USE_OPTION_RULE_PARAM);
            showUseRuleParamPanel();
            // this also handles all other BpmRule data sets, as they are triggered by a 
            // change of the selected rule in ruleSelectionPanel
            if (!setSelectedRuleParam(this.fromBpmRule.getUsedRuleParam())) {
                // In read-only mode, the missing name is shown in red: the combo box is made
                // editable just long enough to display a value that is not in its list, then
                // locked again.
                if (getParentPanel().isReadOnly()) {
                    // allow edition in order to enter the invalid rule param
                    this.ruleParamComboBox.setEditable(true);
                    this.ruleParamComboBox.setSelectedItem(this.fromBpmRule.getUsedRuleParam());
                    this.ruleParamComboBox.getEditor().getEditorComponent().setForeground(Color.RED);
                    this.ruleParamComboBox.setEditable(false);
                } else {
                    // In edit mode, a "please choose" entry is put first and selected, and
                    // getInvalidPanelDataErrorMsg reports it until a real parameter is picked.
                    this.ruleParamComboBox.insertItemAt(this.pleaseChooseString, 0);
                    this.ruleParamComboBox.setSelectedIndex(0);
                }
                // In both modes the missing parameter is recorded as a show-data error attached to
                // the combo box.
                addShowDataError(BasePanel.getLangString("ModuleDataAssignments.Edit."
                        + "Dialog.Error.RuleParamNotFound", new String[] { this.fromBpmRule
                        .getUsedRuleParam() }), this.ruleParamComboBox);
            }
        } else {
            this.useComboBox.setSelectedIndex(USE_OPTION_RULE_XPATH);
            showUseRuleXPathPanel();
            // The data-stream flag takes precedence, so a stored XPath is not shown when the rule
            // runs on the data stream.
            if (this.fromBpmRule.isExecuteRuleOnDataStream()) {
                this.executeXPathOnOptionsPanel.setExecutionSourceUseDataStream();
            } else {
                this.executeXPathOnOptionsPanel.setExecutionSourceXPath(this.fromBpmRule
                        .getXPathToExecuteRuleOn());
            }
        }
    }

    @Override
    public void refreshVariableList() {
        this.executeXPathOnOptionsPanel.refreshVariableList();
    }

    @Override
    public void setReadOnly() {
        this.ruleSelectionPanel.setEnabled(false);
        this.useComboBox.setEnabled(false);
        this.ruleParamComboBox.setEnabled(false);
        this.executeXPathOnOptionsPanel.setReadOnly();
    }

    /**
     * For the parameter option with a variable selected, returns the base type of that variable's
     * type; in every other case, including the XPath option, it returns xsd:anyType.
     */
    @Override
    public QName getSchemaBaseType() {
        if (this.useComboBox.getSelectedIndex() == USE_OPTION_RULE_PARAM
                && this.ruleParamComboBox.getSelectedItem() instanceof RuleVariable) {
            final RuleVariable ruleVar = (RuleVariable) this.ruleParamComboBox
                    .getSelectedItem();
            return ruleVar.getVariableType().getBaseType();
        }
        return XsdConstants.QNAME_XSD_ANYTYPE;
    }

    /**
     * Returns the "choose a parameter" message only when the parameter option is active and the
     * placeholder is selected; null means the panel's data is valid.
     */
    @Override
    public String getInvalidPanelDataErrorMsg() {
        String errorMsg = null;
        if (this.useComboBox.getSelectedIndex() == USE_OPTION_RULE_PARAM
                && this.pleaseChooseString.equals(this.ruleParamComboBox.getSelectedItem())) {
            errorMsg = BasePanel
                    .getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseRuleParam");
        }
        return errorMsg;
    }

    /**
     * Narrows the parent to EditAssignmentPanel, the type the constructor accepts, so callers can
     * use setChangedAndValidate and isReadOnly.
     */
    @Override
    public EditAssignmentPanel getParentPanel() {
        return (EditAssignmentPanel) super.getParentPanel();
    }
}
