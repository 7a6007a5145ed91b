/*
 * Collects everything one comparison needs through plain getters and setters: which local items
 * are compared and in what scope, and how to reach and authenticate to the target server. Nothing
 * is validated or derived. Each field stays null or false until set, and every read returns the
 * stored reference, so callers share and can change the lists and the set held here.
 */
package com.velnonex.ibis.configuration.compare;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

/**
 * What a comparison works on: the local objects (type, name, group, user, tree nodes, tag) and the
 * target server with its connection and SSL settings.
 */
public class CompareInputData {
    private String compareType;
    private String compareName;
    private String compareGroup;
    private String compareUser;
    private String modelType;
    private String modelVersion;
    /**
     * Typed as a list of any element, so readers must know or check the node type themselves.
     */
    private List<?> treeNodes;
    private List<RepositoryObject> repositoryObjects;
    private TagList tagList;
    private String selectedTagName;
    /**
     * Starts as an empty set rather than null, keeps requests in insertion order and drops
     * duplicates; the setter can replace it with any set, null included.
     */
    private Set<String> compareRequestList = new LinkedHashSet<>();
    private String compareScope;
    private String baseUrl;
    private String serverName;
    private String serviceEndPoint;
    private String userName;
    /**
     * Held as plain text in a String and returned unchanged by the getter.
     */
    private String password;
    /**
     * Both flags default to false and are set independently of each other and of the store fields
     * below.
     */
    private boolean serverAuth;
    private boolean clientAuth;
    private String trustStore;
    private String keyStore;
    /**
     * Like the password, kept and returned as plain text.
     */
    private String keyStorePassword;

    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getCompareName() { return compareName; }
    public void setCompareName(String compareName) { this.compareName = compareName; }
    public String getCompareGroup() { return compareGroup; }
    public void setCompareGroup(String compareGroup) { this.compareGroup = compareGroup; }
    public String getCompareUser() { return compareUser; }
    public void setCompareUser(String compareUser) { this.compareUser = compareUser; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getModelVersion() { return modelVersion; }
    public void setModelVersion(String modelVersion) { this.modelVersion = modelVersion; }
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<?> getTreeNodes() { return treeNodes; }
    public void setTreeNodes(List<?> treeNodes) { this.treeNodes = treeNodes; }
    public List<RepositoryObject> getRepositoryObjects() { return repositoryObjects; }
    public void setRepositoryObjects(List<RepositoryObject> repositoryObjects) { this.repositoryObjects = repositoryObjects; }
    public TagList getTagList() { return tagList; }
    public void setTagList(TagList tagList) { this.tagList = tagList; }
    public String getSelectedTagName() { return selectedTagName; }
    public void setSelectedTagName(String selectedTagName) { this.selectedTagName = selectedTagName; }
    /**
     * Returns the live set, so adding to the result changes this object's requests.
     */
    public Set<String> getCompareRequestList() { return compareRequestList; }
    /**
     * Replaces the set by reference; a set without insertion order, such as a HashSet, changes the
     * order that later readers see.
     */
    public void setCompareRequestList(Set<String> compareRequestList) { this.compareRequestList = compareRequestList; }
    public String getCompareScope() { return compareScope; }
    public void setCompareScope(String compareScope) { this.compareScope = compareScope; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getServiceEndPoint() { return serviceEndPoint; }
    public void setServiceEndPoint(String serviceEndPoint) { this.serviceEndPoint = serviceEndPoint; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public boolean isServerAuth() { return serverAuth; }
    public void setServerAuth(boolean serverAuth) { this.serverAuth = serverAuth; }
    public boolean isClientAuth() { return clientAuth; }
    public void setClientAuth(boolean clientAuth) { this.clientAuth = clientAuth; }
    public String getTrustStore() { return trustStore; }
    public void setTrustStore(String trustStore) { this.trustStore = trustStore; }
    public String getKeyStore() { return keyStore; }
    public void setKeyStore(String keyStore) { this.keyStore = keyStore; }
    public String getKeyStorePassword() { return keyStorePassword; }
    public void setKeyStorePassword(String keyStorePassword) { this.keyStorePassword = keyStorePassword; }
}
