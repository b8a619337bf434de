package org.tmatesoft.translator.mapping;

/**
 * The kind of a mapped ref: a branch (trunk and branches/), a tag or a shelf.
 */
public enum ReferenceType {
    BRANCH, TAG, SHELF
}
