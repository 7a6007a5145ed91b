package com.velnonex.ibis.plugins.qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Decodes a QR code from an image into text; ZXing's NotFoundException, ChecksumException and
 * FormatException reach the caller unchanged.
 */
class QRCodeDecoder {
  /**
   * Reads the given QR code (i.e., the included information).
   *
   * @param qrCode  - The QR code as image.
   * @param encoding - The expected character encoding.
   * @return The encoded information.
   * @throws NotFoundException A QR code could not be found in the given image.
   * @throws ChecksumException Checksum validation of the found QR code data fails.
   * @throws FormatException Decoding of the found QR code data fails.
   */
  public String readQRCode(BufferedImage qrCode, Charset encoding) throws NotFoundException, ChecksumException, FormatException {
    // HybridBinarizer thresholds each region of the image locally, which copes with uneven
    // lighting better than one global threshold.
    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(qrCode)));
    // The charset is passed by name, and ZXing uses it to interpret byte-mode content.
    Map<DecodeHintType,?> hints = Map.of(DecodeHintType.CHARACTER_SET, encoding.name());
    Result result = new QRCodeReader().decode(binaryBitmap, hints);
    return result.getText();
  }
}
