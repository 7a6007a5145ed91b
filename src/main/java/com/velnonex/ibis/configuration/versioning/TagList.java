package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/** 
 * A container that stores tag names and tag descriptions and delivers 
 * informations about the active tag, the release states of tags and the
 * workflows and modules which are set active with a tag.
 *  
 */
public class TagList implements Serializable {

	/**
	 * name of active tag
	 */
	private String activeTagName;
	
	// tag names
	private final Set<String> tagNames = new TreeSet<String>();
	
	/**
	 * Stays null until the first release state is set, or until getTagReleaseStates creates it
	 * lazily.
	 */
	private Hashtable<String, Revision.TagReleaseState> tagReleaseStates;
	private Hashtable<String, String> tagReleaseRequestors;
	/**
	 * contains all workflows (key: name, value: version) are set active with 
	 * this tag.
	 */
	private Hashtable<String, String> activeDiagrams;
	/**
	 * Module name to version. Stays null until the first module is added.
	 */
	private Hashtable<String, String> activeModules;
	
	/**
	 * contains descriptions of each tag (key: name, value:description)
	 */
	private HashMap<String, String> tagDescriptions = new HashMap<String, String>();

	/**
	 * creates an empty IBISTag object
	 */
	public TagList() {
		// nothing to do here
	}
	
	/**
	 * transforms the given XML configuration file to IBISTag content 
	 * 
	 * @param tagListDocument dom4j document containing IBISTag informations
	 */
	public TagList(Document tagListDocument) {
		this();
		setActiveTag(tagListDocument);
		// Tag names are read before the comments. addTagDescription drops descriptions of tags not
		// yet in the list, so reversing this order would lose every description.
		setTagNames(tagListDocument);
		setDiagramsWithActiveTag(tagListDocument);
		setModulesWithActiveTag(tagListDocument);
		setTagComments(tagListDocument);
	}
	
	private void setTagComments(Document tagListDocument) {
		List commentNodes = tagListDocument.selectNodes("/IBISTagging/Comments/Comment");
		if (commentNodes != null && !commentNodes.isEmpty()) {
			for (int i = 0; i < commentNodes.size(); i++) {
				Node commentNode = (Node) commentNodes.get(i);
				// Comments whose tagName attribute does not match a known tag are dropped by
				// addTagDescription.
				String tagName = ((Element)commentNode).attributeValue("tagName");
				this.addTagDescription(tagName, commentNode.getStringValue());
			}
		}
	}
	
	private void setModulesWithActiveTag(Document tagListDocument) {
		List activeModuleNodes = tagListDocument.selectNodes("/IBISTagging/Module");
		if (activeModuleNodes != null && !activeModuleNodes.isEmpty()) {
			for (int i = 0; i < activeModuleNodes.size(); i++) {
				Element activeModuleElement = (Element) activeModuleNodes.get(i);
				this.addActiveModule(activeModuleElement.attributeValue("name"),
						activeModuleElement.attributeValue("version"));
			}
		}
	}
	
	private void setDiagramsWithActiveTag(Document tagListDocument) {
		List activeDiagramNodes = tagListDocument.selectNodes("/IBISTagging/Workflow");
		if (activeDiagramNodes != null && !activeDiagramNodes.isEmpty()) {
			for (int i = 0; i < activeDiagramNodes.size(); i++) {
				Element activeDiagramElement = (Element) activeDiagramNodes.get(i);
				this.addActiveDiagram(activeDiagramElement.attributeValue("name"),
						activeDiagramElement.attributeValue("version"));
			}
		}
	}
	
	private void setTagNames(Document tagListDocument) {
		List tagNodes = tagListDocument.selectNodes("/IBISTagging/Tags/Tag");
		if (tagNodes != null && !tagNodes.isEmpty()) {
			for (int i = 0; i < tagNodes.size(); i++) {
				Node tagNode = (Node) tagNodes.get(i);
				this.addTagName(tagNode.getStringValue());

				// collect release request informations
				String releaseState = ((Element)tagNode).attributeValue("revision_state");
				// A release state is recorded only when both attributes are present. Enum.valueOf
				// throws IllegalArgumentException for a state name that TagReleaseState does not
				// define.
				String releaseRequestor = ((Element)tagNode).attributeValue("revision_requestor");
				if(StringUtil.isSet(releaseState) && 
						StringUtil.isSet(releaseRequestor)){
					this.setTagReleaseState(tagNode.getStringValue(), 
							Revision.TagReleaseState.valueOf(releaseState),
							releaseRequestor);	
				}
			}
		}
	}
	
	private void setActiveTag(Document tagListDocument) {
		Node activeTagElement = tagListDocument.selectSingleNode("/IBISTagging/ActiveTag");
		if (activeTagElement != null) {
			String activeTagName = activeTagElement.getStringValue();
			// An empty ActiveTag element leaves the active tag name unchanged.
			if (StringUtil.isSet(activeTagName))
				this.setActiveTagName(activeTagName);
		}
	}

	
	/**
	 * ActiveTagName has been set or not
	 * @return true if ActiveTagName is not empty, otherwise false.
	 */
	public boolean isActiveTagNameSet(){
		return StringUtil.isSet(activeTagName);
	}
	
	/**
	 * returns the name of the current active tag
	 * @return name of active tag
	 */
	public String getActiveTagName() {
		return this.activeTagName;
	}
	/**
	 * sets the name of the active tag
	 * @param activeTagName name of active tag
	 */
	public void setActiveTagName(String activeTagName) {
		this.activeTagName = activeTagName;
	}
	/**
	 * returns an Map which contains the descriptions of each tag (key:tagname, value:description)
	 * @return the map of tag descriptions
	 */
	public HashMap<String, String> getTagDescriptions() {
		// Returns the live map, so changes by the caller affect this list.
		return this.tagDescriptions;
	}
	/**
	 * sets the Map with tag descriptions
	 * @param tagDescriptions
	 */
	public void setTagDescriptions(HashMap<String, String> tagDescriptions) {
		this.tagDescriptions = tagDescriptions;
	}
	
	
	/**
	 * returns a new list of the tag names of this tag list, sorted case-insensitively
	 * in reverse order
	 * @return the tagNames
	 */
	public List<String> getTagNames() {
		// Always returns a new list, so callers may modify it without touching this tag list.
		if (tagNames.isEmpty()) {
            return new ArrayList<String>(0);
        }
		List<String> result = new ArrayList<String>(tagNames);
        // Sorted case-insensitively in descending order, for example {"a", "B", "c"} gives ["c",
        // "B", "a"]. This differs from the TreeSet's natural, case-sensitive order.
        Collections.sort(result, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
        return result;
	}
	
	/**
	 * sets the given list as tagNames in the tag list
	 * @param names
	 */
	public void setTagNames(List<String> names) {
		tagNames.clear();
		// Adds the names without the checks in addTagName, and keeps descriptions and release
		// states of names that were removed.
		tagNames.addAll(names);
	}
	
	/**
	 * adds all tags in list to container. If a tag exists, it will no be added.
	 * @param list list with tags as strings.
	 */
	public void addTagNames(List<String> list) {
		if(null != list && !list.isEmpty()){
			for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
				addTagName(iter.next());
			}
		}
	}
	
	/**
	 * returns the description of the tag with the given name
	 * @param tagName
	 * @return the description of the tag with the given name
	 */
	public String getDescriptionOfTag(String tagName) {
		return this.tagDescriptions.get(tagName);
	}

	/**
	 * returns true if tagList contains tags, else false
	 * @return true if tagList contains tags, else false
	 */
	public boolean hasTagNames() {
		return !tagNames.isEmpty();
	}
	
	/**
	 * checks if a given tag name is in tag list
	 * @return true if tag name is in tag list, else false
	 */
	public boolean containsTag(String tagName) {
		return tagNames.contains(tagName);
	}
	
	/**
	 * adds a tags name to the container
	 * @param tagName required
	 */
	public boolean addTagName(String tagName) {
		// set values only if tag names not already exists
		if(StringUtil.isSet(tagName) && !this.tagNames.contains(tagName)){
			// The result here is always true, because the name was just checked to be absent.
			return this.tagNames.add(tagName);
		}
		return false;
	}

    /**
     * deletes all tags of overgiven name, including the releasestate and description
     * 
     * @param tagName
     * 
     * @return true, when tag was removed
     */
	public boolean deleteTagName(String tagName) {
		if(StringUtil.isSet(tagName)){
			// when tag is removed also remove releasestate and description
			if(this.tagReleaseStates != null)
				this.tagReleaseStates.remove(tagName);
			this.tagDescriptions.remove(tagName);
			return this.tagNames.remove(tagName);
		}
		return false;
	} 
	
	/**
	 * adds or updates a description of an existing tag name. If the tag doesn't exists, 
	 * the description will be not added.
	 * @param tagName required
	 * @param tagDescription
	 */
	public boolean addTagDescription(String tagName, String tagDescription) {
		if(StringUtil.isSet(tagName)){
			// Descriptions may only be attached to existing tags, so tags must be added before
			// their descriptions.
			if(!containsTag(tagName)){
				return false;
			}
			this.tagDescriptions.put(tagName, tagDescription);
			return true;
		}
		return false;
	}

	/**
	 * sets the release state and the requestor of the given tag
	 * if tag name and state are set.
	 *        
	 * @param tagName
	 * @param releaseState
	 * @param requestor
	 */
	public void setTagReleaseState(String tagName, Revision.TagReleaseState releaseState, String requestor) {
		// set values only if tag name and state are set
		if(StringUtil.isSet(tagName) && 
				StringUtil.isSet(String.valueOf(releaseState))){
			if(tagReleaseStates == null){
				tagReleaseStates = new Hashtable<String, Revision.TagReleaseState>();
			}
			this.tagReleaseStates.put(tagName, releaseState);
			
			if(tagReleaseRequestors == null){
				tagReleaseRequestors = new Hashtable<String, String>();
			}
			// The requestor is stored with the state. Hashtable rejects a null requestor.
			this.tagReleaseRequestors.put(tagName, requestor);
		}
	}
	
	/**
	 * @return an Hashtable of tag release states.
	 */
	public Hashtable<String, Revision.TagReleaseState> getTagReleaseStates() {
		if(tagReleaseStates == null){
			this.tagReleaseStates = new Hashtable<String, Revision.TagReleaseState>();
		}
		// Returns the live table, which is created on demand, so callers always get a non-null
		// table they can modify.
		return tagReleaseStates;
	}
	
	/**
	 * @param tagReleaseStates Set the tagReleaseStates Hashtable to this.
	 */
	public void setTagReleaseStates(Hashtable<String, Revision.TagReleaseState> tagReleaseStates) {
		this.tagReleaseStates = tagReleaseStates;
	}
	
	/**
	 * @return an Hashtable of tag release requestors.
	 */
	public Hashtable<String, String> getTagReleaseRequestors() {
		if(tagReleaseRequestors == null){
			this.tagReleaseRequestors = new Hashtable<String, String>();
		}
		return tagReleaseRequestors;
	}
	
	/**
	 * @param tagReleaseRequestors Set the tagReleaseRequestors Hashtable to this.
	 */
	public void setTagReleaseRequestors(Hashtable<String, String> tagReleaseRequestors) {
		this.tagReleaseRequestors = tagReleaseRequestors;
	}
	
	/**
	 * Set a workflow to a active tagged workflow.
	 * @param workflowName
	 * @param version
	 */
	public void addActiveDiagram(String workflowName, String version) {
		if (StringUtil.isSet(workflowName)) {
			if (activeDiagrams == null) {
				activeDiagrams = new Hashtable<String, String>();
			}
			// Hashtable rejects null values, so the version must not be null.
			activeDiagrams.put(workflowName, version);
		}
	}
	
	/**
	 * Check if a workflow is an active tagged workflow.
	 * @param workflowName
	 * @return true if the workflow is active tagged, otherwise false
	 */
	public boolean isActiveTaggedDiagram(String workflowName) {
		return getActiveTaggedDiagramVersion(workflowName) != null;
	}
	/**
	 * gets the version if the given diagram is an active tagged diagram.
	 * @param workflowName
	 * @return the version, if the given diagram with workflowName is active tagged with ActiveTagName, 
	 * else it returns null.
	 */
	public String getActiveTaggedDiagramVersion(String workflowName){
		// A diagram version is only reported while the active tag name is one of this list's tag
		// names.
		if(!isActiveTagIsSet())
			return null;
		
		if (activeDiagrams != null) {
			return activeDiagrams.get(workflowName);
		}
		return null;
	}
	
	/**
	 * check if the active tag name is in the tagList.
	 * @return true if the active tag name is contained, otherwise false
	 */
	private boolean isActiveTagIsSet(){
		return activeTagName != null && tagNames.contains(activeTagName);
	}


	/**
	 * Set a module to an active tagged module.
	 * @param moduleName
	 * @param version
	 */
	public void addActiveModule(String moduleName, String version) {
		if (StringUtil.isSet(moduleName)) {
			if (activeModules == null) {
				activeModules = new Hashtable<String, String>();
			}
			activeModules.put(moduleName, version);
		}
	}
	
	/**
	 * Check if a module is an active tagged module.
	 * @param moduleName
	 * @return true if the module is active tagged, otherwise false
	 */
	public boolean isActiveTaggedModule(String moduleName) {
		if (activeModules != null) {
			// Unlike diagrams, a module counts as active tagged regardless of whether the active
			// tag is in the tag list.
			return activeModules.containsKey(moduleName);
		}
		return false;
	}
}
