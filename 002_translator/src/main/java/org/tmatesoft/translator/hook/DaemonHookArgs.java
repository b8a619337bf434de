/*
 * Parses the diagnostics hook's command line against the option set that HookDiagnostics declares.
 * It requires a repository unless noop is given. It turns option values into a repository
 * directory, a repeat count and a wait time, and falls back to the HookDiagnostics defaults when a
 * number is absent or malformed.
 */
package org.tmatesoft.translator.hook;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * <code>DaemonHookArgs</code> is the descriptor of daemon-based hook options and arguments.
 */
public class DaemonHookArgs extends ArgumentParser {
    public DaemonHookArgs(CommandArgs commandArgs) throws TranslatorException {
        super(commandArgs);
    }

    @Override
    protected Option createOption(String name, boolean eq) {
        // Option names are resolved against the shared HookDiagnostics.OPTIONS set, not a set of
        // this parser's own.
        return createOption(name, eq, HookDiagnostics.OPTIONS.getOptions());
    }

    @Override
    protected void validate() throws UsageException {
        // With noop, HookDiagnostics.run returns before it reads the repository, so only then may
        // the repository option be absent.
        final boolean canSkipRepository = hasOption(HookDiagnostics.REPOSITORY_OPTION) ||
                hasOption(HookDiagnostics.NOOP_OPTION);
        if (!canSkipRepository) {
            reportMissingOption(HookDiagnostics.REPOSITORY_OPTION);
        }
    }

    public File getRepositoryDir() {
        final String path = getValue(HookDiagnostics.REPOSITORY_OPTION);
        // A relative path resolves against the process working directory.
        return new File(path).getAbsoluteFile();
    }

    final int getTimes() {
        final String times = getValue(HookDiagnostics.TIMES_OPTION);
        // An absent value yields DEFAULT_TIMES (8) silently, and a malformed one such as "abc" is
        // logged and also yields 8. Zero or negative numbers pass through unchanged.
        if (times != null) try {
            return Integer.parseInt(times);
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().log(e);
            return HookDiagnostics.DEFAULT_TIMES;
        }
        return HookDiagnostics.DEFAULT_TIMES;
    }

    final int getWaitMinutes() {
        final String wait = getValue(HookDiagnostics.WAIT_OPTION);
        // Same fallback as getTimes, with DEFAULT_WAIT_MINUTES (30) for an absent or unparsable
        // value.
        if (wait != null) try {
            return Integer.parseInt(wait);
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().log(e);
            return HookDiagnostics.DEFAULT_WAIT_MINUTES;
        }
        return HookDiagnostics.DEFAULT_WAIT_MINUTES;
    }

    final int getWaitMillis() {
        // Converts minutes to milliseconds in int arithmetic, so the default 30 gives 30 * 60 *
        // 1000 = 1,800,000.
        return getWaitMinutes() * 60 * 1000;
    }
}
