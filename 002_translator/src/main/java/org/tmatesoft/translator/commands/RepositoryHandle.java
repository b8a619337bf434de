package org.tmatesoft.translator.commands;

/**
 * A repository opened by a command, released by close().
 */
public interface RepositoryHandle {

    void close();
}
