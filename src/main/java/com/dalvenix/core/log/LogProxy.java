/*
 * Collects formatted log lines in one shared buffer and appends them to a file under a settable
 * root and sub-folder. write adds a timestamped line and flushes once the buffer reaches the size
 * limit; resetRoot and resetLogPath flush first, so lines already buffered land in the old file.
 * Every member locks on the class.
 */
package com.dalvenix.core.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Buffers log lines and writes them to the log file under root + log path. The buffer is written
 * when it grows large and on {@link #flushToDisk()}.
 */
public class LogProxy {
    private static final String FILE_NAME = "app.log";
    private static final int FLUSH_SIZE = 16 * 1024;
    /**
     * Indexed by Android's priority constants, VERBOSE 2 to ASSERT 7, so Log.WARN (5) prints W;
     * the first two characters fill the unused 0 and 1.
     */
    private static final String LEVELS = "??VDIWEA";

    private static final StringBuilder sBuffer = new StringBuilder();
    private static String sRoot = System.getProperty("java.io.tmpdir");
    private static String sLogPath = "logs";

    public static synchronized void resetRoot(String root) {
        flushToDisk();
        sRoot = root;
    }

    public static synchronized void resetLogPath(String logPath) {
        flushToDisk();
        sLogPath = logPath;
    }

    static synchronized File getLogFile() {
        return new File(new File(sRoot, sLogPath), FILE_NAME);
    }

    static synchronized void write(int priority, String tag, String msg) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        sBuffer.append(time).append(' ').append(LEVELS.charAt(priority)).append('/').append(tag)
            .append(": ").append(msg).append('\n');
        if (sBuffer.length() >= FLUSH_SIZE) {
            flushToDisk();
        }
    }

    /** Appends what is buffered to the log file. */
    public static synchronized void flushToDisk() {
        if (sBuffer.length() == 0) {
            return;
        }
        File file = getLogFile();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(sBuffer.toString());
            // The buffer is emptied only after a successful write, so on IOException its lines
            // stay and go out with the next flush.
            sBuffer.setLength(0);
        } catch (IOException e) {
            Log.e("LogProxy", "cannot write " + file, e);
        }
    }
}
