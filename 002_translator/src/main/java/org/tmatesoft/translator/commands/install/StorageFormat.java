package org.tmatesoft.translator.commands.install;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.commands.events.FileCreatedEvent;
import org.tmatesoft.translator.commands.events.FileRenamedEvent;
import org.tmatesoft.translator.commands.paths.ConfigHandle;
import org.tmatesoft.translator.logging.ErrorLogger;

/**
 * The journal of the files that configure and install create, rename and write, so that a
 * failed run can be rolled back. DEFAULT records nothing.
 */
public class StorageFormat {

    public static final StorageFormat DEFAULT = new StorageFormat() {
        @Override
        public void addFile(File file) {
        }

        @Override
        public void publish(Object event) {
        }
    };

    private final List<Object> journal = new ArrayList<Object>();
    private ConfigHandle config;

    /**
     * A file or directory about to be created: rolling back deletes it, unless it exists now.
     */
    public void addFile(File file) {
        if (!file.exists()) {
            journal.add(new FileCreatedEvent(file));
        }
    }

    public void setAuthorsFile(File file) {
        addFile(file);
    }

    public void setConfig(ConfigHandle config) {
        this.config = config;
    }

    public ConfigHandle getConfig() {
        return config;
    }

    /**
     * Records what happened to a file; created and renamed files are undone by rollback().
     */
    public void publish(Object event) {
        journal.add(event);
    }

    public void perform(Runnable action) {
        action.run();
        publish(action);
    }

    public void register(ReportWriter writer) {
        publish(writer);
    }

    /**
     * Undoes the recorded changes, last first.
     */
    public void rollback() {
        for (int i = journal.size() - 1; i >= 0; i--) {
            final Object event = journal.get(i);
            try {
                if (event instanceof FileCreatedEvent) {
                    ((FileCreatedEvent) event).undo();
                } else if (event instanceof FileRenamedEvent) {
                    ((FileRenamedEvent) event).undo();
                }
            } catch (RuntimeException e) {
                ErrorLogger.getInstance().log(e, "Failed to roll back %s", event);
            }
        }
        journal.clear();
    }
}
