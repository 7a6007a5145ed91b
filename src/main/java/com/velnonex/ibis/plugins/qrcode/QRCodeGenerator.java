package com.velnonex.ibis.plugins.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Dimension;
import java.nio.charset.Charset;
import java.util.Map;

public class QRCodeGenerator {
  /**
   * Creates a QR code representing the given data.
   *
   * @param data               - The information to be encoded in the QR code.
   * @param dimension          - The size of the QR code image in pixels.
   * @param encoding           - The character encoding used to store the information in the QR code.
   * @param errorCorrectionLevel - The error correction level.
   * @throws WriterException An error occurs during creation of the QR code.
   */
  public BitMatrix createQRCode(String data, Dimension dimension, Charset encoding, ErrorCorrectionLevel errorCorrectionLevel)
      throws WriterException {
    // Map.of rejects null values, so a null error correction level throws NullPointerException
    // here.
    Map<EncodeHintType, ?> hints = Map.of(
        EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel,
        EncodeHintType.CHARACTER_SET, encoding.name());

    // If the requested size is smaller than the code needs, ZXing returns a larger matrix rather
    // than cropping.
    return new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension.width, dimension.height, hints);
  }
}
