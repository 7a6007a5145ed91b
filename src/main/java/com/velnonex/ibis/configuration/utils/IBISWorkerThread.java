/*
 * Lets a worker thread record an exception from its work so that another thread can inspect it
 * once the work ends.
 */
package com.velnonex.ibis.configuration.utils;

/**
 * This class should be extended by threads that
 * need to be able to propagate exceptions that occur inside
 */
public abstract class IBISWorkerThread extends Thread {
    /**
     * Stays null until setException is called; a later call replaces the stored exception.
     */
    private Exception ex = null;

    /**
     * sets the ExceptionObject
     * @param ex
     */
    public void setException(Exception ex){
        this.ex = ex;
    }

    /**
     * @return the occured Exception
     */
    public Exception getException(){
        return ex;
    }

    /**
     * @return true, if an exception occured, false if not
     */
	public boolean exceptionOccured(){
        return (ex!=null);
    }    
}
