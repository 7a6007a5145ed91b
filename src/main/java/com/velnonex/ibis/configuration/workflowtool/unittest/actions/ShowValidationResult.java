/*
 * Shows the validation messages recorded for one selected breakpoint. canPerform allows the action
 * only when exactly one breakpoint node is selected and its test case info holds a report for that
 * breakpoint. perform turns that report into a list of strings and passes it to
 * ValidationResultDialog. getValidationResult serves both paths.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.options.UnitTestOptions;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.ValidationResultDialog;
import com.velnonex.ibis.server.unittest.validation.report.ValidationReportBreakpoint;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.ImageIcon;

public abstract class ShowValidationResult extends AbstractToolsetAction {

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf058'), 16, 16);

    protected ShowValidationResult() {
        super(BasePanel.getLangString("UnitTests.TestCase.BreakPoint.ShowValidationResult"), ICON);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // If no report exists the dialog gets an empty list rather than null.
        List<String> validationInformationList =
                getValidationResult(getUnitTestTree().getSelectedNode()).map(ValidationReportBreakpoint::getValidationInformation)
                        .orElse(Collections.emptyList());
        ValidationResultDialog dialog = new ValidationResultDialog(getUnitTestTree());
        // The dialog's size and position are kept under the ValidationResultDialogBounds option.
        dialog.setPersistableDialogBounds(UnitTestOptions.ValidationResultDialogBounds);
        dialog.setValue(validationInformationList);
        dialog.setVisible(true);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getUnitTestTree().getSelectedNodeCount() == 1) {
            UnitTestsTestCasesTreeNode node = getUnitTestTree().getSelectedNode();
            if (node.isBreakPointNode()) {
                return getValidationResult(node).isPresent();
            }
        }
        return false;
    }

    /**
     * Returns empty for any node that is not a breakpoint, and also when the test case info has no
     * report for that breakpoint, so callers never handle null.
     */
    private Optional<ValidationReportBreakpoint> getValidationResult(UnitTestsTestCasesTreeNode breakPointNode) {
        if (breakPointNode.isBreakPointNode()) {
            ValidationReportBreakpoint validationResult = breakPointNode.getTestCaseInfo().getValidationResult(breakPointNode.getBreakPoint());
            return Optional.ofNullable(validationResult);
        }
        return Optional.empty();
    }

    public abstract UnitTestsTestCasesTree getUnitTestTree();

}
