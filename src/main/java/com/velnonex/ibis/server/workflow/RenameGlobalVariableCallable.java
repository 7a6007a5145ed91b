/*
 * Renames a global variable as a cluster-locked action. The constructor only stores the names and
 * context, call looks up the workflow engine from the component registry, and renameGlobalVariable
 * checks the lock, rejects a new name already in use, then renames.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class RenameGlobalVariableCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(RenameGlobalVariableCallable.class);

    private static final long serialVersionUID = 1L;
    private final String oldName;
    private final String newName;
    private final ModelChangeContext context;
    private IBISWorkflowEngine workflowEngine;

    public RenameGlobalVariableCallable(String oldName, String newName, ModelChangeContext context) {
        super();
        this.oldName = oldName;
        this.newName = newName;
        this.context = context;
    }

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RenameGlobalVariableCallable.call:begin");
        }
        // The engine must be set here before renameGlobalVariable runs, because that method reads
        // this field and it is not set anywhere else.
        this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

        renameGlobalVariable(this.oldName, this.newName, this.context);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RenameGlobalVariableCallable.call:end");
        }
        return null;
    }

    private void renameGlobalVariable(String oldGVName, String newGVName, ModelChangeContext context)
            throws VelnonexException {
        // This guard runs before any lookup, so nothing is read or changed unless it passes.
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
        // For example "Rate" to "rate" is case-only, so the in-use check below is skipped.
        final boolean changeOnlyCapitalization = oldGVName.equalsIgnoreCase(newGVName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameGlobalVariable(...)");
        }

        if (!changeOnlyCapitalization && this.workflowEngine.getGlobalVariableData(newGVName) != null) {
            throw new VelnonexException("GlobalVariableNameAlreadyInUse", newGVName);
        }
        // Identical names such as "rate" to "rate" pass the check above and end here with no
        // change.
        if (!oldGVName.equals(newGVName)) {
            this.workflowEngine.renameGlobalVariable(oldGVName, newGVName);
        }

    }
}
