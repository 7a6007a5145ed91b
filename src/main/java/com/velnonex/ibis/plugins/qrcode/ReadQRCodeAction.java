/*
 * Decodes a QR code image from the input message and writes its text to the output message as an
 * XML document. perform must run before writeResult: perform stores the decoded text in the data
 * field, and writeResult wraps that field in a qrcode element. If perform has not run, writeResult
 * writes the initial empty string. Image read and decode failures are logged and turned into
 * QRCodePluginException with message keys.
 */
package com.velnonex.ibis.plugins.qrcode;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads a QR code image, decodes the QR code and responds the embedded text.
 * <p>
 * The text is filled within an XML document and written to the output message.
 */
class ReadQRCodeAction implements QRCodePluginAction
{

   private final IBISTracer tracer = IBISTracer.getTracer( ReadQRCodeAction.class );

   private final Charset encoding;
   /**
    * Starts empty, so writeResult always has a non-null text to write.
    */
   private String data = "";

   public ReadQRCodeAction( QRCodePluginModel model )
   {
      // Only the encoding is taken from the model; everything else comes from the input image.
      this.encoding = model.getEncoding();
   }

   @Override
   public void perform( InputStream inputMessage ) throws QRCodePluginException
   {
      try
      {
         Optional<BufferedImage> qrCodeImage = getQRCodeImage( inputMessage );

         // ImageIO.read returns null when no registered reader recognises the stream, so an empty
         // stream or a non-image input ends up here.
         if ( qrCodeImage.isEmpty() )
         {
            throw new QRCodePluginException( "Error.InputMessageEmptyOrNotAnImage" );
         }
         QRCodeDecoder reader = new QRCodeDecoder();
         data = reader.readQRCode( qrCodeImage.get(), encoding );
      }
      catch ( NotFoundException | ChecksumException | FormatException e )
      {
         // Decoding failures from ZXing (no code found, checksum or format errors) are logged and
         // reported under the same key as image read failures.
         tracer.error( "Unable to read QR code image.", e );
         throw new QRCodePluginException( "Error.ReadingFailed", e );
      }
   }

   @Override
   public void writeResult( OutputStream outputMessage ) throws QRCodePluginException
   {
      try
      {
         Document document = createXmlResultDocument( data );
         XmlUtil.documentToOutputStream( document, outputMessage, XmlUtil.createDefaultFormat() );
      }
      catch ( IOException e )
      {
         throw new QRCodePluginException( "Error.WritingFailed", e );
      }
   }

   private Optional<BufferedImage> getQRCodeImage( InputStream inputMessage ) throws QRCodePluginException
   {
      try
      {
         BufferedImage bufferedImage = ImageIO.read( inputMessage );
         // Converts the null result of ImageIO.read into an empty Optional for perform to check.
         return Optional.ofNullable( bufferedImage );
      }
      catch ( IOException e )
      {
         tracer.error( "Unable to read QR code image.", e );
         throw new QRCodePluginException( "Error.ReadingFailed", e );
      }
   }

   /**
    * The result has the shape <qrcode>decoded text</qrcode>; the writer escapes the text.
    */
   private Document createXmlResultDocument( String data )
   {
      Element element = DocumentHelper.createElement( "qrcode" );
      // The text is stored as element text, so the XML writer escapes it.
      element.setText( data );

      return DocumentHelper.createDocument( element );
   }

}
