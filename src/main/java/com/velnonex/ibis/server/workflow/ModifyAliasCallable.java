/*
 * Runs an alias change under the cluster lock: when call() executes, it hands the stored context
 * and the serialized user or group to a new AliasUpdater, and it always returns null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class ModifyAliasCallable extends AbstractClusterLockCallable<Void> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ModifyAliasCallable.class);
    
    private final ModelChangeContext context;
    /**
     * Kept as a string and passed unchanged to AliasUpdater.updateAlias; it is not parsed here.
     */
    private final String serializedUserOrGroup;

    public ModifyAliasCallable(ModelChangeContext context, String serializedUserOrGroup) {
        super();
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("ModifyAliasCallable:");
        }
        
        this.context = context;
        this.serializedUserOrGroup = serializedUserOrGroup;
    }    
    
    @Override
    public Void call() throws Exception {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("ModifyAliasCallable.call:begin");
        }
        
        // A new updater is created on each call, so no updater state is carried between runs.
        AliasUpdater aliasUpdater = new AliasUpdater();
        aliasUpdater.updateAlias(this.context, this.serializedUserOrGroup);
        
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("ModifyAliasCallable.call:end");
        }
        
        return null;
    }    
}
