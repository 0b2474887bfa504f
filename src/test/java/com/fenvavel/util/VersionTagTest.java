/*
 * Checks that isOlderThan compares dot-separated parts as numbers, so 2 is below 10, and that a
 * missing part counts as zero, so 1.0, 1.0.0 and 1.0.2 against 1.0 are never older.
 */
package com.fenvavel.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTagTest {

    @Test
    public void comparesNumberByNumber() {
        VersionTag local = new VersionTag("1.0.2");
        assertTrue(local.isOlderThan(new VersionTag("1.0.10")));
        assertTrue(local.isOlderThan(new VersionTag("1.1")));
        assertTrue(local.isOlderThan(new VersionTag("2.0.0")));
        assertFalse(local.isOlderThan(new VersionTag("1.0.2")));
        assertFalse(local.isOlderThan(new VersionTag("1.0")));
        assertFalse(local.isOlderThan(new VersionTag("0.9.9")));
        assertFalse(new VersionTag("1.0").isOlderThan(new VersionTag("1.0.0")));
    }
}
