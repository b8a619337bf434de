package org.tmatesoft.translator.commit.model;

/**
 * What a change does to a ref's directory. A combination that makes or deletes the directory
 * before changing it is a replacement.
 */
public enum NodeChangeKind {
    ADDITION, MODIFICATION, DELETION, REPLACEMENT
}
