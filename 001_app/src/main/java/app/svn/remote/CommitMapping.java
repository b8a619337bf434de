/*
 * Reads and writes the last line of a fetched commit's message, which names the branch URL, the
 * revision and the repository UUID. It also finds which configured remote, and which branch
 * binding within it, that URL belongs to. parse and toString use the same "git-svn-id:
 * URL@REVISION UUID" form.
 */
package app.svn.remote;

import app.rebase.Change;
import app.rebase.RemoteUrl;

import java.util.Collection;

/**
 * What a fetched commit stands for: the branch URL, the revision and the repository UUID. It is kept in the commit
 * message as a last line "git-svn-id: URL@REVISION UUID".
 */
public class CommitMapping implements RemoteLookup {

  static final String PREFIX = "git-svn-id: ";

  private final RemoteUrl url;
  private final long revision;
  private final String uuid;

  public CommitMapping(RemoteUrl url, long revision, String uuid) {
    this.url = url;
    this.revision = revision;
    this.uuid = uuid;
  }

  /** The mapping in a commit message, or null. */
  static CommitMapping parse(String message) {
    // The last occurrence is taken, so an earlier quoted line in the message does not win.
    int start = message.lastIndexOf(PREFIX);
    if (start < 0) {
      return null;
    }
    String[] parts = message.substring(start + PREFIX.length()).trim().split(" ");
    // The last '@' splits URL from revision, so an '@' inside the URL stays part of the URL.
    int at = parts[0].lastIndexOf('@');
    if (at < 0) {
      return null;
    }
    try {
      long revision = Long.parseLong(parts[0].substring(at + 1));
      // A missing UUID part gives a null UUID, and a revision that is not a number makes the whole
      // parse return null.
      return new CommitMapping(RemoteUrl.of(parts[0].substring(0, at)), revision, parts.length > 1 ? parts[1] : null);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public RemoteUrl getUrl() {
    return url;
  }

  public long getRevision() {
    return revision;
  }

  public String getUuid() {
    return uuid;
  }

  public RemoteConfig selectRemote(Collection remotes) {
    for (Object remote : remotes) {
      // Returns the first remote, in collection order, whose bindings match the URL.
      if (resolveChange((RemoteConfig) remote) != null) {
        return (RemoteConfig) remote;
      }
    }
    return null;
  }

  public Change resolveChange(RemoteConfig remote) {
    String base = remote.getUrl().toString();
    String branchUrl = url.toString();
    // Adding "/" before matching stops a remote at ".../repo" from claiming ".../repo2".
    if (!branchUrl.equals(base) && !branchUrl.startsWith(base + "/")) {
      return null;
    }
    // Passes the path after the remote URL and its slash, e.g. "trunk" for ".../repo/trunk". A URL
    // equal to the remote's own URL gives an empty path, because min keeps the index in range.
    return remote.getRefSpecs().findChange(branchUrl.substring(Math.min(branchUrl.length(), base.length() + 1)));
  }

  @Override
  public String toString() {
    return PREFIX + url + "@" + revision + (uuid == null ? "" : " " + uuid);
  }
}
