/*
 * Deletes one repository file or directory for a user by turning the request into a small XML
 * command and passing it to the controller. deleteRepository logs in to the workspace as the user,
 * looks up the node at the path, and picks the directory or file variant. Each variant builds a
 * one-element document (deleteDirectory or deleteObject with a path attribute) and calls the
 * controller's deleteObject with a tag built from the client UID. The user and client UID are kept
 * in fields, so they must be set before either variant runs. On success the text is left in the
 * inherited result message for the caller to read.
 */
package com.velnonex.ibis.server.rest.repository;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.rest.DeployHelper;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;

import javax.jcr.RepositoryException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This repository helper class should be used to delete object(s) under specified repository path inside a repository.
 *
 */
public class RepositoryDeleteHelper extends DeployHelper {

    private final Logger logger = LoggerFactory.getLogger(RepositoryDeleteHelper.class);
    public static final String VERSION = "version";
    public static final String DELETE_OBJECT = "deleteObject";
    /**
     * Prefix of the tag sent with each delete; the client UID is appended, so a UID abc gives
     * Repository###abc.
     */
    public static final String REPOSITORY_TAG = "Repository###";
    public static final String UTF_8 = "UTF-8";
    public static final String TAG_NAME = "tagName";
    public static final String DELETE_DIRECTORY = "deleteDirectory";
    /**
     * Filled by deleteRepository, or by the setters when a variant is called directly; user is
     * passed to the controller as the acting user and clientUID completes the tag.
     */
    private String user;
    private String clientUID;

    public void deleteRepository(String path, String user) throws RepositoryException, VelnonexException {
        RepositoryHandler repositoryHandler = ServerComponentRegistry.getInstance().getRepositoryHandler();
        setUser(user);
        setClientUID(CurrentUser.getClientUID());
        // The same client UID string is parsed into a ClientUID for the workspace login, while the
        // raw string is kept in the field for the tag.
        ClientUID clientUid = ClientUID.stringToClientUID(CurrentUser.getClientUID());
        IBISWorkspaceHandler wsh = repositoryHandler.loginIBIS(user, null, clientUid);
        IBISNode node = wsh.getIBISNodeByPath(path);

        // Boolean.TRUE.equals treats a null from isDirectory as not a directory, so such a node
        // takes the file branch.
        if (Boolean.TRUE.equals(node.isDirectory())) {
            deleteRepositoryDirectory(path);
        } else {
            deleteRepositoryFile(path);
        }

    }

    public void deleteRepositoryFile(String path) throws VelnonexException {
        // XML root element deleteObject
        logger.debug("deleteObject path={}", path);
        try {
            XMLOutputFactory outputFactory = new WstxOutputFactory();
            StringWriter writer = new StringWriter();
            XMLStreamWriter w = outputFactory.createXMLStreamWriter(writer);
            // Writes an XML header declaring UTF-8 and version 1.0; the text itself stays in the
            // StringWriter as a Java string.
            w.writeStartDocument(UTF_8, "1.0");
            w.writeStartElement(DELETE_OBJECT);
            // The stream writer escapes the path as an attribute value, so quotes or ampersands in
            // it cannot break the document.
            w.writeAttribute("path", path);
            w.writeEndElement();
            w.writeEndDocument();
            // Flushing and closing finish the document before writer.toString() reads it.
            w.flush();
            w.close();
            IBISController.getInstance().deleteObject(null, user, writer.toString(), REPOSITORY_TAG + clientUID);
            setResultMessage("Deleted repository file under path " + path + " successfully");
        } catch (VelnonexException ex) {
            logger.error("Error in deleting repository file");
            throw ex;
        } catch (Exception ex) {
            throw new VelnonexException("Error in deleting repository file", ex);
        }
    }

    public void deleteRepositoryDirectory(String path) throws VelnonexException {
        // XML root element deleteDirectory
        logger.debug("deleteDirectory(path={})", path);
        try {
            XMLOutputFactory outputFactory = new WstxOutputFactory();
            StringWriter writer = new StringWriter();
            XMLStreamWriter w = outputFactory.createXMLStreamWriter(writer);
            w.writeStartDocument(UTF_8, "1.0");
            // Same sequence as deleteRepositoryFile, differing only in the root element name and
            // the result text.
            w.writeStartElement(DELETE_DIRECTORY);
            w.writeAttribute("path", path);
            w.writeEndElement();
            w.writeEndDocument();
            w.flush();
            w.close();
            IBISController.getInstance().deleteObject(null, user, writer.toString(), REPOSITORY_TAG + clientUID);
            setResultMessage("Deleted repository directory under path " + path + " successfully");
        } catch (VelnonexException ex) {
            logger.error("Error in deleting repository directory");
            throw ex;
        } catch (Exception ex) {
            throw new VelnonexException("Error in deleting repository directory", ex);
        }
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setClientUID(String clientUID) {
        this.clientUID = clientUID;
    }

}
