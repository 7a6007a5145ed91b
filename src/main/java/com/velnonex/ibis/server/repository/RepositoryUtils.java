package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryAccess;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.InvalidPathException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jcr.AccessDeniedException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Utility class for managing RepositoryObjects
 */
public class RepositoryUtils {

    /**
     * The Tracer of this class
     */
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RepositoryUtils.class);

    /**
     * Only static helpers, so no instances.
     */
    private RepositoryUtils() {
    }

    /* Constant repository namespace URI */
    public static final String REPOSITORY_NAMESPACE_URI = "http://velnonex.com/repository";

    /**
     * Serialized elements use the "rep" prefix for this namespace.
     */
    public static final Namespace REPOSITORY_NAMESPACE = new Namespace("rep",
            REPOSITORY_NAMESPACE_URI);

    // velnonex rep attributes
    public static final String CONTENT_TYPE = "contentType";
    public static final String ANONYMOUS_READ = "anonymousRead";
    public static final String VERSION = "version";

    /**
     * deserializes a RepositoryObject out of an DOM4j Element
     *
     * @param repositoryObjectElement
     *            the root Element
     * @return the RepositoryObject from the XML-Tree
     */
    public static RepositoryObject deserializeRepositoryObject(
            Element repositoryObjectElement) {
        // Only the element's name is checked, and its namespace is not.
        if (!"RepositoryObject".equals(repositoryObjectElement.getName())) {
            throw new IllegalArgumentException(
                    "Illegal Repository object element name."
                            + repositoryObjectElement.getName());
        }
        // The result is always built as a RepositoryFile, whatever type attribute the element
        // carries.
        RepositoryObject ro = (RepositoryObject) PropertyFactory
                .createProperty("RepositoryFile");

        ro.setName(repositoryObjectElement.attributeValue("name"));
        // A Description child element takes precedence over the description attribute. With
        // neither present, the description is "".
        String desc = repositoryObjectElement.elementText("Description");
        if (desc == null) {
            desc = repositoryObjectElement.attributeValue("description", "");
        }
        ro.setDescription(desc);
        ro.setContentType(repositoryObjectElement
                .attributeValue(RepositoryUtils.CONTENT_TYPE));
        ro.setPath(repositoryObjectElement.attributeValue("path"));
        // Without the attribute, the object's default is kept. parseBoolean treats any value other
        // than "true" (in any case) as false.
        if (repositoryObjectElement
                .attributeValue(RepositoryUtils.ANONYMOUS_READ) != null) {
            ro.setAnonymousReadable(Boolean
                    .parseBoolean(repositoryObjectElement
                            .attributeValue(RepositoryUtils.ANONYMOUS_READ)));
        }
        return ro;
    }

    /**
     * serializes an RepositoryObject into an DOM4j Element
     *
     * @return the serialized RepositoryObject
     */
    public static Element serializeRepositoryObject(
            RepositoryObject repositoryObject, boolean addDataReferenceElement) {
        Element el = DocumentHelper.createElement(new QName(
                "RepositoryObject", REPOSITORY_NAMESPACE));
        el.addAttribute("name", repositoryObject.getName());
        el.addAttribute("type", "RepositoryFile");
        // A null description is written as "".
        el.addAttribute("description", repositoryObject.getDescription() != null ? repositoryObject.getDescription()
                : "");
        el.addAttribute("path", repositoryObject.getPath());
        el.addAttribute(RepositoryUtils.ANONYMOUS_READ,
                Boolean.toString(repositoryObject.isAnonymousReadable()));
        String cType = repositoryObject.getContentType();
        // Both null and "" default to application/octet-stream. The same value is written on the
        // data reference.
        if (cType == null || "".equals(cType)) {
            cType = "application/octet-stream";
        }
        el.addAttribute(CONTENT_TYPE, cType);
        el.addAttribute("contentSize", "" + repositoryObject.getContentSize());
        el.addAttribute("contentMD5", repositoryObject.getContentMD5());
        el.addAttribute("modificator", repositoryObject.getModificator());
        el.addAttribute("modified",
                repositoryObject.getAttribute("modified"));
        // A missing version attribute is written as "unknown".
        el.addAttribute(
                "version",
                repositoryObject.getAttribute("version") != null ? repositoryObject
                        .getAttribute("version") : "unknown");
        if (addDataReferenceElement) {
            Element ref = DocumentHelper.createElement(new QName(
                    "RepositoryObjectData", REPOSITORY_NAMESPACE));
            // The xmime namespace is declared on the data reference element, which carries the
            // content type as xmime:contentType.
            Namespace xmime = new Namespace("xmime",
                    "http://www.w3.org/2005/05/xmlmime");
            ref.add(xmime);
            ref.addAttribute(
                    new QName("contentType", xmime), cType);
            el.add(ref);
        }
        return el;
    }

    public static String getRepositoryFilePath(URL url) {
        // URLs of any other protocol give "" rather than null.
        if (!"inubitrepository".equals(url.getProtocol())) {
            return "";
        }
        try {
            // Percent escapes in the path are decoded. UTF-8 is always supported, so the catch
            // only guards the checked exception.
            return URLDecoder.decode(url.getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Tracer.warn("getRepositoryFilePath()", e);
            return "";
        }
    }

    public static String getRepositoryFilePath(String repositoryURLString) {
        // An unset string gives "", the same result as a malformed URL.
        if (StringUtil.isSet(repositoryURLString)) {
            try {
                URL repositoryURL = UrlUtil.getURL(repositoryURLString);
                return getRepositoryFilePath(repositoryURL);
            } catch (MalformedURLException e) {
                Tracer.warn("getRepositoryFilePath()", e);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns an "inubitrepository" URL for referencing a RepositoryObject.
     * <p>
     * The repository path can be extracted from the URL with
     * <code>URLDecoder.decode(getPath(), "UTF-8")</code>.
     * </p>
     * 
     * @param repositoryObject
     * @return the URL, or null if the object is null or the URL is malformed
     */
    public static URL getRepositoryURL(RepositoryObject repositoryObject) {
        if (repositoryObject == null) {
            return null;
        }
        return getRepositoryURL(repositoryObject.getPath(),
                repositoryObject.getTagName());
    }

    /**
     * Returns an "inubitrepository" URL for the given repository path, with an
     * optional tag query.
     * 
     * @param repositoryPath
     * @param tagName
     * @return the URL, or null if it is malformed
     */
    public static URL getRepositoryURL(String repositoryPath, String tagName) {
        try {
            String urlSuffix = "";
            if (StringUtil.isSet(tagName)) {
                // The tag goes into the query, which getPath() excludes, so getRepositoryFilePath
                // returns only the decoded path.
                urlSuffix = "?tag=" + tagName;
            }
            return new URL("inubitrepository://" + repositoryPath + urlSuffix);
        } catch (MalformedURLException e) {
            Tracer.warn("getRepositoryURL()", e);
            return null;
        }
    }

    public static URI getRepositoryURI(RepositoryObject repositoryObject) {
        if (repositoryObject == null) {
            return null;
        }
        try {
            URL url = getRepositoryURL(repositoryObject);
            if (url == null) {
                return null;
            }
            return UrlUtil.createURIFromURLString(url.toString());
        } catch (URISyntaxException e) {
            Tracer.error("getRepositoryURI()", e);
            return null;
        }
    }

    public static URI getRepositoryURI(String repositoryPath, String tagName) {
        try {
            URL url = getRepositoryURL(repositoryPath, tagName);
            if (url == null) {
                return null;
            }
            return UrlUtil.createURIFromURLString(url.toString());
        } catch (URISyntaxException e) {
            Tracer.error("getRepositoryURI()", e);
            return null;
        }
    }

    public static StringBuilder getRepositoryFileContent(URL repositoryObjectURL, String contentEncoding) {
        StringBuilder builder = new StringBuilder();
        // A null URL yields an empty builder rather than null.
        if (repositoryObjectURL == null) {
            return builder;
        }
        BufferedReader reader = null;
        try {
            // Without an encoding, the platform default charset is used.
            if (StringUtil.isSet(contentEncoding)) {
                reader = new BufferedReader(new InputStreamReader(repositoryObjectURL.openStream(), contentEncoding));
            } else {
                reader = new BufferedReader(new InputStreamReader(repositoryObjectURL.openStream()));
            }

            while (reader.ready()) {
                // Every line gets "\n", so CRLF input comes out as LF and the content always ends
                // with "\n".
                builder.append(reader.readLine());
                builder.append("\n");
            }
        } catch (UnsupportedEncodingException e) {
            Tracer.error("getRepositoryFileContent()", e);
        } catch (IOException e) {
            Tracer.error("I/O Error in getRepositoryFileContent()", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Tracer.error("getRepositoryFileContent()", e);
                }
            }
        }
        return builder;
    }

    /**
     * Resolves node references given as UUIDs or paths
     * 
     * @param wsh
     *            The Workspace handler for obtaining the nodes
     * @param exportUser
     *            the user whose nodes (besides Global) are accepted
     * @param references
     *            the references to resolve
     * @return map of IBIS path->ibisnode
     * @throws RepositoryException
     *             error in case of repository error
     */
    public static Map<String, IBISNode> resolveExportReferences(IBISWorkspaceHandler wsh, String exportUser,
            Collection<String> references) throws RepositoryException {
        Tracer.debug("Number of references to resolve: " + references.size() + " export user: " + exportUser);
        Map<String, IBISNode> nodesMap = new HashMap<String, IBISNode>(references.size());
        for (String reference : references) {
            Tracer.debug("Resolve " + reference);
            IBISNode node = null;
            try {
                // A reference without "/" is looked up as a UUID, and anything else is looked up
                // as a path.
                if (!reference.contains("/")) {
                    node = wsh.getObjectNodeByUUID(reference, null, null);
                } else {
                    node = wsh.getObjectNodeByPath(reference, null, null);
                }

            } catch (PathNotFoundException e) {
                Tracer.debug("Not found, skipping.");
            } catch (AccessDeniedException e) {
                Tracer.debug("Access denied, skipping.");
            }
            if (node == null) {
                continue;
            }

            // Only nodes inside the export user's area or inside Global are kept.
            if (!node.insideUser(exportUser) && !node.insideGlobal()) {
                Tracer.debug("Not inside user '" + exportUser + "' and not inside Global, skipping node "
                        + node.getIBISPath());
                continue;
            }
            // Results are keyed by IBIS path, so a UUID and a path that name the same node give a
            // single entry.
            nodesMap.put(node.getIBISPath(), node);
        }
        return nodesMap;
    }

    /**
     * Synchronizes the repository directories with the local deploy directory.
     * Files whose content differs from the local copy are updated in the repository,
     * local files missing in the repository are created there.
     * @throws VelnonexException
     * @param objectName
     *            the details of directories used for deployment.
     * @return the paths (separated by "@@@@") which no longer exist in local storage
     */
    public static String syncRepositoryFolder(String objectName) throws VelnonexException {

        if (Tracer.isDebugEnabled()) {
            Tracer.log("In syncRepositoryFolder");
        }

        StringBuilder returnString = new StringBuilder();
        String emptyFolderDetails = "";
        // Delimiter "@#@#@#" which is between 2 parts - 1st part is repositoryObjectPath and
        // MD5 checksum ; 2nd part is
        // directory path which is empty in repository
        String[] alldetailsFromClient = objectName.split("@#@#@#");
        String nonEmptyFolderDetails = null != alldetailsFromClient[0] ? alldetailsFromClient[0] : "";

        // Delimiter "@@@@" between repositoryObjectPath and its MD5 checksum
        String[] objDetailsFromClient = nonEmptyFolderDetails.split("@@@@");

        // split drops trailing empty strings, so "x@#@#@#" yields one element and the empty-folder
        // list stays "".
        if (alldetailsFromClient.length == 2) {
            emptyFolderDetails = null != alldetailsFromClient[1] ? alldetailsFromClient[1] : "";
        }

        // Delimiter "####" between each path of emptyfolder
        String[] emptyFolderListFromRepository = emptyFolderDetails.split("####");

        // Repository paths are appended to this directory as they are, with no separator added.
        String deployInLocalStorage = IBISController.getIBISRootDirectory() + "/ibis_data/repository/deploy";
        // All reads and writes use the current user's repository access.
        RepositoryAccess repoAccess = GenericRepositoryAccess.getInstance(CurrentUser.getName());

        HashMap<String, HashSet<String>> folderChecker = new HashMap<String, HashSet<String>>();
        try {

            // Entries alternate between repository path and MD5, so i steps by 2 and i + 1 is the
            // checksum. For example, "/a/x.xsd@@@@abc@@@@/b/y.txt@@@@def" splits into ["/a/x.xsd",
            // "abc", "/b/y.txt", "def"].
            for (int i = 0; i < objDetailsFromClient.length; i += 2) {
                iterateAndCompareAllRepositoryFilesAndFolders(returnString, objDetailsFromClient, deployInLocalStorage,
                        repoAccess, folderChecker, i);
            }

        } catch (IOException e) {

            Tracer.error("Could not read server directories.", e);
        }

        // This must run after every pair has been compared, because folderChecker has to hold all
        // names the client listed. Otherwise a file compared later would also be created as new.
        // It still runs if an IOException ended the loop early.
        createNewMissingRepositoryObject(folderChecker, deployInLocalStorage, repoAccess);
        handleEmptyFolders(returnString, emptyFolderListFromRepository, deployInLocalStorage, repoAccess);

        return returnString.toString();
    }

    /**
     * Compares the repository file at index i with its copy in local storage
     * 
     * @param returnString
     * @param objDetailsFromClient
     * @param deployInLocalStorage
     * @param repoAccess
     * @param folderChecker
     * @param i
     * @throws IOException
     * @throws VelnonexException
     */
    private static void iterateAndCompareAllRepositoryFilesAndFolders(StringBuilder returnString,
                                                                      String[] objDetailsFromClient, String deployInLocalStorage, RepositoryAccess repoAccess,
                                                                      HashMap<String, HashSet<String>> folderChecker, int i) throws IOException, VelnonexException {
        String filePathFromRepository = objDetailsFromClient[i];

        if (!"".equals(filePathFromRepository)
                && isInsideDeployDirectory(deployInLocalStorage, filePathFromRepository)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.log("iterating through repository file paths");
            }
            // For the path "/a/b.xsd", the folder part keeps its trailing slash ("<deploy>/a/")
            // and the file name is "b.xsd". folderChecker keys use this trailing-slash form.
            String filePathFromLocalStorage = deployInLocalStorage + filePathFromRepository;
            String folderPathFromLocalStorage = filePathFromLocalStorage.substring(0,
                    filePathFromLocalStorage.lastIndexOf('/') + 1);
            String filename = filePathFromLocalStorage.substring(filePathFromLocalStorage.lastIndexOf('/') + 1);
            // If the local folder is gone, the file is only marked for deletion and the folder is
            // not recorded, so nothing is created for it later.
            boolean isLocalFolderExisting = new File(folderPathFromLocalStorage).isDirectory();

            if (isLocalFolderExisting) {

                // The name is recorded before the file's existence is checked, so a listed file is
                // never re-created, whether it was updated or marked for deletion.
                updateFolderAndFilesListForCreation(folderChecker, folderPathFromLocalStorage, filename);

                String md5ChecksumFromRepository = objDetailsFromClient[i + 1];
                File fileFromLocalStorage = new File(filePathFromLocalStorage);

                updateOrDeleteFilesFromRepository(returnString, repoAccess, filePathFromRepository,
                        md5ChecksumFromRepository, fileFromLocalStorage);
            } else {
                // Append the file path to be deleted in repository
                returnString.append(filePathFromRepository + "@@@@");

            }
        }
    }

    /**
     *
     * Adds the file name to the set of handled files of its local storage folder,
     * so that only the remaining files of that folder get created
     *
     * @param folderChecker
     * @param folderPathFromLocalStorage
     * @param filename
     */
    private static void updateFolderAndFilesListForCreation(HashMap<String, HashSet<String>> folderChecker,
            String folderPathFromLocalStorage, String filename) {
        if (folderChecker.containsKey(folderPathFromLocalStorage)) {

            HashSet<String> setUsed = folderChecker.get(folderPathFromLocalStorage);
            setUsed.add(filename);
            folderChecker.put(folderPathFromLocalStorage, setUsed);

        } else {
            HashSet<String> setUsed = new HashSet<String>();
            setUsed.add(filename);

            folderChecker.put(folderPathFromLocalStorage, setUsed);
        }
    }

    /**
     *
     * Marks the file for deletion if it is not in local storage.<br>
     * If the local file's checksum differs from the repository checksum, updates
     * the repository file
     *
     * @param repoAccess
     *            repository access object
     * @param returnString
     *            to hold the file names which are not present in the deploy folder
     * @param filePathFromRepository
     *            paths present in repository
     * @param md5ChecksumFromRepository
     *            checksum from repository
     * @param fileFromLocalStorage
     *            file object
     */
    private static void updateOrDeleteFilesFromRepository(StringBuilder returnString, RepositoryAccess repoAccess,
            String filePathFromRepository, String md5ChecksumFromRepository, File fileFromLocalStorage)
                    throws IOException, VelnonexException {
        RepositoryObject repoObj;
        InputStream is;
        if (fileFromLocalStorage.exists()) {
            String checkSum;
            try (InputStream checksumStream = new FileInputStream(fileFromLocalStorage)) {
                checkSum = DigestUtils.md5Hex(checksumStream);
            }

            // DigestUtils.md5Hex yields lowercase hex, so a checksum sent in another case never
            // matches and the file is always re-saved.
            if (!checkSum.equals(md5ChecksumFromRepository)) {

                repoObj = repoAccess.getRepositoryObjectByPath(filePathFromRepository, null);
                is = new FileInputStream(fileFromLocalStorage);
                repoAccess.saveRepositoryObject(repoObj, is, "directory refresh");

            }
        } else {
            // Every marked path is followed by "@@@@", so the result has a trailing delimiter. For
            // example, "/a/x.xsd@@@@/b/@@@@". It is empty when nothing is missing.
            returnString.append(filePathFromRepository + "@@@@");
        }
    }

    /**
     *
     * For Empty folders in repository iterate deploying directory and check if any files exists in
     * that. If files exists in deploy folder but not in the repository create new repository object
     * with that file names and path.<br>
     * Folders missing in the deploy directory are marked for deletion
     *
     * @param returnString
     *            to hold the folder names which is to be deleted from repository
     * @param emptyFolderListFromRepository
     *            empty folder list from repository
     * @param deployInLocalStorage
     *            -user File storage
     * @param repoAccess
     *            repositoryObject Access
     */
    private static void handleEmptyFolders(StringBuilder returnString, String[] emptyFolderListFromRepository,
            String deployInLocalStorage, RepositoryAccess repoAccess) {

        if (Tracer.isDebugEnabled()) {
            Tracer.log("in handleEmptyFolders");
        }

        // An empty second part leaves the array as [""], and the path "" resolves to the deploy
        // directory itself, so its top-level files are created under the repository path "".
        for (String path : emptyFolderListFromRepository) {

            if (!isInsideDeployDirectory(deployInLocalStorage, path)) {
                continue;
            }

            File folder = new File(deployInLocalStorage + path);
            File[] allFilesInLocalStorage = folder.listFiles();

            // listFiles returns null when the path is not a directory or cannot be read. Only a
            // path that is not a directory is marked for deletion, so an unreadable directory is
            // left alone.
            if (null == allFilesInLocalStorage) {

                if (!folder.isDirectory()) {
                    returnString.append(path + "@@@@");
                }

            } else {

                for (File file : allFilesInLocalStorage) {

                    createNewRepositoryObjectsForAddedFiles(repoAccess, path, file);

                }
            }
        }
    }

    /**
     * Checks whether the given repository path, appended to the deploy directory,
     * still denotes a location inside the deploy directory.
     *
     * @param deployDirectory
     *            the deploy directory
     * @param repositoryPath
     *            the repository path appended to the deploy directory
     * @return true if the resulting location lies inside the deploy directory
     */
    private static boolean isInsideDeployDirectory(String deployDirectory, String repositoryPath) {
        try {
            // Path.startsWith compares whole name elements after ".." and "." are resolved, so
            // "/deploy" + "/../x" resolves outside and gives false, and a sibling such as
            // "/deployX" is not taken as inside "/deploy". A path the file system cannot represent
            // is treated as outside.
            return new File(deployDirectory + repositoryPath).toPath().toAbsolutePath().normalize()
                    .startsWith(new File(deployDirectory).toPath().toAbsolutePath().normalize());
        } catch (InvalidPathException e) {
            Tracer.warn("isInsideDeployDirectory()", e);
            return false;
        }
    }

    /**
     *
     * Copy the file from local storage and create Repository Object/File
     *
     * @param repoAccess
     *            repositoryObject Access
     * @param path
     *            folder path
     * @param file
     *            file obj
     */
    private static void createNewRepositoryObjectsForAddedFiles(RepositoryAccess repoAccess, String path, File file) {
        File localFile;
        RepositoryObject obj;
        localFile = file;
        // Subdirectories of an empty repository folder are skipped, and only regular files are
        // created.
        if (localFile.isFile()) {
            String fileName = localFile.getName();
            obj = new RepositoryFile(fileName);
            try {

                // The object takes the local file name and is stored under the repository folder
                // path as received.
                repoAccess.saveNewRepositoryObject(obj, path, new FileInputStream(localFile));

            } catch (IOException | VelnonexException e) {
                Tracer.error("Could not create a file in repository directories.", e);
            }
        }
    }

    /**
     *
     * Create new repository files from local storage for files which were added to
     * an already known folder.
     *
     * @param folderChecker
     *            the handled file names per local folder
     * @param deployInLocalStorage
     *            user file storage path
     * @param repoAccess
     *            repositoryObject Access
     */
    private static void createNewMissingRepositoryObject(HashMap<String, HashSet<String>> folderChecker,
            String deployInLocalStorage, RepositoryAccess repoAccess) {

        Tracer.debug("in createNewMissingRepositoryObject : " + System.currentTimeMillis());
        File folder;
        File[] allFilesInLocalStorage;
        RepositoryObject obj;

        for (Map.Entry<String, HashSet<String>> entry : folderChecker.entrySet()) {

            String path = entry.getKey();
            HashSet<String> filesHandled = entry.getValue();
            folder = new File(path);
            allFilesInLocalStorage = folder.listFiles();

            for (int i = 0; i < Objects.requireNonNull(allFilesInLocalStorage).length; i++) {

                File localFile = allFilesInLocalStorage[i];
                String fileName = localFile.getName();

                // Names the client already listed are skipped, and so are subdirectories, so only
                // new regular files are created.
                if (!filesHandled.contains(fileName) && localFile.isFile()) {

                    obj = new RepositoryFile(fileName);
                    try {
                        // This turns the absolute local folder into the repository folder. For
                        // example, "<deploy>/a/" becomes "/a/".
                        path = path.replace(deployInLocalStorage, "");
                        repoAccess.saveNewRepositoryObject(obj, path, new FileInputStream(localFile));
                    } catch (IOException | VelnonexException e) {
                        Tracer.error("Could not create a file in repository directories.", e);
                    }
                }
            }
        }
    }

    /**
     * Modify schemaLocation of repository file containing includes
     *
     * @param importObject
     *            the imported RepositoryObject
     * @param targetNode
     *            the target node
     * @param inputStream
     *            the content of the repository file
     * @return - InputStream with the modified content
     */
    public static InputStream modifyRepositoryReferenceHavingIncludes(RepositoryObject importObject, IBISNode targetNode,
            InputStream inputStream) {
        Tracer.debug("in modifyRepositoryReferenceHavingIncludes : " + System.currentTimeMillis());

        String updatedRepositoryContent = "";
        try {
            Document repoSchema = XmlUtil.getDocument(inputStream);

            Element repoSchemaElement = repoSchema.getRootElement();
            // Only direct children of the root element are examined, so nested includes are left
            // unchanged.
            List<Element> schemaLocationEle = repoSchemaElement.elements("include");
            for (Element includeElement : schemaLocationEle) {
                List<Attribute> attributeList = includeElement.attributes();
                for (Attribute attribute : attributeList) {

                    // The rewrite happens only when the target node's name equals the imported
                    // object's name. Otherwise the document is returned reserialized but
                    // unchanged.
                    if (attribute.getName().equals("schemaLocation")
                            && Objects.equals(targetNode.getIBISName(), importObject.getName())) {

                        String targetPath = attribute.getValue();
                        // Every occurrence of the old parent path is replaced. For example,
                        // "/Global/old/a.xsd" with parent "/Global/old" and new parent
                        // "/Global/new" becomes "/Global/new/a.xsd".
                        String modifiedReferencePath = targetPath.replace(importObject.getParentPath(),
                                targetNode.getParent().getIBISPath());
                        attribute.setValue(modifiedReferencePath);
                    }

                }
            }
            // define the modified Repository File content
            updatedRepositoryContent = repoSchema.asXML();

        } catch (VelnonexException | RepositoryException ex) {
            // On error the content stays "", so an empty stream is returned.
            Tracer.error("Error while modifying references having includes under xsd file ", ex);
        }

        // define the modified Repository File input stream
        return new ByteArrayInputStream(updatedRepositoryContent.getBytes());
    }

}
