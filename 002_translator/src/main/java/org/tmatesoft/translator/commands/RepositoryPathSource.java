/*
 * Supplies the repository file that a command works on.
 */
package org.tmatesoft.translator.commands;

import java.io.File;

public interface RepositoryPathSource {

    File getRepositoryFile();

}
