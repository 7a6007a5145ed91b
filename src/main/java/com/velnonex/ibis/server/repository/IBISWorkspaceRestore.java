/*
 * Restores a repository backup archive into the workspace through the workspace handler. The
 * archive is first opened as a zip only to check its comment for a supported backup version, then
 * browsed as a directory tree. Its Global folder replaces the global node's content, or, in the
 * rule-metadata mode, only two objects under System/EDI Specification/Rule Metadata. Each folder
 * under Root replaces one user's or group's home. Directories are recreated recursively, and every
 * object is rebuilt version by version from its numbered .xml and .dat files, with each version
 * checked in and tags attached after the whole history exists; the restoreRuleMetaData field
 * carries the rule-metadata mode from restoreGlobalRuleMetaData down into restoreObjects.
 */
package com.velnonex.ibis.server.repository;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.filefilter.DirectoryOnlyFilter;
import com.velnonex.ibis.utils.filefilter.FileOnlyFilter;
import com.velnonex.ibis.utils.property.PropertyHelper;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.rof.DefaultReadOnlyFile;
import de.schlichtherle.truezip.zip.ZipFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class IBISWorkspaceRestore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkspaceRestore.class);

    /**
     * Matches version files named <object>.<xml|dat>.1.<n>; for "Order.xml.1.3" group 1 is
     * "Order", group 2 "xml" and group 3 "3", and group 1 keeps any extension of the object
     * itself, so "EDIGAS-MESSAGES.xml.xml.1.0" yields "EDIGAS-MESSAGES.xml". Allowing at most nine
     * digits keeps Integer.valueOf within int range.
     */
    private static final Pattern REPOSITORY_VERSION_FILENAME_PATTERN = Pattern.compile("(.+)\\.(xml|dat).1.(\\d{1,9})");
    private static final Pattern REPOSITORY_VERSION_FILENAME_PATTERN_FOR_NAMESPACE = Pattern.compile("(.+)(\\.)(dat|xml)(\\.1\\.)(\\d+)");

    /**
     * All repository reads, deletes, creates and commits in this class go through this handler.
     */
    private final IBISWorkspaceHandler wsh;

    /**
     * True only while restoreGlobalRuleMetaData restores the Rule Metadata folder; restoreObjects
     * then keeps just the EDIGAS-MESSAGES.xml and EDIGAS-SUBSETS.xml objects there.
     */
    private boolean restoreRuleMetaData = false;

    public IBISWorkspaceRestore(IBISWorkspaceHandler _wsh) {
        this.wsh = _wsh;
    }

    /**
     * Copies the stream into a temporary file from the handler's temp file factory, runs a full
     * restore on it (not the rule-metadata mode), and hands the file back to the factory in the
     * finally block whether or not the restore succeeds.
     */
    public void restoreRepository(InputStream _restoreFile) throws RepositoryException, VelnonexException,
            IOException {
        File file = null;
        try {
          file =
                wsh.getRepositoryHandler().getTmpFileFactory()
                        .makeObject("zip");
          IBISPluginStreamUtils.readStream(_restoreFile, new FileOutputStream(file), true);
          restoreRepository(file, false);
        }
        finally {
          wsh.getRepositoryHandler().getTmpFileFactory().destroyObject(file);
        }

    }

    /**
     * restore the whole backup by reading the given <code>_restoreFile</code>
     *
     * @param _restoreFile
     * @throws RepositoryException
     * @throws VelnonexException
     * @throws IOException
     */
    public void restoreRepository(File _restoreFile, boolean exportRuleMetadaData) throws RepositoryException, VelnonexException,
            IOException {
        // The second parameter selects between restoring the whole Global folder and restoring
        // only its rule metadata; the Root folder is processed in both modes.
        Tracer.debug("restoreRepository");
    	
    	ZipFile zipFile = null;
        try {
            try {
				// Any failure to open the archive, including input that is not a zip at all, is
				// turned into an IllegalArgumentException.
				zipFile = new ZipFile(new DefaultReadOnlyFile(_restoreFile), StandardCharsets.UTF_8);
			} catch (Throwable ex) {
	            Tracer.debug(ex);
				throw new IllegalArgumentException("Illegal file format.");
			}
            String version = zipFile.getComment();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Incoming version of backup: " + version);
            }
            if (StringUtil.isNotSet(version) || !version.contains("backup")) {
                throw new IllegalArgumentException("Unsupported backup archive for restore.");
            }
            // Takes the text after the last "###"; a comment such as "backup###6.0" gives "6.0",
            // the only version accepted. With no "###" present, lastIndexOf returns -1 and the
            // substring starts at index 2.
            String backupVersion = version.substring(version.lastIndexOf("###") + 3);
            if (!"6.0".equals(backupVersion)) {
                throw new IllegalArgumentException("Unsupported backup archive version.");
            }
        }
        finally {
            // The zip handle serves only this header check and is closed before the archive is
            // browsed as a TFile tree.
            IOUtils.closeQuietly(zipFile);
        }
        // TFile treats the archive as a virtual directory; a null listing means it could not be
        // listed, and the error then separates an unreadable or empty zip from a file that is not
        // a zip.
        TFile tFile = new TFile(_restoreFile);
    	TFile[] files = tFile.listFiles(DirectoryOnlyFilter.FILTER);
    	//check of parent exists
        if (files == null) {
        	//check, if a zip file was found
            if (tFile.isArchive() || _restoreFile.getName().endsWith(".zip")) {
                //valid archive was provided, but empty
                throw new RuntimeException("Error reading zip file or zip file empty");
            }
            else {
                throw new IllegalArgumentException("Illegal input file given, needs .zip ending: " + _restoreFile.getName());
            }
        }
        
        // Only top-level folders named "Global" and "Root" are restored; each child folder of Root
        // is treated as one user or group home.
        for (File rootDir : files) {
            if ("Global".equals(rootDir.getName())) {
            	if (exportRuleMetadaData) {
            		restoreGlobalRuleMetaData(rootDir);
            	} else {
            		restoreGlobal(rootDir);
            	}
            }
            else if ("Root".equals(rootDir.getName())) {
                for (File userDir : rootDir.listFiles(DirectoryOnlyFilter.FILTER)) {
                    restoreUser(userDir);
                }
            }
            // ignore any other directory..

        }
    }

    /**
     * Clears the global node first: the attic is deleted, then each direct child directory or
     * object is removed, and the deletion is committed before anything is recreated.
     */
    private void restoreGlobal(File _globalDir) throws RepositoryException, VelnonexException, IOException {
        //remove old contents
        wsh.deleteDirectory(wsh.getGlobalNode().getIBISAttic());
        NodeIterator it = wsh.getGlobalNode().getNodes();
        while (it.hasNext()) {
            IBISNode n = IBISNode.valueOf(it.nextNode());
            if (n.isDirectory()) {
                wsh.deleteDirectoryInternal(n, true);
            }
            else if (n.isObject()) {
                wsh.deleteObjectInternal(n, null, true);
            }
        }
        wsh.commit();
        //restore the global dir
        for (File file : _globalDir.listFiles(DirectoryOnlyFilter.FILTER)) {
            if ("Attic".equals(file.getName())) {
                restoreDirectoryContent(wsh.getGlobalNode().getIBISAttic(), file);
            }
            else {
                IBISNode dirNode = wsh.createDirectory(wsh.getGlobalNode(), file.getName());
                restoreDirectoryContent(dirNode, file);
                wsh.commit();
            }
        }
        // Objects lying directly in the Global folder are restored last, into the global node
        // itself.
        restoreObjects(wsh.getGlobalNode(), _globalDir);

    }

    /**
     * The folder name is looked up both as a repository home and as a user or group. A name known
     * to neither is skipped, a known entity without a home gets one created, and an existing home
     * is emptied the same way restoreGlobal empties the global node.
     */
    private void restoreUser(File _userDir) throws RepositoryException, VelnonexException, IOException {
        Tracer.debug("Restore repository user " + _userDir);
        IBISNode userNode = wsh.getUserNode(_userDir.getName());
        IBISUserEntity entity = wsh.getUserEngine().getUserOrUserGroup(_userDir.getName());
        if (userNode == null && entity == null) {
            //not a valid user or group
            Tracer.warn("Unknown user. Skipping.");
            return;
        }
        else if (userNode == null && entity != null) {
            //user is not existing, but valid
            Tracer.debug("Creating repository home of " + _userDir.getName());
            userNode = wsh.createUserNode(entity);
        }
        else {
            //clean old content from the user node.
            wsh.deleteDirectory(userNode.getIBISAttic());
            NodeIterator it = userNode.getNodes();
            while (it.hasNext()) {
                IBISNode n = IBISNode.valueOf(it.nextNode());
                if (n.isDirectory()) {
                    wsh.deleteDirectoryInternal(n, true);
                }
                else if (n.isObject()) {
                    wsh.deleteObjectInternal(n, null, true);
                }
            }
        }


        for (File file : _userDir.listFiles(DirectoryOnlyFilter.FILTER)) {
            if ("Attic".equals(file.getName())) {
                restoreDirectoryContent(userNode.getIBISAttic(), file);
            }
            else if (file.getName().startsWith("Branch#")) {
                List<String> parts = StringUtil.explode("#", file.getName());
                String branch = parts.get(1);
                Tracer.info("Repositories with branches are not supported anymore, the branch " + branch + " will be ignored during migration.");
            }
            else {
                IBISNode dirNode = wsh.createDirectory(userNode, file.getName());
                restoreDirectoryContent(dirNode, file);
                wsh.commit();
            }
        }
        restoreObjects(userNode, _userDir);

    }



    /**
     * Recurses depth first: each subfolder becomes a child directory whose contents are restored
     * before the objects of the current folder, and this method adds no commit of its own beyond
     * those made in restoreObjects.
     */
    private void restoreDirectoryContent(IBISNode _targetNode, File _dir) throws RepositoryException, VelnonexException, IOException {

        for (File file : _dir.listFiles(DirectoryOnlyFilter.FILTER)) {
            IBISNode dirNode = wsh.createDirectory(_targetNode, file.getName());
            restoreDirectoryContent(dirNode, file);
        }
        restoreObjects(_targetNode, _dir);
    }


    /**
     * Works in two passes. The first groups the folder's version files by object name, keeping the
     * highest index seen in either an .xml or a .dat name plus the files by full name; the second
     * replays each object's versions from 0 up to that index so the history is rebuilt in order.
     * Example: Order.xml.1.0, Order.dat.1.0 and Order.xml.1.2 give a highest index of 2, so
     * version 1 becomes an empty placeholder.
     */
    private void restoreObjects(IBISNode _targetNode,  File _dir) throws RepositoryException, VelnonexException, IOException {

        Map<String, Integer> objectNameToMaxIndexMap = new HashMap<String, Integer>(); // Map to store the object name and highest version of an object
        Map<String, File> files = new HashMap<String, File>();

        for (File file : _dir.listFiles(FileOnlyFilter.FILTER)) {

            Matcher matcher = REPOSITORY_VERSION_FILENAME_PATTERN.matcher(file.getName());
            //if matches, add the file to a Map
            if (!matcher.matches()) {
                // Files outside the version naming scheme are logged and ignored.
                Tracer.warn("restoreObjects: Invalid file name; skipping entry " + file.getAbsolutePath());
                continue;
            }
            else {
                String objectName = matcher.group(1); //get name without .xml/.dat
                Integer index = Integer.valueOf(matcher.group(3));

                //get yet highest version of the object
                Integer maxIndex = objectNameToMaxIndexMap.get(objectName);

                //if there is no maxIndex yet, or we find a new index, save the new index
                if (maxIndex == null || index.intValue() > maxIndex.intValue()) {
                	
                	// In the rule-metadata mode only the two EDIGAS objects in the Rule Metadata
                	// folder get an index entry, so no other object there is recreated; the same
                	// test below keeps the other files out of the lookup map.
                	if (restoreRuleMetaData && "/Global/System/EDI Specification/Rule Metadata".equals(_targetNode.getIBISPath())){
                		if ("EDIGAS-MESSAGES.xml".equals(objectName) || "EDIGAS-SUBSETS.xml".equals(objectName) ) {
                			objectNameToMaxIndexMap.put(objectName, index);
                		} 
                		//saving "systemwide" data, do nothing
                	}else {
                		objectNameToMaxIndexMap.put(objectName, index);
                	}
                
                }

              if (restoreRuleMetaData && "/Global/System/EDI Specification/Rule Metadata".equals(_targetNode.getIBISPath())) {
                  if ("EDIGAS-MESSAGES.xml".equals(objectName)|| "EDIGAS-SUBSETS.xml".equals(objectName)) {
                	  files.put(file.getName(), file);
                  } else {
            		//saving "systemwide" data, do nothing
            	  }
              } else {
            		//save the file
            		files.put(file.getName(), file);
            	} 

            }
        }

        // for each object
        for (String objectName : objectNameToMaxIndexMap.keySet()) {

            //each object gets its own map of tags
            Integer maxIndex = objectNameToMaxIndexMap.get(objectName);
            // Declared outside the version loop and only replaced when a version has its own .dat
            // file, so a version with an .xml but no .dat uploads the latest earlier data file
            // again; before the first .dat nothing is uploaded.
            File currentData = null;
            Map<String, String[]> tagNameMap = new HashMap<String, String[]>(0);
            // Set a flag if a unit test storage folder was entered for the current object
            boolean flag = false;
            IBISNode taggedObjectNode = null;
            RepositoryObject object;
            // Name of the configured folder that receives unit test objects.
            String workflowUnitTestCaseName = ServerConfiguration.getStringProperty(ServerConfiguration.ServerRepositoryUTStorage);

            //browse through versions (from oldest to newest)
            for (int index = 0; index <= maxIndex; index++) {
                // An object-version consists of object.xml and object.dat

                //first the xml
                File currentObjectVersion = files.get(objectName + ".xml.1." + index);

                // When this index has an .xml, the object properties are read from it, and the
                // name taken from the file name replaces the one stored in the XML.
                if (currentObjectVersion != null) {
                    object = (RepositoryObject) (PropertyHelper.fromElement(XmlUtil.getDocument(new TFileInputStream(currentObjectVersion)).getRootElement()));
                    //objectname is obtained through xml processing, just to be on the save side, set name
                    //in object again.
                    object.setName(objectName);
                    
                    if (object.getTagNames().length > 0) {
                        // Tags are collected per version label, so index 2 stores them under
                        // "1.2"; they are attached only after the loop.
                        tagNameMap.put("1." + index, object.getTagNames());
                    }

                    //create the configured unit test storage folder if the current path does not contain it
                    if (objectName != null && objectName.contains(".unittest") && !_targetNode.getIBISPath().contains(workflowUnitTestCaseName)) {
                        _targetNode = wsh.createDirectory(_targetNode, workflowUnitTestCaseName);
                        flag = true;
                    }

                    IBISNode objectNode;
                    // Version 0 creates the node and commits it; later versions look the node up
                    // by name and overwrite its properties, and a node that cannot be found skips
                    // data upload and the version commit.
                    if (index == 0) {
                        //create the initial node through workspacehandler
                        objectNode = wsh.createObject(_targetNode, object, true);
                        wsh.commit();
                    }
                    else {
                        //else simply update
                        objectNode = _targetNode.getIBISChildByName(objectName);
                        if (objectNode != null) {
                            IBISWorkspaceHandler.serializeProperty(objectNode, object);
                        }
                    }
                    if (objectNode != null) {
                        taggedObjectNode = objectNode;

                        //upload the data, if existing
                        String datFileName = objectName + ".dat.1." + index;
                        if (files.containsKey(datFileName)) {
                            currentData = files.get(datFileName);
                        }

                        if (currentData != null) {
                            wsh.uploadData(objectNode, new TFileInputStream(currentData));
                        }

                        //restore version information.
                        restoreCommit(objectNode, object.getModificator(), object.getModified(), object.getVersionComment());
                    }
                    else {
                        Tracer.warn("Unclear node state of " + currentObjectVersion.getAbsolutePath());
                    }

                }
                else {
                    // Without an .xml the index still gets a version, made from an empty rule
                    // object with empty data and the comment "Version not found in source system",
                    // so every index from 0 to the highest has a version.
                    Tracer.warn("Missing Version 1." + index + " for file " + _targetNode.getIBISName());
                    //also store an empty file and tags,
                    //so if set later, the missing version is there
                    object = createEmptyRepositoryObject();
                    object.setName(objectName);
                    IBISNode objectNode;
                    if (index == 0) {
                        objectNode = wsh.createObject(_targetNode, object, true);
                        wsh.commit();
                    }
                    else {
                        //else simply update
                        objectNode = _targetNode.getIBISChildByName(objectName);
                        if (objectNode != null) {
                            IBISWorkspaceHandler.serializeProperty(objectNode, object);
                        }
                    }
                    if (objectNode != null) {
                        //store empty data file
                        wsh.uploadData(objectNode, new ByteArrayInputStream("".getBytes()));
                        //commit "empty information"
                        restoreCommit(objectNode, "", object.getModified(), "Version not found in source system");
                    }

                }

                // Return to the parent of the unit test storage folder created above
                if (flag && _targetNode.getIBISPath().contains(workflowUnitTestCaseName)) {
                    // Steps back to the parent so the next version and the next object start from
                    // the original target folder.
                    _targetNode = _targetNode.getParent();
                    flag = false;
                }
            }

            //store tags for all versions at the end
            if (!tagNameMap.isEmpty()) {
                // All tags go onto the last node seen for the object, each under the version label
                // it was read from.
                IBISNode objectNode = taggedObjectNode;
                if (objectNode != null) {
                    for (Map.Entry<String, String[]> entry : tagNameMap.entrySet()) {
                        for (String tag : entry.getValue()) {
                            wsh.addTag(objectNode, tag, entry.getKey());
                        }
                    }
                }

            }

        }
    }

    /**
     * Builds the placeholder used for missing versions: a RepositoryRule with content type
     * application/xml and UTF-8 encoding.
     */
    private RepositoryObject createEmptyRepositoryObject() {
        RepositoryRule newRepositoryObject = new RepositoryRule();
        newRepositoryObject.setContentType("application/xml");
        newRepositoryObject.setContentEncoding("UTF-8");
        return newRepositoryObject;
    }

    /**
     * Writes the version metadata (creator, comment, and creation date taken from the object's
     * modified date), clears the in-use mark and commits before checking in, since a JCR check-in
     * needs pending changes saved first. A failing check-in is only logged, so the restore carries
     * on with the next version.
     */
    private void restoreCommit(IBISNode _node, String _user, Date _date, String _comment) throws RepositoryException {
        Tracer.debug("Restoring version for node by user " + _user);
        _node.setIBISVersionCreator(_user);
        // A null comment is stored as an empty string.
        if(_comment == null){
            _comment = "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(_date);
        //comment for the object (!=.xml or .dat version)
        _node.setIBISVersionComment(_comment);
        //save creation date
        _node.setIBISVersionCreated(cal);
        _node.setIBISInUse(false);

        //commit changes
        wsh.commit();

        //try to checkin node
        try {
            _node.checkin();
        }
        catch (Throwable t) {
            Tracer.warn(t);
        }



    }

    /**
     * Restores only the EDIGAS-MESSAGES.xml and EDIGAS-SUBSETS.xml objects. They are first deleted
     * from /Global/System/EDI Specification/Rule Metadata, then the backup folder System/EDI
     * Specification/Rule Metadata is restored with restoreRuleMetaData set, which makes
     * restoreObjects skip every other object in it. All other global content is left as it is.
     */
    private void restoreGlobalRuleMetaData(File _globalDir) throws RepositoryException, VelnonexException, IOException {

    	//delete EDIGAS-MESSAGES, EDIGAS-SUBSETS
        NodeIterator it = wsh.getGlobalNode().getNodes();
        while (it.hasNext()) {
            IBISNode n = IBISNode.valueOf(it.nextNode());
            if ("/Global/System".equals(n.getIBISPath())) {
            	// Expects the EDI Specification and Rule Metadata folders to exist under
            	// /Global/System.
            	IBISNode ruleMetaData = n.getIBISChildByName("EDI Specification").getIBISChildByName("Rule Metadata");
            	for (IBISNode ibisObject : ruleMetaData.getIBISObjects()) {
					if ("EDIGAS-MESSAGES.xml".equals(ibisObject.getIBISName()) || "EDIGAS-SUBSETS.xml".equals(ibisObject.getIBISName())) {
						wsh.deleteObjectInternal(ibisObject, null, true);
					}
				}
                // Only the System node is searched, so the loop stops once it is found.
                break;
            }
        }

        wsh.commit();
        //restore the rule metadata dir

		for (File file : _globalDir.listFiles(DirectoryOnlyFilter.FILTER)) {
			if ("System".equals(file.getName())) {
				// The name match is exact and case-sensitive, and only the first hit is used.
				File[] ediSpecificationTmp = file.listFiles(new RepositoryFilenameFilter("EDI Specification"));

				if (ArrayUtils.isNotEmpty(ediSpecificationTmp)) {
					File ediSpecification = ediSpecificationTmp[0];
					File[] ruleMetadataFilesTmp = ediSpecification.listFiles(new RepositoryFilenameFilter("Rule Metadata"));
					if (ArrayUtils.isNotEmpty(ruleMetadataFilesTmp)) {
						File ruleMetadataFile = ruleMetadataFilesTmp[0];
						IBISNode dirNode = wsh.createDirectory(wsh.getGlobalNode().getIBISChildByName("System").getIBISChildByName("EDI Specification"), ruleMetadataFile.getName());
						// The flag is set only around this one restore and cleared right after it,
						// before the commit.
						restoreRuleMetaData = true;
						restoreDirectoryContent(dirNode, ruleMetadataFile);
						restoreRuleMetaData = false;
						wsh.commit();
					}
				}
				break;
			}
    	}
    }

    /**
     * Accepts only entries whose name equals the given name exactly.
     */
    private class RepositoryFilenameFilter implements FilenameFilter {

        private final String fileName;

        public RepositoryFilenameFilter(final String searchFileName) {
            fileName = searchFileName;
        }

        @Override
        public final boolean accept(final File dir, final String name) {
            return fileName.equals(name);
        }
    }
}
