/*
 * Callback for processed revisions and translation events; DEFAULT ignores both.
 */
package org.tmatesoft.translator.sync;

public interface RevisionListener {

    RevisionListener DEFAULT = new NoOpRevisionListener();

    void onRevision(long revision);

    void onNotification(TranslationEvent event);
}
