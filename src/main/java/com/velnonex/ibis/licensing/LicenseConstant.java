package com.velnonex.ibis.licensing;

/**
 * Implements Constants which are using for license features in other feature
 * classes.
 * 
 */
public class LicenseConstant {
  /**
   * Names as they appear in the license XML. "Build+" is also listed in License.isFeature.
   */
  public static final String USER_MANAGEMENT = "UserManagement";
  public static final String FEATURE_PROCESSPAKAGE_BUILDPLUS = "Build+";
  public static final String FEATURE_CLUSTER_NODE = "Cluster Node";

  private LicenseConstant() {
  }
}
