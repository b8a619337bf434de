/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io.diff;

/**
 * A delta window. The stand-in sends and takes full texts: what a caller writes to the stream
 * that ISVNEditor.textDeltaChunk returns is the file's new content, window after window, so the
 * window itself carries nothing that is read.
 */
public class SVNDiffWindow {
}
