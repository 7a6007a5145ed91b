/*
 * Fetches a named log file from a cluster node for a multipart download. The constructor fixes the
 * target node, and init must run afterwards: it sends a small serializable callable to that node
 * through the cache manager's executor service. On the node, the callable copies the file from the
 * log directory into the cache binary store under the download's transaction id. init blocks until
 * the node replies, and fails if the file was not found.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cluster.data.ClusterDownloadRequest;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.cache.CacheBinaryStore;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

/**
 * handles downloads of log files from cluster nodes via the servers backend cache
 * 
 */
public class ClusterDownloadHandler implements MultipartDownloadHandler {
	private final static IBISTracer Tracer = IBISTracer
			.getTracer(ClusterDownloadHandler.class);
	/**
	 * Supplies the transaction id, which the node-side callable uses as the binary store path for
	 * the copied file.
	 */
	private final MultipartDownloadRequest multipartDownloadID;
	private final ClusterDownloadRequest request;
	private final CacheManager cacheManager;

	/**
	 * Known log file names; ClusterClient.clusterDownloadTrace passes TRACE's name, but any file
	 * name in the request is accepted here.
	 */
	public enum LOGFILE {
		TRACE {
			@Override
			String getFileName() {
				return "trace.log";
			}
		},
		WEBSERVICE {
			@Override
			String getFileName() {
				return "webservice.log";
			}
		}
		;
		abstract String getFileName();
	}

	/**
	 * creates instance
	 * @param multipartDownloadID
	 * @param facade
	 */
	public ClusterDownloadHandler(MultipartDownloadRequest multipartDownloadID,
			ClusterDownloadRequest request, CacheDataFacade facade) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("ClusterDownloadHandler");
		}
		this.multipartDownloadID = multipartDownloadID;
		this.request = request;
		cacheManager = facade.getCacheManager();

		// A request without a node name falls back to the node this server runs on, so init always
		// has a concrete node to execute on.
		if (request.getNodeName() == null) {
			request.setNodeName(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName());
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Init download from " + request.getNodeName() + " " + request.getFileName());
		}

	}

	/**
	 * returns download request
	 */
	@Override
	public MultipartDownloadRequest getDownloadRequest() {
		return multipartDownloadID;
	}

	/**
	 * initialize download
	 */
	@Override
	public void init(MultipartDownload dl) throws VelnonexException {
		// Only the transaction id and file name travel to the remote node; the cache manager is
		// handed to the callable there, not serialized with it.
		DistributedTaskBuilder<BinaryPath> builder = cacheManager
				.getExecutorService().createDistributedTaskBuilder(
						new ClusterDownloadCallable(multipartDownloadID
								.getTransactionID(), request.getFileName()));
		Future<BinaryPath> res = cacheManager.getExecutorService().execute(
				request.getNodeName(), builder.build());
		BinaryPath binaryPath;
		try {
			// Blocks until the remote node finishes. Interruption and remote failures both become
			// VelnonexException.
			binaryPath = res.get();
		} catch (Exception ex) {
			throw new VelnonexException("", ex);
		}
		// A null path comes back when the callable found no regular file under that name inside
		// the log directory.
		if (binaryPath == null) {
			throw new VelnonexException("File " + request.getFileName()
					+ " not found on " + request.getNodeName());
		}
	}

	/**
	 * callable that is invoked on server side to download 
	 * 
	 */
	private static class ClusterDownloadCallable implements
			CacheCallable<BinaryPath> {
		private static final long serialVersionUID = 1L;
		private final String fileName;
		private final String transactionID;

		ClusterDownloadCallable(String transactionID, String fileName) {
			this.transactionID = transactionID;
			this.fileName = fileName;
		}

		/**
		 * copies the log file into the binary store under the transaction id
		 */
		@Override
		public BinaryPath call(CacheManager cacheManager) throws Exception {
			// The store path is the transaction id alone, so the copied file is keyed by this
			// download's transaction id.
			BinaryPath transactionIDPath = BinaryPath.binaryPath(transactionID);
			File logDirectory = new File(IBISController.getIBISLogDirectory(), "");
			File logFile = new File(IBISController.getIBISLogDirectory(), fileName);
			// The canonical path check makes a name such as "../other.log", which resolves outside
			// the log directory, return null just like a missing file; directories are refused by
			// isFile.
			if(isInsideDirectory(logDirectory, logFile) && logFile.isFile()){
				InputStream is = new FileInputStream(logFile);
				OutputStream os = CacheBinaryStore.getContextBinaryStore(
						cacheManager).getOutputStream(transactionIDPath);
				IBISPluginStreamUtils.readStream(is, os, true);	
				return transactionIDPath;
			}
			return null;
			
		}

		private static boolean isInsideDirectory(File directory, File file) throws IOException {
			String base = directory.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator keeps sibling directories from matching: with base /srv/logs,
			// the file /srv/logs2/a.log fails against the prefix /srv/logs/, while /srv/logs/a.log
			// passes.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		}

	}
}
