/*
 * Wraps another binary store and forwards each flag-taking operation to it, so the base class's
 * flagless final methods end up on the wrapped store as well. When built from a flag-decorated
 * store, the wrapper unwraps it and keeps its flags. It then merges those flags into every flag
 * set passed down. Lifecycle calls, the tracer and the path-filter helpers are also forwarded, so
 * the wrapper adds no state of its own beyond the captured flags.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.lifecyle.LifecycleStatus;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;

/**
 * abstract binary store "wrapper", that wraps a certain binary store by delegating each method.
 * 
 *
 */
public class AbstractBinaryStoreWrapper extends AbstractBinaryStore {

	/**
	 * The bare store that receives every forwarded call; never a flag decorator, because the
	 * constructor unwraps one.
	 */
	protected final AbstractBinaryStore delegate;
	
	/**
	 * Flags taken from a decorated delegate at construction; null when the delegate was already an
	 * AbstractBinaryStore.
	 */
	private final EnumSet<Flag> flagsFromDelegate;
	
	/**
	 * Constructor
	 * 
	 * @param delegate the delegate, must be an {@link AbstractBinaryStore} or an {@link DecoratedWithFlagsBinaryStore}
	 * 
	 * @throws IllegalArgumentException If parameter is null or of wrong type
	 */
	public AbstractBinaryStoreWrapper(final BinaryStore delegate) {
		super();
		// The AbstractBinaryStore test runs first, so passing another wrapper stores it as-is and
		// nests the chain. A null delegate fails both tests and ends in the
		// IllegalArgumentException.
		if (delegate instanceof AbstractBinaryStore) {
			this.delegate = (AbstractBinaryStore)delegate;
			this.flagsFromDelegate = null;
		}
		else if (delegate instanceof DecoratedWithFlagsBinaryStore) {
			// Unwraps the decorator so calls reach the underlying store, keeping the decorator's
			// flags to reapply on each call.
			this.delegate = ((DecoratedWithFlagsBinaryStore)delegate).getUndecoratedBinaryStore();
			this.flagsFromDelegate = ((DecoratedWithFlagsBinaryStore)delegate).getFlags();
		}
		else {
			throw new IllegalArgumentException("param must be a " + AbstractBinaryStore.class.getSimpleName()
					+ " or a " + DecoratedWithFlagsBinaryStore.class.getSimpleName());
		}
	}
	
	public AbstractBinaryStore getWrappedBinaryStore() {
		return delegate;
	}
	
	/**
	 * Unites the captured flags with the caller's flags. Example: captured {A} and caller {B} give
	 * a new set {A, B}. Captured {A} and a null caller give the captured set object itself. An
	 * empty or null captured set returns the caller's value unchanged, even null.
	 */
	private EnumSet<Flag> getCombinedFlags(EnumSet<Flag> flags) {
		if ((flagsFromDelegate == null) || flagsFromDelegate.isEmpty()) {
			return flags;
		}
		if ((flags == null) || flags.isEmpty()) {
			return flagsFromDelegate;
		}
		// The copy keeps the captured set from being altered by addAll when the caller's flags are
		// merged in.
		EnumSet<Flag> newFlags = EnumSet.copyOf(flagsFromDelegate);
		newFlags.addAll(flags);
		return newFlags;
	}
	
	
	@Override
	public LifecycleStatus getStatus() {
		// Status comes from the delegate, not from this wrapper's own lifecycle support.
		return delegate.getStatus();
	}
	
	@Override
	public void start() {
		delegate.start();
	}


	@Override
	public void stop() {
		delegate.stop();
	}
	
	
	@Override
	public BinaryStore getUndecoratedBinaryStore() {
		// Asks the delegate, so nested wrappers resolve down to the innermost undecorated store.
		return delegate.getUndecoratedBinaryStore();
	}
	
	
	
	
	@Override
	public InputStream getInputStream(EnumSet<Flag> flags, BinaryPath binaryPath)
			throws IOException {
		return delegate.getInputStream(getCombinedFlags(flags), binaryPath);
	}
	
	/**
	 * @see com.velnonex.ibis.server.datafacade.binarystore.AbstractBinaryStore#getInputStreamIfEntryExists(BinaryPath)
	 */
	@Override
	public Optional<InputStream> getInputStreamIfEntryExists(EnumSet<Flag> flags,
			BinaryPath binaryPath) {
		return delegate.getInputStreamIfEntryExists(getCombinedFlags(flags), binaryPath);
	}
	
	@Override
	public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath)
			throws IOException {
		return delegate.getOutputStream(getCombinedFlags(flags), binaryPath);
	}
	
	@Override
	public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath, boolean append)
			throws IOException {
		return delegate.getOutputStream(getCombinedFlags(flags), binaryPath, append);
	}
	
	

	/**
	 * {@inheritDoc}
	 * 
	 * In addition, does the same as {@link #contains(binaryPath)} using the given flags
	 */
	@Override
	public boolean contains(EnumSet<Flag> flags, BinaryPath binaryPath) {
		return delegate.contains(getCombinedFlags(flags), binaryPath);
	}
	
	/**
	 * Removes all binary paths in the binary store
	 * @see BinaryStore#clear()
	 */
	@Override
	public void clear() {
		// Forwarded without any flags, so the captured flags are not applied to the delegate's
		// clear.
		delegate.clear();
	}
	
	@Override
	public boolean remove(EnumSet<Flag> flags, BinaryPath binaryPath) {
		return delegate.remove(getCombinedFlags(flags), binaryPath);
	}
	
	@Override
	public void remove(EnumSet<Flag> flags, Iterable<BinaryPath> binaryPaths) {
		// The delegate's own per-path removal then runs with the already merged flags; merging
		// again would give the same set.
		delegate.remove(getCombinedFlags(flags), binaryPaths);
	}

	@Override
	public void remove(EnumSet<Flag> flags, BinaryPath master, int index) {
		delegate.remove(getCombinedFlags(flags), master, index);
	}
	
	
	
	@Override
	public void removeDirectoryIfEmpty(EnumSet<Flag> flags, BinaryPath binaryPath) {
		delegate.removeDirectoryIfEmpty(getCombinedFlags(flags), binaryPath);
	}
	
	

	
	@Override
	public long lastModified(EnumSet<Flag> flags, BinaryPath binaryPath) {
		return delegate.lastModified(getCombinedFlags(flags), binaryPath);
	}
	
	

	@Override
	public long length(EnumSet<Flag> flags, BinaryPath binaryPath) {
		return delegate.length(getCombinedFlags(flags), binaryPath);
	}

	@Override
	public Collection<BinaryPath> getBinaryPaths(EnumSet<Flag> flags) {
		return delegate.getBinaryPaths(getCombinedFlags(flags));
	}
	
	@Override
	public Collection<BinaryPath> getBinaryPaths(
			EnumSet<Flag> flags, BinaryPathFilter binaryPathFilter) {
		return delegate.getBinaryPaths(getCombinedFlags(flags), binaryPathFilter);
	}
	
	@Override
	public Collection<BinaryPath> getBinaryPaths(EnumSet<Flag> flags,
			BinaryPath masterWithoutDotIndex, int maxIndex) {
		return delegate.getBinaryPaths(getCombinedFlags(flags), masterWithoutDotIndex, maxIndex);
	}
	
	@Override
	public void removeBinaryPathsByPrefix(EnumSet<Flag> flags, BinaryPath prefixPath) {
		delegate.removeBinaryPathsByPrefix(getCombinedFlags(flags), prefixPath);
	}
	
	@Override
	public Collection<BinaryPath> getBinaryPathsByPrefix(EnumSet<Flag> flags, BinaryPath prefixPath) {
		return delegate.getBinaryPathsByPrefix(getCombinedFlags(flags), prefixPath);
	}
	
	@Override
	public Collection<BinaryPath> getBinaryPathsBySuffix(EnumSet<Flag> flags, BinaryPath suffixPath) {
		return delegate.getBinaryPathsBySuffix(getCombinedFlags(flags), suffixPath);
	}
	
	@Override
	public Collection<BinaryPath> filterBinaryPathsBySuffix(
			Collection<BinaryPath> binaryPaths, BinaryPath suffixPath) {
		// Pure filtering over the given collection; no flags are involved, so nothing is merged.
		return delegate.filterBinaryPathsBySuffix(binaryPaths, suffixPath);
	}
	
	
	@Override
	public Collection<BinaryPath> getBinaryPathsByPathPatternMatch(
			EnumSet<Flag> flags, String pathContainingWildcards) {
		return delegate.getBinaryPathsByPathPatternMatch(getCombinedFlags(flags), pathContainingWildcards);
	}

	/**
	 * 
	 * Searches all given {@link BinaryPath}s that are matching a certain path pattern.
	 * 
	 * @param binaryPaths Binary paths that should be filtered
	 * @param pathContainingWildcards Path with wildcards that defines which {@link BinaryPath}s should be matched
	 * @return Matching {@link BinaryPath}s out of given binary paths.
	 */
	@Override
	public Collection<BinaryPath> filterBinaryPathsByPatternMatch(
			Collection<BinaryPath> binaryPaths, String pathContainingWildcards) {
		return delegate.filterBinaryPathsByPatternMatch(binaryPaths, pathContainingWildcards);
	}
	
	
	@Override
	public IBISTracer getTracer() {
		// Debug output of the base class's lifecycle and removal methods goes to the delegate's
		// tracer.
		return delegate.getTracer();
	}
	
	
	@Override
	public String getNewPrefixForRenameLastPathSegment(String prefixStringOfBinaryPathsToBeRenamed, String newNameForLastPathSegment) {
		return delegate.getNewPrefixForRenameLastPathSegment(prefixStringOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
	}
	
	@Override
	public void renameLastPathSegmentInBinaryPathsInternal(EnumSet<Flag> flags,
			BinaryPath prefixOfBinaryPathsToBeRenamed, String newNameForLastPathSegment) throws IOException {
		// The argument checks in the final public rename method run on this wrapper first. Only
		// the copy-and-remove work is handed to the delegate, with merged flags.
		delegate.renameLastPathSegmentInBinaryPathsInternal(getCombinedFlags(flags), prefixOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
	}

}
