/*
 * Accepts WS-callback correlation paths of one user and workflow whose process id satisfies a
 * predicate. The expected parent directory is built once in the constructor, and accept requires
 * each path's text before its last slash to equal it exactly, then takes the file name up to its
 * first @ as the process id.
 */
package com.velnonex.ibis.server.backup.model.workflow;

import com.velnonex.ibis.server.backup.SerializablePredicate;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPathFilter;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

/**
 * Filter for binary contents that contain WS-callback correlation information.
 * The binary content keys are in the format:
 * [<user>/]workflow/<wf name>/correlation/<process id>@...
 * (the user part is omitted for the admin user)
 *
 */
class WSCallbackFilter implements BinaryPathFilter {

   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   private final String correlationDirPath;
   private final SerializablePredicate processIdMatcher;
   
   WSCallbackFilter(IBISUserEntity user, WorkflowName workflowName, SerializablePredicate processIdMatcher) {
      this.correlationDirPath = getCorrelationDirPath(user, workflowName.getNameLowerCase());
      this.processIdMatcher = processIdMatcher;
   }

   /**
    * The admin user gets no leading user segment: user bob and workflow Orders give
    * bob/workflow/orders/correlation, while admin gives workflow/orders/correlation, and only the
    * workflow name is lower-cased.
    */
   private String getCorrelationDirPath(IBISUserEntity user, String workflowNameLowerCase) {
      final String pathWithoutUser = "workflow/" + workflowNameLowerCase + "/correlation";
      
      if ("admin".equals(user.getUserName())) {
         return pathWithoutUser;
      }
      
      return (user.getUserName() + "/" + pathWithoutUser);
   }

   @Override
   public boolean accept(BinaryPath key) {
      String keyName = key.getStringPath();
      
      int lastSepIndex = keyName.lastIndexOf("/");
      // A path with no slash, or one ending in a slash, has no file name to check.
      if (lastSepIndex == -1 || lastSepIndex == keyName.length() - 1) {
         return false;
      }
      
      String pathPrefix = keyName.substring(0, lastSepIndex);
      if (!pathPrefix.equals(correlationDirPath)) {
         return false;
      }
      
      String fileName= keyName.substring(lastSepIndex + 1);
      String[] fileNameParts = fileName.split("@");
      
      // A file name of p1@x passes with id p1, while p1 and p1@ each split into a single part and
      // are rejected.
      if (fileNameParts.length < 2) {
         Tracer.warn("Invalid WS-callback binary path: " + keyName);
         return false;
      }
      
      String keyProcessId = fileNameParts[0];
      return processIdMatcher.evaluate(keyProcessId);
   }

}
