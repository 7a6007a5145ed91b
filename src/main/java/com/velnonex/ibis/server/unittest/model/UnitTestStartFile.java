package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class represents a start file of a unit test
 */
public class UnitTestStartFile {
    
    // ~ Static/Instance variables
    // .......................................................................................

    private static final String ELEMENT_NAME_STARTFILE = "startfile";
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestStartFile.class);
    
    private String uuid;
    
    /**
     * This is derived in setUUID from whether uuid names an existing file, and has no setter of
     * its own.
     */
    private boolean fIsLocalFilePath;
    
    // ~ Constructors
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public UnitTestStartFile() {
        this.uuid = "";
        this.fIsLocalFilePath = false;
    }

    /**
     * Constructs a new UnitTestStartFile instance with given UUID of a
     * repository file and set UUID accordingly
     * 
     * @param uuid
     *            A repository UUID
     */
    public UnitTestStartFile(String uuid) {
        this.uuid = "";
        this.fIsLocalFilePath = false;
        // uuid must not be null, since setUUID passes it to new File, which throws
        // NullPointerException on null.
        setUUID(uuid);
    }

    /**
     * Constructs a new UnitTestStartFile instance with given XML {@link Element}
     * 
     * @param startFileElement
     */
    public UnitTestStartFile(Element startFileElement) {
        this.uuid = "";
        this.fIsLocalFilePath = false;
        parse(startFileElement);
    }

    // ~ Methods
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the UUID
     * 
     * @return The UUID
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Set the UUID
	 * 
     * @param uuid
     *            A UUID
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
        // File existence is checked once, here. A file created or deleted later does not update
        // the flag.
        this.fIsLocalFilePath = new File(uuid).exists();
    }

    /**
     * Returns TRUE, if the UUID string is a local file path of the local filesystem
     * 
     * @return TRUE or FALSE
     */
    public boolean isLocalFilePath() {
        return this.fIsLocalFilePath;
    }

    /**
     * Parse the UUID value from an {@link Element} instance
     * 
     * @param startFile
     *            An {@link Element} instance
     */
    private void parse(Element startFile) {
        // An element with any other name is ignored silently, leaving an empty UUID and a false
        // flag.
        if (startFile == null || !startFile.getName().equals(UnitTestStartFile.ELEMENT_NAME_STARTFILE)) {
            return;
        }
        // The text is not trimmed, so surrounding whitespace stays in the UUID and in the
        // existence check.
        setUUID(startFile.getText()); 
    }

    /**
     * Returns the XML {@link Element} representation of this instance
     * with its UUID used as content value within XML element
     * 
     * @return A valid XML {@link Element} instance
     */
    public Element asXML(boolean includeFileContent) {
        // The text holds the UUID. With includeFileContent true and an existing file at that path,
        // it holds the compressed, encoded content instead. After a read or compression error,
        // which is only logged, the UUID stays.
        Element root = DocumentHelper.createElement(UnitTestStartFile.ELEMENT_NAME_STARTFILE);
        
        String repositoryUUID = getUUID();
        /* default: set text as UUID */
        root.setText(repositoryUUID);
        
        /* overwrite it by file content, if requested */
        if (includeFileContent) {
            File localFile = new File(repositoryUUID);
            if (localFile.exists()) {
                
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    IBISFileCompressor.compress(new FileInputStream(localFile), output, "startfile", "", StandardCharsets.UTF_8);
                    String compressed = new String(Encoder.encode(output.toByteArray()));
                    root.setText(compressed);
                    
                } catch (FileNotFoundException e) {
                    Tracer.error("asXML()", e);
                } catch (IOException e) {
                    Tracer.error("asXML()", e);
                } finally {
                    IOUtils.closeQuietly(output);
                }
            }

        }

        return root;
    }

}
