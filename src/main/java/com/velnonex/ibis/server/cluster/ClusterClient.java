package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.data.CacheEntryList;
import com.velnonex.ibis.server.cluster.data.Caches;
import com.velnonex.ibis.server.cluster.data.ChangeLogLevelRequest;
import com.velnonex.ibis.server.cluster.data.ClearCacheRequest;
import com.velnonex.ibis.server.cluster.data.ClusterDownloadRequest;
import com.velnonex.ibis.server.cluster.data.GetCacheEntryRequest;
import com.velnonex.ibis.server.cluster.data.GetNodeConfigurationPropertyRequest;
import com.velnonex.ibis.server.cluster.data.GetNodeRequest;
import com.velnonex.ibis.server.cluster.data.GetNodesRequest;
import com.velnonex.ibis.server.cluster.data.ListCacheEntriesRequest;
import com.velnonex.ibis.server.cluster.data.ListCachesRequest;
import com.velnonex.ibis.server.cluster.data.ListMemoryUsageRequest;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeCaches;
import com.velnonex.ibis.server.cluster.data.NodeList;
import com.velnonex.ibis.server.cluster.data.PutCacheEntryRequest;
import com.velnonex.ibis.server.cluster.data.RemoveCacheEntryRequest;
import com.velnonex.ibis.server.cluster.data.ResetLogLevelRequest;
import com.velnonex.ibis.server.cluster.data.SetNodeConfigurationPropertyRequest;
import com.velnonex.ibis.server.cluster.data.StartGarbageCollectorRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.File;
import java.util.Set;

import org.apache.logging.log4j.Level;

/**
 * allows a client to access cluster information from a server
 * 
 */
public class ClusterClient extends ClusterAccess {
	private final static IBISTracer Tracer = IBISTracer
			.getTracer(ClusterClient.class);
	private final I_IBISClientInterface client;
	private final String user;
	private final String clientUID;
	private final String additionalUserGroup;

	/**
	 * Every server call uses this prefix plus the client UID as the object name. For example, UID
	 * "abc" gives "Cluster###abc".
	 */
	public static final String OBJECT_NAME_PREFIX = "Cluster###";

	/**
	 * creates instance
	 * 
	 * @param client
	 */
	public ClusterClient(I_IBISClientInterface client, String user,
			String clientUID, String additionalUserGroup) {
		// user and clientUID go into every getObject call and every transfer thread.
		// additionalUserGroup is passed only to the download threads, not to the upload thread.
		this.client = client;
		this.user = user;
		this.clientUID = clientUID;
		this.additionalUserGroup = additionalUserGroup;
	}

	/**
	 * Retrieves the data of all available caches.
	 * 
	 * @param detailed
	 *            If true, loads approximated storage space data (note that this
	 *            is a lengthy operation which might result in a timeout).
	 * 
	 * @return The data of all available caches.
	 */
	@Override
	public Caches getCaches(boolean detailed) throws VelnonexException {
		ListCachesRequest req = new ListCachesRequest();
		req.setDetailed(detailed);
		// Returns null when the server reply is null or empty, because callServer then skips
		// unmarshalling.
		return (Caches) callServer(req, Caches.class);
	}
	
	@Override
	public NodeCaches getCacheMemoryUsage(boolean isDoRemoteLookup, Set<String> cacheNames) throws VelnonexException {
		ListMemoryUsageRequest req = new ListMemoryUsageRequest();
		req.setDoRemoteLookup(isDoRemoteLookup);
		req.setCacheNames(cacheNames);
		// May return null like getCaches. The cache name set is passed as given, with no copy or
		// check here.
		return (NodeCaches) callServer(req, NodeCaches.class);
	}

	/**
	 * Retrieves the list of cache entries of a single cache.
	 * 
	 * @param cacheName
	 *            The name of the cache.
	 * @param detailed
	 *            If true, loads approximated storage space data (note that this
	 *            is a lengthy operation which might result in a timeout).
	 * 
	 * @return The list of cache entries.
	 */
	@Override
	public CacheEntryList getCacheEntries(String cacheName, boolean detailed)
			throws VelnonexException {
		ListCacheEntriesRequest req = new ListCacheEntriesRequest();
		req.setCacheName(cacheName);
		req.setDetailed(detailed);
		return (CacheEntryList) callServer(req, CacheEntryList.class);
	}

	/**
	 * Removes a cache entry from a named cache.
	 * 
	 * @param cacheName
	 *            The name of the cache to remove the entry from.
	 * @param key
	 *            The cache key.
	 * @param wildcards
	 *            Whether to use wildcard matching.
	 */
	@Override
	public void removeCacheEntry(String cacheName, CacheKey key,
			boolean wildcards) throws VelnonexException {
		RemoveCacheEntryRequest req = new RemoveCacheEntryRequest();
		req.setCacheName(cacheName);
		req.setCacheKey(key);
		req.setUseWildcards(wildcards);
		// The reply is ignored. A null response class is passed because no result object is used.
		callServer(req, null);
	}

	/**
	 * clears the contents of the caches given by name
	 * 
	 * @param cacheNames
	 *            name of caches to clear
	 */
	@Override
	public void clearCache(String... cacheNames) throws VelnonexException {
		ClearCacheRequest req = new ClearCacheRequest();
		req.setCacheNames(cacheNames);
		callServer(req, null);
	}

	/**
	 * retrieve list of nodes
	 * 
	 */
	@Override
	public NodeList getNodes() throws VelnonexException {
		// The request carries no parameters.
		GetNodesRequest res = new GetNodesRequest();
		return (NodeList) callServer(res, NodeList.class);
	}

	/**
	 * retrieve node for the given name
	 * 
	 */
	@Override
	public Node getNode(NodeName nodeName) throws VelnonexException {
		GetNodeRequest req = new GetNodeRequest();
		req.setNodeName(nodeName);
		return (Node) callServer(req, Node.class);
	}

	/**
	 * retrieve the node of the requested server
	 */
	@Override
	public Node getNode() throws VelnonexException {
		// The node name is left unset, unlike getNode(NodeName). Per the Javadoc, this addresses
		// the node of the server that receives the call.
		GetNodeRequest req = new GetNodeRequest();
		return (Node) callServer(req, Node.class);
	}

	/**
	 * retrieve node configuration property with the given name
	 * 
	 * @param nodeName
	 * @param propertyName
	 */
	@Override
	public IBISProperty getNodeConfigurationProperty(NodeName nodeName,
			String propertyName) throws VelnonexException {
		GetNodeConfigurationPropertyRequest req = new GetNodeConfigurationPropertyRequest();
		req.setNodeName(nodeName);
		req.setPropertyName(propertyName);
		return (IBISProperty) callServer(req, IBISProperty.class);
	}

	/**
	 * sets node configuration property
	 * 
	 * @param nodeName
	 * @param property
	 */
	@Override
	public void setNodeConfigurationProperty(NodeName nodeName,
			IBISProperty property) throws VelnonexException {
		SetNodeConfigurationPropertyRequest req = new SetNodeConfigurationPropertyRequest();
		req.setNodeName(nodeName);
		req.setProperty(property);
		callServer(req, null);
	}

	/**
	 * change the temporary Loglevel of the cluster for a particular package
	 * Please note: This functionality is only for development purposes, to
	 * adjust Loglevels of special packages
	 * 
	 */
	@Override
	public void changeTemporaryLogLevel(String packageName, Level level)
			throws VelnonexException {
		ChangeLogLevelRequest request = new ChangeLogLevelRequest();
		request.setPackageName(packageName);
		request.setLogLevel(level);
		callServer(request, null);
	}

	/**
	 * reset the temporary LogLevel for the whole cluster (global)
	 */
	@Override
	public void resetTemporaryLogLevel() throws VelnonexException {
		ResetLogLevelRequest request = new ResetLogLevelRequest();
		callServer(request, null);
	}

	/**
	 * start garbage collector
	 */
	@Override
	public void startGarbageCollector() throws VelnonexException {
		StartGarbageCollectorRequest req = new StartGarbageCollectorRequest();
		callServer(req, null);
	}

	/**
	 * downloads trace logfile from a node of the cluster
	 * 
	 * @param file
	 *            (outputfile)
	 * @param nodeName
	 *            (nodeName from which we want to download)
	 * @throws VelnonexException
	 */
	public MultipartDownloadThread clusterDownloadTrace(File file,
			NodeName nodeName) throws VelnonexException {
		// Shortcut for the trace log. The name comes from LOGFILE.TRACE, which is "trace.log".
		return clusterDownload(file, nodeName,
				ClusterDownloadHandler.LOGFILE.TRACE.getFileName());
	}

	/**
	 * downloads from node file
	 * 
	 * @param file
	 *            (outputfile)
	 * @param nodeName
	 *            (nodeName from which we want to download)
	 * @param fileName
	 *            (Name of desired logfile, to get the names, use the enum)
	 * @throws VelnonexException
	 */
	public MultipartDownloadThread clusterDownload(File file,
			NodeName nodeName, String fileName) throws VelnonexException {
		Tracer.debug("clusterDownload " + nodeName + " " + fileName);
		try {
			ClusterDownloadRequest req = new ClusterDownloadRequest();
			req.setNodeName(nodeName);
			req.setFileName(fileName);
			// The request is marshalled inside the try, so a marshalling failure is wrapped like
			// any other. Only the output file is set before the thread is returned.
			MultipartDownloadThread dlt = new MultipartDownloadThread(client,
					user, marshall(req), "ClusterDownload", clientUID, additionalUserGroup);
			dlt.setOutputFile(file);
			return dlt;
		} catch (Throwable ex) {
			// Any Throwable, including errors, is rethrown as VelnonexException with the original as
			// its cause.
			throw new VelnonexException("", ex);
		}
	}
	
	/**
	 * Downloads a specified cache entry data file from a named cache.
	 * 
	 * @param file
	 *            The local output data file.
	 * @param cacheName
	 *            The name of the cache to download the data from.
	 * @param key
	 *            The cache key.
	 * 
	 * @return The download thread.
	 * 
	 * @throws VelnonexException
	 */
	public MultipartDownloadThread downloadData(File file, String cacheName, CacheKey key)
			throws VelnonexException {
		Tracer.debug("downloadData cacheName=" + cacheName + ", " + key);

		try {
			GetCacheEntryRequest req = new GetCacheEntryRequest();
			req.setCacheName(cacheName);
			req.setCacheKey(key);

			// Same pattern as clusterDownload, but with a cache entry request and the
			// "CacheDownload" transfer name.
			MultipartDownloadThread dlt = new MultipartDownloadThread(client,
					user, marshall(req), "CacheDownload", clientUID, additionalUserGroup);
			dlt.setOutputFile(file);
			return dlt;
		} catch (Throwable ex) {
			throw new VelnonexException("", ex);
		}
	}

	/**
	 * uploads a file into the cache store
	 * 
	 * @param file
	 * @param cacheName
	 * @param key
	 */
	public MultipartUploadThread uploadData(File file, String cacheName, CacheKey key)
			throws VelnonexException {
		Tracer.debug("uploadData cacheName=" + cacheName + ", " + key);

		try {
			PutCacheEntryRequest req = new PutCacheEntryRequest();
			req.setCacheName(cacheName);
			req.setCacheKey(key);
			// Unlike the download threads, the upload thread takes clientUID before the marshalled
			// request, and it gets no additional user group.
			MultipartUploadThread t = new MultipartUploadThread(client, user, clientUID, marshall(req), "CacheUpload");
			t.setInputFile(file);
			return t;
		} catch (Throwable ex) {
			throw new VelnonexException("", ex);
		}
	}

	/**
	 * call server with request object
	 * 
	 * @param request
	 * @param responseClass
	 * @return unmarshalled response object
	 */
	private Object callServer(Object request, Class<?> responseClass)
			throws VelnonexException {
		// The request is marshalled first, so a marshalling failure means the server is never
		// contacted.
		String req = marshall(request);
		String res = client.getObject(user, OBJECT_NAME_PREFIX + clientUID,
				req);
		// A null or empty reply gives null without unmarshalling. This lets the void operations
		// get no reply at all.
		if (!StringUtil.isSet(res)) {
			return null;
		}
		// Each non-empty reply is logged in full at debug level before it is unmarshalled.
		Tracer.debug(res);
		return unmarshall(res, responseClass);
	}

}
