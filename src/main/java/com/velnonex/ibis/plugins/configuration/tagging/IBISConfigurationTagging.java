package com.velnonex.ibis.plugins.configuration.tagging;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * The interface of a class, that provides functions related to the tagging,
 * that can be used in the IBIS configuration workflow, which generates the configuration log.
 */
public interface IBISConfigurationTagging {
  
  /**
   * Marks all repository objects, that belong to a given tag and were applied to a given user or user group,
   * as changed objects (will be safed to the configuration log).
   * 
   * @param userOrUserGroupName
   *          the name of the user or the user group, whose tag will be reseted.
   * @param tagName
   *          the name of the tag, that will be reseted.
   * @throws VelnonexException if the user or user group does not exist, or a generall failure occured
   */
  void resetAppliedTag(final String userOrUserGroupName, final String tagName) throws VelnonexException;

}
