/*
 * Turns a thread interrupt, read through CancellationState, into the SVNException with code
 * CANCELLED that SVNKit's editor drives check for.
 */
package lib.core.base.engine.model;

import lib.core.base.engine.common.CancellationState;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * Stops an editor drive once its cancellation state says so.
 */
public class EditorCanceller implements ISVNCanceller {

    private final CancellationState state;

    public EditorCanceller(CancellationState state) {
        this.state = state;
    }

    /**
     * isInterrupted does not clear the flag, so once a thread is interrupted every later check
     * throws again.
     */
    public void checkCancelled() throws SVNException {
        if (state.isCancelled()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, "Operation cancelled"));
        }
    }
}
