package com.velnonex.ibis.utils.webdav;

import java.util.HashMap;
import java.util.Map;

/**
 * Exclusive locks on resource paths, held by an owner while it changes them. A path is locked
 * for one owner when neither the path, nor one of its ancestors, nor one of its descendants is
 * held by another owner. Paths are slash-separated, e.g. /Root/folder/file.xml.
 */
public class ResourceLocks {

    /** path -> owner */
    private final Map<String, String> locks = new HashMap<String, String>();

    /**
     * Locks the path for the owner; returns false when another owner holds the path, an
     * ancestor or a descendant of it. The same owner may lock a path again.
     */
    public synchronized boolean lock(String path, String owner) {
        String key = normalize(path);
        for (Map.Entry<String, String> lock : locks.entrySet()) {
            if (!lock.getValue().equals(owner) && (isSameOrBelow(key, lock.getKey()) || isSameOrBelow(lock.getKey(), key))) {
                return false;
            }
        }
        locks.put(key, owner);
        return true;
    }

    /**
     * Releases the path if the owner holds it.
     */
    public synchronized void unlock(String path, String owner) {
        String key = normalize(path);
        if (owner.equals(locks.get(key))) {
            locks.remove(key);
        }
    }

    private static boolean isSameOrBelow(String path, String ancestor) {
        return path.equals(ancestor) || ancestor.equals("/") || path.startsWith(ancestor + "/");
    }

    private static String normalize(String path) {
        String result = path.startsWith("/") ? path : "/" + path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
