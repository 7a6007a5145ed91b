package com.velnonex.ibis.server.datafacade;

/**
 * This interface can be implemented by data facades suppling plugin work data
 * storage
 *
 */
public interface PluginWorkDataFacade {

   /**
    * get the http url for a module
    * (http urls are bound to the identifier)
    *
    * @param moduleIdentifier
    * @return the http url or null if none available
    */
   public String getHTTPUrlForModule(String moduleIdentifier);

   /**
    * set a http url for a module
    *
    * @param moduleIdentifier
    * @param url
    */
   public void setHTTPUrlForModule(String moduleIdentifier, String url);

   /**
    * get the last stored http URL for a module
    * this may not be the latest one AND may also be already used, look not
    * only for the time it was stored but se {@link #setModuleForLastHttpUrl(String, String)}
    * for more details
    *
    * @param moduleIdentifier
    * @return the url or null if none available
    */
   public String getLastUrlPartForModule(String moduleIdentifier);


   /**
    * Indicate that a module might use a given http url
    * Differing to {@link #setHTTPUrlForModule(String, String)} this does NOT overwrite
    * any given url for any module but adds this as latest url available
    *
    * @param moduleIdentifier
    * @param url
    */
   public void setModuleForLastHttpUrl(String moduleIdentifier, String url);
}
