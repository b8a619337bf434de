/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

/** Supplies the tunnel for svn+ssh:// URLs; the svn tools use their own configured tunnels. */
public interface ISVNTunnelProvider {
}
