/*
 * Holds REST endpoint paths and the object names used for each kind of deploy: license, key
 * manager, EDI rules, libraries, report details and server configurations. The paths start with a
 * slash, as the URL built in DeploymentHelper expects after host and port. COMPARE_URL is instead
 * a complete URL.
 */
package com.velnonex.ibis.configuration.deploy;

public class RestURLConstants{

  public static final String LICENSE_ENDPOINT = "/ibis/rest/license";

  public static final String KEYMANAGER_ENDPOINT = "/ibis/rest/keys";

  public static final String EDI_ENDPOINT = "/ibis/rest/edirules";

  public static final String COMPARE_URL = "http://localhost:8000/ibis/rest/compare";

  public static final String DEPLOY_LICENSE_OBJECT_NAME = "deploy_license";

  public static final String DEPLOY_KEYMANAGER_OBJECT_NAME = "deploy_keymanager";

  public static final String DEPLOY_EDI_OBJECT_NAME = "deploy_edi";

  public static final String LIBRARY_ENDPOINT = "/ibis/rest/libraries";

  public static final String DEPLOY_LIBRARY_OBJECT_NAME = "deploy_library";

  public static final String REPORT_ENDPOINT = "/ibis/rest/report/detail";

  public static final String DEPLOY_REPORT_OBJECT_NAME = "deploy_report";
  
  public static final String DEPLOY_SERVER_CONFIG_OBJECT_NAME = "deploy_server_config";
  
  public static final String SERVER_CONFIG_ENDPOINT = "/ibis/rest/configurations";

  /**
   * Throwing here makes even reflective instantiation fail.
   */
  private RestURLConstants(){
    throw new IllegalStateException("Utility class");
  }

}
