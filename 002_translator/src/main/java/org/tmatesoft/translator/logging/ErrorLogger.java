/*
 * Keeps one shared java.util.logging logger for the program, which writes nothing until
 * configure() gives it a level and, when toFile is set, a file handler. The engine's logger is
 * made its child, so its records are handed up to the same handlers. The log methods map onto
 * SEVERE, WARNING, INFO, FINE and FINEST and run String.format only when arguments are given.
 * createReportFile() copies the file that the last configure() opened, so it has something to copy
 * only after a successful configure().
 */
package org.tmatesoft.translator.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log. Nothing is written until configure() names a log file.
 */
public class ErrorLogger {

    /**
     * Created when the class loads; getInstance() and getLogger() both return this one object.
     */
    private static final ErrorLogger INSTANCE = new ErrorLogger();

    private final Logger logger = Logger.getLogger("org.tmatesoft.translator");
    /**
     * The engine's log, written where the program's is.
     */
    private final Logger engineLogger = Logger.getLogger("app");
    private File logFile;

    private ErrorLogger() {
        // Records aren't passed on to the root logger's console handler; only the handlers that
        // configure() adds see them.
        logger.setUseParentHandlers(false);
        // OFF drops every record until configure() sets a level.
        logger.setLevel(Level.OFF);
        // Engine records are handed up to this logger and its handlers, so they end up in the
        // program's file.
        engineLogger.setParent(logger);
    }

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Logs at the given level to <dir>/<name>.log, written to when toFile is set, and appended to
     * when append is set.
     */
    public static synchronized void configure(String name, File dir, Level level, boolean toFile, boolean append) {
        final ErrorLogger instance = getInstance();
        // Handlers from an earlier configure() are closed and removed first, so calling it again
        // switches files instead of writing to two.
        for (Handler handler : instance.logger.getHandlers()) {
            instance.logger.removeHandler(handler);
            handler.close();
        }
        // Cleared before the new handler exists, so when toFile is false or the file can't be
        // opened, createReportFile() makes an empty file instead of copying an old log.
        instance.logFile = null;
        instance.logger.setLevel(level);
        // Without toFile the level is still set, but with no handler the records go nowhere.
        if (!toFile) {
            return;
        }
        final File file = instance.logFileFor(dir, name);
        try {
            file.getParentFile().mkdirs();
            // Truncates the file unless append is set; throws IOException when, for example, the
            // directory couldn't be made or the file can't be opened.
            final FileHandler handler = new FileHandler(file.getAbsolutePath(), append);
            handler.setFormatter(new SimpleFormatter());
            // The handler lets everything through, so the logger's level alone decides what gets
            // written.
            handler.setLevel(Level.ALL);
            instance.logger.addHandler(handler);
            instance.logFile = file;
        } catch (IOException e) {
            // A log that can't be opened switches logging off instead of failing the caller.
            instance.logger.setLevel(Level.OFF);
        }
    }

    public static ErrorLogger getLogger() {
        return getInstance();
    }

    public synchronized void close() {
        for (Handler handler : logger.getHandlers()) {
            handler.close();
        }
    }

    /**
     * A new file in dir that holds the log so far, to be named in a failure report.
     */
    public File createReportFile(File dir, String prefix) {
        // For example, prefix "error" gives error-<millis>.log; the millisecond suffix keeps
        // successive reports apart.
        final File file = new File(dir, prefix + "-" + System.currentTimeMillis() + ".log");
        try {
            dir.mkdirs();
            if (logFile != null && logFile.isFile()) {
                // Flushed first so the copy also holds records still buffered in the FileHandler.
                for (Handler handler : logger.getHandlers()) {
                    handler.flush();
                }
                Files.copy(logFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                file.createNewFile();
            }
        } catch (IOException e) {
            // A failed copy is logged and the file is still returned, though it may not exist.
            log(e);
        }
        return file;
    }

    public File getLogFile() {
        return logFile;
    }

    public File logFileFor(File dir, String name) {
        return new File(dir, name + ".log");
    }

    public void log(Throwable e) {
        // With a null throwable the record has a null message and no stack trace.
        logger.log(Level.SEVERE, e == null ? null : e.getMessage(), e);
    }

    public void log(Throwable e, String format, Object... args) {
        logger.log(Level.SEVERE, format(format, args), e);
    }

    public void log(String format, Object... args) {
        logger.log(Level.INFO, format(format, args));
    }

    public void error(Throwable e) {
        log(e);
    }

    public void error(Throwable e, String format, Object... args) {
        log(e, format, args);
    }

    public void warn(String format, Object... args) {
        logger.log(Level.WARNING, format(format, args));
    }

    public void info(String format, Object... args) {
        logger.log(Level.INFO, format(format, args));
    }

    public void debug(String format, Object... args) {
        logger.log(Level.FINE, format(format, args));
    }

    public void trace(String format, Object... args) {
        logger.log(Level.FINEST, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is used as is, so a '%' in it needs no escaping; with
        // arguments, a bad pattern throws IllegalFormatException.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
