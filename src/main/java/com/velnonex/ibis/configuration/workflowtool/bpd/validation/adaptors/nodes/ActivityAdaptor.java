/*
 * Node adaptor for tasks, sub-processes and call activities, which always accepts message flow in
 * both directions. Its link queries read the workflow links stored on the element's
 * BPDDrawElementValue and keep those of type "bpd". They load each named diagram and convert it to
 * a draw model. Links without watch points yield whole linked models, and links with watch points
 * yield the tasks those points name. Loading tries the local workflow tree before the server, and
 * diagrams that cannot be found are skipped.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.LinkedList;
import java.util.List;

/**
 * Adaptor for tasks, sub-processes and call activities. An activity takes part in sequence flow
 * and may send and receive messages. A call activity (or linked sub-process) may link other
 * process diagrams ("bpd" links), either a whole diagram or, through a watch point, one global
 * task in it.
 */
public class ActivityAdaptor extends NodeAdaptor {

    public static boolean canAdapt(DrawElement node) {
        // The static test lets callers choose this adaptor before building one; isAdaptable
        // delegates to it.
        return node instanceof Task || node instanceof SubProcess || node instanceof CallActivity;
    }

    public ActivityAdaptor(DrawElement adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    @Override
    public boolean isAdaptable(DrawElement node) {
        return canAdapt(node);
    }

    @Override
    public boolean isActivity() {
        return true;
    }

    @Override
    public boolean mayHaveIncommingMessageFlow() {
        return true;
    }

    @Override
    public boolean mayHaveOutgoingMessageFlow() {
        return true;
    }

    /** @return the models of the diagrams linked as a whole */
    public List<ModelAdaptor> getLinkedWorkflows() {
        List<ModelAdaptor> result = new LinkedList<ModelAdaptor>();
        for (WorkflowLinkData link : getBpdLinks()) {
            // Links with watch points are left to getLinkedGlobalTasks, so each link feeds exactly
            // one of the two lists.
            if (!link.containsWatchPoints()) {
                DrawModel linkedModel = loadModel(link.getWorkflowName());
                // A diagram that cannot be loaded is skipped, not reported.
                if (linkedModel != null) {
                    result.add(new ModelAdaptor(linkedModel, link.getWorkflowName()));
                }
            }
        }
        return result;
    }

    /** @return the global tasks linked through the watch points of the links */
    public List<ActivityAdaptor> getLinkedGlobalTasks() {
        List<ActivityAdaptor> result = new LinkedList<ActivityAdaptor>();
        for (WorkflowLinkData link : getBpdLinks()) {
            if (link.containsWatchPoints()) {
                DrawModel linkedModel = loadModel(link.getWorkflowName());
                if (linkedModel == null) {
                    continue;
                }
                // One model adaptor is shared by all tasks found through this link's watch points.
                ModelAdaptor linkedModelAdaptor = new ModelAdaptor(linkedModel, link.getWorkflowName());
                for (WorkflowLinkDataWatchPoint watchPoint : link.getWatchPoints()) {
                    // The watch point's source module id is turned into a string element id. An
                    // element that is missing, or that is not a Task, is skipped.
                    DrawElement task = linkedModel.getDrawElementById(String.valueOf(watchPoint.getModuleIdFrom()));
                    if (task instanceof Task) {
                        result.add(new ActivityAdaptor(task, linkedModelAdaptor));
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the start event where the linked model begins (a none start event if it has one),
     *         null if it has no start event
     */
    public NodeAdaptor getStartNodeInLinkedModel(ModelAdaptor linkedModel) {
        // Returns the first none start event as soon as it is found; otherwise it returns the
        // first start event seen. So when a typed start event comes before a none start event, the
        // none start event wins, and when only typed ones exist, the first of them is returned.
        NodeAdaptor start = null;
        for (NodeAdaptor node : linkedModel.getNodes()) {
            if (node.isNoneStartEvent()) {
                return node;
            }
            if (start == null && node.isStartEvent()) {
                start = node;
            }
        }
        return start;
    }

    private List<WorkflowLinkData> getBpdLinks() {
        List<WorkflowLinkData> links = new LinkedList<WorkflowLinkData>();
        // An adaptor without adaptee, or an element whose value is not a BPDDrawElementValue, has
        // no links and gives an empty list.
        DrawElementValue value = getAdaptee() == null ? null : getAdaptee().getDrawElementValue();
        if (value instanceof BPDDrawElementValue
                && ((BPDDrawElementValue) value).getWorkflowLinkDataContainer().hasWorkflowLinks()) {
            for (WorkflowLinkData link : ((BPDDrawElementValue) value).getWorkflowLinkDataContainer().getWorkflowLinkDataIterator()) {
                // Links to other workflow types are ignored.
                if (link.isWorkflowType("bpd")) {
                    links.add(link);
                }
            }
        }
        return links;
    }

    /** Looks the diagram up in the local tree (outside server mode), then on the server. */
    private static DrawModel loadModel(String workflowName) {
        I_Workflow bpd = null;
        // In server mode the local tree is not consulted at all.
        if (!IBISConfigurationSuite.ToolsetInServerMode) {
            bpd = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowName);
        }
        if (bpd == null) {
            bpd = ServerWorkflows.getInstance().getWorkflow(workflowName);
        }
        // Each call looks up and converts the diagram anew; nothing is cached here.
        return bpd == null ? null : BPDToDrawModelConverter.convert(bpd);
    }
}
