/*
 * Writes a path into a zip archive on the caller's stream. A regular file becomes a single entry.
 * A directory is walked by readFiles, which writes the files passing the inherited filter, then,
 * if directories is set, adds stored directory entries and descends into them. The inherited count
 * and size limits can stop the walk early. Entry names are made relative to baseDirPath and joined
 * with '/'. archive, baseDirPath, currentSize, firstDir and archievedFiles are shared between
 * start and readFiles. After a directory run, start resets the first three of these.
 */
package com.velnonex.ibis.plugins.file;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.filefilter.NioDirectoryOnlyFilter;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZipArchivister extends AbstractArchivister {

	private OutputStream os;
	private ZipOutputStream archive;
	private Path baseDirPath;
	/**
	 * The running total of bytes written, used only to test against limitSize.
	 */
	private int currentSize = 0;
	/**
	 * Lets the subdirectories of the start directory be entered once even when recursive is false.
	 */
	private boolean firstDir = true;
	
	/**
	 * The files written, in the order their entries were added. For directory runs, start returns
	 * this list.
	 */
	private List<Path> archievedFiles = new ArrayList<>();
	
	public ZipArchivister(OutputStream os){
		this.os = os;
	}
	
	@SuppressWarnings("resource")
	public List<Path> start(Path basePath) throws Exception{
		
		// Each start call makes a new archive, using the inherited encoding as its charset.
		this.archive = new ZipOutputStream(os, Charset.forName(encoding));
		List<Path> result = new ArrayList<>();
		
		// Single-file case: the parent becomes the base, so the entry name is just the file name.
		// For example, /tmp/a.txt becomes "a.txt". The filter and limits are not applied here.
		if (Files.isRegularFile(basePath)){
			baseDirPath = basePath.getParent();
			ZipEntry entry = new ZipEntry(getZipFileName(basePath));
			
			BasicFileAttributes fileAttributes = NioFileUtils.getBasicFileAttributes(basePath);
			entry.setTime(fileAttributes.lastModifiedTime().toMillis());
			entry.setSize(Files.size(basePath));
			
			this.archive.putNextEntry(entry);
			
            IBISPluginStreamUtils.readStream(Files.newInputStream(basePath), this.archive);
            
            this.archive.closeEntry();
            this.archive.flush();
            this.archive.close();
			
			result.add(basePath);
			return result;
			
		}
		
		// Directory case: names are relative to the directory itself, so its own name never
		// appears. For example, base /data and file /data/x/y.txt give "x/y.txt".
		baseDirPath = basePath;
		
		readFiles(baseDirPath);
		
		this.archive.close();
		
		result = archievedFiles;
		
		archive = null;
		currentSize = 0;
		firstDir = true;
		
		return result;
	}
	
	/**
	 * Returns false as soon as a limit rejects a file. Each recursive caller passes that false
	 * straight up, so the whole walk stops and the archive keeps the entries written so far.
	 */
	private boolean readFiles(Path path) throws Exception {

		List<Path> files = NioFileUtils.listPaths(path, filter);

		for (Path file : files) {

			// The limit check uses this file's size, the number of files archived so far and the
			// bytes so far, all before anything is written.
			if (isLimitNumberAndLimitSizeOk(Files.size(file), archievedFiles.size(), currentSize)) {

				ZipEntry entry = new ZipEntry(getZipFileName(file));
				
				BasicFileAttributes fileAttributes = NioFileUtils.getBasicFileAttributes(file);
				
				entry.setTime(fileAttributes.lastModifiedTime().toMillis());
				entry.setSize(Files.size(file));
				
				this.archive.putNextEntry(entry);
				
                IBISPluginStreamUtils.readStream(Files.newInputStream(file), this.archive);
                
                this.archive.closeEntry();
                this.archive.flush();
                archievedFiles.add(file);
                
                // for limit check only
                currentSize += Files.size(file);
			} else {
				return false;
			}
		}

		// With recursive false, only the first call gets here. Its subdirectories are entered and
		// their files written, but deeper levels are not, so the walk goes one level down.
		if (directories && (recursive || firstDir)) {

			firstDir = false;

			files = NioFileUtils.listPaths(path, NioDirectoryOnlyFilter.FILTER);

			for (Path file : files) {

				ZipEntry entry = new ZipEntry(getZipFileName(file));
				// method 0: stored, without compression
				entry.setMethod(0);

				BasicFileAttributes fileAttributes = NioFileUtils.getBasicFileAttributes(file);
				entry.setTime(fileAttributes.lastModifiedTime().toMillis());
				// stored directory entries need crc and sizes set explicitly
				entry.setCrc(0);
				entry.setSize(0);
				entry.setCompressedSize(0);

				this.archive.putNextEntry(entry);

				this.archive.closeEntry();

				// Descends into the subdirectory right after writing its entry, so a directory's
				// entry always comes before its contents.
				if (!readFiles(file)) {
					return false;
				}

			}

		}

		return true;

	}
	
	@Override
	protected boolean isLimitNumberAndLimitSizeOk(long fileLength, double numberOfArchivedFiles, double currentSize) {
		
		// The count limit is tested before the size limit. A limit only applies when its
		// isLimit...Set check is true.
		if(isLimitNumberSet() && isLimitNumberReached(numberOfArchivedFiles)){
			return false;
		}else if(isLimitSizeSet() && isLimitSizeReached(fileLength, currentSize)){
			return false;
		}else{
			return true;
		}	
	}
	
	private boolean isLimitSizeReached(long fileLength, double currentSize){
		// Rejects a file only if the total would go over the limit. With limitSize 100 and
		// currentSize 80, a 30-byte file (110) is refused, while a 20-byte file (exactly 100) is
		// accepted.
		return currentSize + fileLength > limitSize;
	}
	
	private boolean isLimitNumberReached(double numberOfArchivedFiles){
		// With limitNumber 3, the fourth file is refused, because 3 archived files already satisfy
		// 3 >= 3.
		return numberOfArchivedFiles >= limitNumber;
	}
	
	private String getZipFileName(Path path){
		
		List directories = new ArrayList();
		
		// Walks up from path to baseDirPath, collecting each name. The path must lie under
		// baseDirPath. Reversing gives the order from the root down. For example, /data/x/y.txt
		// with base /data gives [y.txt, x], then "x/y.txt".
		for (Path parent = path; !baseDirPath.equals(parent); parent = parent.getParent()) {
			directories.add(parent.getFileName());
		}
		
		Collections.reverse(directories);

		StringBuffer buf = new StringBuffer(StringUtil.implode("/", directories.toArray()));
				
		// Directories get a trailing '/', for example "x/", which marks the entry as a directory
		// in the zip.
		if (Files.isDirectory(path)) {
			buf.append("/");
		}
				
		return buf.toString();
	}	
}
