/*
 * Parses a slash-separated path into a chain of VFSPath objects, each holding one element name and
 * a parent link, and rebuilds the text from that chain. Parsing trims the input, resolves empty,
 * "." and ".." elements, drops a trailing slash and splits at the last slash. The parent is
 * created recursively through valueOf.
 */
package com.velnonex.ibis.plugins.vfs.api;

import com.velnonex.ibis.utils.IBISTracer;

public class VFSPath {

    private static final IBISTracer Tracer = IBISTracer.getTracer(VFSPath.class);

    public static final char SEPARATOR = '/';

    private String name;
    private VFSPath parent;
    private boolean isRoot;

    public VFSPath(String name) {
        parse(name);
    }

    public static VFSPath valueOf(String path) {
        return new VFSPath(path);
    }

    public VFSPath getParent(){
        return this.parent;
    }

    public String getName() {
        return name;
    }

    /**
     * A root parent adds no extra slash, so "/a" gives "/" + "a". A relative path without a parent
     * returns just its name.
     */
    public String getPath() {
        if(isRoot){
            return "/";
        }
        if (getParent() == null) {
            return name;
        }
        if (getParent().isRoot){
            return getParent().getPath() + name;
        }
        return getParent().getPath() + "/" + name;
    }

    @Override
    public String toString() {
        return getPath();
    }

    private void parse(String path) {
        path = path.trim();
        // Checked before normalize, which reads the first character and would fail on an empty
        // string.
        if ("".equals(path)) {
            throw new IllegalArgumentException("File name required.");
        }
        path = normalize(path);

        if ("/".equals(path)) {
            this.isRoot = true;
            this.name = "";
            return;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // Example "/a/b/c": the last slash at 4 gives name "c" and parent "/a/b". That recurses to
        // "b" with parent "/a", then to "a" with the root as parent.
        int i = path.lastIndexOf("/");
        if(i == -1){
            this.name = path;
        }
        else if(i == 0){
            this.name = path.substring(i + 1);
            this.parent = VFSPath.valueOf("/");
        }
        else {
            this.name = path.substring(i + 1);
            this.parent = VFSPath.valueOf(path.substring(0, i));
        }
    }

    /**
     * Removes all empty, . and .. elements from the given path.
     * @param value the path
     * @return path the fixed path
     */
    String normalize(String value) {

        StringBuffer path = new StringBuffer(value);
        // Physical start is where actual working part of path begin
        int startFirstElem = 0;
        // The leading slash of an absolute path stays outside the scan; "/" alone returns at once.
        if(path.charAt(0) == VFSPath.SEPARATOR) {
            if(path.length() == 1) {
                return path.toString();
            }
            startFirstElem = 1;
        }

        // Keep scanning the path until we reach the end
        int startElem = startFirstElem;
        int maxlen = path.length();
        while (startElem < maxlen) {
            // Locate end of path element
            int endElem = startElem;
            while(endElem < maxlen && path.charAt(endElem) != VFSPath.SEPARATOR) endElem++;

            int elemLen = endElem - startElem;
            // Doubled slashes give an empty element. Deleting the following slash and rescanning
            // from the same start turns "/a//b" into "/a/b".
            if( elemLen == 0) {
                // Zero-length element, delete
                path.delete(endElem, endElem + 1);
                maxlen = path.length();
                continue;
            }
            if( elemLen == 1 && path.charAt(startElem) == '.') {
                // "." element, delete
                path.delete(startElem, endElem + 1);
                maxlen = path.length();
                continue;
            }
            // From "/a/../b" the back scan stops at the slash at 0, deletes "a/../" and leaves
            // "/b". A ".." as the first element throws.
            if( elemLen == 2 && path.charAt(startElem) == '.' && path.charAt(startElem + 1) == '.') {
                // ".." element - remove and preceeding element
                if( startElem == startFirstElem) {
                    throw new IllegalArgumentException("Invalid path error.");
                }
                // Scan back to find start of preceeding element
                int pos = startElem-2;
                while( pos >= 0 &&  path.charAt(pos) != VFSPath.SEPARATOR) {
                    pos--;
                }
                startElem = pos + 1;
                path.delete(startElem, endElem + 1);

                maxlen = path.length();
                continue;
            }
            startElem = endElem + 1;
        }
        return path.toString();
    }
}
