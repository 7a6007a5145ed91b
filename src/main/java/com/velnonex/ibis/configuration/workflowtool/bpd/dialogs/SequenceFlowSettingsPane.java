/*
 * Edits a sequence flow's condition expression, repeat cardinality and wait time in one scrollable
 * tab. Loading copies the three values into their components and decides which components are
 * visible. Saving always writes the condition, but writes repeat and wait time only from visible
 * components. The visibility set during setUIFieldsFrom therefore controls what setUIFieldsTo
 * writes, so loading must come before saving for a given flow.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class SequenceFlowSettingsPane extends ModuleSpecificPane<BPMNSequenceFlow> {

    private ExpressionComponent conditionExpressionComponent;
    private CardinalityComponent cardinalityComponent;
    private WaitTimerComponent waitTimerComponent;

    public SequenceFlowSettingsPane() {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);

        setLayout(new BorderLayout());

        JPanel contentPanel = new JPanel(new RowLayout());
        contentPanel.add(conditionExpressionComponent = new ExpressionComponent(getLangString("BPDSequenceFlowSettings.Condition")));
        contentPanel.add(cardinalityComponent = new CardinalityComponent(getLangString("BPDSequenceFlowSettings.Cardinality")));
        // Hidden until a flow with a repeat value is loaded.
        cardinalityComponent.setVisible(false);
        contentPanel.add(waitTimerComponent = new WaitTimerComponent(getLangString("BPDSequenceFlowSettings.WaitTime.Title")));
        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public boolean shouldBeAddedWithScrollPane() {
        return true;
    }

    /**
     * Returns a constant false, so every load hides the wait timer.
     */
    private boolean allowBPDTimeConfiguration() {
        return false;
    }

    private boolean isPreviousElementAGateway() {
        if (getDrawElement() instanceof SequenceFlow) {
            return ((SequenceFlow)getDrawElement()).getSource() instanceof Gateway;
        }
        return false;
    }

    private boolean isPreviousElementAUserTask() {
        if (getDrawElement() instanceof SequenceFlow &&
                ((SequenceFlow)getDrawElement()).getSource() instanceof Task) {
            BPMNTask task = ((Task)((SequenceFlow)getDrawElement()).getSource()).getModuleSpecificDataObject();

            return task.getTaskType() == BPMNTaskType.User;
        }
        return false;
    }

    @Override
    public String getTabNameKey() {
        return "BPDSequenceFlowSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNSequenceFlow moduleSpecificDataObject) {
        conditionExpressionComponent.setExpression(moduleSpecificDataObject.getConditionExpression());
        final String repeat = moduleSpecificDataObject.getRepeat();
        cardinalityComponent.setCardinality(repeat);
        // Example: for a flow with no repeat, the cardinality editor is hidden and setUIFieldsTo
        // leaves that flow's repeat unchanged. For a flow with a repeat, the editor is shown and
        // the edited value is written back.
        cardinalityComponent.setVisible(StringUtil.isSet(repeat));
        final String waitTime = moduleSpecificDataObject.getWaitTime();
        // The wait time is still copied in, even though the next line hides the component.
        waitTimerComponent.setWaitTime(waitTime);
        waitTimerComponent.setVisible(allowBPDTimeConfiguration());
    }

    @Override
    public void setUIFieldsTo(BPMNSequenceFlow moduleSpecificDataObject) {
        // The condition is written back on every save, changed or not.
        moduleSpecificDataObject.setConditionExpression(conditionExpressionComponent.getExpression());

        // While allowBPDTimeConfiguration keeps the timer hidden, this branch is skipped and the
        // flow keeps the wait time it already had.
        if (waitTimerComponent != null &&
            waitTimerComponent.isVisible()) {
            moduleSpecificDataObject.setWaitTime(waitTimerComponent.getWaitTime());
        }
        if (cardinalityComponent.isVisible()) {
            moduleSpecificDataObject.setRepeat(cardinalityComponent.getCardinality());
        }
    }

}
