package com.velnonex.ibis.configuration.workflowtool.pnsimulation.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Action that can be used to define a "probability" property at a BPDConnectionLine
 * 
 */
public class SetSimProbabilityAction extends AbstractToolsetAction {

    /**
     * Key under which the value is stored in the element's properties. Renaming it would leave
     * values saved under the old key unread.
     */
    public static final String PROBABILITY_PROPERTY_IDENTIFIER = "singleBranchOutputPropability";
    private DrawSurface drawSurface;
    private DrawElement drawElement;

    /**
     * Constructor
     * 
     * @param drawSurface DrawSurface the DrawElement belongs to
     * @param drawElement DrawElement to define probability at
     */
    public SetSimProbabilityAction(DrawSurface drawSurface,
            DrawElement drawElement) {
        this.drawSurface = drawSurface;
        this.drawElement = drawElement;
        this.setName(getLangString("BusinessWorkflowContextMenuSetPropability"));
    }

    public void perform(ActionEvent e) throws VelnonexException {
        // A null event or element makes the action do nothing.
        if ((e == null) || (this.drawElement == null)) {
            return;
        }
        DrawElementValue lineDrawElementValue = this.drawElement.getDrawElementValue();
        String probability = getProbability(lineDrawElementValue);
        // Null becomes "", so the dialog opens with the spinner's default of 50.
        if (probability == null) {
            probability = "";
        }
        SetProbabilityDialog dialog = new SetProbabilityDialog(this.drawSurface, probability);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            String dialogProbability = dialog.getProbability();
            // The value is created only after OK, so cancelling leaves an element without a value
            // untouched.
            if (lineDrawElementValue == null) {
                lineDrawElementValue = this.drawSurface.createDrawElementValue();
                this.drawElement.setDrawElementValue(lineDrawElementValue);
            }
            // Undo/Redo creation start
            // Create UndoableModuleSettingsEdit
            UndoableModuleSettingsEdit undoableModuleSettingsEdit = new UndoableModuleSettingsEdit(
                    this.drawSurface);
            // Set old DrawElementValue
            undoableModuleSettingsEdit.keepOldDrawElementValues(new DrawElement[] { this.drawElement });
            // Apply the dialog result

            if (StringUtil.isNotSet(dialogProbability)) {
                // An empty spinner text removes the property instead of storing "". This runs
                // between the old and new snapshots, so undo restores the previous entry.
                removeProbability(lineDrawElementValue);
            } else {
                lineDrawElementValue.getProperties().setProperty(
                        new StringProperty(PROBABILITY_PROPERTY_IDENTIFIER,
                                dialogProbability));
            }
            // Set new DrawElementValue
            undoableModuleSettingsEdit.keepNewDrawElementValues(new DrawElement[] { this.drawElement });
            // Notify ObservationManager
            ObservationManager.notifySync(
                    "WORKFLOW_UNDOREDO_ADD",
                    undoableModuleSettingsEdit);
            // Undo/Redo creation end

            this.drawSurface.getModel().update(this.drawElement);
            this.drawSurface.repaint();
        }

    }

    /**
     * This class displays the Dialog to enter the probability for the
     * BPDConnectionLine
     * 
     */
    private static class SetProbabilityDialog extends AbstractDialog {

        private IBISJSpinner probabilityField;
        private String probability;

        /**
         * Constructor
         * 
         * @param component Component from which the parent frame can be retrieved
         * @param myProbability of the BPDConnectionLine
         */
        public SetProbabilityDialog(Component component,
                String myProbability) {
            super(getTopParentFrame(component));
            probability = myProbability;
            buildDialog();
            setSize(300, 200);
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("BusinessWorkflowContextMenuSetPropability");
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("BusinessWorkflowContextMenuPropabilityDialogDescription");
        }

        /**
         * @return Probability value as string
         */
        public String getProbability() {
            // Returns "" when the editor text is empty, so the caller clears the property.
            // Otherwise it returns the spinner value as text, for example "75".
            JSpinner.NumberEditor comp = (JSpinner.NumberEditor) this.probabilityField.getEditor();
            if (comp.getTextField().getDocument() != null) {
                String text = comp.getTextField().getText();
                if ("".equals(text)) {
                    return "";
                }
            }
            return this.probabilityField.getValue().toString();
        }

        @Override
        protected JComponent createInputPane() {

            // Starts at 50, allows 0 to 100, steps by 1.
            this.probabilityField = IBISComponentFactory.createSpinner(new SpinnerNumberModel(
                    50, 0, 100, 1)).withName("Probability");
            JSpinner.NumberEditor comp = (JSpinner.NumberEditor) this.probabilityField.getEditor();
            // PERSIST keeps typed text when focus leaves, so an emptied field stays empty and
            // getProbability can detect it.
            comp.getTextField().setFocusLostBehavior(JFormattedTextField.PERSIST);
            if (StringUtil.isSet(this.probability)) {
                try {
                    // A stored value that is not an integer is ignored, and the spinner keeps
                    // showing 50.
                    this.probabilityField.setValue(Integer.valueOf(this.probability));
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
            JPanel panel = new JPanel(new PropertyLayout(5, 5));
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(new JLabel(getLangString("BusinessWorkflowContextMenuPropabilityDialog") + ":"));
            panel.add(this.probabilityField);
            return panel;
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return this.probabilityField;
        }

        @Override
        protected boolean validateDialog() {
            // No check is done here. The spinner model provides the range.
            return true;
        }

        public String getComponentName() {
            return "SetProbability";
        }

        @Override
        protected void doOkAction() {
            try {
                // Pushes typed text into the spinner value. If parsing fails, the previous value
                // remains and the text is left as typed.
                probabilityField.commitEdit();
            } catch (ParseException pe) {
                // ignore
            }

            super.doOkAction();
        }
    }

    /**
     * This method checks, if an probability has been set for the
     * BPDConnectionLine
     * 
     * @param connectionLine ConnectionLine to check
     * @return True, if an probability has been set for the
     *         BPDConnectionLine
     */
    public static boolean existsProbability(ConnectionDrawElement connectionLine) {
        if (connectionLine != null) {
            DrawElementValue lineDrawElementValue = connectionLine.getDrawElementValue();
            return existsProbability(lineDrawElementValue);
        }
        return false;
    }

    /**
     * This method checks, if an probability has been set for the
     * DrawElementValue
     * 
     * @param drawElementValue DrawElementValue to check
     * @return True, if probability set
     */
    public static boolean existsProbability(DrawElementValue drawElementValue) {
        return StringUtil.isSet(getProbability(drawElementValue));
    }

    /**
     * This method returns the probability, defined at the DrawElementValue
     * 
     * @param drawElementValue DrawElementValue to get the probability from
     * @return The probability, or null if none is set
     */
    private static String getProbability(DrawElementValue drawElementValue) {
        // Null when there is no value, no properties, or no entry under the key.
        if (drawElementValue != null && drawElementValue.hasProperties()) {
            IBISProperty probabilityProperty = drawElementValue.getProperties().get(
                    PROBABILITY_PROPERTY_IDENTIFIER);
            if (probabilityProperty != null) {
                return probabilityProperty.getStringValue();
            }
        }
        return null;
    }

    /**
     * This method removes the probability from the BPDConnectionLine
     * 
     * @param connectionLine ConnectionLine to remove probability from
     */
    public static void removeProbability(ConnectionDrawElement connectionLine) {
        if (connectionLine != null) {
            DrawElementValue lineDrawElementValue = connectionLine.getDrawElementValue();
            removeProbability(lineDrawElementValue);
        }
    }

    /**
     * remove probability from given DrawElementValue
     * 
     * @param lineDrawElementValue
     */
    public static void removeProbability(DrawElementValue lineDrawElementValue) {
        if (lineDrawElementValue != null) {
            lineDrawElementValue.getProperties().removeProperty(
                    PROBABILITY_PROPERTY_IDENTIFIER);
        }
    }

    /**
     * This method creates the Name of the BPDConnectionLine, that should be
     * displayed e.g. in the ContextMenu
     * 
     * @param connectionLineValue. ConnectionLineValue of the BPDConnectionLine
     *        to get the Name from
     * @return Name of the BPDConnectionLine including DrawElementValue Name and
     *         probability in the form "Name (Value%)"
     */
    public static String getConnectionLineLabel(DrawSurface drawSurface,
            DrawElementValue connectionLineValue) {
        // Null when the value is null, or when it has neither a name nor a probability. With name
        // "Yes" and probability "30" this gives "Yes (30%)"; with no name it gives "(30%)".
        String result = null;
        if (connectionLineValue != null) {
            result = connectionLineValue.getName().getText(
                    drawSurface.getLanguage());
            String probabilityLabel = getProbabilityLabel(connectionLineValue);
            if (StringUtil.isNotSet(result)) {
                result = probabilityLabel;
            } else if (StringUtil.isSet(probabilityLabel)) {
                result = new StringBuffer().append(result).append(" ").append(
                        probabilityLabel).toString();
            }
        }
        return result;
    }

    /**
     * This method creates the part of the Name of the BPDConnectionLine that
     * should be displayed e.g. in the ContextMenu
     * 
     * @param connectionLineValue ConnectionLineValue of the
     *        BPDConnectionLineto get the Name from
     * @return Part of the Name of the BPDConnectionLine that should be
     *         displayed. The Label is "(Value%)"
     */
    private static String getProbabilityLabel(
            DrawElementValue connectionLineValue) {
        if (connectionLineValue != null && connectionLineValue.hasProperties()) {
            String probabilityValue = getProbability(connectionLineValue);
            if (StringUtil.isSet(probabilityValue)) {
                // A value of "30" gives "(30%)".
                return new StringBuffer("(").append(probabilityValue).append("%)").toString();
            }
        }
        return null;
    }

    /**
     * This method returns all ConnectionLines starting at the given DrawElement
     * AND have a Probability set
     * 
     * @param drawSurface DrawSurface the DrawElement belongs to
     * @param drawElement DrawElement the ConnectionLines start at
     * @return am ArrayList of ConnectionLinesStarting at the given DrawElement
     *         that have a Probability set. Empty if none found
     */
    public static ArrayList<ConnectionDrawElement> getConnectionLinesWithSimProbability(
            DrawSurface drawSurface, DrawElement drawElement) {
        ArrayList<ConnectionDrawElement> result = new ArrayList<ConnectionDrawElement>();
        List<ConnectionDrawElement> connectionLines = drawSurface.getConnectedConnectionLines(drawElement);
        if (connectionLines != null) {
            for (ConnectionDrawElement connectionLine : connectionLines) {
                // Identity check: only lines leaving this element count, not lines arriving at it.
                if (connectionLine.getSource() == drawElement) {
                    // ConnectionLine is starting at the given DrawElement
                    if (existsProbability(connectionLine)) {
                        result.add(connectionLine);
                    }
                }
            }
        }
        return result;
    }

    /**
     * This method tests, if the given ConnectionLine starts at a DrawElement
     * that can have an probability
     * 
     * @param connectionLine ConnectionLine to check
     * @return true if the source of the given ConnectionLine can have a probability
     */
    public static boolean isConnectionLineWithPossibleProbability(
            DrawSurface drawSurface, ConnectionDrawElement connectionLine) {
        if ((drawSurface != null) && (connectionLine != null)) {
            DrawElement sourceDrawElement = connectionLine.getSource();
            return isDrawElementWithPossibleProbability(drawSurface,
                    sourceDrawElement);
        }
        return false;
    }

    /**
     * Probabilities apply to exclusive data-based gateways, event-based gateways other than
     * instantiating parallel ones, inclusive gateways, and intermediate events attached as
     * boundary elements.
     */
    public static boolean isDrawElementWithPossibleProbability(
            DrawSurface drawSurface, DrawElement drawElement) {
        if ((drawElement instanceof Gateway)) {
            Gateway gateway = (Gateway) drawElement;
            // The cast assumes a gateway's module-specific data is always a BPMNGateway.
            BPMNGateway bpmnGateway = gateway.getModuleSpecificDataObject();
            if (bpmnGateway.isGatewayType(BPMNGatewayType.ExclusiveDataBased)) {
                return true;
            }
            if (bpmnGateway.isGatewayType(BPMNGatewayType.EventBased)) {
                // An instantiating parallel event-based gateway falls through to the inclusive
                // check, which it does not match, and ends up false.
                if (bpmnGateway.isInstantiate()
                        && bpmnGateway.isEventBasedGatewayType(BPMNGateway.EventBasedGatewayType.Parallel)) {
                    // no probability possible here
                } else {
                    return true;
                }
            }
            if (bpmnGateway.isGatewayType(BPMNGatewayType.Inclusive)) {
                return true;
            }
        }
        if (drawElement instanceof IntermediateEvent) {
            // only intermediate events attached as boundary elements can
            // have a probability
            return BPDUtil.isBoundaryElement(drawSurface, drawElement);
        }
        return false;
    }

}
