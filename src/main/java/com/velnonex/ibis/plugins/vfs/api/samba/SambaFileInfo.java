/*
 * Immutable entry-type, size and write-time snapshot held in SambaFile's caches.
 */
package com.velnonex.ibis.plugins.vfs.api.samba;

public record SambaFileInfo(boolean isDirectory, long endOfFile, long lastWriteTime, boolean isFileExists) {
}
