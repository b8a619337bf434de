package org.tmatesoft.translator.commands.install;

import java.io.File;

import org.tmatesoft.translator.commands.events.FileCreatedEvent;

/**
 * The install report written during an install, which a rollback removes.
 */
public class ReportWriter extends FileCreatedEvent {

    public ReportWriter(File file) {
        super(file);
    }
}
