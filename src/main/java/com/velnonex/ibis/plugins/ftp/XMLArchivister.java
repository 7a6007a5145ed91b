/*
 * Writes the current FTP directory listing as one UTF-8 XML document, with a File element per
 * plain file (optionally with base64 content) and a Directory element per folder, nested when
 * sub-folders are followed. The constructor opens the root element, start() lists the working
 * directory and feeds every entry to appendFile, and finish() closes the root and the writer.
 * Setters must be called before start(), and start() can run only once because it closes the
 * stream. The fields dir, fileCnt and fileSize are shared across the recursion, so the limits
 * cover the whole tree and not each folder.
 */
package com.velnonex.ibis.plugins.ftp;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.velnonex.ibis.plugins.file.AbstractArchivister;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class XMLArchivister extends AbstractArchivister {

    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLArchivister.class);

    private FTPClientInterface client;
    /** The directory listed last (edtFTPj 1.5.3's FTPFile has no path). */
    private String dir;
    private IBISXMLStreamWriter writer;

    private FTPFileFilter fileFilter;
    private List<String> readFileNames;
    private boolean sortByTimestamp;
    private boolean orderDesc;

    private boolean checkCnt;
    private int fileCnt;
    private boolean checkSize;
    private long fileSize;

    private boolean includeData;
    private boolean includeDirs;
    private boolean includeSubDirs;

    public XMLArchivister(FTPClientInterface client, OutputStream os) throws IOException, XMLStreamException {
        this.writer = new IBISXMLStreamWriter(new OutputStreamWriter(os, "UTF-8"));
        this.client = client;
        this.writer.writeStartDocument();
        this.writer.writeStartElement("IBISDirectory");
        this.writer.writeAttribute("version", "1.0");
        this.readFileNames = new ArrayList<String>();
    }

    public void setFileFilter(FTPFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public List<String> getReadFileNames() {
        return this.readFileNames;
    }

    public void setSortByTimestamp(boolean sortByTimestamp) {
        this.sortByTimestamp = sortByTimestamp;
    }

    public void setOrderDesc(boolean orderDesc) {
        this.orderDesc = orderDesc;
    }

    public void setIncludeData(boolean includeData) {
        this.includeData = includeData;
    }

    public boolean isIncludeDirs() {
        return includeDirs;
    }

    public void setIncludeDirs(boolean includeDirs) {
        this.includeDirs = includeDirs;
    }

    public boolean isIncludeSubDirs() {
        return includeSubDirs;
    }

    public void setIncludeSubDirs(boolean includeSubDirs) {
        this.includeSubDirs = includeSubDirs;
    }

    public void start() throws FTPException, ParseException, XMLStreamException, IOException  {
        // A limit of zero or less switches that check off. Otherwise the check counts across every
        // level of recursion.
        this.checkCnt = this.limitNumber > 0;
        this.checkSize = this.limitSize > 0;
        // Seeds dir so that top-level entries get an absolutePath attribute. getPath also needs it
        // when a sub-folder is entered.
        this.dir = client.pwd();

        List<FTPFile> files = FTPConnector.dirDetails(client, fileFilter, sortByTimestamp, orderDesc, isIncludeDirs());
        for (FTPFile file : files) { appendFile(file); }

        finish();
    }

    private void finish() throws XMLStreamException {
        this.writer.writeEndElement();
        this.writer.writeEndDocument();
        this.writer.flush();
        this.writer.close();
    }

    private void appendFile(FTPFile file) throws FTPException, XMLStreamException, IOException, ParseException {
        // Post-increment: with limitNumber 3, entries with counts 0, 1 and 2 pass and the fourth
        // sees 3 >= 3 and is skipped. Directories and links are counted too. Later entries keep
        // counting and are skipped as well.
        if (this.checkCnt && fileCnt++ >= limitNumber) {
            Tracer.debug("Number limit reached.");
            return;
        }

        // The size is added before the comparison, so the current entry counts against the limit
        // and a skipped entry stays in the total. With limitSize 100 and sizes 40, 50 and 20, the
        // third gives 110 and is skipped. Any later entry is skipped too, even a 0-byte one,
        // because the total is already 110.
        if (this.checkSize && (fileSize += file.size()) >= limitSize) {
            Tracer.debug("Size limit reached.");
            return;
        }

        if (file.isDir()) {
            this.writer.writeStartElement("Directory");
            writeAttributes(file);

            if (isIncludeSubDirs()) {
                // Saves the real working directory so the client and dir can be put back after the
                // children are written.
                String currentDir = client.pwd();

                // change working directory
                this.dir = getPath(file);
                // Children are listed and fetched by bare name, so the server's working directory
                // must be the folder being walked.
                client.chdir(this.dir);
                List<FTPFile> files = FTPConnector.dirDetails(client, fileFilter, sortByTimestamp, orderDesc, isIncludeDirs());
                for (FTPFile subFile : files) { appendFile(subFile); }
                client.chdir(currentDir);
                this.dir = currentDir;
            }

            // Closed only after the recursion, so child elements nest inside their Directory
            // element.
            this.writer.writeEndElement();
            this.writer.flush();
        } else if (!file.isLink()) {
            this.writer.writeStartElement("File");
            writeAttributes(file);

            if (this.includeData) {
                this.writer.writeStartElement("Data");
                this.writer.writeAttribute("encoding", "base64");
                Tracer.debug("Read file: " + file.getName());
                // Fetched by bare name, which resolves against the working directory set in the
                // recursion above.
                byte[] data = client.get(file.getName());
                Tracer.debug("Reading finished.");
                this.writer.writeCharacters(new String(Encoder.encode(data)));
                this.writer.writeEndElement();
            }

            this.writer.writeEndElement();
            this.writer.flush();

            // Only plain files that were written are recorded, by bare name without their folder.
            this.readFileNames.add(file.getName());
        }
    }

    private void writeAttributes(FTPFile file) throws XMLStreamException {
        this.writer.writeAttribute("name", file.getName());
        this.writer.writeAttribute("size", String.valueOf(file.size()));
        if (file.lastModified() != null) {
            this.writer.writeAttribute("lastModified", new ISO8601DateTimeFormat().format(file.lastModified()));
        }
        if (file.getOwner() != null) {
            this.writer.writeAttribute("owner", file.getOwner());
        }
        // The absolutePath attribute is written only when dir is known. start() sets dir from
        // pwd() before the first entry.
        if (this.dir != null) {
            this.writer.writeAttribute("absolutePath", getPath(file));
        }
    }

    /** The full path of an entry of the directory listed last. */
    private String getPath(FTPFile file) {
        // A root of "/" gives "/a.txt"; "/data" gives "/data/a.txt".
        return this.dir.endsWith("/") ? this.dir + file.getName() : this.dir + "/" + file.getName();
    }
}
