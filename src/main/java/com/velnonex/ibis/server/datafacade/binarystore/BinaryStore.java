package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.lifecyle.Lifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

/**
 * Start, stop and status come from Lifecycle. Instances returned by withFlags forward those calls
 * to the underlying store.
 */
public interface BinaryStore extends Lifecycle {

    /**
     * Flags that can be used to control the BinaryStore API. They can be used in connection with
     * {@link #withFlags(Flag...)} to set the wanted Flags for performing an action.
     */
    public enum Flag {
        /**
         * Don't use in-memory storage even if available.
         */
        NO_IN_MEMORY_STORAGE,
        /**
         * Don't lookup the remote binary store.
         */
        SKIP_REMOTE_LOOKUP,
        /**
         * Don't remove from the remote binary store.
         */
        SKIP_REMOTE_REMOVE,
        /**
         * Don't remove from the remote binary store before write.
         */
        SKIP_REMOTE_REMOVE_BEFORE_WRITE,
        /**
         * Don't remove from the local binary store before write.
         */
        SKIP_REMOVE_BEFORE_WRITE,
    }

    /**
     * Returns a BinaryStore instance that contains the given flags that will lead to different
     * behavior when actions are executed via the returned instance.
     */
    public BinaryStore withFlags(Flag... flags);

    /**
     * Returns the {@link BinaryStore} implementation without decorations such as flags.
     */
    public BinaryStore getUndecoratedBinaryStore();

    /**
     * The read-tracking wrapper passes a null result through without counting it. Closing a
     * tracked stream is what releases its read counter.
     */
    public InputStream getInputStream(final BinaryPath binaryPath) throws IOException;

    /**
     * Creates and returns the input stream for the given path if the entry exists or no value in case the entry does not exist.
     *
     * @param binaryPath the binary path to retrieve the input stream from
     * @return the input stream for the given path or Optional.empty() if no such entry exists
     */
    public Optional<InputStream> getInputStreamIfEntryExists(final BinaryPath binaryPath);

    public OutputStream getOutputStream(BinaryPath binaryPath) throws IOException;

    public OutputStream getOutputStream(BinaryPath binaryPath, final boolean append) throws IOException;

    public boolean contains(final BinaryPath binaryPath);

    /**
     * The flag decorator forwards this call without its flags.
     */
    void clear();

    public boolean remove(final BinaryPath binaryPath);

    void remove(Iterable<BinaryPath> binaryPaths);

    /**
     * The flag decorator forwards this call without its flags.
     */
    void remove(final BinaryPath master, final int index);

    public long lastModified(BinaryPath binaryPath);

    public long length(final BinaryPath binaryPath);

    public Collection<BinaryPath> getBinaryPaths();

    /**
     * Filters must be Serializable because BinaryPathFilter extends it.
     */
    public Collection<BinaryPath> getBinaryPaths(BinaryPathFilter binaryPathFilter);

    /**
     * Returns a collection of binary paths belonging to the given master binary path up to the given max index.
     *
     * @param masterWithoutDotIndex the master path for which the indexed entries should be found
     * @param maxIndex the max index
     */
    public Collection<BinaryPath> getBinaryPaths(BinaryPath masterWithoutDotIndex, final int maxIndex);

    /**
     * Return a collection of binary path names starting with the given prefix binary path hierarchy.
     *
     * Example: If we have the binary paths 'org/dir1/bnp1', 'org/dir1/subdir/bnp2', 'org/dir2/bnp2' and we invoke
     * this method with the prefix path 'org/dir1/' then the path 'org/dir1/bnp1' and 'org/dir1/subdir/bnp2' will be returned.
     *
     * @param prefixPath the prefix of the binary paths to find
     * @return the collection of binary path names
     */
    public Collection<BinaryPath> getBinaryPathsByPrefix(final BinaryPath prefixPath);

    /**
     * Return a collection of binary path names matching the given path containing wildcards.
     *
     * @param pathContainingWildcards path pattern containing wildcards
     * @return the collection of binary path names
     */
    public Collection<BinaryPath> getBinaryPathsByPathPatternMatch(final String pathContainingWildcards);

    /**
     * Returns the binary paths that end with the given suffix.
     */
    public Collection<BinaryPath> getBinaryPathsBySuffix(final BinaryPath suffixPath);

    /**
     * Removes the given binary path if it is an existing directory and is empty.
     */
    void removeDirectoryIfEmpty(final BinaryPath directoryBinaryPath);

    /**
     * Removes all BinaryPaths with the given prefix. If the prefix denotes
     * a directory in the BinaryStore, everything in this directory and all of
     * its subdirectories gets removed.
     *
     * @param prefix prefix to remove
     */
    public void removeBinaryPathsByPrefix(final BinaryPath prefix);

    /**
     * Renames the last path segment of all binary paths starting with the given prefix of binary paths to a new name.
     *
     * @param prefixOfBinaryPathsToBeRenamed the prefix ahead of the last path segment of the binary path that shall be renamed
     * @param newNameForLastPathSegment the new name for the last path segment of each binary path starting with the given prefix
     */
    public void renameLastPathSegmentInBinaryPaths(final BinaryPath prefixOfBinaryPathsToBeRenamed, final String newNameForLastPathSegment) throws IOException;

}
