package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * TagDeleter calls its functionality under cluster lock by the usage of this callable.
 */
public class RemoveTagsFromWorkflowCallable extends AbstractClusterLockCallable<Void> {
    /**
     * Wraps TagDeleter.removeTagsFromWorkflow so it runs as a cluster-lock callable. The fields
     * only carry the arguments to call().
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(RemoveTagsFromWorkflowCallable.class);

    private final String suParentUserName;
    private final ModelChangeContext context;
    private final String tagList;
    private final String workflowName;

    /**
     * Instantiates a new Remove Tags callable for a workflow.
     *
     * @param suParentUserName   This parameter contains the parent user of the super user account which triggers the
     *                           action. This is needed to make sure for every cluster node that the action will be
     *                           done in same way.
     * @param context            It contains the real logged in user who performs the action.
     * @param tagList            list of tags which should be deleted.
     * @param workflowName       the Name of workflow
     */
    public RemoveTagsFromWorkflowCallable(String suParentUserName, ModelChangeContext context, String tagList,
                                          String workflowName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RemoveTagsFromWorkflowCallable");
        }
        this.suParentUserName = suParentUserName;
        this.context = context;
        // tagList stays a single string and is passed through to TagDeleter as is, with no parsing
        // or null check here.
        this.tagList = tagList;
        this.workflowName = workflowName;
    }

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RemoveTagsFromWorkflowCallable.call:begin");
        }
        // A new TagDeleter is created per execution, so repeated calls share no state.
        TagDeleter tagDeleter = new TagDeleter();
        tagDeleter.removeTagsFromWorkflow(suParentUserName, context, tagList, workflowName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RemoveTagsFromWorkflowCallable.call:end");
        }
        return null;
    }
}
