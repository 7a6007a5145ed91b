package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.lifecyle.LifecycleStatus;
import com.velnonex.ibis.server.lifecyle.LifecycleSupport;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * abstract binary store handles paths with "/" or "\" similar. Use {@link BinaryPath} as parameter.
 * An underlying implementation should always store paths with "/".
 * 
 *
 */
public abstract class AbstractBinaryStore implements BinaryStore {
	
	/**
	 * Shared by every subclass, so its output is logged under this class; getTracer() is the
	 * per-subclass tracer used by the lifecycle and remove methods.
	 */
	protected final static IBISTracer Tracer = IBISTracer.getTracer(AbstractBinaryStore.class);
	
	protected LifecycleSupport lifecycleSupport;
	
	public AbstractBinaryStore() {
		lifecycleSupport = new LifecycleSupport(this);
	}
	

	@Override
	public LifecycleStatus getStatus() {
		return lifecycleSupport.getStatus();
	}
	
	@Override
	public void start() {
		if (getTracer().isDebugEnabled()) {
			getTracer().debug("start:");
		}
		// Startup is bracketed by begin and finish even with no work in between, so the lifecycle
		// status still moves through its states.
		lifecycleSupport.beginStartup();
		
		// nothing to do here
		
		lifecycleSupport.finishStartup();
	}


	@Override
	public void stop() {
		if (getTracer().isDebugEnabled()) {
			getTracer().debug("stop:");
		}
		// Same bracketing as start(), so the status reaches the stopped state.
		lifecycleSupport.beginStop();
		
		// nothing to do here
		
		lifecycleSupport.finishStop();
	}
	
	
	
	@Override
	public final BinaryStore withFlags(Flag... flags) {
		// A null or empty flag list returns this store itself rather than a wrapper with no flags.
		if ((flags == null) || (flags.length == 0)) {
			return this;
		}
		return new DecoratedWithFlagsBinaryStore(this, flags);
	}
	
	@Override
	public BinaryStore getUndecoratedBinaryStore() {
		return this;
	}
	
	
	
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final InputStream getInputStream(BinaryPath binaryPath) throws IOException {
		// All flag-less overloads pass null flags, which hasFlag treats as no flag set.
		return getInputStream((EnumSet<Flag>)null, binaryPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getInputStream(binaryPath)} using the given flags
	 */
	abstract public InputStream getInputStream(EnumSet<Flag> flags, BinaryPath binaryPath) throws IOException;
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	final public Optional<InputStream> getInputStreamIfEntryExists(BinaryPath binaryPath) {
		return getInputStreamIfEntryExists((EnumSet<Flag>)null, binaryPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getInputStreamIfEntryExists(binaryPath)} using the given flags
	 */
	abstract public Optional<InputStream> getInputStreamIfEntryExists(EnumSet<Flag> flags, BinaryPath binaryPath);
	
	
	
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final OutputStream getOutputStream(BinaryPath binaryPath) throws IOException {
		return getOutputStream((EnumSet<Flag>)null, binaryPath);
	};
	

	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getOutputStream(binaryPath)} using the given flags
	 */
	abstract public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath) throws IOException;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final OutputStream getOutputStream(BinaryPath binaryPath, boolean append) throws IOException {
		return getOutputStream((EnumSet<Flag>)null, binaryPath, append);
	};
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getOutputStream(binaryPath, append)} using the given flags
	 */
	abstract public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath, boolean append) throws IOException;

	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean contains(BinaryPath binaryPath) {
		return contains((EnumSet<Flag>)null, binaryPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #contains(binaryPath)} using the given flags
	 */
	abstract public boolean contains(EnumSet<Flag> flags, BinaryPath binaryPath);
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	final public boolean remove(final BinaryPath binaryPath) {
		return remove((EnumSet<Flag>)null, binaryPath);
	}

	/**
	 * Removes all binary paths in the binary store
	 * @see BinaryStore#clear()
	 */
	@Override
	public void clear() {
		if (getTracer().isDebugEnabled()) {
			getTracer().debug("clear: using base implementation - iterating over all binary paths");
		}
		// Removes entries one at a time through remove(flags, path), so it costs one call per
		// stored path.
		remove(getBinaryPaths());
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #remove(binaryPath)} using the given flags
	 */
	abstract public boolean remove(EnumSet<Flag> flags, BinaryPath binaryPath);
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void remove(final Iterable<BinaryPath> binaryPaths) {
		remove((EnumSet<Flag>)null, binaryPaths);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #remove(binaryPaths)} using the given flags
	 */
	public void remove(EnumSet<Flag> flags, Iterable<BinaryPath> binaryPaths) {
		if (getTracer().isDebugEnabled()) {
			getTracer().debug("remove: binaryPaths = " + binaryPaths);
		}
		for (BinaryPath binaryPath : binaryPaths) {
			remove(flags, binaryPath);
		}
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void remove(BinaryPath master, int index) {
		remove((EnumSet<Flag>)null, master, index);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #remove(master, index)} using the given flags
	 */
	public void remove(EnumSet<Flag> flags, BinaryPath master, int index) {
		// Removes the master entry first, then master.0 up to master.(index-1); index 0 removes
		// only the master, and index 3 on "f" also removes "f.0", "f.1" and "f.2".
		remove(flags, master); // remove basic binary file
		for (int i = 0; i < index; i++) {
			BinaryPath binaryPath = BinaryPath.binaryPath(master.getStringPath() + "." + i);
			remove(flags, binaryPath);
		}
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	final public void removeDirectoryIfEmpty(BinaryPath binaryPath) {
		if (getTracer().isDebugEnabled()) {
			getTracer().debug("removeDirectoryIfEmpty: binaryPath = " + binaryPath);
		}
		removeDirectoryIfEmpty((EnumSet<Flag>)null, binaryPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #removeDirectoryIfEmpty(binaryPath)} using the given flags
	 */
	abstract public void removeDirectoryIfEmpty(EnumSet<Flag> flags, BinaryPath binaryPath);
	
	
	
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long lastModified(BinaryPath binaryPath) {
		return lastModified((EnumSet<Flag>)null, binaryPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #lastModified(binaryPath)} using the given flags
	 */
	abstract public long lastModified(EnumSet<Flag> flags, BinaryPath binaryPath);
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long length(BinaryPath binaryPath) {
		return length((EnumSet<Flag>)null, binaryPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #length(binaryPath)} using the given flags
	 */
	abstract public long length(EnumSet<Flag> flags, BinaryPath binaryPath);
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<BinaryPath> getBinaryPaths() {
		// The cast selects the flag overload; a bare null would be ambiguous with
		// getBinaryPaths(BinaryPathFilter).
		return getBinaryPaths((EnumSet<Flag>)null);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getBinaryPaths()} using the given flags
	 */
	abstract public Collection<BinaryPath> getBinaryPaths(EnumSet<Flag> flags);
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<BinaryPath> getBinaryPaths(final BinaryPathFilter binaryPathFilter) {
		return getBinaryPaths((EnumSet<Flag>)null, binaryPathFilter);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getBinaryPaths(binaryPathFilter)} using the given flags
	 */
	public Collection<BinaryPath> getBinaryPaths(final EnumSet<Flag> flags, final BinaryPathFilter binaryPathFilter) {
		// A null filter returns the store's unfiltered collection as is, not a copy.
		if (binaryPathFilter == null) {
			return getBinaryPaths(flags);
		}
		final Collection<BinaryPath> res = new LinkedList<BinaryPath>();
		for (final BinaryPath binaryPath : getBinaryPaths(flags)) {
			if (binaryPathFilter.accept(binaryPath)) {
				res.add(binaryPath);
			}
		}
		return res;
	}


	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<BinaryPath> getBinaryPaths(final BinaryPath masterWithoutDotIndex, final int maxIndex) {
		return getBinaryPaths((EnumSet<Flag>)null, masterWithoutDotIndex, maxIndex);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getBinaryPaths(masterWithoutDotIndex, maxIndex)} using the given flags
	 */
	public Collection<BinaryPath> getBinaryPaths(final EnumSet<Flag> flags, final BinaryPath masterWithoutDotIndex, final int maxIndex) {
		// maxIndex is the initial capacity, so a negative value makes the ArrayList constructor
		// throw IllegalArgumentException.
		final Collection<BinaryPath> result = new ArrayList<BinaryPath>(maxIndex);
		
		// Checks the bare master, then master.0 to master.(maxIndex-1); for "f" and maxIndex 2 it
		// probes "f", "f.0" and "f.1" and keeps only those present, in that order.
		if (contains(flags, masterWithoutDotIndex)) {
			result.add(masterWithoutDotIndex);
		}
		
		for (int i = 0; i < maxIndex; i++) {
			final String currentIndex = "." + i;
			final BinaryPath binaryPath = BinaryPath.binaryPath(masterWithoutDotIndex.getStringPath() + currentIndex);
			if (contains(flags, binaryPath)) {
				result.add(binaryPath);
			}
		}
		
		return result;
	}
	
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void removeBinaryPathsByPrefix(BinaryPath prefixPath) {
		removeBinaryPathsByPrefix((EnumSet<Flag>)null, prefixPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #removeBinaryPathsByPrefix(prefixPath)} using the given flags
	 */
	public void removeBinaryPathsByPrefix(EnumSet<Flag> flags, BinaryPath prefixPath) {
		// The path list is collected in full before any removal starts, so the loop never walks a
		// collection it is changing.
		this.remove(flags, getBinaryPathsByPrefix(flags, prefixPath));
	}
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<BinaryPath> getBinaryPathsByPrefix(BinaryPath prefixPath) {
		return getBinaryPathsByPrefix((EnumSet<Flag>)null, prefixPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getBinaryPathsByPrefix(prefixPath)} using the given flags
	 */
	public Collection<BinaryPath> getBinaryPathsByPrefix(EnumSet<Flag> flags, BinaryPath prefixPath) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getBinaryPathsByPrefix: prefixPath = " + prefixPath);
		}
		
		if (prefixPath == null) {
			// this would result in a collection containing all paths -> getBinaryPaths can be called directly
			return this.getBinaryPaths(flags);
		}
		
		final Collection<BinaryPath> result = filterBinaryPathsByPrefix(getBinaryPaths(flags), prefixPath);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getBinaryPathsByPrefix: result.size = " + result.size());
		}
		
		return result;
	}
	
	/**
	 * 
	 * Searches all given {@link BinaryPath}s starting with a certain prefix.
	 * 
	 * @param binaryPaths Binary paths that should be filtered
	 * @param prefixPath Prefix for matching {@link BinaryPath}s
	 * @return Matching {@link BinaryPath}s out of given binary paths.
	 */
	final protected Collection<BinaryPath> filterBinaryPathsByPrefix(Collection<BinaryPath> binaryPaths,
			final BinaryPath prefixPath) {
		final Collection<BinaryPath> result = new LinkedList<BinaryPath>();
		for (final BinaryPath binaryPath : binaryPaths) {
			// This is a plain string prefix test: prefix "a/b" also matches "a/bc/x", while "a/b/"
			// limits matches to entries under that folder.
			if (binaryPath.getStringPath().startsWith(prefixPath.getStringPath())) {
				result.add(binaryPath);
			}
		}
		
		return result;
	}
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<BinaryPath> getBinaryPathsBySuffix(BinaryPath suffixPath) {
		return getBinaryPathsBySuffix((EnumSet<Flag>)null, suffixPath);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getBinaryPathsBySuffix(suffixPath)} using the given flags
	 */
	public Collection<BinaryPath> getBinaryPathsBySuffix(EnumSet<Flag> flags, BinaryPath suffixPath) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getBinaryPathsBySuffix: suffixPath = " + suffixPath);
		}
		
		if (suffixPath == null) {
			// this would result in a collection containing all paths -> getBinaryPaths can be called directly
			return getBinaryPaths(flags);
		}
		
		final Collection<BinaryPath> result = filterBinaryPathsBySuffix(getBinaryPaths(flags), suffixPath);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getBinaryPathsBySuffix: result.size = " + result.size());
		}
		
		return result;
	}

	/**
	 * 
	 * Searches all given {@link BinaryPath}s ending with a certain suffix.
	 * 
	 * @param binaryPaths Binary paths that should be filtered
	 * @param suffixPath Suffix for matching {@link BinaryPath}s
	 * @return Matching {@link BinaryPath}s out of given binary paths.
	 */
	protected Collection<BinaryPath> filterBinaryPathsBySuffix(Collection<BinaryPath> binaryPaths,
			BinaryPath suffixPath) {
		final Collection<BinaryPath> result = new LinkedList<BinaryPath>();
		for (final BinaryPath binaryPath : binaryPaths) {
			// This is a plain string suffix test on the whole path, not limited to the last
			// segment.
			if (binaryPath.getStringPath().endsWith(suffixPath.getStringPath())) {
				result.add(binaryPath);
			}
		}
		
		return result;
	}
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<BinaryPath> getBinaryPathsByPathPatternMatch(String regExp) {
		return getBinaryPathsByPathPatternMatch((EnumSet<Flag>)null, regExp);
	}
	
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #getBinaryPathsByPathPatternMatch(regExp)} using the given flags
	 */
	public Collection<BinaryPath> getBinaryPathsByPathPatternMatch(EnumSet<Flag> flags, String pathContainingWildcards) {
		if (pathContainingWildcards == null) {
			// this would result in a collection containing all paths -> getBinaryPaths can be called directly
			return getBinaryPaths(flags);
		}
		return filterBinaryPathsByPatternMatch(getBinaryPaths(flags), pathContainingWildcards);
	}

	/**
	 * 
	 * Searches all given {@link BinaryPath}s that are matching a certain path pattern.
	 * 
	 * @param binaryPaths Binary paths that should be filtered
	 * @param pathContainingWildcards Path with wildcards that defines which {@link BinaryPath}s should be matched
	 * @return Matching {@link BinaryPath}s out of given binary paths.
	 */
	protected Collection<BinaryPath> filterBinaryPathsByPatternMatch(Collection<BinaryPath> binaryPaths,
			String pathContainingWildcards) {
		// add '\' before all characters except those which are alphanumeric (a-z, A-Z, 0-9), SPACE or the wildcard '*'
		pathContainingWildcards = pathContainingWildcards.replaceAll("([^a-zA-Z0-9 *])", "\\\\$1");
		pathContainingWildcards = pathContainingWildcards.replace("*", ".*");
		
		final Collection<BinaryPath> result = new LinkedList<BinaryPath>();
		for (final BinaryPath binaryPath : binaryPaths) {
			// matches() needs to match against the complete path
			if (binaryPath.getStringPath().matches(pathContainingWildcards)) {
				result.add(binaryPath);
			}
		}
		
		return result;
	}
	
	
	abstract protected IBISTracer getTracer();
	
	
	
	@Override
	public final void renameLastPathSegmentInBinaryPaths(BinaryPath prefixOfBinaryPathsToBeRenamed,
			String newNameForLastPathSegment) throws IOException {
		renameLastPathSegmentInBinaryPaths((EnumSet<Flag>)null, prefixOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
	}
	
	
	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #renameLastPathSegmentInBinaryPaths(prefixOfBinaryPathsToBeRenamed, newNameForLastPathSegment)} using the given flags, too.
	 */
	public final void renameLastPathSegmentInBinaryPaths(EnumSet<Flag> flags, BinaryPath prefixOfBinaryPathsToBeRenamed,
			String newNameForLastPathSegment) throws IOException {
		// A null prefix or an unset new name makes the call do nothing instead of throwing.
		if (prefixOfBinaryPathsToBeRenamed == null || StringUtil.isNotSet(newNameForLastPathSegment)) {
			return;
		}
		
		String prefixStringOfBinaryPathsToBeRenamed = prefixOfBinaryPathsToBeRenamed.getStringPath();
		if (prefixStringOfBinaryPathsToBeRenamed.equals(newNameForLastPathSegment)
				|| prefixStringOfBinaryPathsToBeRenamed.equals(newNameForLastPathSegment + "/")
				|| prefixStringOfBinaryPathsToBeRenamed.endsWith("/" + newNameForLastPathSegment + "/")) {
			Tracer.debug("renameLastPathSegmentInBinaryPaths: newNameForLastPathSegment equals last segment of prefixOfBinaryPathsToBeRenamed ('" +
					newNameForLastPathSegment + "') - nothing to do");
			return;
		}
		
		// The prefix must name a folder ending in "/", because the new prefix is built by cutting
		// off exactly that last character.
		if (!prefixStringOfBinaryPathsToBeRenamed.endsWith("/")) {
			throw new IllegalArgumentException("The BinaryPath that should be renamed does not end with a slash " +
					"(was '" + prefixStringOfBinaryPathsToBeRenamed + "').");
		}
		// The new name must be a single segment; a separator would move entries into another
		// folder level.
		if (newNameForLastPathSegment.contains("/") || newNameForLastPathSegment.contains("\\")) {
			throw new IllegalArgumentException("The new name must not contain a file separator " +
					"(illegal string was '" + newNameForLastPathSegment + "').");
		}
		
		renameLastPathSegmentInBinaryPathsInternal(flags, prefixOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
		
	}
	
	
	protected String getNewPrefixForRenameLastPathSegment(String prefixStringOfBinaryPathsToBeRenamed, String newNameForLastPathSegment) {
		// For example, "a/b/" with new name "c" gives "a" + File.separator + "c" + File.separator,
		// which is "a/c/" where the separator is "/". A one-part prefix "b/" gives "c" +
		// File.separator.
		final String prefixWithoutLastSlash = prefixStringOfBinaryPathsToBeRenamed.substring(0, prefixStringOfBinaryPathsToBeRenamed.length() - 1);
		
		String newPrefix;
		
		if (!prefixWithoutLastSlash.contains("/")) {
			// prefixWithoutLastSlash has just one single part
			newPrefix = newNameForLastPathSegment;
		} else {
			newPrefix = prefixWithoutLastSlash.substring(0, prefixWithoutLastSlash.lastIndexOf("/")) + File.separator + newNameForLastPathSegment;
		}
		
		newPrefix += File.separator;
		return newPrefix;
	}
	
	/**
	 * Renames the last segment ("folder name") of a given BinaryPath
	 * 
	 * WARNING: This method can be inefficient for binary stores that are not based on a filesystem.
	 * 
	 */
	protected void renameLastPathSegmentInBinaryPathsInternal(EnumSet<Flag> flags,
			BinaryPath prefixOfBinaryPathsToBeRenamed, String newNameForLastPathSegment) throws IOException {
		// Each entry is copied to its new path and then removed, so memory use stays small, but
		// for non-file stores every byte is read and written once.
		final String prefixStringOfBinaryPathsToBeRenamed = prefixOfBinaryPathsToBeRenamed.getStringPath();
		final String newPrefix = getNewPrefixForRenameLastPathSegment(prefixStringOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
		
		for (final BinaryPath binaryPath : getBinaryPathsByPrefix(flags, prefixOfBinaryPathsToBeRenamed)) {
			final String binaryPathStringPath = binaryPath.getStringPath();
			// Quoting makes regex characters in the old prefix and "$" or "\" in the new prefix
			// literal; only the first, leading occurrence is replaced, so "a/b/x" becomes "a/c/x".
			final String newBinaryPathString = binaryPathStringPath.replaceFirst(Pattern.quote(prefixStringOfBinaryPathsToBeRenamed),
					Matcher.quoteReplacement(newPrefix));
			
			InputStream inputStream = getInputStream(flags, binaryPath);
			OutputStream outputStream = getOutputStream(flags, BinaryPath.binaryPath(newBinaryPathString));
			// Both streams are closed even if the copy fails; the exception then propagates before
			// remove, so the source entry is kept.
			try {
				IOUtils.copy(inputStream, outputStream);
			}
			finally {
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
			remove(flags, binaryPath);
		}
		
		// Runs once after all entries have moved, so the old folder is removed only if nothing is
		// left in it.
		removeDirectoryIfEmpty(flags, prefixOfBinaryPathsToBeRenamed);
	}

	
	/**
	 * Null flags count as no flags set, matching the null passed by every flag-less overload.
	 */
	public boolean hasFlag(EnumSet<Flag> flags, Flag flag) {
		if (flags == null) {
			return false;
		}
		return flags.contains(flag);
	}

}
