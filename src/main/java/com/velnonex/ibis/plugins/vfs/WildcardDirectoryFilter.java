package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.plugins.vfs.api.VFSException;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileFilter;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFile;
import com.velnonex.ibis.utils.IBISTracer;

import org.springframework.util.AntPathMatcher;

/**
 * Accepts directories whose path matches an Ant-style pattern with "/" as separator. A
 * VFSException while checking counts as a rejection.
 */
public class WildcardDirectoryFilter implements VFSFileFilter {

    private static final IBISTracer Tracer = IBISTracer
        .getTracer(WildcardDirectoryFilter.class);

    private AntPathMatcher pathMatcher;
    private String directoryPattern;

    /**
     * @param directoryPattern the directory pattern to use. Needs to be unix style or
     *            compatible with {@link AntPathMatcher}
     */
    public WildcardDirectoryFilter(String directoryPattern) {
        super();
        this.directoryPattern = directoryPattern;

        this.pathMatcher = new AntPathMatcher();
        pathMatcher.setPathSeparator(VFSFile.pathSeparator);
    }

    public boolean accept(VFSFile dir) {

        try {
            // make sure the path starts with a path separator
            String absPath = dir.getAbsolutePath();
            // Patterns are rooted at "/", so a relative path gets a leading separator before
            // matching.
            String path = absPath.startsWith(VFSFile.pathSeparator) ? absPath
                : VFSFile.pathSeparator + absPath;

            if (dir instanceof SambaFile) {
                // check if pattern starts with absolutePath
                if (directoryPattern.startsWith(path)) {
                    return false;
                }
                String directoryPatternUpdated = directoryPattern;
                if (directoryPattern.startsWith(VFSFile.pathSeparator)) {
                    directoryPatternUpdated = directoryPattern.substring(1);
                }
                int separatorIndex = directoryPatternUpdated.indexOf(VFSFile.pathSeparator);
                int endIndex = directoryPatternUpdated.endsWith(VFSFile.pathSeparator)
                    ? directoryPatternUpdated.length() - 1 : directoryPatternUpdated.length();
                directoryPatternUpdated = directoryPatternUpdated.substring(
                    separatorIndex < 0 ? endIndex : separatorIndex,
                    endIndex);
                return dir.isDirectory()
                        && pathMatcher.match(directoryPatternUpdated, path);
            }

            // if the user has specified a all pattern but no file name we assume that he means
            // all files
            if (directoryPattern.contains("**")
                    && directoryPattern.endsWith(VFSFile.pathSeparator)) {
                directoryPattern = directoryPattern.substring(0,
                    directoryPattern.lastIndexOf(VFSFile.pathSeparator));
            }
            // test against pattern
            return dir.isDirectory()
                    && pathMatcher.match(directoryPattern, path);

        } catch (VFSException e) {
            Tracer.debug(e);
        }
        return false;
    }

}
