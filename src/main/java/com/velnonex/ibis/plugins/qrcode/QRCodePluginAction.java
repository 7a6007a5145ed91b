package com.velnonex.ibis.plugins.qrcode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface describing a plugin action, i.e., executing the plugin in a specific mode.
 */
interface QRCodePluginAction {

  /**
   * Executes the action.
   *
   * @param inputMessageStream - Input stream passing the action data.
   */
  void perform(InputStream inputMessageStream) throws QRCodePluginException;

  /**
   * Writes the result of the action to the given output stream.
   *
   * @param outputMessageStream - The streams for the action's result.
   */
  void writeResult(OutputStream outputMessageStream) throws QRCodePluginException;
}
