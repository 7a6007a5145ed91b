package com.velnonex.ibis.plugins.ftp;

import com.velnonex.ibis.plugins.file.AbstractArchivister;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Writes an SFTP directory listing as an IBISDirectory XML document with File and Directory
 * elements, and optionally the base64 content of each file.
 */
public class SFTPXMLArchivister extends AbstractArchivister {
    private static final IBISTracer Tracer = IBISTracer.getTracer(SFTPXMLArchivister.class);
    /** the channelSFTP */
    private ChannelSftp client;
    /** the Writer, which writes the xml */
    private IBISXMLStreamWriter writer;
    /** the fileFilter for FTP-Directories */
    private FTPFileFilter fileFilter;
    /** the list with the read ftp-files */
    private List<String> readFileNames;
    /** if the list should be sorted by the timestamp */
    private boolean sortByTimestamp;
    /** if the list should be sorted descending*/
    private boolean orderDesc;
    /** should the number limit be checked? */
    private boolean checkCnt;
    /** counter for numbers of files */
    private int fileCnt;
    /** should the size limit be checked? */
    private boolean checkSize;
    /** counter for size of files */
    private long fileSize;
    /** should the data of the files be included in the output? */
    private boolean includeData;
    private boolean includeDirs;

    private boolean includeSubDirs;
    /**
     * @throws IOException
     * @throws XMLStreamException
     *
     */
    public SFTPXMLArchivister(ChannelSftp client, OutputStream os) throws IOException, XMLStreamException {
            // The document is opened here and closed by start(). Configure the setters first and
            // call start() only once.
            writer = new IBISXMLStreamWriter(new OutputStreamWriter(os, "UTF-8"));
            this.client = client;
            writer.writeStartDocument();
            writer.writeStartElement("IBISDirectory");
            writer.writeAttribute("version", "1.0");
            this.readFileNames = new ArrayList<String>();
    }

    /**
     * sets the fileFilter
     * @param fileFilter the fileFilter
     */
    public void setFileFilter(FTPFileFilter fileFilter) {
            this.fileFilter = fileFilter;
    }

    /**
     * returns the read file names
     * @return a list with the read file names
     */
    public List<String> getReadFileNames() {
            return readFileNames;
    }

    /**
     * sets if the list should be sorted by the timestamp
     * @param sortByTimestamp if the the listshall be sorted by the timestamp
     */
    public void setSortByTimestamp(boolean sortByTimestamp){
            this.sortByTimestamp = sortByTimestamp;
    }

    /**
     * sets if the list shall be sorted descending (or otherwise ascending)
     * @param orderDesc if the list should be ordered descending
     */
    public void setOrderDesc(boolean orderDesc){
            this.orderDesc = orderDesc;
    }

    /**
     * sets if the fileContent should be included
     * @param includeData if the fileContent should be included
     */
    public void setIncludeData(boolean includeData){
            this.includeData = includeData;
    }

    /**
	 * @return the includeDirs
	 */
	public boolean isIncludeDirs() {
		return this.includeDirs;
	}

	/**
	 * @param includeDirs the includeDirs to set
	 */
	public void setIncludeDirs(boolean includeDirs) {
		this.includeDirs = includeDirs;
	}

	/**
	 * @return the includeSubDirs
	 */
	public boolean isIncludeSubDirs() {
		return this.includeSubDirs;
	}

	/**
	 * @param includeSubDirs the includeSubDirs to set
	 */
	public void setIncludeSubDirs(boolean includeSubDirs) {
		this.includeSubDirs = includeSubDirs;
	}

	/**
     * starts the xml-creation
     * @throws SftpException In case of an I/O error
     * @throws XMLStreamException In case of any XML error
     */
    @SuppressWarnings("unchecked")
    public void start() throws SftpException, XMLStreamException, IOException {
            // A limit of 0 or less turns off that check. limitNumber and limitSize come from
            // AbstractArchivister.
            this.checkCnt = limitNumber > 0;
            this.checkSize = limitSize > 0;
            // Lists the client's current directory.
            List<ChannelSftp.LsEntry> files = FTPConnector.dirDetails(client, fileFilter, sortByTimestamp, orderDesc, isIncludeDirs());

            for (ChannelSftp.LsEntry file : files) {

                    appendFile(file);

            }
            finish();
    }

    /**
     * writes the end of the xml to the output-stream
     * @throws XMLStreamException In case of any XML error
     */
    private void finish() throws XMLStreamException {
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            writer.close();
    }

    private void appendFile(ChannelSftp.LsEntry file) throws SftpException, XMLStreamException, IOException {

            // fileCnt is post-incremented. With limitNumber 3, the first three entries pass
            // (fileCnt 0, 1, 2) and every later one is skipped. Directories and nested entries
            // count toward the same total.
            if (checkCnt && fileCnt++ >= limitNumber){
                    Tracer.debug("Number limit reached.");
                    return;
            }
            if (checkSize) {
                    // The size is added before the check, so a file that reaches the limit is
                    // itself skipped and all later files are skipped too. For example, with a
                    // limit of 100, sizes 40, 50 and 20 give totals of 40 (kept), 90 (kept) and
                    // 110 (skipped).
                    fileSize += file.getAttrs().getSize();
                    if (fileSize >= limitSize) {
                            Tracer.debug("Size limit reached.");
                            return;
                    }
            }
            if (file.getAttrs().isDir()) {
        		writer.writeStartElement("Directory");
        		writeAttributes(file);
                if (isIncludeSubDirs()) {
            		// Entry names are relative to the current directory, so the method changes
            		// into the subdirectory and returns afterwards. Later siblings' names resolve
            		// only after this restore.
            		String currentDir = client.pwd();
            		client.cd(file.getFilename());
            		List<ChannelSftp.LsEntry> files = FTPConnector.dirDetails(client, fileFilter, sortByTimestamp, orderDesc, isIncludeDirs());

                    for (ChannelSftp.LsEntry subFile : files) {
                        appendFile(subFile);
                    }
            		client.cd(currentDir);
                }
	            writer.writeEndElement();
	            writer.flush();
            } else {

                writer.writeStartElement("File");

                writeAttributes(file);
                if (includeData) {
                    writer.writeStartElement("Data");
                            writer.writeAttribute("encoding", "base64");

                    Tracer.debug("Read file: " + file.getFilename());
                    // client.get uses the bare name, which is why the recursion changes the
                    // working directory.
                    writer.writeCharacters(new String(Encoder.encode(client.get(file.getFilename()))));
                    Tracer.debug("Reading finished.");
                    writer.writeEndElement();
                }
                writer.writeEndElement();
                writer.flush();
                // Only files are recorded, by bare name and without a path.
                readFileNames.add(file.getFilename());
            }
    }

    private void writeAttributes(ChannelSftp.LsEntry file) throws XMLStreamException {
        writer.writeAttribute("name", file.getFilename());

        writer.writeAttribute("size", String.valueOf(file.getAttrs().getSize()));

        if (file.getAttrs().getMtimeString() != null)
                writer.writeAttribute("lastModified", new ISO8601DateTimeFormat().format(new Date(file.getAttrs().getMTime() * 1000l)));
        // the owner is the third column of the ls long listing
        String longName = file.getLongname();
		// In "-rw-r--r-- 1 owner group ...", index 2 is the owner. A long name with fewer than
		// three columns throws here.
		String[] attrs = longName.split("\\s+");
		writer.writeAttribute("owner", attrs[2]);
		String path = "";
        try {
			// A successful but empty path writes no attribute, while a failure writes an empty
			// absolutePath.
			path = client.realpath(file.getFilename());
			if (StringUtil.isSet(path)) {
	        	writer.writeAttribute("absolutePath", path);
			}
		} catch (SftpException ex) {
			Tracer.error( "Could not get the absolute path: " + path);
        	writer.writeAttribute("absolutePath", "");
		}
    }

}
