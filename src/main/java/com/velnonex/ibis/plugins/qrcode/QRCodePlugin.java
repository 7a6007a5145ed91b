/*
 * Entry point of the QR code plugin. It checks that exactly one input stream and at least one
 * output stream are present, then builds the configuration model from the first property stream.
 * It chooses a create or read action from the configured mode and calls perform with the input
 * before writeResult with the output, so the action holds its result between the two calls.
 */
package com.velnonex.ibis.plugins.qrcode;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class QRCodePlugin implements I_IBISPluginInterface {

  @Override
  public void execute(InputStream[] inputMessages,
                      InputStream[] propertyMessages,
                      OutputStream[] outputMessages,
                      OutputStream[] propertyOutputMessages) throws VelnonexException {
    InputStream inputMessage = validateInputMessages(inputMessages);
    OutputStream outputMessage = validateOutputMessages(outputMessages);

    // Only the first property stream is read, and the array is not validated here, so callers must
    // supply at least one element.
    QRCodePluginModel model = new QRCodePluginModel(new IBISPropertyHandler(propertyMessages[0]));
    QRCodePluginAction action = getQRCodePluginAction(model);

    // run the plugin, setup data with inputMessage
    action.perform(inputMessage);

    // write the result to the output stream
    action.writeResult(outputMessage);
  }

  private QRCodePluginAction getQRCodePluginAction(QRCodePluginModel model) throws QRCodePluginException {
    QRCodePluginMode pluginMode = model.getPluginMode();

    // Modes other than the two handled here fall through to an error that names the given mode and
    // lists both allowed mode labels.
    if (pluginMode == QRCodePluginMode.CREATE_QR_CODE) {
      return new WriteQRCodeAction(model);
    } else if (pluginMode == QRCodePluginMode.READ_QR_CODE) {
      return new ReadQRCodeAction(model);
    }

    String allowedPluginModes = String.join(", ",
        QRCodePluginMode.CREATE_QR_CODE.getMode(),
        QRCodePluginMode.READ_QR_CODE.getMode());
    String givenPluginMode = pluginMode.getMode();
    throw new QRCodePluginException("Error.UnsupportedAction", givenPluginMode, allowedPluginModes);
  }

  private InputStream validateInputMessages(InputStream[] inputMessages)
      throws VelnonexException {
    // A null array, an empty array or a null first element all count as missing. Because this runs
    // before the length check, an empty array reports a missing message rather than too many.
    if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
      throw new VelnonexException("MissingInputMessage");
    }
    if (inputMessages.length != 1) {
      throw new VelnonexException("OnlyOneInputMessageSupported");
    }

    return inputMessages[0];
  }

  private OutputStream validateOutputMessages(OutputStream[] outputMessages)
      throws VelnonexException {
    // Unlike the input, extra output streams are accepted and ignored; only the first receives the
    // result.
    if (outputMessages == null || outputMessages.length == 0
        || outputMessages[0] == null) {
      throw new VelnonexException("MissingOutputMessage");
    }

    return outputMessages[0];
  }
}
