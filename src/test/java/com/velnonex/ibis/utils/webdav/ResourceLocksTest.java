/*
 * Tests that a ResourceLocks path lock belongs to one owner until that owner releases it.
 */
package com.velnonex.ibis.utils.webdav;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResourceLocksTest {

    @Test
    void lockExcludesOtherOwnersOnPathAncestorsAndDescendantsUntilUnlocked() {
        ResourceLocks locks = new ResourceLocks();
        assertTrue(locks.lock("/Root/folder", "a"));
        // A second lock by the same owner succeeds, and the trailing slash names the same folder.
        assertTrue(locks.lock("/Root/folder/", "a"));
        assertFalse(locks.lock("/Root/folder", "b"));
        assertFalse(locks.lock("/Root/folder/file.xml", "b"));
        assertFalse(locks.lock("/Root", "b"));
        // "/Root/folder2" only shares a string prefix with "/Root/folder", so it is not a
        // descendant.
        assertTrue(locks.lock("/Root/folder2", "b"));
        // An unlock by an owner that does not hold the lock leaves it held, as the next assertion
        // shows.
        locks.unlock("/Root/folder", "b");
        assertFalse(locks.lock("/Root/folder/file.xml", "c"));
        locks.unlock("/Root/folder", "a");
        assertTrue(locks.lock("/Root/folder/file.xml", "c"));
    }
}
