package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Set;

/**
 * Sends the active-tag update to the coordinator to run under the cluster-wide lock. All of the
 * work is delegated to ActiveTagUpdater.
 */
public class SetActiveTagCallable extends AbstractClusterLockCallable<Void>
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(SetActiveTagCallable.class);

   private final String suParentUserName;
   private final ModelChangeContext context;
   private final String newObjectName;
   private final String objectName;
   /**
    * These sets are stored as passed, not copied, so later changes by the caller are visible when
    * call runs.
    */
   private final Set<String> workflowsChangedDuringWorkflowOrModuleRename;
   private final Set<String> modulesChangedDuringModuleRename;

   /**
    * Constructs a callable that can be sent to a coordinator to acquire a cluster-wide lock and set the active tag
    * afterwards
    *
    * @param suParentUserName                          the parent user name
    * @param context                                   the model change context for the current operation
    * @param newObjectName                             the new object name
    * @param objectName                                the object name
    * @param workflowsChangedDuringWorkflowOrModuleRename
    *                                                  the workflows changed during the workflow- or module rename
    * @param modulesChangedDuringModuleRename
    *                                                  the modules changed during the module rename
    */

   public SetActiveTagCallable(String suParentUserName, ModelChangeContext context, String newObjectName,
                               String objectName, Set<String> workflowsChangedDuringWorkflowOrModuleRename,
                               Set<String> modulesChangedDuringModuleRename)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("SetActiveTagCallable:");
      }
      this.suParentUserName = suParentUserName;
      this.context = context;
      this.newObjectName = newObjectName;
      this.objectName = objectName;
      this.workflowsChangedDuringWorkflowOrModuleRename = workflowsChangedDuringWorkflowOrModuleRename;
      this.modulesChangedDuringModuleRename  = modulesChangedDuringModuleRename;
   }

   @Override public Void call() throws Exception
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("SetActiveTagCallable.call:begin");
      }

      // A fresh updater is created on every call, so no updater state is shared between calls.
      final ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
      activeTagUpdater.setActiveTag(suParentUserName, context, newObjectName, objectName, workflowsChangedDuringWorkflowOrModuleRename, modulesChangedDuringModuleRename);

      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("SetActiveTagCallable.call:end");
      }

      // Void callable: null only signals completion. Failures surface as exceptions.
      return null;
   }
}
