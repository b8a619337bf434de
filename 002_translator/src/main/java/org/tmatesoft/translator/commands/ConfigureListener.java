/*
 * Prints configure's console output at each stage: begin, then complete or abort. Its rollback
 * runs StorageFormat's rollback and then adds a notice naming the configured file.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * Prints the progress of configure and keeps the journal of the files it writes, to roll them
 * back when it fails.
 */
public class ConfigureListener extends StorageFormat {

    private final ConsoleReporter console;
    private final ConfigureOptions options;

    public ConfigureListener(ConsoleReporter console, ConfigureOptions options) {
        this.console = console;
        this.options = options;
    }

    public void begin() {
        console.printVersion();
        console.printEmptyLine();
        console.printFormatted("Configuring repository at '%s'...", options.getConfigFile());
    }

    public void complete(File configFile) {
        // The "has been configured" line comes before the success banner.
        configurationFinished();
        console.printEmptyLine();
        console.printFormatted("CONFIGURATION SUCCESSFUL");
        console.printEmptyLine();
        // Names the file of getConfig() when one is set; otherwise it uses the configFile passed
        // in.
        console.printFormatted("To complete the installation, adjust the settings in '%s' if needed, then run:",
                getConfig() == null ? configFile : getConfig().getFile());
        // The suggested install command reuses the repository argument as the user typed it, not
        // the absolute config file path.
        console.printIndented("%s install %s", ProductInfo.getInstance().getCommandName(), options.getRepositoryArgument());
    }

    public void abort(File configFile) {
        console.printEmptyLine();
        console.printRed("CONFIGURATION FAILED");
    }

    @Override
    public void rollback() {
        // The rollback runs first. If it throws, no rollback notice is printed.
        super.rollback();
        console.printFormatted("All changes made to '%s' have been rolled back.", options.getConfigFile());
    }

    public void configurationFinished() {
        console.printFormatted("Subversion repository at '%s' has been configured.", options.getConfigFile());
    }

    public void configurationMessages(List entries) {
        // Each element is cast to RegistrationEntry, so any other element type throws
        // ClassCastException.
        for (Iterator it = entries.iterator(); it.hasNext();) {
            console.printFormatted(((RegistrationEntry) it.next()).getMessage());
        }
    }
}
