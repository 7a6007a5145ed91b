/*
 * Holds the begin and end identifiers of a scope together with the names of its data and variable
 * files. All four values are set once in the constructor and exposed through getters.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;

public class ScopeSuccessData
{

  static IBISTracer Tracer = IBISTracer.getTracer(ScopeSuccessData.class);
  
  private String myScopeBeginId = null;
  private String myScopeEndId = null;  
  private String myDataFileName = null;
  private String myVariableFileName = null;  
  
  public ScopeSuccessData(String scopeBeginId, String scopeEndId, 
                          String dataFileName, String variableFileName) 
  {
    // The debug message is built only when debug logging is enabled.
    if (Tracer.isDebugEnabled())
    {
    	Tracer.debug(  "ScopeSuccessData: scopeBeginId=" + scopeBeginId 
                     + ", scopeEndId=" + scopeEndId
                     + ", dataFileName=" + dataFileName
                     + ", variableFileName=" + variableFileName);
    }
    myScopeBeginId      = scopeBeginId;
    myScopeEndId        = scopeEndId;
    myDataFileName      = dataFileName;
    myVariableFileName  = variableFileName;
  }  
  
  /**
   * Returns the same value as getScopeBeginId, so the begin id serves as the scope's identifier.
   */
  public String getScopeId()
  {
    return myScopeBeginId;
  }
  
  
  public String getScopeBeginId()
  {
    return myScopeBeginId;
  }
  
  
  public String getScopeEndId()
  {
    return myScopeEndId;
  }
  
  
  public String getDataFileName() 
  {
  	return myDataFileName;
  }
  
  
  public String getVariableFileName()
  {
  	return myVariableFileName;
  }
  
}
