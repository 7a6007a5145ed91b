package com.velnonex.ibis.plugins.qrcode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.Dimension;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Represents the model containing all relevant configuration settings.
 */
class QRCodePluginModel {

  /**
   * Used when the "encoding" property is absent.
   */
  public static final Charset DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

  /**
   * These key names are written by getPropertyHandler and read back by the property constructor,
   * so renaming one breaks stored configurations.
   */
  private static final String PROPERTY_KEY_MODE                     = "mode";
  private static final String PROPERTY_KEY_DATA                     = "data";
  private static final String PROPERTY_KEY_WIDTH                    = "width";
  private static final String PROPERTY_KEY_HEIGHT                   = "height";
  private static final String PROPERTY_KEY_IMAGE_OUTPUT_FORMAT     = "imageOutputFormat";
  private static final String PROPERTY_KEY_ENCODING                 = "encoding";
  private static final String PROPERTY_KEY_ERROR_CORRECTION_LEVEL  = "errorCorrectionLevel";

  private final QRCodePluginMode        mode;
  private final String                  data;
  private final Dimension               dimension;
  private final QRCodeOutputType  imageOutputFormat;
  private final Charset                 encoding;
  private final ErrorCorrectionLevel    errorCorrectionLevel;

  /**
   * Creates a QR code plugin settings instance with the given settings.
   *
   * @param data                    - The data expected to be contained in the QR code.
   * @param width                   - The expected QR code width in pixels.
   * @param height                  - The expected QR code height in pixels.
   * @param imageOutputFormat       - The expected QR code image file type.
   * @param encoding                - The expected character encoding.
   * @param errorCorrectionLevel    - The expected error correction level.
   */
  QRCodePluginModel(String data, int width, int height, QRCodeOutputType imageOutputFormat, Charset encoding, ErrorCorrectionLevel errorCorrectionLevel) {
    // This constructor always produces a create-mode model.
    this.mode = QRCodePluginMode.CREATE_QR_CODE;
    this.data = data;
    this.dimension = new Dimension(width, height);
    this.imageOutputFormat = imageOutputFormat;
    this.encoding = encoding;
    this.errorCorrectionLevel = errorCorrectionLevel;
  }

  /**
   * Creates a QR code plugin settings instance with default settings:
   * <ul>
   *   <li>&quot;&quot; as default data</li>
   *   <li>Zero width</li>
   *   <li>Zero height</li>
   *   <li>&quot;PNG&quot; as default QR code image file type</li>
   * </ul>
   *
   * @param encoding - The expected character encoding.
   */
  QRCodePluginModel(Charset encoding) {
    // Reading ignores data, size and output format, so these are placeholders; error correction is
    // H here, while the property constructor defaults to L.
    this.mode = QRCodePluginMode.READ_QR_CODE;
    this.data = "";
    this.dimension = new Dimension(0, 0);
    this.imageOutputFormat = QRCodeOutputType.valueOf("PNG");
    this.encoding = encoding;
    this.errorCorrectionLevel = ErrorCorrectionLevel.H;
  }

  /**
   * Creates a QR code plugin settings instance with the given property handler. Reads the following keys:
   * <ul>
   *   <li>(optional) &quot;mode&quot; to set the plugin mode (i.e., {@link QRCodePluginMode#CREATE_QR_CODE} or {@link QRCodePluginMode#READ_QR_CODE})<br>
   *   &rarr; expects a {@code String} with the label of an existing {@link QRCodePluginMode} instance, uses {@link QRCodePluginMode#CREATE_QR_CODE} as default value</li>
   *   <li>(optional) &quot;data&quot; to set the data expected to be contained in the QR code<br>
   *   &rarr; expects a {@code String} value, uses an empty {@code String} as default value</li>
   *   <li>(optional) &quot;width&quot; to set the width of the QR code<br>
   *   &rarr; expects an {@code Integer}, uses <code>48</code> as default value</li>
   *   <li>(optional) &quot;height&quot; to set the height of the QR code<br>
   *   &rarr; expects an {@code Integer}, uses <code>48</code> as default value</li>
   *   <li>(optional) &quot;imageOutputFormat&quot; to set the expected output file type of the QR code<br>
   *   &rarr; expects a {@code String} with the value <code>JPG</code>|<code>GIF</code>|<code>TIF</code>|<code>PNG</code>,
   *   uses <code>PNG</code> as default value</li>
   *   <li>(optional) &quot;encoding&quot; to set the character information included in the QR code<br>
   *   &rarr; expects a {@code String} with the label of an existing {@link Charset} instance, uses {@link QRCodePluginModel#DEFAULT_ENCODING} as default value.</li>
   *   <li>(optional) &quot;errorCorrectionLevel&quot; to set the error correction level<br>
   *   &rarr; expects a {@code String} value describing an {@link ErrorCorrectionLevel}, uses <code>L</code> as default value</li>
   * </ul>
   *
   * @param propertyHandler - Property handler containing all relevant configuration settings.
   */
  QRCodePluginModel(IBISPropertyHandler propertyHandler) {
    // An unknown mode label throws IllegalArgumentException instead of falling back to create
    // mode.
    this.mode = QRCodePluginMode.valueOfLabel(propertyHandler.getProperty(PROPERTY_KEY_MODE, QRCodePluginMode.CREATE_QR_CODE.getMode()));
    this.data = propertyHandler.getProperty(PROPERTY_KEY_DATA, "");
    // Each side defaults to 48 separately, e.g. only "width" 200 set gives a 200x48 code.
    this.dimension = new Dimension(propertyHandler.getIntProperty(PROPERTY_KEY_WIDTH, 48), propertyHandler.getIntProperty(PROPERTY_KEY_HEIGHT, 48));
    // The raw property value is converted with toString and matched case-insensitively; an unknown
    // format throws rather than falling back to PNG.
    this.imageOutputFormat = Optional.ofNullable(propertyHandler.get(PROPERTY_KEY_IMAGE_OUTPUT_FORMAT))
        .map(IBISProperty::getValue)
        .map(type -> QRCodeOutputType.valueOfLabel(type.toString()))
        .orElse(QRCodeOutputType.PNG);
    // Unknown or malformed charset names throw from Charset.forName; only an absent property
    // yields ISO-8859-1.
    this.encoding = Optional.ofNullable(propertyHandler.get(PROPERTY_KEY_ENCODING))
        .map(IBISProperty::getValue)
        .map(charsetName -> Charset.forName(charsetName.toString()))
        .orElse(DEFAULT_ENCODING);
    // Enum lookup is case-sensitive and accepts only L, M, Q or H.
    this.errorCorrectionLevel = ErrorCorrectionLevel.valueOf(propertyHandler.getProperty(PROPERTY_KEY_ERROR_CORRECTION_LEVEL, ErrorCorrectionLevel.L.name()));
  }

  String getData() {
    return data;
  }

  Dimension getDimension() {
    return dimension;
  }

  ErrorCorrectionLevel getErrorCorrectionLevel() {
    return errorCorrectionLevel;
  }

  /**
   * Goes through the label and back, so it returns the same constant as the mode field.
   */
  QRCodePluginMode getPluginMode() {
    return QRCodePluginMode.valueOfLabel(getMode());
  }

  private String getMode() {
    return mode.getMode();
  }

  QRCodeOutputType getImageOutputFormat() {
    return imageOutputFormat;
  }

  Charset getEncoding() {
    return encoding;
  }

  /**
   * Creates a property handler from this instance's relevant settings.
   *
   * @return Property handler containing all relevant configuration settings.
   */
  IBISPropertyHandler getPropertyHandler() {
    // Every key is written, including defaulted ones, so passing the result back to the property
    // constructor restores equal settings.
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
    propertyHandler.setProperty(PROPERTY_KEY_MODE, getMode());
    propertyHandler.setProperty(PROPERTY_KEY_DATA, getData());
    propertyHandler.setProperty(PROPERTY_KEY_HEIGHT, getDimension().height);
    propertyHandler.setProperty(PROPERTY_KEY_WIDTH, getDimension().width);
    propertyHandler.setProperty(PROPERTY_KEY_IMAGE_OUTPUT_FORMAT, getImageOutputFormat().getType());
    propertyHandler.setProperty(PROPERTY_KEY_ENCODING, getEncoding().name());
    propertyHandler.setProperty(PROPERTY_KEY_ERROR_CORRECTION_LEVEL, getErrorCorrectionLevel().name());
    return propertyHandler;
  }
}
