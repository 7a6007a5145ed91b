package com.velnonex.ibis.server.unittest.interfaces;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used to validate WorkflowData during test case execution
 * 
 *
 */
public interface UnitTestValidator {

  /**
   * Validate the WorkflowData.
   *   
   * @param params validation configuration XML
   * @param properties properties
   * @param data workflow data to validate
   * @param detailedResult stream receiving XML that should be attached to the result
   * @return false in case of failed validation
   */
  boolean validate(InputStream params, IBISPropertyHandler properties, WorkflowData data, OutputStream detailedResult);
  
}
