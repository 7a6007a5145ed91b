/*
 * Unchecked exception that holds a reference to one given thread.
 */
package com.velnonex.ibis.configuration.xslt;

class TransformerStopException extends RuntimeException
{
  
  Thread _toStop;
  
  public TransformerStopException(Thread thread)
  {
    _toStop = thread;
  }  
  
}
