package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.factory.BPMNObjectFactory;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

/**
 * This class process into BPMN 2.0 standards
 */
public class BPMNWorkflowExport extends BPMNObjectFactory {
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNWorkflowExport.class);


    /**
     * Process workflow to BPMN 2.0
     *
     * @param workflow Process workflow
     * @param session session
     */
    public void process(I_Workflow workflow, BPMNExportSession session) throws BPMNException {
        TRACER.debug("Start processing bpd elements to convert to BPMN standards");
        //Get list of modules from workflow
        Collection<I_WorkflowModule> modulesList = workflow.getModules();
        // An empty module list skips all processing, but the finally block still runs.
        try {
            if (!modulesList.isEmpty()) {
                //Populate modules by parent and child wise and map it with session
                populateParentAndChildElements(modulesList, session);
                //Start processing the bpd elements for BPMN 2.0 standards
                processElements(session);
            }
            TRACER.debug("End of processing bpd elements.");
        } catch (Exception ex) {
            // Any failure is rethrown as BPMNException carrying only the original message.
            throw new BPMNException(ex.getMessage());
        } finally {
            // Runs on success and on failure. The id rewrite is complete when process returns.
            replaceIdPrefix(modulesList);
        }
    }

    /**
     * Process bpd elements to convert bpd elements to BPMN standards
     *
     * @param session session
     * @throws BPMNException 
     */
    private void processElements(BPMNExportSession session) throws BPMNException {
        // Order matters: pools first, then parentless elements into one process, then connections.
        // Connections are collected through addConnection while elements are created, so they are
        // built last, when the list is complete.
        TRACER.debug("Process and populate bpd elements in to BPMN2.0 standards.");
        //Process all pool elements
        for (I_WorkflowModule parentModule : session.getPoolModules()) {
            //get export implementation instance of module by module type
            I_BPMNExport exportFactory = session.getExportFactory(parentModule.getType());
            //Process pool type elements and create BPMN2.0 element
            exportFactory.createBPMNElement(parentModule, null, session);
        }
        //Process all default members-> modules which does not belong to any parent
        if (session.getChildModules("##DEFAULT##") != null) {
            //create process element
            TProcess processElement = super.createAndPopulateProcess(null, session);
            //Process all the default higher-level Flow Elements
            super.processBPMNElements(session.getChildModules("##DEFAULT##"), processElement, session);
            //set the process id as plane element if none is set yet
            if (session.getBpmnPlane().getBpmnElement() == null) {
                session.getBpmnPlane().setBpmnElement(new QName(processElement.getId()));
            }
        }
        //Create connections
        BPMNExportInstance.getBPMNConnectionInstance().createConnection(session);
    }

    /**
     * Populate all bpd element parent and children wise with session
     *
     * @param modulesList list of modules of workflow
     * @param session session
     */
    private void populateParentAndChildElements(Collection<I_WorkflowModule> modulesList, BPMNExportSession session) {
        TRACER.debug("Process and parent and children relation.");
        // Ids are settled here, before they are used as map keys for parent lookup.
        for (I_WorkflowModule workflowModule : modulesList) {
            setUniqueId(workflowModule);
            if (BPMNUtils.isPool(workflowModule.getType())) {
                //Add pool Module
                session.addPoolModule(workflowModule);
            } else {
                String parentId = "##DEFAULT##";
                // Skipped entirely, not even added as a default member.
                if ("PoolBlackBox".equals(workflowModule.getType())) {
                    TRACER.info("PoolBlackBox element is not supported during export");
                    continue;
                } else if (workflowModule.getParent() != null) {
                    // The parent's id is settled before it becomes the key, because the parent may
                    // come after its child in the list.
                    setUniqueId(workflowModule.getParent());
                    //Set parent id
                    parentId = workflowModule.getParent().getId();
                } 
                //Add Child Module
                session.addChildModule(parentId, workflowModule);
            }
        }
    }

    private void setUniqueId(I_WorkflowDrawObject workflowModule) {
        // Ids already starting with "_" and workflow transitions keep their id. All other objects
        // get a new one. A null id throws NullPointerException.
        if (!workflowModule.getId().startsWith("_") && !(workflowModule instanceof DefaultWorkflowTransition)) {
            workflowModule.setId(BPMNUtils.getUniqueIdIntToStr());
        }
    }

    /**
     * Remove all '_' characters from the module identifiers in a background thread
     *
     * @param modulesList list of modules of workflow
     */
    private void replaceIdPrefix(Collection<I_WorkflowModule> modulesList) {
        // A new single-thread executor is created per call. shutdown lets the submitted task
        // finish but accepts no new work. The caller waits for the task to finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(new Runnable() {

            @Override
            public void run() {
                for (I_WorkflowModule module : modulesList) {
                    // Removes every "_", not only a leading one: "_a_1" becomes "a1".
                    module.setId(module.getId().replaceAll("_", ""));
                }
            }
        });
        executor.shutdown();
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            TRACER.info("Replacing module id prefix failed: " + e.getCause());
        }
    }

}
