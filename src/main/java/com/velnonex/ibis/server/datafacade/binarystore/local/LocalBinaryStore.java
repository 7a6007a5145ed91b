/*
 * Stores binary entries under a working directory on disk, with an expiring in-memory cache in
 * front of it keyed by BinaryPath. Reads, existence checks, lengths and timestamps look in the
 * cache first and fall back to the file; removals and moves act on both layers. Writes go through
 * CachingOutputStream, which is given the cache, the shared LocalBinaryStoreCachesSize and a
 * per-entry size limit. The shared size counter is shrunk here when a cached entry is removed.
 * Listing walks the directory tree and merges the file paths with the cache keys.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.datafacade.binarystore.AbstractBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStoreLockingStrategy;
import com.velnonex.ibis.server.datafacade.binarystore.LockingStrategyForPathsWithNoThreadName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class LocalBinaryStore extends AbstractBinaryStore {
	private final static IBISTracer Tracer = IBISTracer.getTracer(LocalBinaryStore.class);

	/** Value for default timeout of cache entries */
	private final static int DEFAULT_EXPIRE_TIMEOUT_MINUTES = 15;

	/**
	 * Name of the shared parent directory; getWorkDirStringForTrace drops it from trace labels.
	 */
	public static final String BINARY_STORES_BASE_DIR_NAME = "binarystores";

	/** Maximum number of retries if trying to delete a file fails */
	private final static int RETRIES_FILE_DELETE = 3;

	/**
	 * Expiring in-memory layer; a key found here wins over the file on disk in contains,
	 * lastModified and length.
	 */
	private final Map<BinaryPath, CacheBinaryData> binaryCache;
	private final File workingDirectory;
	private final String workDirStringForTrace;
	private final LocalBinaryStoreCachesSize localBinaryStoreCachesSize;
	/**
	 * Per-entry limit passed to CachingOutputStream; getOutputStream replaces it with 0 when
	 * NO_IN_MEMORY_STORAGE is set.
	 */
	private final long cacheEntrySizeLimit;
	/**
	 * Passed unchanged to every new CachingOutputStream; false until setAlwaysWriteFile is called.
	 */
	private boolean alwaysWriteFile;

	/**
	 * Supplies one Lock per BinaryPath; here it is used only by removeDirectoryIfEmptyLocked.
	 */
	private final BinaryStoreLockingStrategy lockingStrategy;

	/**
	 * Creates a {@code LocalBinaryStore} in the given working directory that does not cache its data.
	 *
	 * @param workingDirectory the directory of the local binary store
	 * @return a newly created local binary store with cacheEntrySizeLimit 0
	 */
	public static LocalBinaryStore newUnCachedLocalBinaryStore(File workingDirectory) {
		// Pairs the shared MAX_ZERO counter with an entry limit of 0, so no entry is given room in
		// memory.
		return new LocalBinaryStore(workingDirectory, LocalBinaryStoreCachesSize.MAX_ZERO, 0L);
	}

	/**
	 * Creates a {@code LocalBinaryStore} in the given working directory.
	 *
	 * @param workingDirectory the directory of the local binary store
	 */
	public LocalBinaryStore(File workingDirectory, LocalBinaryStoreCachesSize localBinaryStoreCachesSize,
			long cacheEntrySizeLimit) {
		this(workingDirectory, localBinaryStoreCachesSize, cacheEntrySizeLimit,
				DEFAULT_EXPIRE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
	}

	public LocalBinaryStore(File workingDirectory, LocalBinaryStoreCachesSize localBinaryStoreCachesSize,
			long cacheEntrySizeLimit, long expireTimeout, TimeUnit expireTimeUnit) {

		// Rejects null up front, because the directory is needed to build every file path.
		if (workingDirectory == null) {
			throw new NullPointerException("workingDirectory");
		}
		// A missing directory is created, along with its parents; an existing one is reused as it
		// is.
		if (!workingDirectory.isDirectory()) {
			workingDirectory.mkdirs();
		}
		this.workingDirectory = workingDirectory;
		this.workDirStringForTrace = getWorkDirStringForTrace(workingDirectory);
		this.localBinaryStoreCachesSize = localBinaryStoreCachesSize;
		this.cacheEntrySizeLimit = cacheEntrySizeLimit;

		// The cache map is handed this store as well as the expiry settings.
		this.binaryCache = new ExpiringCacheMap(this, expireTimeout, expireTimeUnit);

		this.lockingStrategy = new LockingStrategyForPathsWithNoThreadName();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] local binary store with working dir " + workingDirectory.getAbsolutePath());
		}
	}

	/**
	 * Builds a short label for traces: the last two path names, unless the parent is the shared
	 * base directory. Example: /data/x/foo gives "x/foo", /data/binarystores/foo gives "foo", and
	 * a one-name path gives just its name.
	 */
	static String getWorkDirStringForTrace(final File workingDirectory) {
		Path path = workingDirectory.toPath();
		int nameCount = path.getNameCount();
		if (nameCount > 1 && !path.getName(nameCount - 2).toString().equals(BINARY_STORES_BASE_DIR_NAME)) {
			return path.subpath(nameCount - 2, nameCount).toString();
		} else {
			return workingDirectory.getName();
		}
	}

	public void setAlwaysWriteFile(boolean alwaysWriteFile) {
		this.alwaysWriteFile = alwaysWriteFile;
	}

	/**
	 * @return the directory that contains the subdirectories for all binarystores
	 */
	public static File getBinaryStoresBaseDir() {
		return new File(IBISController.getIBISDataDirectory(), BINARY_STORES_BASE_DIR_NAME);
	}

	/**
	 * Package-private hook that forwards a signed byte delta to the counter shared by all stores.
	 */
	void addToBinaryCacheSize(final long delta) {
		localBinaryStoreCachesSize.addToCombinedSizeOfCaches(delta);
	}

	/**
	 * Deletes the directory's contents but keeps the directory; an IOException is only logged.
	 */
	public void purgeWorkingDirectory() {
		try {
			FileUtils.cleanDirectory(workingDirectory);
		} catch (IOException ex) {
			Tracer.warn("[workDir=" + workDirStringForTrace +"] purgeWorkingDirectory", ex);
		}
	}

	@Override
	public InputStream getInputStream(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] getInputStream: " + "binaryPath = " + binaryPath);
		}
		return CachingInputStream.create(binaryCache, workingDirectory, binaryPath);
	}

	@Override
	public Optional<InputStream> getInputStreamIfEntryExists(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
		// Unwraps the CachingInputStream optional into a plain InputStream optional; an empty
		// result stays empty.
		Optional<CachingInputStream> inputStreamOptional = CachingInputStream.createIfEntryExists(binaryCache, workingDirectory, binaryPath);
		if (!inputStreamOptional.isPresent()) {
			return Optional.empty();
		}
		return Optional.of(inputStreamOptional.get());
	}

	@Override
	public OutputStream getOutputStream(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] getOutputStream: " + "binaryPath = " + binaryPath);
		}
		return getOutputStream(flags, binaryPath, false);
	}

	@Override
	public OutputStream getOutputStream(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath, final boolean append) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] getOutputStream: " + "append = " + append + ", binaryPath = " + binaryPath);
		}
		// Entry limit 0 keeps this write out of memory; removal before the write is on unless
		// SKIP_REMOVE_BEFORE_WRITE is set.
		long cacheEntrySizeLimitToUse = hasFlag(flags, BinaryStore.Flag.NO_IN_MEMORY_STORAGE) ? 0L : cacheEntrySizeLimit;
		boolean removeBeforeWrite = !hasFlag(flags, BinaryStore.Flag.SKIP_REMOVE_BEFORE_WRITE);
		return new CachingOutputStream(binaryCache, localBinaryStoreCachesSize, cacheEntrySizeLimitToUse, workingDirectory, binaryPath, append, removeBeforeWrite, alwaysWriteFile);
	}

	@Override
	public boolean contains(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
		// A null path counts as absent rather than failing.
		if (binaryPath == null) {
			return false;
		}

		if (binaryCache.containsKey(binaryPath)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("[workDir=" + workDirStringForTrace +"] contains: return true - found in binaryCache; binaryPath = " + binaryPath);
			}
			return true;
		} else {
			File binaryFile = getBinaryFile(binaryPath);
			// Only a regular file counts, so a directory at this path gives false.
			boolean fileFound = binaryFile.isFile();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("[workDir=" + workDirStringForTrace +"] contains: return " + fileFound + "; binaryPath = " + binaryPath + "; file = " + binaryFile.getAbsolutePath());
			}
			return fileFound;
		}
	}

	@Override
	public boolean remove(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
		if (binaryPath == null) {
			return false;
		}

		// The cache entry and the file are both removed, and the result is true if either existed.
		CacheBinaryData removedValue = binaryCache.remove(binaryPath);
		long removedValueSize = removedValue != null ? removedValue.getLength() : -1L;
		// Only a positive size is subtracted from the shared counter; -1 marks a missing cache
		// entry.
		if (removedValueSize > 0L) {
			addToBinaryCacheSize(-removedValueSize);
		}
		final boolean binaryCacheValueRemoved = removedValue != null;

		boolean fileRemoved = removeFile(binaryPath);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] remove: "
					+ "removedInBinaryCache=" + binaryCacheValueRemoved
					+ ", fileRemoved=" + fileRemoved
					+ " for binaryPath = " + binaryPath
					+ "; size was " + removedValueSize);
		}
		return binaryCacheValueRemoved || fileRemoved;
	}

	private boolean removeFile(final BinaryPath binaryPath) {
		boolean deleted = false;

		FileSystem fileSystem = FileSystems.getDefault();
		// Resolves the path against the absolute working directory.
		Path filePath = fileSystem.getPath(workingDirectory.getAbsolutePath(), binaryPath.getStringPath());

		// Only regular files are deleted; the warnings for a directory or another file type are
		// written only when debug tracing is on.
		if (Files.isRegularFile(filePath)) {
			deleted = deleteFileWithRetry(filePath);
		} else if (Tracer.isDebugEnabled()) {
			if (Files.isDirectory(filePath)) {
				Tracer.warn("removeFile: Attempt to delete directory " + filePath);
			} else if (Files.exists(filePath)) {
				Tracer.warn("removeFile: not a regular file: " + filePath);
			}
		}

		return deleted;
	}

	/**
	 * Tries to delete the file up to {@link #RETRIES_FILE_DELETE} times, waiting some milliseconds
	 * between the attempts and freeing memory after the second failed attempt.
	 */
	private boolean deleteFileWithRetry(Path filePath) {
		// Makes up to RETRIES_FILE_DELETE (3) attempts, with indexes 0, 1 and 2. Each failure is
		// followed by a 100 ms sleep, the last one included, and IBISUtilsHandler.freeMemory(0)
		// runs only after the second failure (index 1).
		boolean deleted;
		int retryIndex = 0;
		do {
			deleted = deleteFile(filePath, retryIndex);
			if (!deleted) {
				sleepThread(100);
				if (retryIndex == 1) {
					IBISUtilsHandler.freeMemory(0);
				}
			}
		} while (!deleted && (++retryIndex < RETRIES_FILE_DELETE));
		return deleted;
	}

	private boolean deleteFile(Path filePath, int retryIndex) {
		boolean deleted = false;
		try {
			Files.delete(filePath);
			deleted = true;
		} catch (IOException e) {
			// Only the last attempt, index 2, logs a warning; earlier failures go to debug only.
			if (retryIndex == RETRIES_FILE_DELETE - 1) {
				Tracer.warn("[workDir=" + workDirStringForTrace +"] deleteFile: error deleting file " + filePath, e);
			} else {
				// Avoid extensive trace
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("[workDir=" + workDirStringForTrace +"] deleteFile" + (retryIndex > 0 ? " (retry " + retryIndex + ")" : "") +
							": error deleting file " + filePath, e);
				}
			}
		}
		return deleted;
	}

	@Override
	public void removeDirectoryIfEmpty(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] removeDirectoryIfEmpty: "
					+ "binaryPath = " + binaryPath);
		}
		boolean removed = removeDirectoryIfEmptyLocked(binaryPath);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] removeDirectoryIfEmpty(): removed = " + removed);
		}
	}

	/**
	 * Holds the per-path lock while checking for and deleting the directory. Returns true whenever
	 * the directory existed and the delete helper returned without throwing. Any exception is
	 * logged and turned into false, and the finally block always releases the lock.
	 */
	private boolean removeDirectoryIfEmptyLocked(final BinaryPath binaryPath) {
		File directory = getBinaryFile(binaryPath);
		Lock lock = lockingStrategy.getLock(binaryPath);
		lock.lock();
		try {
			if (!directory.exists()) {
				return false;
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("[workDir=" + workDirStringForTrace +"] removeDirectoryIfEmptyLocked(): remove directory '" + directory + "'");
			}
			NioFileUtils.deleteDirectoryIfEmpty(Paths.get(directory.getPath()));
			return true;
		} catch (Exception e) {
			Tracer.warn("removeDirectoryIfEmptyLocked()", e);
			return false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long lastModified(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
		// Returns -1 for a null path and for an entry found neither in the cache nor as a regular
		// file.
		if (binaryPath == null) {
			return -1;
		}

		// A cached entry reports its own timestamp rather than the file's.
		CacheBinaryData cacheBinaryData = binaryCache.get(binaryPath);
		if (cacheBinaryData != null) {
			return cacheBinaryData.getLastModified();
		} else {
			File file = getBinaryFile(binaryPath);
			if (file.isFile()) {
				return file.lastModified();
			} else {
				return -1;
			}
		}
	}

	@Override
	public long length(final EnumSet<BinaryStore.Flag> flags, final BinaryPath binaryPath) {
		if (binaryPath == null) {
			return -1;
		}

		// A cached entry reports its stored length; otherwise the file length is used, and -1
		// means absent.
		CacheBinaryData cacheBinaryData = binaryCache.get(binaryPath);
		if (cacheBinaryData != null) {
			return cacheBinaryData.getLength();
		} else {
			File file = getBinaryFile(binaryPath);
			if (file.isFile()) {
				return file.length();
			} else {
				return -1;
			}
		}
	}

	@Override
	public Collection<BinaryPath> getBinaryPaths(final EnumSet<BinaryStore.Flag> flags) {
		// A set, so a path that is both cached and on disk is listed once.
		Collection<BinaryPath> paths = new HashSet<BinaryPath>();
		paths.addAll(binaryCache.keySet());

		try {

			final Path workDirAbsPath = Paths.get(workingDirectory.getPath()).toAbsolutePath();
			// Number of characters to cut off an absolute file path to make it relative. Example:
			// work dir "/w" gives 2 + 1 = 3, so "/w/a/b" becomes "a/b"; a work dir already ending
			// in the separator adds 0.
			final int workDirPrefixLength = workDirAbsPath.toString().length() +
					(workDirAbsPath.toString().endsWith(File.separator) ? 0 : 1);

			FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					// The relative string keeps the platform separator, so on Windows it holds
					// backslashes.
					String pathRelativeToWorkDir = file.toAbsolutePath().toString().substring(workDirPrefixLength);
					paths.add(BinaryPath.binaryPath(pathRelativeToWorkDir));
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					// A file that cannot be visited is logged and skipped, so the walk goes on.
					Tracer.error("[workDir=" + workDirStringForTrace +"] getBinaryPaths: error visiting file " + file, exc);
					return FileVisitResult.CONTINUE;
				}
			};

			Files.walkFileTree(workDirAbsPath, visitor);
		} catch(IOException e) {
			// If the walk fails, the error is logged and whatever paths were collected so far are
			// returned.
			Tracer.error("[workDir=" + workDirStringForTrace +"] getBinaryPaths:", e);
		}
		return paths;
	}

	@Override
	public Collection<BinaryPath> getBinaryPathsByPrefix(EnumSet<BinaryStore.Flag> flags, final BinaryPath prefixPath) {
		// Without a '/', there is no directory to narrow the walk to, so the superclass handles
		// the call.
		int lastSeparatorIndex = prefixPath.getStringPath().lastIndexOf("/");
		if (lastSeparatorIndex == -1) {
			return super.getBinaryPathsByPrefix(flags, prefixPath);
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] getBinaryPathsByPrefix: "
					+ "prefixPath = " + prefixPath);
		}

		// Walks only the directory part of the prefix. Example: prefix "a/b/c" walks workDir/a/b
		// and keeps files whose relative path starts with "a/b/c".
		String directoryPrefix = prefixPath.getStringPath().substring(0, lastSeparatorIndex);
		// On a backslash file system, the '/' separators are converted so the path matches the
		// platform's form.
		if (File.separator.equals("\\")) {
			directoryPrefix = directoryPrefix.replaceAll("/", "\\\\");
		}
		Path baseDir = Paths.get(workingDirectory.getPath(), directoryPrefix);
		// When that directory does not exist on disk, only cached keys can match.
		if (!Files.isDirectory(baseDir)) {
			Collection<BinaryPath> result = filterBinaryPathsByPrefix(binaryCache.keySet(), prefixPath);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("[workDir=" + workDirStringForTrace +"] getBinaryPathsByPrefix: result.size = " + result.size() +
						" (corresponding to matching binaryCache entries)");
			}
			return result;
		}
		final Collection<BinaryPath> paths = new HashSet<BinaryPath>();
		for (BinaryPath binaryPath : binaryCache.keySet()) {
			if (binaryPath.getStringPath().startsWith(prefixPath.getStringPath())) {
				paths.add(binaryPath);
			}
		}
		try {
			// Prefix in platform separator form, so it can be compared with the relative path
			// strings the walk produces.
			final String prefixPathWithFileSeparator = File.separator.equals("\\") ?
					prefixPath.getStringPath().replaceAll("/", "\\\\") : prefixPath.getStringPath();

			final Path workDirAbsPath = Paths.get(workingDirectory.getPath()).toAbsolutePath();
			final int workDirPrefixLength = workDirAbsPath.toString().length() +
					(workDirAbsPath.toString().endsWith(File.separator) ? 0 : 1);

			FileVisitor<? super Path> visitor = new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					String pathRelativeToWorkDir = file.toAbsolutePath().toString().substring(workDirPrefixLength);
					if (pathRelativeToWorkDir.startsWith(prefixPathWithFileSeparator)) {
						paths.add(BinaryPath.binaryPath(pathRelativeToWorkDir));
					}
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					Tracer.error("[workDir=" + workDirStringForTrace +"] getBinaryPathsByPrefix: error visiting file " + file, exc);
					return FileVisitResult.CONTINUE;
				}
			};

			Files.walkFileTree(baseDir, visitor);
		} catch(IOException e) {
			Tracer.error("[workDir=" + workDirStringForTrace +"] getBinaryPathsByPrefix:", e);
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] getBinaryPathsByPrefix: result.size = " + paths.size());
		}
		return paths;
	}

	public long cacheEntrySizeLimit() {
		return cacheEntrySizeLimit;
	}

	public void move(BinaryPath source, BinaryPath target) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("[workDir=" + workDirStringForTrace +"] Move " + source + " to " + target);
		}
		// The cache entry is moved before the file, so it moves even when the source file is
		// missing.
		CacheBinaryData data = binaryCache.remove(source);
		if (data != null){
			binaryCache.put(target, data);
		}

		Path sourcePath = getPath(source);
		// A missing source file only logs a warning and returns without throwing.
		if (!Files.isRegularFile(sourcePath)) {
			Tracer.warn("[workDir=" + workDirStringForTrace +"] Cannot move file: source file does not exist: " + sourcePath);
			return;
		}
		Path targetPath = getPath(target);
		try {
			// An atomic move is tried only when the target is not already a regular file. If the
			// platform refuses it, or the target exists, the file is moved with REPLACE_EXISTING
			// instead.
			if (!Files.isRegularFile(targetPath)) {
				try {
					Files.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE);
					return;
				} catch (AtomicMoveNotSupportedException e) {
					Tracer.warn("[workDir=" + workDirStringForTrace +"] Atomic move failed, try non-atomic move... (source: " + sourcePath + ", target: " + target + ")", e);
				}
			}
			Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
		} catch (NoSuchFileException ex) {
			Path sourcePathParent = sourcePath.getParent();
			String errMsg;
			if (Files.exists(sourcePathParent)) {
				errMsg = "source file does not exist anymore: " + sourcePath;
			} else {
				errMsg = "source file directory does not exist anymore: " + sourcePathParent;
			}
			Tracer.error("[workDir=" + workDirStringForTrace +"] Error moving file: " + errMsg, ex);
			throw new IOException(errMsg, ex);
		}
	}

	private Path getPath(BinaryPath binaryPath) {
		return Paths.get(workingDirectory.getPath(), binaryPath.getStringPath());
	}

	private File getBinaryFile(BinaryPath binaryPath) {
		return new File(workingDirectory, binaryPath.getStringPath());
	}

	@Override
	protected IBISTracer getTracer() {
		return Tracer;
	}

	@Override
	protected void renameLastPathSegmentInBinaryPathsInternal(EnumSet<BinaryStore.Flag> flags,
															  BinaryPath prefixOfBinaryPathsToBeRenamed, String newNameForLastPathSegment) throws IOException {

		// The new prefix is computed by the superclass helper. Cache keys are renamed first, then
		// the file or directory on disk.
		String prefixStringOfBinaryPathsToBeRenamed = prefixOfBinaryPathsToBeRenamed.getStringPath();
		String newPrefix = getNewPrefixForRenameLastPathSegment(prefixStringOfBinaryPathsToBeRenamed, newNameForLastPathSegment);

		renameLastPathSegmentInBinaryCache(prefixStringOfBinaryPathsToBeRenamed, newPrefix);

		renameLastPathSegmentInFileSystem(prefixStringOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
	}

	private void renameLastPathSegmentInFileSystem(String prefixStringOfBinaryPathsToBeRenamed,
			String newPrefix) throws IOException {
		// Renames the single path on disk, which moves every file beneath it. The new last name
		// comes in as the second argument, and nothing happens if the source is missing.
		Path source = Paths.get(workingDirectory.getPath(), prefixStringOfBinaryPathsToBeRenamed);
		if (Files.exists(source)) {
			Files.move(source, source.resolveSibling(newPrefix), StandardCopyOption.ATOMIC_MOVE);
		}
	}

	private void renameLastPathSegmentInBinaryCache(String prefixStringOfBinaryPathsToBeRenamed, String newPrefix) {
		for (BinaryPath binaryPath : binaryCache.keySet()) {
			String binaryPathStringPath = binaryPath.getStringPath();
			// Only the first, literal occurrence of the prefix is replaced; the quoting stops
			// regex characters in paths from being interpreted.
			if (binaryPathStringPath.startsWith(prefixStringOfBinaryPathsToBeRenamed)) {
				String newBinaryPathString = binaryPathStringPath.replaceFirst(
						Pattern.quote(prefixStringOfBinaryPathsToBeRenamed),
						Matcher.quoteReplacement(newPrefix));
				CacheBinaryData data = binaryCache.remove(binaryPath);
				if (data != null){
					binaryCache.put(BinaryPath.binaryPath(newBinaryPathString), data);
				}
			}
		}
	}

	/**
	 * Sleeps for the given time; an interrupt is caught and dropped, so the caller carries on.
	 */
	public static void sleepThread(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// ignored
		}
	}

	@Override
	public String toString() {
		return "[LocalBinaryStore " + workDirStringForTrace + "]";
	}

}
