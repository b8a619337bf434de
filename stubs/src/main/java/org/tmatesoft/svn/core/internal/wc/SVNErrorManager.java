/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.wc;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.util.SVNLogType;

/** Each method always throws. */
public final class SVNErrorManager {

    private SVNErrorManager() {
    }

    public static void error(SVNErrorMessage message, SVNLogType logType) throws SVNException {
        throw new SVNException(message);
    }

    public static void error(SVNErrorMessage message, Throwable cause, SVNLogType logType) throws SVNException {
        throw new SVNException(message, cause);
    }

    /**
     * Throws a plain SVNException with the CANCELLED code, where SVNKit throws its
     * SVNCancelException subclass.
     */
    public static void cancel(String message, SVNLogType logType) throws SVNException {
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, message));
    }
}
