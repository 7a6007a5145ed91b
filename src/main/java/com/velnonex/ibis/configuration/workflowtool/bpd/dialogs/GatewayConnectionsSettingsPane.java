/*
 * Shows the sequence flows attached to an exclusive data-based gateway in an orderable table and
 * saves the table order back into each flow's index. setUIFieldsFrom loads the connection lines
 * once, sorts them by stored index, builds the table and records their old values in an undoable
 * edit. setUIFieldsTo then writes row positions as indexes, updates the model and records the new
 * values, and doAfterSave hands that edit out. The edit is created only for exclusive data-based
 * gateways, and it doubles as the marker for whether anything needs saving.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.ConverterUtils;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConfigurableConnectionLinesComponent;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.undo.UndoableEdit;

public class GatewayConnectionsSettingsPane extends ModuleSpecificPane<BPMNGateway> {

    private static final long serialVersionUID = -4369940085967257205L;

    private GatewayConnectionsSetingsComponent exclusiveDataBasedGatewaySettingsComponent;

    private TableDecorator decoratedConfigurableConnectionLinesList;

    private JPanel contentPanel;
    /**
     * Loaded lazily on the first setUIFieldsFrom call and reused afterwards, so later calls see
     * the same line set.
     */
    private Set<ConnectionLine> connections;
    private UndoableModuleSettingsEdit undoableOutgoingConnectionsEdit;

    public GatewayConnectionsSettingsPane() {

        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
        exclusiveDataBasedGatewaySettingsComponent = new GatewayConnectionsSetingsComponent();
        contentPanel = new JPanel(new RowLayout());
        contentPanel.add(exclusiveDataBasedGatewaySettingsComponent);

        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        return "BPDGatewaySettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNGateway moduleSpecificDataObject) {
        if (moduleSpecificDataObject.isGatewayType(BPMNGatewayType.ExclusiveDataBased)) {
            exclusiveDataBasedGatewaySettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        } else {
            exclusiveDataBasedGatewaySettingsComponent.setVisible(false);
        }
    }

    @Override
    public void setUIFieldsTo(BPMNGateway moduleSpecificDataObject) {
        // The edit exists only after setUIFieldsFrom took the exclusive data-based branch, so
        // other gateway types are never written back.
        if (undoableOutgoingConnectionsEdit != null) {
            exclusiveDataBasedGatewaySettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
        }
    }

    @Override
    public UndoableEdit doAfterSave() {
        // Returns null for gateways other than exclusive data-based, since no edit was created for
        // them.
        return undoableOutgoingConnectionsEdit;
    }

    private class GatewayConnectionsSetingsComponent extends DialogGroupPanel {

        private static final long serialVersionUID = -6348763163399631712L;

        ConfigurableConnectionLinesComponent connectionLinesComponent;

        public GatewayConnectionsSetingsComponent() {
            super(BasePanel.getLangString("BPDGatewaySettings.EventBased.Order"));
        }

        @SuppressWarnings("unchecked")
        public void setUIFieldsTo(BPMNGateway moduleSpecificDataObject) {
            // Store the table order as index of each sequence flow
            for (ConnectionLine line:connections){
                if (line instanceof SequenceFlow){
                    int rowIndex = connectionLinesComponent.getRowIndexByName(line);
                    BPMNSequenceFlow flow = ((SequenceFlow) line).getModuleSpecificDataObject();
                    // Indexes are one-based: table rows 0, 1 and 2 become indexes 1, 2 and 3,
                    // leaving 0 for flows that have no stored order, which the comparator treats
                    // as unordered.
                    flow.setIndex(rowIndex+1);
                    ((SequenceFlow) line).setModuleSpecificDataObject(flow);
                    // The flow data is set back on the line and the model is updated, so the
                    // drawing model holds the new index before the new values are captured below.
                    drawSurface.getModel().update(line);
                }
            }

            HashSet<ConnectionLine> connectionsNew = (HashSet<ConnectionLine>)ConverterUtils.getElementConnectionLinesToTarget(drawElement, drawSurface.getModel());
            DrawElement[] connectionDrawElementsNew = connections.toArray(new DrawElement[connectionsNew.size()]);
            // Pairs with keepOldDrawElementValues in setUIFieldsFrom, giving the edit before and
            // after states for the same lines.
            undoableOutgoingConnectionsEdit.keepNewDrawElementValues(connectionDrawElementsNew);
        }

        public void setUIFieldsFrom(BPMNGateway moduleSpecificDataObject) {
            // Lines come from the gateway's drawElement in the drawSurface model, both taken from
            // the enclosing pane.
            if (connections==null){
                connections = ConverterUtils.getElementConnectionLinesToTarget(drawElement, drawSurface.getModel());
            }

            //Sort connections
            ArrayList<ConnectionLine> listSorted = new ArrayList<ConnectionLine>(connections);
            Collections.sort(listSorted, new ConnectionComporator());

            connectionLinesComponent = new ConfigurableConnectionLinesComponent(drawSurface,
                    listSorted, ConfigurableConnectionLinesComponent.ConnectionLineSide.Target);
            DrawElement[] connectionDrawElements = connections.toArray(new DrawElement[connections.size()]);
            undoableOutgoingConnectionsEdit = new UndoableModuleSettingsEdit(drawSurface);
            // A clone of the array is stored before any index is changed, so undo can bring back
            // the original ordering.
            undoableOutgoingConnectionsEdit.keepOldDrawElementValues(connectionDrawElements.clone());
            decoratedConfigurableConnectionLinesList = new TableDecorator(connectionLinesComponent,
                    6);
            add(decoratedConfigurableConnectionLinesList);
        }
    }

     // Orders sequence flows by their stored index
     private class ConnectionComporator implements Comparator<Object> {

         @Override
         public int compare(Object o1, Object o2) {
             // Two sequence flows with positive indexes are ordered ascending, for example index 2
             // before index 5.
             if (o1 instanceof SequenceFlow && o2 instanceof SequenceFlow
                     && ((SequenceFlow) o1).getModuleSpecificDataObject().getIndex()>0
                     && ((SequenceFlow) o2).getModuleSpecificDataObject().getIndex()>0){
                 if (((SequenceFlow) o1).getModuleSpecificDataObject().getIndex()>((SequenceFlow) o2).getModuleSpecificDataObject().getIndex()){
                     return 1;
                 }
                 if (((SequenceFlow) o1).getModuleSpecificDataObject().getIndex()<((SequenceFlow) o2).getModuleSpecificDataObject().getIndex()){
                     return -1;
                 }
                 return 0;
             }
             // Any pair with a non-sequence-flow line or a zero index compares as -1, so the first
             // argument goes first.
             return -1;
         }
     }
}
