package org.tmatesoft.translator.sync;

/**
 * Told of each directory that SvnTreeWalker visits, then of the walk's end.
 */
interface SyncListener {

    void onPath(String path);

    void onFinished();
}
