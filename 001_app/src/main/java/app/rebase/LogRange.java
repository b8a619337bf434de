/*
 * Pairs a Subversion URL with a revision, where any negative revision means the latest; all three
 * factories end in the private constructor, with from and the one-argument of passing -1.
 */
package app.rebase;

/**
 * A Subversion URL at a revision (-1: the latest).
 */
public final class LogRange {

  private final RemoteUrl url;
  private final long revision;

  private LogRange(RemoteUrl url, long revision) {
    this.url = url;
    this.revision = revision;
  }

  public static LogRange of(RemoteUrl url, long revision) {
    return new LogRange(url, revision);
  }

  public static LogRange of(RemoteUrl url) {
    return of(url, -1);
  }

  public static LogRange from(RemoteUrl url) {
    return of(url);
  }

  public RemoteUrl getUrl() {
    return url;
  }

  public long getRevision() {
    return revision;
  }

  @Override
  public String toString() {
    // A revision of 42 prints as url@42.
    return revision < 0 ? url.toString() : url + "@" + revision;
  }
}
