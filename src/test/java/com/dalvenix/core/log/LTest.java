/*
 * Checks the file logger end to end. The log root is redirected to a JUnit temporary folder,
 * messages are written at several levels, and the file is read only after an explicit flush. The
 * assertions pin down the line format (level letter, tag, message), printf-style formatting,
 * filtering by level, and stack traces appended after error lines.
 */
package com.dalvenix.core.log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesFormattedLinesAndStacksToTheLogFileOnFlush() throws Exception {
        LogProxy.resetRoot(tmp.getRoot().getPath());
        LogProxy.resetLogPath("/app/logs");
        L.setLogEnable(true);
        L.setLogLevel(4);
        String path = L.getAbsLogPath();
        // The absolute path joins the reset root and the reset log directory, followed by a file
        // name.
        assertTrue(path.startsWith(tmp.getRoot().getPath() + "/app/logs/"));

        L.info("Tag", "count %d of %s", 3, "x");
        // Passing this as the tag yields the class's simple name, and a message with no arguments
        // is written as is, so its percent sign survives.
        L.info(this, "100% kept");
        // Debug falls below the level set above, so this line is never written.
        L.debug("Tag", "below the level");
        L.error("Tag", "failed %s", "now", new IllegalStateException("boom"));
        L.error("Tag", new IllegalArgumentException("bad"));
        // Nothing reaches the disk before the flush; the file does not even exist yet.
        assertFalse(Files.exists(Paths.get(path)));
        LogProxy.flushToDisk();

        String log = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("I/Tag: count 3 of x\n"));
        assertTrue(log, log.contains("I/LTest: 100% kept\n"));
        assertFalse(log, log.contains("below the level"));
        assertTrue(log, log.contains("E/Tag: failed now\njava.lang.IllegalStateException: boom"));
        assertTrue(log, log.contains("java.lang.IllegalArgumentException: bad"));
        // The first and last positions of the message are equal, so it was written exactly once.
        assertEquals(log, log.indexOf("count 3"), log.lastIndexOf("count 3"));
    }
}
