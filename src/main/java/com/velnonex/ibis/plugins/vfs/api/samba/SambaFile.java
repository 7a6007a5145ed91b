/*
 * Represents one path on an SMB disk share through smbj and answers the VFS questions about it:
 * existence, type, size, last write time, read and write rights, listing, deletion and directory
 * creation. Type, size and time come from two concurrent caches that every file derived through
 * the private constructor shares: a per-path info map and a directory listing filled once. Lookups
 * fall back to the share's file information when the listing has no entry. Rights checks instead
 * open the entry on the server with the needed access mask plus the masks from accessLevel, and
 * report access denied as false. Files made by the file system use its directory name for
 * directory-level calls and their own path for per-entry lookups. Derived files have no file
 * system and use their own path for both.
 */
package com.velnonex.ibis.plugins.vfs.api.samba;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.velnonex.ibis.plugins.vfs.VFSUtils;
import com.velnonex.ibis.plugins.vfs.Wildcard;
import com.velnonex.ibis.plugins.vfs.api.VFSAbstractFile;
import com.velnonex.ibis.plugins.vfs.api.VFSAccessDeniedException;
import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.VFSFileNotFoundException;
import com.velnonex.ibis.plugins.vfs.api.VFSFilePermission;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jcifs.smb.SmbAuthException;

public class SambaFile extends VFSAbstractFile {

    /**
     * Debug lines in exists, canReadWriteFile, getParent and getAccessMask go through this tracer,
     * and failed lookups log a warning or an error.
     */
    private final IBISTracer tracer = IBISTracer.getTracer(SambaFile.class);
    /**
     * Set only by the public constructor; files built by the private constructor keep it null,
     * which makes getDirName fall back to the file's own absolute path.
     */
    private SambaFileSystem fileSystem;
    private final DiskShare diskShare;
    /**
     * Comma-separated AccessMask constant names parsed by getAccessMask; null means
     * MAXIMUM_ALLOWED is requested.
     */
    private final String accessLevel;

    /**
     * This map stores file information keyed by the file path. It is
     * populated lazily as needed.
     */
    private final Map<String, SambaFileInfo> allFileInfo;

    /**
     * This map stores cached directory listing entries keyed by the entry's path (see listingKey).
     * It is populated on the first file information lookup and reused for subsequent lookups.
     */
    private final Map<String, FileIdBothDirectoryInformation> cachedDirectoryListings;

    /**{@value}*/
    public static final String SEPARATOR = "\\";

    private static final String PATH_SEPARATOR = File.separator;

    /**
     * Starts a fresh pair of empty caches, so separately constructed files never see each other's
     * cached entries.
     */
    public SambaFile(SambaFileSystem fileSystem, String absPath, String accessLevel) {
        super(absPath);
        this.diskShare = fileSystem.getDiskShare();
        this.fileSystem = fileSystem;
        this.accessLevel = accessLevel;
        this.allFileInfo = new ConcurrentHashMap<>();
        this.cachedDirectoryListings = new ConcurrentHashMap<>();
    }

    /**
     * Hands the caller's cache maps to the new file by reference, so parents, listed children and
     * filtered children all read and fill the same entries and are all emptied by one clearInfo.
     */
    private SambaFile(DiskShare diskShare, String path, String accessLevel,
                      Map<String, SambaFileInfo> allFileInfoData,
                      Map<String, FileIdBothDirectoryInformation> cachedDirectoryListingsData) {
        super(path);
        this.diskShare = diskShare;
        this.accessLevel = accessLevel;
        this.allFileInfo = allFileInfoData;
        this.cachedDirectoryListings = cachedDirectoryListingsData;
    }

    @Override
    public VFSFile getParent() throws VFSException {
        // An empty name marks the share root, which has no parent.
        if ("".equals(getName())) {
            return null;
        }

        // The parent is built on first use and then reused; a derived parent shares this file's
        // caches, while one from the file system comes from its createFile.
        if (null == parent) {
            tracer.debug("parent is not initialized... " + path.toString());
            parent = null == fileSystem
                    ? new SambaFile(diskShare, path.getParent().toString(), accessLevel, allFileInfo, cachedDirectoryListings)
                    : fileSystem.createFile(path.getParent().toString());
        }

        return parent;
    }

    @Override
    public SambaFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public boolean isDirectory() throws VFSException {
        // For a file made by the file system this is the file system's directory name, so the
        // answer is about that directory rather than about this file's own path.
        String dirName = getDirName();
        if (StringUtil.isNotSet(dirName)) {
            // An unset directory name stands for the share root, which is treated as a directory
            // without asking the server.
            return true;
        }

        // The literal "\\\\" is two backslash characters. listingKey still gives the same key as
        // for the slash-separated path.
        return getFileInfo(dirName.replace("/", "\\\\")).isDirectory();
    }

    private String getDirName() {
        return null == fileSystem ? getAbsolutePath() : fileSystem.getDirName();
    }

    @Override
    public boolean isFile() throws VFSException {
        // True only when the lookup found the entry and it is not a directory; a failed lookup
        // gives false.
        return getFileInfo(getAbsolutePath()).isFileExists();
    }

    @Override
    public boolean canRead() throws VFSException {
        if (!exists()) {
            return false;
        }

        // Each branch adds the right this kind of entry needs and then asks the server by opening
        // the entry with it.
        if (isDirectory()) {
            // Collectors.toUnmodifiableSet tolerates a right that appears both here and in the
            // configured masks, e.g. FILE_READ_DATA listed twice.
            Set<AccessMask> accessMask = Stream.concat(Stream.of(AccessMask.FILE_LIST_DIRECTORY, AccessMask.FILE_TRAVERSE),
                    getAccessMask().stream()).collect(Collectors.toUnmodifiableSet());
            return canReadWriteDirectory(accessMask);
        } else {
            Set<AccessMask> accessMask = Stream.concat(Stream.of(AccessMask.FILE_READ_DATA),
                    getAccessMask().stream()).collect(Collectors.toUnmodifiableSet());
            return canReadWriteFile(accessMask);
        }
    }

    @Override
    public boolean canWrite() throws VFSException {
        if (!exists()) {
            return false;
        }

        // A directory needs rights to add both files and subdirectories; a file needs
        // FILE_WRITE_DATA; the configured masks are added in both cases.
        Set<AccessMask> accessMask = new HashSet<>();
        if (isDirectory()) {
            accessMask.add(AccessMask.FILE_ADD_FILE);
            accessMask.add(AccessMask.FILE_ADD_SUBDIRECTORY);
            accessMask.addAll(getAccessMask());
            return canReadWriteDirectory(accessMask);
        } else {
            accessMask.add(AccessMask.FILE_WRITE_DATA);
            accessMask.addAll(getAccessMask());
            return canReadWriteFile(accessMask);
        }
    }

    private SambaFileInfo getFileInfo(String filePath) {
        // The key is the whole path, so each path has its own entry until clearInfo. The all-false
        // result of a failed lookup is not stored.
        SambaFileInfo info = allFileInfo.get(filePath);
        if (null == info) {
            info = createFileInfo(filePath);
            if (info.isDirectory() || info.isFileExists()) {
                allFileInfo.put(filePath, info);
            }
        }
        return info;
    }

    private SambaFileInfo createFileInfo(String filePath) {
        // Populate cached directory listings if not already done
        if (cachedDirectoryListings.isEmpty()) {
            populateCachedDirectoryListings(filePath);
        }

        // Try to get information from the cached directory listing
        FileIdBothDirectoryInformation fileIdInfo = cachedDirectoryListings.get(listingKey(filePath));

        if (fileIdInfo != null) {
            // A listed entry is a directory when its attributes carry the directory bit, and it
            // counts as an existing file otherwise.
            boolean isDirectory = hasDirectoryAttribute(fileIdInfo.getFileAttributes());
            return new SambaFileInfo(isDirectory,
                    fileIdInfo.getEndOfFile(),
                    fileIdInfo.getLastWriteTime().toEpochMillis(),
                    !isDirectory);
        }

        // Fallback to getting file information from the disk share
        try {
            // Asks the server for this one path; this happens whenever the listing has no entry
            // for it, so repeated misses each cost a round trip unless getFileInfo has stored the
            // result.
            FileAllInformation fileAllInformation = diskShare.getFileInformation(filePath);
            boolean isDirectory = fileAllInformation.getStandardInformation().isDirectory();
            return new SambaFileInfo(isDirectory,
                    fileAllInformation.getStandardInformation().getEndOfFile(),
                    fileAllInformation.getBasicInformation().getLastWriteTime().toEpochMillis(),
                    !isDirectory);
        } catch (SMBApiException e) {
            tracer.warn("Error getting file info for path: " + filePath, e);
            // An all-false, zero-length, zero-time result marks a missing or unreadable entry, so
            // length and lastModified return 0 for it.
            return new SambaFileInfo(false, 0, 0, false);
        }
    }

    private void populateCachedDirectoryListings(String filePath) {
        try {
            // Keys are built the same way lookups are, so "in/data" listed with child "a.txt" is
            // stored under "in/data/a.txt". The "." and ".." entries are stored too. When two
            // names give the same key, the first is kept.
            Map<String, FileIdBothDirectoryInformation> directoryListing = diskShare
                    .list(filePath).stream()
                    .collect(Collectors.toMap(fileId -> listingKey(filePath + "/" + fileId.getFileName()), fileId -> fileId,
                            (existing, replacement) -> existing));
            cachedDirectoryListings.putAll(directoryListing);
        } catch (SMBApiException smbApiException) {
            tracer.error("Error populating cached directory listings for path: " + filePath, smbApiException);
        }
    }

    private boolean hasDirectoryAttribute(long fileAttributes) {
        // Example: attributes with the directory bit set among others give a non-zero AND and so
        // true; any value without that bit gives false.
        return 0 != (fileAttributes & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue());
    }

    private String listingKey(String filePath) {
        // Slashes and backslashes, single or repeated, count as one separator, and a leading or
        // trailing one is dropped. For example, "/in/data/a.txt" gives "in/data/a.txt", so an entry
        // is found only under its own directory.
        return filePath.replaceAll("[/\\\\]+", "/").replaceAll("^/|/$", "");
    }

    /**
     * Opens the entry with FILE_OPEN_IF and the requested rights, and closes it again at once;
     * success means the rights were granted.
     */
    private boolean canReadWriteFile(Set<AccessMask> accessMask) throws VFSException {
        com.hierynomus.smbj.share.File file = null;
        String name = getDirName();
        tracer.debug("canReadWriteFile()... -" + name);
        try {
            // The server is asked on every call, so the answer reflects the current rights.
            Set<SMB2ShareAccess> shareAccesses = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE);
            Set<SMB2CreateOptions> createOptions = EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
            // FILE_OPEN_IF opens an existing entry or creates a missing one; canRead and canWrite
            // call this only after exists returned true.
            file = diskShare.openFile(name, accessMask, null, shareAccesses, SMB2CreateDisposition.FILE_OPEN_IF, createOptions);
            return true;
        } catch (Exception ex) {
            // Only STATUS_ACCESS_DENIED counts as a plain no; every other failure is passed on as
            // a VFSException.
            if (ex instanceof SMBApiException smbApiException) {
                if (NtStatus.STATUS_ACCESS_DENIED == smbApiException.getStatus()) {
                    return false;
                } else {
                    throw (translateException(ex));
                }
            } else {
                throw (translateException(ex));
            }
        } finally {
            if(null != file) {
                file.closeSilently();
            }
        }
    }

    /**
     * Works the same way as canReadWriteFile, but opens the path as a directory with
     * FILE_DIRECTORY_FILE.
     */
    private boolean canReadWriteDirectory(Set<AccessMask> accessMask) throws VFSException {
        Directory directory = null;
        String name = getDirName();
        try {
            Set<SMB2ShareAccess> shareAccesses = new HashSet<>(EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE));
            Set<SMB2CreateOptions> createOptions = new HashSet<>(EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE));
            directory = diskShare.openDirectory(name, accessMask, null, shareAccesses, SMB2CreateDisposition.FILE_OPEN_IF, createOptions);
            return true;
        } catch (Exception ex) {
            if (ex instanceof SMBApiException smbApiException) {
                if (NtStatus.STATUS_ACCESS_DENIED == smbApiException.getStatus()) {
                    return false;
                } else {
                    throw (translateException(ex));
                }
            } else {
                throw (translateException(ex));
            }
        } finally {
            if(null != directory) {
                directory.closeSilently();
            }
        }
    }

    @Override
    public boolean exists() throws VFSException {
        tracer.debug("exists()... ");

        String name = getDirName();
        // Slashes become double backslashes, the same form isDirectory looks up, so both calls use
        // the same cache key.
        name = null != name ? name.replace("/", "\\\\") : null;
        try {
            // A directory is checked on the server on every call; a file is answered from the
            // cached info.
            return isDirectory() ? diskShare.folderExists(name) : getFileInfo(name).isFileExists();
            } catch(SMBApiException smbApiException) {
                NtStatus status = smbApiException.getStatus();
                // Both not-found statuses mean the entry is absent and give false; any other
                // server status is passed on as a VFSException.
                if(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND == status ||
                        NtStatus.STATUS_OBJECT_NAME_NOT_FOUND == status) {
                    // entry not found
                    return false;
                }
                throw (translateException(smbApiException));
            } catch(Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public long lastModified() {
        // Epoch milliseconds from the cached info, so the value stays as first read until
        // clearInfo; a missing entry gives 0.
        return getFileInfo(getAbsolutePath()).lastWriteTime();
    }

    @Override
    public void setLastModified(long lastModified) throws VFSException {
        // The current attributes are read first so they can be written back unchanged with the new
        // time.
        FileAllInformation fileAllInformation = diskShare.getFileInformation(getAbsolutePath());
        FileBasicInformation basicInformation = fileAllInformation.getBasicInformation();
        // DONT_UPDATE leaves creation, last access and change times as they are, so only the last
        // write time changes; the cached info is not touched, so lastModified shows the new time
        // only once nothing was cached or after clearInfo.
        diskShare.setFileInformation(getAbsolutePath(), new FileBasicInformation(
                FileBasicInformation.DONT_UPDATE, FileBasicInformation.DONT_UPDATE, new FileTime(lastModified), FileBasicInformation.DONT_UPDATE, basicInformation.getFileAttributes()
        ));
    }

    @Override
    public long length() {
        // Size in bytes from the cached info; a missing entry gives 0.
        return getFileInfo(getAbsolutePath()).endOfFile();
    }

    @Override
    public List<VFSFile> listFiles(VFSFileFilter filter) throws VFSException {
        // For a file made by the file system this lists the file system's directory; for a derived
        // file, its own path.
        String absPath = getDirName();

        List<VFSFile> fileList = new ArrayList<>();
        List<FileIdBothDirectoryInformation> fileIdList = diskShare.list(absPath);

        if (null != fileIdList && !fileIdList.isEmpty()) {
            fileList.addAll(fileIdList.stream()
                    .filter(fileInfo -> {
                        String fileName = fileInfo.getFileName();
                        // The self and parent entries the server returns are left out so they
                        // never show up as children.
                        return (!".".equals(fileName) && !"..".equals(fileName));
                    })
                    .map(fileInfo -> new SambaFile(diskShare, absPath + "/" +
                            fileInfo.getFileName() ,accessLevel, allFileInfo, cachedDirectoryListings))
                    .toList());
        }

        if (null == filter) {
            return fileList;
        }
        // With a filter, only entries it accepts are kept, and any exception the filter throws is
        // wrapped by translateException.
        List<VFSFile> acceptedList = new ArrayList<>();
        try {
            for (VFSFile file : fileList) {
                if (filter.accept(file)) {
                    acceptedList.add(file);
                }
            }
        } catch (Exception ex) {
            throw translateException(ex);
        }
        return acceptedList;
    }

    @Override
    public void delete() throws VFSException {
        // This file's own path, also for a file that the file system created, whose getDirName is
        // the configured directory.
        String absPath = getAbsolutePath();
        try {
            if (getFileInfo(absPath).isDirectory()) {
                // The second argument removes a directory together with everything under it.
                diskShare.rmdir(absPath, true);
            }
            else {
                diskShare.rm(absPath);
            }
        } catch (Exception ex) {
            throw (translateException(ex));
        }
    }

    @Override
    public void mkdirs() throws VFSException {
        String absPath = getAbsolutePath();
        try {
            // Each prefix of the path is checked and created in turn, so "a/b/c" checks "a", then
            // "a\\b", then "a\\b\\c", with two backslashes at each join. A leading slash gives an
            // empty first segment, which leaves the builder empty, so the next segment starts
            // without a separator.
            String[] dirs = absPath.split("/");
            StringBuilder pathBuilder = new StringBuilder();
            for (String dir : dirs) {
                if(!pathBuilder.isEmpty()) {
                    pathBuilder.append("/");
                }
                pathBuilder.append(dir);
                String currentPath = pathBuilder.toString().replace("/", "\\\\");
                if (!folderExists(currentPath)) {
                    diskShare.mkdir(currentPath);
                }
            }
        } catch (Exception ex) {
            throw (translateException(ex));
        }
    }

    @Override
    public InputStream getInputStream() throws VFSException {
        return null;
    }

    @Override
    public OutputStream getOutputStream(boolean append, VFSFilePermission permissions) throws VFSException {
        return null;
    }

    /**
     * Only jcifs authentication failures become VFSAccessDeniedException, keeping only the
     * message; all other throwables, including smbj errors, are wrapped as plain VFSException.
     */
    private VFSException translateException(Throwable t) {
        if (t instanceof SmbAuthException) {
            return new VFSAccessDeniedException(t.getMessage());
        } else {
            return new VFSException(t);
        }
    }

    @Override
    public Map<Integer, TreeSet<VFSFile>> getFilesMatchingFiltersSorted(List<VFSFileFilter> filters, Comparator<? super VFSFile> comparator, Wildcard wildCard) throws VFSException {
        VFSUtils.WildcardFileFilter wildcardFileFilter = null;

        // create one empty TreeSet per filter given in <filters>, keyed by the filter's hash code
        Map<Integer, TreeSet<VFSFile>> map = new HashMap<>();
        for (VFSFileFilter filter : filters) {
            // When several wildcard filters are given, the last one in the list is used for the
            // server-side pattern.
            if (filter instanceof VFSUtils.WildcardFileFilter wfilter) {
                wildcardFileFilter = wfilter;
            }

            // Sets are keyed by hash code, so filters with equal hash codes share the first set
            // created and receive each other's matches.
            if (map.get(filter.hashCode()) == null) {
                if(comparator == null) {
                    map.put(filter.hashCode(), new TreeSet<>((o1, o2) -> {
                        tracer.debug("File1 " + o1 + " File2 " + o2);
                        return -1;
                    }));
                } else {
                    map.put(filter.hashCode(), new TreeSet<>(comparator));
                }
            }
        }

        // only directories are listed - otherwise return this map containing empty sets only
        if (!isDirectory()) {
            return map;
        }

        String dirName = getDirName();
        // dir empty -> listing root directory
        if (StringUtil.isSet(dirName)) {
            // ensure dir has finishing slash
            dirName = dirName.endsWith("/") ? dirName : dirName + "/";
        }

        List<FileIdBothDirectoryInformation> fileList;
        // optimized listing - using wildcard for filtering
        if (wildcardFileFilter != null) {
            // prepare file name filter / pattern
            Wildcard wildcard = wildcardFileFilter.getWc();
            // Example: prefix "in", a wildcard and postfix ".csv" give "in*.csv"; without a
            // wildcard only prefix and postfix are joined.
            String searchPattern = wildcard.getPrefix() + (wildcard.isContainsWildcard() ? "*" : "") + wildcard.getPostfix();

            // The pattern only narrows what the server returns; every filter is still applied to
            // each entry below.
            fileList = diskShare.list(dirName, searchPattern);
        } else {
            // otherwise, list dir without filtering
            fileList = diskShare.list(dirName);
        }

        try {
            for (FileIdBothDirectoryInformation fileInfo : fileList) {
                String fileName = fileInfo.getFileName();

                // ignore . & ..
                if(fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }

                // add file - based on the filter
                VFSFile vfsFile = new SambaFile(diskShare, dirName + fileName, accessLevel,
                        allFileInfo, cachedDirectoryListings);

                // Each entry is tested against every filter and may end up in several sets.
                for (VFSFileFilter filter : filters) {
                    if (filter.accept(vfsFile)) {
                        map.get(filter.hashCode()).add(vfsFile);
                    }
                }
            }
        } catch (Exception ex) {
            throw translateException(ex);
        }

        return map;
    }

    /**
     * Checks whether the given file exists in the file system's directory.
     * @return true if the file exists, otherwise false.
     */
    public boolean fileExists(String fileName) throws VFSException {
        try {
            // Needs fileSystem, which only the public constructor sets; the name is joined to the
            // file system's directory with a backslash, or used alone when that directory is
            // unset.
            DiskShare sambaDiskShare = fileSystem.getDiskShare();
            String dirName = fileSystem.getDirName();
            String fullPath = StringUtil.isSet(dirName) ? dirName + SEPARATOR + fileName : fileName;
            return sambaDiskShare.fileExists(fullPath);
        } catch (Exception ex) {
            throw (translateException(ex));
        }
    }

    private boolean folderExists(String folderName) throws VFSException {
        try {
            return diskShare.folderExists(folderName);
        } catch (Exception ex) {
            throw (translateException(ex));
        }
    }

    /**
     * Opens absFilePath on the passed share with append rights and the caller's disposition; the
     * caller owns the returned handle and must close it, for example through closeFile. SMB errors
     * are not translated here.
     */
    public com.hierynomus.smbj.share.File createFile(DiskShare diskShare,
                                                     SMB2CreateDisposition smb2CreateDisposition,
                                                     String absFilePath,
                                                     boolean safeWriting) {
        Set<AccessMask> accessMask = new HashSet<>(Set.of(AccessMask.FILE_APPEND_DATA));
        if(safeWriting) {
            // With safeWriting, MAXIMUM_ALLOWED is requested on top of append rights.
            accessMask.add(AccessMask.MAXIMUM_ALLOWED);
        }
        Set<SMB2ShareAccess> shareAccesses = new HashSet<>(EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE));
        Set<SMB2CreateOptions> createOptions = new HashSet<>(EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
        return diskShare.openFile(absFilePath, accessMask,null,shareAccesses, smb2CreateDisposition, createOptions);
    }

    public com.hierynomus.smbj.share.File openFile(String fileName) throws VFSException {

        String absFilePath = null;
        if(null != fileName) {
            // A given name is resolved next to this file: with path "in/a.txt" and name "b.txt"
            // the result is "in/b.txt", then written with two backslashes at the join.
            if(StringUtil.isSet(path.getParent().getPath())) {
                absFilePath = path.getParent().getPath() + "/" + fileName;
            } else {
                absFilePath = fileName;
            }
            absFilePath = absFilePath.replace("/", "\\\\");
        } else {
            // Without a name this file itself is opened, so it must exist as a file and be
            // readable, or a not-found or access-denied exception is thrown.
            if (!isFile()) {
                throw new VFSFileNotFoundException(getAbsolutePath());
            } else if (!canRead()) {
                throw new VFSAccessDeniedException(getAbsolutePath());
            }
        }

        try {
            String name = getAbsolutePath();
            if(null != name) {
                name = name.replace("/", "\\\\");
            }
            Set<AccessMask> accessMask = new HashSet<>();
            accessMask.add(AccessMask.FILE_READ_DATA);
            accessMask.addAll(getAccessMask());
            Set<SMB2ShareAccess> shareAccesses = new HashSet<>(EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ,
                    SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE));
            Set<SMB2CreateOptions> createOptions = new HashSet<>(EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            // A named file is opened with FILE_OPEN_IF and no existence check, so a missing one is
            // created; read rights plus the configured masks are requested.
            return diskShare.openFile(null != fileName ? absFilePath : name, accessMask, null,
                    shareAccesses,
                    SMB2CreateDisposition.FILE_OPEN_IF, createOptions);
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    public void closeFile(com.hierynomus.smbj.share.File file) {
        file.closeSilently();
    }

    private Set<AccessMask> getAccessMask() {
        // Each comma-separated part must be an exact AccessMask constant name; an unknown name or
        // surrounding spaces make valueOf throw, and a repeated name makes Set.of throw.
        if(null != accessLevel) {
            Set<AccessMask> accessMasks = Set.of(accessLevel.split(",")).stream()
                    .map(AccessMask::valueOf)
                    .collect(Collectors.toUnmodifiableSet());
            accessMasks.forEach(access -> tracer.debug("getAccessMask: " + access.name()));
            return accessMasks;
        }
        return Set.of(AccessMask.MAXIMUM_ALLOWED);
    }

    public void clearInfo() {
        // Both maps are shared with every file derived from this one, so all of them reload from
        // the server on their next lookup, and the listing is refilled from the first path asked.
        allFileInfo.clear();
        cachedDirectoryListings.clear();
    }
}
