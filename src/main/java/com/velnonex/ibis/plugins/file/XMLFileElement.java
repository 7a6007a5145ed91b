/*
 * A dom4j element, first named "File", that describes one filesystem path. applyMetadata fills in
 * attributes from that path, and loadData adds a "Data" child holding the file's bytes as gzip
 * plus base64, as plain base64, or as text decoded with a charset the caller gives. Both methods
 * read the path given at construction. No order between them is enforced. For a path known to be
 * missing, applyMetadataForNonExistingFile writes fixed false values and never touches the
 * filesystem.
 */
package com.velnonex.ibis.plugins.file;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class XMLFileElement extends DefaultElement {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(XMLFileElement.class);
	
	/**
	 * Marked transient, so it is skipped by Java serialization of the element. Every method reads
	 * from this one path.
	 */
	private transient Path path;
	/**
	 * When true, applyMetadata and applyMetadataForNonExistingFile also write an absolutePath
	 * attribute.
	 */
	private boolean absolutePath;
	
	private static final String EXISTS = "exists";
	
	public XMLFileElement(Path path, boolean absolutePath) throws IOException{
		// The element is always created as "File". For directories, applyMetadata renames it
		// afterwards.
		super("File");
		this.path = path;
		this.absolutePath = absolutePath;
	}
	
	
	/**
	 * Returns the absolute path of the given path, using '/' as separator.
	 * @param path
	 * @return
	 */
	private static String getAbsolutePath(Path path)
	{
		String windowsSeparator = "\\";
		String linuxSeparator = "/";


		// Only when the default separator is a backslash are separators rewritten. For example,
		// C:\data\in.txt becomes C:/data/in.txt. On other systems the absolute path is returned as
		// is.
		String separator = FileSystems.getDefault().getSeparator();

		String absolutePath = path.toAbsolutePath().toString();
		if(separator.equals(windowsSeparator))
		{
			absolutePath = absolutePath.replace(windowsSeparator, linuxSeparator);
		}
			
		return absolutePath;
	}
	

	/**
	 * Loads an files data
	 * @param compress
	 * @param encode - file is base64 encoded
	 * @param encoding - only if not encoded
	 * @throws IOException
	 */
	public void loadData(boolean compress, boolean encode, String encoding) throws IOException {
		// An unreadable file gets no Data child at all, only a debug trace, so callers must allow
		// for its absence.
		if (!Files.isReadable(path)){
			Tracer.debug("File not readable.");
			return;
		}
		

		// Empty files also get no Data child. Data therefore appears only for readable files of at
		// least one byte.
		if (Files.size(path) == 0){
			return;
		}
		Element dataElement = addElement("Data");
		
		// Compression is honoured only together with encode. compress=true with encode=false falls
		// through to the plain text branch.
		if (compress && encode){
			dataElement.addAttribute("compression", "gzip");
			dataElement.addAttribute("encoding", "base64");				
			
			FastByteArrayOutputStream fbas = new FastByteArrayOutputStream(); 
			
			// The try block closes the gzip stream before fbas is read. Closing writes the gzip
			// trailer and flushes the buffered stream into fbas, so reading it sooner would give
			// incomplete data.
			try(GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(fbas));){
				IBISPluginStreamUtils.readStream(getFileAsBufferedStream(), out);
			}
			
			dataElement.setText(new String(Encoder.encode(fbas.getInputStream())));
			
		}else if (encode){
			dataElement.addAttribute("encoding", "base64");
			dataElement.setText(new String(Encoder.encode(getFileAsBufferedStream())));			
		}else{
			 
			// The whole file is buffered in memory and decoded with the caller's charset name. The
			// encoding argument is used only in this branch.
			try(FastByteArrayOutputStream fbas = new FastByteArrayOutputStream();){			
				IBISPluginStreamUtils.readStream(getFileAsBufferedStream(), fbas);		    	
				dataElement.setText(fbas.toString(encoding)); 
			}
		}
	}

	/**
	 * Creates a new <code>BufferedInputStream</code> from the file.
	 *
	 * @return A new <code>BufferedInputStream</code> for the file.
	 * @exception IOException If the file connected to this data source
	 * doesn't exist or an I/O error occured.
	 */
	private BufferedInputStream getFileAsBufferedStream()
			throws IOException {
		// Each call opens a fresh stream on the path.
		return new BufferedInputStream(Files.newInputStream(path));
	}
	
	/**
	 * Applies metadata (info) to this element
	 * @throws IOException
	 */
	public void applyMetadata() throws IOException {
		
		// The attributes are read once. The directory test, size and modification time all come
		// from this one snapshot.
		BasicFileAttributes fileAttributes = NioFileUtils.getBasicFileAttributes(path);
		
		if (fileAttributes.isDirectory()){
			setName("Directory");
		}
		
		// getFileName is null for a root path such as "/", so the full path string is used as the
		// name instead.
		if (null != path.getFileName()){
			addAttribute("name", path.getFileName().toString());
		}else{
			addAttribute("name", path.toString());
		}
		
		if (absolutePath){
			addAttribute("absolutePath", getAbsolutePath(path));
		}
		// Readable and writable are written before the existence check, so they are present on
		// missing paths too.
		addAttribute("readable", String.valueOf(Files.isReadable(path)));			
		addAttribute("writable", String.valueOf(Files.isWritable(path)));
		
		// For a missing path, the method stops after exists="false", leaving out size and
		// lastModified.
		if (Files.notExists(path)){
			addAttribute(EXISTS, "false");
			return;
		}else{
			addAttribute(EXISTS, "true");
		}

		if (!fileAttributes.isDirectory() && Files.exists(path)){
			addAttribute("size", String.valueOf(fileAttributes.size()));
		}
		
		// A failure while formatting the date is logged as a warning. Only lastModified is left
		// out, and the other attributes stay.
		try{
			addAttribute("lastModified", convertDate(fileAttributes.lastModifiedTime()));		
		}catch(Exception ex){
			Tracer.warn("Invalid file date.");
			Tracer.log(ex);
		}
	}

	/**
	 * Applies metadata (info) to this element
	 */
	public void applyMetadataForNonExistingFile() {
		setName("Directory");
		addAttribute("name", path.getFileName().toString());
		
		if (absolutePath){
			addAttribute("absolutePath", getAbsolutePath(path));
		}
		addAttribute("readable", Boolean.FALSE.toString());			
		addAttribute("writable", Boolean.FALSE.toString());
		addAttribute(EXISTS, Boolean.FALSE.toString());
	}
	
	
	/**
	 * converts a date from time in milliseconds to String  
	 * @return
	 */ 
	private String convertDate(FileTime fileTime){
		// The FileTime is turned into epoch milliseconds and then a Date. A new ISO 8601 formatter
		// is made on every call.
		long millis = fileTime.toMillis();
		Date date = new Date(millis);
		return new ISO8601DateTimeFormat().format(date);
	}
	
}
