/*
 * Holds the base path constants for the REST routes; the constructor throws, so the class cannot
 * be instantiated.
 */
package com.velnonex.ibis.server.rest;

public class RESTUtil {
  
  private RESTUtil() {
    throw new IllegalStateException("Utility class");
  }

  public static final String DEPLOY_BASE_PATH = "/";
  public static final String DIAGRAM_BASE_PATH = "/diagrams";
  public static final String REPOSITORY_BASE_PATH = "/repository";
  public static final String MODULE_BASE_PATH = "/modules";
  public static final String READY_BASE_PATH = "/ready";
}
