package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.utils.SimpleValueObject;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BinaryPath")
public class BinaryPath extends SimpleValueObject<String> {

    private static final long serialVersionUID = 1L;

    public static final String SEPARATOR = "/";

    private BinaryPath() { // deserialization constructor => leave value null
    }

    /**
     * A null path throws NullPointerException inside normalizePath before the emptiness check
     * runs.
     */
    private BinaryPath( final String path) {
        super(normalizePath(path, true));
        if (path.isEmpty()) {
            throw new IllegalArgumentException("path must not be empty");
        }
    }

    public String getStringPath() {
        return getValue();
    }

    @Override
    public String toString() {
        return getValue();
    }

    public static BinaryPath binaryPath(final String path) {
        return new BinaryPath(path);
    }

    /**
     * File.separator is a backslash on Windows, and the constructor turns it into '/'. For
     * example, a guid ending in "a1b2" gives "a1/b2/<guid>" on every platform.
     */
    public static BinaryPath randomBinaryPath() {
        final String fileName = Misc.guid();
        final int length = fileName.length();
        return new BinaryPath( // two directory levels built from the last four characters of the guid
                String.valueOf(fileName.charAt(length - 4)) + fileName.charAt(length - 3) + File.separator +
                fileName.charAt(length - 2) + fileName.charAt(length - 1) + File.separator + fileName);
    }

    /**
     * Keeps the iteration order of the given collection. A null collection throws.
     */
    public static List<String> getStringPaths(final Collection<BinaryPath> paths) {
        final List<String> stringPaths = new ArrayList<>(paths.size());
        for (final BinaryPath path : paths) {
            stringPaths.add(path.getStringPath());
        }
        return stringPaths;
    }

    /**
     * Backslashes are replaced first, so a leading backslash is stripped too: "\dir\f" becomes
     * "dir/f". Only one leading slash is removed, so "//x" becomes "/x".
     */
    public static String normalizePath(String path, boolean stripLeadingSlash) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        if (path.contains("\\")) {
            path = path.replace("\\", "/");
        }
        if (stripLeadingSlash && path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Builds and returns the prefix binary path ahead of the last occurrence
     * of the given directory as a path segment of this binary path.
     *
     * @param directory the directory to look for
     * @return the prefix path including the trailing separator, or null if the directory does not occur
     */
    public BinaryPath getPrefixPathAheadOf(final String directory) {
        // The separators on both sides make only whole segments match, so a directory at the very
        // start of the path, which has no leading '/', is never found. Example: "org/dir1/sub/f"
        // with "dir1" gives idx 3 and the prefix "org/".
        final int idx = getValue().lastIndexOf(SEPARATOR + directory + SEPARATOR);
        if (idx != -1) {
            return new BinaryPath(this.getValue().substring(0, idx + 1));
        }
        return null;
    }
}
