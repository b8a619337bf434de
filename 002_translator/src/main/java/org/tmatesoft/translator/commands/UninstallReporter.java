/*
 * Prints uninstall results to the console. Git repository directories come in through addRemoved
 * and addAlreadyRemoved and are collected into two insertion-ordered sets. reportRemoved later
 * prints each non-empty set under a heading whose wording depends on the remove-config option and
 * on the set's size. The Subversion reports print the root directory of the process config
 * resolved in the constructor.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.RepositoryLayout;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class UninstallReporter implements UninstallListener {

    private final ConsoleReporter output;
    private final UninstallOptions options;
    private final ProcessConfig repository;

    /**
     * Both sets keep first-add order and drop duplicate directories, so a repository added twice
     * is listed once.
     */
    private final Set<File> alreadyRemoved;
    private final Set<File> removed;

    public UninstallReporter(ConsoleReporter output, UninstallOptions options) {
        this.output = output;
        this.options = options;
        ProcessConfig configStorage;
        // If resolving the config file throws a TranslatorException, the constructor falls back to
        // the absolute form of the same path. This way, construction does not fail with that
        // exception.
        try {
            configStorage = ProcessConfig.forFile(options.getConfigFile());
        } catch (TranslatorException e) {
            configStorage = ProcessConfig.forAbsoluteFile(options.getConfigFile().getAbsoluteFile());
        }
        repository = configStorage;

        this.alreadyRemoved = new LinkedHashSet<File>();
        this.removed = new LinkedHashSet<File>();
    }

    public ConsoleReporter getOutput() {
        return output;
    }

    public UninstallOptions getOptions() {
        return options;
    }

    public ProcessConfig getRepository() {
        return repository;
    }

    public void beginReport() {
        output.printVersion();
        output.printEmptyLine();
    }

    public void addRemoved(RepositoryLayout layout) {
        removed.add(layout.getDirectory());
    }

    public void addAlreadyRemoved(RepositoryLayout layout) {
        alreadyRemoved.add(layout.getDirectory());
    }

    public void reportRemoved() {
        final String productName = ProductInfo.getInstance().getName();

        // An empty set prints nothing at all, not even a blank line.
        if (!removed.isEmpty()) {
            // One collected directory yields "repository"; two or more yield "repositories".
            final String word = removed.size() == 1 ? "repository" : "repositories";
            // With remove-config set, the heading says files and configuration options were
            // removed; otherwise it says only hooks were.
            if (getOptions().isRemoveConfig()) {
                output.printFormatted("%s files and configuration options have been removed from Git %s:", productName, word);
            } else {
                output.printFormatted("%s hooks have been removed from Git %s:", productName, word);
            }
            for (File file : removed) {
                output.printIndented(String.valueOf(file));
            }
            output.printEmptyLine();
        }

        // The already-removed list is printed after the removed list, with the same wording rules.
        if (!alreadyRemoved.isEmpty()) {
            final String word = alreadyRemoved.size() == 1 ? "repository" : "repositories";
            if (getOptions().isRemoveConfig()) {
                output.printFormatted("%s files and configuration options have been already removed from Git %s:", productName, word);
            } else {
                output.printFormatted("%s hooks have been already removed from Git %s:", productName, word);
            }
            for (File file : alreadyRemoved) {
                output.printIndented(String.valueOf(file));
            }
            output.printEmptyLine();
        }
    }

    public void warnSkipped() {
        output.printFormatted("WARNING: Skipping Git repositories; configuration file is missing.");
        output.printEmptyLine();
    }

    public void reportSubversionRemoved() {
        final String productName = ProductInfo.getInstance().getName();
        if (getOptions().isRemoveConfig()) {
            output.printFormatted("%s files and configuration options have been removed from Subversion repository:", productName);
        } else {
            output.printFormatted("%s hooks have been removed from Subversion repository:", productName);
        }
        // String.valueOf prints "null" if the root directory is null.
        output.printIndented(String.valueOf(getRepository().getRootDir()));
    }

    public void reportSubversionAlreadyRemoved() {
        final String productName = ProductInfo.getInstance().getName();
        if (getOptions().isRemoveConfig()) {
            output.printFormatted("%s files and configuration options have been already removed from Subversion repository:", productName);
        } else {
            output.printFormatted("%s hooks have been already removed from Subversion repository:", productName);
        }
        output.printIndented(String.valueOf(getRepository().getRootDir()));
    }

    /**
     * Intentionally does nothing; all output happens in the other report methods.
     */
    public void endReport() {
    }

    public void reportOutOfSync() {
        output.printEmptyLine();
        output.printFormatted("Subversion and Git are no longer kept in sync.");
    }
}
