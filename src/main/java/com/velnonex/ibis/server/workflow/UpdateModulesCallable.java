/*
 * Runs a module upload as a cluster-locked task. The raw upload bytes are turned into module data
 * by the workflow engine, checked against modules already on the server, and then handed to a
 * ModuleUpdater. The uploading user is bound to the executing thread before any of this happens.
 * The constructor only stores its arguments, so all parsing, checking and writing happens in
 * call(). A blocked module stops the whole upload before anything is written.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Collection;
import java.util.Hashtable;

public class UpdateModulesCallable extends AbstractClusterLockCallable<Void>
{
   private static final IBISTracer Tracer = IBISTracer
         .getTracer(UpdateModulesCallable.class);

   private final String suParentUserName;
   private final IBISUserEntity userEntity;
   /**
    * Serialized module data, kept as the same array reference the caller passed; it is only read
    * when call() runs.
    */
   private final byte[] uploadMessage;
   private final boolean doAuditLogging;
   private final boolean clearCheckoutUser;
   private final boolean createNewVersion;
   /**
    * Passed to deserialization and to the updater, and its login user is the one compared in the
    * block check.
    */
   private final ModelChangeContext context;
   private final boolean sendEvents;
   private final String additionalEventInfo;

   public UpdateModulesCallable(String suParentUserName,
         IBISUserEntity userEntity, byte[] uploadMessage, boolean doAuditLogging,
         boolean clearCheckoutUser, boolean createNewVersion,
         ModelChangeContext context, boolean sendEvents, String additionalEventInfo)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("UpdateModulesCallable: " + context);
      }
      this.suParentUserName = suParentUserName;
      this.userEntity = userEntity;
      this.uploadMessage = uploadMessage;
      this.doAuditLogging = doAuditLogging;
      this.clearCheckoutUser = clearCheckoutUser;
      this.createNewVersion = createNewVersion;
      this.context = context;
      this.sendEvents = sendEvents;
      this.additionalEventInfo = additionalEventInfo;
   }

   /**
    * @see java.util.concurrent.Callable#call()
    */
   @Override
   public Void call() throws Exception
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("UpdateModulesCallable.call:begin");
      }

      // bind the user to the current thread
      IBISController.getInstance().setCurrentThreadLocalData(
            new ThreadLocalData(userEntity.getUserName(), null));

      // Only the values of this table are used here; the whole table is passed on to the updater.
      Hashtable<String, GlobalModuleData> updateModuleTable = ServerComponentRegistry
            .getInstance().getWorkflowEngine()
            .deserializeModuleDataObjects(userEntity, uploadMessage, context);

      // Runs before the updater so that one module blocked by another user fails the whole upload
      // and leaves every module unchanged.
      throwIfModulesAreBlockedOnServer(updateModuleTable.values());

      ModuleUpdater moduleUpdater = new ModuleUpdater();
      moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity,
            updateModuleTable, doAuditLogging, clearCheckoutUser, createNewVersion,
            context, sendEvents, additionalEventInfo);

      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("UpdateModulesCallable.call:end");
      }
      // The task yields no value; failures surface only as thrown exceptions.
      return null;
   }

   private void throwIfModulesAreBlockedOnServer(
         Collection<GlobalModuleData> modulesParsedFromUploadMsg)
         throws VelnonexException
   {
      // With blocking on checkout switched off, no module is checked and the upload goes straight
      // to the updater.
      if (ServerConfiguration.isBlockDiagramOnCheckout())
      {
         IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance()
               .getWorkflowEngine();
         for (GlobalModuleData moduleParsedFromUploadMsg : modulesParsedFromUploadMsg)
         {
            GlobalModuleData serverModule = workflowEngine
                  .getModuleData(moduleParsedFromUploadMsg.getModuleName());
            // A module with no server copy is new, so nobody can have blocked it and it is
            // skipped.
            if (serverModule != null)
            {
               AbstractServerBlockedDetector blockDetector = new ServerModuleBlockedDetector(
                     serverModule);
               // Compares against the context's login user, not the uploading user entity, so the
               // two may differ.
               blockDetector.throwExceptionIfBlockedByDifferentUser(context
                     .getLoginUser());
            }
         }
      }
   }
}
