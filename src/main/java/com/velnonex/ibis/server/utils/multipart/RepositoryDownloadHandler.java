/*
 * Streams one repository object, optionally at a given version or tag, to a multipart download.
 * The fileName field is not a file name but an XML document: its root element carries a path
 * attribute and optional version and tagName attributes. init parses it, logs into the workspace
 * as the request's user with its su parent user, resolves the node and hands the download the
 * node's data stream. The size and MD5 set on the download come from the stored object metadata.
 * Path and access failures become VelnonexExceptions keyed by message ids, with the path as
 * detail.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;

import javax.jcr.AccessDeniedException;
import javax.jcr.PathNotFoundException;

import org.dom4j.Document;

public class RepositoryDownloadHandler implements MultipartDownloadHandler {

	private final static IBISTracer Tracer = IBISTracer
			.getTracer(RepositoryDownloadHandler.class);

	private final String fileName;

	private final IBISController controller;

	private final MultipartDownloadRequest request;

	public RepositoryDownloadHandler(MultipartDownloadRequest request,
			String fileName, IBISController controller) {
		super();
		this.fileName = fileName;
		this.controller = controller;
		this.request = request;
	}

	public MultipartDownloadRequest getDownloadRequest() {
		return this.request;
	}

	public void init(MultipartDownload dl) throws VelnonexException {
		// Declared outside the try so the catch blocks can report it; it is still null if parsing
		// or login failed before the path was read.
		String path = null;
		IBISWorkspaceHandler wsh = null;
		try {
			// For a root element with path="/a/b" and version="1.2", the node at /a/b is looked up
			// and then replaced by its version 1.2.
			Document doc = XmlUtil.getDocument(new StringReader(fileName));
			ClientUID clientUID = ClientUID.stringToClientUID(dl.getDownloadRequest()
					.getClientUID());
			wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(
					request.getUser(), request.getSuParentUser(), false, clientUID, request.getAdditionalUsergroup());
			path = doc.getRootElement().attributeValue("path");
			String version = doc.getRootElement().attributeValue("version");
			String tagName = doc.getRootElement().attributeValue("tagName");
			IBISNode node = wsh.getIBISNodeByPath(path);
			// version takes precedence over tagName; when both are absent the node found by path
			// is used as is.
			if (version != null)
				node = IBISWorkspaceHandler.getNodeOfVersion(node, version);
			else if(tagName != null)
				node = IBISWorkspaceHandler.getNodeOfTag(node,tagName);
			RepositoryObject obj = IBISWorkspaceHandler.deserializeProperty(node);
			dl.setInputStream(wsh.downloadData(node));
			// Size and MD5 are taken from the deserialized metadata, not counted from the stream.
			dl.setSize(obj.getContentSize());
			dl.setMD5(obj.getContentMD5());
		} catch (PathNotFoundException ex) {
			Tracer.error("init()", ex);
			throw new VelnonexException("Repository.PathNotFoundException", path);
		} catch (AccessDeniedException ex) {
			Tracer.error("init()", ex);
			throw new VelnonexException("Repository.AccessDeniedException", path);
		} catch (Exception ex) {
			Tracer.error("init()", ex);
			throw new VelnonexException("Unable to download", ex);
		} finally {
			if (wsh != null)
				wsh.logoff();
		}

	}

}
