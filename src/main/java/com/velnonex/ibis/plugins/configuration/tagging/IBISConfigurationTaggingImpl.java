package com.velnonex.ibis.plugins.configuration.tagging;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides functions related to the tagging, that can be used in the IBIS
 * configuration workflow, which generates the configuration log.
 */
public class IBISConfigurationTaggingImpl implements IBISConfigurationTagging {
  
  /**
   * Checks run in this order: blank user, unknown user, blank tag. An unknown user is therefore
   * reported even when the tag is blank too. The tagging engine is called only after all three
   * pass.
   */
  @Override
  public void resetAppliedTag(final String userOrUserGroupName, final String tagName) throws VelnonexException {

    // Both engines are fetched before validation, so a failed lookup surfaces before any parameter
    // error.
    IBISUserEngine ibisUserEngine = IBISUserEngine.getInstance();
    IBISTaggingEngine taggingEngine = IBISController.getInstance().getTaggingEngine();

    // check parameters
    if(StringUtils.isBlank(userOrUserGroupName)) {
      throw new com.velnonex.ibis.utils.VelnonexException(
          "The name of user or user group, whose tag will be reset, has to be given!");
    } else if(!ibisUserEngine.isUserOrUserGroup(userOrUserGroupName)) {
      throw new com.velnonex.ibis.utils.VelnonexException(
          String.format("There is no user or user group '%s'!", userOrUserGroupName));
    }
    if(StringUtils.isBlank(tagName)) {
      throw new com.velnonex.ibis.utils.VelnonexException(
          "The name of the tag, that will be reset, has to be given!");
    }
    
    // reset the tag, so that all repository objects, that are assigned to the tag, are marked as changed
    taggingEngine.resetAppliedTag(userOrUserGroupName, tagName);
    
  }

}
