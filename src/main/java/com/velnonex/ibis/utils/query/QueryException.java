package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.utils.IBISException;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * this exception occurs in <B>iBIS</B> by operation on a 
 * <i>QueryXY</i> object.
 */
public class QueryException extends IBISException {

	public QueryException() {
		super();
	}

	public QueryException(String message) {
		super(message);
	}

	public QueryException(String errorKey, String... errorParameters) {
		super(errorKey, errorParameters);
	}

	public QueryException(String message, Exception e) {
		// The cast picks the varargs constructor with no error parameters. A bare null would match
		// the (String, Exception, String) constructor equally and fail to compile as ambiguous.
		this(message, e, (String[]) null);
	}

	public QueryException(String message, Exception e, String... errorParameters) {
		super(message, wrapAsExtendedInfoExceptionIfPossible(e), errorParameters);
	}

	public QueryException(String base, Exception e, String message) {
		// Joins base and message and adds a trailing space, e.g. "Query " + "failed" gives "Query
		// failed ".
		super(base + message + " ", wrapAsExtendedInfoExceptionIfPossible(e));
  }

  /**
   * A DB2 exception with an SQLCA message is wrapped in VelnonexException carrying that text. Any
   * other cause is passed on unchanged.
   */
  private static Exception wrapAsExtendedInfoExceptionIfPossible(Exception e) {
    String extendedErrorMessage = getExtendedErrorMessage(e);
    if(StringUtil.isSet(extendedErrorMessage)){
      return new VelnonexException(extendedErrorMessage, e);
    }else{
      return e;
    }
  }

  private static String getExtendedErrorMessage(Exception e) {
    if(e==null){
      return "";
    }
    // Matched by class name and resolved through reflection, so the DB2 driver is only needed at
    // run time. Any failure on the way yields "".
    if(e.getClass().getName().contains("com.ibm.db2")){
      //try to read extended error text
      try{
        Class db2Diagnosable = Class.forName("com.ibm.db2.jcc.DB2Diagnosable");
        if(db2Diagnosable.isInstance(e)){
          Object sqlCa = ReflectionUtil.callMethod(e, "getSqlca");
          if(sqlCa==null){
            return "";
          }
          
          return (String)ReflectionUtil.callMethod(sqlCa, "getMessage");
        }
      }catch(Exception ex){
      }
    }
    return "";
  }
}
