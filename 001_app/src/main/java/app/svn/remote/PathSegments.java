/*
 * Each iteration of the path makes a new iterator, so it can be iterated repeatedly.
 */
package app.svn.remote;

import java.util.Iterator;

final class PathSegments implements Iterable<String> {

    final String path;

    PathSegments(String path) {
        this.path = path;
    }

    public Iterator<String> iterator() {
        return new PathSegmentIterator(this);
    }
}
