package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * One delete operation; any failure is reported as an VelnonexException.
 */
public interface DeleteUserData {
  
  /**
   * executes this delete command
   */
  void execute() throws VelnonexException;
}
