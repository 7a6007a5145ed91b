/*
 * Maps each resource type to the handler class that serves it. One class may serve several types,
 * but each type has only one class.
 */
package com.velnonex.ibis.server.comm.ibissoap;

import java.util.HashMap;
import java.util.Set;

/**
 * Map for registered {@link IbisSoapRequestHandler}s.
 */
public class RequestHandlers extends HashMap<String, Class<? extends IbisSoapRequestHandler>> {

  public void addHandler(Class<? extends IbisSoapRequestHandler> handlerClass) {
    // The set comes from a throwaway instance, so the class must be instantiable at registration
    // time as well as for each request.
    Set<String> handledResources = getHandledResourceTypes(handlerClass);
    if (handledResources == null) {
      throw new IllegalStateException("Soap handler " + handlerClass.getName() + " must define its handled resources!");
    }

    for (String handledResource : handledResources) {
      // If a duplicate turns up partway through the set, the types already added from that set
      // stay registered.
      if (containsKey(handledResource)) {
        throw new IllegalStateException("A handler for resource  " + handledResource + " is already registered: " + get(handledResource).getName());
      } else {
        put(handledResource, handlerClass);
      }
    }
  }

  private Set<String> getHandledResourceTypes(Class<? extends IbisSoapRequestHandler> handlerClass) {
    IbisSoapRequestHandler temporaryInstance = createInstance(handlerClass);
    return temporaryInstance.getHandledResourceTypes();
  }

  public IbisSoapRequestHandler createInstance(Class<? extends IbisSoapRequestHandler> handlerClass) {
    try {
      return handlerClass.getConstructor().newInstance();
    } catch (Exception e) {
      // Any reflection failure is wrapped in an unchecked exception that names the class, for
      // example a missing public no-arg constructor or a constructor that throws.
      throw new RuntimeException("Invalid handler implementation: " + handlerClass.getName(), e);
    }
  }


}
