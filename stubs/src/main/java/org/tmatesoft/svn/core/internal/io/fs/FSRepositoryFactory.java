/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.io.fs;

/** file:// needs no registration here: the svn tools serve it. */
public final class FSRepositoryFactory {

    private FSRepositoryFactory() {
    }

    public static void setup() {
    }
}
