/*
 * Processes a finished multipart upload by logging into the repository as the given user and
 * choosing a branch by the prefix of the upload's file type: create or update request, restore,
 * zip import, element import, deployment, or a plain data upload to an existing node. Depending on
 * the branch, the fileName argument is read as XML request text, as an XML deployment descriptor,
 * or as a repository path. Uploads below THREAD_BORDER run inline and log off before returning.
 * Larger ones are handed to a new thread that owns the workspace session and logs it off when
 * done, so its errors are only traced and never reach the caller. Failures before that hand-off
 * log off the session and reach the caller as VelnonexException.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;

import javax.jcr.AccessDeniedException;

import org.dom4j.Element;

public class FileUploadHandler implements MultipartUploadHandler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(FileUploadHandler.class);

    // uploads of at least this size are processed in a separate thread
    private static final long THREAD_BORDER = 10L * 1024L * 1024L;
    /**
     * Supplies the workspace login and the user engine used to resolve deployment targets.
     */
    private final RepositoryHandler repositoryHandler;

    public FileUploadHandler(RepositoryHandler repositoryHandler) {
        this.repositoryHandler = repositoryHandler;
    }

    public void handleFileUpload(final String suParentUserName, final String user, final MultipartTransferManager.MultipartUpload upload, final String fileName) throws VelnonexException {
        // Until the upload reports finished, nothing is done and no session is opened.
        if (!upload.isFinished()) {
            return;
        }
        try {
            final MultipartUploadID uploadID = upload.getUploadID();
            // The client id carried in the upload ID is converted to a ClientUID for the login
            // below.
            ClientUID clientUID = ClientUID.stringToClientUID(uploadID.getClientID());
            final IBISWorkspaceHandler wsh = this.repositoryHandler.loginIBIS(user, suParentUserName, clientUID);
            try {
                // The workspace session opened above is closed on every path: inline branches log
                // off directly, threads log off in their finally, and the catch below logs off on
                // any throw.
                if (uploadID.getFileType().startsWith("RepositoryCreateObject")
                        || uploadID.getFileType().startsWith("RepositoryUpdateObject")
                        ) {
                    final IBISRequestProcessor proc = new IBISRequestProcessor(wsh);
                    // In this branch fileName holds XML request text; the response element
                    // supplies the "path" attribute and "Comment" text used for the data upload.
                    Element res = proc.processRequest(XmlUtil.getDocument(new StringReader(fileName)).getRootElement());
                    // Commits the request's changes before the node is looked up by path and its
                    // data is uploaded and versioned.
                    wsh.commit();
                    String path = res.attributeValue("path");
                    String comment = res.elementText("Comment");

                    final IBISNode node = wsh.getObjectNodeByPath(path);
                    // Both paths upload the stream to the node and then commit a new version
                    // carrying the comment from the request response.
                    if (upload.length() < THREAD_BORDER) {
                        wsh.uploadData(node, upload.getInputStream());
                        wsh.commitNewVersion(node, comment);
                        wsh.logoff();
                    } else {
                        // From here the thread owns wsh: the outer code returns without logging
                        // off, and an exception inside run is traced only.
                        new Thread() {
                            public void run() {
                                try {
                                    wsh.uploadData(node, upload.getInputStream());
                                    wsh.commitNewVersion(node, comment);
                                } catch (Exception ex) {
                                    Tracer.error("handleFileUpload()", ex);
                                } finally {
                                    if (wsh != null) {
                                        wsh.logoff();
                                    }
                                }
                            }
                        }.start();
                    }
                } else if (uploadID.getFileType().startsWith("RepositoryRestore")) {
                    // This AccessDeniedException is raised inside the try, so the session is
                    // logged off and the caller receives it wrapped as VelnonexException.
                    if (!wsh.isRootSession()) {
                        throw new AccessDeniedException("Restore operations are limited to root access.");
                    }

                    // Restore is reached only for root sessions, since the check above throws for
                    // any other session.
                    if (upload.length() < THREAD_BORDER) {

                        // The whole upload stream is passed to the restore.
                        IBISWorkspaceRestore res = new IBISWorkspaceRestore(wsh);
                        res.restoreRepository(upload.getInputStream());

                        wsh.logoff();
                    } else {
                        new Thread() {
                            public void run() {
                                try {
                                    IBISWorkspaceRestore res = new IBISWorkspaceRestore(wsh);
                                    res.restoreRepository(upload.getInputStream());
                                } catch (Exception ex) {
                                    Tracer.error("handleFileUpload()", ex);
                                } finally {
                                    if (wsh != null) {
                                        wsh.logoff();
                                    }
                                }
                            }
                        }.start();
                    }
                } else if (uploadID.getFileType().startsWith("RepositoryImportZip")) {
                    // True when "anonymous" appears anywhere in the file type string, not only at
                    // a fixed position.
                    final boolean anonymous = uploadID.getFileType().indexOf("anonymous") != -1;
                    if (upload.length() < THREAD_BORDER) {
                        // fileName is read as the repository path of the node that receives the
                        // zip contents.
                        wsh.importZip(wsh.getIBISNodeByPath(fileName), upload.getInputStream(), anonymous);
                        wsh.logoff();
                    } else {
                        new Thread() {
                            public void run() {
                                try {
                                    wsh.importZip(wsh.getIBISNodeByPath(fileName), upload.getInputStream(), anonymous);
                                } catch (Exception ex) {
                                    Tracer.error("handleFileUpload()", ex);
                                } finally {
                                    if (wsh != null) {
                                        wsh.logoff();
                                    }
                                }
                            }
                        }.start();
                    }
                } else if (uploadID.getFileType().startsWith("RepositoryImport")) {
                    if (upload.length() < THREAD_BORDER) {
                        // fileName is read as the repository path of the parent node for the
                        // imported element.
                        wsh.importElement(wsh.getIBISNodeByPath(fileName), upload.getInputStream(), false, null);
                        wsh.logoff();
                    } else {
                        new Thread() {
                            public void run() {
                                try {
                                    wsh.importElement(wsh.getIBISNodeByPath(fileName), upload.getInputStream(), false, null);
                                } catch (Exception ex) {
                                    Tracer.error("handleFileUpload()", ex);
                                } finally {
                                    if (wsh != null) {
                                        wsh.logoff();
                                    }
                                }
                            }
                        }.start();
                    }
                } else if (uploadID.getFileType().startsWith("RepositoryDeployment")) {
                    // fileName holds an XML deployment descriptor whose root element names the
                    // target in its userOrGroup attribute.
                    final Element deploymentElement = XmlUtil.getDocument(new StringReader(fileName)).getRootElement();
                    String userOrGroup = deploymentElement.attributeValue("userOrGroup");
                    if (userOrGroup == null) {
                        throw new VelnonexException("Missing userOrGroup attribute.");
                    }
                    IBISNode deploymentTarget;
                    // "Global" targets the global node, "user" the caller's own node, "group" the
                    // node of the caller's group, and "superGroup" the node of the group above
                    // that group.
                    if ("Global".equals(userOrGroup)) {
                        deploymentTarget = wsh.getGlobalNode();
                    } else if ("user".equals(userOrGroup)) {
                        deploymentTarget = wsh.getUserNode(user);
                    } else if ("group".equals(userOrGroup)) {
                        IBISUserEntity userEntity = this.repositoryHandler.getUserEngine().getUserWithCheck(user);
                        deploymentTarget = wsh.getUserNode(userEntity.getUserGroup());
                    } else if ("superGroup".equals(userOrGroup)) {
                        IBISUserEntity userEntity = this.repositoryHandler.getUserEngine().getUserWithCheck(user);
                        userEntity = this.repositoryHandler.getUserEngine().getUserGroup(userEntity.getUserGroup());
                        deploymentTarget = wsh.getUserNode(userEntity.getUserGroup());
                    } else if (this.repositoryHandler.getUserEngine().hasUserAdditionalUserGroup(user, userOrGroup)) {
                        deploymentTarget = wsh.getUserNode(userOrGroup);
                    } else {
                        throw new VelnonexException("Invalid value for " + userOrGroup + " attribute.");
                    }
                    final IBISNode targetNode = deploymentTarget;

                    if (upload.length() < THREAD_BORDER) {
                        // Unlike the element import branch, this call passes true as the third
                        // argument.
                        wsh.importElement(targetNode, upload.getInputStream(), true, null);
                        wsh.logoff();
                    } else {
                        new Thread() {
                            public void run() {
                                try {
                                    wsh.importElement(targetNode, upload.getInputStream(), true, null);
                                } catch (Exception ex) {
                                    Tracer.error("handleFileUpload()", ex);
                                } finally {
                                    if (wsh != null) {
                                        wsh.logoff();
                                    }
                                }
                            }
                        }.start();
                    }

                } else if (upload.length() < THREAD_BORDER) {
                    final IBISNode node = wsh.getIBISNodeByPath(fileName);
                    wsh.uploadData(node, upload.getInputStream());
                    wsh.commitNewVersion(node);
                    wsh.logoff();
                } else {
                    new Thread() {
                        public void run() {
                            try {
                                // In the threaded path, the node lookup also runs inside the
                                // thread, so a bad path is only traced, not reported to the
                                // caller.
                                final IBISNode node = wsh.getIBISNodeByPath(fileName);
                                wsh.uploadData(node, upload.getInputStream());
                                wsh.commitNewVersion(node);
                            } catch (Exception ex) {
                                Tracer.error("handleFileUpload()", ex);
                            } finally {
                                if (wsh != null) {
                                    wsh.logoff();
                                }
                            }
                        }
                    }.start();
                }
            } catch (Throwable t) {
                // Runs only when something throws before work is handed to a thread, so the
                // session is not left open; the throwable is then passed to the outer handler.
                if (wsh != null) {
                    wsh.logoff();
                }
                throw t;
            }
        } catch (Throwable ex) {
            // Every failure, including VelnonexException from the deployment checks, is traced and
            // rethrown wrapped with the message "IError".
            Tracer.error("handleFileUpload()", ex);
            throw new VelnonexException("IError", ex);
        }
    }
}
