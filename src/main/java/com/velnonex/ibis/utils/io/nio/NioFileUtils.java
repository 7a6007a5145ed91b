/*
 * Lists the direct entries of a directory as paths, files or names, and deletes files or whole
 * directory trees. The three list methods share one template: AbstractDirectoryListStrategy opens
 * a DirectoryStream with the filter and hands each entry to a subclass, which converts it into the
 * list's element type. Recursive deletion walks the tree with DeleteFileVisitor, which removes
 * entries bottom-up.
 */
package com.velnonex.ibis.utils.io.nio;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.filefilter.AcceptAllFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class NioFileUtils {

    protected static final IBISTracer Tracer = IBISTracer.getTracer(NioFileUtils.class);

    public static List<Path> listPaths(Path basePath, DirectoryStream.Filter<Path> filter) throws IOException {
        final PathsDirectoryLister strategy = new PathsDirectoryLister();
        return strategy.getFilteredPaths(basePath, filter);
    }

    public static List<File> listFiles(Path baseDirectory, DirectoryStream.Filter<Path> filter) throws IOException {
        final FilesDirectoryLister strategy = new FilesDirectoryLister();
        return strategy.getFilteredPaths(baseDirectory, filter);
    }

    public static List<String> list(Path baseDirectory, DirectoryStream.Filter<Path> filter) throws IOException {
        final FileNamesDirectoryLister strategy = new FileNamesDirectoryLister();
        return strategy.getFilteredPaths(baseDirectory, filter);
    }

    public static BasicFileAttributes getBasicFileAttributes(Path path) throws IOException {
        // Symbolic links are followed, since no LinkOption is passed.
        return Files.readAttributes(path, BasicFileAttributes.class);
    }

    /**
     * Any exception, checked or unchecked, yields false, and entries deleted before the failure
     * stay deleted.
     */
    public static boolean deleteQuietly(Path dirToBeDeleted) {
        try {
            delete(dirToBeDeleted);
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }

    public static void delete(Path dirToBeDeleted) throws IOException {
        // If the path is a regular file rather than a directory, the walk visits only that file
        // and deletes it.
        Files.walkFileTree(dirToBeDeleted, new DeleteFileVisitor());
    }

    /**
     * Deletes the given directory if it is empty.
     * 
     * @param directory
     *            The directory to delete.
     * @return true if the given directory was deleted, else false.
     * @throws IOException
     *             If a problem occurred during deleting the directory.
     */
    public static boolean deleteDirectoryIfEmpty(Path directory) throws IOException {
        if(isEmptyDirectory(directory)) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("Delete empty directory: " + directory.toAbsolutePath().toString());
            }
            Files.delete(directory);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A directory is empty when it does not contain any sub-folders or files.
     * 
     * @param directory
     *            The directory to check.
     * @return true if the given directory is empty, else false.
     * @throws IOException
     *             If a problem occurred while trying to determine, if the given folder is empty.
     */
    public static boolean isEmptyDirectory(Path directory) throws IOException {
        // Files.isDirectory short-circuits, so a missing path or a regular file returns false
        // without opening a directory stream.
        return Files.isDirectory(directory) && listPaths(directory, null).isEmpty();
    }

    private abstract static class AbstractDirectoryListStrategy<T> {

        /**
         * Lists one level only, in the order the directory stream returns, which is unspecified.
         */
        public List<T> getFilteredPaths(Path basePath, DirectoryStream.Filter<Path> filter) throws IOException {
            List<T> list = new ArrayList<T>();
            // AcceptAllFilter.FILTER is used whenever the caller passes null, as isEmptyDirectory
            // does.
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(basePath, filter == null ? AcceptAllFilter.FILTER
                    : filter)) {
                for(Path path : directoryStream) {
                    addToList(path, list);
                }
            }
            catch(IOException e) {
                // Failures while opening, iterating or closing the stream are rethrown with the
                // absolute directory path in the message and the original as cause.
                throw new IOException("Could not list files from directory: " + basePath.toAbsolutePath(), e);
            }
            return list;
        }

        /**
         * Called once for each entry the filter accepts; implementations append the converted
         * entry to list.
         */
        public abstract void addToList(Path path, List<T> list);
    }

    private static class FilesDirectoryLister extends AbstractDirectoryListStrategy<File> {

        @Override
        public void addToList(Path path, List<File> list) {
            list.add(path.toFile());
        }
    }

    private static class PathsDirectoryLister extends AbstractDirectoryListStrategy<Path> {

        @Override
        public void addToList(Path path, List<Path> list) {
            list.add(path);
        }
    }

    private static class FileNamesDirectoryLister extends AbstractDirectoryListStrategy<String> {

        @Override
        public void addToList(Path path, List<String> list) {
            // Only the last name element is kept, e.g. "report.txt" for /data/in/report.txt.
            list.add(path.getFileName().toString());
        }
    }

    public static class DeleteFileVisitor implements FileVisitor<Path> {

        public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
            // Runs after all children were visited, so the directory is already empty unless one
            // of them could not be visited. The ex argument is ignored, and in that case
            // Files.delete throws, which ends the walk.
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult visitFileFailed(Path file, IOException ex) throws IOException {
            // Unreadable entries are logged and skipped instead of aborting the walk.
            Tracer.warn(ex);
            return FileVisitResult.CONTINUE;
        }

    }
}
