/*
 * Reads and writes an svn-remote's URL in a config section as plain keys, and claims only
 * DefaultUrlSource providers, so it handles exactly the sources it creates.
 */
package app.svn.remote;

import app.rebase.RemoteUrl;

/**
 * The URL as a "url" key, the repository root (when given) as "rootUrl".
 */
class NativeSvnFormat implements SvnFormat {

  public SvnUrlProvider read(GitConfigSource repository, ConfigReader config, String section, String remote) {
    String url = config.getValue(section, remote, "url");
    // A section with no url key yields null, whatever rootUrl holds.
    if (url == null) {
      return null;
    }
    String root = config.getValue(section, remote, "rootUrl");
    return new DefaultUrlSource(RemoteUrl.of(url), root == null ? null : RemoteUrl.of(root));
  }

  public void write(GitConfigSource repository, ConfigReader config, String section, String remote, SvnUrlProvider provider) {
    config.setValue(section, remote, "url", provider.getUrl().toString());
    // A null root writes no rootUrl key, so read gives back null for it.
    if (provider.getRoot() != null) {
      config.setValue(section, remote, "rootUrl", provider.getRoot().toString());
    }
  }

  public boolean supports(SvnUrlProvider provider) {
    return provider instanceof DefaultUrlSource;
  }
}
