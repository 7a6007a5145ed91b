/*
 * Forwards every module URL connection to a handler set at run time through setModuleURLHandler;
 * until that call, opening a connection fails with the IOException from openWith.
 */
package com.velnonex.ibis.protocols.inubitmodule;

import com.velnonex.ibis.protocols.VelnonexURLHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stream handler for module URLs, found by the JVM through java.protocol.handler.pkgs; hands on to
 * the module URL handler that the running program installs.
 */
public class Handler extends VelnonexURLHandler {

  /**
   * Static and volatile, so one handler serves every Handler instance, and a value set on one
   * thread is seen by connections opened on others.
   */
  private static volatile VelnonexURLHandler moduleURLHandler;

  public static void setModuleURLHandler(VelnonexURLHandler handler) {
    moduleURLHandler = handler;
  }

  @Override
  public URLConnection openConnection(URL u) throws IOException {
    return openWith(moduleURLHandler, u);
  }
}
