/*
 * Maps protocol names to stream handlers for client processes. The repository and module protocols
 * always get their client-side handlers, while http and https get the proxying handlers only when
 * the constructor flag is set.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.repository.ClientSideRepositoryURLHandler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * creates StreamHandlers for all velnonex urls for running clients (like
 * ibisgui).
 */
public class ClientSideURLHandlerFactory implements URLStreamHandlerFactory
{
  /**
   * Handlers are static, so every factory instance hands out the same handler objects.
   */
  private static ClientSideRepositoryURLHandler clientSideRepositoryURLHandler = new ClientSideRepositoryURLHandler ();
  private static ClientSideModuleURLHandler clientSideModuleURLHandler = new ClientSideModuleURLHandler ();
  private static ClientSideHttpURLHandler clientSideHttpURLHandler = new ClientSideHttpURLHandler ();
  private static ClientSideHttpsURLHandler clientSideHttpsURLHandler = new ClientSideHttpsURLHandler ();
  private boolean useClientSideHttpURLHandler;

  /**
   * 
   * @param useClientSideHttpURLHandler
   *          if true , a ClientSideHttpURLHandler is returned in
   *          createURLStreamHandler call
   */
  public ClientSideURLHandlerFactory (boolean useClientSideHttpURLHandler)
  {
    this.useClientSideHttpURLHandler = useClientSideHttpURLHandler;
  }

  /**
   * Returning null tells java.net.URL to use its default handler. That is what every other
   * protocol gets, and what http and https get when the flag is false. Matching is case-sensitive.
   */
  public URLStreamHandler createURLStreamHandler ( String protocol )
  {
    if ( protocol.equals ( "inubitrepository" ) )
    {
      return clientSideRepositoryURLHandler;
    } else if ( protocol.equals ( "inubitmodule" ) )
    {
      return clientSideModuleURLHandler;
    } else if ( useClientSideHttpURLHandler && protocol.equals ( "http" ) )
    {
      return clientSideHttpURLHandler;

    } else if ( useClientSideHttpURLHandler && protocol.equals ( "https" ) )
    {
      return clientSideHttpsURLHandler;
    } else
    {
      return null;
    }
  }

}
