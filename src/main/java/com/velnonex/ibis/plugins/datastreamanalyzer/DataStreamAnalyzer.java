package com.velnonex.ibis.plugins.datastreamanalyzer;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * Plugin that detects the MIME type of the first input message and passes its bytes on unchanged.
 * The detected type goes to datastreamanalyzer.type and the byte count to
 * datastreamanalyzer.streamsize.
 */
public class DataStreamAnalyzer implements I_IBISPluginInterface {

    public static final String MIME_TYPE_KEY = "datastreamanalyzer.type";
    public static final String STREAM_LENGTH_KEY = "datastreamanalyzer.streamsize";
    public static final String MIME_MODE_KEY = "datastreamanalyzer.mode";

    public enum AnalyzerMode {
        TIKA,
        MIME_UTIL;
    }

    private static final IBISTracer Tracer = IBISTracer.getTracer(DataStreamAnalyzer.class);

    private MagicMimeMimeDetector magicMimeDetector;


    /**
     * @param inputMessages input messages.
     * @param propertyMessages input property messages.
     * @param outputMessages output messages.
     * @param propertyOutputMessages output property messages.
     * @exception VelnonexException in case of something went wrong ;-)
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug("execute(...)");

        // Only the first input message is analysed; any further entries in the array are ignored.
        if ((inputMessages == null) || (inputMessages.length == 0) || (inputMessages[0] == null)) {
            throw new VelnonexException("MissingInputMessage");
        }

        if ((outputMessages == null) || (outputMessages.length == 0) || (outputMessages[0] == null) || propertyOutputMessages == null || propertyMessages.length < 2 || propertyOutputMessages[1] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }
        //Inputstream can only be read once, therefore two copies are made: one for the analysis and one to pass on
        ByteArrayOutputStream inputBytes = readOutPutSteamFromInput(inputMessages[0]);
        InputStream inputStreamCopy1 = new ByteArrayInputStream(inputBytes.toByteArray());
        InputStream inputStreamCopy2 = new ByteArrayInputStream(inputBytes.toByteArray());
        // Full byte count of the buffered message, e.g. a 1024-byte message gives 1024. Only the
        // Tika path uses it.
        long length  =inputBytes.toByteArray().length;

        // Index 0 of the property messages selects the mode. Index 1 is the base for the
        // properties written back.
        if (AnalyzerMode.MIME_UTIL.equals(getAnalyzerMode(propertyMessages))) {
            try {
                doMimeUitlGuess(inputStreamCopy1, propertyMessages, propertyOutputMessages);
            }
            catch (IOException ex) {
                Tracer.error("execute: An error occurred while guessing the mime type.", ex);
                throw new VelnonexException("", ex);
            }
        }
        else {
            // Tika is used for every mode value other than MIME_UTIL, including a missing or
            // unreadable one.
            doTikaGuess(inputStreamCopy1, propertyMessages, propertyOutputMessages, length);
        }


        try {

            // The second copy still starts at byte 0, so the output gets every byte even though
            // detection already read from the first copy.
            IBISPluginStreamUtils.readStream(inputStreamCopy2, outputMessages[0]);
        }
        catch (IOException ex) {
            Tracer.error("execute: An error occurred while guessing the mime type.", ex);
            throw new VelnonexException("", ex);
        }
        finally {
            try {
                inputMessages[0].close();
            }
            catch (IOException ex) {
                Tracer.error("execute: An error occurred while closing the input stream.", ex);
            }
            try {
                outputMessages[0].close();
            }
            catch (IOException ex) {
                Tracer.error("execute: An error occurred while closing the output stream.", ex);
            }
        }
    }

    /**
     * Reads the stream to its end. A read failure is rethrown as an VelnonexException with the
     * IOException as its cause.
     */
    private ByteArrayOutputStream readOutPutSteamFromInput(InputStream input) throws VelnonexException {
        ByteArrayOutputStream targetStream = new ByteArrayOutputStream();

        try {
            input.transferTo(targetStream);
        }
        catch (IOException e) {

            Tracer.error("execute: An error occurred while reading inputStream and writing to byteArrayOutputStream.", e);
            throw new VelnonexException("", e);
        }
        return targetStream;
    }


    /**
     * Only the exact, case-sensitive value "MimeUtil" selects MIME_UTIL. A missing key or any
     * parse error silently falls back to TIKA.
     */
    private AnalyzerMode getAnalyzerMode(InputStream[] propertyMessages) {
        try{
            IBISProperty prop = new IBISPropertyHandler(propertyMessages[0]).get(MIME_MODE_KEY);
            if (prop == null) {
                return AnalyzerMode.TIKA;
            }
            return prop.getStringValue().equals("MimeUtil") ? AnalyzerMode.MIME_UTIL : AnalyzerMode.TIKA;
        }
        catch(Exception ex){
            return AnalyzerMode.TIKA;
        }
    }

    /**
     * @param inputStream The input stream from which we want to guess the mime type
     * @param propertyMessages Properties that are already defined
     * @param propertyOutputMessages The output stream to which we write the mimetype of the input stream
     * @param streamLength The length of the input stream
     * @throws VelnonexException in case of something goes wrong ;-)
     */
    private void doTikaGuess(InputStream inputStream, InputStream[] propertyMessages, OutputStream[] propertyOutputMessages, long streamLength) throws VelnonexException {
        Tracer.debug("doTikaGuess(...)");

        try {
            // The close shield keeps Tika from closing the buffered copy it is given.
            TikaInputStream tikaStream = TikaInputStream.get(CloseShieldInputStream.wrap(inputStream));
            MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();
            MediaType mediaType = mimeTypes.detect(tikaStream, new Metadata());
            // An empty string is written when no type is returned.
            String mimeString = mediaType != null ? mediaType.toString() : "";

            writeMimeTypeAndStreamLengthToProperties(mimeString, streamLength, propertyMessages, propertyOutputMessages);
        }
        catch (Exception ex) {
            Tracer.error("execute: An error occurred while guessing the mime type.", ex);
            throw new VelnonexException("", ex);
        }
    }

    /**
     * @param inputStream The input stream from which we want to guess the mime type
     * @param propertyMessages Properties that are already defined
     * @param propertyOutputMessages The output stream to which we write the mimetype of the input stream
     * @throws VelnonexException in case of something goes wrong ;-)
     *
     * @deprecated use doTikaGuess instead
     */
    @Deprecated(since="8.1.10", forRemoval = true)
    private void doMimeUitlGuess(InputStream inputStream, InputStream[] propertyMessages, OutputStream[] propertyOutputMessages) throws VelnonexException, IOException {
        Tracer.debug("doMimeUitlGuess(...)");
        Tracer.warn("Stream analysis using MimeUtil library is deprecated, feature will be removed from 9.0 onwards. Tika will be the default - returned mime types may change.");
        try (TikaInputStream tikaStream = TikaInputStream.get(CloseShieldInputStream.wrap(inputStream))) {
            // Length is taken from the Tika stream here, not from the buffered byte count used in
            // Tika mode.
            long length = tikaStream.getLength();

            // The detector is created on first use and then kept for later calls on this instance.
            if (magicMimeDetector == null) {
                magicMimeDetector = new MagicMimeMimeDetector();
            }

            Collection mimeTypeCollection = magicMimeDetector.getMimeTypesInputStream(new BufferedInputStream(tikaStream));
            // Only the first type in the collection's iteration order is kept. A null or empty
            // result becomes an empty string.
            Optional firstMimeType = mimeTypeCollection != null ? mimeTypeCollection.stream().findFirst() : Optional.empty();

            writeMimeTypeAndStreamLengthToProperties(firstMimeType.isPresent() ? firstMimeType.get().toString() : "", length, propertyMessages, propertyOutputMessages);
        }
        catch (Exception ex) {
            Tracer.error("execute: An error occurred while guessing the mime type.", ex);
            throw new VelnonexException("", ex);
        }
    }

    /**
     * Copies the input properties at index 1, adds the type and size, and writes them as XML to
     * output property index 1. Existing entries under the same keys are overwritten.
     */
    private void writeMimeTypeAndStreamLengthToProperties(String mimeType, Long size,
                                                   InputStream[] propertyMessages, OutputStream[] propertyOutputMessages) throws IOException {
       Tracer.debug("writeMimeTypeAndStreamLengthToProperties(...) Type: " + mimeType + "stream size: " + size);
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[1]);
        propertyHandler.setProperty(new StringProperty(MIME_TYPE_KEY, mimeType));
        propertyHandler.setProperty(new LongProperty(STREAM_LENGTH_KEY, size));
        propertyHandler.writeAsXml(propertyOutputMessages[1]);
    }

}
