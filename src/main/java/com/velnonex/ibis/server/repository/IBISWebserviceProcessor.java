/*
 * Translates XML web-service requests into repository operations. processRequest picks a handler
 * from the request element's local name. Each handler reads attributes, resolves nodes through the
 * workspace handler wsh, performs the operation and fills a namespaced response element.
 * Attachment content travels through the shared workflowSystemProperties: getObject and getObjects
 * publish content streams under WSAttachment.N keys. createObject and updateObject take inline
 * Base64 text first, then a stored file named by WSAttachmentFileName.0, then a WSAttachment.0
 * property. Some writes end with commit or commitNewVersion on wsh.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.io.Base64InputStream;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class IBISWebserviceProcessor extends IBISRequestProcessor {
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWebserviceProcessor.class);
  /**
   * Attribute added by getDirectory to tell the client whether it may edit that folder; its value
   * is always the text "true" or "false".
   */
  public static final String WRITABLE = "writable";
  public static final String COMMENT = "Comment";
  public static final String REP = "rep:";
  /**
   * Property key holding a file path; createObject and updateObject upload that file as content
   * and then delete it.
   */
  public static final String WSATTACHMENT_FILE_NAME_0 = "WSAttachmentFileName.0";
  /**
   * Property key for a document property; it is written by getObject and getObjects and read by
   * createObject and updateObject as a last-resort content source.
   */
  public static final String WSATTACHMENT_0 = "WSAttachment.0";
  public static final String PARENT_PATH ="parentPath";
  /**
   * Prefix for the folder paths getDirectory builds from user and group names, so a group named
   * sales becomes /Root/sales.
   */
  public static final String ROOT ="/Root/";
  /**
   * Shared property bag used to hand attachments between this processor and the transport around
   * it: it is written on reads and consumed on writes.
   */
  private final IBISPropertyHandler workflowSystemProperties;

  /**
   * The workspace handler goes to the superclass and is used by every handler below as wsh.
   */
  public IBISWebserviceProcessor(IBISWorkspaceHandler wsh, IBISPropertyHandler workflowSystemProperties) {
    super(wsh);
    this.workflowSystemProperties = workflowSystemProperties;
  }

  /**
   * The action is the local name of the request element, and the response is always named action +
   * "Response" in the repository namespace; for example, getObject yields getObjectResponse.
   * Handlers for move, delete, restore and directory changes add nothing, so their response stays
   * an empty element. An unrecognised name throws IllegalArgumentException after the
   * authentication check.
   */
  public Element processRequest(Element reqElement, String clientUID) throws RepositoryException, VelnonexException {

    Element resElement;
    Tracer.debug("processRequest : " + clientUID);
    String action = reqElement.getName();
    if (Tracer.isDebugEnabled())
      Tracer.debug("action: " + action);

    // The check runs before any handler, so a rejected anonymous call never touches the
    // repository. The session state comes from wsh and the action list comes from
    // isMethodNeedingAuthentication.
    if (wsh.isAnonymousSession() && isMethodNeedingAuthentication(action)) {
      Tracer.debug("Authentications details are not present in the request");
      throw new javax.jcr.AccessDeniedException();
    }

    if ("getObjects".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("getObjectsResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      getObjects(reqElement, resElement);
    } else if ("getObject".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("getObjectResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      getObject(reqElement, resElement);
    } else if ("createObject".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("createObjectResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      createObject(reqElement, resElement);
    } else if ("updateObject".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("updateObjectResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      updateObject(reqElement, resElement);
    } else if ("moveObject".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("moveObjectResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      moveObject(reqElement);
    } else if ("deleteObject".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("deleteObjectResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      deleteObject(reqElement);
    } else if ("getObjectVersions".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("getObjectVersionsResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      getObjectVersions(reqElement, resElement);
    } else if ("restoreObject".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("restoreObjectResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      restoreObject(reqElement);
    } else if ("createDirectory".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("createDirectoryResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      createDirectory(reqElement);
    } else if ("renameDirectory".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("renameDirectoryResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      renameDirectory(reqElement);
    } else if ("moveDirectory".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("moveDirectoryResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      moveDirectory(reqElement);
    } else if ("deleteDirectory".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("deleteDirectoryResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      deleteDirectory(reqElement);
    } else if ("getDirectory".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("getDirectoryResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      getDirectory(reqElement, resElement);
    } else if ("existsChild".equals(action)) {
      resElement = DocumentHelper.createElement(new QName("existsChildResponse",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      existsChild(reqElement, resElement);
    } else {
      throw new IllegalArgumentException("Unknown operation: " + action);
    }

    return resElement;
  }

  /**
   * Returns true only for the four read actions getObjects, existsChild, getObjectVersions and
   * getDirectory. Null and every other name give false, so processRequest does not reject those
   * other actions for anonymous sessions.
   */
  public boolean isMethodNeedingAuthentication(String action) {
    if (action == null)
      return false;
    switch (action) {
      case "getObjects":
      case "existsChild":
      case "getObjectVersions":
      case "getDirectory":
        return true;
      default:
        return false;
    }
  }

  @Override
  protected void createObject(Element reqElement, Element resElement) throws RepositoryException {
    Element repositoryObjElement;
    RepositoryObject ro;
    String parentPath;
    IBISNode parent, object;
    InternalDocumentProperty dp;
    List<Element> elements = reqElement.elements();
    // A request with no child elements is ignored and leaves the response empty; a request without
    // a RepositoryObject child is only logged.
    if (!elements.isEmpty()) {

      repositoryObjElement = reqElement.element("RepositoryObject");
      if (repositoryObjElement == null) {
        Tracer.error("createObject - RepositoryObject elemnt is not set");
        return;
      }
      ro = RepositoryUtils.deserializeRepositoryObject(repositoryObjElement);

      parentPath = reqElement.attributeValue(PARENT_PATH);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("create " + parentPath);
        Tracer.debug("create: " + reqElement.asXML());
        Tracer.debug("create desc: " + ro.getDescription());
      }
      // parentPath is passed to getIBISNodeByPath as read; nothing here checks that it names a
      // directory.
      parent = wsh.getIBISNodeByPath(parentPath);

      object = wsh.createObject(parent, ro);
      // The new node is committed before the content upload and version commit that follow.
      wsh.commit();

      // get contents
      Tracer.debug("Looking for attachments...");
      // Only the first available content source is used. Non-empty text inside the
      // RepositoryObject element is treated as Base64 and wins over both workflow properties; the
      // stored file wins over the WSAttachment.0 property.
      if (repositoryObjElement.getText().length() != 0) {
        Tracer.debug("Base64 data inside document");
        try {
          // Decoding happens while uploading, so malformed Base64 surfaces as an IOException and
          // is rethrown as a RepositoryException.
          wsh.uploadData(object, new Base64InputStream(repositoryObjElement.getText()));
        } catch (IOException e) {
          throw new RepositoryException("Can not upload attachment data", e);
        }
      } else if (workflowSystemProperties.getProperty("WSAttachmentFileName.0") != null) {
        Tracer.debug("Found stored attachment file.");
        FileInputStream fis = null;
        File att = null;
        try {
          att = new File(workflowSystemProperties.getProperty(WSATTACHMENT_FILE_NAME_0));
          // Registers deletion at JVM exit as a fallback in case the explicit delete in the
          // finally block fails.
          att.deleteOnExit();
          fis = new FileInputStream(att);
          wsh.uploadData(object, fis);
        } catch (FileNotFoundException e) {
          throw new RepositoryException("Can not find attachment file", e);
        } finally {
          FileUtil.close(fis);
          if (att != null) {
            try {
              Files.delete(Paths.get(att.getPath()));
            } catch (IOException e) {
              Tracer.debug("File Deletion Failed" + att.getPath());
            }
          }
        }
      } else if (workflowSystemProperties.getProperty(WSATTACHMENT_0) != null) {
        Tracer.debug("Found stored attachment.");
        // The cast expects the value stored under WSAttachment.0 to be an
        // InternalDocumentProperty, as getObject stores it; any other type would throw
        // ClassCastException.
        dp = (InternalDocumentProperty) workflowSystemProperties.get(WSATTACHMENT_0);
        wsh.uploadData(object, dp.getInputStream());
      }

      // version creation...
      if (StringUtil.isSet(reqElement.elementText(COMMENT))) {
        String comment = reqElement.elementText(COMMENT);
        wsh.commitNewVersion(object, comment);
        resElement.addElement("rep:Comment").setText(comment); //$NON-NLS-1$
      } else {
        wsh.commitNewVersion(object);
      }

      resElement.addAttribute("path", object.getIBISPath());
    }
  }

  /**
   * Picks the lookup from the attributes. With neither uuid nor version, it fetches the active
   * object by path. With a uuid, it looks up by uuid and the given version, which may be null.
   * With only a version, it looks up by path and version. For example, path /Root/a with version
   * 1.2 takes the last branch.
   */
  @Override
  protected void getObject(Element reqElement, Element resElement) throws RepositoryException,
      VelnonexException {
    String path = reqElement.attributeValue("path");
    String uuid = reqElement.attributeValue("uuid");
    String version = reqElement.attributeValue("version");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("get " + path);
    }
    IBISNode node;
    if (!StringUtil.isSet(version) && !StringUtil.isSet(uuid)) {
      node = wsh.getActiveObjectNodeByPath(path, true);
    } else if (StringUtil.isSet(uuid)) {
      node = wsh.getObjectNodeByUUID(uuid, version, null);
    } else {
      node = wsh.getObjectNodeByPath(path, version, null);
    }
    
    // Content is published as the single attachment at index 0 with WSAttachmentNumber set to 1.
    // When the node has no content, attachment properties left from earlier calls are not cleared.
    if (node.hasIBISContent()) {
      workflowSystemProperties.setProperty("WSAttachmentNumber", 1);
      workflowSystemProperties.setProperty("WSAttachmentName.0", "RepositoryObjectData");
      workflowSystemProperties.setProperty(new InternalDocumentProperty("WSAttachment.0", node
          .getIBISContentStream()));
      Tracer.debug("Repository object as attachment added.");
    } else
      Tracer.debug("No content for this object found.");

    // attach repository object
    RepositoryObject rprop = IBISWorkspaceHandler.deserializeProperty(node);
    resElement.add(RepositoryUtils.serializeRepositoryObject(rprop, true));
  }

  /**
   * Lists the object children of a directory; a path naming an object throws. Each child's
   * metadata is added to the response, and its content becomes attachment N, where N is its
   * position in the list.
   */
  @Override
  protected void getObjects(Element reqElement, Element resElement) throws RepositoryException,
      VelnonexException {
    String path = reqElement.attributeValue("path");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getObjects " + path);
    }
    IBISNode parent = wsh.getIBISNodeByPath(path);
    if (parent.isObject()) {
      throw new RepositoryException("Path represents not a directory.");
    }
    Element elem;
    RepositoryObject rObj;
    List<IBISNode> list = parent.getIBISObjects();
    int counter = 0;
    for (IBISNode node : list) {
      if (node.hasIBISContent()) {
        // WSAttachmentNumber is the number of children, not the number that have content. With
        // three objects where the second has no content, WSAttachment.0 and WSAttachment.2 are set
        // and the number is 3.
        workflowSystemProperties.setProperty("WSAttachmentNumber", list.size());
        workflowSystemProperties.setProperty("WSAttachmentName." + counter, "RepositoryObjectData");
        workflowSystemProperties.setProperty(new InternalDocumentProperty("WSAttachment." + counter, node
            .getIBISContentStream()));
        Tracer.debug("Repository object as attachment added.");
      } else {
        Tracer.debug("No content for this object found.");
      }
      // The counter advances for every node, even one without content, so attachment indices stay
      // aligned with the order of RepositoryObject elements in the response.
      counter++;
      rObj = IBISWorkspaceHandler.deserializeProperty(node);
      elem = RepositoryUtils.serializeRepositoryObject(rObj, true);
      resElement.add(elem);
    }
  }

  @Override
  protected void updateObject(Element reqElement, Element resElement) throws RepositoryException {
    IBISNode object;
    RepositoryObject ro;
    Element repositoryObjElement;
    InternalDocumentProperty dp;
    List<Element> elements = reqElement.elements();
    if (elements.isEmpty()) {
      return;
    }

    repositoryObjElement = reqElement.element("RepositoryObject");
    if (repositoryObjElement == null) {
      Tracer.error("updateObject - RepositoryObject elemnt is not set");
      return;
    }

    ro = RepositoryUtils.deserializeRepositoryObject(repositoryObjElement);
    String path = reqElement.attributeValue("path");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("update " + path);
    }

    object = wsh.getObjectNodeByPath(path);

    Tracer.debug("Looking for attachments...");

    if (repositoryObjElement.getText().length() != 0) {
      Tracer.debug("Base64 data inside document");
      try {
        wsh.uploadData(object, new Base64InputStream(repositoryObjElement.getText()));
      } catch (IOException e) {
        throw new RepositoryException("Can not upload attachment data", e);
      }
    } else if (workflowSystemProperties.getProperty(WSATTACHMENT_FILE_NAME_0) != null) {
      Tracer.debug("Found stored attachment file.");
      FileInputStream fis = null;
      File att = null;
      try {
        att = new File(workflowSystemProperties.getProperty(WSATTACHMENT_FILE_NAME_0));
        att.deleteOnExit();
        fis = new FileInputStream(att);
        wsh.uploadData(object, fis);
      } catch (FileNotFoundException e) {
        throw new RepositoryException("Can not find attachment file", e);
      } finally {
        FileUtil.close(fis);
        if (att != null) {
          try {
            Files.delete(Paths.get(att.getPath()));
          } catch (IOException e) {
            Tracer.debug("File Deletion Failed" + att.getPath());
          }
        }
      }
    } else if (workflowSystemProperties.getProperty(WSATTACHMENT_0) != null) {
      Tracer.debug("Found stored attachment.");
      dp = (InternalDocumentProperty) workflowSystemProperties.get(WSATTACHMENT_0);
      wsh.uploadData(object, dp.getInputStream());
    }

    // A version is committed only when wsh.updateObject reports a change; otherwise the object is
    // left without a new version.
    boolean changed = wsh.updateObject(object, ro);

    if (changed) {
      if (StringUtil.isSet(reqElement.elementText(COMMENT))) {
        String comment = reqElement.elementText(COMMENT);
        wsh.commitNewVersion(object, comment);
      } else {
        wsh.commitNewVersion(object);
      }
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Object updated " + object.getIBISPath());
      }
    } else {
      Tracer.debug("Nothing changed.");
    }
    // The comment is echoed whenever one was sent, even if nothing changed. Here it goes into an
    // unprefixed Comment element, unlike the rep:Comment written by createObject.
    if (StringUtil.isSet(reqElement.elementText(COMMENT)))
      resElement.addElement(COMMENT).setText(reqElement.elementText(COMMENT));

    resElement.addAttribute("path", object.getIBISPath());
  }

  /**
   * Walks the object's whole JCR version history in the iterator's order and emits one Version
   * element per entry. Each element carries the name, the creation time in ISO 8601 form, the
   * creator, the comment and the content size.
   */
  @Override
  protected void getObjectVersions(Element reqElement, Element resElement)
      throws RepositoryException {

    Element versionElement;
    String path = reqElement.attributeValue("path");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getObjectVersions " + path);
    }

    IBISNode node = wsh.getObjectNodeByPath(path);

    VersionHistory history = node.getVersionHistory();

    VersionIterator it = history.getAllVersions();

    while (it.hasNext()) {
      Version version = it.nextVersion();

      // jcr:rootVersion is the placeholder JCR creates with every version history, so it is
      // skipped and only real versions are reported.
      if ("jcr:rootVersion".equals(version.getName())) //$NON-NLS-1$
        continue;

      versionElement = DocumentHelper.createElement(new QName("Version",
          RepositoryUtils.REPOSITORY_NAMESPACE));
      versionElement.addAttribute("name", version.getName());
      versionElement.addAttribute("created", new ISO8601DateTimeFormat().format(version.getCreated()
          .getTime()));

      NodeIterator ni = version.getNodes();

      // The version's first child node is the frozen copy of the object, which in JCR holds the
      // creator, comment and size recorded for that version.
      IBISNode versionedNode = IBISNode.valueOf(ni.nextNode());
      versionElement.addAttribute("creator", versionedNode.getIBISVersionCreator());
      versionElement.addElement("Comment").setText(versionedNode.getIBISVersionComment());
      versionElement.addAttribute("size", String.valueOf(versionedNode.getIBISContentLength()));

      resElement.add(versionElement);
    }
    // The path attribute echoes the requested path as received.
    resElement.addAttribute("path", path);
  }

  @Override
  protected void moveObject(Element reqElement) throws RepositoryException {
    IBISNode node, parent;
    String path = reqElement.attributeValue("currentPath");
    String parentPath = reqElement.attributeValue("parentPathToMove");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("move " + path + " to " + parentPath);
    }
    node = wsh.getObjectNodeByPath(path);
    parent = wsh.getIBISNodeByPath(parentPath);

    wsh.moveObject(node, parent);

  }

  @Override
  protected void deleteObject(Element reqElement) throws RepositoryException {
    IBISNode node;
    String path = reqElement.attributeValue("path");
    node = wsh.getObjectNodeByPath(path);

    wsh.deleteObject(node, null);
  }

  @Override
  protected void restoreObject(Element reqElement) throws RepositoryException, VelnonexException {
    IBISNode node;
    String path = reqElement.attributeValue("path");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("restore " + path);
    }

    node = wsh.getObjectNodeByPath(path);

    wsh.restoreObject(node, reqElement.attributeValue("version"));
  }

  @Override
  protected void createDirectory(Element reqElement) throws RepositoryException {
    IBISNode parent;
    String parentPath = reqElement.attributeValue(PARENT_PATH);
    String name = reqElement.attributeValue("name");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("create name: " + name + " " + parentPath);
    }
    parent = wsh.getIBISNodeByPath(parentPath);

    wsh.createDirectory(parent, name);
    wsh.commit();
  }

  @Override
  protected void renameDirectory(Element reqElement) throws RepositoryException {
    IBISNode node;
    String path = reqElement.attributeValue("path");
    String name = reqElement.attributeValue("name");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("rename name:" + name + " " + path);
    }
    node = wsh.getIBISNodeByPath(path);
    wsh.renameDirectory(node, name);
  }

  @Override
  protected void moveDirectory(Element reqElement) throws RepositoryException {
    IBISNode node, parent;
    String path = reqElement.attributeValue("currentPath");
    String parentPath = reqElement.attributeValue("parentPathToMove");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("move " + path + " to " + parentPath);
    }
    node = wsh.getIBISNodeByPath(path);
    parent = wsh.getIBISNodeByPath(parentPath);

    wsh.moveDirectory(node, parent);
  }

  @Override
  protected void deleteDirectory(Element reqElement) throws RepositoryException {
    IBISNode node;

    String path = reqElement.attributeValue("path");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("delete " + path);
    }
    node = wsh.getIBISNodeByPath(path);

    wsh.deleteDirectory(node);
    wsh.commit();
  }

  /**
   * Handles three cases. The path "/" lists two fixed top folders. The repository root lists the
   * caller's own folder and group folders, depending on use rights. Any other directory lists its
   * subdirectories. The path attribute is required, since it is trimmed before any check.
   */
  protected void getDirectory(Element reqElement, Element resElement) throws RepositoryException {
    IBISNode parent;
    Element dirElement;

    String path = reqElement.attributeValue("path").trim();
    if ("/".equals(path)) {
      IBISUserEntity user;
      try {
    	  // Any failure to resolve the current user becomes an AccessDeniedException, and the
    	  // original cause is dropped.
    	  user = wsh.getUserEngine().getUserWithCheck(wsh.getUserID());
      } catch (Exception ex) {
        throw new AccessDeniedException();
      }
      String userRole = user.getRole();
      dirElement = resElement.addElement(new QName("Global", RepositoryUtils.REPOSITORY_NAMESPACE));
      dirElement.addAttribute("name", "Global");
      dirElement.addAttribute("path", "/Global");
      // Global is writable only with the repository_edit_global right, and Root is always marked
      // not writable.
      dirElement.addAttribute(WRITABLE, String.valueOf(wsh.getProfileEngine().existsUseRight(
          userRole, "repository_edit_global")));
      dirElement = resElement.addElement(new QName("Root", RepositoryUtils.REPOSITORY_NAMESPACE));
      dirElement.addAttribute("name", "Root");
      dirElement.addAttribute("path", "/Root");
      dirElement.addAttribute(WRITABLE, "false");
      return;
    }
    parent = wsh.getIBISNodeByPath(path);

    if (parent.isRoot()) {
      IBISUserEntity user;
      try {
    	  user = wsh.getUserEngine().getUserWithCheck(wsh.getUserID());
      } catch (Exception ex) {
        throw new AccessDeniedException();
      }
      String userRole = user.getRole();

      // The caller's own folder is named by the user id and located at /Root/ plus that id.
      if (wsh.getProfileEngine().existsUseRight(userRole, "repository_view_user")) {
        dirElement = resElement
            .addElement(new QName("User", RepositoryUtils.REPOSITORY_NAMESPACE));
        dirElement.addAttribute("name", wsh.getUserID());
        dirElement.addAttribute("path", ROOT + wsh.getUserID() );
        dirElement.addAttribute(WRITABLE, String.valueOf(wsh.getProfileEngine().existsUseRight(
            userRole, "repository_edit_user")));
      }
      boolean viewGroup = wsh.getProfileEngine().existsUseRight(userRole, "repository_view_group");
      boolean editGroup = wsh.getProfileEngine().existsUseRight(userRole, "repository_edit_group");
      boolean viewSuperGroup = wsh.getProfileEngine().existsUseRight(userRole,
          "repository_view_supergroup");
      boolean editSuperGroup = wsh.getProfileEngine().existsUseRight(userRole,
          "repository_edit_supergroup");
      // Collects the direct groups seen so far, so a supergroup is skipped only if it was already
      // listed as a direct group earlier in the loop. With groups emea then sales, where sales
      // belongs to emea, processing sales finds emea and adds no second entry.
      List<String> alreadyProcessedGroups = new ArrayList<String>(2);
      String superGroup;
      for (String groupName : wsh.getUserEngine().getGroupNamesForUserOrGroup(user)) {
        alreadyProcessedGroups.add(groupName);
        if (viewGroup) {
          dirElement = resElement.addElement(new QName("Group",
              RepositoryUtils.REPOSITORY_NAMESPACE));
          dirElement.addAttribute("name", groupName);
          dirElement.addAttribute("path", ROOT + groupName);
          dirElement.addAttribute(WRITABLE, String.valueOf(editGroup));
        }
        // The admin group never produces a supergroup entry, and a group that getUserGroup cannot
        // resolve is skipped. The supergroup entry is added whenever viewSuperGroup is granted,
        // even if viewGroup is not.
        if (!"admin".equals(groupName) && viewSuperGroup
            && wsh.getUserEngine().getUserGroup(groupName) != null) {
          superGroup = wsh.getUserEngine().getUserGroup(groupName).getUserGroup();
          if (alreadyProcessedGroups.contains(superGroup)) {
            continue;
          }
          dirElement = resElement.addElement(new QName("Group",
              RepositoryUtils.REPOSITORY_NAMESPACE));
          dirElement.addAttribute("name", superGroup);
          dirElement.addAttribute("path", ROOT + superGroup);
          dirElement.addAttribute(WRITABLE, String.valueOf(editSuperGroup));
        }
      }
    } else {
      // Paths naming an object are rejected. Subdirectory entries carry only name and path, with
      // no writable attribute.
      if (parent.isObject()) {
        throw new RepositoryException("Path represents not a directory.");
      }
      for (IBISNode node : parent.getIBISDirectories()) {
        dirElement = resElement.addElement(new QName("Directory",
            RepositoryUtils.REPOSITORY_NAMESPACE));
        dirElement.addAttribute("name", node.getIBISName());
        dirElement.addAttribute("path", node.getIBISPath());
      }
    }
  }

  @Override
  protected void existsChild(Element reqElement, Element resElement) throws RepositoryException {
    IBISNode parent;
    String parentPath = reqElement.attributeValue(PARENT_PATH);
    if (Tracer.isDebugEnabled())
      Tracer.debug("existsChild " + parentPath);

    parent = wsh.getIBISNodeByPath(parentPath);

    String name = reqElement.attributeValue("name");
    if (name != null && !parent.isObject() && parent.getIBISChildByName(name) != null)
      resElement.setText("true");
    else
      resElement.setText("false");
  }
}
