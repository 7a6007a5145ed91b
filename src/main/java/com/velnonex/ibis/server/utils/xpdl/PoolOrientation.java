/*
 * Classifies a pool module by its exact type string as horizontal or vertical; every other type
 * yields UNKNOWN.
 */
package com.velnonex.ibis.server.utils.xpdl;

import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

public enum PoolOrientation {
	  
	  HORIZONTAL, VERTICAL , UNKNOWN;
	  
	  public static PoolOrientation getOrientation (I_WorkflowModule poolModule){
		  if (poolModule.getType().equals("PoolHorizontal"))
		    return HORIZONTAL;
		  else if (poolModule.getType().equals("PoolVertical"))
		  return VERTICAL;
	return UNKNOWN;
	  }
	  
	  
}
