/*
 * An immutable pair of a ref name and its ReferenceType, made through of() and used as the key
 * that NodeIndex maps to commits.
 */
package org.tmatesoft.translator.mapping;

import app.rebase.RefName;

/**
 * A Git ref with the kind of Subversion directory it maps to.
 */
public final class GitRefMapping {

    private final RefName name;
    private final ReferenceType type;

    private GitRefMapping(RefName name, ReferenceType type) {
        this.name = name;
        this.type = type;
    }

    public static GitRefMapping of(RefName name, ReferenceType type) {
        return new GitRefMapping(name, type);
    }

    public RefName getName() {
        return name;
    }

    public ReferenceType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields must match, so one name held as a branch and as a tag makes two distinct
        // mappings.
        return o instanceof GitRefMapping && ((GitRefMapping) o).name.equals(name) && ((GitRefMapping) o).type == type;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals() compares, so equal mappings hash alike.
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
