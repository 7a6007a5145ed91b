package com.velnonex.ibis.server;

import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.globalsearch.result.matcher.AbstractGlobalSearchMatcher;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.server.user.UserChangeListener;
import com.velnonex.ibis.server.versioning.TagChangeEvent;
import com.velnonex.ibis.server.versioning.TagChangeListener;
import com.velnonex.ibis.server.versioning.TagChangeSupport;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Keeps a per-user and per-group cache of active tags next to the tag data read through the
 * facade. The cache is filled in the constructor and kept current only through the add and remove
 * methods below.
 */
public class IBISTaggingEngine implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISTaggingEngine.class);
	
	public static final String myVersion = "5.3";
	
	/**
	 * Maps a user or user group name to its active tag name. Hashtable rejects null keys and
	 * values, so callers must filter out null tags before adding.
	 */
	private final Hashtable<String, String> myActiveTagsPerUserAndUserGroup = new Hashtable<String, String>();
	
	private final TagChangeSupport tagChangeSupport = new TagChangeSupport();
	
	protected final UserTagsFacade userTagsFacade;
	
	private UserChangeListener userChangeListener = null;
	
	/**
	 * Fills the active-tag cache from the stored tag data of all users and groups, then forwards
	 * user changes to the facade. A failure while filling the cache is logged and swallowed, so
	 * construction still succeeds with a partly filled or empty cache.
	 */
	public IBISTaggingEngine(final UserTagsFacade userTagsFacade) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("IBISTaggingEngine()");
		}
		
		if (userTagsFacade == null) {
			throw new IllegalArgumentException("userTagsFacade must not be null");
		}

		this.userTagsFacade = userTagsFacade;
		
		try {
			final Vector<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("initializeActiveTags ---> initialize active tag for users");
			}
			for (IBISUserEntity userEntity:userList) {
				// Passing null maps reads only the ActiveTag value. A null result means there is
				// no tag data or the active tag is empty, so the entry is skipped.
				String activeTag = this.readObjectListForActiveTag(userEntity, null, null);
				if (activeTag!=null) {
					this.addActiveTagForUserOrUserGroup(userEntity.getUserName(), activeTag);
				}
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("initializeActiveTags ---> initialize active tag for user groups");
			}
			for (IBISUserEntity userGroupEntity:IBISUserEngine.getInstance().getUserGroupsList()) {
				String activeTag = this.readObjectListForActiveTag(userGroupEntity, null, null);
				if (activeTag!=null) {
					this.addActiveTagForUserOrUserGroup(userGroupEntity.getUserName(), activeTag);
				}
			}
			
		} catch (Exception ex) {
			Tracer.error("IBISTaggingEngine() exception during active tag initialization ignored ... ", ex);
		}
		
		// The listener is registered only when the user engine already exists. shutdown() relies
		// on the field staying null otherwise.
		if (IBISUserEngine.isCreated()) {
			this.userChangeListener = new UserChangeListener() {
				
				public void userChanged(final UserChangeEvent event) {
					IBISTaggingEngine.this.userTagsFacade.userChanged(event);
				}
			};
			
			IBISUserEngine.getInstance().addUserChangeListener(this.userChangeListener);
		}
	}

	/**
	 * @nonreflex
	 * this method unregisters the user change listener that is registered in the
	 * {@link IBISTaggingEngine} constructor.
	 */
	public void shutdown() {
		
		// Nothing was registered if the user engine did not exist at construction time.
		if (this.userChangeListener != null) {
			IBISUserEngine.getInstance().removeUserChangeListener(this.userChangeListener);
		}
	}

	/**
	 * @nonreflex
	 * register the {@link TagChangeListener} for this instance
	 * 
	 * @param listener
	 *            The listener to register
	 * 
	 */
	public void addTagChangeListener(final TagChangeListener listener) {
		this.tagChangeSupport.addTagChangeListener(listener);
	}

	/**
	 * @nonreflex
	 * unregister a previously registered {@link TagChangeListener}
	 * 
	 * @param listener
	 *            The listener to unregister
	 * 
	 */
	public void removeTagChangeListener(final TagChangeListener listener) {
		this.tagChangeSupport.removeTagChangeListener(listener);
	}

	/**
	 * @nonreflex
	 * fires an {@link TagChangeEvent} to all registered listeners
	 * 
	 * @param event
	 *            The event to distribute
	 * 
	 */
	public void fireTagChanged(final TagChangeEvent event) {
		
		this.tagChangeSupport.fireTagChange(event);
	}
	
	/**
	 * Sets the active tag, then replaces every stored Workflow and Module entry with the contents
	 * of the two maps. Both maps must be non-null; an empty map clears that kind of entry. An
	 * unknown user or group is ignored silently.
	 */
	public void setActiveTag(final String tagName,
							final String userOrUserGroupName,
							final ClientUID clientUID,
							final Hashtable<String, String> userWorkflowNameToVersionMap,
							final Hashtable<String, String> userModuleNameToVersionMap) throws VelnonexException {
		
		final IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		
		if (userEntity==null) {
			return;
		}
		// With setActiveTag=true, updateUserTagList rewrites only the ActiveTag node (and a
		// comment, if given). The tag is not added to the Tags list here.
		this.updateUserTagList(tagName, userOrUserGroupName, clientUID, true, false, null, false, null);

		// -----> store workflows in xml
		
		this.initializeUserTagsIfNeeded(userEntity);
		
		final Document document = this.getUserTagsDocument(userEntity);
		final Element rootNode = document.getRootElement();
		
		final List<Element> nodeList = rootNode.elements();

		// Old entries are dropped first so that objects missing from the new maps do not survive
		// from an earlier active tag.
		for (Element node:nodeList) {
			if (node.getName().equalsIgnoreCase("Workflow")||
					node.getName().equalsIgnoreCase("Module")) {
				
				node.detach();
			}
		}
		for (String workflowName:userWorkflowNameToVersionMap.keySet()) {
			final String version = userWorkflowNameToVersionMap.get(workflowName);
			
			rootNode.addElement("Workflow").addAttribute("name", workflowName).addAttribute("version", version);
		}
		for (String moduleName:userModuleNameToVersionMap.keySet()) {
			final String version = userModuleNameToVersionMap.get(moduleName);
			
			rootNode.addElement("Module").addAttribute("name", moduleName).addAttribute("version", version);
		}
		this.saveUserTagsDocument(document, userEntity);
		
		// <----- finished store workflows in xml
	}
	
    /**
     * adds, renames or removes a tag in the tag data of the given user or user group.
     * 
     * if the parameter setActiveTag is set to true, the function sets the
     * ActiveTag node to tagName.
     * 
     * if the parameter deleteTag is set to true, removes the tag and its comment,
     * if the parameter renameTag is set to true, renames them to newTagName.
     * otherwise adds the tagName to the user tag list if it is not already there.
     * 
     * if tagComment is not null, the comment of the tag is set or added.
     * @param tagName 
     * @param userOrUserGroupName 
     * @param setActiveTag 
     * @param deleteTag 
     * @param clientUID 
     * @param tagComment
     * @param renameTag 
     * @param newTagName 
     * @return true if the given tagName is the active tag, false otherwise
     */
	public boolean updateUserTagList(
			final String tagName, 
			final String userOrUserGroupName, 
			final ClientUID clientUID,
			final boolean setActiveTag, 
			final boolean deleteTag,
			final String tagComment,
			final boolean renameTag,
			final String newTagName) {
		
		final IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		
		if (userEntity==null) {
			Tracer.debug("updateUserTagList: user "+userOrUserGroupName+" does not exist!");
			return false;
		}
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateUserTagList(tagName="+tagName+", userOrUserGroupName="+userOrUserGroupName+", setActiveTag="+setActiveTag+", deleteTag="+deleteTag+", tagComment="+tagComment+")");
		}
		
		boolean givenTagIsActiveTag = false;
		this.initializeUserTagsIfNeeded(userEntity);
		
		try {

			boolean updateFileFlag = false;
			boolean tagCommentProcessed = false;
			final Document document = this.getUserTagsDocument(userEntity);
			final List<Element> nodeList = document.getRootElement().elements();

			for (Element node:nodeList) {
				if (node.getName().equalsIgnoreCase("ActiveTag")) {
					if (setActiveTag) {
						node.setText(tagName);
						updateFileFlag = true;
					} else {
						final String activeTagName = node.getText();
						// Tag names are compared case-sensitively here and in the Tags and
						// Comments loops below. existsTagForUserOrUserGroup compares without
						// regard to case.
						if (StringUtil.isSet(activeTagName) && activeTagName.equals(tagName)) {
							givenTagIsActiveTag = true;
						}
					}
				}
				if (setActiveTag==false && node.getName().equalsIgnoreCase("Tags")) {
					
					boolean tagNameFoundFlag = false;
					final List<Element> tagList = node.elements();
					for (Element tmpTagNode:tagList) {
						final String tmpTagName = tmpTagNode.getText();
						if (tagName.equals(tmpTagName)) {
							if (deleteTag) {
								tmpTagNode.detach();
								updateFileFlag = true;
							}
							else if (renameTag) {
								tmpTagNode.setText(newTagName);
								updateFileFlag = true;
							} else {
								tagNameFoundFlag = true;
							}
							// Only the first Tag with a matching text is deleted, renamed or
							// counted as found. Duplicate Tag entries stay as they are.
							break;
						}
					}
					// If the tag is not already listed, it is appended. For example, adding "T1"
					// to a list holding "T0" gives "T0, T1".
					if (!tagNameFoundFlag && deleteTag==false && renameTag==false) {
						
						Element tagElement = node.addElement("Tag");
						tagElement.addText(tagName);
						updateFileFlag = true;
					}
				}
				if (node.getName().equalsIgnoreCase("Comments")) {
					
					tagCommentProcessed = true;
					boolean tagCommentFoundFlag = false;
					final List<Element> commentList = node.elements();
					// This loop does not stop at the first match, so every Comment carrying this
					// tagName is deleted, renamed or overwritten.
					for (Element tmpCommentNode:commentList) {
						final Attribute tagNameAttribute = tmpCommentNode.attribute("tagName");
						if (tagNameAttribute!=null) {
							final String tmpTagName = tagNameAttribute.getText();
							if (tagName.equals(tmpTagName)) {
								if (deleteTag) {
									tmpCommentNode.detach();
									updateFileFlag = true;
								}
								else if (renameTag) {
									tmpCommentNode.setAttributeValue("tagName", newTagName);
									updateFileFlag = true;
								} else if (tagComment!=null) {
									tmpCommentNode.setText(tagComment);
									tagCommentFoundFlag = true;
									updateFileFlag = true;
								}
							}
						}
					}
					if (!tagCommentFoundFlag && tagComment!=null) {
						node.addElement("Comment").addText(tagComment).addAttribute("tagName", tagName);
						updateFileFlag = true;
					}
				}
			}
			// If the document has no Comments element yet, one is created to hold the new comment.
			// setCommentForTag does not do this.
			if (tagComment!=null && !tagCommentProcessed) {
				document.getRootElement().addElement("Comments").addElement("Comment").addText(tagComment).addAttribute("tagName", tagName);
				updateFileFlag = true;
			}
			// The file is written, and the event published, only when something actually changed.
			// If the document has no ActiveTag element, setting the active tag changes nothing and
			// no event is sent.
			if (updateFileFlag) {
				this.saveUserTagsDocument(document, userEntity);
				if (setActiveTag) {
					ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID, new EventData("VersionTagEvent", "ObjectModification", tagName, "-1",userOrUserGroupName, "activeTag", clientUID));
				}
			}
		} catch (Exception ex) {
			Tracer.error("updateUserTagList: exception ignored ...", ex);
		}
		return givenTagIsActiveTag;
	}
	
	/**
	 * Updates only the in-memory cache; the stored tag document is not changed.
	 */
	public void addActiveTagForUserOrUserGroup(final String userOrUserGroupName, final String tagName) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addActiveTagForUserOrUserGroup(userOrUserGroupName="+userOrUserGroupName+", tagName="+tagName+")");
		}
		this.myActiveTagsPerUserAndUserGroup.put(userOrUserGroupName, tagName);
	}
	
	public void removeActiveTagForUserOrUserGroup(String userOrUserGroupName) {
		this.myActiveTagsPerUserAndUserGroup.remove(userOrUserGroupName);
	}
	
	public String getActiveTagForUserOrUserGroup(final String userOrUserGroupName) {
		
		return this.myActiveTagsPerUserAndUserGroup.get(userOrUserGroupName);
	}
	
	/**
	 * Returns "" for an unknown user or group. Otherwise it creates the tag data if needed and
	 * returns it as XML.
	 */
	public String getUserTagsDocumentXMLString(final String userOrUserGroupName) throws VelnonexException{
		
		final IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		
		if (userEntity==null) {
			return "";
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserTagList: read user tags for user "+userOrUserGroupName);
		}
		this.initializeUserTagsIfNeeded(userEntity);
		
		return this.getUserTagsDocument(userEntity).asXML();
	}
	
	/**
	 * Returns the ActiveTag text, or null when there is no tag data or the text is empty. If a map
	 * is non-null, it receives the name and version of every Workflow or Module element that
	 * carries both attributes. A later element with the same name overwrites an earlier one.
	 * Entries are only added; existing map contents are not cleared. This method does not create
	 * tag data.
	 */
	public String readObjectListForActiveTag(final IBISUserEntity userOrUserGroupEntity,
											final Hashtable<String, String> wfObjectList,
											final Hashtable<String, String> moduleObjectList) throws VelnonexException {
		
		Tracer.debug("readObjectListForActiveTag(...)");
		
		
		if (!this.userTagsFacade.userTagsDataExists(userOrUserGroupEntity)) {
			Tracer.debugf("readObjectListForActiveTag: no tag data found for user %s", userOrUserGroupEntity);
			return null;
		}
		String activeTag = null;
		
		final Document document = this.getUserTagsDocument(userOrUserGroupEntity);
		
		final List<Element> nodeList = document.getRootElement().elements();

		for (Element node : nodeList) {
			if (node.getName().equalsIgnoreCase("ActiveTag")) {
				activeTag = node.getText();
				if (activeTag.equalsIgnoreCase("")){
					activeTag = null;
				}
			}
			final Attribute nameAttribute = node.attribute("name");
			final Attribute versionAttribute = node.attribute("version");
			
			if (nameAttribute != null && versionAttribute != null) {
				
				final String objectName = nameAttribute.getText();

				final String version = versionAttribute.getText();

				if (wfObjectList!=null && node.getName().equalsIgnoreCase("Workflow")) {
					wfObjectList.put(objectName, version);
				}
				if (moduleObjectList!=null && node.getName().equalsIgnoreCase("Module")) {
					moduleObjectList.put(objectName, version);
				}
			}
		}
		return activeTag;
	}
	
	private void initializeUserTagsIfNeeded(final IBISUserEntity userEntity) {

		this.userTagsFacade.initializeUserTagsIfNeeded(userEntity);	
	}
	
	private void saveUserTagsDocument(final Document document, final IBISUserEntity userEntity) {

		this.userTagsFacade.saveUserTagsDocument(document, userEntity);
	}
	
	/**
	 * An IOException whose cause is already an VelnonexException is unwrapped, so callers see the
	 * original exception instead of a generic wrapper.
	 */
	public Document getUserTagsDocument(final IBISUserEntity userOrUserGroup) throws VelnonexException {
		try {
			return this.userTagsFacade.getUserTags(userOrUserGroup).getDocument();
		} catch (IOException e) {
			if (e.getCause() instanceof VelnonexException) {
				throw (VelnonexException)e.getCause();
			}
			throw new VelnonexException("Error", e);
		}
	}
	
	/**
	 * tries to find an tag with given name in the tag data of <code>userOrUserGroupName</code>.
	 * @param userOrUserGroupName the name of the user or usergroup to be verified
	 * @param tagName the name of the tag to search for
	 * @return <code>true</code> if tag is found. <code>false</code> otherwise.
	 */
	public boolean existsTagForUserOrUserGroup(final String userOrUserGroupName, final String tagName) {
		
		
		final IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		
		if (uEntity==null) {
			return false;
		}
		if (!this.userTagsFacade.userTagsDataExists(uEntity)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("existsTagForUserOrUserGroup: no tag data found for user: "+userOrUserGroupName);
			}
			return false;
		}
		
		try {
			final Document userTagsDocument = this.getUserTagsDocument(uEntity);
			final List<Element> nodeList = userTagsDocument.getRootElement().elements();
			for (Element node : nodeList) {
				
				if (node.getName().equalsIgnoreCase("Tags")) {
					final List<Element> tagList = node.elements();
					for (Element tmpTagNode : tagList) {
						if (tmpTagNode != null && tmpTagNode.getText().equalsIgnoreCase(tagName)) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("existsTagForUserOrUserGroup: found tagName="+tagName);
							}
							return true;
						}
					}
				}
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("existsTagForUserOrUserGroup: tagName="+tagName+" ... not found");
			}
		} catch (Exception ex) {			
			Tracer.error("existsTagForUserOrUserGroup; userOrUserGroupName="+userOrUserGroupName+"; tagName="+tagName, ex);
		}
		return false;
	}
	
	/**
	 * Copies the attributes of the first source Tag whose text equals tagName (ignoring case) onto
	 * the matching Tag of the import user or group. Each copied name gets the suffix "_deploy" or
	 * "_import". Null arguments, an unknown user, missing tag data and all errors end the call
	 * silently.
	 */
	public void mergeAdditionalTagInfos(final String tagName, final Document sourceUserTagsDocument, final String importUserOrUserGroupName, final boolean isDeploy) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("mergeAdditionalTagInfos: tagName="+tagName+", importUserOrUserGroupName="+importUserOrUserGroupName+", isDeploy="+isDeploy);
		}
		if (tagName==null || importUserOrUserGroupName==null) {
			return;
		}
		if (sourceUserTagsDocument==null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("mergeAdditionalTagInfos: sourceUserTagsDocument == null");
			}
			return;
		}

		final String modifyAttributeString = isDeploy ? "_deploy" : "_import";
		
		final IBISUserEntity importUserEntity = IBISUserEngine.getInstance().getUserOrUserGroup(importUserOrUserGroupName);
		
		if (importUserEntity==null) {
			return;
		}
		if (!this.userTagsFacade.userTagsDataExists(importUserEntity)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("mergeAdditionalTagInfos: missing user tags data for user "+importUserOrUserGroupName);
			}
			return;
		}

		try {
			final Element rootNodeSrc = sourceUserTagsDocument.getRootElement();
			final List<Element> nodeListSrc = rootNodeSrc.elements();
			for (Element nodeSrc : nodeListSrc) {
				
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("mergeAdditionalTagInfos: nodeSrc.getName()="+nodeSrc.getName());
				}
				
				if (nodeSrc.getName().equalsIgnoreCase("Tags")) {
					
					final List<Element> tagListSrc = nodeSrc.elements();
					for (Element tmpTagNodeSrc : tagListSrc) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("mergeAdditionalTagInfos: found tagNameSrc="+tmpTagNodeSrc.getText());
						}
						if (tmpTagNodeSrc.getText().equalsIgnoreCase(tagName)) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("mergeAdditionalTagInfos: merge attributes ...");
							}
							this.addGivenTagNodeAttributesToUserTagDocument(importUserEntity, tmpTagNodeSrc, modifyAttributeString);
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("mergeAdditionalTagInfos: ignore all errors ...");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addGivenTagNodeAttributesToUserTagDocument(final IBISUserEntity importUserEntity, final Element tmpTagNodeSrc, final String modifyAttributeString) throws VelnonexException {
		
		if (tmpTagNodeSrc.attributeCount()==0) {
			return;
		}
		final Document documentTarget = this.getUserTagsDocument(importUserEntity);
		boolean documentChanged = false;
		
		final Element rootNodeTarget = documentTarget.getRootElement();
		final List<Element> nodeListTarget = rootNodeTarget.elements();
		
		for (Element nodeTarget : nodeListTarget) {
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("mergeAdditionalTagInfos: nodeTarget.getName()="+nodeTarget.getName());
			}
			if (nodeTarget.getName().equalsIgnoreCase("Tags")) {

				final List<Element> tagListTarget = nodeTarget.elements();
				for (Element tmpTagNodeTarget : tagListTarget) {
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("mergeAdditionalTagInfos: found tagNameTarget="+tmpTagNodeTarget.getText());
					}
					
					if (tmpTagNodeTarget.getText().equalsIgnoreCase(tmpTagNodeSrc.getText())) {

						final Iterator<Attribute> itAttributeSrc = tmpTagNodeSrc.attributeIterator();
						while(itAttributeSrc.hasNext()) {
							
							final Attribute tmpAttributeSrc = itAttributeSrc.next();
							final String tmpAttributeSrcName = tmpAttributeSrc.getName();
							
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("mergeAdditionalTagInfos: tmpAttributeSrcName="+tmpAttributeSrcName);
							}
							
							// Attributes that already carry a suffix are skipped, so repeated
							// imports or deploys never produce names such as
							// revision_state_import_import.
							if (!tmpAttributeSrcName.endsWith("_import") && !tmpAttributeSrcName.endsWith("_deploy")) {
								tmpTagNodeTarget.addAttribute(tmpAttributeSrc.getName()+modifyAttributeString, tmpAttributeSrc.getText());
								documentChanged = true;
							}
						}
					}
				}
			}
		}
		if (documentChanged) {
			this.saveUserTagsDocument(documentTarget, importUserEntity);
		}
	}
	
	/**
	 * Returns the text of the first Comment whose tagName matches exactly (case-sensitive).
	 * Returns "" when the user, the data or the comment is missing, or when reading fails.
	 */
	public String getCommentForTag(final String userOrUserGroupName, final String tagName) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getCommentForTag(userOrUserGroupName="+userOrUserGroupName+", tagName="+tagName);
		}
		final IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		
		if (uEntity==null) {
			return "";
		}
		if (!this.userTagsFacade.userTagsDataExists(uEntity)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getCommentForTag: no tag data found for user: "+userOrUserGroupName);
			}
			return "";
		}

		try {
			final Document document = this.getUserTagsDocument(uEntity);
			final List<Element> nodeList = document.getRootElement().elements();
			for (Element node:nodeList) {
				
				if (node.getName().equalsIgnoreCase("Comments")) {
					final List<Element> commentList = node.elements();
					for (Element tmpCommentNode:commentList) {
						final Attribute tagNameAttribute = tmpCommentNode.attribute("tagName");
						if (tagNameAttribute!=null) {
							final String tmpTagName = tagNameAttribute.getText();
							if (tagName.equals(tmpTagName)) {
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("getCommentForTag: found tagComment="+tmpCommentNode.getText());
								}
								return tmpCommentNode.getText();
							}
						}
					}
				}
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getCommentForTag: comment not found");
			}
		} catch (Exception ex) {			
			Tracer.error("getCommentForTag; userOrUserGroupName="+userOrUserGroupName+"; tagName="+tagName, ex);
		}
		return "";
	}
	
	/**
	 * adds/modifies a tag comment for the given tagName 
	 * 
	 * if there is a comment tag with given tagName the function only modifies the comment to tagComment.
	 * the function adds a new comment with the given tagName to the user's tag data otherwise.
	 *  
	 * @param tagName name of the tag to add new tag comment
	 * @param userEntity the user to whom belongs the given tag
	 * @param tagComment new comment for the tag
	 */
	public void setCommentForTag(final String tagName, final IBISUserEntity userEntity, final String tagComment) {
		
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setCommentForTag(tagName="+tagName+", user="+userEntity.getUserName()+", tagComment="+tagComment+")");
		}
		
		if (!this.userTagsFacade.userTagsDataExists(userEntity)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setCommentForTag: no tag data found for user: "+userEntity);
			}
			return;
		}

		try {
			final Document document = this.getUserTagsDocument(userEntity);
			boolean updateFileFlag = false;
			final List<Element> nodeList = document.getRootElement().elements();
			for (Element node:nodeList) {
				
				if (node.getName().equalsIgnoreCase("Comments")) {
					boolean tagCommentFoundFlag = false;
					final List<Element> commentList = node.elements();
					for (Element tmpCommentNode:commentList) {
						final Attribute tagNameAttribute = tmpCommentNode.attribute("tagName");
						if (tagNameAttribute!=null) {
							final String tmpTagName = tagNameAttribute.getText();
							if (tagName.equals(tmpTagName)) {
								if (tagComment!=null) {
									tmpCommentNode.setText(tagComment);
									tagCommentFoundFlag = true;
									updateFileFlag = true;
								}
							}
						}
					}
					if (!tagCommentFoundFlag) {
						node.addElement("Comment").addText(tagComment).addAttribute("tagName", tagName);
						updateFileFlag = true;
					}
				}
			}
			if (updateFileFlag) {
				this.saveUserTagsDocument(document, userEntity);
			}
		} catch (Exception ex) {
			Tracer.error("setCommentForTag: exception ignored ...", ex);
		}
	}
	
	/**
	 * modifies a tag with given tagName by:
	 * <ul>
	 * <li> adding the attribute <code>revision_state</code> with the requested revision/release state.</li>
	 * <li> adding the attribute <code>revision_revisor</code> with the approver user name and
	 *  <code>revision_date</code>
	 * with a textual representation of the current date, if the requestor user name is already given.
	 * Otherwise only the attribute <code>revision_requestor</code> will be added with the requestor's user name.</li>
	 * </ul>
	 * 
	 * This function is used on revision/release tagging.
	 *    
	 * @param tagName
	 * @param userOrUserGroupName
	 * @param newTagState requested revision/release state of the tag.
	 * @param requestor user name of the requestor (or of the approver if it does not represent the first time request)
	 * 
	 * @throws VelnonexException
	 */
	public void setTagReleaseState(final String tagName,
			final String userOrUserGroupName,
			final Revision.TagReleaseState newTagState,
			final IBISUserEntity requestor,
			final ClientUID clientUID) throws VelnonexException {
		
        final IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		
		if (userEntity==null) {
			return;
		}
        Document tagListDocument = null;
        
        Element tagNode = null;
    	try {
    	    tagListDocument = this.getUserTagsDocument(userEntity);
    		
    		final List<Element> nodeList = tagListDocument.getRootElement().elements();
    		
    		tagsLoop:
    		for (Element node:nodeList) {
    			
    			if (node.getName().equalsIgnoreCase("Tags")) {
    				
    				final List<Element> tagList = node.elements();
    				for (Element tmpTagNode:tagList) {
    					
    					final String tmpTagName = tmpTagNode.getText();
    					if (tagName.equals(tmpTagName)) {
    					    
    						tagNode = tmpTagNode;
    						break tagsLoop;
    					}
    				}
    			}
    		}
        } catch(Throwable t) {
            Tracer.error("setTagReleaseState: exception ignored ...", t);
        }
        if(tagNode == null) {
            throw new VelnonexException("tag node not found in tag list file.");
        }
		
		tagNode.addAttribute("revision_state", String.valueOf(newTagState));
  		
		if (StringUtil.isNotSet(tagNode.attributeValue("revision_requestor"))) {
			
			tagNode.addAttribute("revision_requestor", requestor.getUserName());
		} else {
			tagNode.addAttribute("revision_revisor", requestor.getUserName());
			tagNode.addAttribute("revision_date", TimestampValidatorUtil.getDateFormatted(new Date()));
		}
		this.saveUserTagsDocument(tagListDocument, userEntity);
		
		// The request for release counts as the creation of the revision event; every later state
		// change counts as a modification.
		final String eventInfo = newTagState.equals(Revision.TagReleaseState.TAG_APPLY_FOR_RELEASE) ? "ObjectCreation" : "ObjectModification";
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID, new EventData("RevisionTagEvent", eventInfo, userOrUserGroupName, tagName, requestor.getUserName(), String.valueOf(newTagState), clientUID));
	}
	
    /**
     * Only a tag in state TAG_APPLY_FOR_RELEASE can be reset. An unknown user or group is ignored
     * silently. Any failure, including the two VelnonexExceptions thrown below, reaches the caller
     * wrapped in a new VelnonexException.
     */
    public void resetAppliedTag(final String userOrUserGroupName, final String tagName) throws VelnonexException {
		
		final IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
        
		if (userEntity==null) {
			return;
		}
		
		try {
		    // check user tag file if given tag has set attribute <code>revision_state</code> with
		    // state <code>TAG_APPLY_FOR_RELEASE</code>
		    final Document tagListDoc = this.getUserTagsDocument(userEntity);
		    // the tag name is compared in code instead of being put into the XPath expression
		    Element tagNode = null;
		    for (Node tmpNode : tagListDoc.selectNodes("/IBISTagging/Tags/Tag")) {
		        if (tmpNode.getStringValue().equals(tagName)) {
		            tagNode = (Element) tmpNode;
		            break;
		        }
		    }
	        if(tagNode == null) {
	            throw new VelnonexException(String.format("There is no tag '%s' for user or user group '%s'!", tagName, userOrUserGroupName));
	        }
	        final Attribute attrState = tagNode.attribute("revision_state");
	        final String stateAsString = attrState != null ? attrState.getValue() : null;
	        if(StringUtils.isBlank(stateAsString) || !Revision.TagReleaseState.TAG_APPLY_FOR_RELEASE.toString().equals(stateAsString)) {
	            throw new VelnonexException(String.format("Only applied tags may be reset! The tag '%s' has following state: %s", tagName, StringUtils.isNotBlank(stateAsString) ? stateAsString : "initial state"));
	        }
	        
	        // if the tag is indeed in revised state <code>TAG_APPLY_FOR_RELEASE</code>
	        // resets it to the initial state (no attributes at all) and stores the user tag file
	        tagNode.remove(attrState);
	        
	        // Only the state and the requestor are removed; revision_revisor and revision_date
	        // stay on the node if present.
	        final Attribute attrRequestor = tagNode.attribute("revision_requestor");
	        if(attrRequestor != null) {
	            tagNode.remove(attrRequestor);
	        }
	        
	        this.saveUserTagsDocument(tagListDoc, userEntity);
        } catch(Exception e) {
            throw new VelnonexException("Resetting applied tag state failed!", e);
        }
	}
    
    /**
     * searches the given <code>tagName</code>, using given <code>matcher</code> object, in the the given tag List and set Tag Results object.
     * In case of no tagAssociation exists for the tag, set the prefix string with the unicode value of non-existing set(&#8709) symbol.
     * @param userOrUserGroupName
     * @param tagName the name of the tag to search for.
     * @param tagList
     * @return list of {@link TagResult} objects that match the tagName
     */
	public List<TagResult> searchAndSetDisAssociatedTags(final String userOrUserGroupName,
			final AbstractGlobalSearchMatcher tagName,
			final List<Node> tagList) {
        
		// The empty-set character (U+2205) fills the three association fields of each result,
		// marking a tag with no association. Every node in tagList whose text the matcher accepts
		// is reported; the list must be non-null.
		final char emptySet = '\u2205';
		final List<TagResult> tagResults = new ArrayList<TagResult>();
		for (Node node : tagList) {
			String tag = node.getText();
			if (tagName.match(tag)) {
				tagResults.add(new TagResult(tag, String.valueOf(emptySet), userOrUserGroupName, String.valueOf(emptySet), String.valueOf(emptySet), ""));
			}
		}
        
        return tagResults;
    }
}
