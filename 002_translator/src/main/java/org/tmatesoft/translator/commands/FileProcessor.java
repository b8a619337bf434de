package org.tmatesoft.translator.commands;

import java.io.File;

/**
 * Handles a file that a translation step can't take itself.
 */
public interface FileProcessor {

    void process(File file);
}
