/*
 * Yields the non-empty segments of the path split on slashes, so /a//b/ gives a then b; remove is
 * not supported.
 */
package app.svn.remote;

import java.util.Iterator;
import java.util.StringTokenizer;

class PathSegmentIterator implements Iterator {

    final PathSegments segments;
    final StringTokenizer tokenizer;

    PathSegmentIterator(PathSegments segments) {
        this.segments = segments;
        tokenizer = new StringTokenizer(this.segments.path, "/", false);
    }

    public boolean hasNext() {
        return tokenizer.hasMoreTokens();
    }

    public String next() {
        return tokenizer.nextToken();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
