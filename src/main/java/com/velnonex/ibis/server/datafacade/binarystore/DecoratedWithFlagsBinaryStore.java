/*
 * Gives a BinaryStore view that carries a fixed set of flags and forwards each call to an
 * AbstractBinaryStore. Flag-aware methods pass the held set as their first argument, and the
 * delegate gets null when no flags were given. withFlags merges further flags into a copy and asks
 * the delegate to build the new view, so a decorator's own flags never change after construction.
 * clear and the lifecycle calls are forwarded without any flags.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.lifecyle.LifecycleStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;

public final class DecoratedWithFlagsBinaryStore implements BinaryStore {

    private final AbstractBinaryStore delegate;
    /**
     * Null when no flags were given, otherwise a non-empty set.
     */
    private final EnumSet<Flag> flags;

    /**
     * Decorates the given binary store with the given flags; no flags are kept as null.
     */
    public DecoratedWithFlagsBinaryStore(final AbstractBinaryStore binaryStore, final Flag... flags) {
        // A null array and an empty array are treated the same and leave the flags null.
        if (flags == null || flags.length == 0) {
            this.flags = null;
        } else {
            // EnumSet drops duplicates, so (SKIP_REMOTE_LOOKUP, SKIP_REMOTE_LOOKUP) gives a set
            // with one element.
            this.flags = EnumSet.noneOf(Flag.class);
            Collections.addAll(this.flags, flags);
        }
        this.delegate = binaryStore;
    }

    /**
     * Returns the held set itself, or null when the decorator has no flags.
     */
    public EnumSet<Flag> getFlags() {
        return this.flags;
    }

    @Override
    public BinaryStore withFlags(final Flag... flags) {
        // With no new flags, this decorator is returned unchanged.
        if (flags != null && flags.length != 0) {
            if (this.flags == null) {
                return delegate.withFlags(flags);
            } else {
                // Copies the set before adding to it, so this decorator keeps its flags. For
                // example, if it holds {SKIP_REMOTE_LOOKUP}, withFlags(SKIP_REMOTE_REMOVE) asks
                // the delegate for a view with both flags.
                final EnumSet<Flag> newFlags = EnumSet.copyOf(this.flags);
                Collections.addAll(newFlags, flags);
                return delegate.withFlags(newFlags.toArray(new Flag[newFlags.size()]));
            }
        }
        return this;
    }

    @Override
    public AbstractBinaryStore getUndecoratedBinaryStore() {
        // The return type is narrowed to AbstractBinaryStore, so callers get the flag-aware
        // overloads without a cast.
        return delegate;
    }

    @Override
    public InputStream getInputStream(BinaryPath binaryPath) throws IOException {
        // Every data method below passes the held flags, which may be null, along with its own
        // arguments.
        return delegate.getInputStream(this.flags, binaryPath);
    }

    @Override
    public Optional<InputStream> getInputStreamIfEntryExists(BinaryPath binaryPath) {
        return delegate.getInputStreamIfEntryExists(this.flags, binaryPath);
    }

    @Override
    public OutputStream getOutputStream(BinaryPath binaryPath) throws IOException {
        return delegate.getOutputStream(this.flags, binaryPath);
    }

    @Override
    public OutputStream getOutputStream(BinaryPath binaryPath, boolean append) throws IOException {
        return delegate.getOutputStream(this.flags, binaryPath, append);
    }

    @Override
    public boolean contains(BinaryPath binaryPath) {
        return delegate.contains(this.flags, binaryPath);
    }

    @Override
    public void clear() {
        // Clearing takes no flags, so flags set on this view have no effect on it.
        delegate.clear();
    }

    @Override
    public boolean remove(BinaryPath binaryPath) {
        return delegate.remove(this.flags, binaryPath);
    }

    @Override
    public void remove(Iterable<BinaryPath> binaryPaths) {
        delegate.remove(this.flags, binaryPaths);
    }

    @Override
    public void remove(BinaryPath master, int index) {
        delegate.remove(this.flags, master, index);
    }

    @Override
    public void removeDirectoryIfEmpty(BinaryPath directoryBinaryPath) {
        delegate.removeDirectoryIfEmpty(this.flags, directoryBinaryPath);
    }

    @Override
    public void removeBinaryPathsByPrefix(BinaryPath prefix) {
        delegate.removeBinaryPathsByPrefix(this.flags, prefix);
    }

    @Override
    public void renameLastPathSegmentInBinaryPaths(BinaryPath prefixOfBinaryPathsToBeRenamed, String newName) throws IOException {
        delegate.renameLastPathSegmentInBinaryPaths(this.flags, prefixOfBinaryPathsToBeRenamed, newName);
    }

    @Override
    public long lastModified(BinaryPath binaryPath) {
        return delegate.lastModified(this.flags, binaryPath);
    }

    @Override
    public long length(BinaryPath binaryPath) {
        return delegate.length(this.flags, binaryPath);
    }

    @Override
    public Collection<BinaryPath> getBinaryPaths() {
        return delegate.getBinaryPaths(this.flags);
    }

    @Override
    public Collection<BinaryPath> getBinaryPaths(BinaryPathFilter binaryPathFilter) {
        return delegate.getBinaryPaths(this.flags, binaryPathFilter);
    }

    @Override
    public Collection<BinaryPath> getBinaryPaths(BinaryPath masterWithoutDotIndex, int maxIndex) {
        return delegate.getBinaryPaths(this.flags, masterWithoutDotIndex, maxIndex);
    }

    @Override
    public Collection<BinaryPath> getBinaryPathsByPrefix(BinaryPath prefixPath) {
        return delegate.getBinaryPathsByPrefix(this.flags, prefixPath);
    }

    @Override
    public Collection<BinaryPath> getBinaryPathsBySuffix(BinaryPath suffixPath) {
        return delegate.getBinaryPathsBySuffix(this.flags, suffixPath);
    }

    @Override
    public Collection<BinaryPath> getBinaryPathsByPathPatternMatch(String pathContainingWildcards) {
        return delegate.getBinaryPathsByPathPatternMatch(this.flags, pathContainingWildcards);
    }

    @Override
    public LifecycleStatus getStatus() {
        // Lifecycle calls go straight to the shared delegate, so starting or stopping any view
        // starts or stops the underlying store.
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

}
