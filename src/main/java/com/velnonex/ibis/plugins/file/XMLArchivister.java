/*
 * Builds a dom4j document rooted at IBISDirectory that describes a file, or a directory and its
 * contents, optionally with file data, and writes it as XML to the stream. start resets traversal
 * state, creates the shared doc field through initDocument, adds the base element and then calls
 * readDirectory. readDirectory adds files first, then subdirectories, checking the inherited count
 * and size limits before each file. The list of recorded paths is returned and also serves as the
 * running file count.
 */
package com.velnonex.ibis.plugins.file;

import com.velnonex.ibis.utils.filefilter.NioDirectoryOnlyFilter;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XMLArchivister generates XML Input for IBIS from an File/Directory reference in the local filesystem.
 * 
 */
public class XMLArchivister extends AbstractArchivister {

    private boolean encode = false;

    private boolean compress = false;

    private boolean storeData = false;

    private boolean absolutePath = false;

    private OutputStream os;

    private Document doc;

    /**
     * With directories on and recursive off, this lets only one level of subdirectories be read.
     * The base's files, its direct subdirectories and their files are added, but nothing deeper.
     */
    private boolean firstDir = true;
    
    private boolean isSort = false;
    
    private String sortBy;
    
    private String sortOrder;

    public XMLArchivister(OutputStream os) {
	this.os = os;
    }

    /**
     * Starts XMLArchivister to generate the XML for given file/dir reference files are parsed completely to Memory, so
     * you should check, if you have enough memory for millions of files with MBs file size
     * 
     * @param basePath
     *            File or Dir, that is processed by this archivist
     * @return The logged archived files
     * @throws Exception
     */
    public List<Path> start( Path basePath ) throws Exception {
	List<Path> result = new ArrayList<>();
	// Reset on each call so a second start descends into the base's subdirectories again.
	firstDir = true;
	
	Element root = initDocument();
	XMLFileElement el = new XMLFileElement(basePath, absolutePath);
	root.add(el);
	// A missing or unreadable base path gets the non-existing metadata but is still reported in
	// the result.
	if (Files.notExists(basePath) || (Files.exists(basePath) && !Files.isReadable(basePath))) {
	    el.applyMetadataForNonExistingFile();
	    result.add(basePath);
	} else {
	    el.applyMetadata();
	    if (!Files.isDirectory(basePath)) {
		if (storeData) {
		    el.loadData(compress, encode, encoding);
		}
		result.add(basePath);
	    } else {
		readDirectory(el, basePath, filter, result, 0);
	    }
	}

	// An in-memory stream is emptied before writing. writeXML closes os in its finally block.
	if (os instanceof ByteArrayOutputStream) {
	    ((ByteArrayOutputStream) os).reset();
	}

	FileConnectorUtils.writeXML(doc, encoding, os);

	return result;
    }

    public Element initDocument() {
	Element root = DocumentHelper.createElement("IBISDirectory"); //$NON-NLS-1$
	root.addAttribute("version", "1.0");
	doc = DocumentHelper.createDocument(root);
	
	return root;
    }


    protected boolean readDirectory( Element currentElement , Path currentPath, DirectoryStream.Filter<Path> filter,
			List<Path> result,int currentSize ) throws Exception {
	
	List<Path> paths = NioFileUtils.listPaths(currentPath, filter);
	if(isSort) {
	    sortPaths(paths);
	}
	
	for (Path path : paths) {
	    // Unreadable symbolic links are skipped before Files.size is called on them.
	    if (Files.isSymbolicLink(path) && !Files.isReadable(path)) {
		continue;
	    }
	    long fileSize = Files.size(path);
	    // The count is result.size(), taken over the whole tree. For example, with limitSize 100,
	    // currentSize 80 and a 30-byte file, 110 exceeds 100 and the walk stops.
	    if (!isLimitNumberAndLimitSizeOk(fileSize, result.size(), currentSize)) {
		return false;
	    }
	    XMLFileElement element = new XMLFileElement(path, absolutePath);
	    element.applyMetadata();
	    if (storeData) {
		element.loadData(compress, encode, encoding);
	    }
	    currentElement.add(element);
	    result.add(path);
	    currentSize += fileSize;
	}
	
	if (directories && (recursive || firstDir)) {
	    firstDir = false;
	    paths = NioFileUtils.listPaths(currentPath, NioDirectoryOnlyFilter.FILTER);
	    if(isSort) {
		sortPaths(paths);
	    }
	    for(Path path : paths) {
		XMLFileElement element = new XMLFileElement(path, absolutePath);
		element.applyMetadata();
		// The subdirectory element is added before the readability check, so an unreadable
		// directory still appears, just without children.
		currentElement.add(element);
		if (!Files.isReadable(path)) {
			    continue;
		}
		int sizeBefore = result.size();
		// A false result from any level stops the traversal at every level above it.
		if (!readDirectory(element, path, filter, result, currentSize)) {
			    return false;
		}
		// currentSize is passed by value, so the sizes of the paths the child added are summed
		// here. For example, sizeBefore 2 and two new 10- and 20-byte files add 30.
		for (int i = sizeBefore; i < result.size(); i++) {
		    currentSize += Files.size(result.get(i));
		}
	    }
	}
	return true;
    }

    private void sortPaths(List<Path> paths) {
	// sortBy and sortOrder must be set once sorting is enabled. Only the exact "Timestamp" sorts
	// by time, and "asc" in any case sorts ascending, while anything else sorts descending.
	if(sortBy.equals("Timestamp")) {
	    	Collections.sort(paths, new PathTimestampComparator(sortOrder.equalsIgnoreCase("Asc")));
	}
	else {
		// The empty pattern has no "*", so names are compared case-insensitively.
		Collections.sort(paths, new PathNameComparator("",sortOrder.equalsIgnoreCase("Asc")));
	}
    }
    /*
     * Setter / Getter
     */

    /**
     * @param encode the encode to set
     */
    public void setEncode(boolean encode) {
	this.encode = encode;
    }

    /**
     * @param compress the compress to set
     */
    public void setCompress(boolean compress) {
	this.compress = compress;
    }

    /**
     * @param storeData the storeData to set
     */
    public void setStoreData(boolean storeData) {
	this.storeData = storeData;
    }

    /**
     * @param absolutePath the absolutePath to set
     */
    public void setAbsolutePath(boolean absolutePath) {
	this.absolutePath = absolutePath;
    }
    
    public boolean isSort() {
        return isSort;
    }

    public void setSort(boolean sort) {
	this.isSort = sort;
    }
    
    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
