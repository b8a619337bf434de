/*
 * Holds the remote URL for a local repository given as an absolute path or a path relative to a
 * root directory, with an optional sub path appended. It also keeps the original argument and the
 * sub path. of resolves the path, turns the file into a URL and appends the sub path. isRemoteOnly
 * always returns false.
 */
package app.svn.remote;

import app.errors.AppException;
import app.rebase.RemoteUrl;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class SvnLocation implements SvnUrlProvider {

  private final RemoteUrl location;
  private final String relativePath;
  private final String subPath;

  /**
   * The original relative or absolute argument is stored as given, while the URL is built from the
   * resolved file.
   */
  public static SvnLocation of(File rootDir, String urlorPath, String p) {
    File f = resolvePath(rootDir, urlorPath);
    RemoteUrl u = fromFile(f);
    u = appendSubPath(u, p);
    return new SvnLocation(u, urlorPath, p);
  }

  private static RemoteUrl appendSubPath(RemoteUrl u, String p) {
    // A null sub path leaves the URL as it is.
    if (p == null) {
      return u;
    }
    return u.appendPath(p);
  }

  private SvnLocation(RemoteUrl loc, String relPath, String subPath) {
    super();
    this.location = loc;
    this.relativePath = relPath;
    this.subPath = subPath;
  }

  public RemoteUrl getLocation() {
    return location;
  }

  public RemoteUrl getUrl() {
    return getLocation();
  }

  public boolean isRemoteOnly() {
    return false;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public String getSubPath() {
    return subPath;
  }

  /**
   * A path that SVNPathUtil sees as absolute is used as is; a relative one is joined to rootDir
   * and canonicalized, with any IOException wrapped in AppException.
   */
  @SneakyThrows
  private static File resolvePath(File rootDir, String urlorPath) {
    if (SVNPathUtil.isAbsolute(urlorPath)) {
      return new File(urlorPath);
    }
    try {
      return new File(rootDir, urlorPath).getCanonicalFile();
    } catch (IOException e) {
      throw AppException.wrap(e);
    }
  }

  private static RemoteUrl fromFile(File f) {
    return RemoteUrl.fromFile(f);
  }

}
