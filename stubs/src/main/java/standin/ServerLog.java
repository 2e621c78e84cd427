// Stand-in for Paper's server API: the server log, printed and written to logs/latest.log.
package standin;

import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.logging.*;

final class ServerLog extends Handler {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final SimpleFormatter params = new SimpleFormatter();
    private final List<String> lines = new ArrayList<>();
    private Writer file;

    // Each start begins a fresh latest.log.
    ServerLog(File latest) {
        latest.getParentFile().mkdirs();
        try {
            // Opening the writer truncates any previous latest.log, so the last run's log is lost;
            // a real Paper server first archives it as a compressed file under logs.
            file = Files.newBufferedWriter(latest.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setLevel(Level.INFO);
    }

    // "[HH:mm:ss] [<thread>/<LEVEL>]: message"; a stack trace follows on lines of its own.
    @Override
    public synchronized void publish(LogRecord r) {
        if (!isLoggable(r)) return;
        int v = r.getLevel().intValue();
        String level = v >= Level.SEVERE.intValue() ? "ERROR" : v >= Level.WARNING.intValue() ? "WARN" : "INFO";
        StringWriter text = new StringWriter();
        text.append('[').append(TIME.format(LocalTime.ofInstant(r.getInstant(), ZoneId.systemDefault()))).append("] [")
                .append(Thread.currentThread().getName()).append('/').append(level).append("]: ").append(params.formatMessage(r));
        if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(text.append('\n')));
        for (String line : text.toString().split("\r?\n")) {
            System.out.println(line);
            lines.add(line);
            // Flushed per line: the plugin's incident detector tails this file.
            try {
                if (file != null) {
                    file.write(line + "\n");
                    file.flush();
                }
            } catch (IOException e) {
                reportError(null, e, ErrorManager.WRITE_FAILURE);
            }
        }
        System.out.flush();
    }

    synchronized List<String> lines() { return new ArrayList<>(lines); }

    @Override public void flush() {}

    @Override
    public synchronized void close() {
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
        }
        file = null;
    }
}
