package org.tmatesoft.translator.commit.model;

/**
 * What a reference-only revision does to a ref's directory.
 */
enum ChangeType {
    CREATION, DELETION, UPDATE
}
