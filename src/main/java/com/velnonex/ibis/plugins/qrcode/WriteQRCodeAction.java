/*
 * Encodes the configured text into a QR code bit matrix and writes that matrix as an image in the
 * configured format. All settings are copied from the model when the action is constructed.
 * perform ignores the input message and builds the matrix through QRCodeGenerator. writeResult
 * renders the matrix with ZXing's MatrixToImageWriter and ImageIO, so it depends on perform having
 * run first.
 */
package com.velnonex.ibis.plugins.qrcode;

import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;

/**
 * Creates a QR code image from the configured data.
 */
class WriteQRCodeAction implements QRCodePluginAction
{

   private final IBISTracer tracer = IBISTracer.getTracer( WriteQRCodeAction.class );

   private final String data;
   private final Dimension dimension;
   private final Charset encoding;
   private final ErrorCorrectionLevel errorCorrectionLevel;
   private final QRCodeOutputType imageOutputFormat;

   /**
    * Null until perform succeeds. writeResult passes it directly to MatrixToImageWriter.
    */
   private BitMatrix qrCode;

   public WriteQRCodeAction( QRCodePluginModel model )
   {
      this.data = model.getData();
      this.dimension = model.getDimension();
      this.encoding = model.getEncoding();
      this.errorCorrectionLevel = model.getErrorCorrectionLevel();
      this.imageOutputFormat = model.getImageOutputFormat();
   }

   @Override
   public void perform( InputStream inputMessage ) throws QRCodePluginException
   {
      // The input message is not read; the QR code content comes only from the configured data.
      qrCode = generateQRCode( data, dimension, encoding, errorCorrectionLevel );
   }

   @Override
   public void writeResult( OutputStream outputMessage ) throws QRCodePluginException
   {
      try
      {
         BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage( qrCode );
         // The format name passed to ImageIO comes from the output type's getType, and the image
         // is written straight into the output message.
         ImageIO.write( bufferedImage, imageOutputFormat.getType(), outputMessage );
      }
      catch ( IOException e )
      {
         // The message names the output type through its string form, and the exception uses the
         // same key as the read action's writing failures.
         String message = String.format( "Error while writing QR code as %s image.", imageOutputFormat );
         tracer.error( message, e );
         throw new QRCodePluginException( "Error.WritingFailed", e );
      }

   }

   private BitMatrix generateQRCode( String data, Dimension dimension, Charset encoding, ErrorCorrectionLevel errorCorrectionLevel )
         throws QRCodePluginException
   {
      try
      {
         QRCodeGenerator generator = new QRCodeGenerator();
         return generator.createQRCode( data, dimension, encoding, errorCorrectionLevel );
      }
      catch ( WriterException e )
      {
         // Encoder failures from ZXing are wrapped under the generation failure key, which keeps
         // them apart from writing failures.
         throw new QRCodePluginException( "Error.GenerationFailed", e );
      }
   }

}
