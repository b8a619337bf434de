package app.rebase;

import java.io.File;
import java.net.URI;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNURL;

/**
 * A Subversion URL (file://, svn://, http(s)://), kept without a trailing '/' and with its path not URI-encoded.
 */
public final class RemoteUrl {

  private final String url;

  private RemoteUrl(String url) {
    while (url.endsWith("/") && !url.endsWith(":///")) {
      url = url.substring(0, url.length() - 1);
    }
    this.url = url;
  }

  public static RemoteUrl of(String url) {
    return new RemoteUrl(url);
  }

  public static RemoteUrl parse(String url) {
    return of(url);
  }

  public static RemoteUrl fromFile(File file) {
    return of("file://" + file.getAbsoluteFile().toURI().getPath());
  }

  public static RemoteUrl fromSvnUrl(SVNURL url) {
    return of(url.toDecodedString());
  }

  /** The URL for the Subversion library, with its path URI-encoded. */
  @SneakyThrows
  public SVNURL getSvnUrl() {
    int start = url.indexOf('/', url.indexOf("://") + 3);
    String path = start < 0 ? "" : url.substring(start);
    String encoded = new URI(null, null, path, null).getRawPath();
    return SVNURL.parseURIEncoded((start < 0 ? url : url.substring(0, start)) + encoded);
  }

  public static boolean sameUrl(RemoteUrl a, RemoteUrl b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * The URL to set a submodule up with again, when it was fetched from registered, its revisions are recorded under
   * base, and its file now names current: registered while current still names base, else current.
   */
  public static RemoteUrl match(RemoteUrl base, RemoteUrl current, RemoteUrl registered) {
    return current == null || current.equals(base) ? registered : current;
  }

  public RemoteUrl appendPath(String path) {
    return appendPath(path, false);
  }

  /** This URL with the relative path added (encoded: whether path is URI-encoded). */
  public RemoteUrl appendPath(String path, boolean encoded) {
    if (encoded) {
      path = URI.create("x:/" + path.replace(" ", "%20")).getPath().substring(1);
    }
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path.isEmpty() ? this : of(url + "/" + path);
  }

  public RemoteUrl resolve(String path, boolean encoded) {
    return appendPath(path, encoded);
  }

  public RemoteUrl withSubpath(String path) {
    return path == null ? this : appendPath(path);
  }

  /** The URL one segment up, or null at the host's root. */
  public RemoteUrl getParent() {
    String path = getPath();
    if (path.equals("/")) {
      return null;
    }
    int slash = path.lastIndexOf('/');
    return of(url.substring(0, url.length() - path.length()) + (slash == 0 ? "/" : path.substring(0, slash)));
  }

  /** The path part, starting with '/'. */
  public String getPath() {
    int start = url.indexOf('/', url.indexOf("://") + 3);
    return start < 0 ? "/" : url.substring(start);
  }

  public String getRootPath() {
    return getPath();
  }

  public String getUrlString() {
    return url;
  }

  public String getUrl() {
    return url;
  }

  public String getSpec() {
    return url;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RemoteUrl && ((RemoteUrl) o).url.equals(url);
  }

  @Override
  public int hashCode() {
    return url.hashCode();
  }

  @Override
  public String toString() {
    return url;
  }
}
