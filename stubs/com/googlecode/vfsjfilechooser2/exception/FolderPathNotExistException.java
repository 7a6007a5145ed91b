// Stand-in for vfsjfilechooser2's FolderPathNotExistException, which the served vfsjfilechooser2 0.2.9 lacks and no
// registry serves: a folder path that does not exist.
package com.googlecode.vfsjfilechooser2.exception;

public class FolderPathNotExistException extends RuntimeException {
    public FolderPathNotExistException(String folderPath) {
        super("Folder does not exist: " + folderPath);
    }
}
