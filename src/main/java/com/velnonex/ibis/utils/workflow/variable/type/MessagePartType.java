/*
 * Lets a variable type report the name of its WSDL message part.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

public interface MessagePartType {

  public abstract String getMessagePartName();

}
