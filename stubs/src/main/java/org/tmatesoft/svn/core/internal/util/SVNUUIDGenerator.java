/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.util;

import java.util.UUID;

import org.tmatesoft.svn.core.SVNException;

public final class SVNUUIDGenerator {

    private SVNUUIDGenerator() {
    }

    /** A random UUID in the form of a repository UUID. */
    public static String generateUUIDString() throws SVNException {
        return UUID.randomUUID().toString();
    }
}
