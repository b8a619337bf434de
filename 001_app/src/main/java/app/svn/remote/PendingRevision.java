package app.svn.remote;

import app.rebase.RemoteUrl;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * A revision to fetch: its number, author and date, message, and the branches it touches.
 */
public class PendingRevision {

  private final long revision;
  private final PersonIdent ident;
  private final String message;
  private final RemoteUrl url;
  private final BranchStates states = new BranchStates();

  public PendingRevision(long revision, PersonIdent ident, String message, RemoteUrl url) {
    this.revision = revision;
    this.ident = ident;
    this.message = message;
    this.url = url;
  }

  public long getRevision() {
    return revision;
  }

  public PersonIdent getIdent() {
    return ident;
  }

  public String getMessage() {
    return message;
  }

  /** The remote's URL, under which branch paths resolve to branch URLs. */
  public RemoteUrl getUrl() {
    return url;
  }

  public BranchStates getStates() {
    return states;
  }
}
