package app.svn.remote;

import app.errors.ConfigException;
import app.rebase.RemoteUrl;

/**
 * The URL of an svn submodule's project as .gitsvnextmodules holds it: absolute, or relative to the svn-remote URL
 * of the repository that holds the file ("../lib" is a sibling of that URL).
 */
public class SvnRemote {

  private final String url;

  public SvnRemote(String url) {
    this.url = url;
  }

  public SvnRemote(RemoteUrl url) {
    this(url.toString());
  }

  /** The URL written relative to base where both lie on one host, else absolute. */
  public static SvnRemote forBase(RemoteUrl url, RemoteUrl base) {
    String host = url.getUrl().substring(0, url.getUrl().length() - url.getPath().length());
    if (base == null || !base.getUrl().startsWith(host)) {
      return new SvnRemote(url);
    }
    String[] from = base.getPath().substring(1).split("/");
    String[] to = url.getPath().substring(1).split("/");
    int common = 0;
    while (common < from.length && common < to.length && from[common].equals(to[common])) {
      common++;
    }
    StringBuilder relative = new StringBuilder();
    for (int i = common; i < from.length; i++) {
      relative.append("../");
    }
    for (int i = common; i < to.length; i++) {
      relative.append(to[i]).append('/');
    }
    return new SvnRemote(relative.length() == 0 ? "." : relative.substring(0, relative.length() - 1));
  }

  /** The absolute URL of the given URL as written, resolved against the context's svn-remote URL. */
  public RemoteUrl resolve(SvnContext context, String spec) throws ConfigException {
    if (spec.contains("://")) {
      return RemoteUrl.of(spec);
    }
    RemoteUrl result = context.getRemoteUrl();
    if (result == null) {
      throw new ConfigException("Cannot resolve relative url " + spec + ": the repository has no svn remote");
    }
    for (String segment : spec.split("/")) {
      if (segment.equals("..")) {
        result = result.getParent();
      } else if (!segment.isEmpty() && !segment.equals(".")) {
        result = result.appendPath(segment);
      }
      if (result == null) {
        throw new ConfigException("Cannot resolve relative url " + spec);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return url;
  }
}
