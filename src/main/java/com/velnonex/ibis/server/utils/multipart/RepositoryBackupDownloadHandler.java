/*
 * Builds a zip backup of the requesting user's repository content and hands it to a multipart
 * download. init logs into the repository workspace as the request's user, collects the global
 * node and then the user's own nodes, and writes their backup into a new file in the IBIS temp
 * directory. It then registers that file and its length on the download. The workspace session is
 * logged off however init ends, and any failure is traced and rethrown as a VelnonexException.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RepositoryBackupDownloadHandler implements
		MultipartDownloadHandler {

	private final static IBISTracer Tracer = IBISTracer
			.getTracer(RepositoryBackupDownloadHandler.class);

	private final String fileName;

	private final IBISController controller;

	private final MultipartDownloadRequest request;

	public RepositoryBackupDownloadHandler(MultipartDownloadRequest request,
			String fileName, IBISController controller) {
		super();
		this.fileName = fileName;
		this.controller = controller;
		this.request = request;
	}

	public MultipartDownloadRequest getDownloadRequest() {
		return this.request;
	}

	/**
	 * The client UID is read from the download's own request, while user and additional user group
	 * come from the request given to the constructor; the session opened here lasts only for this
	 * call.
	 */
	public void init(MultipartDownload dl) throws VelnonexException {
		IBISWorkspaceHandler wsh = null;
		OutputStream os = null;
		try {

			ClientUID clientUID = ClientUID.stringToClientUID(dl.getDownloadRequest().getClientUID());
			wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(
					request.getUser(), null, clientUID, request.getAdditionalUsergroup());
			List<IBISNode> nodes = new ArrayList<IBISNode>();
			
			//add global modules
			nodes.add(wsh.getGlobalNode());
			//add user modules
			nodes.addAll(wsh.getUserNodes());
			
			File backupFile = new File(IBISController.getIBISTempDirectory(),
			Misc.guid() + ".repository.backup.zip");
			
			// The file must outlive init because the download reads it afterwards, so it is only
			// scheduled for removal when the JVM exits.
			backupFile.deleteOnExit();
			os = new FileOutputStream(backupFile);
			wsh.backupElement(nodes, os);
			// Closing before length() is read flushes every written byte to disk, so the size set
			// on the download covers the whole backup.
			IBISPluginStreamUtils.close(os);
			dl.setInputFile(backupFile);
			dl.setSize(backupFile.length());
		} catch (Throwable ex) {
			Tracer.warn(ex);
			throw new VelnonexException("Unable to export", ex);
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
			IBISPluginStreamUtils.close(os);
		}

	}

}
