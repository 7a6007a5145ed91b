/*
 * Handles the usertags.xml file in a given user or user-group directory. Reading parses the file
 * through XmlUtil, and saving writes through the stream that IOFactory's workflow opens. The
 * first-tag and first-comment lookups load the file and delegate to IBISUserTags, turning any
 * failure into a logged error and a null result.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.server.io.IOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.dom4j.Document;

/**
 * Contains tools for handling user tags profile files (per user or user group
 * on shared file systems)
 *
 */
public class IBISUserTagsFileUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISUserTagsFileUtil.class);

	public final static String myUserTagListFileName = "usertags.xml";

	/**
	 * A missing file surfaces as the IOException thrown by FileInputStream; a parse failure is
	 * rethrown as an IOException with the parser's exception as its cause.
	 */
	public static Document getUserTagsDocument(String userOrUserGroupDirName) throws IOException {
		String userTagsFilePath = getUserTagsFilePath(userOrUserGroupDirName);
		try {
			return XmlUtil.getDocument(new FileInputStream(new File(userTagsFilePath)));
		} catch (VelnonexException e) {
			throw new IOException("Error parsing usertags.xml", e);
		}
	}



	/**
	 * Adds the platform separator only when the directory lacks one, so both "/data/u" and
	 * "/data/u/" give "/data/u/usertags.xml" on a '/' system.
	 */
	private static String getUserTagsFilePath(String workDirName) {
		if (workDirName.endsWith(File.separator)) {
			return workDirName + myUserTagListFileName;
		}
		return workDirName + File.separator + myUserTagListFileName;
	}

	/**
	 * Errors are logged, not thrown, so a caller cannot tell whether the save succeeded.
	 */
	public static void saveUserTagsDocument(Document pUserTagsDocument, String workDirName) {

		String userTagsFileDirName = getUserTagsFilePath(workDirName);

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("saveUserTagsDocument: userTagsFileDirName="+userTagsFileDirName+")");
		}

		try {

			IBISFileHandler.writeXMLToOutputStream(pUserTagsDocument, IOFactory.createIoWorkflow().openOutputStream(userTagsFileDirName), false);

		} catch(Exception ex) {
			Tracer.error("saveUserTagsDocument", ex);
		}


	}

	/**
	 * @param workDirName
	 * @return tag name string if found else null
	 */
	public static String getFirstTagFromUserTags(String workDirName) {
		String retValue = null;
		try {
			Document tagsDoc = getUserTagsDocument(workDirName);
		retValue = IBISUserTags.getFirstTagFromUserTags(tagsDoc);
		} catch(Exception ex) {
			IBISUserTagsFileUtil.Tracer.error("getFirstTagFromUserTags", ex);
		}
		return retValue;
	}

	/**
	 * @param pUserTagsFileDirName
	 * @return tag comment string if found else null
	 */
	public static String getFirstTagCommentFromUserTags(String pUserTagsFileDirName) {
		try {
			Document tagsDoc = getUserTagsDocument(pUserTagsFileDirName);
			return IBISUserTags.getFirstTagCommentFromUserTags(tagsDoc);
		} catch(Exception ex) {
			IBISUserTagsFileUtil.Tracer.error("getFirstTagFromUserTagsFile", ex);
		}
		return null;
	}

	/**
	 * Only checks that the path exists through java.io.File; it does not check that the file is
	 * readable or well-formed.
	 */
	public static boolean userTagsDataExists(String workDirName) {
		File userTagsFile = new File(getUserTagsFilePath(workDirName));
		return userTagsFile.exists();
	}

}
