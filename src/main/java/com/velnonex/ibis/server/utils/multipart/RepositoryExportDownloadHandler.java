/*
 * Exports a set of repository nodes as a file for a multipart download, checking export rights on
 * each one. The fileName field holds an XML document whose root lists Element children with path
 * attributes and may carry a tagName attribute. init logs in, resolves every path, checks each
 * node against the export-right map and passes the collected nodes with the tag to exportElement.
 * The resulting file and its length are set on the download. The session is logged off however
 * init ends.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryLocation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.dom4j.Document;
import org.dom4j.Element;

public class RepositoryExportDownloadHandler implements MultipartDownloadHandler {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryExportDownloadHandler.class);

  private final String fileName;
  private final MultipartDownloadRequest request;

  /**
   * One right name per repository location (global, super group, group, user); the whole map is
   * passed to hasUserRightForNode for every node.
   */
  private static final Map<RepositoryLocation, String> requiredPermissions = new HashMap<RepositoryLocation, String>();
  static {
    requiredPermissions.put(RepositoryLocation.GLOBAL, "repository_export_from_global");
    requiredPermissions.put(RepositoryLocation.SUPER_GROUP, "repository_export_from_supergroup");
    requiredPermissions.put(RepositoryLocation.GROUP, "repository_export_from_group");
    requiredPermissions.put(RepositoryLocation.USER, "repository_export_from_user");
  }

  public RepositoryExportDownloadHandler(MultipartDownloadRequest request,
                                         String fileName,
                                         IBISController controller) {
    this.fileName = fileName;
    this.request = request;
  }

  public MultipartDownloadRequest getDownloadRequest() {
    return this.request;
  }

  public void init(MultipartDownload dl) throws VelnonexException {

    IBISWorkspaceHandler wsh = null;
    try {
      wsh = initWorkspaceHandler(dl);
      Document doc = XmlUtil.getDocument(new StringReader(fileName));

      List<String> requestedPaths = getRequestedNodePaths(doc);
      // A set drops nodes that compare equal, so a path listed twice leads to a single entry in
      // the export.
      Set<IBISNode> nodes = new HashSet<IBISNode>(requestedPaths.size());
      // The first node without rights stops the loop with an exception, so no export file is
      // created even for nodes already checked.
      for (String path: requestedPaths) {
        IBISNode node = wsh.getIBISNodeByPath(path);
        checkExportPermissionForNode(wsh, node);
        nodes.add(node);
      }

      // The tag may be null when the root element has no tagName attribute; it is passed on
      // unchanged.
      File exportFile = wsh.exportElement(nodes, getTagName(doc));

      dl.setInputFile(exportFile);
      dl.setSize(exportFile.length());

    }
    catch (RepositoryException e) {
      // Only these two checked exceptions are wrapped here. The VelnonexException from the rights
      // check propagates unchanged.
      Tracer.warn(e);
      throw new VelnonexException("Unable to export", e);
    }
    catch (FileNotFoundException e) {
      Tracer.warn(e);
      throw new VelnonexException("Unable to export", e);
    }
    finally {
      if (wsh != null) {
        wsh.logoff();
      }

    }

  }

  /**
   * Paths come back in document order; an Element without a path attribute contributes null, and a
   * root without Element children yields an empty list.
   */
  private List<String> getRequestedNodePaths(Document doc) throws VelnonexException {
    List elements = doc.getRootElement().elements("Element");
    List<String> paths = new ArrayList<String>(elements.size());
    for (Object element : elements) {
      paths.add(((Element) element).attributeValue("path"));
    }
    return paths;
  }

  private String getTagName(Document doc) {
    String tagName = doc.getRootElement().attributeValue("tagName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Repository export tag: " + tagName);
    }
    return tagName;
  }

  /**
   * The client UID comes from the download's request, while user, su parent user and additional
   * user group come from the constructor's request.
   */
  private IBISWorkspaceHandler initWorkspaceHandler(MultipartDownload dl) {
    ClientUID clientUID = ClientUID.stringToClientUID(dl.getDownloadRequest().getClientUID());

    return ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(
        request.getUser(), request.getSuParentUser(), clientUID, request.getAdditionalUsergroup());
  }

  /**
   * Throws VelnonexException with the message id "ExportErrorMissingRights" when the check fails;
   * repository errors from the check are left to init's catch blocks.
   */
  private void checkExportPermissionForNode(IBISWorkspaceHandler wsh, IBISNode node) throws RepositoryException, VelnonexException {
    // Security check: check export permission separately for each node.
    if (!wsh.hasUserRightForNode(node, requiredPermissions)) {
      throw new VelnonexException("ExportErrorMissingRights");
    }

  }

}
