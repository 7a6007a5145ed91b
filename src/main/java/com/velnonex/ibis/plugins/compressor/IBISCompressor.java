/*
 * Compresses, decompresses or lists the content of ZIP, GZIP and 7z archives as one plugin step,
 * chosen by the Style and Type properties read from the first property stream. execute checks the
 * stream arrays, reads the properties once, and dispatches first by style and then by action to a
 * perform or list method; each of these reads the first input stream and writes the first output
 * stream. When IgnoreUncompressedData is set, CompressionStreamAnalyzer checks the first three
 * bytes so that data in another format is copied through unchanged. Password-checked ZIP
 * extraction and both 7z directions stage data in temporary files that finally blocks delete. GZIP
 * decompression can publish the embedded file name and date as module variables, which
 * getModuleVariables declares.
 */
package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.file.FileConnectorUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.io.GZIPInfoInputStream;
import com.velnonex.ibis.utils.io.MerginInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IBISCompressor implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider {
    private static final IBISTracer TRACER = IBISTracer.getTracer(IBISCompressor.class);
    
    /**
     * Values compared with the Type property; processZip and process7Zip ignore any other value,
     * while processGZip treats every non-compress value as decompress.
     */
    public static final String ACTION_COMPRESS = "compress";
    public static final String ACTION_DECOMPRESS = "decompress";
    public static final String ACTION_LIST_CONTENT = "listContent";

    /**
     * Values compared with the Style property; in execute any other value, or no value at all, is
     * handled as ZIP.
     */
    public static final String STYLE_ZIP = "zip";
    public static final String STYLE_GZIP = "gzip";
    public static final String STYLE_7ZIP = "7zip";

    public static final String FORMAT_DATA = "DATA";
    public static final String FORMAT_XML = "XML";
    
    /**
     * Module variables filled only by GZIP decompression without OutputXml, which is exactly the
     * case in which getModuleVariables reports them.
     */
    private static final String WFV_READ_FILE_DATE = "ReadFileDate";
    private static final String WFV_READ_FILE_NAME = "ReadFileName";

    private static final String UTF_8 = "UTF-8";

    /**
     * Supplies the content for a 7z archive built by perform7ZipCompression with an item count of
     * 1, so the item index passed to each method is not used and the whole buffer forms the single
     * entry.
     */
    static class MyCreateCallback implements IOutCreateCallback<IOutItem7z> {

        private final byte[] bytesToCompress;

        private MyCreateCallback(byte[] bytesToCompress) {
            this.bytesToCompress = bytesToCompress;
        }

        public void setOperationResult(boolean operationResultOk) {
            // IGNORE
        }

        @Override
        public void setTotal(long total) {
            // progress is not tracked
        }

        @Override
        public void setCompleted(long complete) {
            // progress is not tracked
        }

        /**
         * The declared data size must match the buffer length, because the 7z writer reads exactly
         * that many bytes from getStream.
         */
        @Override
        public IOutItem7z getItemInformation(int index, OutItemFactory<IOutItem7z> outItemFactory) {
            IOutItem7z outItem = outItemFactory.createOutItem();
            outItem.setDataSize((long) bytesToCompress.length);
            return outItem;
        }

        /**
         * Each call wraps the same buffer in a new stream, so the item is always read from its
         * first byte.
         */
        @Override
        public ISequentialInStream getStream(int index) {
            return new ByteArrayStream(bytesToCompress, true);
        }

    }

    /**
     * Property keys read from the first property stream; they are never instantiated, only
     * referenced as constants.
     */
    public static final class Options {
        public static final String ACTION = "Type";   
        public static final String FILENAME = "FileName";
        public static final String ZIPCOMMENT = "ZipComment"; 
        public static final String ZIPENCODING = "ZipEncoding"; 
        public static final String STYLE = "Style";
        /**
         * When true, the decompress paths pass input that is not in the selected format to the
         * output unchanged instead of failing.
         */
        public static final String IGNORE_UNCOMPRESSED_DATA = "IgnoreUncompressedData";
        public static final String INPUT_XML = "InputXml";
        public static final String OUTPUT_XML = "OutputXml";
        /**
         * Password and CheckPassword affect only the ZIP style; CheckPassword is parsed with
         * Boolean.parseBoolean, so only a case-insensitive "true" turns it on.
         */
        public static final String PASSWORD = "Password";
        public static final String CHECK_PASSWORD = "CheckPassword";
        
        private Options() {
        }
    }

    /**
     * Entry point. Validation happens before the try, so the Missing... codes reach the caller
     * unwrapped, while everything after it is wrapped. Example: Style "7zip" with Type
     * "decompress" routes to process7Zip and then to perform7ZipDeCompression.
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        TRACER.debug("IBISCompressor.execute");
        validateIOAndPropertyStreams(inputMessages, propertyMessages, outputMessages);
        try {
            // propertyMessages is only checked for null, so an empty array fails here inside the
            // try and surfaces as InternalPluginError.
            IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
            if (propertyHandler.getProperty(Options.ACTION) == null) {
                throw new VelnonexException("CompressTypeMissing");
            }
            String password = propertyHandler.getProperty(Options.PASSWORD);
            String fileName = propertyHandler.getProperty(Options.FILENAME);
            String validatePassword = propertyHandler.getProperty(Options.CHECK_PASSWORD);
            // The adjusted name is passed only to the ZIP branch; the GZIP and 7z branches do not
            // use it.
            fileName = updateFilename(propertyHandler, fileName);
            TRACER.debug("Used filename: " + fileName);
            // The style is looked up again on each comparison, so a missing or unknown style falls
            // to the final ZIP branch.
            if (STYLE_GZIP.equals(propertyHandler.getProperty(Options.STYLE))) {
                processGZip(inputMessages, propertyMessages, outputMessages, propertyOutputMessages, propertyHandler);
            } else if (STYLE_7ZIP.equals(propertyHandler.getProperty(Options.STYLE))) {
                process7Zip(inputMessages, outputMessages, propertyHandler);
            } else { // default = Zip
                processZip(inputMessages, outputMessages, propertyHandler, password, fileName, validatePassword);
            }
        } catch (Exception ex) {
            TRACER.debug(ex);
            // Every exception, including the VelnonexException codes thrown below such as
            // CompressTypeMissing or passwordNotNull, reaches the caller wrapped as
            // InternalPluginError with the original as cause.
            throw new VelnonexException("InternalPluginError", ex, "Compressor");
        }
    }

    /**
     * A Type other than the three actions writes nothing and returns normally.
     */
    private void processZip(InputStream[] inputMessages, OutputStream[] outputMessages,
        IBISPropertyHandler propertyHandler, String password, String fileName, String validatePassword) throws Exception {
        if (ACTION_COMPRESS.equals(propertyHandler.getProperty(Options.ACTION))) {
            performZipCompression(inputMessages, outputMessages, propertyHandler, password, fileName, validatePassword);
        } else if(ACTION_DECOMPRESS.equals(propertyHandler.getProperty(Options.ACTION))){
            performZipDeCompression(inputMessages, outputMessages, propertyHandler, password, fileName, validatePassword);
        } else if(ACTION_LIST_CONTENT.equals(propertyHandler.getProperty(Options.ACTION))){
            listZipFileContent(inputMessages, outputMessages);
        }
    }

    /**
     * The whole input is read into memory, because the commons-compress ZipFile needs a seekable
     * channel to reach the archive's central directory; the generated listing is written as UTF-8
     * XML.
     */
    private void listZipFileContent(InputStream[] inputMessages, OutputStream[] outputMessages) throws IOException {
        InputStream decompressStream = inputMessages[0];
        try (SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(IOUtils.toByteArray(decompressStream))) {
            ZipFile zipFile = new ZipFile(channel);
            Document doc = IBISCompressorUtils.generateZipFileContent(zipFile);
            FileConnectorUtils.writeXML(doc, UTF_8, outputMessages[0]);
        }
    }

    /**
     * Same dispatch as processZip; an unknown Type again produces no output.
     */
    private void process7Zip(InputStream[] inputMessages, OutputStream[] outputMessages,
        IBISPropertyHandler propertyHandler) throws VelnonexException, IOException {
        if (ACTION_COMPRESS.equals(propertyHandler.getProperty(Options.ACTION))) {
            perform7ZipCompression(inputMessages, outputMessages, propertyHandler);
        } else if(ACTION_DECOMPRESS.equals(propertyHandler.getProperty(Options.ACTION))){
            perform7ZipDeCompression(inputMessages, outputMessages, propertyHandler);
        } else if(ACTION_LIST_CONTENT.equals(propertyHandler.getProperty(Options.ACTION))){
            list7ZipFileContent(inputMessages, outputMessages);
        }
    }

    /**
     * As with ZIP listing, the archive is buffered fully in memory so SevenZFile can seek within
     * it.
     */
    private void list7ZipFileContent(InputStream[] inputMessages, OutputStream[] outputMessages) throws IOException {
        InputStream decompressStream = inputMessages[0];
        try (SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(IOUtils.toByteArray(decompressStream))) {
            SevenZFile sevenZFile = new SevenZFile(channel);
            Document doc = IBISCompressorUtils.generateSevenZipFileContent(sevenZFile);
            FileConnectorUtils.writeXML(doc, UTF_8, outputMessages[0]);
        }
    }
    
    /**
     * Only "compress" is tested, so "decompress", "listContent" or any other Type decompresses
     * GZIP data.
     */
    private void processGZip(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages, IBISPropertyHandler propertyHandler) throws VelnonexException, IOException {
        if (ACTION_COMPRESS.equals(propertyHandler.getProperty(Options.ACTION))) {
            performGzipCompression(inputMessages, outputMessages, propertyHandler);
        } else {
            performGzipDeCompression(inputMessages, propertyMessages, outputMessages, propertyOutputMessages, propertyHandler);
        }
    }
    /**
     * The style defaults to zip, matching execute's fallback. Example: style missing and FileName
     * "" gives "IBISData"; style "gzip" and FileName "" gives null; style "gzip" and FileName null
     * stays null.
     */
    private String updateFilename(IBISPropertyHandler propertyHandler, String fileName) {
        if (STYLE_ZIP.equals(propertyHandler.getProperty(Options.STYLE, STYLE_ZIP))) {
            if (fileName == null || "".equals(fileName)) {
                fileName = "IBISData";
            }
        } else {
            // for other styles an empty filename means no filename
            if ("".equals(fileName)) {
                fileName = null;;
            }
        }
        return fileName;
    }

    /**
     * Only the first input and output stream are required; extra entries are allowed, and
     * propertyMessages may be empty here.
     */
    private void validateIOAndPropertyStreams(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages) throws VelnonexException {
       
        if (propertyMessages == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }       
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }
        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }       
    }
    
    /**
     * OutputXml takes precedence over CheckPassword; only when both are off is the plain
     * extraction path used.
     */
    private void performZipDeCompression(InputStream[] inputMessages, OutputStream[] outputMessages, IBISPropertyHandler propertyHandler, String password, String fileName, String validatePassword)
        throws Exception {
        InputStream decompressStream;
        // Data not compressed in the expected format is passed through unchanged
        if (propertyHandler.getBoolProperty(Options.IGNORE_UNCOMPRESSED_DATA)) {
            // The analyzer has already consumed up to three bytes of the input, so from here on
            // only its merged stream may be read.
            CompressionStreamAnalyzer stream = new CompressionStreamAnalyzer(inputMessages[0]);
            if (!stream.getCompression().equals(Compression.ZIP)) {               
                IBISPluginStreamUtils.readStream(stream.getStream(), outputMessages[0]);
                return;
            } else {
                decompressStream = stream.getStream();
            }
        } else {           
                decompressStream = inputMessages[0];
        }

        // The truezip ZipFile reads through a StreamReadOnlyFile wrapper, and entry names are
        // decoded with ZipEncoding, defaulting to UTF-8.
        if (propertyHandler.getBoolProperty(Options.OUTPUT_XML)) {
            TRACER.debug("output xml");
            // ZIP
            de.schlichtherle.truezip.zip.ZipFile arch = new de.schlichtherle.truezip.zip.ZipFile(new StreamReadOnlyFile(decompressStream),
                            Charset.forName(propertyHandler.getProperty(Options.ZIPENCODING, UTF_8)), false, false);
            Document doc = IBISCompressorUtils.asXml(arch, false);
            FileConnectorUtils.writeXML(doc, UTF_8, outputMessages[0]);
        } else if (Boolean.parseBoolean(validatePassword)) {
            performZipDeCompressionWithPasswordCheck(outputMessages, propertyHandler, password, decompressStream);          
        } 
        else {
            performZipDeCompressionNoPasswordCheck(outputMessages, fileName, decompressStream);
        }        
      
    }

    /**
     * fileName is null only if updateFilename was not applied, because the ZIP style always turns
     * null or "" into "IBISData"; with a name, only that entry is extracted.
     */
    private void performZipDeCompressionNoPasswordCheck(OutputStream[] outputMessages, String fileName, InputStream decompressStream) throws VelnonexException {
        try {
            if (fileName != null) {
                IBISFileCompressor.decompress(decompressStream, outputMessages[0], fileName);
            } else {
                // extract all files to outputStream...
                IBISFileCompressor.decompress(decompressStream, outputMessages[0]);
            }
        } catch (Exception e) {
            TRACER.debug(e);
            // An encrypted entry is recognised only by this message text and reported as
            // providePassword, which execute then wraps as InternalPluginError.
            if (e.getMessage() != null && e.getMessage().contains("encrypted ZIP entry not supported")) {
                throw new VelnonexException("providePassword");
            }
            throw new VelnonexException("InternalPluginError", e, "Compressor");
        }
    }

    /**
     * Both a non-empty Password and a non-empty FileName are required before any temporary file is
     * created, so these checks never leave a file behind.
     */
    private void performZipDeCompressionWithPasswordCheck(OutputStream[] outputMessages, IBISPropertyHandler propertyHandler, String password, InputStream decompressStream) throws VelnonexException, IOException {
        if (password == null || "".equals(password)){
            throw new VelnonexException("passwordNotNull");
        }
        // The raw property is used here, not the name adjusted by updateFilename, so the
        // "IBISData" default does not apply on this path.
        String fileToExtract =  propertyHandler.getProperty(Options.FILENAME);
        if (fileToExtract == null || "".equals(fileToExtract)){
           throw new VelnonexException("fileNameNotNull");
        }
        // zip4j opens the archive from a file, so the input is first copied to a new temporary
        // file.
        File targetFile = File.createTempFile("targetFileTemp", ".zip");
        Files.copy(decompressStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // try-with-resources closes the zip4j archive before the finally block deletes its backing
        // file.
        try (net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(targetFile)){                
            zipFile.setPassword(password.toCharArray());
            // Only the single named entry is copied, through a 4096-byte buffer, until read
            // returns -1.
            FileHeader fileHeader = zipFile.getFileHeader(fileToExtract);
            ZipInputStream zipInputStream = zipFile.getInputStream(fileHeader);
            byte[] buff = new byte[4096];
            int readLen;
            while ((readLen = zipInputStream.read(buff)) != -1) {
                outputMessages[0].write(buff, 0, readLen);
            }
            zipInputStream.close();
            // The output is closed here, after the entry has been copied.
            outputMessages[0].close();
           
        } finally {
            Files.deleteIfExists(targetFile.toPath());
        }
    }

   
    /**
     * The charset from ZipEncoding applies to the XML and the plain paths; the encrypted path does
     * not pass it to zip4j.
     */
    private void performZipCompression(InputStream[] inputMessages, OutputStream[] outputMessages, IBISPropertyHandler propertyHandler,
            String password, String fileName, String validatePassword) throws Exception, IOException {
        java.nio.charset.Charset encoding = Charset.forName(propertyHandler.getProperty(Options.ZIPENCODING, UTF_8));
        // InputXml takes precedence over CheckPassword, so an XML directory document is never
        // encrypted.
        if (propertyHandler.getBoolProperty(Options.INPUT_XML)) {
            TRACER.debug("input xml");
            //Convert bytes array to stream twice
            byte[] bytes = IOUtils.toByteArray(inputMessages[0]);
            // One copy of the bytes is read for the BOM test and the other for parsing, because
            // each stream can be consumed only once.
            InputStream bomCheckStream = new ByteArrayInputStream(bytes);
            InputStream xmlStream = new ByteArrayInputStream(bytes);
            Document doc = XmlUtil.getDocument(xmlStream);
            IBISCompressorUtils.writeAsZip(doc, outputMessages[0], encoding, isBomExists(bomCheckStream));
        }  else if (Boolean.parseBoolean(validatePassword)) {
           // The password check comes before the ZipOutputStream is created, so nothing is written
           // to the output on this error.
           if (password == null || "".equals(password)) {
                 throw new VelnonexException("passwordNotNull");
             }
            // Produces a single entry named fileName, which updateFilename makes non-empty, using
            // deflate at normal level and AES with a 256-bit key.
            ZipOutputStream archive = new ZipOutputStream(outputMessages[0], password.toCharArray());
            ZipParameters zipParams = new ZipParameters();
            zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParams.setCompressionLevel(CompressionLevel.NORMAL);
            zipParams.setEncryptFiles(true);
            zipParams.setEncryptionMethod(EncryptionMethod.AES);
            zipParams.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            zipParams.setFileNameInZip(fileName);
            archive.putNextEntry(zipParams);
            IBISPluginStreamUtils.readStream(inputMessages[0], archive);
            archive.closeEntry();
            // Closing the archive completes the ZIP structure after the entry is closed; output
            // written before close is not a complete archive.
            archive.flush();
            archive.close();
           
        } else {            
            // Unencrypted single-entry ZIP with an optional ZipComment, which is null when the
            // property is missing.
            IBISFileCompressor.compress(inputMessages[0], outputMessages[0], fileName,
                    propertyHandler.getProperty(Options.ZIPCOMMENT), encoding);
        }
    }

    /**
     * BOMInputStream is built to detect only the UTF-8 mark and reads just the leading bytes
     * needed to decide; the stream is closed afterwards, so callers must pass a stream they no
     * longer need.
     */
    public boolean isBomExists(InputStream inputMessage) throws IOException {
       BOMInputStream bom = new BOMInputStream(inputMessage, true, ByteOrderMark.UTF_8);
       boolean containsBom = bom.hasBOM(ByteOrderMark.UTF_8);
       bom.close();
       return containsBom;                   
    }

    /**
     * The passthrough for other formats runs before the OutputXml check, so non-7z input with
     * IgnoreUncompressedData set is copied even when OutputXml would be rejected.
     */
    private void perform7ZipDeCompression(InputStream[] inputMessages, OutputStream[] outputMessages, IBISPropertyHandler propertyHandler)
        throws IOException, VelnonexException {
        InputStream decompressStream;
        // Data not compressed in the expected format is passed through unchanged
        if (propertyHandler.getBoolProperty(Options.IGNORE_UNCOMPRESSED_DATA)) {
            CompressionStreamAnalyzer stream = new CompressionStreamAnalyzer(inputMessages[0]);
            if (!stream.getCompression().equals(Compression.SEVEN_ZIP)) {
                IBISPluginStreamUtils.readStream(stream.getStream(), outputMessages[0]);
                return;
            } else {
                decompressStream = stream.getStream();
            }
        } else {           
                decompressStream = inputMessages[0];
        }
        
        // XML output is not offered for 7z, so this raises unsupportedOutputXML, which execute
        // wraps.
        if (propertyHandler.getBoolProperty(Options.OUTPUT_XML)) {
            throw new VelnonexException("unsupportedOutputXML");
            
        } else {
            write7ZipDecompressionOutput(inputMessages, outputMessages, decompressStream);
        }   

    }

    /**
     * The 7z reader needs random access, so the archive is copied to a temporary file, opened
     * read-only, and deleted in the finally block even when extraction fails.
     */
    private void write7ZipDecompressionOutput(InputStream[] inputMessages, OutputStream[] outputMessages, InputStream decompressStream)
        throws IOException {
        // The archive is opened through a RandomAccessFile, so the stream is first copied to a
        // new temporary file.
        File targetFile = File.createTempFile("targetFileTemp", ".7z");
        Files.copy(decompressStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(targetFile, "r");
                IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {
	    ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
	    // Folders are skipped; the bytes of every file entry are appended to the same output in
	    // archive order, with no separators between entries.
	    for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
		final int[] hash = new int[] { 0 };
                if (!item.isFolder()) {
		        long[] sizeArray = new long[1];
		        // The callback receives the data in chunks; a write failure is only traced, so
		        // extraction continues and the result can still be OK.
		        ExtractOperationResult result = item.extractSlow(data -> {
		            try {
		                outputMessages[0].write(data);
                            } catch (IOException e) {
		                TRACER.debug(e);
                            }
		            hash[0] ^= Arrays.hashCode(data); // Consume data
		            sizeArray[0] += data.length;
		            // Returning the full chunk length tells the library that the whole chunk was
		            // consumed.
		            return data.length; // Return amount of consumed data
		        });
		
		        // An entry that fails to extract raises an exception.
		        TRACER.debug("Operation result : " + result);
		        // The first entry whose result is not OK stops extraction with an IOException,
		        // leaving any earlier entries already written to the output.
		        if (result != ExtractOperationResult.OK) {
		            throw new IOException("Operation result : " + result);
		        }
                }		
            }
            IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
            randomAccessFile.close();
            outputMessages[0].close();
        } finally {
            Files.deleteIfExists(targetFile.toPath());
        }
    }

    /**
     * Only raw input is supported; InputXml raises unsupportedInputXML before any temporary file
     * is created.
     */
    private void perform7ZipCompression(InputStream[] inputMessages, OutputStream[] outputMessages, IBISPropertyHandler propertyHandler)
        throws VelnonexException, IOException {
        if (propertyHandler.getBoolProperty(Options.INPUT_XML)) {
            throw new VelnonexException("unsupportedInputXML");
            
        } else {         
            // The 7z archive is built in a new temporary file, because the archive
            // writer needs a RandomAccessFile, and then copied to the output.
            File targetFile = File.createTempFile("targetFile", ".7z");
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(targetFile, "rw");
                IOutCreateArchive7z outArchive = SevenZip.openOutArchive7z()) {
                // Level 5 is passed to the 7z writer; the whole input is then read into memory and
                // handed to MyCreateCallback.
                outArchive.setLevel(5);
                byte[] bytesToCompress = IOUtils.toByteArray(inputMessages[0]);
                // The item count of 1 matches MyCreateCallback, which serves that one item from
                // the buffered bytes.
                outArchive.createArchive(new RandomAccessFileOutStream(randomAccessFile), 1, new MyCreateCallback(
                                bytesToCompress));
                // The archive is copied from the temporary file only after createArchive returns,
                // so the output receives a finished archive.
                FileUtils.copyFile(targetFile, outputMessages[0]);
                IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
                randomAccessFile.close();
                outputMessages[0].close();
         } finally {
                Files.deleteIfExists(targetFile.toPath());
         }        
            
        }
       
    }

    /**
     * Follows the same three-way split as the ZIP and 7z decompress paths: pass through input of
     * another format, produce XML, or write the raw bytes.
     */
    private void performGzipDeCompression(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages, IBISPropertyHandler propertyHandler) throws IOException {
        InputStream decompressStream;
        // Data not compressed in the expected format is passed through unchanged
        if (propertyHandler.getBoolProperty(Options.IGNORE_UNCOMPRESSED_DATA)) {
            CompressionStreamAnalyzer stream = new CompressionStreamAnalyzer(inputMessages[0]);
            if (!stream.getCompression().equals(Compression.GZIP)) {
                IBISPluginStreamUtils.readStream(stream.getStream(), outputMessages[0]);
                return;
            } else {
                decompressStream = stream.getStream();
            }
        } else {
           
                decompressStream = inputMessages[0];
           
        }

        // With OutputXml the result is an XML document and no module variables are set, which
        // matches getModuleVariables.
        if (propertyHandler.getBoolProperty(Options.OUTPUT_XML)) {         
                writeGZipDeCompressionOutputAsXml(outputMessages, decompressStream);          
                
        } else {
            writeGZipDeCompressionOutput(propertyMessages, outputMessages, propertyOutputMessages, decompressStream);
        }
    }

   

    /**
     * The whole decompressed stream is copied and the output closed before the file name and date
     * are queried.
     */
    private void writeGZipDeCompressionOutput(InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages, InputStream decompressStream) throws IOException {
        GZIPInfoInputStream in = new GZIPInfoInputStream(decompressStream);
        IBISPluginStreamUtils.readStream(in, outputMessages[0]);
        outputMessages[0].close();
        // Variables are written only when the GZIP header carries a file name; the date is added
        // only together with a name. This requires propertyMessages and propertyOutputMessages to
        // have an entry at index 1.
        if (in.getFileName() != null) {
             IBISPropertyHandler sph = new IBISPropertyHandler(propertyMessages[1]);
             sph.setProperty(WFV_READ_FILE_NAME, in.getFileName());
             if (in.getFileDate() != null) {
                 sph.setProperty(WFV_READ_FILE_DATE, TimestampValidatorUtil.getDateFormatted(in.getFileDate()));
             }
             sph.writeAsXml(propertyOutputMessages[1]);
         }
    }

    /**
     * Builds IBISDirectory (version 1.0) containing one File element whose Data child holds the
     * decompressed content, marked as base64.
     */
    private void writeGZipDeCompressionOutputAsXml(OutputStream[] outputMessages, InputStream decompressStream) throws IOException {
        TRACER.debug("output xml");
        Element root = DocumentHelper.createElement( "IBISDirectory" );
        root.addAttribute("version", "1.0");
        Document doc = DocumentHelper.createDocument( root );
        Element fileElement = root.addElement("File");
        Element dataElement = fileElement.addElement("Data");
        dataElement.addAttribute("encoding", "base64");
        GZIPInfoInputStream in = new GZIPInfoInputStream(decompressStream);
        // The content is encoded in full before the name and date are queried, as in the plain
        // output path.
        dataElement.setText(new String(Encoder.encode(in)));
        // The name attribute appears only when the header has a file name, and lastModified only
        // when it also has a date, formatted as ISO 8601.
        if (in.getFileName() != null) {
            fileElement.addAttribute("name", in.getFileName());
            if (in.getFileDate() != null) {
                fileElement.addAttribute("lastModified", new ISO8601DateTimeFormat().format(in.getFileDate()));
            }
        }
        FileConnectorUtils.writeXML(doc, UTF_8, outputMessages[0]);
    }


    /**
     * GZIP with InputXml is rejected with gzipXmlInputNotSupported, which execute wraps.
     */
    private void performGzipCompression(InputStream[] inputMessages, OutputStream[] outputMessages,
            IBISPropertyHandler propertyHandler) throws VelnonexException, IOException {
        if (propertyHandler.getBoolProperty(Options.INPUT_XML)) {
            throw new VelnonexException("gzipXmlInputNotSupported");
        } else {
            GZIPOutputStream out = new GZIPOutputStream(outputMessages[0]);
            IBISPluginStreamUtils.readStream(inputMessages[0], out);
            // Closing the GZIPOutputStream writes the GZIP trailer and also closes the first
            // output stream beneath it.
            out.close();
           
        }
    }

    /**
     * Declares the two file variables only for the GZIP style, a Type other than compress, and
     * OutputXml off, which is the only case where writeGZipDeCompressionOutput can set them.
     */
    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
        List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
        if (STYLE_GZIP.equals(moduleProperties.getProperty(Options.STYLE))) {
            if (!ACTION_COMPRESS.equals(moduleProperties.getProperty(Options.ACTION))) {
                if (!moduleProperties.getBoolProperty(Options.OUTPUT_XML)) {
                    varDefs.add(new IBISModuleVariableInfo(WFV_READ_FILE_DATE));
                    varDefs.add(new IBISModuleVariableInfo(WFV_READ_FILE_NAME));
                }
            }
        }
        return varDefs;
    }

    /**
     * Returns both variable names whatever the configuration, unlike getModuleVariables.
     */
    @Override
    public Set<String> getModuleVariableNames() {
        Set<String> varNames = new HashSet<String>();
        varNames.add(WFV_READ_FILE_DATE);
        varNames.add(WFV_READ_FILE_NAME);
        return varNames;
    }

    /**
     * Detects the format from the first three bytes and offers a stream that replays them, so
     * callers read the complete input.
     */
    public static class CompressionStreamAnalyzer {
        private InputStream input;
        private InputStream mergedStream = null;
        Compression compression = null;

        /**
         * Detection runs in the constructor and consumes up to three bytes of input; afterwards
         * only getStream should be read.
         */
        public CompressionStreamAnalyzer(InputStream input) throws IOException {
            this.input = input;
            setCompressionAndMerge();
        }

        public InputStream getStream() {
            return mergedStream;
        }

        public Compression getCompression() {
            return compression;
        }

        private void setCompressionAndMerge() throws IOException {
            // Read the first 3 bytes to determine the most possible compression
            try (FastByteArrayOutputStream output = new FastByteArrayOutputStream(8)) {
            byte[] bytes = new byte[3];
                for (int i = 0; i < bytes.length; i++) {
                // A stream shorter than three bytes sets NONE and stops reading, and the bytes
                // already read are still replayed by the merged stream.
                int data = input.read();

                    if (data == -1) { // Reached End Of Stream
                    compression = Compression.NONE;
                    break;
                }
                bytes[i] = (byte) data;
                output.write(data);
            }
            // Combines the bytes little-endian. Example: 0x01, 0x02, 0x03 gives 1 + (2 << 8) + (3
            // << 16) = 197121; unread positions stay 0, and the maximum of 0xFFFFFF fits in an
            // int.
            int value = 0;
                for (int i = 0; i < bytes.length; i++) {
                value += ((long) bytes[i] & 0xffL) << (8 * i);
            }

                // compression is still null only if three bytes were read, so a short stream
                // cannot match any format.
                if (compression == null && value == Compression.ZIP.getMagicNumber()) {
                compression = Compression.ZIP;
                } else if (compression == null && value == Compression.GZIP.getMagicNumber()) {
                    compression = Compression.GZIP;
                } else if (compression == null && value == Compression.SEVEN_ZIP.getMagicNumber()) {
                compression = Compression.SEVEN_ZIP;
                } else if (compression == null) {
                    compression = Compression.NONE;
                }
                // Put the bytes already read back in front of the remaining stream
                mergedStream = new MerginInputStream(output.getInputStream(), input);
            }
        }
    }
    /**
     * Recognized compression algorithm with their magic number
     *
     */
    private enum Compression {
        /**
         * Each number is compared with the three-byte little-endian value computed in
         * setCompressionAndMerge. NONE's value is never compared; NONE is assigned directly.
         */
        ZIP(215888),
        GZIP(559903),
        SEVEN_ZIP(12352055),
        NONE(0);
        private final int magicNumber;

        Compression(int magicNumber) {
            this.magicNumber = magicNumber;
        }

        private int getMagicNumber() {
            return magicNumber;
        }
    }

}
