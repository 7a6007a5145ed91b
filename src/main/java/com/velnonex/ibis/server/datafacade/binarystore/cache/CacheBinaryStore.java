/*
 * Keeps binaries in two caches. Writing goes through ChunkOutputStream, which cuts the bytes into
 * pieces of at most CHUNK_SIZE and puts each into the chunk cache under a freshly generated key.
 * On close it publishes a Binary holding the total length and the chunk list under the key made
 * from the path. Reading goes through ChunkInputStream, which walks that list and fetches each
 * piece in turn. Removing or overwriting a path deletes the chunks that are no longer referenced,
 * so a reader still holding an old chunk list can fail.
 */
package com.velnonex.ibis.server.datafacade.binarystore.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.binarystore.AbstractBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.Binary;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryChunk;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Binary store kept in two caches: a {@link Binary} per path (length, modification time, chunk
 * list) and the bytes of its chunks, each under a key of its own. Written chunks become visible
 * under the path only when the output stream is closed.
 */
public class CacheBinaryStore extends AbstractBinaryStore {

	private static final IBISTracer Tracer = IBISTracer.getTracer(CacheBinaryStore.class);

	/** the number of bytes in one chunk */
	static final int CHUNK_SIZE = 64 * 1024;

	private final Cache<Binary> binaryCache;

	private final Cache<byte[]> chunkCache;

	public CacheBinaryStore(Cache<Binary> binaryCache, Cache<byte[]> chunkCache) {
		this.binaryCache = binaryCache;
		this.chunkCache = chunkCache;
	}

	/**
	 * @return the store over the multipart transfer caches of the given cache manager
	 */
	public static CacheBinaryStore getContextBinaryStore(CacheManager cacheManager) {
		// start is called before the store is handed out.
		CacheBinaryStore store = new CacheBinaryStore(cacheManager.getCache(CacheConfigurations.MULTIPART_BLOB),
				cacheManager.getCache(CacheConfigurations.MULTIPART_BLOB_DATA));
		store.start();
		return store;
	}

	private static CacheKey key(BinaryPath binaryPath) {
		return CacheKey.cacheKey(binaryPath.getStringPath());
	}

	@Override
	public InputStream getInputStream(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) throws IOException {
		Binary binary = binaryCache.get(key(binaryPath));
		if (binary == null) {
			throw new FileNotFoundException(binaryPath.getStringPath());
		}
		// The stream keeps the chunk list read now; if the path is later overwritten or removed,
		// chunks it still needs may be gone and reading them fails.
		return new ChunkInputStream(binary.getChunks());
	}

	@Override
	public Optional<InputStream> getInputStreamIfEntryExists(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
		Binary binary = binaryCache.get(key(binaryPath));
		return binary == null ? Optional.empty() : Optional.of(new ChunkInputStream(binary.getChunks()));
	}

	@Override
	public OutputStream getOutputStream(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) throws IOException {
		return getOutputStream(flags, binaryPath, false);
	}

	@Override
	public OutputStream getOutputStream(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath, boolean append) throws IOException {
		// On append, the new stream starts from the stored chunk list and length, and the appended
		// bytes begin a new chunk. For example, a 100-byte binary plus 10 bytes becomes chunks of
		// 100 and 10, not one chunk of 110.
		Binary existing = append ? binaryCache.get(key(binaryPath)) : null;
		// Nothing becomes visible under the path until the returned stream is closed.
		return new ChunkOutputStream(binaryPath, existing);
	}

	@Override
	public boolean contains(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
		// A null path is reported as absent rather than failing.
		return binaryPath != null && binaryCache.containsKey(key(binaryPath));
	}

	@Override
	public boolean remove(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
		// The Binary is removed first so no new reader finds it, then its chunks are dropped.
		Binary binary = binaryCache.remove(key(binaryPath));
		if (binary == null) {
			return false;
		}
		removeChunks(binary.getChunks());
		return true;
	}

	private void removeChunks(List<BinaryChunk> chunks) {
		for (BinaryChunk chunk : chunks) {
			chunkCache.remove(chunk.getKey());
		}
	}

	@Override
	public void removeDirectoryIfEmpty(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
		// 'Directories' are not used in this implementation, do nothing.
	}

	@Override
	public long lastModified(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
		Binary binary = binaryPath == null ? null : binaryCache.get(key(binaryPath));
		// -1 marks a null path or an absent binary.
		return binary == null ? -1 : binary.getModificationTime();
	}

	@Override
	public long length(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
		Binary binary = binaryPath == null ? null : binaryCache.get(key(binaryPath));
		return binary == null ? -1 : binary.getLength();
	}

	@Override
	public Collection<BinaryPath> getBinaryPaths(EnumSet<BinaryStore.Flag> flags) {
		List<BinaryPath> paths = new ArrayList<>();
		// Only closed binaries have an entry here, so streams still being written are not listed.
		for (CacheKey key : binaryCache.keySet()) {
			paths.add(BinaryPath.binaryPath(key.getName()));
		}
		return paths;
	}

	@Override
	protected IBISTracer getTracer() {
		return Tracer;
	}

	/**
	 * Reads the chunks one after the other; a chunk missing from the cache is an IOException.
	 */
	private class ChunkInputStream extends InputStream {

		private final List<BinaryChunk> chunks;
		private int chunkIndex;
		private byte[] current = new byte[0];
		private int pos;

		ChunkInputStream(List<BinaryChunk> chunks) {
			this.chunks = chunks;
		}

		private boolean fill() throws IOException {
			// The loop skips chunks that hold no bytes and returns false only after the last chunk
			// is used up.
			while (pos >= current.length) {
				if (chunkIndex >= chunks.size()) {
					return false;
				}
				BinaryChunk chunk = chunks.get(chunkIndex++);
				current = chunkCache.get(chunk.getKey());
				if (current == null) {
					throw new IOException("Missing binary chunk " + chunk);
				}
				pos = 0;
			}
			return true;
		}

		@Override
		public int read() throws IOException {
			// The mask turns the signed byte into 0..255, so -1 can only mean end of stream.
			return fill() ? current[pos++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A zero-length request returns 0 even at end of stream, as InputStream requires.
			if (len == 0) {
				return 0;
			}
			if (!fill()) {
				return -1;
			}
			// A read never spans two chunks: asking for 100 bytes with 30 left in the current
			// chunk returns 30.
			int n = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	/**
	 * Puts every full chunk into the chunk cache as it is written; close stores the rest and the
	 * Binary under the path, and removes the chunks of the binary it replaces.
	 */
	private class ChunkOutputStream extends OutputStream {

		private final BinaryPath binaryPath;
		/**
		 * Holds the chunks of the binary being appended to first, then each new chunk as it is
		 * flushed.
		 */
		private final List<BinaryChunk> chunks = new ArrayList<>();
		private final byte[] buffer = new byte[CHUNK_SIZE];
		private int count;
		private long length;
		private boolean closed;

		ChunkOutputStream(BinaryPath binaryPath, Binary existing) {
			this.binaryPath = binaryPath;
			if (existing != null) {
				chunks.addAll(existing.getChunks());
				length = existing.getLength();
			}
		}

		/**
		 * Only the filled part of the buffer is copied, so the buffer can be reused; an empty
		 * buffer stores nothing.
		 */
		private void flushChunk() {
			if (count > 0) {
				CacheKey chunkKey = chunkCache.generateLocalAffineKey();
				chunkCache.put(chunkKey, Arrays.copyOf(buffer, count));
				chunks.add(new BinaryChunk(chunkKey, count));
				count = 0;
			}
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (closed) {
				throw new IOException("Stream closed");
			}
			while (len > 0) {
				// With 60000 bytes buffered and 10000 written, 5536 bytes fill and flush the chunk
				// and the other 4464 start the next one.
				int n = Math.min(len, CHUNK_SIZE - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
				length += n;
				if (count == CHUNK_SIZE) {
					flushChunk();
				}
			}
		}

		@Override
		public void close() {
			// A second close does nothing, so the binary is published once.
			if (closed) {
				return;
			}
			closed = true;
			flushChunk();
			// put returns the binary this one replaces, whose chunks are cleaned up next.
			Binary old = binaryCache.put(key(binaryPath), new Binary(length, chunks));
			if (old != null) {
				// Chunks still listed in the new binary, as after an append, are kept; only those
				// the replacement dropped are removed.
				Set<CacheKey> kept = new HashSet<>();
				for (BinaryChunk chunk : chunks) {
					kept.add(chunk.getKey());
				}
				for (BinaryChunk chunk : old.getChunks()) {
					if (!kept.contains(chunk.getKey())) {
						chunkCache.remove(chunk.getKey());
					}
				}
			}
		}
	}
}
