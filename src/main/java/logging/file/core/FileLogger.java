package logging.file.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to "dma_log.txt" in the given folder. When a line would take the file past the
 * maximum size, the file becomes "dma_log.old.txt" (replacing an older one) and a new file starts.
 */
public class FileLogger {
    public static final String LOG_FILE = "dma_log.txt";
    public static final String OLD_LOG_FILE = "dma_log.old.txt";

    private final File file;
    private final File oldFile;
    private long maxFileSize = Long.MAX_VALUE;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(final File dir) throws IOException {
        file = new File(dir, LOG_FILE);
        oldFile = new File(dir, OLD_LOG_FILE);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
    }

    public synchronized void setMaxFileSize(final long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Empties the log, the older part included.
     */
    public synchronized void reset() {
        oldFile.delete();
        try {
            new FileOutputStream(file, false).close();
        } catch (IOException ignored) {
        }
    }

    public void info(final String message, final String tag) {
        write("I", message, tag, null);
    }

    public void info(final String message, final String tag, final Throwable t) {
        write("I", message, tag, t);
    }

    public void warn(final String message, final String tag) {
        write("W", message, tag, null);
    }

    public void warn(final String message, final String tag, final Throwable t) {
        write("W", message, tag, t);
    }

    public void error(final String message, final String tag) {
        write("E", message, tag, null);
    }

    public void error(final String message, final String tag, final Throwable t) {
        write("E", message, tag, t);
    }

    /**
     * Writes the whole log, older part first, to the stream.
     */
    public synchronized void copyTo(final OutputStream out) throws IOException {
        if (oldFile.exists()) {
            Files.copy(oldFile.toPath(), out);
        }
        if (file.exists()) {
            Files.copy(file.toPath(), out);
        }
    }

    private synchronized void write(final String level, final String message, final String tag, final Throwable t) {
        final StringBuilder line = new StringBuilder(dateFormat.format(new Date()))
                .append(' ').append(level).append(' ').append(tag).append(": ").append(message).append('\n');
        if (t != null) {
            final StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        final byte[] bytes = line.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (file.length() > 0 && file.length() + bytes.length > maxFileSize) {
                oldFile.delete();
                file.renameTo(oldFile);
            }
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            }
        } catch (IOException ignored) {
        }
    }
}
