package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * TagDeleter calls its functionality under cluster lock by the usage of this callable.
 */
public class RemoveTagsFromModuleCallable extends AbstractClusterLockCallable<Void> {
    /**
     * Wraps TagDeleter.removeTagsFromModule so it runs as a cluster-lock callable. The fields only
     * carry the arguments to call().
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(RemoveTagsFromModuleCallable.class);

    private final String suParentUserName;
    private final ModelChangeContext context;
    private final String tagList;
    private final String moduleName;

    /**
     * Instantiates a new Remove Tags Callable for a module.
     *
     * @param suParentUserName This parameter contains the parent user of the super user account which triggers the
     *                         action. This is needed to make sure for every cluster node that the action will be done
     *                         in same way.
     * @param context          It contains the real logged in user who performs the action.
     * @param tagList          list of tags which should be deleted.
     * @param moduleName       name of the module
     */
    public RemoveTagsFromModuleCallable(String suParentUserName, ModelChangeContext context, String tagList,
                                        String moduleName) {

        // tagList is kept as one string and handed to TagDeleter unchanged. Splitting and
        // validation happen there, not here.
        this.suParentUserName = suParentUserName;
        this.context = context;
        this.tagList = tagList;
        this.moduleName = moduleName;

    }

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RemoveTagFromModuleCallable.call:begin");
        }
        // A fresh TagDeleter is created on every call, so no state is kept between executions.
        TagDeleter tagDeleter = new TagDeleter();
        tagDeleter.removeTagsFromModule(suParentUserName, context, tagList, moduleName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RemoveTagFromModuleCallable.call:end");
        }
        return null;
    }
}
