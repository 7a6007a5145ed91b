/*
 * Hands out and tracks numeric string IDs for workflow objects in two separate pools: modules and
 * transitions share one pool, links and watch points share the other. Each pool keeps a set of
 * used IDs and a counter; registering an object keeps its numeric ID or assigns the next free one,
 * and unregistering removes the ID from the set. Error and standby transitions draw from a second
 * counter in the module pool that runs downward from Integer.MAX_VALUE.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class WorkflowIDService implements Serializable {

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(WorkflowIDService.class);

  /**
   * Module and transition pool; the same ID may appear in both kinds, so they must not collide.
   */
  private static class ModuleOrTransitionIDHandler implements Serializable {

    private final Set<String> usedIDsForModulesOrTransitions = new HashSet<>();
	
    private int moduleOrTransitionIDCounter = 0;
    // error and standby transitions get IDs counting down from Integer.MAX_VALUE
    private int transientIDCounter = Integer.MAX_VALUE;

    /**
     * A numeric ID already in use is kept and only logged, so two objects can end up with the same
     * ID here; a null or non-numeric ID is replaced with the next free one.
     */
    String register(I_WorkflowObject obj) {
      if (obj.getId() != null && NumberUtils.isDigits(obj.getId())) {
        if (usedIDsForModulesOrTransitions.contains(obj.getId())) {
          Tracer.errorf("register: ID %s already used; obj '%s'",
                        obj.getId(), obj);
        }
      } else {
        String objectId = getNextFreeIdForModuleOrTransition();
        obj.setId(objectId);
      }
      usedIDsForModulesOrTransitions.add(obj.getId());
      return obj.getId();
    }

    void unregister(String objectId) {
      usedIDsForModulesOrTransitions.remove(objectId);
    }

    /**
     * Counts upward past used IDs: with the counter at 0 and IDs 1, 2 and 5 used, it tries 1 and
     * 2, then returns "3". The counter never goes back, so an unregistered ID below it is not
     * handed out again.
     */
    private String getNextFreeIdForModuleOrTransition() {
      moduleOrTransitionIDCounter++;

      while (usedIDsForModulesOrTransitions.contains(String.valueOf(moduleOrTransitionIDCounter))) {
        moduleOrTransitionIDCounter++;
      }

      return String.valueOf(moduleOrTransitionIDCounter);
    }

    /**
     * Counts downward past used IDs; the first call returns "2147483646". The result is not added
     * to the used set by this method.
     */
    String getNextFreeIdForErrorOrStandbyTransition() {
      transientIDCounter--;
      while (usedIDsForModulesOrTransitions.contains(String.valueOf(transientIDCounter))) {
        transientIDCounter--;
      }
      return String.valueOf(transientIDCounter);
    }


  }
  
  private static class LinksOrWatchPointIDHandler implements Serializable {

    private final Set<String> usedIDsForLinksAndWatchPoints = new HashSet<>();
    private int linksAndWatchPointsIDCounter = 0;

    /**
     * Unlike the module pool, a numeric ID that is already used is replaced with a fresh one, so
     * IDs stay unique within links and watch points.
     */
    String register(I_WorkflowObject obj) {
      if (obj.getId() == null || !NumberUtils.isDigits(obj.getId()) || usedIDsForLinksAndWatchPoints.contains(obj.getId())) {
        String objectId = getNextFreeId();
        obj.setId(objectId);
      }
      usedIDsForLinksAndWatchPoints.add(obj.getId());
      return obj.getId();
    }

    void unregister(String objectId) {
      usedIDsForLinksAndWatchPoints.remove(objectId);
    }

    private String getNextFreeId() {
      linksAndWatchPointsIDCounter++;

      while (usedIDsForLinksAndWatchPoints.contains(String.valueOf(linksAndWatchPointsIDCounter))) {
        linksAndWatchPointsIDCounter ++;
      }

      return String.valueOf(linksAndWatchPointsIDCounter);
    }
  }

  private final ModuleOrTransitionIDHandler moduleOrTransitionIDHandler = new ModuleOrTransitionIDHandler();
  private final LinksOrWatchPointIDHandler linksOrWatchPointIDHandler = new LinksOrWatchPointIDHandler();

  
  public String getNextIdForErrorOrStandbyTransition() {
    return moduleOrTransitionIDHandler.getNextFreeIdForErrorOrStandbyTransition(); 
  }
  
  public String registerObject(I_WorkflowTransition obj) {
    return moduleOrTransitionIDHandler.register(obj);
  }

  public String registerObject(I_WorkflowModule obj) {
    return moduleOrTransitionIDHandler.register(obj);
  }

  public String registerObject(I_WorkflowLink obj) {
    return linksOrWatchPointIDHandler.register(obj);
  }

  public String registerObject(I_WorkflowWatchPoint obj) {
    return linksOrWatchPointIDHandler.register(obj);
  }

  public void unregisterObject(I_WorkflowTransition obj) {
    moduleOrTransitionIDHandler.unregister(obj.getId());
  }

  public void unregisterObject(I_WorkflowModule obj) {
    moduleOrTransitionIDHandler.unregister(obj.getId());
  }


  public void unregisterObject(I_WorkflowLink obj) {
    linksOrWatchPointIDHandler.unregister(obj.getId());
  }

  public void unregisterObject(I_WorkflowWatchPoint obj) {
    linksOrWatchPointIDHandler.unregister(obj.getId());
  }

}
