package com.velnonex.ibis.server;

import com.velnonex.ibis.server.utils.DefaultReturn;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * The IBISComplexWrapper is a InvocationHandler for dynamic Proxies 
 * It will Wrap calls between a given Security-, IBIS- and MessageHandler
 * If the getContext or setContext method is called it handles the context itself
 * and passes a new context on to every available handler
 * For all remaining methods it will call first the SecurityHandler - if available - 
 * then call the IBISHandler and if the MessageHandler is available it will call that method too
 * 
 *
 */
public class IBISComplexWrapper implements InvocationHandler, Serializable 
{
  /** logger */
  static IBISTracer Tracer = IBISTracer.getTracer(IBISComplexWrapper.class);
  
  /** The SecurityHandler ( may be NULL ) */
  private I_IBISInterfaceHandler mySec;
  
  /** The IBISHandler */
  private I_IBISInterfaceHandler myIbis;
  
  /** The MessageHandler ( may be NULL ) */
  private I_IBISInterfaceHandler myMsg;
  
  /** The IBISContext of the Current Instance */
  private IBISContext myContext;

  /**
   * The Constructor
   * @param sec   a SecurityHandler ( may be NULL )
   * @param ibis  the IBISHandler
   * @param msg  a MessageHandler ( may be NULL )
   */
  public IBISComplexWrapper(I_IBISInterfaceHandler sec, I_IBISInterfaceHandler ibis, I_IBISInterfaceHandler msg ) 
  {
    if ( Tracer.isDebugEnabled() ) Tracer.debug("IBISComplexWrapper.IBISComplexWrapper");
    mySec = sec;
    myIbis = ibis;
    myMsg = msg;
    // Each wrapper starts with its own fresh context. The handlers receive no context until
    // setContext is called.
    myContext = new IBISContext();
  }
  
  @Override
  public Object invoke(Object proxy, Method meth, Object[] args) 
    throws Throwable 
  {
    if ( Tracer.isDebugEnabled() )
    {
      Tracer.debug("IBISComplexWrapper.invoke ---> methodName = " + meth.getName() );
    }

    // ---------------------------------------------------------
    // check if just a context set/get is desired
    // ---------------------------------------------------------
    if ( meth.getName().equals("getContext") )
      return myContext;
    
    // Methods are matched by name only, so any getContext or setContext on the proxied interface
    // is handled here and never reaches the handlers. setContext stores one instance and hands
    // that same instance to every present handler, so all of them share it.
    if ( meth.getName().equals("setContext") )
    {
      myContext = (IBISContext)args[0];
      if ( mySec != null ) mySec.setContext(myContext);
      if ( myIbis != null ) myIbis.setContext(myContext);
      if ( myMsg  != null ) myMsg.setContext(myContext);
      // The proxy still has to return a value of the declared type, so a default for that return
      // type is produced.
      return DefaultReturn.returnObject(meth.getReturnType());
    }

    
    // ---------------------------------------------------
    // call sec, ibis and msg methods
    Object x = null;
    try 
    {
      if ( mySec != null ) meth.invoke(mySec, args);
      // myIbis is called without a null check, so an IBIS handler is required. Only its result is
      // returned; the message handler's result is discarded.
      x = meth.invoke(myIbis, args);
      if ( myMsg  != null ) meth.invoke(myMsg, args);
    } 
    catch (InvocationTargetException ex) 
    {
      if ( Tracer.isDebugEnabled() ) Tracer.debug("IBISComplexWrapper::invoke ---> exception caught", ex);
      // Unwrapping makes callers see the handler's own exception instead of
      // InvocationTargetException. A throw from the security handler means neither the IBIS nor
      // the message handler runs. A throw from the IBIS handler skips the message handler.
      throw ex.getTargetException();
    }
    return x;
  }

}
