/*
 * Streams processing data for a multipart download, looking it up under the requesting user first
 * and, when that lookup raises FileNotFoundException, under group-level keys. init drives the
 * flow: getDownloadData turns a file name plus an owner into a cache key, and getInputStream and
 * getDataLength fetch the stream and the size for that key from the execution data facade. Each of
 * those two retries once with the first "work" in the key replaced by "test". The first lookup
 * that succeeds fills the download's stream and size.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.backup.processing.ProcessingFileConstants;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ProcessingDataDownloadHandler implements MultipartDownloadHandler {
	
	private final static IBISTracer Tracer = IBISTracer.getTracer( ProcessingDataDownloadHandler.class );
	
	private final String fileName;
	private final String user;
	private final MultipartDownloadRequest request;
	
	public ProcessingDataDownloadHandler(String user, MultipartDownloadRequest request, String fileName) {
		this.fileName = fileName;
		this.request = request;
		this.user = user;
	}

	@Override
	public MultipartDownloadRequest getDownloadRequest() {
		return request;
	}

	@Override
	public void init(MultipartDownload download) throws VelnonexException {
		try{
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("init DL for: " + fileName);
				Tracer.debug("init DL for (abs. Path): " + new File(fileName).getAbsolutePath());
			}
			DownloadData data = getDownloadData(fileName, user, false);
			if(Tracer.isDebugEnabled()) Tracer.debug("init: found file = " + fileName);
			download.setInputStream(data.getInputStream());
			download.setSize(data.getInputStreamLength());
		}
		catch (Exception ex) {
			// Kept so that, when no group lookup succeeds either, the thrown exception carries the
			// original user-level cause rather than a later group failure.
			Exception userLevelException = ex;
			// Only a missing file leads to the group fallback; any other failure, such as an I/O
			// error from the facade, is wrapped and thrown at once.
			if (!(ex instanceof FileNotFoundException)) {
				throw new VelnonexException("Unable to download", ex);
			}
			boolean checkedAdminGroup = false;
			// Candidate owners in order: groups the user administers, then each additional group
			// followed by the groups that group administers. Duplicates are not removed, so a
			// group may appear more than once.
			Vector<String> allGroupsForUser = new Vector<String>();
			IBISUserEngine userEngine = IBISUserEngine.getInstance();
			allGroupsForUser.addAll(userEngine.getGroupsForUserToAdmin(user));
			Set<String> additionalUserGroups = userEngine.getAdditionalGroupsForUser(user);
			for (String additionalUserGroup : additionalUserGroups) {
				allGroupsForUser.add(additionalUserGroup);
				allGroupsForUser.addAll(userEngine.getGroupsForUserGroupToAdmin(additionalUserGroup));
			}
			String group;
			DownloadData groupLevelData = null;
			// checkedAdminGroup was just set to false, so this block always runs once: it tries
			// the same file under the user's admin-group key. Failures are swallowed so the
			// per-group search can follow.
			if (!checkedAdminGroup) {
				try {
					checkedAdminGroup = true;
					groupLevelData = getDownloadData(fileName, user, true);
					if (Tracer.isDebugEnabled())
						Tracer.debug("init: found file = " + fileName);
					download.setInputStream(groupLevelData.getInputStream());
					download.setSize(groupLevelData.getInputStreamLength());
				}
				catch (Exception e) {
				}
			}
			// Each collected group is tried as the owner in list order, and the loop stops at the
			// first group whose lookup returns data.
			if (checkedAdminGroup && null == groupLevelData) {
				for (Iterator iterator = allGroupsForUser.iterator(); iterator.hasNext();) {
					group = (String) iterator.next();
					try {
						groupLevelData = getDownloadData(fileName, group, false);
						if (Tracer.isDebugEnabled())
							Tracer.debug("init: found file = " + fileName);
						download.setInputStream(groupLevelData.getInputStream());
						download.setSize(groupLevelData.getInputStreamLength());
					} catch (Exception e) {}
					if (null != groupLevelData) {
						break;
					}
				}
			}
			if (null == groupLevelData) {
				throw new VelnonexException("Unable to download", userLevelException);
			}
		}
	}

	private DownloadData getDownloadData(String fileName, String user, boolean isAdminGroup) throws IOException, VelnonexException {
		// The node thread name taken from the file name is lowercased to form the directory part
		// of the key. The isAdminGroup flag is passed on to key creation, which selects the
		// admin-group variant of the key.
		String nodeThreadName = ProcessingFileConstants.extractNodeThreadName(fileName);
		String nodeThreadDirName = nodeThreadName.toLowerCase();
		String key = ProcessingFileConstants.createCacheKey(fileName, user, nodeThreadDirName, isAdminGroup);
		InputStream inputStream = getInputStream(key);
		long dataLength = getDataLength(key);
		return new CacheDownloadData(inputStream, dataLength, key);
	}

	private InputStream getInputStream(String key) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeInputStream(key);
		} catch (IOException ie) {
			// Retries once with only the first occurrence of "work" in the key replaced by "test".
			// A second IOException propagates to the caller.
			key = key.replaceFirst("work", "test");
			inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeInputStream(key);
		}
		return inputStream;
	}

	private long getDataLength(String key) throws IOException {
		long length = 0;
		try {
			length = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeStreamSize(key);
		} catch (IOException ie) {
			// Uses the same two-step fallback as getInputStream, so the size is resolved by the
			// same rule as the stream.
			key = key.replaceFirst("work", "test");
			length = IBISCore.getAACExecutionDataFacade().getWFExecutionTestWatchModeStreamSize(key);
		}
		return length;
	}

	
}
