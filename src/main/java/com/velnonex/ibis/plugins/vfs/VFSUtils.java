/*
 * Reads files from a virtual file system into an output stream and writes incoming streams back
 * into one, with variants for SMB2 shares that go through an smbj DiskShare. On the read side,
 * processInput and processSamba2Input build a file filter (regular expression or wildcard), an
 * optional directory filter, a stateful LimitFilter and an optional comparator. scanDirectory
 * turns these into a TreeNode tree, and getFirstFile decides whether any data was found. The tree
 * is then emitted as XML or ZIP, or only the first file is streamed raw, and processed entries may
 * be deleted afterwards. On the write side, processOutput and processSamba2Output create the
 * target directory if allowed, then unpack XML or ZIP through the storeDirectory overloads or
 * store one file, whose name may take a counter value. Configuration comes from the ph handler,
 * and ReadFile* and WriteFile* result values go to the sph handler.
 */
package com.velnonex.ibis.plugins.vfs;

import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.compressor.StreamReadOnlyFile;
import com.velnonex.ibis.plugins.utils.FileCounter;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.VFSFilePermission;
import com.velnonex.ibis.plugins.vfs.api.VFSFileSystem;
import com.velnonex.ibis.plugins.vfs.api.VFSTimestampComparator;
import com.velnonex.ibis.plugins.vfs.api.VFSXMLWriter;
import com.velnonex.ibis.plugins.vfs.api.VFSZipOutputStream;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFile;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFileSystem;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.utils.NoDataFoundException;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.TreeNode;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.io.Base64InputStream;
import com.velnonex.ibis.utils.io.ReaderInputStream;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Holds only static helpers; the property keys LIMIT_NUMBER and LIMIT_SIZE used below come from
 * the implemented VFSStatics interface.
 */
public class VFSUtils implements VFSStatics{
    /**
     * Shared tracer; most debug calls are guarded by isDebugEnabled so that message strings are
     * only built when debug output is on.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(VFSUtils.class);
    /**
     * Backslash separator used only by getAbsoluteFilePath to join an SMB share directory and a
     * file name, while VFS paths elsewhere in this class are joined with '/'.
     */
    private static final String FILE_SEPERATOR = "\\";

    /**
     * The repository protocol is not supported by the remote connector.
     */
    static boolean remoteConnectorSupported(ModulePropertyHandler ph){
        // Returns false only when vfs.protocol equals "repository"; any other protocol value makes
        // the remote connector usable.
        return !ph.isProperty("vfs.protocol", "repository");
    }

    /**
     * ZIP files should be opened using a defined charset to avoid reading file and folder names
     * with wrong characters.
     */
    static String getDefaultZIPCharset(){
        // The candidate name is searched among the server's short encoding names, and a negative
        // result means it is not among them.
        String[] serverCharsets = ServerConfiguration.getShortServerEncodings();

        //try CP437 on Windows Servers because this is the standard ZIP encoding on Windows!
        int res = StringUtil.search("CP437", serverCharsets);
        if (res < 0){
            //use UTF-8 as fallback (works on most systems)
            return "UTF-8";
        }
        return "CP437";
    }

    /**
     * Mutable flag passed down the whole recursion, so once any directory hits the limit, every
     * later directory in the scan, siblings and parents included, stops adding files.
     */
    private static class LimitReached{
        boolean limitReached;
    }

    /**
     * Fills currentTreeNode with the matching files of its directory, and with subdirectories when
     * directoriesIncluded is set. Subdirectories are only scanned recursively when a directory
     * filter exists; otherwise they are added as childless leaves. The LimitFilter and
     * limitReached flag are shared across all levels, so the limit applies to the scan as a whole
     * rather than per directory.
     */
    private static void scanDirectory(TreeNode<VFSFile> currentTreeNode,
            VFSFileFilter directoryFilter, VFSFileFilter fileFilter,
            VFSFileFilter fileLimitFilter, Comparator<? super VFSFile> comparator,
            LimitReached limitReached, boolean directoriesIncluded, Wildcard wildCard) throws VFSException{
        if (Tracer.isDebugEnabled()){
            Tracer.debug("scanDirectory: " + currentTreeNode.getContent().getAbsolutePath());
        }
        //only scan directories!
        if (!currentTreeNode.getContent().isDirectory()){
            // A file given as the start node stays childless, which callers later treat as finding
            // nothing.
            Tracer.debug("Not a directory, skipping.");
            return;
        }

        // One result set is requested per filter; the returned map is keyed by each filter's
        // hashCode, which is how the file and directory sets are read back below.
        List<VFSFileFilter> filters = new ArrayList<VFSFileFilter>();
        filters.add(fileFilter);
        // The directory filter is only added on request, so without it the map holds no directory
        // set and the block at the end is skipped.
        if (directoriesIncluded){
            filters.add(VFSFileFilter.DIRECTORY_FILTER);
        }

        // The comparator may be null (unsorted) and wildCard is null in regular expression mode;
        // both are passed on unchanged.
        Map<Integer, TreeSet<VFSFile>> map = currentTreeNode.getContent().getFilesMatchingFiltersSorted(filters, comparator, wildCard);

        //add all files if the number/size limit is not reached and the directory filter matches
        if (!limitReached.limitReached && (directoryFilter == null || directoryFilter.accept(currentTreeNode.getContent()))){
            // Copied into a list so the loop can stop early without touching the map's set.
            List<VFSFile> files = new ArrayList<VFSFile>(map.get(fileFilter.hashCode()));
            if (Tracer.isDebugEnabled()){
                Tracer.debug("Files matching filter " + files.size());
            }
            for (VFSFile file : files){
                //check limit
                if (fileLimitFilter.accept(file)){
                    // Files are added before subdirectories, so in every node the file children
                    // come first, which getFirstFile relies on to prefer files of the higher
                    // level.
                    currentTreeNode.addChild(new TreeNode<VFSFile>(file));
                } else{
                    // LimitFilter counts every call, so the first rejected file ends the loop;
                    // e.g. with a number limit of 2 and files a, b, c, only a and b are added and
                    // every following directory adds no files.
                    limitReached.limitReached = true;
                    break;
                }
            }
        }

        if (directoriesIncluded){
            // Directories come from the second result set registered above.
            List<VFSFile> dirs = new ArrayList<VFSFile>(map.get(VFSFileFilter.DIRECTORY_FILTER.hashCode()));
            if (directoryFilter != null){
                for (VFSFile subdir : dirs){
                    // The subtree is scanned before the decision to attach it, because whether it
                    // holds matches is only known afterwards.
                    TreeNode<VFSFile> subTreeNode = new TreeNode<VFSFile>(subdir);
                    scanDirectory(subTreeNode, directoryFilter, fileFilter, fileLimitFilter, comparator, limitReached, directoriesIncluded, wildCard);
                    //add directories which matches the filter or where at least one child matches the filters
                    if (directoryFilter.accept(subdir) || subTreeNode.hasChilds()){
                        // A subdirectory is kept if its own name passes the directory filter or
                        // the recursion found anything below it; a non-matching branch without
                        // matches is dropped.
                        currentTreeNode.addChild(subTreeNode);
                    }
                }
            } else{
                // Without a directory filter no recursion happens, so subdirectory contents never
                // appear in the result.
                for (VFSFile subdir : dirs){
                    currentTreeNode.addChild(new TreeNode<VFSFile>(subdir));
                }
            }
        }
    }

    /**
     * Depth-first search returning the first file node in tree order, or null when the tree
     * contains no file; because scanDirectory puts files before subdirectories, a file directly
     * under a node wins over files deeper down.
     */
    private static VFSFile getFirstFile(TreeNode<VFSFile> node) throws VFSException{
        VFSFile file = null;
        for (TreeNode<VFSFile> child : node.getChilds()){
            if (child.getContent().isFile()){
                return child.getContent();
            }

            // A directory child without files yields null and the search continues with the next
            // child.
            file = getFirstFile(child);
            if (file != null){
                break;
            }
        }
        return file;
    }

    /**
     * Scans baseDir, writes the result to os as XML, ZIP or the raw bytes of the first found file,
     * or answers an existence check, and then applies the configured deletions. Throws
     * NoDataFoundException for the no-data cases below and closes os in every branch that writes
     * output.
     */
    static void processInput(IBISPluginPropertyHandler ph, IBISPluginPropertyHandler sph, VFSFile
            baseDir, String directoryPattern, String fileName, OutputStream os) throws VelnonexException, IOException, XMLStreamException {
        Tracer.debug("processInput");
        // The directory must exist before any filter is built; a null directory is reported as
        // "(null)".
        if (baseDir == null || !baseDir.exists()) {
            throw new VelnonexException("VFS.MissingDirectory", baseDir != null ? baseDir.getAbsolutePath() : "(null)");
        }
        VFSFileFilter fileFilter;
        Wildcard wc = null;
        // In regular expression mode wc stays null, so alphabetic sorting receives a null wildcard
        // and scanDirectory gets no wildcard either.
        if (ph.getBoolProperty("vfs.regexpMode")) {
            fileFilter = new RegexpFileFilter(
                    fileName, ph.getBoolProperty("vfs.invertSelection"));
        } else {
            wc = new Wildcard(fileName);
            fileFilter = new WildcardFileFilter(
                    wc, ph.getBoolProperty("vfs.invertSelection"));
        }
        VFSFileFilter directoryFilter = null;
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Directory pattern: " + directoryPattern);
        }
        // A directory filter is only built when the pattern contains '*' or '?'; a plain directory
        // name leaves it null, which disables both directory filtering and recursion in
        // scanDirectory.
        if (directoryPattern.indexOf('*') != -1 || directoryPattern.indexOf('?') != -1) {
            directoryFilter = new WildcardDirectoryFilter(directoryPattern);
        }
        //reset the limit number unless XML or ZIP data style is used
        if (!ph.isProperty("vfs.dataStyle", "XML") && !ph.isProperty("vfs.dataStyle", "ZIP")){
            ph.setProperty(LIMIT_NUMBER);
        }
        // Either limit set to zero or a negative value is ignored by LimitFilter.accept.
        LimitFilter limitFilter = new LimitFilter(
                ph.get(LIMIT_NUMBER).integerValue(), ph.get(LIMIT_SIZE).longValue());

        // Any sort value other than "alpha" or "time", including the default "unsorted", leaves
        // the comparator null.
        String sort = ph.getProperty("vfs.sort", "unsorted");
        boolean ascOrder = ph.getBoolProperty("vfs.ascending");
        if (Tracer.isDebugEnabled()){
            Tracer.debug("Sort: " + sort + " Order asc: " + ascOrder);
        }
        Comparator<? super VFSFile> comparator = null;
        if ("alpha".equals(sort)){
            comparator = new WildcardComparator(wc, ascOrder);
        } else if ("time".equals(sort)){
            comparator = new VFSTimestampComparator(ascOrder);
        }

        Tracer.debug("scan directory");
        boolean directoriesIncluded = ph.getBoolProperty("vfs.directories");

        // The root node holds baseDir itself; isRoot checks in the delete and prune helpers keep
        // this node from being deleted as an emptied directory.
        TreeNode<VFSFile> resultNode = new TreeNode<VFSFile>(baseDir);
        // A fresh flag and, above, a fresh LimitFilter per call, because both carry counts from
        // one scan.
        LimitReached limitReached = new LimitReached();
        scanDirectory(resultNode, directoryFilter, fileFilter, limitFilter, comparator, limitReached, directoriesIncluded,wc);

        //no data if
        //- directoriesIncluded is set but nothing is added to the response structure
        //- directoriesIncluded is not set, no file is found and the limit is reached
        VFSFile file = getFirstFile(resultNode);
        // With directories included, any child, even a single empty directory, counts as data.
        if (directoriesIncluded){
            if (!resultNode.hasChilds()){
                throw new NoDataFoundException("VFS.NoFilesMatchingFilter");
            }
        } else{
            // Without directories, an empty result only raises an error when the limit cut it
            // short; when nothing simply matched, processing continues with file null.
            if (file == null && limitReached.limitReached){
                throw new NoDataFoundException("VFS.NoFilesMatchingLimitFilter");
            }
            // Removes directory nodes left without children, working bottom-up; the root is kept.
            detachEmptyDirectories(resultNode);
        }

        // Normal mode when neither existence-check flag is set; otherwise the result only answers
        // whether a file exists.
        if (!ph.getBoolProperty("CheckNotExists") && !ph.getBoolProperty("CheckNotExistsXML")) {
            if (file != null){
                // The XML and ZIP branches write the whole tree, while the raw data branch below
                // sends only the single file found by getFirstFile.
                if (ph.isProperty("vfs.dataStyle", "XML")){
                	Tracer.debug("XML output");
                    boolean withData = ph.getBoolProperty("vfs.xml.data");
                    if (Tracer.isDebugEnabled()){
                        Tracer.debug("Process with data: " + withData);
                    }
                    // UTF-8 writer around os; closing the writer also finishes the output for the
                    // caller.
                    VFSXMLWriter writer = new VFSXMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), "");
                    writer.write(resultNode, withData);
                    writer.close();
                } else if (ph.isProperty("vfs.dataStyle", "ZIP")){
                	Tracer.debug("ZIP output");
                    // The charset name comes from vfs.zip.encoding, default UTF-8; an unknown name
                    // makes Charset.forName throw before anything is written.
                    Charset charset = Charset.forName(ph.getProperty("vfs.zip.encoding", "UTF-8"));
                    if (Tracer.isDebugEnabled()){
                        Tracer.debug("ZIP charset: " + charset);
                    }
                    VFSZipOutputStream zos = new VFSZipOutputStream(os, charset);
                    zos.write(resultNode);
                    zos.close();
                }  else {
                	Tracer.debug("DATA output");
                    //read the data file(s) to the output stream. Just read first one.
                    if (Tracer.isDebugEnabled()){
                        Tracer.debug("Read file: " + file.getAbsolutePath());
                    }
                    // The raw bytes of the first found file are copied, and os is closed before
                    // the result properties are set.
                    IBISPluginStreamUtils.readStream(file.getInputStream(), os);
                    os.close();

                    //Setting the File properties into ReadFileName & ReadFileDate
                    sph.setProperty("ReadFileName", file.getName());
                    // The read file's timestamp is formatted into ReadFileDate, which
                    // processOutput can pick up later to copy the source timestamp.
                    sph.setProperty("ReadFileDate", TimestampValidatorUtil.getDateFormatted(new Date(file.lastModified())));
                    sph.setProperty(new LongProperty("ReadFileSize", file.length()));
                }
            } else {
                // No file found in normal mode: an empty output is flushed and closed.
                IBISBaseConnector.flushClose(os);
            }
        } else {
            //Need to handle only directory selection, in case of regex/wildcard format the response structure
            //contain only on single child tree node of Root,therefore not checking other cases
            if(ph.isProperty("vfs.dataStyle", "XML") && ph.getBoolProperty("vfs.directories") && ph.getBoolProperty("CheckNotExistsXML")){
            	Tracer.debug("XML output");
                boolean withData = ph.getBoolProperty("vfs.xml.data");
                if (Tracer.isDebugEnabled()){
                    Tracer.debug("Process with data: " + withData);
                }
                VFSXMLWriter writer = new VFSXMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), "");
                writer.write(resultNode, withData);
                writer.close();
            }else{
                // file may be null here, which checkIfFileExists reports as not existing.
                checkIfFileExists(file, ph, os);
            }
        }

        // Deletion runs only after the output has been written, so a failure while writing leaves
        // the source files untouched.
        boolean deleteFiles = ph.getBoolProperty("vfs.delete");
        if (Tracer.isDebugEnabled()){
            Tracer.debug("Delete processed files: " + deleteFiles);
        }
        boolean deleteDirectories = ph.getBoolProperty("vfs.deleteDirectories");
        if (Tracer.isDebugEnabled()){
            Tracer.debug("Delete empty directories: " + deleteDirectories);
        }
        boolean deleteNonEmptyDirectory = ph.getBoolProperty("vfs.forceDirectoryDelete");
        if (Tracer.isDebugEnabled()){
            Tracer.debug("Delete Non empty folder: " + deleteNonEmptyDirectory);
        }
        // XML and ZIP styles delete along the whole tree; forced removal of non-empty directories
        // is only reached when neither vfs.delete nor vfs.deleteDirectories is set; in raw data
        // style only the one delivered file can be deleted.
        if((deleteFiles ||  deleteDirectories)  && (ph.isProperty("vfs.dataStyle", "XML") || ph.isProperty("vfs.dataStyle", "ZIP")) ){
            deleteFiles(resultNode, deleteDirectories, deleteFiles);
         }else if(deleteNonEmptyDirectory && (ph.isProperty("vfs.dataStyle", "XML") || ph.isProperty("vfs.dataStyle", "ZIP"))){
            // Removes the tracked files, the tracked directories and finally the base directory
            // itself.
            deleteNonEmptyFolder(resultNode);
        }else if (deleteFiles && file != null){
            // Missing write permission is reported as an error instead of attempting the delete.
            if (!file.canWrite()){
                throw new VelnonexException("VFS.MissingWritePermissions", file.getAbsolutePath());
            }
            file.delete();
        }
    }

    /**
     * Writes a short document such as <?xml version='1.0'
     * encoding='UTF-8'?><FileExists>true</FileExists> and closes the stream, so nothing can be
     * written to it afterwards.
     */
    private static void writeFileExists(OutputStream outputMessageStream, boolean exists) throws IOException{
        // The text is pure ASCII, so the bytes are the same in any ASCII-compatible default
        // charset.
        StringBuilder buf = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><FileExists>");
        buf.append(exists);
        buf.append("</FileExists>");
        outputMessageStream.write(buf.toString().getBytes());
        outputMessageStream.flush();
        outputMessageStream.close();
    }

    /**
     * A null file means no match: false is written whatever the flags. When a file exists,
     * CheckNotExistsXML writes true, and otherwise CheckNotExists closes an empty stream. If
     * neither flag is set and the file exists, the stream is left as it is. Returns whether a file
     * was found.
     */
    private static boolean checkIfFileExists(VFSFile fileName, IBISPropertyHandler propertyHandler, OutputStream
            outputMessageStream) throws IOException {
        Tracer.debug("checkIfFileExists -> fileName=" + fileName);
        // Existence is taken from the scan result only; no further file system call is made.
        boolean fileExistsFlag = fileName != null;
        Tracer.debug("checkIfFileExists: fileExistsFlag = " + fileExistsFlag);
        //File does not exist => return XML string
        if (!fileExistsFlag) {
            Tracer.debug("File does not exist, return XML string, i.e. start the WF processing");
            writeFileExists(outputMessageStream, false);
        //FileExists XML only set => return XML string
        } else if (propertyHandler.getBoolProperty("CheckNotExistsXML")) {
            Tracer.debug("File exists, return XML string");
            writeFileExists(outputMessageStream, true);
        //File Not Exists only set => No need to provide an XML
        } else if (propertyHandler.getBoolProperty("CheckNotExists")) {
            Tracer.debug("File exists, return empty string, i.e. nothing to do");
            IBISBaseConnector.flushClose(outputMessageStream);
        }
        // Both existence-check callers ignore this value; it only reflects the null check above.
        return fileExistsFlag;
    }

    private static void detachEmptyDirectories(TreeNode<VFSFile> node) throws VelnonexException{
        // Iterates over a copy because detach removes children from the list being walked.
        for (TreeNode<VFSFile> child : new ArrayList<TreeNode<VFSFile>>(node.getChilds())){
            // Only directories are visited, so file nodes are never detached here.
            if (child.getContent().isDirectory()){
                detachEmptyDirectories(child);
            }
        }
        // Post-order: children are pruned first, so a directory whose subdirectories all become
        // empty is itself removed in the same pass.
        if (!node.isRoot() && !node.hasChilds()){
            node.detach();
        }
    }

    /**
     * Deletes the selected directory( after getting its children file names)  and entire files which belongs to that directory
     * @param node
     * @throws VelnonexException
     */
    private static void deleteNonEmptyFolder(TreeNode<VFSFile> node) throws VelnonexException{
        // Depth-first removal of everything in the tree below node and then node itself; entries
        // left out of the tree by the filters are not deleted by this method.
        Tracer.debug("Delete Directory and its entire files : " + node.getContent().getAbsolutePath());
        // A copy of the child list is needed because children are detached during the loop.
        for (TreeNode<VFSFile> child : new ArrayList<TreeNode<VFSFile>>(node.getChilds())){
            if (child.getContent().isFile() && child.getContent() != null){
                child.getContent().delete();
                child.detach();
            }else{
                //recurse into subdirectories
                deleteNonEmptyFolder(child);
            }
        }
        // Runs after all children are processed, so the directory is deleted last, and for the
        // root this deletes the scanned base directory.
        node.getContent().delete();
        node.detach();
    }

    private static void deleteFiles(TreeNode<VFSFile> node, boolean deleteDirectories, boolean
            deleteFiles) throws VelnonexException{
        // Files go only when deleteFiles is set; directories are judged after their children are
        // processed.
        Tracer.debug("Delete Files: " + node.getContent().getAbsolutePath());
        // Iterates a copy since deleted children are detached from the live list.
        for (TreeNode<VFSFile> child : new ArrayList<TreeNode<VFSFile>>(node.getChilds())){
            if (child.getContent().isFile()){
                if (deleteFiles){
                    child.getContent().delete();
                    child.detach();
                }
            } else{
                // Every non-file child is recursed into, even when file deletion is off, so empty
                // directories can still be removed.
                deleteFiles(child, deleteDirectories, deleteFiles);
            }
        }
        // Emptiness is checked on the file system, not in the tree, so a directory still holding
        // files that the filters left out is kept; the root is never removed here.
        if (deleteDirectories && !node.isRoot() && node.getContent().listFiles().size() == 0){
            node.getContent().delete();
            node.detach();
        }
    }

    private static void deleteFilesSMB2(TreeNode<VFSFile> node, boolean deleteDirectories, boolean
            deleteFiles, DiskShare diskShare) throws VelnonexException {
        // Same walk as deleteFiles, but directories are removed through the SMB2 share.
        Tracer.debug("Delete Files: " + node.getContent().getAbsolutePath());
        // Copy of the child list, because deleted files are detached from the live one.
        for (TreeNode<VFSFile> child : new ArrayList<TreeNode<VFSFile>>(node.getChilds())) {
            if (child.getContent().isFile()) {
                if (deleteFiles) {
                    child.getContent().delete();
                    child.detach();
                }
            } else {
                deleteFilesSMB2(child, deleteDirectories, deleteFiles, diskShare);
            }
        }
        // Same emptiness rule as deleteFiles, checked with listFiles on the share.
        if (deleteDirectories && !node.isRoot() && node.getContent().listFiles().isEmpty()) {
            // The false argument is smbj's recursive flag, so the server only removes the
            // directory if it is empty.
            diskShare.rmdir(node.getContent().getAbsolutePath(), false);
        }
    }

    /**
     * Stores inputStream below dir according to vfs.dataStyle: XML and ZIP unpack a whole
     * structure, and any other style writes one file named by fileName. The input stream is closed
     * on every path, including failures.
     */
    static void processOutput(VFSConnector connector, IBISPluginPropertyHandler ph, IBISPluginPropertyHandler sph,
            VFSFileSystem fs, VFSFile dir, String fileName, InputStream inputStream) throws VelnonexException, IOException,
            XMLStreamException {
        try {
            Tracer.debug("processOutput into dir: " + dir.getAbsolutePath());
            // A missing target directory is created only when vfs.mkDirs is set; otherwise the
            // call fails before reading any input.
            boolean mkdirs = ph.getBoolProperty("vfs.mkDirs");
            if (!dir.exists()) {
                if (!mkdirs) {
                    throw new VelnonexException("VFS.MissingDirectory", dir.getAbsolutePath());
                }
                Tracer.debug("Create missing directories.");
                dir.mkdirs();
            }

            // Permission string for new files, default "600" when vfs.permissions is unset.
            VFSFilePermission filePermission = new VFSFilePermission(ph.getProperty("vfs.permissions", "600"));

            if (ph.isProperty("vfs.dataStyle", "XML")){
                Tracer.debug("XML input");
                IBISXMLStreamReader reader = new IBISXMLStreamReader(inputStream);
                // No DiskShare is passed, so checkIfFileExistsInPath does nothing on this path.
                storeDirectory(fs, dir, reader, filePermission, null, ph);
                reader.close();
            } else if (ph.isProperty("vfs.dataStyle", "ZIP")){
                Tracer.debug("ZIP input");
                //zip charset!
                String charset = ph.getProperty("vfs.zip.encoding", "UTF-8");
                Tracer.debug("ZIP charset: " + charset);
                //create a ZIPFile handler to process entries. This needs a Stream reader
                ZipFile zipFile = null;
                // The ZIP reader is closed in finally even when storing an entry fails.
                try{
                    zipFile = new ZipFile(new StreamReadOnlyFile(inputStream), Charset.forName(charset));
                    storeDirectory(fs, dir, zipFile, filePermission, ph);
                } finally{
                    if (zipFile != null){
                        zipFile.close();
                    }
                }
            } else{
                Tracer.debug("DATA input");
                // A file name is only required for the single-file style; XML and ZIP take names
                // from their content.
                if (!StringUtil.isSet(fileName)) {
                    throw new VelnonexException("VFS.MissingFileName");
                }
                VFSFile target;
                Wildcard wc = new Wildcard(fileName);
                // A wildcard in the name is filled with the next counter value for this directory,
                // giving a new file name on each call.
                if (wc.containsWildcard()) {
                    Tracer.debug("Store file using wildcards");
                    String nextWildcardValue = getNextWildcardValue(connector, ph, dir, fileName);
                    // The target path joins the directory and the resolved name with '/'.
                    target = fs.createFile(dir.getAbsolutePath() + '/' + wc.getFileName(nextWildcardValue));
                } else {
                    Tracer.debug("Store static file");
                    target = fs.createFile(dir.getAbsolutePath() + '/' + fileName);
                }

                Tracer.debug("Store file: " + target.getAbsolutePath());
                // An existing target is only an error when neither overwrite nor append is set; if
                // either is set, the append flag alone decides whether data is appended or the
                // file is replaced.
                boolean overwrite = ph.getBoolProperty("vfs.overwrite");
                boolean append = ph.getBoolProperty("vfs.append");
                Tracer.debug("Overwrite: " + overwrite + " Append: " + append);
                if (target.exists() && !overwrite && !append) {
                    throw new VelnonexException("VFS.FileAlreadyExists", target.getAbsolutePath());
                }
                // The permission string is handed to the file system along with the append flag.
                OutputStream os = target.getOutputStream(append, filePermission);

                // The whole input is copied before the stream is closed; the timestamp and size
                // are read only after that.
                IBISPluginStreamUtils.readStream(inputStream, os);
                os.close();
                // Set the Last Modified attribute based on property setting.
                target = fs.createFile(target.getAbsolutePath());
                // A new handle for the written path is fetched just before this, and the timestamp
                // and size below are set and read on that handle.
                VFSConnectorHandler handler = new VFSConnectorHandler();
                // The timestamp depends on the protocol, on vfs.source.lastModified and on
                // ReadFileDate left by a previous read, which defaults to empty when none was set.
                long lastModifiedValue = handler.getLastModifiedTimestampValue(ph.getProperty("vfs.protocol"), ph.getBoolProperty("vfs.source.lastModified"), sph.getProperty("ReadFileDate", ""));
                target.setLastModified(lastModifiedValue);


                //Setting the File properties into WriteFileName, WriteFileDir, WriteFileDate
                sph.setProperty("WriteFileName", target.getName());
                // Result properties for later steps: file name, directory, formatted date and size
                // of the stored file.
                sph.setProperty("WriteFileDir", dir.getAbsolutePath());
                sph.setProperty("WriteFileDate", TimestampValidatorUtil.getDateFormatted(new Date(target.lastModified())));
                sph.setProperty(new LongProperty("WriteFileSize", target.length()));
            }
        } finally {
            // closeQuietly suppresses IOExceptions, so an error on close cannot hide an earlier
            // exception from the try block.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * used if the WriteFileName property contains a wildcard.
     * @param connector
     * @param propertyHandler
     * @param directory
     * @param fileName
     * @return
     * @throws VFSException
     */
    private static String getNextWildcardValue(VFSConnector connector, IBISPluginPropertyHandler propertyHandler, VFSFile
            directory, String fileName) throws VFSException {
        // Counter key built from protocol, host, port and directory, e.g. "sftp" + "host1" + "22"
        // + "/out" gives "sftphost122/out"; unset parts add nothing.
        String wcID = propertyHandler.getProperty("vfs.protocol", "") + propertyHandler.getProperty("vfs.host", "") +
                propertyHandler.getProperty("vfs.port", "") + directory.getAbsolutePath();


        // The counter works on the configured file name containing the wildcard.
        FileCounter fileCounter = new FileCounter(fileName);
        long nextFileCounter;
        // The cache-backed counter is used only when the connector caches counters, the handler is
        // not a remote connector and the controller exists; otherwise the counter file is used.
        if(connector.isCounterCached() && !propertyHandler.isRemoteConnector() && IBISController.isControllerCreated()) {
            nextFileCounter = fileCounter.getNextFileIndex(wcID, connector, ((CacheDataFacade)
                    ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager());
        } else {
            nextFileCounter = fileCounter.getNextFileIndexFromCNTFile(wcID);
        }
        // The counter is returned as decimal text to be placed into the wildcard.
        return String.valueOf(nextFileCounter);
    }

    /**
     * Streams an XML description into files. Directory start tags create and enter a directory,
     * and their end tags go back to the parent. File start tags prepare a file, and base64 text
     * inside Data is decoded into it. A File end tag without data writes an empty file and then
     * applies the timestamp. Tag names are matched on local names only.
     */
    private static void storeDirectory(VFSFileSystem fs, VFSFile dir, IBISXMLStreamReader reader,
            VFSFilePermission filePermission, DiskShare diskShare, IBISPluginPropertyHandler ph) throws VelnonexException{
        // Only the last opened stream is kept here, for the non-Samba close in finally.
        OutputStream os = null;
        // Set as soon as one Samba file is written; from then on the finally block leaves stream
        // closing to the file handles.
        boolean isSambaFile = false;
        try {
            VFSFile currentDir = dir;
            VFSFile currentFile = null;
            // Timestamp chosen for the current file; only values of 0 or more are applied at the
            // end of the file.
            long currentLastModified = 0;
            // -1 means no data has been written yet for the current file.
            long currentLength = -1;
            // True only between a Data start and end tag inside a File.
            boolean dataOpen = false;
            // Last name attribute seen on a Directory or File tag, passed to SambaFile.openFile.
            String fileName = "";
            while (reader.hasNext()){
                int type = reader.next();
                Tracer.debug("Next type: " + type);
                if (type == XMLStreamReader.START_ELEMENT){
                    if ("Directory".equals(reader.getLocalName())){
                        fileName = reader.getAttributeValue(null, "name");
                        // Names are checked before any path is built, so a ".." segment stops
                        // processing before anything is created for it.
                        checkRelativeName(fileName);
                        String path = "";
                        // The path stays empty only when currentDir has become null after climbing
                        // past the top via getParent.
                        if (currentDir != null){
                            path =  currentDir.getAbsolutePath() + '/' + fileName;
                        }
                        Tracer.debug("Storing dir: " + path);
                        currentDir = fs.createFile(path);
                        // mkdirs also creates any missing parents; the new directory becomes the
                        // parent of the following entries.
                        currentDir.mkdirs();
                    } else if ("File".equals(reader.getLocalName())){
                        fileName = reader.getAttributeValue(null, "name");
                        checkRelativeName(fileName);
                        String path = "";
                        if (currentDir != null){
                            path =  currentDir.getAbsolutePath() + '/' + fileName;
                            // With a DiskShare (Samba output) an existing file at the path is
                            // removed first; failures are only logged.
                            checkIfFileExistsInPath(diskShare, path);
                        }
                        Tracer.debug("Storing file: " + path);
                        currentFile = fs.createFile(path);
                        VFSConnectorHandler handler = new VFSConnectorHandler();
                        // The lastModified attribute may be absent, in which case null is passed
                        // to the handler.
                        currentLastModified = handler.getLastModifiedTimestampValue(ph.getProperty("vfs.protocol"), ph.getBoolProperty("vfs.source.lastModified"), reader.getAttributeValue(null, "lastModified"));
                     } else if ("Data".equals(reader.getLocalName())){
                        // A Data tag outside a File element is ignored.
                        if (currentFile != null){
                            dataOpen = true;
                        }
                    }
                } else if (type == XMLStreamReader.CHARACTERS){
                    if (dataOpen){
                        Tracer.debug("Storing data...");
                        File smbFile=null;
                        if(currentFile instanceof SambaFile) {
                            isSambaFile = true;
                            // Samba files are written through an smbj handle opened by name; its
                            // stream is closed here and the handle is closed silently after.
                            smbFile=((SambaFile)currentFile).openFile(fileName);
                            os=smbFile.getOutputStream();
                        }else {
                            os = currentFile.getOutputStream(false, filePermission);
                        }
                        // The element text is read as US-ASCII and decoded from base64; the byte
                        // count returned becomes currentLength, so the File end handler will not
                        // write an empty file over it.
                        currentLength = IBISPluginStreamUtils.readStream(new Base64InputStream(
                                new ReaderInputStream(reader.getTextReader(), "US-ASCII")), os);
                        os.close();
                        if(smbFile!=null) {
                            smbFile.closeSilently();
                        }
                        Tracer.debug("Storing data finished.");
                    }
                } else if (type != XMLStreamReader.END_ELEMENT){
                    //do nothing
                } else if ("Directory".equals(reader.getLocalName())){
                    // Returns to the parent so that following siblings are created at the right
                    // level.
                    currentDir = currentDir.getParent();
                } else if ("File".equals(reader.getLocalName())){
                    // No Data text was written for this file, so an empty file is created and the
                    // entry still exists.
                    if (currentLength < 0){
                        File smbFile=null;
                        try{
                            if(currentFile instanceof SambaFile) {
                                isSambaFile = true;
                                smbFile=((SambaFile)currentFile).openFile(fileName);
                                os=smbFile.getOutputStream();
                            }else {
                                os = currentFile.getOutputStream(false, filePermission);
                            }
                            //no data found, write empty stream
                            os.write(new byte[0]);
                        }finally{
                            // The stream is closed in finally even if writing fails.
                            os.close();
                            if(smbFile!=null) {
                                smbFile.closeSilently();
                            }
                        }
                    }
                    // Applied after the content is written, so the content write does not
                    // overwrite the timestamp.
                    if (currentLastModified >= 0){
                        currentFile.setLastModified(currentLastModified);
                    }
                    // Resets per-file state so the next File element starts clean.
                    currentFile = null;
                    currentLength = -1;
                } else if ("Data".equals(reader.getLocalName())){
                    // Closing Data stops further text from being written to the file.
                    dataOpen = false;
                }
            }
        } catch (VelnonexException ex){
            // Own exceptions pass through unchanged; any other failure, parser errors included, is
            // wrapped with a generic message.
            throw ex;
        } catch (Throwable ex){
            throw new VelnonexException("Error during storing xml content.", ex);
        } finally {
            //Samba streams are closed together with their file handles
            if (!isSambaFile) {
                // Non-Samba streams are closed here as a last resort when an error interrupted the
                // loop.
                IBISPluginStreamUtils.close(os);
            }
        }
    }



    /**
     * Rejects any name with a ".." path segment, split on '/' or '\' and trimmed; e.g. "a/../b"
     * and "a\ ..\b" fail, while "a/..b" and a null name pass.
     */
    private static void checkRelativeName(String name) throws VelnonexException{
        if (name == null){
            return;
        }
        // The pattern is the regular expression [/\\] (either slash) written as a Java string.
        for (String segment : name.split("[/\\\\]")){
            if ("..".equals(segment.trim())){
                throw new VelnonexException("Unable to store entry outside of the target directory: " + name);
            }
        }
    }

    /**
     * Removes an existing file at path on the share before it is rewritten; a null share means
     * nothing is done, and smbj API errors are only logged so storing continues.
     */
    private static void checkIfFileExistsInPath(DiskShare ds,String path) {
        try {
            if(ds != null && ds.fileExists(path)) {
                ds.rm(path);
            }
        } catch (SMBApiException ex) {
            Tracer.error("Failed to remove the file at the given path "+ex.getMessage());
        }
    }

    /**
     * Unpacks every ZIP entry below dir: directory entries become directories, and file entries
     * are copied after their parent directories exist. Entry timestamps greater than zero are
     * applied through the handler.
     */
    private static void storeDirectory(VFSFileSystem fs, VFSFile dir, ZipFile zipFile,
            VFSFilePermission filePermission, IBISPluginPropertyHandler ph) throws VelnonexException{
        OutputStream os = null;
        boolean isSambaFile = false;
        try {
            Enumeration<? extends ZipEntry> en = zipFile.entries();
            while (en.hasMoreElements()){
                ZipEntry entry = en.nextElement();
                // Names are trimmed first, so an entry named only with spaces counts as empty.
                String fileName = entry.getName().trim();
                Tracer.debug("Zip entry: " + fileName);
                // An entry with an empty name fails the whole extraction instead of being skipped.
                if (fileName.isEmpty()){
                    throw new VelnonexException("Unable to extract ZIP entry with file name ''.");
                }
                // Entry names with ".." segments are rejected before any path is built.
                checkRelativeName(fileName);
                VFSFile entryFile = fs.createFile(dir.getAbsolutePath() + '/' + fileName);
                // Existing directories are left untouched; mkdirs also creates missing parents.
                if (entry.isDirectory()){
                    if (!entryFile.exists()){
                        entryFile.mkdirs();
                    }
                } else{
                    // Entries can come without their directory entries, so the parent is created
                    // on demand.
                    if (entryFile.getParent() != null && !entryFile.getParent().exists()){
                        entryFile.getParent().mkdirs();
                    }
                    Tracer.debug("Storing " + entryFile.getAbsolutePath());
                    File smbFile = null;
                    try {
                        if (entryFile instanceof SambaFile) {
                            isSambaFile = true;
                            // Samba entries are written through an smbj handle opened by the entry
                            // name, like in the XML variant.
                            smbFile = ((SambaFile) entryFile).openFile(fileName);
                            os = smbFile.getOutputStream();
                        } else {
                            os = entryFile.getOutputStream(false, filePermission);
                        }
                        // The entry is copied completely before the stream and handle are closed
                        // in finally.
                        IBISPluginStreamUtils.readStream(zipFile.getInputStream(entry), os);
                    }finally{
                        os.close();
                        if (smbFile != null) {
                            smbFile.closeSilently();
                        }
                    }
                    // Set the Last Modified attribute based on property setting.
                    if (entry.getTime() > 0){
                        VFSConnectorHandler handler = new VFSConnectorHandler();
                        long lastModifiedValue = handler.getLastModifiedTimestampValue(ph.getProperty("vfs.protocol"), entry.getTime());
                        entryFile.setLastModified(lastModifiedValue);
                    }
                }
            }
        } catch (VelnonexException ex){
            throw ex;
        } catch (Throwable ex){
            throw new VelnonexException("Error during storing zip content.", ex);
        } finally {
            //Samba streams are closed together with their file handles
            if (!isSambaFile) {
                IBISPluginStreamUtils.close(os);
            }
        }
    }

    /**
     * Accepts files by regular expression on the name only. Directories, and entries whose isFile
     * check throws, are never accepted, even with inverted selection. E.g. with ".*\.xml"
     * inverted, "a.txt" is accepted, "a.xml" is not and a subdirectory is not.
     */
    private static class RegexpFileFilter implements VFSFileFilter{
        private final String regExp;
        private final boolean invertSelection;

        RegexpFileFilter(String regExp, boolean invertSelection){
            this.regExp = regExp;
            this.invertSelection = invertSelection;
        }

        @Override
        public boolean accept(VFSFile file){
            try{
                if (!file.isFile()){
                    return false;
                }
            } catch (Throwable t){
                // Any failure while checking the type is treated as "not a file" so that one bad
                // entry does not stop the scan.
                return false;
            }
            // Only the file name is matched, not the path.
            boolean res = IBISRegExp.match(regExp, file.getName());
            // Inversion applies only to the name match, after the type check.
            if (invertSelection){
                res = !res;
            }
            return res;
        }
    }

    /**
     * Same rules as the regular expression filter, but the name is matched by the wildcard; the
     * wildcard is shared with the comparator and scanDirectory.
     */
    public static class WildcardFileFilter implements VFSFileFilter{
        private final Wildcard wc;
        private final boolean invertSelection;

        public WildcardFileFilter(Wildcard wc, boolean invertSelection){
            this.wc = wc;
            this.invertSelection = invertSelection;
        }

        @Override
        public boolean accept(VFSFile file){
            try{
                if (!file.isFile()){
                    return false;
                }
            } catch (Throwable t){
                return false;
            }
            // Matched on the bare name; inversion flips only this result, never the directory
            // exclusion above.
            boolean res = wc.match(file.getName());
            if (invertSelection){
                res = !res;
            }
            return res;
        }
        
        /**
         * Gives access to the wildcard used for matching.
         */
        public Wildcard getWc(){
			return wc;
		}
    }

    /**
     * Stateful filter that counts every file it is asked about and rejects once the running count
     * or total size exceeds a limit, so each scan needs a new instance.
     */
    public static class LimitFilter implements VFSFileFilter{
        /**
         * Zero or negative disables the number check.
         */
        private final int fileLimit;
        /**
         * Zero or negative disables the size check.
         */
        private final long sizeLimit;
        /**
         * Grows on every call, so once the limit is passed every later call is rejected as well.
         */
        private int fileNumber;
        /**
         * Running sum of the lengths checked so far, including the rejected file's length.
         */
        private long fileSize;

        /**
         * Only stores the limits; the counters start at zero.
         */
        public LimitFilter(int fileLimit, long sizeLimit){
            if (Tracer.isDebugEnabled()){
                Tracer.debug("Limit filter number: " + fileLimit + " size: " + sizeLimit);
            }
            this.fileLimit = fileLimit;
            this.sizeLimit = sizeLimit;
        }

        @Override
        public boolean accept(VFSFile file){
            // The debug output itself can fail on a file and is then skipped without affecting the
            // decision.
            if (Tracer.isDebugEnabled()){
                try{
                    Tracer.debug("Current values number: " + fileNumber + " size: " + fileSize);
                    Tracer.debug("Limit test " + file.getAbsolutePath() + " " + file.length());
                } catch (Throwable t){
                    //do nothing
                }
            }
            // E.g. limit 3: calls one to three return true, the fourth raises the count to 4 and
            // returns false.
            if (fileLimit > 0){
                fileNumber++;
                if (fileNumber > fileLimit){
                    Tracer.debug("Number limit reached.");
                    return false;
                }
            }
            // E.g. limit 100 with lengths 40, 50 and 30: sums 40 and 90 pass, 120 is rejected.
            if (sizeLimit > 0){
                try{
                    // If the length cannot be read, the file adds nothing to the size total.
                    fileSize += file.length();
                } catch (Throwable t){
                    //do nothing
                }
                if (fileSize > sizeLimit){
                    Tracer.debug("Size limit reached.");
                    return false;
                }
            }
            // Reached only when every active limit still holds.
            return true;
        }
    }

    /**
     * baseDir must be a SambaFile. The share is closed in the finally block, so it cannot be
     * reused after this call. Every exception, including no-data results, is rethrown wrapped in
     * an VelnonexException.
     */
    public static void processSamba2Input(IBISPluginPropertyHandler ph, IBISPluginPropertyHandler sph, VFSFile
            baseDir, String directoryPattern, String fileName, OutputStream os) throws VelnonexException {
        // Works like processInput but through the share. The directory is checked with
        // folderExists, and only XML and ZIP styles may include directories. An empty tree raises
        // no error while the limit has not been reached, and no forced directory removal is
        // offered. Raw data is read through an smbj handle.
        Tracer.debug("processSamba2Input()... ");

        // The cast makes a SambaFile base directory a precondition; its file system supplies the
        // share and the directory name.
        SambaFile sambaFile=(SambaFile)baseDir;
        SambaFileSystem sambaFileSystem=sambaFile.getFileSystem();
        DiskShare diskShare=sambaFileSystem.getDiskShare();

        // An unset directory name skips the existence check.
        String dirName=sambaFileSystem.getDirName();
        try {
            //the directory is checked on the share by its directory name
            if(StringUtil.isSet(dirName)) {
                try {
                    // An smbj API error during the check is reported the same way as a missing
                    // folder; both report the directory pattern, not the share directory.
                    if(!diskShare.folderExists(dirName)) throw new VelnonexException("VFS.MissingDirectory",directoryPattern);
                } catch(SMBApiException smbException) {
                    throw new VelnonexException("VFS.MissingDirectory",directoryPattern);
                }
            }

            VFSFileFilter fileFilter;
            Wildcard wc = null;
            // Filters are built exactly as in processInput, with wc null in regular expression
            // mode.
            if (ph.getBoolProperty("vfs.regexpMode")) {
                fileFilter = new RegexpFileFilter(
                        fileName, ph.getBoolProperty("vfs.invertSelection"));
            } else {
                wc = new Wildcard(fileName);
                fileFilter = new WildcardFileFilter(
                        wc, ph.getBoolProperty("vfs.invertSelection"));
            }
            VFSFileFilter directoryFilter = null;
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Directory pattern: " + directoryPattern);
            }
            // As in processInput, only '*' or '?' in the pattern creates a directory filter.
            if (directoryPattern.indexOf('*') != -1 || directoryPattern.indexOf('?') != -1) {
                directoryFilter = new WildcardDirectoryFilter(directoryPattern);
            }
            //reset the limit number unless XML or ZIP data style is used
            if (!ph.isProperty("vfs.dataStyle", "XML") && !ph.isProperty("vfs.dataStyle", "ZIP")){
                // Same limit handling as processInput.
                ph.setProperty(LIMIT_NUMBER);
            }
            LimitFilter limitFilter = new LimitFilter(
                    ph.get(LIMIT_NUMBER).integerValue(), ph.get(LIMIT_SIZE).longValue());

            String sort = ph.getProperty("vfs.sort", "unsorted");
            boolean ascOrder = ph.getBoolProperty("vfs.ascending");
            if (Tracer.isDebugEnabled()){
                Tracer.debug("Sort: " + sort + " Order asc: " + ascOrder);
            }
            Comparator<? super VFSFile> comparator = null;
            if ("alpha".equals(sort)){
                comparator = new WildcardComparator(wc, ascOrder);
            } else if ("time".equals(sort)){
                comparator = new VFSTimestampComparator(ascOrder);
            }

            Tracer.debug("scan directory");
            boolean directoriesIncluded = ph.getBoolProperty("vfs.directories");
            //no directories in data style mode!
            if (!ph.isProperty("vfs.dataStyle", "XML") && !ph.isProperty("vfs.dataStyle", "ZIP")){
                // Raw data output never includes directories, whatever vfs.directories says.
                directoriesIncluded = false;
            }

            // The root holds the base directory, which the delete helpers never remove as an
            // emptied directory.
            TreeNode<VFSFile> resultNode = new TreeNode<VFSFile>(baseDir);
            LimitReached limitReached = new LimitReached();
            // The same recursive scan as the local variant, with shared limit state.
            scanDirectory(resultNode, directoryFilter, fileFilter, limitFilter, comparator,limitReached, directoriesIncluded,wc);

            //no data if no file is found and the limit is reached
            VFSFile file = getFirstFile(resultNode);

            // Nothing found without reaching the limit raises no error; in normal mode nothing is
            // then written.
            if (file == null){
                if (limitReached.limitReached){
                    throw new NoDataFoundException("VFS.NoFilesMatchingLimitFilter");
                }
            }

            // Normal mode versus existence-check mode, as in processInput.
            if (!ph.getBoolProperty("CheckNotExists") && !ph.getBoolProperty("CheckNotExistsXML")) {
                if (file != null) {
                    if (ph.isProperty("vfs.dataStyle", "XML")) {
                        Tracer.debug("XML output");
                        boolean withData = ph.getBoolProperty("vfs.xml.data");
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Process with data: " + withData);
                        }
                        // Unlike processInput, the directory pattern is passed to the XML writer
                        // instead of an empty string.
                        VFSXMLWriter writer = new VFSXMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8),directoryPattern);
                        writer.write(resultNode, withData);
                        writer.close();
                    } else if (ph.isProperty("vfs.dataStyle", "ZIP")) {
                        Tracer.debug("ZIP output");
                        Charset charset = Charset.forName(ph.getProperty("vfs.zip.encoding", "UTF-8"));
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("ZIP charset: " + charset);
                        }
                        VFSZipOutputStream zos = new VFSZipOutputStream(os, charset);
                        zos.write(resultNode);
                        zos.close();
                    } else {
                        Tracer.debug("DATA output");
                        //read the data file(s) to the output stream. Just read first one.
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Read file: " + file.getAbsolutePath());
                        }
                        // The first found file is opened with a null name and read through the
                        // smbj handle.
                        File smbFile = ((SambaFile) file).openFile(null);
                        IBISPluginStreamUtils.readStream(smbFile.getInputStream(), os);

                        os.close();
                        // The handle is closed after the output stream, silently.
                        smbFile.closeSilently();
                        //Setting the File properties into ReadFileName & ReadFileDate
                        sph.setProperty("ReadFileName", file.getName());
                        sph.setProperty("ReadFileDate", TimestampValidatorUtil.getDateFormatted(new Date(file.lastModified())));
                        sph.setProperty(new LongProperty("ReadFileSize", file.length()));

                    }
                }
            } else {
                //Need to handle only directory selection, in case of regex/wildcard format the response structure
                //contain only on single child tree node of Root,therefore not checking other cases
                if(ph.isProperty("vfs.dataStyle", "XML") && ph.getBoolProperty("vfs.directories") && ph.getBoolProperty("CheckNotExistsXML")){
                    Tracer.debug("XML output");
                    boolean withData = ph.getBoolProperty("vfs.xml.data");
                    if (Tracer.isDebugEnabled()){
                        Tracer.debug("Process with data: " + withData);
                    }
                    // Same writer construction as in the normal XML branch.
                    VFSXMLWriter writer = new VFSXMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8),directoryPattern);
                    writer.write(resultNode, withData);
                    writer.close();
                }else{
                    // Same true or false answer as the local variant.
                    checkIfFileExists(file, ph, os);
                }

            }

            // Only file and empty-directory deletion exist for this variant.
            boolean deleteFiles = ph.getBoolProperty("vfs.delete");
            Tracer.debug("Delete processed files: " + deleteFiles);
            boolean deleteDirectories = ph.getBoolProperty("vfs.deleteDirectories");
            Tracer.debug("Delete empty directories: " + deleteDirectories);

            // XML and ZIP styles delete along the tree, with directories removed through the
            // share.
            if ((deleteFiles || deleteDirectories) && (ph.isProperty("vfs.dataStyle", "XML") || ph.isProperty("vfs.dataStyle", "ZIP"))) {
                deleteFilesSMB2(resultNode, deleteDirectories, deleteFiles, diskShare);
            } else if (file != null && deleteFiles) {
                // Write permission is checked before the single raw data file is deleted.
                if (!file.canWrite()){
                    throw new VelnonexException("VFS.MissingWritePermissions", file.getAbsolutePath());
                }
                file.delete();
            }
        } catch (Exception ex) {
            // Only logged at debug level; the wrapped exception below carries the cause.
            Tracer.debug("Exception in processSamba2Input()" + ex.getMessage());
            throw new VelnonexException("Exception in processing Samba2 Input Connector request", ex);
        } finally {
            // Runs on success and failure: the file information is cleared and the share is closed
            // if still connected, so it cannot be used after this call.
            sambaFile.clearInfo();
            if (diskShare != null && diskShare.isConnected()) {
                try {
                    diskShare.close();
                } catch (Exception ex) {
                    // Errors on closing the share are only logged so they cannot replace an
                    // earlier exception.
                    Tracer.debug("Exception in processSamba2Input()" + ex.getMessage());
                }
            }
        }
    }

    /**
     * Stores inputStream on an SMB2 share; dir must be a SambaFile. Safe writing stores the data
     * under name + ".tmp", transfers it to the real name, sets the result properties and then
     * removes the temporary file. Appending writes each chunk at the current end of the file.
     */
    static void processSamba2Output(VFSConnector connector, IBISPluginPropertyHandler ph, IBISPluginPropertyHandler sph,
            VFSFileSystem fs, VFSFile dir, String fileName, InputStream inputStream) throws VelnonexException, IOException,
            XMLStreamException {
        Tracer.debug("processSamba2Output()... ");
        // Safe writing is off unless vfs.output.file.safe.writing is set.
        boolean safeWriting = ph.getBoolProperty("vfs.output.file.safe.writing");
        // smbj handle of the file being written; the finally block only closes resources when this
        // was created.
        File file = null;
        OutputStream os = null;
        // Directory handling matches processOutput.
        try {
            Tracer.debug("processSamba2Output into dir: " + dir.getAbsolutePath());
            boolean mkdirs = ph.getBoolProperty("vfs.mkDirs");
            if (!dir.exists()) {
                if (!mkdirs) {
                    throw new VelnonexException("VFS.MissingDirectory", dir.getAbsolutePath());
                }
                Tracer.debug("Create missing directories.");
                dir.mkdirs();
            }

            // The cast requires dir to be a Samba file; its file system provides the share and
            // directory name.
            SambaFileSystem sambaFileSystem = ((SambaFile) dir).getFileSystem();
        
            DiskShare diskShare = sambaFileSystem.getDiskShare();

            // Default permission "600"; for SMB2 it is only passed on to the XML and ZIP storing.
            VFSFilePermission filePermission = new VFSFilePermission(ph.getProperty("vfs.permissions", "600"));

            if (ph.isProperty("vfs.dataStyle", "XML")) {
                Tracer.debug("XML input");
                IBISXMLStreamReader reader = new IBISXMLStreamReader(inputStream);
                // The share is passed so that files already at a path are removed before being
                // rewritten.
                storeDirectory(fs, dir, reader, filePermission, diskShare, ph);
                reader.close();
            } else if (ph.isProperty("vfs.dataStyle", "ZIP")) {
                Tracer.debug("ZIP input");
                //zip charset!
                String charset = ph.getProperty("vfs.zip.encoding", "UTF-8");
                // The encoding defaults to UTF-8 when vfs.zip.encoding is unset.
                Tracer.debug("ZIP charset: " + charset);
                //create a ZIPFile handler to process entries. This needs a Stream reader
                ZipFile zipFile = new ZipFile(new StreamReadOnlyFile(inputStream), Charset.forName(charset));
                // Entries are stored through the same helper as processOutput.
                storeDirectory(fs, dir, zipFile, filePermission, ph);
                zipFile.close();
            } else {

                Tracer.debug("DATA input");
                // A file name is required only for single-file storing.
                if (!StringUtil.isSet(fileName)) {
                    throw new VelnonexException("VFS.MissingFileName");
                }
                SambaFile sambaFile;

                Wildcard wc = new Wildcard(fileName);
                // A wildcard name gets the next counter value, as in processOutput.
                if (wc.containsWildcard()) {
                    Tracer.debug("Store file using wildcards");
                    String nextWildcardValue = getNextWildcardValue(connector, ph, dir, fileName);
                    sambaFile = (SambaFile) fs.createFile(dir.getAbsolutePath() + '/' + wc.getFileName(nextWildcardValue));
                } else {
                    Tracer.debug("Store static file");
                    sambaFile = (SambaFile) fs.createFile(dir.getAbsolutePath() + '/' + fileName);
                }

                // From here sambaFile holds the final name, while the temporary name is derived
                // from it.
                Tracer.debug("Store file: " + sambaFile.getAbsolutePath());
                /*
                 * when safeWriting flag is true we need to append '.tmp' to the processing file name and
                 * later on remote copying it to actual file final destination path, then finally will delete
                 * this temporary file.
                 */
                String tempFileName = safeWriting ? sambaFile.getName() + ".tmp" : fileName;
                // With safe writing the temporary name is e.g. "report.csv.tmp" for the target
                // "report.csv"; without it no temporary name exists.
                String renamedFile = safeWriting ? tempFileName : null;
                // The same overwrite and append flags as processOutput, mapped to an SMB2 create
                // disposition below.
                boolean overwrite = ph.getBoolProperty("vfs.overwrite");
                boolean append = ph.getBoolProperty("vfs.append");
                Tracer.debug("Overwrite: " + overwrite + " Append: " + append);
                // Existence is checked with the configured file name; an existing file is an error
                // unless overwrite or append is set.
                if (sambaFile.fileExists(fileName) && !overwrite && !append) {
                    throw new VelnonexException("VFS.FileAlreadyExists", sambaFile.getAbsolutePath());
                }

                // FILE_OVERWRITE_IF creates or truncates, FILE_OPEN_IF opens or creates, and
                // FILE_CREATE fails if the file exists; overwrite takes priority when both flags
                // are set.
                SMB2CreateDisposition smb2CreateDisposition;
                if (overwrite) smb2CreateDisposition = SMB2CreateDisposition.FILE_OVERWRITE_IF;
                else if (append) smb2CreateDisposition = SMB2CreateDisposition.FILE_OPEN_IF;
                else smb2CreateDisposition = SMB2CreateDisposition.FILE_CREATE;

                // Writes go to the temporary name when safe writing, otherwise directly to the
                // final name.
                String effectiveFileName = safeWriting ? renamedFile : sambaFile.getName();

                // E.g. share directory "in" and name "report.csv.tmp" give "in\report.csv.tmp";
                // without a directory name the file name is used alone.
                String absFilePath = getAbsoluteFilePath(sambaFileSystem.getDirName(), effectiveFileName);

                // The safeWriting flag is passed on to the share file creation.
                file = sambaFile.createFile(diskShare ,smb2CreateDisposition, absFilePath, safeWriting);

                // Second handle on the same path, used for its length while appending and for the
                // timestamp and size afterwards.
                VFSFile vfsFile = new SambaFile(sambaFileSystem, absFilePath, ph.getProperty("AccessMask"));

                // Appending uses explicit offsets because the write call needs a position.
                if (append){
                    // 32 KB chunk buffer, reused below for copying the temporary file.
                    byte[] readBytes = new byte[32 * 1024];

                    // The parameter is replaced by the buffered wrapper, so the close in finally
                    // closes the wrapper.
                    inputStream = new BufferedInputStream(inputStream,32 * 1024);
                    int readLen;
                    // Reads until end of stream; each chunk may be shorter than the buffer.
                    while ((readLen = inputStream.read(readBytes)) != -1){
                        // The offset is re-read before every chunk so that each chunk lands at the
                        // current end of the file; e.g. an existing 100-byte file gets the first
                        // 32768-byte chunk at offset 100.
                        long fileSize = vfsFile.length();
                        // Samba 2 Write method
                        file.write(readBytes, fileSize, 0, readLen);
                    }
                    // After the temporary file is complete, its content is appended to the real
                    // target.
                    if (safeWriting) {
                        // appending the temporary file's content to the end of the target file
                        String targetPath = getAbsoluteFilePath(sambaFileSystem.getDirName(), sambaFile.getName());
                        // The target is opened with the same disposition as the temporary file.
                        File targetFile = sambaFile.createFile(diskShare, smb2CreateDisposition, targetPath, true);
                        try {
                            // The start offset is read once and then advanced locally by each
                            // written length.
                            long targetOffset = new SambaFile(sambaFileSystem, targetPath, ph.getProperty("AccessMask")).length();
                            InputStream tempStream = file.getInputStream();
                            try {
                                while ((readLen = tempStream.read(readBytes)) != -1){
                                    targetFile.write(readBytes, targetOffset, 0, readLen);
                                    targetOffset += readLen;
                                }
                            } finally {
                                // The temporary file's input stream is always closed, even if a
                                // write fails.
                                IOUtils.closeQuietly(tempStream);
                            }
                        } finally {
                            // The target handle is released even when copying fails.
                            targetFile.closeSilently();
                        }
                    }
                } else{

                    // Without append the stream is written from the start of the handle.
                    os = file.getOutputStream();
                    IBISPluginStreamUtils.readStream(inputStream, os);
                    // Flushed so the full content is on the server before the copy below.
                    os.flush();
                    // With safe writing the finished temporary file is copied on the server to the
                    // final name, opened with the same disposition.
                    if (safeWriting) {
                        // remote copying the temporary file to the target file
                        file.remoteCopyTo(sambaFile.createFile(diskShare,smb2CreateDisposition,getAbsoluteFilePath(sambaFileSystem.getDirName(), sambaFile.getName()),true));
                    }
                }

                // Set the Last Modified attribute based on property setting.
                VFSConnectorHandler handler = new VFSConnectorHandler();
                // The timestamp is chosen as in processOutput, from the protocol, the
                // source-timestamp flag and any ReadFileDate.
                long lastModifiedValue = handler.getLastModifiedTimestampValue(ph.getProperty("vfs.protocol"), ph.getBoolProperty("vfs.source.lastModified"), sph.getProperty("ReadFileDate", ""));
                vfsFile.setLastModified(lastModifiedValue);

                //Setting the File properties into WriteFileName, WriteFileDir, WriteFileDate
                sph.setProperty("WriteFileName", sambaFile.getName());
                // The result properties report the final name from sambaFile, while date and size
                // come from vfsFile, the handle on absFilePath.
                sph.setProperty("WriteFileDir", dir.getAbsolutePath());
                sph.setProperty("WriteFileDate", TimestampValidatorUtil
                        .getDateFormatted(new Date(vfsFile.lastModified())));
                sph.setProperty(new LongProperty("WriteFileSize", vfsFile.length()));
                // Done before the temporary file is removed.
                sambaFile.clearInfo();

                // The temporary path is removed only after all result properties have been read.
                if (safeWriting) {
                    // delete the temporary processing file
                    diskShare.rm(absFilePath);
                }
            }
        }catch (Buffer.BufferException e) {
            // smbj buffer errors are wrapped as a safe writing failure; other exceptions propagate
            // unchanged.
            throw new VelnonexException("Safe Writing failed ", e);
        } finally {
            // Handles and streams are closed only when the share file was created; earlier
            // failures leave inputStream open here.
            if (file != null) {
                file.closeSilently();
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(os);
            }
        }
    }



    /**
     * Joins a share directory and file name with FILE_SEPERATOR; an unset directory name means the
     * file sits at the share root.
     */
    private static String getAbsoluteFilePath(String directoryName, String effectiveFileName) {
        if (StringUtil.isSet(directoryName)){
            return directoryName + FILE_SEPERATOR + effectiveFileName;
        }
        // E.g. an unset directory name with "report.csv" returns "report.csv".
        return effectiveFileName;
    }
}
