/*
 * Holds a last-changed revision and a fetched revision, and answers whether any revision exists
 * and whether the fetched value lags behind the last change.
 */
package org.tmatesoft.translator.sync;

public class FetchState {

    final long lastChanged;
    private final long fetched;

    FetchState(long lastChanged, long fetched) {
        this.lastChanged = lastChanged;
        this.fetched = fetched;
    }

    /**
     * Whether the Subversion side has any revision to translate.
     */
    public boolean hasRevisions() {
        return lastChanged > 0;
    }

    public boolean isStale() {
        // A last-changed value of zero never counts as stale. For example, last 10 and fetched 7
        // gives true, while last 10 and fetched 10 gives false.
        return lastChanged == 0 ? false : lastChanged > fetched;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("<fetched=").append(fetched);
        sb.append("; last=").append(lastChanged);
        sb.append('>');

        return sb.toString();
    }
}
