/*
 * Forwards every repository URL connection to the handler installed through
 * setRepositoryURLHandler; before that, openConnection fails with the IOException raised by
 * openWith.
 */
package com.velnonex.ibis.protocols.inubitrepository;

import com.velnonex.ibis.protocols.VelnonexURLHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stream handler for repository URLs, found by the JVM through java.protocol.handler.pkgs; hands
 * on to the repository URL handler that the running program installs.
 */
public class Handler extends VelnonexURLHandler {

  /**
   * Static and volatile: one handler is shared by all instances, and an install made on one thread
   * is visible to connections opened on any other.
   */
  private static volatile VelnonexURLHandler repositoryURLHandler;

  public static void setRepositoryURLHandler(VelnonexURLHandler handler) {
    repositoryURLHandler = handler;
  }

  @Override
  public URLConnection openConnection(URL u) throws IOException {
    return openWith(repositoryURLHandler, u);
  }
}
