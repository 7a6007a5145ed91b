/*
 * Serves the ibis server's cluster administration API. process parses an XML request, picks the
 * handler whose JAXB root element name matches, checks the session's root or Configuration
 * permission, and marshals any result back to XML. Handlers inspect and clear caches, list nodes,
 * read or change node configuration, start garbage collection and switch log levels. Work that
 * must run on other nodes is wrapped in serializable CacheCallable classes, built through the
 * cache manager's executor service, and sent to one node or to every node; replies come back
 * through CompletableFutures. A static map shared by all instances holds the original logger
 * levels so a later reset can restore them.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.cache.AbstractCacheManager;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.CacheValueAttribute;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cluster.data.CacheEntry;
import com.velnonex.ibis.server.cluster.data.CacheEntryList;
import com.velnonex.ibis.server.cluster.data.Caches;
import com.velnonex.ibis.server.cluster.data.ChangeLogLevelRequest;
import com.velnonex.ibis.server.cluster.data.ClearCacheRequest;
import com.velnonex.ibis.server.cluster.data.GetNodeConfigurationPropertyRequest;
import com.velnonex.ibis.server.cluster.data.GetNodeConfigurationRequest;
import com.velnonex.ibis.server.cluster.data.GetNodeRequest;
import com.velnonex.ibis.server.cluster.data.GetNodesRequest;
import com.velnonex.ibis.server.cluster.data.ListCacheEntriesRequest;
import com.velnonex.ibis.server.cluster.data.ListCachesRequest;
import com.velnonex.ibis.server.cluster.data.ListMemoryUsageRequest;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeCaches;
import com.velnonex.ibis.server.cluster.data.NodeCachesEntry;
import com.velnonex.ibis.server.cluster.data.NodeList;
import com.velnonex.ibis.server.cluster.data.RemoveCacheEntryRequest;
import com.velnonex.ibis.server.cluster.data.ResetLogLevelRequest;
import com.velnonex.ibis.server.cluster.data.SetNodeConfigurationPropertyRequest;
import com.velnonex.ibis.server.cluster.data.StartGarbageCollectorRequest;
import com.velnonex.ibis.server.datafacade.NodeInformation;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.w3c.dom.Document;

/**
 * Service to access the cluster API of ibis server
 */
public class ClusterService extends ClusterAccess {

  /**
   * Static so that the nested static callables can also log on whichever node runs them.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(ClusterService.class);

  /**
   * Maps a logger name to the level it had before its first temporary change. It is static and
   * concurrent, so every instance and request thread sees the same baseline.
   */
  private static final Map<String, Level> normalLogLevels = new ConcurrentHashMap<String, Level>(0);

  /**
   * Timeout for distributed tasks
   */
  private static final long DIST_TASK_TIMEOUT_SECONDS = 20;

  /**
   * Decides the permission checks and supplies the local node configuration when a request names
   * no node.
   */
  private final ServerServiceSession session;
  /**
   * May be null; process then rejects every request before parsing it.
   */
  private final CacheManager cacheManager;

  protected ClusterService(CacheManager cm, ServerServiceSession session) {
    this.session = session;
    this.cacheManager = cm;
  }

  /**
   * Returns marshalled XML for requests that read data, and null for requests that only act, such
   * as removing entries, clearing caches or changing levels. An unknown root element or a failed
   * permission check throws VelnonexException before any work is done.
   */
  public String process(String objectType) throws Exception{
    // Checked first so that no request is parsed or dispatched without a cache manager.
    if (cacheManager == null) {
      throw new VelnonexException("Cache not available.");
    }

    Document requestDoc = XmlW3CUtil.convertFrom(objectType);
    // The root element name is compared with each request class's @XmlRootElement name, in the
    // order below. For example, a document whose root matches ListCachesRequest's declared name
    // goes to the first branch and is unmarshalled as that class.
    String requestName = requestDoc.getDocumentElement().getNodeName();

    if (ListCachesRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      // Cache and garbage collector operations need a root session, while node and log level
      // operations need only the Configuration permission.
      checkRootPermission();
      ListCachesRequest lc = unmarshall(requestDoc.getDocumentElement(), ListCachesRequest.class);
      return marshall(getCaches(lc.isDetailed()));

    } else if (ListMemoryUsageRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkRootPermission();
      ListMemoryUsageRequest mu = unmarshall(requestDoc.getDocumentElement(), ListMemoryUsageRequest.class);
      // Copying the names into a HashSet drops duplicates before they reach the memory usage
      // lookup.
      return marshall(getCacheMemoryUsage(mu.isDoRemoteLookup(), new HashSet<String>(mu.getCacheNames())));

    } else if (ListCacheEntriesRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkRootPermission();
      ListCacheEntriesRequest lcc = unmarshall(requestDoc.getDocumentElement(), ListCacheEntriesRequest.class);
      return marshall(getCacheEntries(lcc.getCacheName(), lcc.isDetailed()));

    } else if (RemoveCacheEntryRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkRootPermission();
      RemoveCacheEntryRequest req = unmarshall(requestDoc.getDocumentElement(), RemoveCacheEntryRequest.class);
      // Action-only branches fall through to the shared null return at the end.
      removeCacheEntry(req.getCacheName(), req.getCacheKey(), req.isUseWildcards());

    } else if (ClearCacheRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkRootPermission();
      ClearCacheRequest req = unmarshall(requestDoc.getDocumentElement(), ClearCacheRequest.class);
      clearCache(req.getCacheNames());

    } else if (GetNodesRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      return marshall(getNodes());

    } else if (GetNodeRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      GetNodeRequest req = unmarshall(requestDoc.getDocumentElement(), GetNodeRequest.class);
      return marshall(getNode(req.getNodeName()));

    } else if (GetNodeConfigurationRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      GetNodeConfigurationRequest req = unmarshall(requestDoc.getDocumentElement(), GetNodeConfigurationRequest.class);
      return marshall(getNodeConfiguration(req.getNodeName()));

    } else if (GetNodeConfigurationPropertyRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      GetNodeConfigurationPropertyRequest req = unmarshall(requestDoc.getDocumentElement(), GetNodeConfigurationPropertyRequest.class);
      return marshall(getNodeConfigurationProperty(req.getNodeName(), req.getPropertyName()));

    } else if (SetNodeConfigurationPropertyRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      SetNodeConfigurationPropertyRequest req = unmarshall(requestDoc.getDocumentElement(), SetNodeConfigurationPropertyRequest.class);
      setNodeConfigurationProperty(req.getNodeName(), req.getProperty());

    } else if (StartGarbageCollectorRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkRootPermission();
      startGarbageCollector();

    } else if (ChangeLogLevelRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      ChangeLogLevelRequest request = unmarshall(requestDoc.getDocumentElement(), ChangeLogLevelRequest.class);
      changeTemporaryLogLevel(request.getPackageName(), request.getLogLevel());

    } else if (ResetLogLevelRequest.class.getAnnotation(XmlRootElement.class).name().equals(requestName)) {
      checkConfigurationPermission();
      resetTemporaryLogLevel();

    } else {
      throw new VelnonexException("Unknown request " + requestName);
    }
    // Reached only by branches that return no data.
    return null;
  }

  @Override
  public void changeTemporaryLogLevel(String packageName, Level level) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("change log level for " + packageName + " to " + level);
    }
    Logger logger = (Logger)LogManager.getLogger(packageName);
    if (level.equals(logger.getLevel())) {
      Tracer.debug("Requested log level is already applied, ignoring request.");
    }
    // Only the first change is recorded, so changing the same package twice, for example INFO to
    // DEBUG to TRACE, still keeps INFO as the level to restore.
    if (!normalLogLevels.containsKey(packageName)) {
      normalLogLevels.put(packageName, logger.getLevel());
    }
    logger.setLevel(level);
    // The appender check comes after the level change and adds the appender at most once per
    // logger.
    Appender velnonexLogAppender = ServerConfigurationHandler.getVelnonexLogAppender();
    if (!IBISLogging.loggerHasAppender(logger, velnonexLogAppender)) {
      Tracer.debug("ibis log appender not used, adding it");
      logger.addAppender(velnonexLogAppender);
    }
  }

  @Override
  public void resetTemporaryLogLevel() throws VelnonexException {
    Tracer.debug("Reset temporary log levels...");
    for (Map.Entry<String, Level> entry : normalLogLevels.entrySet()) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Reset " + entry.getKey() + " to " + String.valueOf(entry.getValue()));
      }
      ((Logger)LogManager.getLogger(entry.getKey())).setLevel(entry.getValue());
    }
  }

  @Override
  public Caches getCaches(boolean detailed) throws VelnonexException {
    Tracer.debug("getCaches " + detailed);
    Caches caches = new Caches();
    for (Cache<?> c : cacheManager.getCaches()) {
      com.velnonex.ibis.server.cluster.data.Cache cache = new com.velnonex.ibis.server.cluster.data.Cache();
      cache.setName(c.getCacheConfiguration().getName());
      cache.setCacheMode(c.getCacheConfiguration().getCacheMode());
      if (detailed) {
        cache.setBinaryCache(c.isBinaryCache());
        cache.setSize(c.size());
      }
      caches.add(cache);
    }
    return caches;
  }

  @Override
  public NodeCaches getCacheMemoryUsage(boolean isDoRemoteLookup, Set<String> cacheNames) throws VelnonexException {
    String cacheNamesAsString = cacheNames != null
        ? Arrays.toString(cacheNames.toArray(new String[cacheNames.size()])) : " all caches";
    Tracer.debug("getCacheMemoryUsage " + cacheNamesAsString);

    // collect all caches, that contain only byte[]
    Set<String> binaryCacheNames = new HashSet<String>();

    if (cacheNames != null && !cacheNames.isEmpty()) {
      Set<String> validatedCacheNames = new HashSet<String>();
      for (String cacheName : cacheNames) {
        Cache<?> cache = getInternalCache(cacheName);
        if (cache.isBinaryCache()) {
          // Stores the configured name rather than the requested string, so remote nodes look the
          // cache up by the same name.
          validatedCacheNames.add(cache.getCacheConfiguration().getName());
        } else {
          throw new VelnonexException("Non-byte[] cache name " + cacheName);
        }
      }
      binaryCacheNames = validatedCacheNames;
    } else {
      for (Cache<Object> cache : cacheManager.getCaches()) {
        // Null entries from the manager are skipped here.
        if (cache != null && cache.isBinaryCache()) {
          binaryCacheNames.add(cache.getCacheConfiguration().getName());
        }
      }
    }

    NodeCaches nodeCaches = new NodeCaches();
    List<NodeCachesEntry> nodeCachesEntries = new ArrayList<NodeCachesEntry>();

    DistributedTaskBuilder<NodeCacheMemoryUsage> builder = cacheManager.getExecutorService()
        .createDistributedTaskBuilder(new CacheMemoryUsageCallable(binaryCacheNames));
    // Bounds each node's run at DIST_TASK_TIMEOUT_SECONDS (20 s), so a slow node surfaces as a
    // failed future instead of an open-ended wait.
    builder.timeout(DIST_TASK_TIMEOUT_SECONDS, TimeUnit.SECONDS);

    List<CompletableFuture<NodeCacheMemoryUsage>> results;
    // With remote lookup the task runs on every node; otherwise one local execution gives a
    // single-element list.
    if (isDoRemoteLookup) {
      results = cacheManager.getExecutorService().executeEverywhere(builder.build());
    } else {
      // get results from this node only
      results = new ArrayList<CompletableFuture<NodeCacheMemoryUsage>>();
      results.add(cacheManager.getExecutorService().execute(builder.build()));
    }

    if (results != null) {
      for (CompletableFuture<NodeCacheMemoryUsage> result : results) {
        try {
          // Each node's reply becomes one entry of per-cache byte totals. A failing node, through
          // timeout, a missing cache or a non-binary cache, is logged and left out, so with three
          // nodes and one timeout the result holds two entries.
          NodeCacheMemoryUsage resultValue = result.get();

          NodeCachesEntry nodeCachesEntry = new NodeCachesEntry();
          nodeCachesEntry.nodeName = resultValue.getNodeName();
          Caches caches = new Caches();
          for (Map.Entry<String, Long> entry : resultValue.getCacheMemoryUsages().entrySet()) {
            com.velnonex.ibis.server.cluster.data.Cache cache = new com.velnonex.ibis.server.cluster.data.Cache();
            cache.setName(entry.getKey());
            cache.setMemoryUsage(entry.getValue());

            caches.add(cache);
          }
          nodeCachesEntry.caches = caches;
          nodeCachesEntries.add(nodeCachesEntry);
        } catch (Exception ex) {
          Tracer.warn("Problem while fetching CacheEntry list from other nodes", ex);
        }
      }
    }

    nodeCaches.setNodeCaches(nodeCachesEntries);
    return nodeCaches;
  }

  @Override
  public CacheEntryList getCacheEntries(String cacheName, boolean detailed) throws VelnonexException {
    CacheEntryList ces = new CacheEntryList();
    Cache<?> cache = getInternalCache(cacheName);
    if (detailed) {
      // Only distributed caches spread keys across nodes, so only they need the cluster-wide task.
      if (cache.getCacheConfiguration().getCacheMode().isDistributed()) {
        DistributedTaskBuilder<Collection<CacheEntry>> builder = cacheManager.getExecutorService()
            .createDistributedTaskBuilder(new CacheEntriesCallable(cacheName));
        builder.timeout(DIST_TASK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        List<CompletableFuture<Collection<CacheEntry>>> results = cacheManager.getExecutorService()
            .executeEverywhere(builder.build());
        for (CompletableFuture<Collection<CacheEntry>> result : results) {

          try {
            for (CacheEntry entry : result.get()) {
              ces.add(entry);
            }
          } catch (Exception ex) {
            // A node that fails or times out is logged and skipped; entries from the other nodes
            // are still returned.
            Tracer.warn("Problem while fetching CacheEntry list from other nodes", ex);
          }

        }
      } else {
        for (CacheKey key : cache.keySet()) {
          ces.add(createCacheEntry(cache, key));
        }
      }
    } else {
      for (CacheKey key : cache.keySet()) {
        ces.add(new CacheEntry(key));
      }
    }
    return ces;
  }

  /**
   * Converts the cache's modified timestamp, taken as epoch milliseconds, into a Date. It also
   * copies the key's attribute map values into an array. Used both locally and inside
   * CacheEntriesCallable on remote nodes, so it must stay static.
   */
  private static CacheEntry createCacheEntry(Cache cache, CacheKey key) {
    CacheEntry cacheEntry = new CacheEntry();
    cacheEntry.setKey(key);
    cacheEntry.setLastModified(new Date(cache.getModified(key)));
    cacheEntry.setAttributesRaw(
        (CacheValueAttribute[]) cache.getAttributes(key).values().toArray(new CacheValueAttribute[0]));
    return cacheEntry;
  }

  @Override
  public void removeCacheEntry(String cacheName, CacheKey key, boolean wildcards)
      throws VelnonexException {

    Cache<?> c = getInternalCache(cacheName);

    if (wildcards) {
      Pattern pattern = Pattern.compile(key.getName());
      for (CacheKey k : c.keySet()) {
        if (pattern.matcher(k.getName()).find()) {
          c.remove(k);
        }
      }
    } else {
      c.remove(key);
    }

  }

  @Override
  public void clearCache(String... cacheNames) throws VelnonexException {
    if (cacheNames == null || cacheNames.length == 0 || cacheNames[0] == null) {
      return;
    }

    Set<String> localCacheNames = new HashSet<String>();

    for (String cacheName : cacheNames) {
      // check if exist
      Cache cache = getInternalCache(cacheName);
      // A cache that is not clustered holds an independent copy on each node, so it is cleared by
      // a task run on every node. A clustered cache is cleared through the cache itself.
      if (!cache.getCacheConfiguration().getCacheMode().isClustered()) {
        localCacheNames.add(cacheName);
      } else {
        // distributed clear
        cache.clear();
      }
    }

    if (!localCacheNames.isEmpty()) {
      DistributedTaskBuilder<Void> distributedTaskBuilder = cacheManager.getExecutorService()
          .createDistributedTaskBuilder(new ClearLocalCacheCallable(localCacheNames));
      cacheManager.getExecutorService().executeEverywhere(distributedTaskBuilder.build());
    }
  }


  @Override
  public NodeList getNodes() throws VelnonexException {
    try {
      DistributedTaskBuilder<Node> distributedTaskBuilder = cacheManager.getExecutorService()
          .createDistributedTaskBuilder(new ClusterNodeCallable());
      List<CompletableFuture<Node>> res = cacheManager.getExecutorService()
          .executeEverywhere(distributedTaskBuilder.build());
      NodeList nodes = new NodeList();
      for (CompletableFuture<Node> f : res) {
        // No timeout is set on this builder, so get() waits for each node's reply in turn.
        nodes.add(f.get());
      }

      //determine node status for known nodes, which did not reply
      if (ServerConfiguration.isInitialized()) {
        // Names listed as known nodes that gave no reply are added with only their name set, so
        // they appear with no status, version or uptime.
        StringListProperty knowNodes = ServerConfiguration.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES);
        for (String name : knowNodes) {
          if (nodes.getByName(name) == null) {
            Node cn = new Node();
            cn.setNodeName(NodeName.nodeName(name));
            nodes.add(cn);
          }
        }
      }

      return nodes;
    } catch (Exception ex) {
      throw new VelnonexException("", ex);
    }
  }

  @Override
  public Node getNode(NodeName nodeName) throws VelnonexException {
    if (nodeName == null) {
      return getNode();
    }

    DistributedTaskBuilder<Node> builder = cacheManager.getExecutorService()
      .createDistributedTaskBuilder(new ClusterNodeDetailCallable());
    CompletableFuture<Node> res = cacheManager.getExecutorService().execute(nodeName, builder.build());
    try {
      return res.get();
    } catch (Exception ex) {
      throw new VelnonexException("", ex);
    }
  }

  @Override
  public Node getNode() throws VelnonexException {
    try {
      return new ClusterNodeDetailCallable().call(cacheManager);
    } catch (Exception ex) {
      throw new VelnonexException("", ex);
    }
  }


  /**
   * NOTE: node configuration is serialized in its server datasource, so you need the
   * same configuration objects in both instances
   */
  private NodeConfiguration getNodeConfiguration(NodeName nodeName) throws VelnonexException {
    if (nodeName == null) {
      return session.getNodeConfiguration();
    }

    DistributedTaskBuilder<NodeConfiguration> builder = cacheManager.getExecutorService()
      .createDistributedTaskBuilder(new ClusterNodeConfigurationCallable());
    CompletableFuture<NodeConfiguration> res = cacheManager.getExecutorService().execute(nodeName, builder.build());
    try {
      return res.get();
    } catch (Exception ex) {
      throw new VelnonexException("", ex);
    }
  }

  @Override
  public IBISProperty getNodeConfigurationProperty(NodeName nodeName, String propertyName) throws VelnonexException {
    return getNodeConfiguration(nodeName).getProperties().get(propertyName);
  }

  @Override
  public void setNodeConfigurationProperty(NodeName nodeName, IBISProperty property) throws VelnonexException {
    if (nodeName == null) {
      getNodeConfiguration(nodeName).getProperties().setProperty(property);
      return;
    }

    DistributedTaskBuilder<Void> builder = cacheManager.getExecutorService()
      .createDistributedTaskBuilder(new ClusterNodeConfigurationUpdateCallable(property));
    CompletableFuture<Void> res = cacheManager.getExecutorService().execute(nodeName, builder.build());
    try {
      res.get();
    } catch (Exception ex) {
      throw new VelnonexException("", ex);
    }
  }

  @Override
  public void startGarbageCollector() throws VelnonexException {
    DistributedTaskBuilder<Void> distributedTaskBuilder = cacheManager.getExecutorService()
        .createDistributedTaskBuilder(new AbstractCacheManager.StartDistributedGarbageCollector());
    cacheManager.getExecutorService().executeEverywhere(distributedTaskBuilder.build());
  }

  private void checkRootPermission() throws VelnonexException {
    // Only a root session may proceed.
    if (!session.isRootSession()) {
      throw new VelnonexException("Access denied.");
    }
  }

  private void checkConfigurationPermission() throws VelnonexException {
    // Requires the permission named "Configuration" on the session.
    if (!session.hasPermission("Configuration")) {
      throw new VelnonexException("Access denied.");
    }
  }


  /**
   * Turns a missing cache into an error that names it; every handler that takes a cache name
   * resolves it through here.
   */
  private Cache<?> getInternalCache(String cacheName) throws VelnonexException {
    Cache<?> c = cacheManager.getCache(cacheName);
    if (c == null) {
      throw new VelnonexException("Cache '" + cacheName + "' not found.");
    }
    return c;
  }

  //--------------------------------
  // Distributed callables
  //--------------------------------


  /**
   * Info for cluster node
   *
   */
  static class ClusterNodeCallable implements CacheCallable<Node> {

    /**
     * The callable is serialized to other nodes, so this version id must match on sender and
     * receiver.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Node call(CacheManager cm) throws Exception {
      return createNode(cm);
    }

    /**
     * Fills the name, internal address, version, zone and uptime from the executing node. This
     * node's context, not the caller's, therefore decides every value.
     */
    protected Node createNode(CacheManager cm) {
      Node node = new Node();
      node.setNodeName(cm.getNodeName());
      node.setNodeID(cm.getInternalNodeAddress());
      if (ServerConfiguration.isInitialized()) {
        // Maintenance status is reported only when the server configuration is initialized and the
        // node is in local maintenance mode; otherwise the node reports ACTIVE.
        node.setStatus(IBISController.getNodeConfiguration().isLocalMaintenanceMode() ? Node.Status.MAINTENANCE : Node.Status.ACTIVE);
      } else {
        node.setStatus(Node.Status.ACTIVE);
      }
      node.setVersion(IBISVersion.getActualVersion().toString());
      node.setZoneName(cm.getConfiguration().getZoneName());
      // Integer division turns milliseconds into whole seconds, for example 90500 ms becomes 90.
      node.setUptime(IBISUtilsHandler.getUptime() / 1000);  //in seconds
      return node;
    }

  }


  /**
   * Detail info for cluster node
   *
   */
  static class ClusterNodeDetailCallable extends ClusterNodeCallable {

    private static final long serialVersionUID = 1L;

    @Override
    public Node call(CacheManager cm) throws Exception {
      // Adds NodeInformation built from the executing node's cache manager configuration to the
      // basic node fields.
      Node node = createNode(cm);
      node.setNodeInformation(new NodeInformation(cm.getConfiguration()));
      return node;
    }

  }


  //--------------------------------
  // Node configuration callables
  //--------------------------------

  /**
   * NodeConfiguration for cluster node
   *
   */
  static class ClusterNodeConfigurationCallable implements CacheCallable<NodeConfiguration> {

    private static final long serialVersionUID = 1L;

    @Override
    public NodeConfiguration call(CacheManager cm) throws Exception {
      // Returns the executing node's live configuration, which reaches the caller by
      // serialization.
      return IBISController.getNodeConfiguration();
    }
  }

  /**
   * Update a property for the NodeConfiguration on a remote node
   *
   */
  static class ClusterNodeConfigurationUpdateCallable implements CacheCallable<Void> {

    private static final long serialVersionUID = 1L;

    /**
     * Travels with the callable, so the property value must be serializable.
     */
    private final IBISProperty propertyToSet;

    public ClusterNodeConfigurationUpdateCallable(IBISProperty propertyToSet) {
      this.propertyToSet = propertyToSet;
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      // The property is set and then saved, so the change persists on the target node.
      IBISController.getNodeConfiguration().getProperties().setProperty(propertyToSet);
      IBISController.getNodeConfiguration().save();
      return null;
    }
  }

  /**
   * Memory usage per node and cache
   *
   */
  static class NodeCacheMemoryUsage implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Maps a cache name to the summed byte length of its locally held values.
     */
    private final Map<String, Long> cacheMemoryUsages;
    private final String nodeName;

    public NodeCacheMemoryUsage(String nodeName, Map<String, Long> cacheMemoryUsages) {
      this.nodeName = nodeName;
      this.cacheMemoryUsages = cacheMemoryUsages;
    }

    public String getNodeName() {
      return nodeName;
    }

    public Map<String, Long> getCacheMemoryUsages() {
      return cacheMemoryUsages;
    }
  }


  /**
   * Measure the memory usage
   *
   */
  static class CacheMemoryUsageCallable implements CacheCallable<NodeCacheMemoryUsage> {

    private static final long serialVersionUID = 1L;
    /**
     * Names already checked by the caller to exist and hold byte[] values on the calling node.
     */
    private final Set<String> cacheNames;

    public CacheMemoryUsageCallable(Set<String> cacheNames) {
      this.cacheNames = cacheNames;
    }

    @Override
    public NodeCacheMemoryUsage call(CacheManager cm) throws Exception {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Collect keys from caches " + StringUtils.join(cacheNames, ","));
      }

      Map<String, Long> cacheNameToByteCountMap = new HashMap<String, Long>();

      // collect data for caches on this node
      for (String cacheName : cacheNames) {
        Cache<Object> cache = cm.getCache(cacheName);
        if (cache != null) {
          // Rechecks the value class on the executing node, since its cache configuration may
          // differ from the caller's.
          if (cache.getCacheConfiguration().getValueClass().equals(byte[].class) == false) {
            throw new VelnonexException("Cache " + cacheName + " is not a byte[] cache!");
          }

          // only keys held locally on this node, without loading from the cache store
          Set<CacheKey> keys = cache.withFlags(Cache.Flag.CACHE_MODE_LOCAL, Cache.Flag.SKIP_CACHE_LOAD).keySet();

          // The keys come from flags limiting the view to this node's local data without loading
          // from the cache store, so each node adds only what it already holds in memory.
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("Keys where node is local owner found in " + cacheName + ": " + keys.size());
          }

          // Counts only array lengths, not object overhead or key sizes.
          long memoryUsageInBytes = 0;

          for (CacheKey key : keys) {
            byte[] val = (byte[]) cache.get(key);
            if (val != null) {
              // Null values are skipped; values of 10 and 20 bytes plus one missing value sum to
              // 30.
              memoryUsageInBytes += val.length;
            }
          }

          cacheNameToByteCountMap.put(cacheName, memoryUsageInBytes);
        } else {
          // A cache absent on this node fails the whole task. The caller logs the failure and
          // leaves this node out of the result.
          throw new VelnonexException("Cache " + cacheName + " on node " + cm.getNodeName().getName() + " not found!");
        }
      }

      // Reports the node's name as a plain string together with the per-cache totals.
      return new NodeCacheMemoryUsage(cm.getNodeName().getName(), cacheNameToByteCountMap);
    }
  }

  /**
   * Collects detailed entries for one cache, returning only the keys this node owns. When it runs
   * on every node, the merged replies list each key once.
   */
  static class CacheEntriesCallable implements CacheCallable<Collection<CacheEntry>> {

    private static final long serialVersionUID = 1L;
    private final String cacheName;

    public CacheEntriesCallable(String cacheName) {
      this.cacheName = cacheName;
    }

    @Override
    public Collection<CacheEntry> call(CacheManager cm) throws Exception {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Collect keys from cache " + cacheName);
      }

      Cache<?> cache = cm.getCache(cacheName);
      if (cache == null) {
        // A node without this cache contributes nothing rather than failing the whole lookup.
        return Collections.emptyList();
      }
      // return only keys, where this node has the master copy
      Set<CacheKey> keys = cache.withFlags(Cache.Flag.LOCAL_OWNER).keySet();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Keys where node is local owner found: " + keys.size());
      }

      List<CacheEntry> cacheEntries = new ArrayList<CacheEntry>(keys.size());
      for (CacheKey key : keys) {
        // Builds each entry with the same helper used for local lookups, so remote and local
        // results have the same fields.
        cacheEntries.add(createCacheEntry(cache, key));
      }

      return cacheEntries;
    }
  }

  /**
   * Clears local caches on a cluster node
   *
   */
  private static class ClearLocalCacheCallable implements CacheCallable<Void> {

    /**
     * The callable is serialized to every node, so this version id must match across nodes.
     */
    private final static long serialVersionUID = 1L;

    /**
     * Names taken from the request as given, used to find the local cache on each node.
     */
    private final Set<String> cacheNames;

    public ClearLocalCacheCallable(Set<String> cacheNames) {
      this.cacheNames = cacheNames;
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      for (String cacheName : cacheNames) {
        Cache cache = cm.getCache(cacheName);
        // Caches missing on a node are skipped silently, so the task succeeds even where a cache
        // does not exist.
        if (cache != null) {
          cache.clear();
        }
      }
      return null;

    }
  }


}
