/*
 * Builds small XML request documents for repository operations, sends them through the injected
 * client interface, and turns XML replies into dom4j elements, RepositoryObject lists or
 * RepositoryVersion lists. Queries, tag changes and deployments go through getObjectFromServer,
 * which addresses the repository as REPOSITORY_TAG plus the client UID and adds a group-switch
 * suffix when the current user acts for an additional user group. Create, modify and delete
 * requests call the client's createObject, modifyObject or deleteObject directly with the same
 * address but no suffix. Bulk content moves in MultipartUploadThread and MultipartDownloadThread
 * objects; most methods return them for the caller to start, and the byte[] download overload
 * starts and waits itself. The user, client UID and additional group are fixed at construction,
 * and a tag comment set through setTagcomment is added to every later addTag request.
 */
package com.velnonex.ibis.configuration.repository;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.content.views.standard.TransLangTableCellRenderer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RepositoryClient {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryClient.class);
    
    /**
     * Marker that a deploy commit comment starts with; getObjectVersions replaces it with its
     * translated text followed by ": ".
     */
    public static final String DEFAULT_COMMIT_COMMENT_DEPLOY = "DefaultCommitCommentDeploy@@@";
    /**
     * Import marker; in version comments it appears with "@@@" appended, and getObjectVersions
     * translates it differently depending on whether the comment also starts with the deploy
     * marker.
     */
    public static final String DEFAULT_COMMIT_COMMENT_IMPORT = "DefaultCommitCommentImport";
    /**
     * Name of the child element that carries a commit comment, in both requests and Version
     * replies.
     */
    public static final String COMMENT = "Comment";
    /**
     * Prefix of the repository address sent with client calls; the client UID is appended
     * directly, e.g. UID "7" gives "Repository###7".
     */
    public static final String REPOSITORY_TAG = "Repository###";
    /**
     * Encoding declared in the start of every StAX-built request document.
     */
    public static final String UTF_8 = "UTF-8";
    /**
     * Root element of backup and export requests, and the path-list section of a deployment
     * request.
     */
    public static final String ELEMENTS = "Elements";
    /**
     * Attribute naming the target parent directory in create, move, exists and directory requests.
     */
    public static final String PARENTPATH = "parentpath";
    /**
     * Prefix that createPath treats as the global area, where directories are created relative to
     * "/Global" itself.
     */
    public static final String GLOBAL = "/Global";
    
    /**
     * Root element name shared by all three updateObject variants.
     */
    public static final String UPDATE_OBJECT = "updateObject";
    /**
     * Attribute carrying a tag name in download, export and deployment requests.
     */
    public static final String TAG_NAME = "tagName";
    /**
     * Element name of an encoded property in replies, read back through
     * PropertyHelper.fromElement.
     */
    public static final String PROPERTY = "Property";
    public static final String VERSION = "version";
    /**
     * Root element shared by deleteObject, deleteVersionObject and deleteObjectByUUID; only the
     * attributes tell these requests apart.
     */
    public static final String DELETE_OBJECT = "deleteObject";
    
    /**
     * Transport for every request. It is shared by all methods and handed to each upload and
     * download thread.
     */
    private I_IBISClientInterface client;

    /**
     * User name passed with each client call and thread; getDeploymentProgress and the
     * deploying-user attribute use CurrentUser.getName() instead.
     */
    private String user;

    /**
     * Appended to REPOSITORY_TAG to form the address, and passed to every transfer thread.
     */
    private String clientUID;

    /**
     * Passed only to download threads. Request routing in getObjectFromServer uses CurrentUser's
     * group, not this field.
     */
    private String additionalUserGroup;

    private long callTime;

    /**
     * Comment added to every addTag request while non-null. It is not cleared after a tag is
     * added, so it stays in effect until setTagcomment is called again.
     */
    private String tagcomment;
    
    /**
     * One Woodstox StAX factory for all instances; each request method creates, flushes and closes
     * its own writer, so no writer state is shared between calls.
     */
    private static final XMLOutputFactory outputFactory = new WstxOutputFactory();
    
    /**
     * Only stores references; nothing is checked or contacted until the first request is sent.
     */
    public RepositoryClient(I_IBISClientInterface client, String user, String clientUID, String additionalUserGroup){
        this.client = client; 
        this.user = user;
        this.clientUID = clientUID;
        this.additionalUserGroup = additionalUserGroup;
    }

    public void setCallTime(long callTime){
        this.callTime = callTime; 
    }

    public long getCallTime(){
        return callTime; 
    }
    
    public Document getTree() throws VelnonexException{
        return getTree(null);
    }
    
    /**
     * Sends a getTree request and returns the whole parsed reply as a dom4j Document, without
     * picking out any child.
     */
    public Document getTree(ListProperty filter) throws VelnonexException{
        Tracer.debug("getTree()");
        
        try {
            Element root = DocumentHelper.createElement("getTree");
            Document doc = DocumentHelper.createDocument(root);
            
            
            // When the user acts for an additional user group, the group name and special-user
            // flag are sent as root attributes, on top of the address suffix that
            // getObjectFromServer adds.
            if (CurrentUser.isUsingAdditionalUserGroup()){
                root.addAttribute("userGroup", CurrentUser.getUsedAdditionalUserGroup());
                root.addAttribute("isSpecialUser", String.valueOf(CurrentUser.isSpecialUser()));
            }
            
            appendFilters(root, filter);
            
            String result = getObjectFromServer(doc.asXML());
            
            return XmlUtil.getDocument(new StringReader(result));
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    
    public Element getTreeElement(String path) throws VelnonexException {
        return getTreeElement(path, null);
    }
    
    /**
     * Unlike getTree, this request carries no user-group attributes; the group reaches the server
     * only through the address suffix.
     */
    public Element getTreeElement(String path, ListProperty filter) throws VelnonexException{
        Tracer.debug("getTreeElement(path=" + path + ")");
        
        try {
            Element root = DocumentHelper.createElement("getTreeElement");
            Document doc = DocumentHelper.createDocument(root);
            root.addAttribute("path", path);
            appendFilters(root, filter);
            
            String result = getObjectFromServer(doc.asXML());
            
            // Returns the first child of the response root. If the response has no children, the
            // resulting IndexOutOfBoundsException is wrapped below as an VelnonexException.
            return XmlUtil.getDocument(new StringReader(result)).getRootElement().elements().get(0);
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Adds the filter list as a child named "filter". A null or empty list adds nothing, so the
     * server sees no filter element at all rather than an empty one.
     */
    private void appendFilters(Element parent, ListProperty filters){
        if (filters != null && filters.size() > 0){
            Element filterElement = PropertyHelper.toElement(filters);
            // PropertyHelper.toElement names the element after the property; renaming it marks it
            // as the request's filter.
            filterElement.setName("filter");
            parent.add(filterElement);
        }
    }
    
    
    /**
     * Queries by tag alone; the path is null, so no path attribute ends up on the request.
     */
    public List<RepositoryObject> getObjects(ListProperty filters, String tagName) throws VelnonexException{
        return getObjects(null, filters, tagName, false);
    }
        
    public List<RepositoryObject> getObjects(String path, ListProperty filters) throws VelnonexException{
        return getObjects(path, filters, null, false);
    }
    
    /**
     * Sends getObjects and decodes each direct Property child of the reply root into a
     * RepositoryObject, in reply order. A reply with no Property children gives an empty list.
     */
    public List<RepositoryObject> getObjects(String path, ListProperty filters, String tagName, boolean isCompare) throws VelnonexException{
        Tracer.debug("getObjects(path=" + path + ", tagName is ="+tagName+")");
        
        try {
            Element root = DocumentHelper.createElement("getObjects");
            Document doc = DocumentHelper.createDocument(root);
            // dom4j leaves out an attribute whose value is null, so a null path or tag name simply
            // does not appear in the request.
            root.addAttribute("path", path);
            root.addAttribute("tagName", tagName);
            
            // isCompare is sent only when true; false omits the attribute rather than writing
            // "false".
            if(isCompare){
            	root.addAttribute("isCompare", "true");
            }
            
            appendFilters(root, filters);
            
            
            String res = getObjectFromServer(doc.asXML());
            
            doc = XmlUtil.getDocument(new StringReader(res));
            
            List<RepositoryObject> objects = new ArrayList<RepositoryObject>();
            
            Element objectElement;
            RepositoryObject object;
            
            for (Iterator<Element> it = doc.getRootElement().elements("Property").iterator(); it.hasNext(); ){
                objectElement = it.next();
                
                // The cast assumes each decoded property is a RepositoryObject; any other type
                // raises ClassCastException, which is wrapped below.
                object = (RepositoryObject)PropertyHelper.fromElement(objectElement);
                objects.add(object);
            }
            return objects;
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    
    public List<RepositoryObject> getObjects(String path) throws VelnonexException {
        return getObjects(path, null, null, false);
    }

    /**
     * Reuses the getObjects root but selects objects through a "uuids" string-list property
     * instead of a path. A null list fails in toArray and comes back as a wrapped
     * VelnonexException.
     */
    public List<RepositoryObject> getObjectsByUUIDs(List<String> uuids, String tagName) throws VelnonexException {
        Tracer.debug("getObjectsByUUID");
        
        try {
            Element root = DocumentHelper.createElement("getObjects");
            Document doc = DocumentHelper.createDocument(root);
            root.addAttribute("tagName", tagName);
            root.add(PropertyHelper.toElement(new StringListProperty("uuids", uuids.toArray(new String[uuids.size()]))));
            
            String res = getObjectFromServer(doc.asXML());
            
            doc = XmlUtil.getDocument(new StringReader(res));
            
            List<RepositoryObject> objects = new ArrayList<RepositoryObject>();
            
            Element objectElement;
            RepositoryObject object;
            
            for (Iterator<Element> it = doc.getRootElement().elements("Property").iterator(); it.hasNext(); ){
                objectElement = it.next();
                
                object = (RepositoryObject)PropertyHelper.fromElement(objectElement);
                objects.add(object);
            }
            return objects;
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }

    private RepositoryObject getObject(Map<String,String> attributes) throws VelnonexException {
        return getObject(attributes, null);
    }

    /**
     * Each map entry becomes an attribute of the getObject root, so callers decide whether the
     * object is found by path or by uuid and whether a tag applies.
     */
    private RepositoryObject getObject(Map<String,String> attributes, ListProperty filters) throws VelnonexException {
        try {
            
            Element root = DocumentHelper.createElement("getObject");
            Document doc = DocumentHelper.createDocument(root);
            for (String key : attributes.keySet()) {
                root.addAttribute(key, attributes.get(key));
            }
            appendFilters(root, filters);
            String res = getObjectFromServer(doc.asXML());
            
            // Logs the full reply at debug level.
            Tracer.debug("getObject Response:" + res);
            
            root = XmlUtil.getDocument(new StringReader(res)).getRootElement();
            
            // Only the first Property child of the reply is decoded; any further ones are ignored.
            return (RepositoryObject)PropertyHelper.fromElement(root.element("Property"));
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    public RepositoryObject getObject(String path) throws VelnonexException {
        return getObject(path, null);
    }
    
    /**
     * The tag name is added only when non-null, so getObject(path) sends a request with the path
     * alone.
     */
    public RepositoryObject getObject(String path, String tagName) throws VelnonexException {
        Tracer.debug("getObject(path=" + path + ", tagName = "+tagName+")");
        Map<String,String> attributes = new HashMap<String,String>();
        attributes.put("path", path);
        if (tagName != null) {
            attributes.put("tagName", tagName);
        }
        return getObject(attributes);
    }

    public RepositoryObject getObjectByUUID(String uuid) throws VelnonexException {
        return getObjectByUUID(uuid, null);
    }
    
    public RepositoryObject getObjectByUUID(String uuid, String tagName) throws VelnonexException {
        Tracer.debug("getObjectByUUID(uuid=" + uuid + ", tagName="+tagName+")");
        // A null uuid is rejected before any request is built; the path lookups send their request
        // without such a check.
        if (uuid == null) {
            throw new VelnonexException("UUID must not be null.");
        }
        Map<String,String> attributes = new HashMap<String,String>();
        attributes.put("uuid", uuid);
        if (tagName != null) {
            attributes.put("tagName", tagName);
        }
        return getObject(attributes);
    }
    
    /**
     * Builds the request with StAX, then maps each Version element of the reply to a
     * RepositoryVersion holding name, creation date, creator, translated comment, decoded object
     * and tag names.
     */
    public List<RepositoryVersion> getObjectVersions(String path) throws VelnonexException{
        Tracer.debug("getObjectVersions(path=" + path + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("getObjectVersions");
            xw.writeAttribute("path", path);
            xw.writeEndElement();
            xw.writeEndDocument();
            // flush and close must run before writer.toString(), otherwise buffered output could
            // be missing from the request text.
            xw.flush();
            xw.close();
            
            
            String res = getObjectFromServer(writer.toString());
            
            Tracer.debug(res);
            
            Element resElement = XmlUtil.getDocument(new StringReader(res)).getRootElement();
            
            List<RepositoryVersion> list = new ArrayList<RepositoryVersion>();
            RepositoryVersion version;
            Element versionElement;
            
            
            
            // Only direct Version children are read. A reply without any gives an empty list,
            // which getObjectHeadVersion turns into an exception.
            for (Iterator<Element> it = resElement.elements("Version").iterator(); it.hasNext(); ){
                versionElement = it.next();
                
                version = new RepositoryVersion();
                version.setName(versionElement.attributeValue("name"));
                // The created attribute is parsed with a fresh ISO8601DateTimeFormat per version;
                // any exception it raises aborts the whole list.
                version.setCreated(new ISO8601DateTimeFormat().parse(versionElement.attributeValue("created")));
                
                // Every Version needs a creator attribute, because a missing one makes userName
                // null and equals then throws. The value "deleted_user" is shown as the localized
                // DELETED_USER text.
                String userName = versionElement.attributeValue("creator");
                if(userName.equals("deleted_user")){
                    version.setCreator(IBISUtilsHandler.getLangString("DELETED_USER"));
                }else{
                    version.setCreator(userName);
                }
                
                // the deploy and import markers in a version comment are replaced
                // by their translated texts
                String comment = versionElement.elementText(COMMENT);
                // The deploy marker is translated only when the comment starts with it. Example:
                // "DefaultCommitCommentDeploy@@@release 3" becomes the translated deploy text,
                // then ": ", then "release 3".
                if (StringUtil.isSet(comment) && comment.startsWith(DEFAULT_COMMIT_COMMENT_DEPLOY)) {
                    comment = StringUtil.replace(comment, DEFAULT_COMMIT_COMMENT_DEPLOY, 
                                                    TransLangTableCellRenderer.getTranslatedString(DEFAULT_COMMIT_COMMENT_DEPLOY) + ": ");
                    // Inside a deploy comment the import marker is translated with the key without
                    // its "@@@" suffix and gets no colon after it.
                    if (comment.contains(DEFAULT_COMMIT_COMMENT_IMPORT + "@@@")) {
                        comment = StringUtil.replace(comment, DEFAULT_COMMIT_COMMENT_IMPORT + "@@@", 
                                             TransLangTableCellRenderer.getTranslatedString(DEFAULT_COMMIT_COMMENT_IMPORT));
                    }
                }
                // Otherwise the import marker is translated with the key that includes "@@@",
                // followed by ": "; e.g. "DefaultCommitCommentImport@@@file.zip" becomes that
                // translation, ": ", "file.zip". The deploy branch must run first so its form
                // takes precedence.
                if (StringUtil.isSet(comment) && comment.contains(DEFAULT_COMMIT_COMMENT_IMPORT + "@@@")) {
                    comment = StringUtil.replace(comment, DEFAULT_COMMIT_COMMENT_IMPORT + "@@@", 
                                         TransLangTableCellRenderer.getTranslatedString(DEFAULT_COMMIT_COMMENT_IMPORT+"@@@") + ": ");
                }
                version.setComment(comment);
                // The object state at this version is decoded from the Version's Property child.
                version.setObject((RepositoryObject)PropertyHelper.fromElement(versionElement.element(PROPERTY)));
                
                // Tag names are added to the list returned by getTagNames, so that getter has to
                // hand out the version's own list for the names to be kept.
                for (Iterator<Element> tagit = versionElement.elements("Tag").iterator();tagit.hasNext();){
                    Element tagElement = tagit.next();
                    version.getTagNames().add(tagElement.attributeValue("name"));
                }
                
                
                list.add(version);
            }
            
            return list;
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Sorts all versions with RepositoryVersion.COMPARATOR and returns the last, so the head is
     * whichever version that comparator ranks highest. An empty list is reported as an exception
     * rather than as null.
     */
    public RepositoryVersion getObjectHeadVersion(String path) throws VelnonexException {
        List<RepositoryVersion> objectVersions = getObjectVersions(path);
        if (objectVersions.isEmpty()) {
            throw new VelnonexException("no versions found for path "+path);
        }
        Collections.sort(objectVersions, RepositoryVersion.COMPARATOR);
        return objectVersions.get(objectVersions.size()-1);
    }

    
    /**
     * Sends the parent path and the object's property element with the file's content through an
     * upload thread typed RepositoryCreateObject. Here exceptions of every kind, VelnonexException
     * included, are wrapped with an empty message.
     */
    public MultipartUploadThread createObject(RepositoryObject object, String parentPath, File input) throws VelnonexException {
        Tracer.debug("createObject(object=..., parentPath=" + parentPath + ")");

        try {
            Element rootElement = DocumentHelper.createElement("createObject");
            rootElement.addAttribute(PARENTPATH, parentPath);
            rootElement.add(PropertyHelper.toElement(object));
            
            Document doc = DocumentHelper.createDocument(rootElement);
            
            // Upload threads take client, user, clientUID, then the request text and type;
            // download threads take the request before clientUID.
            MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, XmlUtil.serialize(doc), "RepositoryCreateObject");
            t.setInputFile(input);
            t.join();
            
            return t;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    public MultipartUploadThread createObject(RepositoryObject object, String parentPath, InputStream inputStream) throws VelnonexException {
        return createObject(object, parentPath, inputStream, "");
    }
    
    /**
     * The comment becomes a Comment child only when StringUtil.isSet accepts it. The thread is
     * returned without being started, so the caller runs the upload.
     */
    public MultipartUploadThread createObject(RepositoryObject object, String parentPath, InputStream inputStream, String comment) throws VelnonexException {
        Tracer.debug("createObject(object=..., parentPath=" + parentPath + ")");

        try {
            Element rootElement = DocumentHelper.createElement("createObject");
            rootElement.addAttribute(PARENTPATH, parentPath);
            rootElement.add(PropertyHelper.toElement(object));
            if (StringUtil.isSet(comment)) {
                rootElement.addElement(COMMENT).setText(comment);
            }
            
            Document doc = DocumentHelper.createDocument(rootElement);
            
            MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, XmlUtil.serialize(doc), "RepositoryCreateObject");
            t.setInputStream(inputStream);
            return t;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Metadata-only update: the property element goes straight to client.modifyObject with empty
     * strings in the second and fourth positions, and no reply is read.
     */
    public void updateObject(RepositoryObject object) throws VelnonexException{
        Tracer.debug("updateObject(object=...)");
        
        try {
            Element rootElement = DocumentHelper.createElement(UPDATE_OBJECT);
            rootElement.add(PropertyHelper.toElement(object));
            
            Document doc = DocumentHelper.createDocument(rootElement);
            
            // Create, modify and delete calls use the address without the group-switch suffix that
            // getObjectFromServer adds.
            client.modifyObject(user, "", REPOSITORY_TAG + clientUID, "", XmlUtil.serialize(doc));
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }    
    
    /**
     * Same request as the metadata-only update, but the content comes from the file through an
     * upload thread typed RepositoryUpdateObject, returned unstarted.
     */
    public MultipartUploadThread updateObject(RepositoryObject object, File input) throws VelnonexException {
        Tracer.debug("updateObject(object=..., File...)");
        
        try {
            Element rootElement = DocumentHelper.createElement(UPDATE_OBJECT);
            rootElement.add(PropertyHelper.toElement(object));
            
            Document doc = DocumentHelper.createDocument(rootElement);
            
            MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, XmlUtil.serialize(doc), "RepositoryUpdateObject");
            t.setInputFile(input);
            
            return t;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    public MultipartUploadThread updateObject(RepositoryObject object, InputStream is) throws VelnonexException{
        return updateObject(object, is, "");
    }

    
    /**
     * Stream variant of the content update; an accepted comment becomes a Comment child, as in
     * createObject.
     */
    public MultipartUploadThread updateObject(RepositoryObject object, InputStream is, String comment) throws VelnonexException{
        Tracer.debug("updateObject(object=..., InputStream...)");
        
        try {
            Element rootElement = DocumentHelper.createElement(UPDATE_OBJECT);
            rootElement.add(PropertyHelper.toElement(object));
            if (StringUtil.isSet(comment)) {
                rootElement.addElement(COMMENT).setText(comment);
            }

            Document doc = DocumentHelper.createDocument(rootElement);
            
            MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, XmlUtil.serialize(doc), "RepositoryUpdateObject");
            t.setInputStream(is);
            
            return t;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
    }
    
    
    /**
     * Sent through client.createObject, while moveObject and renameDirectory use modifyObject; no
     * reply is read.
     */
    public void renameObject(String path, String newName) throws VelnonexException{
        Tracer.debug("renameObject(path=" + path + ", newName=" + newName + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("renameObject");
            xw.writeAttribute("path", path);
            xw.writeAttribute("name", newName);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.createObject(user, "", REPOSITORY_TAG + clientUID, writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    /**
     * Writes the path and the new parent as attributes and sends them through modifyObject;
     * nothing is returned.
     */
    public void moveObject(String path, String parentPath) throws VelnonexException{
        Tracer.debug("moveObject(path=" + path + ", parentPath=" + parentPath + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("moveObject");
            xw.writeAttribute("path", path);
            xw.writeAttribute(PARENTPATH, parentPath);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.modifyObject(user, "", REPOSITORY_TAG + clientUID, "", writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    public void deleteObject(String path) throws VelnonexException {
        deleteObject(path, null);
    }
    
    /**
     * With a null version name the version attribute is omitted and only the path is named;
     * otherwise the given version is named as well.
     */
    public void deleteObject(String path, String versioName) throws VelnonexException {
        Tracer.debug("deleteObject(path=" + path + " versionName="+versioName+")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement(DELETE_OBJECT);
            xw.writeAttribute("path", path);
            if (versioName != null) {
                xw.writeAttribute(VERSION, versioName);
            }
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            // client.deleteObject takes the request before the repository address, the reverse of
            // the order in createObject and modifyObject.
            client.deleteObject(user, writer.toString(), REPOSITORY_TAG + clientUID);
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Shares the deleteObject root. Each of the three selection attributes is written only when
     * non-null, so a call with all three null sends exactly what deleteObject(path) sends.
     */
    public void deleteVersionObject(String path, String versionDeletionKey, String versionDeletionValue, String activeTagName) throws VelnonexException {
        Tracer.debug("deleteVersionObject(path=" + path + " versionDeletionKey="+versionDeletionKey+" versionDeletionValue="+versionDeletionValue +"ActiveTag="+activeTagName + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement(DELETE_OBJECT);
            xw.writeAttribute("path", path);
            if (versionDeletionKey != null) {
                xw.writeAttribute("versionDeletionKey", versionDeletionKey);
            }
            if (versionDeletionValue != null) {
                xw.writeAttribute("versionDeletionValue", versionDeletionValue);
            }
            if (activeTagName != null) {
                xw.writeAttribute("activeTagName", activeTagName);
            }
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.deleteObject(user, writer.toString(), REPOSITORY_TAG + clientUID);
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Only the uuid attribute is written, so the request carries no path.
     */
    public void deleteObjectByUUID(String uuid) throws VelnonexException {
        Tracer.debug("deleteObjectByUUID(uuid=" + uuid + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement(DELETE_OBJECT);
            xw.writeAttribute("uuid", uuid);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.deleteObject(user, writer.toString(), REPOSITORY_TAG + clientUID);
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
    }
    
    /**
     * The version attribute is always written here, whereas in deleteObject it is optional.
     */
    public void restoreObject(String path, String versionName) throws VelnonexException{
        Tracer.debug("restoreObject(path=" + path + ", versioName="+versionName+")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("restoreObject");
            xw.writeAttribute("path", path);
            xw.writeAttribute(VERSION, versionName);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.modifyObject(user, "", REPOSITORY_TAG + clientUID, "", writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    /**
     * Always sends two Filter elements, the name filter first and the content filter second. The
     * reply's Property children become RepositoryObjects as in getObjects.
     */
    public List<RepositoryObject> searchObject(String nameFilter, String contentFilter) throws VelnonexException{
        Tracer.debug("searchObjectByName(nameFilter=" + nameFilter + " contentFilter="+contentFilter+")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("searchObject");
            
            xw.writeStartElement("Filter");
            xw.writeAttribute("type", "name");
            xw.writeAttribute("value", nameFilter);
            xw.writeEndElement();
            
            xw.writeStartElement("Filter");
            xw.writeAttribute("type", "content");
            xw.writeAttribute("value", contentFilter);
            xw.writeEndElement();
            
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            // Logs the full request at debug level before it is sent.
            Tracer.debug(writer.toString());
            
            String res = getObjectFromServer(writer.toString());
            Document doc = XmlUtil.getDocument(new StringReader(res));
            
            List<RepositoryObject> objects = new ArrayList<RepositoryObject>();
            
            Element objectElement;
            RepositoryObject object;
            
            for (Iterator<Element> it = doc.getRootElement().elements(PROPERTY).iterator(); it.hasNext(); ){
                objectElement = it.next();
                
                object = (RepositoryObject)PropertyHelper.fromElement(objectElement);
                objects.add(object);
            }
            return objects;
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    
    /**
     * Requests one directory called name under parentPath through client.createObject.
     */
    public void createDirectory(String parentPath, String name) throws VelnonexException {
        Tracer.debug("createDirectory(parentPath=" + parentPath + ", name=" + name + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("createDirectory");
            xw.writeAttribute(PARENTPATH, parentPath);
            xw.writeAttribute("name", name);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.createObject(user, "", REPOSITORY_TAG + clientUID, writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    
    /**
     * Sends parentPath and relativePath in a single request, however many segments relativePath
     * holds; createPath derives both values.
     */
    public void createDirectories(String parentPath, String relativePath) throws VelnonexException {
        Tracer.debug("createDirectories(parentPath=" + parentPath + ", relativePath=" + relativePath + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("createDirectories");
            xw.writeAttribute(PARENTPATH, parentPath);
            xw.writeAttribute("relativePath", relativePath);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.createObject(user, "", REPOSITORY_TAG + clientUID, writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    
    public void createPath(String path) throws VelnonexException {
        Tracer.debug("createPath(path=" + path + ")");
        // "/Root" and "/Root/" return at once and send nothing.
        if("/Root".equals(path) || "/Root/".equals(path)){
            return;
        }
        
        final String globalOrUserPath;
        // Paths under the global area are split after "/Global", e.g. "/Global/a/b" gives
        // createDirectories("/Global", "/a/b").
        if(path.startsWith(GLOBAL)){
            globalOrUserPath = GLOBAL;
        }
        else if(path.startsWith("/Root")){
            // Searching from index 6 starts just past "/Root/", so the base keeps one more
            // segment. Example: "/Root/u1/x/y" finds the slash at 8, giving base "/Root/u1" and
            // relative "/x/y".
            int behindUserSlashIndex = path.indexOf('/', 6);
            
            if(behindUserSlashIndex > -1){
                globalOrUserPath = path.substring(0, behindUserSlashIndex);
            }
            else{
                // With no further slash, e.g. "/Root/u1", the whole path is the base and the
                // relative part is empty.
                globalOrUserPath = path;
            }
        }
        else{
            // Any path not starting with "/Global" or "/Root" is rejected before a request is
            // made.
            throw new VelnonexException("invalid path: " + path); 
        }
                
        String relativePath = path.substring(globalOrUserPath.length());
        createDirectories(globalOrUserPath, relativePath);
    }
    
    
    /**
     * Sends the directory path and its new name through modifyObject.
     */
    public void renameDirectory(String path, String newName) throws VelnonexException {
        Tracer.debug("renameDirectory(path=" + path + ", newName=" + newName + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("renameDirectory");
            xw.writeAttribute("path", path);
            xw.writeAttribute("name", newName);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.modifyObject(user, "", REPOSITORY_TAG + clientUID, "", writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    /**
     * Sends the directory path and its new parent through modifyObject.
     */
    public void moveDirectory(String path, String parentPath) throws VelnonexException{
        Tracer.debug("moveDirectory(path=" + path + ", parentPath=" + parentPath + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("moveDirectory");
            xw.writeAttribute("path", path);
            xw.writeAttribute(PARENTPATH, parentPath);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.modifyObject(user, "", REPOSITORY_TAG + clientUID, "", writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Deletes by path through client.deleteObject, with the request before the address.
     */
    public void deleteDirectory(String path) throws VelnonexException{
        Tracer.debug("deleteDirectory(path=" + path + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("deleteDirectory");
            xw.writeAttribute("path", path);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            client.deleteObject(user, writer.toString(), REPOSITORY_TAG + clientUID);
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * The reply root's text is read with Boolean.parseBoolean, so only "true" in any letter case
     * gives true; empty or any other text gives false rather than an error.
     */
    public boolean existsChild(String parentPath, String name) throws VelnonexException{
        Tracer.debug("existsChild(parentPath=" + parentPath + ", name=" + name + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("existsChild");
            xw.writeAttribute(PARENTPATH, parentPath);
            xw.writeAttribute("name", name);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            String res = getObjectFromServer(writer.toString());
            Element root = XmlUtil.getDocument(new StringReader(res)).getRootElement();
            return Boolean.parseBoolean(root.getText());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    

    /**
     * delegates the call to the repository
     * @param path the repository path whose in-use flag is set
     * @param inUse the in-use flag to set
     * @throws VelnonexException
     */
    public void setInUse(String path, boolean inUse) throws VelnonexException {
        Tracer.debug("setInUse(path=" + path + ")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("setInUse");
            xw.writeAttribute("path", path);
            // The flag is written as "true" or "false" via String.valueOf.
            xw.writeAttribute("inUse", String.valueOf(inUse));
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            // No reply is read, so success shows only as the absence of an exception.
            client.modifyObject(user, "", REPOSITORY_TAG + clientUID, "", writer.toString());
            
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
    }
    
    
    /**
     * delegates the call to the repository
     * @param repositoryPath the repository path to check
     * @return true if the repository reports the path as writable
     * @throws VelnonexException
     */
    public boolean isWritable(String repositoryPath) throws VelnonexException {
        Tracer.debug("existsChild(parentPath=" + repositoryPath );
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("isWritable");
            xw.writeAttribute("path", repositoryPath);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            String res = getObjectFromServer(writer.toString());
            Element root = XmlUtil.getDocument(new StringReader(res)).getRootElement();
            // As in existsChild, any text other than "true" in any case counts as not writable.
            return Boolean.parseBoolean(root.getText());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
    }
    
    
    
    /**
     * Reads path and tag name from the object before any request, so a null object throws
     * NullPointerException outside the wrapping below.
     */
    public byte[] downloadData(RepositoryObject repositoryObject) throws VelnonexException {
        return downloadData(repositoryObject.getPath(), repositoryObject.getTagName());
    }

    public byte[] downloadData(String repositoryPath) throws VelnonexException {
        return downloadData(repositoryPath, null);
    }
    
    /**
     * Runs the download synchronously: builds the thread with no output file, starts it, waits,
     * and returns the bytes it holds in memory.
     */
    public byte[] downloadData(String repositoryPath, String tagName) throws VelnonexException {
        try {
            MultipartDownloadThread dlThread = downloadData(null, repositoryPath, null, tagName);
            dlThread.start();
            dlThread.join();
            // A failure inside the thread is only recorded there, so it has to be checked after
            // join and rethrown on this thread.
            if (dlThread.exceptionOccured()) {
                throw dlThread.getException();
            }
            return dlThread.getInputData();
        }
        catch (VelnonexException ex) {
            Tracer.error("Could not download the repository object:" + repositoryPath, ex);
            // An VelnonexException is rethrown in the form produced by
            // getExceptionFromEncodedMessage. Every other failure is wrapped with a message naming
            // the path.
            throw ex.getExceptionFromEncodedMessage();
        }
        catch (Exception ex) {
            // InterruptedException from join, among others, lands here and is wrapped with a
            // message naming the path.
            Tracer.error("Could not download the repository object:" + repositoryPath, ex);
            throw new VelnonexException("Unable to download '" + repositoryPath +"'", ex);
        }
    }

    public void downloadData(RepositoryObject repositoryObject, File toFile) throws VelnonexException {
        try {
            // Only the path is sent, with no version or tag, whereas the byte[] overload passes
            // the object's tag name.
            MultipartDownloadThread dlThread = downloadData(toFile, repositoryObject.getPath(), null);
            dlThread.start();
            dlThread.join();
            if (dlThread.exceptionOccured()) {
                throw dlThread.getException();
            }
        }
        catch (Exception ex) {
            throw new VelnonexException("Could not download the repository object: "+repositoryObject.getPath(), ex);
        }
    }

    public MultipartDownloadThread downloadData(File file, String repositoryPath) throws VelnonexException{
        return downloadData(file, repositoryPath, null);
    }

    public MultipartDownloadThread downloadData(File file, String path, String version) throws VelnonexException{
        return downloadData(file, path, version, null);
    }
    
    /**
     * Builds the downloadObject request with version and tagName attributes, each written only
     * when non-null, and returns an unstarted thread typed RepositoryDownload. The byte[] overload
     * passes a null file here and then reads getInputData.
     */
    public MultipartDownloadThread downloadData(File file, String path, String version, String tagName) throws VelnonexException {
        Tracer.debug("downloadPart(path=" + path + ", version=" + version + ", tagName=" + tagName +")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("downloadObject");
            xw.writeAttribute("path", path);
            if (version != null) {
                xw.writeAttribute(VERSION, version);
            }
            if (tagName != null) {
                xw.writeAttribute(TAG_NAME, tagName);
            }
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            // Download threads get the request before clientUID, plus additionalUserGroup, which
            // upload threads do not receive.
            MultipartDownloadThread dlt = new MultipartDownloadThread(client, user, writer.toString(),
                            "RepositoryDownload", clientUID, additionalUserGroup);
            dlt.setOutputFile(file);
            return dlt;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
        
    }
    
    
    /**
     * The request is an empty Elements element. Only the type RepositoryBackup sets it apart from
     * an export with no paths and no tag, which sends the same XML.
     */
    public MultipartDownloadThread backupRepository(File file) throws VelnonexException {
        Tracer.debug("backupRepository");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement(ELEMENTS);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            MultipartDownloadThread dlt = new MultipartDownloadThread(client, user, writer.toString(),
                            "RepositoryBackup", clientUID, additionalUserGroup);
            dlt.setOutputFile(file);
            return dlt;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
        
    }
    
    
    /**
     * Sends a bare restoreRepository element with the stream's data through an upload thread typed
     * RepositoryRestore, returned unstarted.
     */
    public MultipartUploadThread restoreRepository(InputStream is) throws VelnonexException {
        Tracer.debug("RestoreRepository(object=..., InputStream...)");
        
        try {
            Element rootElement = DocumentHelper.createElement("restoreRepository");
            Document doc = DocumentHelper.createDocument(rootElement);
            
            MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, XmlUtil.serialize(doc), "RepositoryRestore");
            t.setInputStream(is);
            return t;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
    }
    
    /**
     * Each path becomes an Element child of Elements, in list order, and a given tag name applies
     * to the whole set. E.g. paths "/a" and "/b" with tag T give an Elements root with tagName T
     * and two Element children.
     */
    public MultipartDownloadThread exportElement(File file, List<String> paths, String tagName) throws VelnonexException {
        Tracer.debug("exportElement "+ "Nr:"+paths.size());
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement(ELEMENTS);
            if (tagName != null) {
                xw.writeAttribute(TAG_NAME, tagName);
            }
            for (String path : paths) {
                xw.writeStartElement("Element");
                xw.writeAttribute("path", path);
                xw.writeEndElement();
            }
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
        
            MultipartDownloadThread dlt = new MultipartDownloadThread(client, user, writer.toString(),
                            "RepositoryExport", clientUID, additionalUserGroup);
            dlt.setOutputFile(file);
            return dlt;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
        
        
    }
    
    
    /**
     * Here the upload thread's request slot carries the parent path itself rather than an XML
     * document.
     */
    public MultipartUploadThread importElement(String parentPath, File input) throws VelnonexException{
        Tracer.debug("importElement(parent=" + parentPath + ", inputStream=...)");
        
        try {
            MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, parentPath, "RepositoryImport");
            t.setInputFile(input);
            return t;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }        
    }
    public MultipartUploadThread importDirectory(String parentPath, File srcDir, boolean anonymous) throws VelnonexException{
        Tracer.debug("importDirectory(parent=" + parentPath + ", srcDir=" + srcDir.getAbsolutePath() + ")");
        
        try {
            File tmpUploadFile = new File(WorkSpace.getDirectoryUserTmp(), Misc.guid() + ".repository.upload.tmp");
            FileOutputStream fos = null;
            
            try {
                fos = new FileOutputStream(tmpUploadFile);
                // Compression writes the whole archive before the thread is created, so a large
                // directory makes this call slow even though the upload itself is deferred.
                IBISFileCompressor.compressDirectory(srcDir, fos, true);
                String fileType = "RepositoryImportZip";
                if (anonymous) {
                    fileType += "@@@anonymous";
                }
                MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, parentPath, fileType);
                t.setInputFile(tmpUploadFile);
                return t;
            }
            finally {
                // The finally block runs before the thread reaches the caller, so the archive is
                // closed and complete before any upload reads it.
                if (fos != null) {
                    closeFOS(fos);
                }
                // The file cannot be deleted here because the returned thread still has to read
                // it; deleteOnExit removes it only when the JVM exits.
                tmpUploadFile.deleteOnExit();
            }
            
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
                
    }
    
    
    /**
     * Called from finally so that a close error cannot replace the returned thread or an exception
     * already in flight.
     */
    private void closeFOS(FileOutputStream fos){
        try {
            fos.close();
        } catch (Exception e) {
            // close failures are ignored
        }
    }
    
    /**
     * Builds one initDeployment request in three parts: RemoteSystems with url, login, ciphered
     * password and userOrGroup per target; Elements with the optional tag and one Element per
     * path; and DeployingSystem naming the current user, server and formatted current date.
     */
    public void deployElements(List<RemoteSystem> targets, List<String> paths, String tagName) throws VelnonexException {
        Tracer.debug("deployElements "+ paths.size());
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("initDeployment");
            
            xw.writeStartElement("RemoteSystems");
            
            for(RemoteSystem system : targets){
                xw.writeStartElement("RemoteSystem");
                xw.writeAttribute("url", system.getUrl());
                xw.writeAttribute("login", system.getLogin());
                // Each target's password is passed through PropertyHelper.cipherPassword before it
                // is written into the request.
                xw.writeAttribute("password", PropertyHelper.cipherPassword(system.getPassword()));
                xw.writeAttribute("userOrGroup", system.getUserOrGroup());
                xw.writeEndElement();
            }
            xw.writeEndElement();
            
            xw.writeStartElement(ELEMENTS);
            if (tagName != null) {
                xw.writeAttribute(TAG_NAME, tagName);
            }
            for (String path : paths) {
                xw.writeStartElement("Element");
                xw.writeAttribute("path", path);
                xw.writeEndElement();
            }
            xw.writeEndElement();
            xw.writeStartElement("DeployingSystem");
            // CurrentUser.getName is used here, not the user field, so the recorded deployer is
            // the session user.
            xw.writeAttribute("DeployingUser",CurrentUser.getName());
            xw.writeAttribute("DeployingServer",ServerConfiguration.getServerName());
            xw.writeAttribute("DeployingDate",TimestampValidatorUtil.getDateFormatted(new Date()));
            xw.writeEndElement();
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            // Deployment goes through getObjectFromServer, so the group-switch suffix applies; the
            // reply is discarded.
            getObjectFromServer(writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }

    /**
     * Sends only the RemoteSystems part of a deployment request under a testDeployment root, with
     * no paths, tag or deploying-system data. A failure arrives as an exception, and the reply
     * text is discarded.
     */
    public void testDeployment(List<RemoteSystem> targets) throws VelnonexException {
        Tracer.debug("testDeployment ");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("testDeployment");
            
            xw.writeStartElement("RemoteSystems");
            
            for(RemoteSystem system : targets){
                xw.writeStartElement("RemoteSystem");
                xw.writeAttribute("url", system.getUrl());
                xw.writeAttribute("login", system.getLogin());
                xw.writeAttribute("password", PropertyHelper.cipherPassword(system.getPassword()));
                xw.writeAttribute("userOrGroup", system.getUserOrGroup());
                xw.writeEndElement();
            }
            xw.writeEndElement();
            
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            getObjectFromServer(writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Pass null to stop sending a comment with later addTag requests.
     */
    public void setTagcomment(String tagcomment) {
        this.tagcomment = tagcomment;
    }

    public void addTag(String path, String tagName) throws VelnonexException {
        addTag(path, tagName, null, null);
    }
     
    public void addTag(String path, String tagName, String versionName) throws VelnonexException {
        addTag(path, tagName, versionName, null);
    }

    public void addTag(String path, String tagName, Date date) throws VelnonexException {
        addTag(path, tagName, null, date);
    }

    
    /**
     * The public overloads set at most one of versionName and date, and each is written only when
     * non-null. The date is formatted with ISO8601DateTimeFormat, the same format
     * getObjectVersions parses.
     */
    private void addTag(String path, String tag, String versionName, Date date) throws VelnonexException {
        Tracer.debug("addTag(path=" + path + ",tag="+tag+",versionName="+versionName+")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("addTag");
            xw.writeAttribute("path", path);
            xw.writeAttribute("tag", tag);
            if (versionName != null) {
                xw.writeAttribute(VERSION, versionName);
            }
            if (date != null) {
                xw.writeAttribute("date", new ISO8601DateTimeFormat().format(date));
            }
            
            // The stored tag comment rides along on every tag request until it is replaced.
            if (tagcomment != null) {
                xw.writeAttribute("comment", tagcomment);
            }
            
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            getObjectFromServer(writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }
    
    /**
     * Sends path and tag through getObjectFromServer; the reply is ignored, so success shows only
     * as the absence of an exception.
     */
    public void removeTag(String path, String tag) throws VelnonexException {
        Tracer.debug("removeTag(path=" + path + ",tag="+tag+")");
        
        try {
            StringWriter writer = new StringWriter();
            XMLStreamWriter xw = outputFactory.createXMLStreamWriter(writer);
            xw.writeStartDocument(UTF_8, "1.0");
            xw.writeStartElement("removeTag");
            xw.writeAttribute("path", path);
            xw.writeAttribute("tag", tag);
            xw.writeEndElement();
            xw.writeEndDocument();
            xw.flush();
            xw.close();
            
            getObjectFromServer(writer.toString());
        }
        catch(VelnonexException ex){
            throw ex;
        }
        catch (Exception ex) {
            throw new VelnonexException("", ex);
        }
    }

    /**
     * Bypasses getObjectFromServer: the key goes in the middle argument and a fixed type last, so
     * neither the repository address nor the group suffix is sent, and client exceptions are not
     * wrapped.
     */
    public String getDeploymentProgress(int deploymentKey) throws VelnonexException {
            return client.getObject(CurrentUser.getName(), 
                    String.valueOf(deploymentKey), 
                    "getRepositoryDeployProgress");
    }
    
    
    private String getObjectFromServer(String objectType) throws VelnonexException {
        String usedAdditionalUserGroup = CurrentUser.getUsedAdditionalUserGroup();
        String switchUserGroup = "";
        if (usedAdditionalUserGroup != null) {
            switchUserGroup = "@@@SwitchUserGroup" + usedAdditionalUserGroup;
        }
        
        return client.getObject(user, REPOSITORY_TAG + clientUID + switchUserGroup, objectType);
    }
    
}
