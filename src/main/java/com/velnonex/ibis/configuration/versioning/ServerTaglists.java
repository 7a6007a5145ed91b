package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.utils.Singleton;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.UserGroupWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.UserWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

/**
 * ServerTaglists is a singleton class and can contain user and user
 * group tag lists. The method downloadFromServer() needs a
 * user or user group name and downloads the tag list from server. All tag
 * lists held in this container can be removed at once.
 * 
 */
public class ServerTaglists implements ObservationObserver, Singleton {

	/**
	 * Shared by all instances, so it survives the instance being dropped on TOOLSET_DESTRUCTOR.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(ServerTaglists.class);

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ServerTaglists INSTANCE = null;
	/**
	 * Keyed by user or user group name. Hashtable rejects null keys and null values, so every put
	 * needs a non-null name and list.
	 */
	private Hashtable<String, TagList> taglistsContainer;	
	
	
	/**
	 * default constructor is private (Singleton)
	 */
	private ServerTaglists() {
		taglistsContainer = new Hashtable<String, TagList>();		
		// Registers for TOOLSET_DESTRUCTOR so eventOccurred can drop this instance and let the
		// next getInstance start with an empty container.
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);
	}
	
	/**
	 * delivers the Singleton instance which is holding the taglists for
	 * authenticated User or UserGroup
	 * @return the singleton instance
	 */
	public static ServerTaglists getInstance(){
		// The first check avoids locking on every call once the instance exists.
		if (INSTANCE == null) { 
			synchronized (ServerTaglists.class) { // while we were waiting for the lock, another 
				if (INSTANCE == null) {           // thread may have instantiated the object
					INSTANCE = new ServerTaglists();
				}
	        } 
		} 
		return INSTANCE;
	}
	
	/**
	 * Removes every user and group list at once. The instance itself stays registered and in use.
	 */
	public void clear() {
		//remove all lists
		this.taglistsContainer.clear();
	}
	
	/**
	 * sets the IBISTaglist for the given user name
	 * @param userOrGroupName user or group name as identifier
	 * @param taglist IBIS taglist
	 */
	public void setTaglist(String userOrGroupName, TagList taglist) {
		Tracer.debug("downloadFromServer(userOrGroupName=" + userOrGroupName + ", taglist=...)");
		// Names rejected by StringUtil.isSet are ignored silently. The list must not be null,
		// because Hashtable rejects null values.
		if(StringUtil.isSet(userOrGroupName)){
			this.taglistsContainer.put(userOrGroupName, taglist);
		}
	}
	
	/**
	 * downloads the tag list of given name and stores it in this container.
	 * 
	 * @throws VelnonexException 
	 */
	public void downloadFromServer(String userOrGroupName) throws VelnonexException{
		Tracer.debug("downloadFromServer(userOrGroupName=" + userOrGroupName + ")");
		if(StringUtil.isSet(userOrGroupName)){
			// If fetching the document or parsing it throws, nothing is stored and any earlier
			// list for this name stays in place.
			Document taglistDocument = VersioningClient.getTaglistDocument(userOrGroupName);
			TagList userOrGroupTagList = new TagList(taglistDocument);
			// Replaces any list already stored under this name, including tags added locally.
			this.taglistsContainer.put(userOrGroupName, userOrGroupTagList);
		}
	}

	/**
	 * delivers the taglist for the given user name
	 * @param userOrUserGroupName user or group name as identifier
	 * @return taglist or null
	 */
	public TagList getTaglist(String userOrUserGroupName) {
		// Checking the name first keeps an unset name away from Hashtable.get, which throws on a
		// null key.
		if(StringUtil.isSet(userOrUserGroupName) && this.taglistsContainer.containsKey(userOrUserGroupName)){
			return this.taglistsContainer.get(userOrUserGroupName);
		}
		return null;
	}
	

	/**
	 * removes a tag name of the given user or user group. If the user or user group
	 * has no taglist, nothing is removed.
	 * 
	 * @param userOrUserGroupName
	 * @param tagName
	 * @return true if the given tagName was removed in the taglist, otherwise false.
	 */
	public boolean removeTag(String userOrUserGroupName, String tagName) {
		Tracer.debug("removeTag(userOrUserGroupName=" + userOrUserGroupName+ ", tagName="+ tagName+ ")");
		if(StringUtil.isSet(userOrUserGroupName) && this.taglistsContainer.containsKey(userOrUserGroupName)){
			TagList tagList = this.taglistsContainer.get(userOrUserGroupName);
			// deleteTagName also drops the tag's release state and description.
			return tagList.deleteTagName(tagName);
		}
		
		return false;
	}
	
	/**
	 * adds a tag name to the given user or user group. If the user or user group
	 * has no taglist, it is created and stored in this container.
	 * 
	 * @param userOrUserGroupName
	 * @param tagName
	 * @return true if tagName ist added to the tag list, otherwise false.
	 */
	public boolean addTag(String userOrUserGroupName, String tagName) {
		Tracer.debug("addTag(userOrUserGroupName=" + userOrUserGroupName+ ", tagName="+ tagName+ ")");
		TagList tagList= null;
		// An unset name falls through to the else branch and is used as the key there.
		if(StringUtil.isSet(userOrUserGroupName) && this.taglistsContainer.containsKey(userOrUserGroupName)){
			tagList = this.taglistsContainer.get(userOrUserGroupName);
		}else{
			tagList = new TagList();
			// The new empty list is stored before the tag is added, so later calls with this name
			// reuse it.
			this.taglistsContainer.put(userOrUserGroupName, tagList);
		}
		
		// Returns false if the tag name is unset or already in the list.
		return tagList.addTagName(tagName);
	}
	
	/**
	 * adds the given tag name to the tag list of the given user or user group. If the
	 * user or user group has no taglist, it is created and stored in this container.
	 * 
	 * @param userOrUserGroupName
	 * @param tagName
	 * @return true if tagName ist added to the tag list, otherwise false.
	 */
	public boolean renameTag(String userOrUserGroupName, String tagName) {
		Tracer.debug("renameTag(userOrUserGroupName=" + userOrUserGroupName+ ", tagName="+ tagName+ ")");
		TagList tagList= null;
		// Follows the same steps as addTag: the tag name is added to the list, and no existing
		// name is replaced or removed.
		if(StringUtil.isSet(userOrUserGroupName) && this.taglistsContainer.containsKey(userOrUserGroupName)){
			tagList = this.taglistsContainer.get(userOrUserGroupName);
		}else{
			tagList = new TagList();
			this.taglistsContainer.put(userOrUserGroupName, tagList);
		}
		
		return tagList.addTagName(tagName);
	}

	@Override
	public void eventOccurred(String sSubject, Object oObject) {
		// drop the singleton instance if the trigger is fired
		if("TOOLSET_DESTRUCTOR".equals(sSubject)){
			// Only the static reference is cleared. Anyone still holding the old instance keeps
			// its lists, while getInstance builds a fresh, empty one.
			INSTANCE = null;
		}
	}

	/**
	 * collects the tags of all given module tree nodes in a new tag list
	 * 
	 * @param treeNodes 
	 */
	public TagList getModuleNodeTagList(List<?> treeNodes) {
        VersionData versionData;
        ArrayList<VersionData> versionsDatas;
        Iterator<String> versionDataIt;
        ServerModuleTreeNode treeNode;
        
        TagList taglist = new TagList();        		
        
        ArrayList<String> moduleVersionTag;
        String tag = "";
        
        for(int node = 0; node < treeNodes.size(); node++){    
        	if(treeNodes.get(node) instanceof ServerModuleTreeNode) {
        		
        		treeNode = (ServerModuleTreeNode) treeNodes.get(node);

        		// Makes one VersioningClient call per module node and collects the tags of every
        		// version of that module.
        		versionsDatas = VersioningClient.getModuleVersionDatas(treeNode.getModuleData());
        		
    			for (Iterator<VersionData> iter = versionsDatas.iterator(); iter.hasNext();) {
    				versionData = iter.next();
    				if(versionData.hasTags()){
    					versionDataIt = versionData.getTags().iterator();
    					while(versionDataIt.hasNext()){
    						taglist.addTagName(versionDataIt.next());
    					}
    				}
    			}
        	} else if(treeNodes.get(node) instanceof ModuleVersionTreeNode) {
        		moduleVersionTag = ((ModuleVersionTreeNode)treeNodes.get(node)).getVersionData().getTags();
        		// A version node may have no tag list, so null is checked before iterating.
        		if(null != moduleVersionTag){
        			for (Iterator<String> iter = moduleVersionTag.iterator(); iter.hasNext();) {
        				tag = iter.next();
        				taglist.addTagName(tag);
					}
        		}
        	} else if(treeNodes.get(node) instanceof ModuleTagTreeNode) {
        		tag = ((ModuleTagTreeNode)treeNodes.get(node)).getTagname();
        		taglist.addTagName(tag);
        	}
        }
        return taglist;
    } 
	
	/**
	 * Returns a new list built from the selected workflow tree nodes. A user or group node
	 * short-circuits to the stored list for the given name, which may be null.
	 */
	public TagList getWorkflowTaglist(String userOrUserGroupName, List<?> treeNodes) {
        ArrayList<VersionData> versionsDatas;
        VersionData versionData;
        Iterator<String> versionDataIt;
        ArrayList<String> versionTags;
        TagList taglist;
        ServerWorkflowTreeNode treeNode;
        
        versionTags = new ArrayList<String>();        
        
        taglist = new TagList();        		
        
        for(int node = 0; node < treeNodes.size(); node++){    
        	// Returns at the first user or group node. Tags gathered from earlier nodes in the
        	// list are not included.
        	if(treeNodes.get(node) instanceof UserWorkflowTreeNode
        			|| treeNodes.get(node) instanceof UserGroupWorkflowTreeNode) {
        		// all WorkflowTreeNodes of a user or group are the same.
        		return getTaglist(userOrUserGroupName);
			} else if(treeNodes.get(node) instanceof WorkflowTypeTreeNode){
				
				WorkflowTypeTreeNode typeTreeNode = (WorkflowTypeTreeNode) treeNodes.get(node);
				WorkflowGroupTreeNode groupTreeNode;
				for (int groupNode = 0; groupNode < typeTreeNode.getChildCount(); groupNode++) {
					// Assumes every child of a type node is a WorkflowGroupTreeNode and every
					// grandchild is a ServerWorkflowTreeNode. Any other child type causes a
					// ClassCastException.
					groupTreeNode = (WorkflowGroupTreeNode) typeTreeNode.getChildAt(groupNode);
					for (int i = 0; i < groupTreeNode.getChildCount(); i++) {
						treeNode = (ServerWorkflowTreeNode) groupTreeNode.getChildAt(i);
						
		        		versionsDatas = VersioningClient.getWorkflowVersionDatas(treeNode);
		        		
		    			for (Iterator<VersionData> iter = versionsDatas.iterator(); iter.hasNext();) {
		    				versionData = iter.next();
		    				if(versionData.hasTags()){
		    					versionDataIt = versionData.getTags().iterator();
		    					while(versionDataIt.hasNext()){
		    						versionTags.add(versionDataIt.next());
		    					}
		    				}
		    			}
					}
				}
        	} else if(treeNodes.get(node) instanceof WorkflowGroupTreeNode) {
        		WorkflowGroupTreeNode groupNode = (WorkflowGroupTreeNode) treeNodes.get(node);
        		
				for (int nodeCount = 0; nodeCount < groupNode.getChildCount(); nodeCount++) {
            		treeNode = (ServerWorkflowTreeNode) groupNode.getChildAt(nodeCount);
            		
	        		versionsDatas = VersioningClient.getWorkflowVersionDatas(treeNode);
	        		
	    			for (Iterator<VersionData> iter = versionsDatas.iterator(); iter.hasNext();) {
	    				versionData = iter.next();
	    				if(versionData.hasTags()){
	    					versionDataIt = versionData.getTags().iterator();
	    					while(versionDataIt.hasNext()){
	    						versionTags.add(versionDataIt.next());
	    					}
	    				}
	    			}
				}
        	} else if(treeNodes.get(node) instanceof ServerWorkflowTreeNode) {
        		
        		treeNode = (ServerWorkflowTreeNode) treeNodes.get(node);

        		versionsDatas = VersioningClient.getWorkflowVersionDatas(treeNode);
        		
    			for (Iterator<VersionData> iter = versionsDatas.iterator(); iter.hasNext();) {
    				versionData = iter.next();
    				if(versionData.hasTags()){
    					versionDataIt = versionData.getTags().iterator();
    					while(versionDataIt.hasNext()){
    						versionTags.add(versionDataIt.next());
    					}
    				}
    			}
        	} else if(treeNodes.get(node) instanceof WorkflowVersionTreeNode) {
        		if (((WorkflowVersionTreeNode)treeNodes.get(node)).getVersionData().hasTags()){
	        		// Appends the version's own tags to versionTags.
	        		versionTags.addAll(((WorkflowVersionTreeNode)treeNodes.get(node)).getVersionData().getTags());
        		}
        	}
        }
        // insert single nodes in tag list
    	for (int i = 0; i < versionTags.size(); i++) {
    		taglist.addTagName(versionTags.get(i));
		}
        
        return taglist;
    }
	
 
    /**
     * adds all tags to a new taglist, which are delivered from the SelectedNodeTaglist 
     * and already exist in UserGroupTagList.
     * 
     * @param userGroupTagList TagList of item user group or user   	
     * @param selectedNodeTags taglist of selected item in tree panel
     * @param addReleasedState When this flag is set, only tags with a release state are collected
     *        and their release states are copied.
     * @return new taglist
     */
	public static TagList addToTagList(TagList userGroupTagList,
			TagList selectedNodeTags, boolean addReleasedState) {
    	
    	TagList tagList = new TagList();
    	// Stays empty unless addReleasedState is set, so the lookups below are only used in that
    	// case.
    	Hashtable<String, Revision.TagReleaseState> releaseStates = new Hashtable<String, Revision.TagReleaseState>();
    	Hashtable<String, String> releaseRequestors = new Hashtable<String, String>();
    	Collection<String> tagNames;

    	if(addReleasedState){
    		releaseStates = userGroupTagList.getTagReleaseStates();
    		releaseRequestors = userGroupTagList.getTagReleaseRequestors();
    		// With addReleasedState, only tags that have a release state entry are candidates.
    		// Tags without a state are skipped.
    		tagNames = userGroupTagList.getTagReleaseStates().keySet();
    	}else{
    		tagNames = userGroupTagList.getTagNames();
    	}
    	
		for (String tagName : tagNames) {
			// Keeps only the tags present in both lists, for example {A, B, C} and {B, D} give
			// {B}.
			if(selectedNodeTags.containsTag(tagName)){
				// tags may not occur twice 
				tagList.addTagName(tagName);
				// Must come after addTagName, because addTagDescription ignores tags not yet in
				// the list.
				tagList.addTagDescription(tagName, userGroupTagList.getDescriptionOfTag(tagName));
				if(addReleasedState){
					tagList.setTagReleaseState(tagName, 
							releaseStates.get(tagName),
							releaseRequestors.get(tagName));
				}
			}
		}

    	return tagList;
	}
}
