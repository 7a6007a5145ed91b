/*
 * Static entry points for update-task and key-change operations that do no key work themselves.
 * Each method packs its arguments into a callable and runs it through an OnCoordinatorExecutor.
 * Any VelnonexException from execute reaches the caller.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.keymanager.callables.AddUpdateTaskCallable;
import com.velnonex.ibis.utils.keymanager.callables.ChangeKeyCallable;
import com.velnonex.ibis.utils.keymanager.callables.DeleteUpdateTaskCallable;

public class KeyManagerFacade {

    private static final IBISTracer Tracer = IBISTracer.getTracer(KeyManagerFacade.class);

    public static void deleteUpdateTask(final String fSUParentUserName, final String fUserName, final String fsModuleName, final String pt) throws VelnonexException {

        Tracer.debug("deleteUpdateTask:");
        // The Void type argument means the callable produces no result, only its effect.
        final OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<>(new DeleteUpdateTaskCallable(fSUParentUserName, fUserName, fsModuleName, pt));
        // execute is called right after construction, and the executor is not kept, so each call
        // builds a fresh one.
        onCoordinatorExecutor.execute();
    }

    public static void addUpdateTask(final String fSUParentUserName, final String fUserName, final String fsModuleName, final String pt) throws VelnonexException {

        Tracer.debug("addUpdateTask: moduleName = " + fsModuleName);
        final OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<>(new AddUpdateTaskCallable(fSUParentUserName, fUserName, fsModuleName, pt));
        onCoordinatorExecutor.execute();
    }

    public static void changeKey(final String fSUParentUserName, final String fUserName, String moduleName, IBISPropertyHandler properties) throws VelnonexException {

        // The level check avoids building the message string when debug logging is off.
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("changeKey: moduleName = " + moduleName);
        }
        final OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<>(new ChangeKeyCallable(fSUParentUserName, fUserName, moduleName, properties));
        onCoordinatorExecutor.execute();
    }
}
