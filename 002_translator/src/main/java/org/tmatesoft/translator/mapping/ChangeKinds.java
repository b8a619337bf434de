package org.tmatesoft.translator.mapping;

import engine.core.git.internal.model.ChangeType;

/**
 * The change kinds that a push reports.
 */
public final class ChangeKinds {

    /** A revision made for a mapped ref. */
    public static final ChangeType TRACKED = ChangeType.TRACKED;

    private ChangeKinds() {
    }
}
