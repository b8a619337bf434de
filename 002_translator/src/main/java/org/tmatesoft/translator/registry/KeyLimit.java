package org.tmatesoft.translator.registry;

/**
 * One option of a key: up to so many committers in up to so many repositories.
 */
public class KeyLimit {

    private final int committers;
    private final int repositories;

    public KeyLimit(int committers, int repositories) {
        this.committers = committers;
        this.repositories = repositories;
    }

    public int getCommitters() {
        return committers;
    }

    public int getRepositories() {
        return repositories;
    }
}
