/*
 * Accepts correlation set cache keys of the form workflow##processId only when the workflow part
 * equals the configured workflow name, ignoring case, and the process id satisfies the supplied
 * predicate; malformed keys are logged and rejected.
 */
package com.velnonex.ibis.server.backup.model.workflow;

import com.velnonex.ibis.server.backup.SerializablePredicate;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheKeyFilter;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Cache key filter for the correlation set cache. Correlation set keys
 * are of the format <workflow name>##<process id>.
 * 
 */
class CorrelationSetFilter extends CacheKeyFilter {
   
   private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
   private final String workflowNameLowerCase;
   private final SerializablePredicate processIdsToExport;
   
   CorrelationSetFilter(WorkflowName workflowName, SerializablePredicate processIdsToExport) {
      this.workflowNameLowerCase = workflowName.getNameLowerCase();
      this.processIdsToExport = processIdsToExport;
   }

   @Override
   public boolean accept(CacheKey key) {
      String[] keyNameParts = key.getName().split("##");
      
      // String.split drops trailing empty strings, so "orders##" yields one part and "a##b##c"
      // yields three, and both are rejected rather than guessing which part is the id.
      if (keyNameParts.length != 2) {
         Tracer.warn("Invalid workflow instance key=" + key.getName());
         return false;
      }
      
      String keyWorkflowNameLC = keyNameParts[0].toLowerCase();
      String keyProcessId = keyNameParts[1];
      
      return workflowNameLowerCase.equals(keyWorkflowNameLC) &&
            processIdsToExport.evaluate(keyProcessId);
   }

}
