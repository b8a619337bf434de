/*
 * Implements RevisionListener with two methods that ignore their arguments;
 * RevisionListener.DEFAULT is an instance of it.
 */
package org.tmatesoft.translator.sync;

final class NoOpRevisionListener implements RevisionListener {
    public void onRevision(long revision) {
        // nothing is done
    }

    public void onNotification(TranslationEvent event) {

    }
}
