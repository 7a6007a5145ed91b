/*
 * Streams a tree of VFSFile nodes as an XML directory listing under an IBISDirectory root,
 * optionally embedding each readable file's content as Base64. The constructor opens the document
 * and root, write walks a TreeNode depth first, and close ends both, so calls go constructor,
 * write, then close. For SambaFile entries, the absolute path is prefixed with the leading segment
 * cut from the constructor's directory.
 */
package com.velnonex.ibis.plugins.vfs.api;

import com.hierynomus.smbj.share.File;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFile;
import com.velnonex.ibis.utils.TreeNode;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64InputStream;

public class VFSXMLWriter {

    public final static String ABSOLUTE_PATH = "absolutePath";

    private final IBISXMLStreamWriter wrappedWriter;

    private String absolutePath;

    public VFSXMLWriter(Writer writer, String directory) throws XMLStreamException {
        absolutePath = directory;
        // Keeps everything up to and including the second slash, so "/share/dir/sub" gives
        // "/share/". With no second slash the index is -1 and the prefix is empty.
        int rootDirIndex = absolutePath.indexOf("/", absolutePath.indexOf("/") + 1);
        absolutePath = absolutePath.substring(0, rootDirIndex+1);

        wrappedWriter = new IBISXMLStreamWriter(writer);
        wrappedWriter.writeStartDocument("UTF-8", "1.0");
        wrappedWriter.writeStartElement("IBISDirectory");
        wrappedWriter.writeAttribute("xmlns", "http://vendor.example/ibisdirectory/2.0");
        wrappedWriter.writeAttribute("version", "2.0");
    }

    public void write(TreeNode<VFSFile> node, boolean withData) throws IOException, VFSException, XMLStreamException {
        VFSFile file = node.getContent();
        if(file.isDirectory()){
            // The root directory itself gets no element, so its children sit directly under
            // IBISDirectory.
            if (!node.isRoot()) {
                wrappedWriter.writeStartElement("Directory");
                wrappedWriter.writeAttribute("name", file.getName());
                if (file instanceof SambaFile) {
                    wrappedWriter.writeAttribute(ABSOLUTE_PATH,
                        absolutePath + node.getContent().getAbsolutePath());
                } else {
                    wrappedWriter.writeAttribute(ABSOLUTE_PATH, file.getAbsolutePath());
                }
                // All attributes must be written before any child element starts, which is why the
                // children are recursed only after this point.
                wrappedWriter.writeAttribute("exists", Boolean.valueOf(file.exists()));
                wrappedWriter.writeAttribute("readable", Boolean.valueOf(file.canRead()));
            }

            // Depth-first recursion nests each child element inside this Directory element until
            // writeEndElement closes it.
            for(TreeNode<VFSFile> child : node.getChilds()){
                this.write(child, withData);
            }

            if (!node.isRoot()) {
                wrappedWriter.writeEndElement();
            }

        }
        else{
            wrappedWriter.writeStartElement("File");
            wrappedWriter.writeAttribute("name", file.getName());

            if (file instanceof SambaFile) {
                wrappedWriter.writeAttribute(ABSOLUTE_PATH,
                    absolutePath + node.getContent().getAbsolutePath());
            } else {
                wrappedWriter.writeAttribute(ABSOLUTE_PATH, file.getAbsolutePath());
            }

            wrappedWriter.writeAttribute("exists", Boolean.valueOf(file.exists()));

            // Read once so the readable attribute and the decision to embed data agree.
            boolean canRead = file.canRead();
            wrappedWriter.writeAttribute("readable", Boolean.valueOf(canRead));
            wrappedWriter.writeAttribute("writable", Boolean.valueOf(file.canWrite()));

            wrappedWriter.writeAttribute("size", String.valueOf(file.length()));
            wrappedWriter.writeAttribute("lastModified", new ISO8601DateTimeFormat().format(new Date(file.lastModified())));

            if(withData && canRead){
                wrappedWriter.writeStartElement("Data");

                if (file instanceof SambaFile) {
                    // try-with-resources closes the opened SambaFile handle once its content has
                    // been written.
                    try(File smbFile = ((SambaFile) file).openFile(null)) {
                        wrappedWriter
                            .writeCharacters(getBase64EncodingReader(smbFile.getInputStream()));
                    }
                } else {
                    wrappedWriter.writeCharacters(getBase64EncodingReader(file.getInputStream()));
                }
                wrappedWriter.writeEndElement();
            }

            wrappedWriter.writeEndElement();
            // Flushing after every file pushes output out while the tree is still being walked.
            wrappedWriter.flush();
        }
    }

    /**
     * Base64-encodes the stream on the fly with line length -1 and an empty separator, so the data
     * comes out as one unbroken line.
     */
    private InputStreamReader getBase64EncodingReader(InputStream stream) throws VFSException{
        boolean doEncode = true;
        int infiniteLineLength = -1;
        byte[] emptyLineSeparator = new byte[]{};
        return new InputStreamReader(new Base64InputStream(stream, doEncode, infiniteLineLength, emptyLineSeparator));
    }

    public void close() throws XMLStreamException{
        // Closes the IBISDirectory element opened in the constructor before ending the document.
        wrappedWriter.writeEndElement();
        wrappedWriter.writeEndDocument();
        wrappedWriter.close();
    }
}
