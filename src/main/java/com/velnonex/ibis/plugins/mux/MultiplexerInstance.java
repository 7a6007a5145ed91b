/*
 * Tracks, across a cluster, which input files each thread of a multiplexer is currently
 * processing, so that other threads can check a file before taking it. In parallel workflows the
 * first node whose putIfAbsent of its own name under a per-multiplexer key in the MUX_COORDINATOR
 * cache succeeds owns the list. Other nodes send adds, removals and reads to that owner through
 * OnNodeExecutor and the three CacheCallable classes. Each callable looks up the same instance on
 * the owner via MultiplexerInstancesManager and calls one of the private *FromCallable methods
 * there. When the owner's list becomes empty, the key is removed so a later add can claim
 * ownership again. Locks come from the cache manager's lock service, while non-parallel workflows
 * get a no-op lock and skip all tracking.
 */
package com.velnonex.ibis.plugins.mux;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnNodeExecutor;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class MultiplexerInstance {

	private static final IBISTracer Tracer = IBISTracer.getTracer(MultiplexerInstance.class);

	/**
	 * One stateless no-op lock shared by all instances; it is returned wherever a workflow is not
	 * parallel.
	 */
	private static final DummyLock DUMMY_LOCK = new DummyLock();

	/**
	 * Joins the parts of both the non-FIFO lock key and the owner cache key.
	 */
	private static final String LOCK_KEY_DELIMITER = "#";
	/**
	 * With multiplexerNameAndId "mux1" the owner key becomes "MuxFilesInProcessing#mux1", so each
	 * multiplexer has its own owner entry in the coordinator cache.
	 */
	private static final String MUX_FILES_IN_PROCESSING_KEY_PREFIX = "MuxFilesInProcessing";

	private final String multiplexerNameAndId;
	private final boolean workflowIsParallel;
	private final String workflowName;
	private final CacheManager cacheManager;

	/**
	 * Entries are added only on the node that currently owns the list, either directly or through
	 * SetMuxFilesBeingProcessedCallable. The list is synchronized per call, but any iteration or
	 * compound step must also hold its monitor.
	 */
	private final List<MuxFilesInProcessing> muxFilesInProcessingList =
			Collections.synchronizedList(new ArrayList<MuxFilesInProcessing>());
	/**
	 * Fixed at construction: the lock service's lock for multiplexerNameAndId in parallel
	 * workflows, DUMMY_LOCK otherwise.
	 */
	private final Lock muxFilesProcessingFifoLock;

	/**
	 * Defaults to a parallel workflow, so file tracking and real locks are active.
	 */
	MultiplexerInstance(final String multiplexerNameAndId, final String workflowName, final CacheManager cacheManager) {
		this(multiplexerNameAndId, true, workflowName, cacheManager);
	}

	MultiplexerInstance(
			final String multiplexerNameAndId, final boolean workflowIsParallel, final String workflowName, final CacheManager cacheManager) {

		Tracer.debugf("MultiplexerInstance: multiplexerNameAndId = %s, workflowIsParallel = %s, workflowName = %s",
			multiplexerNameAndId, workflowIsParallel, workflowName);

		this.multiplexerNameAndId = multiplexerNameAndId;
		this.workflowIsParallel = workflowIsParallel;
		this.workflowName = workflowName;
		this.cacheManager = cacheManager;

		// The FIFO lock is fetched once here and reused, whereas non-FIFO locks are fetched from
		// the lock service on each request.
		if (workflowIsParallel) {
			this.muxFilesProcessingFifoLock = createMuxFilesProcessingFifoLock();
		}
		else {
			this.muxFilesProcessingFifoLock = DUMMY_LOCK;
		}
	}

	/**
	 * The key is just multiplexerNameAndId, so every caller asking the lock service for a FIFO
	 * lock of this multiplexer uses the same key.
	 */
	private Lock createMuxFilesProcessingFifoLock() {
		Tracer.debugf("createMuxFilesProcessingFifoLock: multiplexerNameAndId = %s", multiplexerNameAndId);

		return this.cacheManager.getLockService()
							    .getLock(this.multiplexerNameAndId);
	}

	/**
	 * For processId "p7" and multiplexer "mux1" the key is "p7#mux1", so different processes get
	 * independent locks for the same multiplexer.
	 */
	private Lock createMuxFilesProcessingNonFifoLock(final String processId) {
		Tracer.debugf("createMuxFilesProcessingNonFifoLock: multiplexerNameAndId = %s, processId = %s",
				multiplexerNameAndId, processId);

		// lock key is [processID]#[multiplexerNameAndId] to allow multiple locks for this multiplexer node.
		final String lockKey = processId + LOCK_KEY_DELIMITER + this.multiplexerNameAndId;

		return this.cacheManager.getLockService()
				    		    .getLock(lockKey);
	}

	/**
	 * Removes only the owner entry from the coordinator cache; the local list itself is left as it
	 * is.
	 */
	public void removeMuxCoordinatorCacheEntry() {
		if (!this.workflowIsParallel) return;

		Tracer.debugf("removeMuxCoordinatorCacheEntry: multiplexerNameAndId = %s",
				multiplexerNameAndId);

		getMuxCoordinatorCache().remove(getKeyForMuxFilesInProcessingListOwnerNodeName());
	}

	private Cache<String> getMuxCoordinatorCache() {
		return getCacheManager().getCache(CacheConfigurations.MUX_COORDINATOR);
	}

	private CacheManager getCacheManager() {
		return this.cacheManager;
	}

	/**
	 * Records that the calling thread is working on the given files. It first elects or looks up
	 * the owner node, then either forwards the list to that owner or adds it locally. The entry is
	 * keyed by the current thread's name, which later removals must match.
	 */
	public void setMuxFilesBeingProcessed(
			final Vector<String> muxInputWorkFileList,
			final String processId) {

		Tracer.debugf("setMuxFilesBeingProcessed: processId = %s, muxInputWorkFileList = %s",
				processId, muxInputWorkFileList);

		if (!this.workflowIsParallel) return;

		final String localNodeName = getLocalNodeName();
		final CacheKey keyForMuxFilesInProcessingListOwnerNodeName = getKeyForMuxFilesInProcessingListOwnerNodeName();
		// putIfAbsent returns null when this node's name was stored, meaning this node just became
		// the owner; otherwise it returns the existing owner's name.
		final String putReturn = getMuxCoordinatorCache().putIfAbsent(keyForMuxFilesInProcessingListOwnerNodeName,
																	  localNodeName);
		final String listOwnerNodeName = putReturn == null ? localNodeName : putReturn;

		// Another node owns the list, so the entry is created there under this thread's name
		// instead of locally.
		if (!localNodeName.equals(listOwnerNodeName)) {
			Tracer.debugf("setMuxFilesBeingProcessed: storing file list on node %s", listOwnerNodeName);

			final OnNodeExecutor<Void> onNodeExecutor = new OnNodeExecutor<Void>(
					new SetMuxFilesBeingProcessedCallable(this.multiplexerNameAndId, this.workflowName,
														  muxInputWorkFileList, processId, Thread.currentThread().getName()),
					NodeName.nodeName(listOwnerNodeName),
					-1,
					TimeUnit.MINUTES,
					null,
					getCacheManager());
			// Execution failures are swallowed, so the files may stay unrecorded on the owner
			// while the caller continues normally.
			try {
				onNodeExecutor.execute();
			}
			catch (VelnonexException e) {
				// ignored
			}

			// The owner may have emptied its list and removed the key while the remote add ran;
			// the key is restored to point at the node that was just written to.
			if (!getMuxCoordinatorCache().containsKey(keyForMuxFilesInProcessingListOwnerNodeName)) {
				getMuxCoordinatorCache().put(keyForMuxFilesInProcessingListOwnerNodeName, listOwnerNodeName);
			}
		}
		else {
			// Explicit synchronization is kept so that adding never overlaps the
			// iterate-and-remove in removeFromMuxFilesInProcessingList.
			// The owner key is checked again under the same lock, because it may have been
			// removed since the election above.
			final boolean added;
			synchronized (this.muxFilesInProcessingList) {
				final String currentOwner = getMuxCoordinatorCache().putIfAbsent(keyForMuxFilesInProcessingListOwnerNodeName,
																				 localNodeName);
				// Adding is allowed if the key was absent again (this node now claims it) or still
				// names this node.
				added = currentOwner == null || localNodeName.equals(currentOwner);
				if (added) {
					this.muxFilesInProcessingList.add(new MuxFilesInProcessing(muxInputWorkFileList, processId,
																			   Thread.currentThread().getName()));
				}
			}
			// Another node claimed ownership after the first election, so the whole method runs
			// again and forwards the entry to that node.
			if (!added) {
				setMuxFilesBeingProcessed(muxInputWorkFileList, processId);
			}
		}
	}

	private CacheKey getKeyForMuxFilesInProcessingListOwnerNodeName() {
		return CacheKey.cacheKey(MUX_FILES_IN_PROCESSING_KEY_PREFIX + LOCK_KEY_DELIMITER + this.multiplexerNameAndId);
	}

	/**
	 * Runs on the owner node when SetMuxFilesBeingProcessedCallable executes. It adds without
	 * checking ownership, and the thread name is the caller's name from the originating node, not
	 * the current thread's name.
	 */
	private void setMuxFilesBeingProcessedFromCallable(final Vector<String> muxInputWorkFileList, final String processId,
													   final String threadName) {
		Tracer.debug("setMuxFilesBeingProcessedFromCallable:");

		this.muxFilesInProcessingList.add(new MuxFilesInProcessing(muxInputWorkFileList, processId, threadName));
	}

	private void removeMuxFilesInProcessingListFromCallable(final String threadName) {
		Tracer.debug("removeMuxFilesInProcessingListFromCallable:");

		removeFromMuxFilesInProcessingList(threadName);
	}

	/**
	 * threadName must equal the name of the thread that called setMuxFilesBeingProcessed, because
	 * entries are matched on that name only.
	 */
	public void removeMuxFilesInProcessingList(final String threadName) {
		Tracer.debugf("removeMuxFilesInProcessingList: threadName = %s",
				threadName);

		if (!this.workflowIsParallel) return;

		// If the owner key is missing, this resolves to the local node, so the removal runs
		// locally.
		final NodeName nodeForStoringMuxFilesInProcessing = getNodeForStoringMuxFilesInProcessing();

		if (!getLocalNode().equals(nodeForStoringMuxFilesInProcessing)) {
			final OnNodeExecutor<Void> onNodeExecutor = new OnNodeExecutor<Void>(
					new RemoveMuxFilesInProcessingListCallable(this.multiplexerNameAndId, this.workflowName, threadName),
					getNodeForStoringMuxFilesInProcessing(),
					-1,
					TimeUnit.MINUTES,
					null,
					getCacheManager());
			try {
				onNodeExecutor.execute();
			}
			catch (VelnonexException e) {
				// ignored
			}
		}
		else {
			removeFromMuxFilesInProcessingList(threadName);
		}
	}

	/**
	 * Removes every entry recorded under threadName, so one call clears all the lists one thread
	 * registered. When no entries remain, the owner key is dropped so the next add re-runs the
	 * election.
	 */
	private void removeFromMuxFilesInProcessingList(final String threadName) {
		Tracer.debugf("removeFromMuxFilesInProcessingList: threadName = %s", threadName);

		synchronized (this.muxFilesInProcessingList) {
			final Iterator<MuxFilesInProcessing> iterator = this.muxFilesInProcessingList.iterator();

			while (iterator.hasNext()) {
				final MuxFilesInProcessing muxFilesInProcessing = iterator.next();

				if (muxFilesInProcessing.getThreadName().equals(threadName)) {
					iterator.remove();
				}
			}

			// For example, if threads A and B each hold one entry, removing A leaves the key in
			// place; removing B afterwards empties the list and deletes the key.
			if (this.muxFilesInProcessingList.isEmpty()) {
				Tracer.debug("removeFromMuxFilesInProcessingList: muxFilesInProcessingList is empty; clearing listOwnerNodeName");

				// discard listOwnerNodeName
				getMuxCoordinatorCache().remove(getKeyForMuxFilesInProcessingListOwnerNodeName());
			}
		}
	}

	/**
	 * Builds a snapshot of the files in processing. In non-parallel workflows it is empty;
	 * otherwise it is fetched from the owner node or copied from the local list. Later changes to
	 * the real list do not show up in the returned container.
	 */
	public MuxFilesInProcessingContainer getMuxFilesInProcessingContainer() {

		final List<MuxFilesInProcessing> remoteOrLocalMuxFilesInProcessingList;

		if (!this.workflowIsParallel) {
			// not outsourced to a node in the cluster
			remoteOrLocalMuxFilesInProcessingList = Collections.emptyList();
		}
		else {
			final NodeName nodeForStoringMuxFilesInProcessing = getNodeForStoringMuxFilesInProcessing();

			if (!getLocalNode().equals(nodeForStoringMuxFilesInProcessing)) {
				// muxFilesInProcessingList resides on another node
				remoteOrLocalMuxFilesInProcessingList = new ArrayList<MuxFilesInProcessing>();

				final OnNodeExecutor<List<MuxFilesInProcessing>> onNodeExecutor = new OnNodeExecutor<List<MuxFilesInProcessing>>(
						new DownloadFilesBeingProcessedCallable(this.multiplexerNameAndId, this.workflowName),
						nodeForStoringMuxFilesInProcessing,
						-1,
						TimeUnit.MINUTES,
						null,
						getCacheManager());
				List<MuxFilesInProcessing> filesInProcessingList;
				try {
					filesInProcessingList = onNodeExecutor.execute();
				}
				catch (VelnonexException e) {
					// A failed remote read is treated as no files in processing, so every
					// isMuxFileBeingProcessed check on this snapshot returns false.
					filesInProcessingList = Collections.emptyList();
				}

				remoteOrLocalMuxFilesInProcessingList.addAll(filesInProcessingList);
			}
			else {
				// use node-local muxFilesInProcessingList; make a defensive copy as new MuxFilesInProcessingContainer(...)
				// doesn't make a copy of remoteOrLocalMuxFilesInProcessingList.
				remoteOrLocalMuxFilesInProcessingList = new ArrayList<MuxFilesInProcessing>(this.muxFilesInProcessingList);
			}
		}

		return new MuxFilesInProcessingContainer(remoteOrLocalMuxFilesInProcessingList);
	}

	/**
	 * Runs on the owner for DownloadFilesBeingProcessedCallable. It copies the entries under the
	 * list monitor so concurrent removals cannot disturb the iteration. The returned ArrayList is
	 * what gets sent back to the requesting node.
	 */
	private List<MuxFilesInProcessing> getMuxFilesInProcessingListFromCallable() {
		Tracer.debug("getMuxFilesInProcessingListFromCallable:");

		final ArrayList<MuxFilesInProcessing> returnList = new ArrayList<MuxFilesInProcessing>(this.muxFilesInProcessingList.size());

		if (!this.muxFilesInProcessingList.isEmpty()) {
			synchronized (this.muxFilesInProcessingList) {
				for (final MuxFilesInProcessing muxFilesInProcessing : this.muxFilesInProcessingList) {
					returnList.add(muxFilesInProcessing);
				}
			}
		}

		return returnList;
	}

	private NodeName getNodeForStoringMuxFilesInProcessing() {
		if (!this.workflowIsParallel) {
			Tracer.debug("getNodeForStoringMuxFilesInProcessing: !workflowIsParallel, return local node");

			return getLocalNode();
		}

		final String listOwnerNodeName = getMuxCoordinatorCache().get(getKeyForMuxFilesInProcessingListOwnerNodeName());
		Tracer.debugf("getNodeForStoringMuxFilesInProcessing: listOwnerNodeName=%s", listOwnerNodeName);

		// With no owner recorded, the local node is treated as the owner, so reads and removals
		// fall back to the local list.
		return listOwnerNodeName != null ? NodeName.nodeName(listOwnerNodeName) : this.cacheManager.getNodeName();
	}

	/**
	 * Returns true only when an owner is recorded and it differs from this node; a missing key
	 * counts as local.
	 */
	protected boolean isMuxFilesInProcessingStoredOnAnotherNode() {
		if (!this.workflowIsParallel) {
			Tracer.debug("isMuxFilesInProcessingStoredOnAnotherNode: !workflowIsParallel, return false");

			return false;
		}
		final String localNodeName = getLocalNodeName();
		final String listOwnerNodeName = getMuxCoordinatorCache().get(getKeyForMuxFilesInProcessingListOwnerNodeName());
		Tracer.debugf("isMuxFilesInProcessingStoredOnAnotherNode: listOwnerNodeName=%s, localNodeName=%s",
				listOwnerNodeName, localNodeName);

		return listOwnerNodeName != null && !listOwnerNodeName.equals(localNodeName);
	}

	/*
	 * Returns the lock guarding the processing of mux files.
	 */
	public Lock getMuxFilesProcessingLock(final boolean isFifoMux, final String processID) {
		if (!this.workflowIsParallel) {
			Tracer.debug("getMuxFilesProcessingLock: !workflowIsParallel, return DUMMY_LOCK");
			// return dummy lock as no locking is needed in non-parallel workflows
			return DUMMY_LOCK;
		}
		// Non-FIFO multiplexers lock per processID, so different processes do not block each
		// other, while FIFO callers all share the single multiplexer-wide lock.
		if (!isFifoMux) {
			Tracer.debugf("getMuxFilesProcessingLock: is Non-FIFO mux; using lock for processID %s",
					processID);
			return createMuxFilesProcessingNonFifoLock(processID);
		}

		Tracer.debug("getMuxFilesProcessingLock: using muxFilesProcessingFifoLock");
		return this.muxFilesProcessingFifoLock;
	}

	/**
	 * Lets non-parallel callers use the same lock/unlock code paths. lock, lockInterruptibly and
	 * unlock do nothing, and both tryLock variants always report success.
	 */
	private static class DummyLock implements Lock {
		@Override
		public void lock() {
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
		}

		@Override
		public boolean tryLock() {
			return true;
		}

		@Override
		public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
			return true;
		}

		@Override
		public void unlock() {
		}

		@Override
		public Condition newCondition() {
			// A no-op lock has no state to wait on, so conditions are refused rather than faked.
			throw new UnsupportedOperationException("newCondition");
		}

		@Override
		public String toString() {
			return "[DummyLock]";
		}
	}

	/**
	 * An inner class, so isMuxFileBeingProcessed can read the outer instance's workflowIsParallel.
	 * It keeps the given list without copying, and callers pass their own new ArrayList.
	 */
	public class MuxFilesInProcessingContainer {

		private final List<MuxFilesInProcessing> muxFilesInProcessingList;

		public MuxFilesInProcessingContainer(final List<MuxFilesInProcessing> muxFilesInProcessingList) {
			this.muxFilesInProcessingList = muxFilesInProcessingList;
		}

		public boolean isMuxFileBeingProcessed(final String fileName) {
			Tracer.debugf("isMuxFileBeingProcessed: fileName = %s",
					fileName);
			if (!workflowIsParallel) return false;

			// Locks the container's own list, which is a private copy, so this does not block
			// writers of the instance's shared list.
			synchronized (this.muxFilesInProcessingList) {
				for (final MuxFilesInProcessing muxFilesInProcessing : this.muxFilesInProcessingList) {
					if (muxFilesInProcessing.isInProcessing(fileName)) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("isMuxFileBeingProcessed: already being processed by [" + muxFilesInProcessing.getThreadName() + "]: " + fileName);
						}

						return true;
					}
				}
			}
			return false;
		}

	}

	/**
	 * One thread's registration of a batch of input files. It is Serializable because lists of
	 * these are returned from the owner node by DownloadFilesBeingProcessedCallable.
	 */
	private static class MuxFilesInProcessing implements Serializable {

		private final Set<String> files;
		private final String processID;
		// threadName identifies the entries to remove from muxFilesInProcessingList.
		private final String threadName;

		private MuxFilesInProcessing(final Vector<String> muxInputWorkFileList, final String processID, final String threadName) {
			Tracer.debug("<init> MuxFilesInProcessing:");

			// The Vector is copied into a HashSet, so lookups are by equality, duplicate names
			// collapse, and later changes to the caller's Vector are not seen.
			this.files =  new HashSet<String>(muxInputWorkFileList);
			this.processID = processID;
			this.threadName = threadName;
		}

		public boolean isInProcessing(final String fileName) {
			return this.files.contains(fileName);
		}

		private String getThreadName() {
			return this.threadName;
		}

		public String getProcessID() {
			return this.processID;
		}
	}

	/**
	 * Sent to the owner node, where call() returns a copy of that node's list for the same
	 * multiplexer and workflow.
	 */
	private static class DownloadFilesBeingProcessedCallable implements CacheCallable<List<MuxFilesInProcessing>> {

		private final String multiplexerNameAndId;
		private final String workflowName;

		public DownloadFilesBeingProcessedCallable(final String multiplexerNameAndId, final String workflowName) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("DownloadFilesBeingProcessedCallable: multiplexerNameAndId = "
					+ multiplexerNameAndId + ", workflowName = " + workflowName);
			}
			this.multiplexerNameAndId = multiplexerNameAndId;
			this.workflowName = workflowName;
		}

		@Override
		public List<MuxFilesInProcessing> call(final CacheManager cm) throws Exception {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("DownloadFilesBeingProcessedCallable.call: multiplexerNameAndId = "
						+ multiplexerNameAndId + ", workflowName = " + workflowName);
			}

			// The manager is resolved from the executing node's cache manager, so the instance
			// found is the owner's, not the sender's.
			final MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager(cm);

			// remote call
			return muxInstancesManager.getMuxInstance(this.multiplexerNameAndId, this.workflowName)
					.getMuxFilesInProcessingListFromCallable();
		}
	}

	/**
	 * Carries the thread name from the requesting node so the owner removes that thread's entries
	 * from its own list.
	 */
	private static class RemoveMuxFilesInProcessingListCallable implements CacheCallable<Void> {

		private final String multiplexerNameAndId;
		private final String workflowName;
		private final String threadName;

		public RemoveMuxFilesInProcessingListCallable(final String multiplexerNameAndId, final String workflowName,
													  final String threadName) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("RemoveMuxFilesInProcessingListCallable: multiplexerNameAndId  = "
						+ multiplexerNameAndId + ", workflowName = " + workflowName
						+ ", threadName = " + threadName);
			}
			this.multiplexerNameAndId = multiplexerNameAndId;
			this.workflowName = workflowName;
			this.threadName = threadName;
		}

		@Override
		public Void call(final CacheManager cm) throws Exception {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("RemoveMuxFilesInProcessingListCallable.call:multiplexerNameAndId  = "
						+ multiplexerNameAndId + ", workflowName = " + workflowName + ", threadName = " + threadName);
			}

			final MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager(cm);

			muxInstancesManager.getMuxInstance(multiplexerNameAndId, workflowName)
							   .removeMuxFilesInProcessingListFromCallable(threadName);

			return null;
		}
	}

	/**
	 * Carries the file list, process ID and the requesting thread's name, so the owner stores the
	 * entry under the remote thread's name and a later removal from that thread finds it.
	 */
	private static class SetMuxFilesBeingProcessedCallable implements CacheCallable<Void> {

		private final String multiplexerNameAndId;
		private final String workflowName;
		private final Vector<String> muxInputWorkFileList;
		private final String processId;
		private final String threadName;

		public SetMuxFilesBeingProcessedCallable(final String multiplexerNameAndId, final String workflowName,
												 final Vector<String> muxInputWorkFileList, final String processId,
												 final String threadName) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("SetMuxFilesBeingProcessedCallable: multiplexerNameAndId = "
					+ multiplexerNameAndId + ", workflowName = " + workflowName
					+ ", muxInputWorkFileList = " + muxInputWorkFileList
					+ ", processId  = " + processId + ", threadName = " + threadName);
			}
			this.multiplexerNameAndId = multiplexerNameAndId;
			this.workflowName = workflowName;
			this.muxInputWorkFileList = muxInputWorkFileList;
			this.processId = processId;
			this.threadName = threadName;
		}

		@Override
		public Void call(final CacheManager cm) throws Exception {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("SetMuxFilesBeingProcessedCallable.call: multiplexerNameAndId = "
						+ multiplexerNameAndId + ", workflowName = " + workflowName
						+ ", muxInputWorkFileList = " + muxInputWorkFileList
						+ ", processId  = " + processId + ", threadName = " + threadName);
			}

			final MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager(cm);

			muxInstancesManager.getMuxInstance(multiplexerNameAndId, workflowName)
							   .setMuxFilesBeingProcessedFromCallable(muxInputWorkFileList, processId, threadName);

			return null;
		}
	}

	/**
	 * The local identity used in owner elections and in comparisons with the node name stored in
	 * the coordinator cache.
	 */
	private NodeName getLocalNode() {
		return getCacheManager().getNodeName();
	}

	private String getLocalNodeName() {
		return getLocalNode().getName();
	}
}
